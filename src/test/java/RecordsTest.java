import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The high score and the sound setting in the record store SPFRS. */
public class RecordsTest extends GameRun {

	@Test
	public void job11RecordsAreReadAtStartAndWrittenOnQuit() throws Exception {
		// an empty store gives 0 and sound on
		assertEquals(0, num("highScore"));
		assertTrue((Boolean) get("soundOn"));
		press(FIRE, "the mode menu", () -> num("mode") == 1);
		waitForModeMenu();
		tap(LEFT);
		press(FIRE, "sound off", () -> !(Boolean) get("soundOn"));
		set("highScore", 4321);
		press(SOFT2, "the quit", () -> !canvas.alive);

		RecordStore store = RecordStore.openRecordStore("SPFRS", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(4321, record.readInt());
		assertFalse(record.readBoolean());
		store.closeRecordStore();

		// what the next start reads
		set("highScore", 0);
		set("soundOn", true);
		call("loadHighScore");
		assertEquals(4321, num("highScore"));
		assertFalse((Boolean) get("soundOn"));
	}
}
