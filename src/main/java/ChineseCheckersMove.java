/**
 * A move from one square of the 17 x 13 board array to another; a single square when both are
 * the same. Rows run 0..16; a square's half-column x = 2*col + (row & 1) runs 0..24 on the star.
 * history: for a jump in a chain of jumps, the move to the square this jump starts from.
 */
public class ChineseCheckersMove {
	/**
	 * A single square, standing as both the from-square and the to-square.
	 */
	public ChineseCheckersMove (int row, int col) {
		rf_ = rt_ = (byte) row;
		cf_ = ct_ = (byte) col;
	}

	/**
	 * Takes from's from-square and to's to-square, so a single square can be paired with any
	 * target.
	 */
	public ChineseCheckersMove (ChineseCheckersMove from, ChineseCheckersMove to) {
		rf_ = from.rf_;
		cf_ = from.cf_;
		rt_ = to.rt_;
		ct_ = to.ct_;
	}

	/** Index row*13 + col of the square when it is on the star, else -1. */
	static int index (int row, int col) {
		if (row < 0 || row > 16 || col < 0 || col > 12) return -1;
		// dx is the distance from the centre in half-columns. Row 0 allows only dx 0 (col 6), rows
		// 4..12 allow up to 12, and the two clauses are the star's two overlapping triangles.
		int dx = Math.abs(2 * col + (row & 1) - 12);
		if ((row <= 12 && dx <= row) || (row >= 4 && dx <= 16 - row)) {
			return row * 13 + col;
		}
		return -1;
	}

	public byte gRT () { return rt_; }
	public byte gRF () { return rf_; }
	public byte gXT () { return (byte) (2 * ct_ + (rt_ & 1)); }
	public byte gXF () { return (byte) (2 * cf_ + (rf_ & 1)); }
	public int gIXT () { return index(rt_, ct_); }
	public int gIXF () { return index(rf_, cf_); }

	/** Squared distance from the from-square to h's square: dx*dx + 3*dr*dr in half-columns. */
	public int dis2F (ChineseCheckersMove h) {
		int dx = h.gXT() - gXF(), dr = h.rt_ - rf_;
		// Each of the six neighbours comes out at 4 (2*2, or 1 + 3*1) and a jump at 16: squared
		// distance in half-column units.
		return dx * dx + 3 * dr * dr;
	}

	/** Squared distance from the to-square to h's square. */
	public int dis2T (ChineseCheckersMove h) {
		int dx = h.gXT() - gXT(), dr = h.rt_ - rt_;
		return dx * dx + 3 * dr * dr;
	}

	public boolean equals (Object o) {
		if (!(o instanceof ChineseCheckersMove)) return false;
		ChineseCheckersMove m = (ChineseCheckersMove) o;
		// history is left out, so a move matches however its chain was found.
		return rf_ == m.rf_ && cf_ == m.cf_ && rt_ == m.rt_ && ct_ == m.ct_;
	}

	byte rf_, cf_, rt_, ct_;
	ChineseCheckersMove history;
}
