import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;

/**
 * One program run a test class: MicroEmulator starts PuzzleFighter as the README does (with the
 * record store in memory), keys go to the canvas, and its state is read by reflection.
 */
public abstract class GameRun {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7, STAR = 42, HASH = 35;

	static PuzzleFighter midlet;
	static PuzzleCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		Thread host = new Thread(() -> Main.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "PuzzleFighter" }));
		host.setDaemon(true);
		host.start();
		waitFor("the MIDlet and its canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof PuzzleFighter
				&& ((PuzzleFighter) MIDletBridge.getCurrentMIDlet()).gameScreen != null);
		midlet = (PuzzleFighter) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.gameScreen;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static Field field(String name) throws Exception {
		Field f = PuzzleCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	static int num(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	static String text(int index) throws Exception {
		return ((String[]) get("texts"))[index];
	}

	static String line(int index) throws Exception {
		return ((String[]) get("lines"))[index];
	}

	static Piece[][] board() throws Exception {
		return (Piece[][]) get("board");
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : PuzzleCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				try {
					return m.invoke(canvas, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Holds a key until the game shows it has seen it, then lets it go. A loop that ends by clearing
	 * keysHeld can wipe a press that came in after its check, so a wiped key is pressed again.
	 */
	static void press(int key, String what, Callable<Boolean> seen) throws Exception {
		canvas.keyPressed(key);
		try {
			waitFor(what, () -> {
				if (seen.call()) {
					return true;
				}
				if (key != SOFT1 && key != SOFT2 && (canvas.keysHeld & 1 << key) == 0) {
					canvas.keyPressed(key);
				}
				return false;
			});
			if (key == SOFT1 || key == SOFT2) {
				// the game clears a soft key's flag when it is done with it
				waitFor("the soft key handled", () -> !(Boolean) get(key == SOFT1 ? "softKey1Held" : "softKey2Held"));
			}
		} finally {
			canvas.keyReleased(key);
		}
	}

	/** For a key whose effect only shows later: held long enough for a polling loop to see it. */
	static void tap(int key) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(300);
		canvas.keyReleased(key);
	}

	/** Short taps, for a loop that ignores a key held from before its check, until one is seen. */
	static void tapUntil(int key, String what, Callable<Boolean> seen) throws Exception {
		waitFor(what, () -> {
			if (seen.call()) {
				return true;
			}
			canvas.keyPressed(key);
			Thread.sleep(150);
			canvas.keyReleased(key);
			return false;
		});
	}

	/** The mode menu's loop is running once it has drawn its right soft-key label. */
	static void waitForModeMenu() throws Exception {
		waitFor("the mode menu", () -> num("mode") == 1 && text(20).equals(line(1)));
	}

	/** The character select loop is running once it has drawn its left soft-key label. */
	static void waitForCharacterSelect() throws Exception {
		waitFor("character select", () -> num("mode") == 2 && text(22).equals(line(0)));
	}

	/** From the title menu: English, then the mode menu's option 0 (puzzle) or 1 (arcade). */
	static void startMode(int option) throws Exception {
		press(FIRE, "the English texts", () -> num("mode") == 1);
		waitForModeMenu();
		if (option == 1) {
			tap(RIGHT);
		}
		press(FIRE, "character select", () -> num("mode") == 2);
		waitForCharacterSelect();
	}

	static Piece gem(int col, int row, int colour, int state) throws Exception {
		Piece p = new Piece();
		p.col = col;
		p.row = row;
		p.color = colour;
		p.state = state;
		p.position = 0;
		board()[col][row] = p;
		return p;
	}
}
