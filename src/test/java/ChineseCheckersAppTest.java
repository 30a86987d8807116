/*
 * Builds the game component in a frame, starts it and waits until it is ready before each test,
 * then stops the AI afterwards. Tests act through synthetic mouse events aimed at board squares,
 * or at seat points in png space, and check the seats, the moves and a computer reply against the
 * board state.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the game window as main builds it; needs a display (xvfb-run). */
public class ChineseCheckersAppTest {
	Frame f;
	ChineseCheckersApp g;

	@Before
	public void open () throws Exception {
		f = new Frame("Chinese Checkers");
		g = new ChineseCheckersApp();
		g.init();
		f.add("Center", g);
		f.pack();
		f.setSize(320, 200);
		f.setVisible(true);
		g.start();
		waitFor(() -> g.ready_to_go == 1 && g.win_to_png != null && g.getMouseListeners().length > 0);
	}

	@After
	public void close () {
		g.startStopAI(true);
		f.dispose();
	}

	interface Cond { boolean holds (); }

	static void waitFor (Cond c) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, and then asserts, so a timeout fails
		// the test instead of hanging it.
		for (int i=0; i<100 && !c.holds(); i++) Thread.sleep(50);
		assertTrue(c.holds());
	}

	/** Sends a mouse event at the centre of the ball drawn at png point p. */
	void mouse (int id, Point p) throws Exception {
		Point w = new Point();
		// Inverting win_to_png turns the png point back into the window coordinates the listener
		// receives.
		g.win_to_png.createInverse().transform(new Point(p.x + 6, p.y + 6), w);
		// invokeAndWait lets the component handle the event on the event thread before the next
		// assertion runs; drag events carry the button-1 down mask.
		EventQueue.invokeAndWait(() -> g.dispatchEvent(new MouseEvent(g, id, 0L,
			id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, w.x, w.y, 1, false,
			MouseEvent.BUTTON1)));
	}

	void drag (int row0, int col0, int row1, int col1) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, g.boardToPng(new ChineseCheckersMove(row0, col0)));
		Point to = g.boardToPng(new ChineseCheckersMove(row1, col1));
		mouse(MouseEvent.MOUSE_DRAGGED, to);
		mouse(MouseEvent.MOUSE_RELEASED, to);
	}

	@Test
	public void opensOnANewGameOfBlueAndPink () {
		assertEquals(2, g.ccb_.numPlayers());
		assertEquals(26, g.ball_pos.length);
		assertEquals(1, g.ccb_.pieceAt((byte) 0, (byte) 6));
		assertEquals(2, g.ccb_.pieceAt((byte) 16, (byte) 6));
	}

	@Test
	public void seatClickCyclesTheSeatAndStartsANewGame () throws Exception {
		Point green = new Point(10, 25 + 35 * 2);
		mouse(MouseEvent.MOUSE_PRESSED, green);
		// One press moves seat 2 from 0 to 1, which gives three players and 36 balls; two more
		// presses return it to 0 and two players.
		assertEquals(1, g.options[2]);
		assertEquals(3, g.ccb_.numPlayers());
		assertEquals(36, g.ball_pos.length);
		mouse(MouseEvent.MOUSE_PRESSED, green);
		mouse(MouseEvent.MOUSE_PRESSED, green);
		assertEquals(0, g.options[2]);
		assertEquals(2, g.ccb_.numPlayers());
	}

	@Test
	public void dragMovesToALegalTargetOnly () throws Exception {
		// (3, 5) to (5, 5) changes the row by 2 with no change in half-column, which is neither a
		// step nor a jump, so the piece stays and the turn does not pass.
		drag(3, 5, 5, 5);
		assertEquals(1, g.ccb_.pieceAt((byte) 3, (byte) 5));
		assertEquals(1, g.ccb_.current_player);
		assertEquals(26, g.ball_pos.length);
		assertEquals(-1, g.findBestBall(g.boardToPng(new ChineseCheckersMove(5, 5)), 0, 0));
		drag(3, 5, 4, 5);
		assertEquals(0, g.ccb_.pieceAt((byte) 3, (byte) 5));
		assertEquals(1, g.ccb_.pieceAt((byte) 4, (byte) 5));
		assertEquals(2, g.ccb_.current_player);
		assertNotNull(g.prev_moves[0]);
	}

	@Test
	public void computerSeatRepliesByItself () throws Exception {
		Point pink = new Point(10, 25 + 35);
		mouse(MouseEvent.MOUSE_PRESSED, pink);
		assertEquals(2, g.options[1]);
		drag(3, 5, 4, 5);
		// With seat 1 set to 2, player 2 moves by itself; the wait ends once its move is recorded
		// and player 1 is to move again. That leaves nine of its pieces at home.
		waitFor(() -> g.ccb_.current_player == 1 && g.prev_moves[1] != null);
		assertEquals(9, ChineseCheckersBoardTest.count(g.ccb_, 2, 13, 16));
	}
}
