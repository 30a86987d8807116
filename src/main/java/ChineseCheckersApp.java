/*
 * Runs a Chinese checkers game as an applet or, through main, in a plain window, drawing
 * everything in a fixed 320x240 image space that paint scales to the window. ccb_ holds the game
 * state, while ball_pos and ball_val mirror it as drawable balls; the first six entries are the
 * colour option buttons. Mouse handlers map window points into image space through win_to_png,
 * then pngToBoard and boardToPng convert between pixels and board cells. A poller thread waits for
 * the images, adds the mouse listeners and then every 300 ms calls startStopAI, which starts a
 * ChineseCheckersAI thread when the current colour is set to CPU; paint collects the finished
 * move, applies it and redraws. init must run newGame before paint or the handlers touch ccb_.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;

public class ChineseCheckersApp extends Applet implements Runnable {

	/*
	 * Web loader
	 */
	MediaTracker tracker_;
	/**
	 * Every image goes under tracker ID 0, which run() waits on before input is enabled. When the
	 * applet context is unavailable, the image is instead loaded from the classpath resource of
	 * the same path.
	 */
	Image fetchImage (String path) {
		if (tracker_ == null) tracker_ = new MediaTracker(this);

		try {
			// Fails when not running inside a browser
			getAppletContext();
			Image loaded_img = getImage(getDocumentBase(), path);
			tracker_.addImage(loaded_img, 0);
			return loaded_img;
		} catch (Exception ex) {
			Image loaded_img = Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource(path));
			tracker_.addImage(loaded_img, 0);
			return loaded_img;
		}
	}

	Image pics_board, pics_target, pics_ball[], pics_winner[], pics_option[];
	Thread poller_;
	/**
	 * drag_ball is the ball_pos index being dragged, or -1 when none; ready_to_go stays 0 until
	 * all images are loaded, and paint shows only the loading text until then.
	 */
	int repaint_ball, drag_ball, ready_to_go;
	Point[] ball_pos;
	byte[] ball_val;
	/**
	 * Per colour: 0 disabled, 1 person, 2 CPU, which are also the pics_option indexes; startStopAI
	 * runs the AI only for values above 1.
	 */
	byte[] options;
	/**
	 * player maps a colour to its compact board player number; r_player maps back.
	 */
	byte[] player;
	byte[] r_player;		// r_player[player[x]] = x
	/**
	 * Running sum of squared drop errors, each capped at 4.0 by calcBallErr.
	 */
	double err_sq_tot;

	/** Squared distance from pos to goal.
	 * 2.0: max distance; farther positions are pulled to it
	 */
	double calcBallErr (Point pos, Point goal) {
		// Moves pos in place when it is more than 2 pixels away. Example: pos (10,0), goal (0,0)
		// gives 100 > 4, dl = 0.2, so pos becomes (2,0) and 4.0 is returned.
		double penalty = pos.distanceSq(goal);
		if (penalty <= 4.0) return penalty;
		// Too far away... pull towards the goal
		double dx = pos.getX() - goal.getX();
		double dy = pos.getY() - goal.getY();
		double dl = 2.0 / Math.sqrt(penalty);
		dx = dx * dl;
		dy = dy * dl;
		pos.x = (int) (goal.getX() + dx + 0.5);
		pos.y = (int) (goal.getY() + dy + 0.5);
		return 4.0;
	}

	/**
	 * Adds (drx, dry) to each ball's top-left corner before measuring, so callers can aim at a
	 * point inside the image. Returns the nearest ball strictly closer than 8 pixels (squared
	 * distance under 64), the earlier index on ties, else -1, which is also the result when
	 * ball_pos is empty.
	 */
	int findBestBall (Point target, int drx, int dry) {
		double best_dist = -1.0, dist;
		int best_ball = -1;
		for (int i=0; i<ball_pos.length; i++) {
			Point poss = new Point(ball_pos[i]);
			poss.translate(drx, dry);
			dist = target.distanceSq(poss);
			if (best_ball < 0 || dist < best_dist) {
				best_ball = i;
				best_dist = dist;
			}
		}
		if (best_ball >= 0 && Math.sqrt(best_dist) < 8.0) {
			return best_ball;
		}
		return -1;
	}

	/* Move from current location to:
	 * 	- closest location when dragging
	 * 	- current location when not dragging
	 * Note: draw in order
	 */
	AffineTransform win_to_png;
	Point drag_translate;
	class CCMouseAdapter extends MouseAdapter {
		public CCMouseAdapter (Applet ap) {
			ap_ = ap;
		}
		/**
		 * win_to_png is null until the first paint, so presses before then are ignored.
		 */
		public void mousePressed (MouseEvent ev) {
			AffineTransform t = win_to_png;
			if (t == null) return;

			Point p = new Point();
			t.transform(ev.getPoint(), p);
			int best_ball = findBestBall(p, 6, 6);
			if (best_ball < 0) return;
			// Indexes 0 to 5 are the option buttons: each press cycles 0, 1, 2, 0 and starts a
			// fresh game with the new settings.
			if (best_ball < 6) {
				drag_ball = -1;
				options[best_ball]++;
				if (options[best_ball] > 2) {
					options[best_ball] = 0;
				}
				newGame();
				repaint();
				return;
			}
			// Over ball
			drag_translate = new Point((int) (ball_pos[best_ball].getX() - p.getX()),
							(int) (ball_pos[best_ball].getY() - p.getY()));
			// Move to end
			Point old_pos = ball_pos[best_ball];
			byte old_val = ball_val[best_ball];
			int r = best_ball;
			for (; r<ball_pos.length-1; r++) {
				ball_pos[r] = ball_pos[r+1];
				ball_val[r] = ball_val[r+1];
			}
			ball_pos[r] = old_pos;
			ball_val[r] = old_val;

			drag_ball = r;
			drag_old_pos = old_pos;

			// Legal moves from the cell under the ball's start; paint draws a target dot for each,
			// and mouseReleased checks the drop against them.
			drag_moves = ccb_.generateMoves(pngToBoard(drag_old_pos));
			repaint();
		}
		public void mouseReleased (MouseEvent ev) {
			if (drag_ball < 0) {
				return;
			}
			int old_ball = drag_ball;
			drag_ball = -1;

			AffineTransform t = win_to_png;
			if (t == null) {
				drag_moves = null;
				repaint();
				return;
			}

			Point p = new Point();
			t.transform(ev.getPoint(), p);
			// Applies the same corner offset used while dragging, so the drop point matches what
			// was drawn.
			p.translate((int) drag_translate.getX(), (int) drag_translate.getY());
			ChineseCheckersMove m = null;
			Point p1 = null;
			// A point near no valid cell makes boardToPng throw, which is taken as an illegal
			// drop.
			try {
				m = pngToBoard(p);
				p1 = boardToPng(m);
			} catch (ArrayIndexOutOfBoundsException ex) {
				m = null;
				p1 = null;
			}

			if (p1 == null) {
				// Illegal drop target... revert
				ball_pos[old_ball] = drag_old_pos;
				drag_moves = null;
				repaint();
				return;
			}

			// Track placement error
			ChineseCheckersMove old_m = pngToBoard(drag_old_pos);
			Point goal_p = boardToPng(old_m);
			// Swaps the error recorded for the old spot for the error at the drop point; the
			// second call also snaps p to within 2 pixels of its cell.
			double penalty = calcBallErr(drag_old_pos, goal_p);
			err_sq_tot = err_sq_tot - penalty;
			penalty = calcBallErr(p, p1);
			err_sq_tot = err_sq_tot + penalty;

			ball_pos[old_ball] = p;

			if (drag_moves != null && old_m != null) {
				boolean did_move = false;
				// Built from start and drop cells and compared with each generated move by equals.
				ChineseCheckersMove drag_move = new ChineseCheckersMove(old_m, m);
				for (int i=0; i<drag_moves.length; i++) {
					int cur_p = ccb_.current_player - 1;
					ChineseCheckersMove move = drag_moves[i];
					if (move.equals(drag_move)) {
						did_move = true;
						// A negative result means the board refused the move, so the ball goes
						// back; a positive one names a winner.
						byte winner = ccb_.move(move);
						if (winner < 0) {
							did_move = false;
						} else {
							prev_moves[cur_p] = move;
						}
						if (winner > 0) {
							System.out.println("WINNER! " + winner);
						}
						// Lets the AI start at once if the next player is a CPU.
						startStopAI(false);
						break;
					}
				}

				if (!did_move) {
					ball_pos[old_ball] = drag_old_pos;
				}
			} else {
				ball_pos[old_ball] = drag_old_pos;
			}
			drag_moves = null;
			repaint();
		}
		Applet ap_;
	}
	class CCMouseMotionAdapter extends MouseMotionAdapter {
		public void mouseDragged (MouseEvent ev) {
			if (drag_ball < 0) {
				return;
			}

			AffineTransform t = win_to_png;
			if (t == null) return;

			Point p = new Point();
			t.transform(ev.getPoint(), p);
			p.translate((int) drag_translate.getX(), (int) drag_translate.getY());

			// The dragged ball follows the cursor in image coordinates.
			ball_pos[drag_ball] = p;

			repaint();
		}
	}

	/*
	 * Utility functions
	 */
	Point drag_old_pos;

	ChineseCheckersMove pngToBoard (Point p) {
		if (p == null) return null;
		// Screen y gives the row and screen x gives the column. The cell
		// pitch is 13 pixels per row and 16 pixels per column. These are the inverse of
		// boardToPng's offsets of 10 and 59; boardToPng's column factor is 8, half of this 16.
		double row = p.getY();
		double col = p.getX();
		row = (row-10.0)/13.0 - 0.5;
		col = (col-59.0)/16.0 - 0.5;

		// Check all cell neighbours
		Point best = null;
		double dis = 0.0;
		int bestx = -1, besty = -1;
		Point ph;
		double h;
		// Four candidates around the truncated base cell are tried: same, next row, next row and
		// column, next column. Ones boardToPng rejects are skipped, the nearest wins and earlier
		// ones win ties; if all fail the result is (-1, -1).
		try {
			ph = boardToPng(new ChineseCheckersMove((int) row, (int) col));
			h = ph.distanceSq(p);
			if (best == null || h < dis) {
				best = ph;
				dis = h;
				bestx = (int) col;
				besty = (int) row;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {}
		try {
			ph = boardToPng(new ChineseCheckersMove((int) row+1, (int) col));
			h = ph.distanceSq(p);
			if (best == null || h < dis) {
				best = ph;
				dis = h;
				bestx = (int) col;
				besty = (int) row + 1;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {}
		try {
			ph = boardToPng(new ChineseCheckersMove((int) row+1, (int) col+1));
			h = ph.distanceSq(p);
			if (best == null || h < dis) {
				best = ph;
				dis = h;
				bestx = (int) col + 1;
				besty = (int) row + 1;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {}
		try {
			ph = boardToPng(new ChineseCheckersMove((int) row, (int) col+1));
			h = ph.distanceSq(p);
			if (best == null || h < dis) {
				best = ph;
				dis = h;
				bestx = (int) col + 1;
				besty = (int) row;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {}
		return new ChineseCheckersMove(besty, bestx);
	}

	/**
	 * Gives the top-left pixel of a move's destination cell. The exception for a negative index is
	 * what pngToBoard and mouseReleased catch to mean no such cell.
	 */
	Point boardToPng (ChineseCheckersMove m) {
		if (ccb_ == null) {
			throw new NullPointerException("No board");
		}
		if (m.gIXT() < 0) {
			throw new ArrayIndexOutOfBoundsException("Illegal move");
		}
		return new Point(m.gXT() * 8 + 59, m.gRT() * 13 + 10);
	}

	/**
	 * Same as boardToPng but for the move's origin cell.
	 */
	Point boardToPngF (ChineseCheckersMove m) {
		if (ccb_ == null) {
			throw new NullPointerException("No board");
		}
		if (m.gIXF() < 0) {
			throw new ArrayIndexOutOfBoundsException("Illegal move");
		}
		return new Point(m.gXF() * 8 + 59, m.gRF() * 13 + 10);
	}

	ChineseCheckersMove drag_moves[];
	ChineseCheckersMove[] prev_moves;
	ChineseCheckersAI move_calc;
	ChineseCheckersBoard ccb_;
	Image offscreen;

	/*
	 * New game
	 */
	void newGame () {
		// Stops any running AI so it cannot return a move for the replaced board.
		startStopAI(true);
		err_sq_tot = 0.0;
		for (byte i=0; i<6; i++) {
			player[i] = 0;
			r_player[i] = 0;
		}
		byte nr = 0;
		// Numbers enabled colours in colour order. Example: options {1,1,0,0,2,0} gives
		// player[0]=0, player[1]=1, player[4]=2, r_player starting {0,1,4} and nr=3.
		for (byte i=0; i<6; i++) {
			if (options[i] > 0) {
				player[i] = nr;
				r_player[nr] = i;
				nr++;
			}
		}
		prev_moves = new ChineseCheckersMove[6];
		ccb_ = new ChineseCheckersBoard(nr);
		System.out.println("new board " + nr);
		int num_pieces = ccb_.numPieces();
		System.out.println("number pieces = " + num_pieces);

		// Six option buttons first, then one entry per piece.
		ball_pos = new Point[6 + num_pieces];
		ball_val = new byte[6 + num_pieces];
		byte n = 0;
		for (; n<6; n++) {
			ball_pos[n] = new Point(10, 25 + 35 * n);
			ball_val[n] = n;
		}
		for (byte x=0; x<17; x++) {
			for (byte y=0; y<13; y++) {
				byte c = ccb_.pieceAt(x, y);
				if (c > 0) {
					ball_pos[n] = boardToPng(new ChineseCheckersMove(x, y));
					// pieceAt gives a 1-based board player number, turned back into a colour
					// through r_player.
					ball_val[n] = r_player[c - 1];
					n++;
				}
			}
		}
	}

	/*
	 * ChineseCheckersApp functions
	 */
	public void init() {
		ready_to_go = 0;

		drag_ball = -1;
		pics_board = fetchImage("pics/board.png");
		pics_target = fetchImage("pics/whitedot.png");
		pics_ball = new Image[6];
		pics_ball[0] = fetchImage("pics/blueball.png");
		pics_ball[1] = fetchImage("pics/pinkball.png");
		pics_ball[2] = fetchImage("pics/greenball.png");
		pics_ball[3] = fetchImage("pics/cyanball.png");
		pics_ball[4] = fetchImage("pics/redball.png");
		pics_ball[5] = fetchImage("pics/yellowball.png");
		pics_winner = new Image[6];
		pics_winner[0] = fetchImage("pics/bluewin.png");
		pics_winner[1] = fetchImage("pics/pinkwin.png");
		pics_winner[2] = fetchImage("pics/greenwin.png");
		pics_winner[3] = fetchImage("pics/cyanwin.png");
		pics_winner[4] = fetchImage("pics/redwin.png");
		pics_winner[5] = fetchImage("pics/yellowwin.png");
		pics_option = new Image[3];
		pics_option[0] = fetchImage("pics/disabled.png");
		pics_option[1] = fetchImage("pics/person.png");
		pics_option[2] = fetchImage("pics/cpu.png");

		prev_moves = new ChineseCheckersMove[6];
		options = new byte[6];
		options[0] = 1;		// BLUE
		options[1] = 1;		// PINK
		options[2] = 0;		// GREEN
		options[3] = 0;		// CYAN
		options[4] = 0;		// RED
		options[5] = 0;		// YELLOW
		player = new byte[6];
		r_player = new byte[6];
		move_calc = null;

		newGame();
	}

	/**
	 * Each start makes a new poller thread; stop interrupts it, which ends run.
	 */
	public void start() {
		poller_ = new Thread(this);
		poller_.start();
	}
	public void stop() {
		poller_.interrupt();
	}
 	
	public void run() {
		try {
			// Blocks until every image added by fetchImage is loaded.
			tracker_.waitForID(0);
		} catch (InterruptedException ex) {
			return;
		}

		// Only the first start adds the listeners; ready_to_go stays 1 after it.
		if (ready_to_go == 0) {
			this.addMouseListener(new CCMouseAdapter(this));
			this.addMouseMotionListener(new CCMouseMotionAdapter());
		}
		ready_to_go = 1;
		super.repaint();
		while (true) {
			try {Thread.sleep(300); } catch (InterruptedException ex) { return; }
			startStopAI(false);
		}
	}

	/**
	 * Calls paint directly instead of AWT's default update, which first clears the component.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Synchronized because the poller thread, paint and the mouse handlers all call it. With stop
	 * set it takes any finished result, then abandons the AI. Otherwise it starts an AI when none
	 * runs, there are two or more players and the current colour is CPU, or returns the running
	 * AI's result, null while it is still working. Any exception yields null.
	 */
	public synchronized ChineseCheckersMove startStopAI (boolean stop) {
		ChineseCheckersMove move = null;
		try {
			if (stop) {
				if (move_calc != null) {
					move = move_calc.checkResult();
					move_calc.giveUp();
				}
				move_calc = null;
			} else if (move_calc == null) {
				if (ccb_ != null && ccb_.numPlayers() > 1
					&& options[r_player[ccb_.current_player - 1]] > 1) {
					move_calc = new ChineseCheckersAI(ccb_, this);
					// The search runs on its own thread; paint takes its move once it repaints.
					move_calc.start();
				}
			} else {
				move = move_calc.checkResult();
			}
		} catch (Exception ex) {
			move = null;
		}
		return move;
	}

	public void paint (Graphics g) {
		Dimension d = getSize();
		g.setFont(new Font("SansSerif", Font.PLAIN, 20));

		Graphics2D g2 = (Graphics2D) g;
		AffineTransform t0 = g2.getTransform();
		AffineTransform t = new AffineTransform(t0);
		double sx = d.width / 320.0;
		double sy = d.height / 240.0;
		t.scale(sx, sy);

		// win_to_png
		AffineTransform t_inv = new AffineTransform();
		// Inverse of the draw scale for mouse input. Example: a 640x480 window gives a factor 0.5,
		// so a click at (200,100) maps to (100,50).
		t_inv.scale(320.0/d.width, 240.0/d.height);
		win_to_png = t_inv;

		if (ready_to_go == 0) {
			g2.setTransform(t);
			g.setColor(Color.white);
			g.fillRect(0, 0, d.width, d.height);
			g.setColor(Color.black);
			String msg = "Loading...";
			g.drawChars(msg.toCharArray(), 0, msg.length(), 110, 120);
			g2.setTransform(t0);
			return;
		}

		int c_player = ccb_.current_player - 1;
		// CPU moves are applied here: the AI is stopped, the move is made, and the ball sitting
		// exactly at the origin pixel is moved to the destination; c_player is reused as that
		// ball's index.
		ChineseCheckersMove cpu_m = startStopAI(false);
		if (cpu_m != null) {
			startStopAI(true);
			if (ccb_.move(cpu_m) >= 0) {
				prev_moves[c_player] = cpu_m;
				c_player = findBestBall(boardToPngF(cpu_m), 0, 0);
				if (c_player >= 0) {
					ball_pos[c_player] = boardToPng(cpu_m);
				}
			}
		}

		if (offscreen == null) {
			offscreen = createImage(320, 240);
		}
		Graphics g1 = offscreen.getGraphics();
		g1.setClip(0, 0, 320, 240);

		// The board, move lines, balls and targets are drawn into the 320x240 offscreen image,
		// which is then scaled onto the screen in one draw.
		if (drag_ball < 0 || repaint_ball < 0) {
			// Base
			repaint_ball = -1;
			g1.drawImage(pics_board, 0, 0, this);

			// Draw last move line.
			for (int i=0; i<6; i++) {
				if (prev_moves[i] == null) continue;
				ChineseCheckersMove m = prev_moves[i];
				// Walks a move's history chain: each step draws a line from the previous
				// destination, and the first step starts from the move's origin.
				while (m != null) {
					if (m.history != null) {
						// Step from the previous position
						Point p0i = boardToPng(m.history);
						Point p1i = boardToPng(m);
						g1.drawLine(p0i.x + 5, p0i.y + 6, p1i.x + 5, p1i.y + 6);
					} else {
						// First step from the starting position
						Point p0i = boardToPngF(m);
						Point p1i = boardToPng(m);
						g1.drawLine(p0i.x + 5, p0i.y + 6, p1i.x + 5, p1i.y + 6);
					}
					m = m.history;
				}
			}

			// Balls
			for (int i=0; i<ball_pos.length; i++) {
				if (i == drag_ball) continue;
				Point p = ball_pos[i];
				if (p == null) continue;
				Image tgt = pics_ball[ball_val[i]]; 
				g1.drawImage(tgt, p.x, p.y, this);
				// Each option button also shows its setting icon 13 pixels to its right.
				if (i < 6) g1.drawImage(pics_option[options[i]], p.x + 13, p.y, this);
			}

			// Move targets
			Point p;
			if (drag_moves != null) {
				for (int i=0; i<drag_moves.length; i++) {
					p = boardToPng(drag_moves[i]);
					g1.drawImage(pics_target, p.x, p.y, this);
				}
			}
		}
		byte winner = ccb_.winner();
		if (winner > 0) {
			g1.drawImage(pics_winner[r_player[winner - 1]], 100, 95, this);
		}
		g1.dispose();

		g2.setTransform(t);
		g2.drawImage(offscreen, 0, 0, this);

		// The dragged ball is skipped above and drawn last, straight onto the scaled screen.
		if (drag_ball >= 0) {
			int i = drag_ball;
			g2.drawImage(pics_ball[ball_val[i]], ball_pos[i].x, ball_pos[i].y, this);
		}
	}

	/**
	 * Standalone start: with no applet context, fetchImage loads from the classpath; init must run
	 * before start, and closing the window exits.
	 */
	public static void main (String[] argh) {
		WindowAdapter wa = new WindowAdapter() {
			public void windowClosing (WindowEvent ev) {
				System.exit(0);
			}
		};
		Frame f = new Frame("Chinese Checkers");
		f.addWindowListener(wa);

		ChineseCheckersApp g = new ChineseCheckersApp();
		g.init();

		f.add("Center", g);
		f.pack();
		f.setSize(new Dimension(320, 200));
		f.setVisible(true);

		g.start();
	}
}
