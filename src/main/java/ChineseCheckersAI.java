import java.applet.Applet;
import java.util.Random;

/**
 * Picks one move for the current player of brd_ and leaves it in result_. run() may also be called
 * directly, so it can run on the caller's thread.
 */
public class ChineseCheckersAI extends Thread {
	public ChineseCheckersAI (ChineseCheckersBoard brd, Applet ap) {
		brd_ = brd;
		repaint_when_done_ = ap;
		result_ = null;
		give_up_ = false;
		rnd_ = new Random();
	}

	public void giveUp() {
		give_up_ = true;
		repaint_when_done_ = null;
	}

	public void run() {
		give_up_ = false;

		// distance heuristic
		ChineseCheckersMove hole = brd_.goal();
		// No goal means there is nothing to measure distance against, so no move is chosen and
		// result_ stays null.
		if (hole == null) return;
		double max_h = 0.0;
		ChineseCheckersMove backmarker = null;
		ChineseCheckersMove[] starts = brd_.generateStarts();
		for (int i=0; i<starts.length; i++) {
			ChineseCheckersMove s = starts[i];
			double h = s.dis2F(hole);
			if (max_h < h) {
				max_h = h;
				// The start farthest from the goal is the backmarker, the piece most in need of
				// moving.
				backmarker = s;
			}
		}
		System.out.println("backmarker=" + backmarker);

		// pick the move with the best distance gain, plus some noise
		double max_dist = -1000.0, dist;
		ChineseCheckersMove max_move = null;
		for (int i=0; i<starts.length; i++) {
			double m_dist = -1000.0;
			ChineseCheckersMove m_move = null;
			ChineseCheckersMove s = starts[i];
			ChineseCheckersMove[] moves = brd_.generateMoves(s);
			for (int j=0; j<moves.length; j++) {
				if (give_up_) return;
				ChineseCheckersMove m = moves[j];
				// Gain is the distance to the goal before the move minus the distance after it.
				// For example, squared distances 25 and 9 give a gain of 5 - 3 = 2.
				dist = Math.sqrt(m.dis2F(hole)) - Math.sqrt(m.dis2T(hole));
if (s == backmarker) {
	// Moves by the backmarker are weighted 2.1 times so that stragglers are not left behind.
	dist = dist * 2.1;
}
				// Adds noise in [0, 1) to break ties and vary play, so a gain that is more than 1
				// larger always wins.
				dist = dist + rnd_.nextFloat();
				if (dist > max_dist) {
					max_dist = dist;
					max_move = m;
				}
				if (dist > m_dist) {
					m_dist = dist;
					m_move = m;
				}
			}
			System.out.println("move=" + m_move + " score= " + m_dist);
		}
		System.out.println("final=" + max_move + " score= " + max_dist);
		result_ = max_move;

		Applet ap = repaint_when_done_;
		if (ap != null) {
			ap.repaint();
		}
	}

	// NULL: given up or no result yet
	synchronized ChineseCheckersMove checkResult() {
		// Once giveUp has been called, any result that was found is hidden.
		if (give_up_) return null;
		return result_;
	}

	ChineseCheckersBoard brd_;
	Applet repaint_when_done_;
	ChineseCheckersMove result_;
	volatile boolean give_up_;
	Random rnd_;
}
