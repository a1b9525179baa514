import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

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
		Class<?> sheetClass = Class.forName("SpriteSheet", true, Emulator.canvas.getClassLoader());
		Field instances = sheetClass.getDeclaredField("instances");
		Field images = sheetClass.getDeclaredField("images");
		instances.setAccessible(true);
		images.setAccessible(true);
		Object sheets = instances.get(null);
		for (int k : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 }) {
			Object frames = images.get(Array.get(sheets, k));
			assertNotNull("sheet " + k, frames);
			assertTrue("sheet " + k, Array.getLength(frames) > 0 && Array.get(frames, 0) != null);
		}
	}
}
