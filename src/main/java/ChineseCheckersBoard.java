import java.util.ArrayList;

/**
 * The star board: 121 squares in a 17 x 13 byte array, each 0 when empty, else the 1-based
 * player whose piece stands there. Each player starts in a home triangle and wins by filling the
 * opposite one.
 */
public class ChineseCheckersBoard {
	/** Home triangles of each player, by the number of players. */
	static final byte[][] HOMES = {{}, {0}, {0, 3}, {0, 2, 4}, {0, 1, 3, 4}, {0, 1, 2, 3, 4},
		{0, 1, 2, 3, 4, 5}};
	/** The tip (row, col) of each triangle: its square farthest from the centre. */
	static final byte[][] TIPS = {{0, 6}, {4, 12}, {12, 12}, {16, 6}, {12, 0}, {4, 0}};
	/** The six neighbours as (row, half-column) steps. */
	static final int[][] DIRS = {{0, -2}, {0, 2}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1}};

	/**
	 * Fills every home triangle with its player's pieces and gives player 1 the first turn.
	 * num_players must be 0..6, the rows of HOMES; 0 leaves the board empty.
	 */
	public ChineseCheckersBoard (byte num_players) {
		num_players_ = num_players;
		brd_ = new byte[17 * 13];
		current_player = 1;
		winner_ = 0;
		for (int r=0; r<17; r++) {
			for (int c=0; c<13; c++) {
				int t = triangle(r, c);
				for (int p=0; p<num_players; p++) {
					if (t >= 0 && HOMES[num_players][p] == t) brd_[r * 13 + c] = (byte) (p + 1);
				}
			}
		}
	}

	/** The triangle 0..5 that square (row, col) lies in; -1 off the star or in the middle. */
	static int triangle (int r, int c) {
		if (ChineseCheckersMove.index(r, c) < 0) return -1;
		int x = 2 * c + (r & 1);
		if (r <= 3) return 0;
		if (r >= 13) return 3;
		// x puts odd and even rows on one scale. Triangle 1 takes x 18..24 on row 4 (4 squares)
		// and only x 21 on row 7, so 4 + 3 + 2 + 1 = 10 squares.
		if (r <= 7) return x > 12 + r ? 1 : (x < 12 - r ? 5 : -1);
		if (r >= 9) return x > 28 - r ? 2 : (x < r - 4 ? 4 : -1);
		return -1;
	}

	/** The triangle that player p (1-based) has to fill. */
	int target (int p) {
		// The opposite triangle lies three along. With two players the homes are 0 and 3, so
		// player 1 aims at 3 and player 2 at 0.
		return (HOMES[num_players_][p - 1] + 3) % 6;
	}

	public int numPlayers () { return num_players_; }
	public int numPieces () { return 10 * num_players_; }

	public byte pieceAt (byte row, byte col) {
		int ix = ChineseCheckersMove.index(row, col);
		// Squares off the star read as empty rather than throwing.
		return ix < 0 ? 0 : brd_[ix];
	}

	public byte winner () { return winner_; }

	/** One square for each piece of the player to move. */
	public ChineseCheckersMove[] generateStarts () {
		ArrayList<ChineseCheckersMove> l = new ArrayList<ChineseCheckersMove>();
		for (int i=0; i<brd_.length; i++) {
			// Index i maps back as row i / 13, col i % 13; for example, 83 is (6, 5).
			if (brd_[i] == current_player) l.add(new ChineseCheckersMove(i / 13, i % 13));
		}
		return l.toArray(new ChineseCheckersMove[0]);
	}

	/** Every step and chain of jumps of the piece on square's from-square, if it is the mover's. */
	public ChineseCheckersMove[] generateMoves (ChineseCheckersMove square) {
		int ix = square.gIXF();
		// A from-square off the star or not holding the mover gives no moves, and move relies on
		// this to refuse other players' pieces.
		if (ix < 0 || brd_[ix] != current_player) return new ChineseCheckersMove[0];
		ArrayList<ChineseCheckersMove> l = new ArrayList<ChineseCheckersMove>();
		int r = square.gRF(), x = square.gXF();
		for (int d=0; d<6; d++) {
			int ir = at(r + DIRS[d][0], x + DIRS[d][1]);
			if (ir >= 0 && brd_[ir] == 0) {
				l.add(new ChineseCheckersMove(square, new ChineseCheckersMove(ir / 13, ir % 13)));
			}
		}
		// Jumps, breadth first: each landing is a target once and the start of further jumps. The
		// piece's own square is never a target.
		ArrayList<ChineseCheckersMove> jumps = new ArrayList<ChineseCheckersMove>();
		// j = -1 stands for the start square. jumps grows while it is walked, so each new landing
		// is searched in turn, and the loop ends when no new landing appears.
		for (int j=-1; j<jumps.size(); j++) {
			ChineseCheckersMove from = j < 0 ? null : jumps.get(j);
			int fr = j < 0 ? r : from.gRT(), fx = j < 0 ? x : from.gXT();
			for (int d=0; d<6; d++) {
				int over = at(fr + DIRS[d][0], fx + DIRS[d][1]);
				int to = at(fr + 2 * DIRS[d][0], fx + 2 * DIRS[d][1]);
				// The moving piece still stands on its square during the search, so the
				// empty-landing test is what keeps a chain from ending back at the start.
				if (over < 0 || brd_[over] == 0 || to < 0 || brd_[to] != 0) continue;
				ChineseCheckersMove m = new ChineseCheckersMove(square,
					new ChineseCheckersMove(to / 13, to % 13));
				// equals ignores history, so a landing reached twice keeps its first and shortest
				// chain.
				if (jumps.contains(m)) continue;
				m.history = from;
				jumps.add(m);
			}
		}
		l.addAll(jumps);
		return l.toArray(new ChineseCheckersMove[0]);
	}

	/** Index of the square at (row, half-column), -1 off the star. */
	static int at (int r, int x) {
		// A half-column whose parity differs from the row's names no square. Otherwise x >> 1 is
		// the column: (3, 11) is col 5.
		return (x & 1) == (r & 1) ? ChineseCheckersMove.index(r, x >> 1) : -1;
	}

	/**
	 * Makes move m of the player to move and passes the turn. Returns the winner (0 for none),
	 * or -1 with nothing changed when the game is over or m is not a legal move.
	 */
	public byte move (ChineseCheckersMove m) {
		// Once there is a winner, every move is refused, whoever is to move.
		if (winner_ > 0) return -1;
		boolean legal = false;
		// generateMoves reads only m's from-square, and equals ignores history, so m is accepted
		// whatever its chain.
		ChineseCheckersMove[] moves = generateMoves(m);
		for (int i=0; i<moves.length; i++) {
			if (moves[i].equals(m)) legal = true;
		}
		if (!legal) return -1;
		brd_[m.gIXT()] = brd_[m.gIXF()];
		brd_[m.gIXF()] = 0;
		int home = 0, goal = target(current_player);
		for (int i=0; i<brd_.length; i++) {
			if (brd_[i] == current_player && triangle(i / 13, i % 13) == goal) {
				home++;
			}
		}
		// A triangle has exactly 10 squares, so 10 pieces in it fill it.
		if (home == 10) winner_ = current_player;
		// Turns cycle through 1..n: with 3 players, 1 goes to 2 and 3 goes to 1. The turn passes
		// even on the winning move.
		current_player = (byte) (current_player % num_players_ + 1);
		return winner_;
	}

	/** The tip of the current player's target triangle; null with no players or when won. */
	public ChineseCheckersMove goal () {
		// With no players, HOMES[0] has no home to look up.
		if (num_players_ == 0 || winner_ > 0) return null;
		byte[] tip = TIPS[target(current_player)];
		return new ChineseCheckersMove(tip[0], tip[1]);
	}

	public byte current_player;
	byte num_players_;
	byte winner_;
	byte[] brd_;
}
