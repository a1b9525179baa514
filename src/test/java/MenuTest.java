/*
 * Starts the MIDlet once and checks the main menu and the screens it opens, in name order. The
 * @Before check requires every test to begin on the main menu with menuState 0, so each test has
 * to leave the game there. toEntry steps the menu cursor to an entry, and enterCode types a code
 * on the secret-code screen. ChapterTest and Emulator.playChapter reuse both helpers. Test e
 * clears the unlocks and f grants them again, which g needs in order to reach the chapter choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and the screens it opens; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.startToMenu();
	}

	@Before
	public void onMainMenu() throws Exception {
		assertEquals(4, Emulator.getInt("gameState"));
		assertEquals(0, Emulator.getInt("menuState"));
	}

	/**
	 * Presses RIGHT while the cursor is below the entry and LEFT while it is above, one key at a
	 * time. Entry must be a menu index, 0 through 5 per the wrap test, or the loop does not end.
	 */
	static void toEntry(int entry) throws Exception {
		while (Emulator.getInt("menuCursor") != entry) {
			Emulator.press(Emulator.getInt("menuCursor") < entry ? Emulator.RIGHT : Emulator.LEFT);
		}
	}

	static void enterCode(String code) throws Exception {
		toEntry(2);
		// Entry 2 opens the secret-code screen, gameState 19.
		Emulator.press(Emulator.SELECT);
		assertEquals(19, Emulator.getInt("gameState"));
		for (char c : code.toCharArray()) {
			// Each digit character is pressed as its own key code; MIDP's number keys use the
			// codes of the characters '0' to '9'. No key follows the last digit; the screen
			// returns to the menu by itself.
			Emulator.press(c);
		}
		Emulator.waitFor("the menu after the code", () -> Emulator.getInt("gameState") == 4, 5000);
	}

	@Test
	public void a_cursorWrapsAroundBothEnds() throws Exception {
		toEntry(0);
		// LEFT from the first entry wraps to the last, 5, and RIGHT wraps back to 0.
		Emulator.press(Emulator.LEFT);
		assertEquals(5, Emulator.getInt("menuCursor"));
		Emulator.press(Emulator.RIGHT);
		assertEquals(0, Emulator.getInt("menuCursor"));
	}

	@Test
	public void b_entriesOpenTheirScreens() throws Exception {
		toEntry(2);
		Emulator.press(Emulator.SELECT);
		assertEquals("secret code", 19, Emulator.getInt("gameState"));
		// SOFT_RIGHT leaves the code screen; SOFT_LEFT later leaves the about screen.
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(4, Emulator.getInt("gameState"));
		toEntry(3);
		Emulator.press(Emulator.SELECT);
		assertEquals("options", 1, Emulator.getInt("menuState"));
		// In the options menu (menuState 1), entry 2 leads back to menuState 0.
		toEntry(2);
		Emulator.press(Emulator.SELECT);
		assertEquals(0, Emulator.getInt("menuState"));
		toEntry(4);
		Emulator.press(Emulator.SELECT);
		assertEquals("about", 6, Emulator.getInt("gameState"));
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(4, Emulator.getInt("gameState"));
	}

	@Test
	public void c_aboutPagesTurnAndReturnToTheMenu() throws Exception {
		toEntry(4);
		Emulator.press(Emulator.SELECT);
		for (int page = 0; page < 5; page++) {
			assertEquals(6, Emulator.getInt("gameState"));
			// The page shown is stateFrame / 64. Five pages are checked, then one more SELECT
			// returns to the menu.
			assertEquals(page, Emulator.getInt("stateFrame") / 64);
			Emulator.press(Emulator.SELECT);
		}
		Emulator.press(Emulator.SELECT);
		assertEquals(4, Emulator.getInt("gameState"));
	}

	@Test
	public void d_optionsFlipSoundAndTurnHelpPages() throws Exception {
		toEntry(3);
		Emulator.press(Emulator.SELECT);
		boolean sound = Emulator.getBool("soundOn");
		Emulator.press(Emulator.SELECT);
		assertEquals(!sound, Emulator.getBool("soundOn"));
		// helpItems[0] follows the new setting. With sound on at first, one SELECT turns it off
		// and the label reads "Sound Off".
		assertEquals(sound ? "Sound Off" : "Sound On", Array.get(Emulator.get("helpItems"), 0));
		Emulator.press(Emulator.SELECT);
		assertEquals(sound, Emulator.getBool("soundOn"));
		assertEquals(sound ? "Sound On" : "Sound Off", Array.get(Emulator.get("helpItems"), 0));

		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.SELECT);
		assertEquals("help", 13, Emulator.getInt("gameState"));
		int pages = Array.getLength(Emulator.get("messages"));
		assertTrue(pages > 1);
		// Pressing RIGHT one more time than there are pages must leave helpPage on the last page,
		// not wrap it.
		for (int i = 0; i < pages + 1; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		assertEquals("stops at the last page", pages - 1, Emulator.getInt("helpPage"));
		Emulator.press(Emulator.LEFT);
		assertEquals(pages - 2, Emulator.getInt("helpPage"));
		// SELECT on the help screen returns to the options menu: gameState 4 with menuState 1.
		Emulator.press(Emulator.SELECT);
		assertEquals(4, Emulator.getInt("gameState"));
		assertEquals(1, Emulator.getInt("menuState"));

		// The entry right of help is back, which returns to the main menu.
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.SELECT);
		assertEquals("back", 0, Emulator.getInt("menuState"));
	}

	@Test
	public void e_wrongSecretCodeClearsTheUnlocks() throws Exception {
		enterCode("0000");
		// A wrong code clears both cheat flags and limits the chapters to 1.
		assertFalse(Emulator.cheats()[0]);
		assertFalse(Emulator.cheats()[1]);
		assertEquals(1, Emulator.getInt("maxChapter"));
	}

	@Test
	public void f_rightSecretCodeUnlocksChaptersAndCarnageMode() throws Exception {
		enterCode("1984");
		// The right code sets cheat flag 1 and opens all 7 chapters; cheat flag 0 waits until
		// carnage is picked in the next test.
		assertTrue(Emulator.cheats()[1]);
		assertEquals(7, Emulator.getInt("maxChapter"));
	}

	@Test
	public void g_carnageModeIsChosenFromTheModeMenu() throws Exception {
		toEntry(1);
		Emulator.press(Emulator.SELECT);
		// Entry 1 opens the mode menu; RIGHT then SELECT picks carnage, sets cheat flag 0 and
		// opens the chapter choice.
		assertEquals("mode menu", 4, Emulator.getInt("menuState"));
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.SELECT);
		assertTrue(Emulator.cheats()[0]);
		assertEquals("chapter choice", 2, Emulator.getInt("menuState"));
		// the title characters switch to their carnage palette row
		assertEquals(1, Emulator.of(Emulator.sheet(17), "animIndex"));
		// back from the chapter choice: chapter 0 is "Back"
		while (Emulator.getInt("chapter") != 0) {
			Emulator.press(Emulator.LEFT);
		}
		// SELECT on chapter 0 returns to the main menu, which the next test's @Before check
		// requires.
		Emulator.press(Emulator.SELECT);
	}

	@Test
	public void h_menuMusicIsPlaying() throws Exception {
		Object players = Emulator.get("players");
		// All ten music player slots must be filled, and slot 3, the one playingMusic names, must
		// be in the MMAPI STARTED state.
		for (int i = 0; i < 10; i++) {
			assertTrue("player " + i, Array.get(players, i) != null);
		}
		assertEquals(3, Emulator.getInt("playingMusic"));
		assertEquals(Player.STARTED, ((Player) Array.get(players, 3)).getState());
	}
}
