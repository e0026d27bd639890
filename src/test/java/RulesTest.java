import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the battles rest on, run through PuzzleCanvas's own methods on a board set up here.
 * The game loop is parked (mode 0) once the title menu runs, so only the test moves the board.
 */
public class RulesTest extends GameRun {

	@BeforeClass
	public static void parkTheGameLoop() throws Exception {
		press(UP, "the title menu", () -> num("menuIndex") == 4);
		set("mode", 0);
	}

	@Before
	public void emptyWell() throws Exception {
		set("board", new Piece[6][28]);
		set("gameType", 0);
		for (String counter : new String[] { "score", "roundScore", "chainCount", "clearedGems", "emptiedWells", "garbageRows", "level" }) {
			set(counter, 0);
		}
		Piece[] next = (Piece[]) get("pieces");
		next[0] = new Piece();
		next[1] = new Piece();
		next[0].state = next[1].state = 0;
	}

	/** A block of one colour, numbered like a keypad, its bottom-left corner at (col, row). */
	static void block(int col, int row, int width, int height, int colour, int state) throws Exception {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int key = x == 0 ? 1 : x == width - 1 ? 3 : 2;
				gem(col + x, row - y, colour, state).position = key + (y == 0 ? 0 : y == height - 1 ? 6 : 3);
			}
		}
	}

	static void assertBlock(int col, int row, int[][] keys) throws Exception {
		for (int y = 0; y < keys.length; y++) {
			for (int x = 0; x < keys[y].length; x++) {
				Piece p = board()[col + x][row - y];
				assertEquals("state at " + (col + x) + "," + (row - y), 8, p.state);
				assertEquals("key at " + (col + x) + "," + (row - y), keys[y][x], p.position);
			}
		}
	}

	/** The pair lands where it stands, as updateFalling does when its timer runs out. */
	static void land(Piece left, Piece right) throws Exception {
		board()[left.col][left.row] = null;
		board()[right.col][right.row] = null;
		set("leftPiece", left);
		set("rightPiece", right);
		set("fallTimer", 0);
		call("updateFalling");
	}

	@Test
	public void plainGemsMergeIntoABlockThatGrows() throws Exception {
		int[] heights = { 3, 2, 1 };
		for (int col = 0; col < 3; col++) {
			for (int k = 0; k < heights[col]; k++) {
				gem(col, 27 - k, 2, 0);
			}
		}
		call("settleBoard");
		// as wide as the runs at least 2 high, as high as the shortest of them
		assertBlock(0, 27, new int[][] { { 1, 3 }, { 7, 9 } });
		assertEquals(0, board()[0][25].state);
		assertEquals(0, board()[2][27].state);
		gem(2, 26, 2, 0);
		call("settleBoard");
		assertBlock(0, 27, new int[][] { { 1, 2, 3 }, { 7, 8, 9 } });
	}

	@Test
	public void powerGemClearsItsColourAndCountersBesideItAndCountersCountDown() throws Exception {
		Piece power = gem(0, 27, 3, 6);
		gem(0, 26, 3, 0);
		gem(0, 25, 5, 2);
		Piece otherColour = gem(1, 27, 4, 0);
		Piece apart = gem(2, 27, 3, 0);
		Piece counter = gem(3, 27, 5, 3);
		Piece lastCount = gem(4, 27, 5, 1);
		call("ageGems");
		assertEquals(2, counter.state);
		assertEquals(0, lastCount.state);
		assertEquals(6, power.state);
		call("spreadClear", power);
		assertEquals(9, power.state);
		assertEquals(9, board()[0][26].state);
		assertEquals(10, board()[0][25].state);
		assertEquals(0, apart.state);
		call("awardClears");
		assertNull(board()[0][27]);
		assertNull(board()[0][26]);
		assertNull(board()[0][25]);
		assertEquals(otherColour, board()[1][27]);
		assertEquals(apart, board()[2][27]);
		// 100 for each gem, 10 for the counter, 10 for the third piece cleared
		assertEquals(220, num("score"));
	}

	@Test
	public void diamondClearsTheColourBelowItAndScoresOnTheFloor() throws Exception {
		gem(0, 27, 4, 0);
		gem(5, 27, 4, 0);
		gem(5, 26, 4, 2);
		gem(1, 27, 2, 0);
		Piece diamond = gem(0, 26, 4, 7);
		land(diamond, gem(1, 26, 2, 0));
		for (Piece[] column : board()) {
			for (Piece p : column) {
				assertEquals(true, p == null || p.color != 4);
			}
		}
		assertEquals(2, board()[1][27].color);
		assertEquals(2, board()[1][26].color);
		set("score", 0);
		set("clearedGems", 0);
		land(gem(3, 27, 3, 7), gem(3, 26, 5, 0));
		assertEquals(10000 + 100, num("score"));
		assertEquals(5, board()[3][27].color);
	}

	@Test
	public void gemsFallAndABlockFallsOnlyWhenItsWholeBottomRowIsFree() throws Exception {
		gem(2, 20, 3, 0);
		block(0, 25, 2, 2, 4, 8);
		block(3, 26, 2, 2, 5, 8);
		gem(4, 27, 2, 0);
		do {
			call("dropGems", 0, 0, 6, 27);
		} while ((Boolean) get("boardChanged"));
		assertEquals(3, board()[2][27].color);
		assertBlock(0, 27, new int[][] { { 1, 3 }, { 7, 9 } });
		assertNull(board()[0][25]);
		assertBlock(3, 26, new int[][] { { 1, 3 }, { 7, 9 } });
		assertNull(board()[3][27]);
	}

	@Test
	public void clearsAddChainColourBlockAndEmptiedWellBonuses() throws Exception {
		gem(0, 27, 2, 9);
		gem(1, 27, 3, 9);
		set("chainCount", 2);
		set("emptiedWells", 1);
		call("awardClears");
		// 2 x 100, the third chain step 400, two colours 400, the well emptied a second time 1200
		assertEquals(2200, num("score"));
		set("score", 0);
		set("chainCount", 0);
		set("clearedGems", 0);
		block(0, 27, 3, 3, 4, 9);
		gem(5, 27, 5, 0);
		call("awardClears");
		// 9 x 100, 7 x 10 beyond two pieces, and a block of 9 at 150 a cell
		assertEquals(900 + 70 + 1350, num("score"));
		assertEquals(9, ((int[]) get("clearedByColor"))[2]);
	}

	@Test
	public void garbageTakesTheOpponentsPatternAndClearsCancelItBeforeTheTimeBar() throws Exception {
		set("gameType", 1);
		((int[]) get("opponentOrder"))[1] = 4;
		set("opponentIndex", 1);
		set("garbageRows", 8);
		call("addGarbage");
		// opponent 4's columns hold colours 5, 4, 3, 2 from hidden row 0 to row 3
		for (int col = 0; col < 6; col++) {
			assertEquals(5, board()[col][27].state);
			assertEquals(2, board()[col][27].color);
		}
		assertEquals(3, board()[0][26].color);
		assertEquals(3, board()[1][26].color);
		assertNull(board()[2][26]);
		assertEquals(0, num("garbageRows"));

		int[][] cases = { // garbage rows, cleared cells, garbage rows left, time bar left
				{ 5, 4, 0, 1200 - 17 }, // attack 420: 250 cancels the 5 rows, 170 cuts the bar
				{ 10, 4, 2, 1200 }, // attack 420 cancels 8 of 10 rows
				{ 0, 1, 0, 1200 - 5 } }; // attack 100 is halved
		for (int[] c : cases) {
			emptyWell();
			set("gameType", 1);
			set("timeLeft", 1200);
			set("garbageRows", c[0]);
			for (int col = 0; col < c[1]; col++) {
				gem(col, 27, 2, 9);
			}
			gem(5, 27, 5, 0);
			call("awardClears");
			assertEquals(c[2], num("garbageRows"));
			assertEquals(c[3], num("timeLeft"));
		}
	}

	@Test
	public void pairsFallFasterAsMorePairsLandAndTurnAwayFromTheWall() throws Exception {
		Piece left = gem(0, 20, 2, 0);
		Piece right = gem(0, 19, 3, 0);
		land(left, right);
		assertEquals(21, left.row);
		assertEquals(50, num("fallTimer"));
		set("level", 321);
		land(left, right);
		assertEquals(22, left.row);
		assertEquals(10, num("fallTimer"));
		// against the left wall a turn moves the pivot right so the pair still turns
		canvas.keysHeld = 0x400;
		call("movePair");
		assertEquals(1, left.col);
		assertEquals(0, right.col);
		assertEquals(left.row, right.row);
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndBeforeTheWordThatReachesTheWidth() throws Exception {
		assertArrayEquals(new String[] { "one two", "three" }, (String[]) call("wrapText", "one two\nthree", 1000));
		int width = Font.getFont(0, 0, 0).stringWidth("aaa aaa aaa");
		assertArrayEquals(new String[] { "aaa aaa", "aaa aaa aaa" }, (String[]) call("wrapText", "aaa aaa aaa aaa aaa", width));
		assertArrayEquals(new String[] { "aaa aaa", "aaaa" }, (String[]) call("wrapText", "aaa aaa aaaa", width));
	}
}
