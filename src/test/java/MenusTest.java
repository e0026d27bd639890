/*
 * Drives one emulator run of the game through its menus by pressing keys on the canvas and reading
 * its fields by reflection, with the helpers inherited from GameRun. The tests run in name order,
 * and each starts where the previous one left the game. The logo leads to the title menu, then
 * French is chosen and the mode menu reached. Arcade is picked and left, sound turned off,
 * puzzle's character select entered, music switched on and off in two screens, and the quit test
 * runs last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, title menu, mode menu, sound and quit, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends GameRun {

	/**
	 * Music counts as playing only while a Player exists and is in the STARTED state; a null
	 * player means none has been made yet.
	 */
	static boolean playing() throws Exception {
		Player player = (Player) get("player");
		return player != null && player.getState() == Player.STARTED;
	}

	@Test
	public void job01StartShowsTheLogoThenTheTitleMenu() throws Exception {
		waitFor("the logo", () -> get("logoImage") != null);
		long logo = System.currentTimeMillis();
		assertArrayEquals(new String[] { "English", "Français", "Deutsch", "Italiano", "Español" }, (String[]) get("menuItems"));
		Image[] images = (Image[]) get("images");
		// Both tile slots must be filled once the logo is up, so the images are loaded by then.
		assertNotNull("a gem tile cut from img/138", images[142]);
		assertNotNull("file 141", images[76]);
		// up on the first entry wraps to the last, once the logo's 2 s are over
		press(UP, "the title menu", () -> num("menuIndex") == 4);
		// The bound of 1900 ms rather than 2000 leaves slack for timer and sleep granularity.
		assertTrue(System.currentTimeMillis() - logo >= 1900);
		// what the host shows is what paint draws: the highlighted entry in yellow
		Image screen = Image.createImage(240, 320);
		int[] rgb = new int[240 * 320];
		// Painting is repeated inside the wait because the highlight may not be drawn yet; the
		// mask drops alpha so only the RGB value is compared.
		waitFor("the highlighted entry on the screen", () -> {
			canvas.paint(screen.getGraphics());
			screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
			return Arrays.stream(rgb).anyMatch(c -> (c & 0xFFFFFF) == 0xFFFF00);
		});
	}

	@Test
	public void job02TitleMenuLoadsTheChosenLanguage() throws Exception {
		// job01 left menuIndex at 4, so one down wraps to 0 and a second reaches entry 1, Français
		// in the menuItems order.
		press(DOWN, "down wrapping to the first entry", () -> num("menuIndex") == 0);
		press(DOWN, "down to Français", () -> num("menuIndex") == 1);
		press(FIRE, "the mode menu", () -> num("mode") == 1);
		// block 1 of all.txt, after the 5 entries and the 49 strings of block 0
		assertEquals("Mode puzzle", text(13));
		assertEquals("Félicitations !", text(45));
		String[] dialogue = (String[]) get("opponentDialogue");
		// The first and ninth dialogue entries match texts 26 and 34, so the dialogue follows the
		// language just loaded.
		assertEquals(text(26), dialogue[0]);
		assertEquals(text(34), dialogue[8]);
	}

	@Test
	public void job03ModeMenuSkipsItsOpeningCyclesAndPicks() throws Exception {
		int start = num("frameCounter");
		press(HASH, "the menu after a skipped opening", () -> text(20).equals(line(1)));
		// Fewer than 20 frames since the key shows the opening did not run its full length.
		assertTrue("the 32-frame opening was skipped", num("frameCounter") - start < 20);
		tap(RIGHT);
		press(FIRE, "arcade mode", () -> num("mode") == 2);
		assertEquals(1, num("gameType"));
		waitForCharacterSelect();
		press(SOFT1, "back to the mode menu", () -> num("mode") == 1);
		waitForModeMenu();
		// From the reopened menu, left reaches the sound option and right from there puzzle mode,
		// as the soundOn and gameType checks confirm.
		tap(LEFT);
		press(FIRE, "the sound option turning sound off", () -> !(Boolean) get("soundOn"));
		tap(RIGHT);
		press(FIRE, "puzzle mode", () -> num("mode") == 2);
		assertEquals(0, num("gameType"));
		waitForCharacterSelect();
	}

	@Test
	public void job04SoundTurnsMusicOffAndOn() throws Exception {
		assertFalse(playing());
		// Sound is off since job03, so the first SOFT2 turns it on and starts character select's
		// music, and the second stops it.
		press(SOFT2, "character select's music", () -> (Boolean) get("soundOn") && playing());
		press(SOFT2, "character select's music stopping", () -> !(Boolean) get("soundOn") && !playing());
		press(SOFT1, "back to the mode menu", () -> num("mode") == 1);
		waitForModeMenu();
		assertFalse(playing());
		tap(LEFT);
		// FIRE leaves the menu on the sound option, so a second FIRE toggles the same setting back
		// off.
		press(FIRE, "the mode menu's music", () -> (Boolean) get("soundOn") && playing());
		press(FIRE, "the mode menu's music stopping", () -> !(Boolean) get("soundOn") && !playing());
	}

	@Test
	public void job12QuitEndsTheMIDlet() throws Exception {
		// Runs last by its name, from the mode menu job04 left; alive going false shows the game
		// loop has stopped.
		press(SOFT2, "the game loop ending", () -> !canvas.alive);
		waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
