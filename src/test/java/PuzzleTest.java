/*
 * Plays puzzle mode through the same emulator helpers, reaching character select once before the
 * tests, which run in name order, each continuing from the game state the previous left. The grid
 * is walked, a battle started, the falling pair moved, turned and landed, the battle paused,
 * resumed and abandoned for the mode menu. A fresh battle is then lost twice through loseRound,
 * which fills column 3 to force the loss, to check the continue screen, the kept best score and
 * the high score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Character select, a puzzle mode battle, the pause and the continue screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest extends GameRun {

	@BeforeClass
	public static void toCharacterSelect() throws Exception {
		startMode(0);
	}

	/**
	 * Rereads the field on each call, so a wait sees a new pair replace the old one.
	 */
	static Piece left() throws Exception {
		return (Piece) get("leftPiece");
	}

	/** Waits for a new battle's pair, makes the pair plain, sets the score and loses the round. */
	static void loseRound(Piece previous, int score) throws Exception {
		// Comparing with the previous pair keeps the last battle's pair from being taken for the
		// new one.
		waitFor("a new battle", () -> left() != null && left() != previous);
		left().state = 0;
		((Piece) get("rightPiece")).state = 0;
		set("score", score);
		// column 3 filled from row 16 down, so the pair lands in the top row
		for (int row = 16; row < 28; row++) {
			// row % 2 alternates colours 2 and 3, so no two gems stacked in the column share a
			// colour.
			gem(3, row, 2 + row % 2, 0);
		}
		waitFor("the continue screen", () -> num("mode") == 4);
	}

	@Test
	public void job05CharacterSelectMovesInsideItsGrid() throws Exception {
		assertEquals(1, num("playerCharacter"));
		// Left from character 1 leaves it unchanged, so the move stays inside the grid before
		// right reaches 2.
		tap(LEFT);
		press(RIGHT, "the second character", () -> num("playerCharacter") == 2);
		// Down adds 4, from 2 to 6; the tap down then leaves it on 6, since up returns to 2, not
		// 6.
		press(DOWN, "the second row", () -> num("playerCharacter") == 6);
		tap(DOWN);
		press(UP, "the first row", () -> num("playerCharacter") == 2);
		press(SOFT1, "back to the mode menu", () -> num("mode") == 1);
		waitForModeMenu();
		press(FIRE, "character select", () -> num("mode") == 2);
		waitForCharacterSelect();
		press(FIRE, "the battle", () -> num("mode") == 3);
	}

	@Test
	public void job06PuzzleBattlePairFallsMovesTurnsAndLands() throws Exception {
		waitFor("the pair", () -> left() != null);
		Piece left = left();
		Piece right = (Piece) get("rightPiece");
		// Past row 15 the pair is in the top visible row; the huge fallTimer then holds it still
		// while it is moved.
		waitFor("the pair falling", () -> left.row > 15);
		set("fallTimer", 1000000);
		press(LEFT, "the pair moving left", () -> left.col == 2 && right.col == 2);
		// held, 6 moves the pair every third frame, as an arrow does
		canvas.keyPressed('6');
		try {
			waitFor("6 moving the pair", () -> left.col == 3);
			int frame = num("frameCounter");
			waitFor("6 moving it again", () -> left.col == 4);
			// The second move comes at least two frames after the first, so a held 6 repeats
			// rather than moving every frame.
			assertTrue("6 held moved the pair on the next frame", num("frameCounter") - frame >= 2);
		} finally {
			canvas.keyReleased('6');
		}
		press(LEFT, "the pair back", () -> left.col == 3);
		press(LEFT, "the pair back", () -> left.col == 2);
		// STAR turns the right piece to the left of its partner at the same row; FIRE then turns
		// it back to stand above it.
		press(STAR, "a turn", () -> right.col == 1 && right.row == left.row);
		press(FIRE, "a turn the other way", () -> right.col == 2 && right.row == left.row - 1);
		// Plain pieces cannot clear on landing, so both stay where the board checks look.
		left.state = 0;
		right.state = 0;
		canvas.keyPressed(DOWN);
		try {
			waitFor("the pair on the floor", () -> left.row == 27);
			set("fallTimer", 0);
			// With fallTimer at 0 on the floor the pair lands, and level counts landed pairs, so
			// it becomes 1.
			waitFor("the landing", () -> num("level") == 1);
		} finally {
			canvas.keyReleased(DOWN);
		}
		assertEquals(left, board()[2][27]);
		assertEquals(right, board()[2][26]);
		assertEquals("landing with down held", 10, num("score"));
		waitFor("the next pair", () -> left() != left);
	}

	@Test
	public void job09PauseStopsTheClockAndResumes() throws Exception {
		press(SOFT1, "the pause", () -> !(Boolean) get("roundActive"));
		// The pause shows the same left label as character select.
		assertEquals(text(22), line(0));
		press(SOFT1, "the resume", () -> (Boolean) get("roundActive"));
		Piece left = left();
		int row = left.row;
		// Either a lower row or a new pair proves the clock runs again after the resume.
		waitFor("the pair falling again", () -> left.row > row || left() != left);
		press(SOFT1, "the pause", () -> !(Boolean) get("roundActive"));
		press(SOFT2, "the mode menu", () -> num("mode") == 1);
	}

	@Test
	public void job10ContinueKeepsTheBestAndRaisesTheHighScore() throws Exception {
		waitForModeMenu();
		Piece previous = left();
		press(FIRE, "character select", () -> num("mode") == 2);
		waitForCharacterSelect();
		press(FIRE, "the battle", () -> num("mode") == 3);
		loseRound(previous, 4000);
		waitFor("the best score kept", () -> ((int[]) get("bestScores"))[0] == 4000);
		previous = left();
		// tapUntil is used because the continue screen ignores a key held from before its check.
		tapUntil(FIRE, "the round again", () -> num("mode") == 3);
		assertEquals(0, num("score"));
		loseRound(previous, 2500);
		tapUntil(HASH, "the end of the countdown", () -> num("mode") == 1);
		// The high score takes the last round's 2500 while bestScores still keeps the earlier
		// 4000.
		assertEquals(2500, num("highScore"));
		assertEquals(4000, ((int[]) get("bestScores"))[0]);
		waitForModeMenu();
		assertNotSame(previous, left());
	}
}
