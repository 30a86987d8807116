/*
 * Tests the board's opening layout, move generation, move checking and win detection on fresh
 * boards and on hand-built positions. sq takes a half-column x, and board clears a two-player
 * board and places only player 1's pieces.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ChineseCheckersBoardTest {
	/**
	 * x >> 1 drops the parity bit, so x has to match the row's parity: even on even rows, odd on
	 * odd rows.
	 */
	static ChineseCheckersMove sq (int row, int x) {
		return new ChineseCheckersMove(row, x >> 1);
	}

	static ChineseCheckersMove mv (ChineseCheckersMove from, ChineseCheckersMove to) {
		return new ChineseCheckersMove(from, to);
	}

	static int count (ChineseCheckersBoard b, int p, int row0, int row1) {
		int n = 0;
		for (int r=row0; r<=row1; r++) {
			for (int c=0; c<13; c++) {
				if (b.pieceAt((byte) r, (byte) c) == p) n++;
			}
		}
		return n;
	}

	/** A board of two players, emptied but for the pieces of player 1 given as (row, x). */
	static ChineseCheckersBoard board (int... rx) {
		ChineseCheckersBoard b = new ChineseCheckersBoard((byte) 2);
		Arrays.fill(b.brd_, (byte) 0);
		for (int i=0; i<rx.length; i+=2) b.brd_[sq(rx[i], rx[i + 1]).gIXT()] = 1;
		return b;
	}

	@Test
	public void openingPositions () {
		ChineseCheckersBoard b = new ChineseCheckersBoard((byte) 2);
		assertEquals(20, b.numPieces());
		assertEquals(10, count(b, 1, 0, 3));
		assertEquals(10, count(b, 2, 13, 16));
		assertEquals(20, count(b, 1, 0, 16) + count(b, 2, 0, 16));
		assertEquals(1, b.current_player);
		assertEquals(10, b.generateStarts().length);
		// Row 3, x 11: two steps down, no jump over the full row 4 of empty squares.
		assertEquals(Arrays.asList(mv(sq(3, 11), sq(4, 10)), mv(sq(3, 11), sq(4, 12))),
			Arrays.asList(b.generateMoves(sq(3, 11))));
		// Row 2, x 10: hemmed in, it only jumps over row 3.
		assertEquals(Arrays.asList(mv(sq(2, 10), sq(4, 8)), mv(sq(2, 10), sq(4, 12))),
			Arrays.asList(b.generateMoves(sq(2, 10))));
		assertEquals(0, b.generateMoves(new ChineseCheckersMove(-1, -1)).length);

		ChineseCheckersBoard b3 = new ChineseCheckersBoard((byte) 3);
		assertEquals(2, b3.pieceAt((byte) 12, (byte) 12));
		assertEquals(3, b3.pieceAt((byte) 12, (byte) 0));
		// With three players the homes are triangles 0, 2 and 4, so the bottom triangle stays
		// empty and player 2 starts in rows 9 to 12.
		assertEquals(0, count(b3, 1, 13, 16) + count(b3, 2, 13, 16) + count(b3, 3, 13, 16));
		assertEquals(10, count(b3, 2, 9, 12));
		assertEquals(0, new ChineseCheckersBoard((byte) 0).generateStarts().length);
		assertNull(new ChineseCheckersBoard((byte) 0).goal());
	}

	@Test
	public void chainedJumpsHaveTheirHistory () {
		// From (8, 12) there are steps to (8, 10), (7, 13), (9, 11) and (9, 13). The jumps go over
		// x 14 to x 16, then over x 18 to x 20, and over (7, 11) to (6, 10).
		ChineseCheckersBoard b = board(8, 12, 8, 14, 8, 18, 7, 11);
		List<ChineseCheckersMove> moves = Arrays.asList(b.generateMoves(sq(8, 12)));
		ChineseCheckersMove first = moves.get(moves.indexOf(mv(sq(8, 12), sq(8, 16))));
		ChineseCheckersMove second = moves.get(moves.indexOf(mv(sq(8, 12), sq(8, 20))));
		assertNull(first.history);
		assertSame(first, second.history);
		assertNull(moves.get(moves.indexOf(mv(sq(8, 12), sq(6, 10)))).history);
		// 4 steps and 3 jumps, each listed once, none back to the start.
		assertEquals(7, moves.size());
		assertFalse(moves.contains(mv(sq(8, 12), sq(8, 12))));
		// Lands on (8, x 20), which is array column 10, and empties (8, x 12), column 6; a single
		// piece in the target does not win.
		assertEquals(0, b.move(second));
		assertEquals(1, b.pieceAt((byte) 8, (byte) 10));
		assertEquals(0, b.pieceAt((byte) 8, (byte) 6));
	}

	@Test
	public void moveRejectsIllegalMovesAndPassesTheTurn () {
		ChineseCheckersBoard b = new ChineseCheckersBoard((byte) 2);
		byte[] before = b.brd_.clone();
		assertEquals(-1, b.move(mv(sq(2, 10), sq(3, 11))));	// occupied
		assertEquals(-1, b.move(mv(sq(13, 11), sq(12, 10))));	// not the mover's piece
		assertArrayEquals(before, b.brd_);
		assertEquals(1, b.current_player);
		// Player 1's target is triangle 3, whose tip is row 16; once the turn passes, player 2's
		// target is triangle 0, with its tip at row 0.
		assertEquals(16, b.goal().gRT());
		assertEquals(0, b.move(mv(sq(3, 11), sq(4, 10))));
		assertEquals(2, b.current_player);
		assertEquals(0, b.goal().gRT());
		assertEquals(0, b.move(mv(sq(13, 11), sq(12, 10))));
		assertEquals(1, b.current_player);
	}

	@Test
	public void fillingTheOppositeTriangleWins () {
		// Nine pieces already fill the bottom triangle; the tenth stands at (12, x 16) in the
		// middle, one step from the free (13, x 15).
		ChineseCheckersBoard b = board(16, 12, 15, 11, 15, 13, 14, 10, 14, 12, 14, 14,
			13, 9, 13, 11, 13, 13, 12, 16);
		assertEquals(0, b.winner());
		assertEquals(1, b.move(mv(sq(12, 16), sq(13, 15))));
		assertEquals(1, b.winner());
		assertNull(b.goal());
		// After the win, move refuses even a legal step, so the winning piece stays at (13, x 15),
		// which is column 7.
		b.current_player = 1;
		assertEquals(-1, b.move(mv(sq(13, 15), sq(12, 16))));
		assertEquals(1, b.pieceAt((byte) 13, (byte) 7));
	}
}
