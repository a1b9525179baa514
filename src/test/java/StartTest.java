/*
 * Starts the MIDlet from scratch and waits, with separate 20 and 30 second limits, for loading to
 * end and for the main menu to have drawn more than two frames. It then checks that the menu art,
 * six font images and the first frame of each of the 21 sprite sheets numbered 0 to 20 are loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class StartTest {
	@Test
	public void midletStartsLeavesLoadingAndReachesTheMenuWithItsArt() throws Exception {
		Emulator.start();
		Emulator.waitFor("loading to turn false", () -> !Emulator.getBool("loading"), 20000);
		Emulator.waitFor("the main menu", () -> Emulator.getInt("gameState") == 4 && Emulator.getInt("stateFrame") > 2, 30000);
		assertEquals(0, Emulator.getInt("menuState"));
		assertNotNull("arrow strip", Emulator.get("arrowImage"));
		assertNotNull("title picture", Emulator.get("picture"));
		Object fonts = Emulator.get("fontImages");
		for (int i = 0; i < 6; i++) {
			assertNotNull("font " + i, Array.get(fonts, i));
		}
		// every sprite sheet's frames were rebuilt into PNGs the phone accepts
		for (int k = 0; k <= 20; k++) {
			Object frames = Emulator.value(Emulator.sheet(k), "images");
			assertNotNull("sheet " + k, frames);
			assertTrue("sheet " + k, Array.getLength(frames) > 0 && Array.get(frames, 0) != null);
		}
	}
}
