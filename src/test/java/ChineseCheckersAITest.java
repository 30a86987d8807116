/*
 * Runs the computer player synchronously on real boards and checks that its choice is a legal move
 * of the player to move, and that two computer players finish a game, after which it chooses
 * nothing.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class ChineseCheckersAITest {
	static ChineseCheckersMove choose (ChineseCheckersBoard b) {
		ChineseCheckersAI ai = new ChineseCheckersAI(b, null);
		ai.run();
		return ai.checkResult();
	}

	@Test
	public void choosesOneOfTheBoardsMoves () {
		ChineseCheckersBoard b = new ChineseCheckersBoard((byte) 3);
		b.move(choose(b));
		ChineseCheckersMove m = choose(b);
		assertTrue(Arrays.asList(b.generateMoves(m)).contains(m));
		// x >> 1 turns the half-column back into the array column.
		assertEquals(2, b.pieceAt(m.gRF(), (byte) (m.gXF() >> 1)));
	}

	@Test
	public void computerPlayersPlayAGameToTheEnd () {
		ChineseCheckersBoard b = new ChineseCheckersBoard((byte) 2);
		for (int i=0; i<1000 && b.winner() == 0; i++) {
			assertTrue(b.move(choose(b)) >= 0);
		}
		assertTrue(b.winner() > 0);
		assertNull(choose(b));
	}
}
