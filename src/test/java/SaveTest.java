/*
 * Checks that leaving through the pause menu stores settings and progress in a file-backed record
 * store, and that a second start under the same home reads them back. The first run turns sound
 * off, enters a code, starts chapter 3 and exits. The second run finds sound still off, maxChapter
 * at 7, the cheat flag kept and the menu cursor on Continue, which replays chapter 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
	@Test
	public void exitSavesAndARestartReadsTheSettingsBackAndContinues() throws Exception {
		// the record store lives in files under a fresh home, so it outlives the MIDlet
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		Emulator.startToMenu("--rms", "file");
		MenuTest.toEntry(3);
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.SELECT);
		assertFalse(Emulator.getBool("soundOn"));
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.SELECT);
		MenuTest.enterCode("1984");
		// play chapter 3, then leave through the pause menu's Exit
		MenuTest.toEntry(1);
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.playFromMenu();
		assertEquals(3, Emulator.getInt("chapter"));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.press(Emulator.UP);

		// Captured before the key so the wait below can tell the destroyed MIDlet from whatever
		// the bridge reports afterward; the poll gives up after 10000 ms.
		MIDlet game = MIDletBridge.getCurrentMIDlet();
		Emulator.display().keyPressed(Emulator.SELECT);
		Emulator.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != game, 10000);
		assertEquals(-1, Emulator.getInt("gameState"));

		Emulator.startToMenu("--rms", "file");
		assertFalse(Emulator.getBool("soundOn"));
		assertEquals(7, Emulator.getInt("maxChapter"));
		assertTrue(Emulator.cheats()[1]);
		assertEquals("Continue is offered once a chapter is unlocked", 0, Emulator.getInt("menuCursor"));
		Emulator.playFromMenu();
		assertEquals("Continue plays the saved chapter", 3, Emulator.getInt("chapter"));
	}
}
