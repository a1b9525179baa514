/*
 * Plays carnage mode through the game from the main menu. It enters the unlock code, picks carnage
 * and chapter 1, and checks the carnage loadout and soldiers. It then skips the chapter by putting
 * the player near the map's right edge and follows the debriefing into chapter 2. From there it
 * leaves to the menu, picks chapter 7 from the chapter choice, finishes it, and walks the ending
 * and credits back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Carnage mode, the chapter choice, chapter ends with their debriefing, and the ending. */
public class ChapterTest {
	/**
	 * mapWidth counts 16-pixel tiles. With a mapWidth of 100 the map is 1600 pixels wide, and the
	 * player is set at 1584 in fixed point. The helper then waits for gameState 16, the chapter
	 * end.
	 */
	static void reachTheExit() throws Exception {
		int width = Emulator.getInt("mapWidth") * 16;
		Emulator.setOf(Emulator.player(), "posX", (width - 16) << 8);
		Emulator.waitFor("the chapter end", () -> Emulator.getInt("gameState") == 16, 5000);
	}

	@Test
	public void carnageChaptersPlayThroughToTheEnding() throws Exception {
		Emulator.startToMenu();
		MenuTest.enterCode("1984");
		MenuTest.toEntry(1);
		Emulator.press(Emulator.SELECT);
		// On the mode menu, RIGHT then SELECT picks carnage and opens the chapter choice, as
		// MenuTest's mode test also checks.
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.SELECT);
		assertEquals("chapter choice", 2, Emulator.getInt("menuState"));
		Emulator.playFromMenu();
		assertEquals(1, Emulator.getInt("chapter"));
		// One entry per weapon slot; slot 0 holds -1 in both carnage and normal play.
		assertEquals("carnage: every weapon", "[-1, 5000, 5000, 5000]", Arrays.toString((int[]) Emulator.get("ammo")));
		Object soldier = Emulator.actors(458754).get(0);
		assertEquals("carnage: stronger soldiers", 4, Emulator.of(soldier, "health"));
		assertEquals("in their other palette", 1, Emulator.params(soldier)[10]);

		reachTheExit();
		Emulator.waitFor("the debriefing", () -> Emulator.getInt("gameState") == 10, 5000);
		// The chapter number already counts up to the next chapter while the debriefing shows.
		assertEquals(2, Emulator.getInt("chapter"));
		Emulator.frames(5);
		Emulator.press(Emulator.SELECT);
		// Loading the next chapter is given 30 seconds.
		Emulator.waitFor("chapter 2", () -> Emulator.getInt("gameState") == 0, 30000);
		assertEquals(2, Emulator.getInt("chapter"));

		// back to the menu, then chapter 7 from the choice
		Emulator.press(Emulator.SOFT_LEFT);
		// As in PlayTest's pause test, two DOWNs from the pause menu's first entry reach the entry
		// that leaves to the main menu.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertEquals(4, Emulator.getInt("gameState"));
		MenuTest.toEntry(1);
		Emulator.press(Emulator.SELECT);
		Emulator.press(Emulator.SELECT);
		// Two steps left on the chapter choice must land on chapter 7, as the next assertion
		// checks.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		assertEquals(7, Emulator.getInt("chapter"));
		Emulator.playFromMenu();
		assertEquals(7, Emulator.getInt("chapter"));

		reachTheExit();
		Emulator.waitFor("the debriefing", () -> Emulator.getInt("gameState") == 10, 5000);
		Emulator.frames(5);
		Emulator.press(Emulator.SELECT);
		// After the last chapter's debriefing the game goes to the ending (gameState 17) rather
		// than another chapter.
		Emulator.waitFor("the ending", () -> Emulator.getInt("gameState") == 17, 5000);
		Emulator.frames(5);
		Emulator.press(Emulator.SELECT);
		assertEquals("the credits", 6, Emulator.getInt("gameState"));
		// At most six SELECTs to page through the credits; the loop stops as soon as gameState
		// leaves 6.
		for (int i = 0; i < 6 && Emulator.getInt("gameState") == 6; i++) {
			Emulator.press(Emulator.SELECT);
		}
		assertEquals(4, Emulator.getInt("gameState"));
		assertTrue(Emulator.getInt("maxChapter") == 7);
	}
}
