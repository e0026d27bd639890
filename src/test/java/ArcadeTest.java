import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arcade mode: the run of opponents, energy and garbage, won rounds, results and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest extends GameRun {

	@BeforeClass
	public static void toTheFirstOpponent() throws Exception {
		startMode(1);
		press(FIRE, "the versus screen", () -> num("mode") == 3);
	}

	static boolean garbageInTheWell() throws Exception {
		for (Piece[] column : board()) {
			for (Piece p : column) {
				if (p != null && p.state >= 1 && p.state <= 5) {
					return true;
				}
			}
		}
		return false;
	}

	/** With down held, makes each falling pair a power gem on a gem of its colour until done. */
	static void clearPairsUntil(String what, Callable<Boolean> done) throws Exception {
		canvas.keyPressed(DOWN);
		try {
			while (!done.call()) {
				Piece left = (Piece) get("leftPiece");
				Piece right = (Piece) get("rightPiece");
				right.color = left.color;
				right.state = 0;
				left.state = 6;
				waitFor(what, () -> done.call() || get("leftPiece") != left);
			}
		} finally {
			canvas.keyReleased(DOWN);
		}
	}

	/** Wins the battle under way: the time bar brought to 10, then cut to 0 by a clear. */
	static void winRound() throws Exception {
		clearPairsUntil("the round won", () -> {
			if (num("timeLeft") > 10) {
				set("timeLeft", 10);
			}
			return num("mode") == 5;
		});
	}

	/** The bonus the results add to the score, checked against its four parts. */
	static void checkResults(int stageBonus) throws Exception {
		int before = num("score");
		waitFor("the results' bonus", () -> num("score") != before);
		int stageTime = (num("currentTick") - num("startTick")) / 10;
		int best = 0;
		for (int cleared : (int[]) get("clearedByColor")) {
			best = Math.max(best, cleared);
		}
		int expected = stageBonus + Math.max(0, 180 - stageTime) * 100 + num("maxChain") * 500 + best * 100;
		assertEquals(expected, num("score") - before);
	}

	@Test
	public void job07ArcadeOpponentsEnergyGarbageAndTimeBar() throws Exception {
		int[] order = (int[]) get("opponentOrder");
		int[] first = Arrays.copyOfRange(order, 1, 9);
		Arrays.sort(first);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 }, first);
		assertEquals(9, order[9]);
		assertEquals(1, num("opponentIndex"));
		press(FIRE, "the battle after the versus screen", () -> text(23).equals(line(0)) && get("leftPiece") != null);
		waitFor("the energy filling", () -> num("energy") > 0);
		((Piece[]) get("pieces"))[0].state = 6;
		set("energy", 830);
		canvas.keyPressed(DOWN);
		try {
			// the pairs land plain, so no clear cancels the garbage before it drops
			waitFor("garbage dropped", () -> {
				((Piece) get("leftPiece")).state = 0;
				((Piece) get("rightPiece")).state = 0;
				return garbageInTheWell();
			});
		} finally {
			canvas.keyReleased(DOWN);
		}
		clearPairsUntil("a clear cutting the time bar", () -> num("timeLeft") < 1200);
	}

	@Test
	public void job08RoundWonShowsResultsNextOpponentAndEnding() throws Exception {
		((int[]) get("clearedByColor"))[1] = 7;
		set("maxChain", 3);
		set("startTick", num("frameCounter") - 1000);
		winRound();
		checkResults(3000);
		waitFor("the next opponent", () -> num("mode") == 3 && num("opponentIndex") == 2);
		set("opponentIndex", 9);
		Piece previous = (Piece) get("leftPiece");
		press(FIRE, "the battle against opponent 9", () -> get("leftPiece") != previous);
		set("startTick", num("frameCounter") - 5000);
		winRound();
		checkResults(11000);
		waitFor("the ending", () -> num("mode") == 7);
		assertEquals(num("score"), num("highScore"));
		press(FIRE, "the mode menu", () -> num("mode") == 1);
	}
}
