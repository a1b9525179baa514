/*
 * Plays chapter 2 once for the class by holding keys, with tests in name order so each continues
 * from where the previous one stopped. Script zones are reached by walking. holdUntil keeps RIGHT
 * down until a zone's effect shows, such as focusActor switching between player and partner, or a
 * new value appearing in params[5]. The tests expect 2049 in params[5] on whichever character
 * follows and 0 on the one under keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 2 played by keys: the partner follows, takes control on 750 and gives it back on 700, a
 * scripted walk, the doors that 3000-3002 open and the stop that 711 makes, to the chapter's end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartnerTest {
	@BeforeClass
	public static void chapterTwo() throws Exception {
		Emulator.playChapter(2);
	}

	static Object partner() throws Exception {
		return Emulator.get("jonesActor");
	}

	/**
	 * Pixel x of an actor, from its 8-bit fixed-point posX.
	 */
	static int x(Object actor) throws Exception {
		return Emulator.of(actor, "posX") >> 8;
	}

	@Test
	public void a_thePartnerFollowsThePlayer() throws Exception {
		assertTrue(Emulator.getBool("jonesActive"));
		// At chapter start the partner follows, so it must move right after the player walks to x
		// 140.
		assertEquals(2049, Emulator.params(partner())[5]);
		int from = x(partner());
		Emulator.walkTo(140);
		Emulator.frames(10);
		assertTrue(x(partner()) > from);
	}

	@Test
	public void b_controlSwitchesToThePartnerAndBack() throws Exception {
		// The hold ends as soon as focus moves to the partner. The player's character then takes
		// the follower value and the partner takes 0.
		Emulator.holdUntil(Emulator.RIGHT, "750", () -> Emulator.get("focusActor") == partner());
		assertEquals(0, Emulator.params(partner())[5]);
		assertEquals("the player's character now follows", 2049, Emulator.params(Emulator.player())[5]);
		// Taken before the walk to zone 700, so a larger x afterwards shows that the keys drove
		// the partner.
		int x = x(partner());
		Emulator.holdUntil(Emulator.RIGHT, "700", () -> Emulator.get("focusActor") == Emulator.player());
		assertTrue("keys moved the partner", x(partner()) > x);
		assertEquals(0, Emulator.params(Emulator.player())[5]);
		assertEquals(2049, Emulator.params(partner())[5]);
	}

	@Test
	public void c_aScriptedWalkEndsWhenItsTimerGivesControlBack() throws Exception {
		// Zone 709 gives the player 2051. Once RIGHT is released, only the walk itself can move
		// the player until its timer sets 0 again.
		Emulator.holdUntil(Emulator.RIGHT, "709", () -> Emulator.params(Emulator.player())[5] == 2051);
		int x = x(Emulator.player());
		Emulator.waitFor("the timer's 700", () -> Emulator.params(Emulator.player())[5] == 0, 5000);
		assertTrue("it walked by itself", x(Emulator.player()) > x);
	}

	@Test
	public void d_mapEditsOpenTheDoorsOnTheWay() throws Exception {
		// tileMapOverlay is row-major: cell (column, row) is overlay[column + row * mapWidth]. For
		// example, column 26 of row 6 is overlay[26 + 6 * w].
		int w = Emulator.getInt("mapWidth");
		byte[] overlay = (byte[]) Emulator.get("tileMapOverlay");
		Emulator.walkTo(440);
		assertEquals(-1, overlay[26 + 6 * w]);
		assertEquals(1, overlay[28 + 8 * w]);
		// getTileAttr at (52, 12) must read 0 after the edits.
		assertEquals("the door cell is open", 0, Emulator.call("GameCanvas", "getTileAttr", new Class<?>[] { int.class, int.class }, 52, 12));
		Emulator.walkTo(596);
		assertEquals(-1, overlay[36 + 8 * w]);
		assertEquals(1, overlay[38 + 11 * w]);
		assertEquals(1, overlay[60 + 6 * w]);
	}

	@Test
	public void e_theStopOn711EndsAndBothGoOnToTheLastDoor() throws Exception {
		// Zone 711 gives both characters 770 until its timer returns the player to 0.
		Emulator.holdUntil(Emulator.RIGHT, "711", () -> Emulator.params(Emulator.player())[5] == 770);
		assertEquals(770, Emulator.params(partner())[5]);
		Emulator.waitFor("the timer's 700", () -> Emulator.params(Emulator.player())[5] == 0, 5000);
		Emulator.walkTo(700);
		// Walking on to x 700 must not refire the zones, so the player's value stays 0.
		assertEquals("its zones fired once", 0, Emulator.params(Emulator.player())[5]);
		assertTrue("the partner came along", x(partner()) > 640);
		// two 16-pixel steps up to the last door
		for (int step = 0; step < 2; step++) {
			// Each round walks right for 40 frames and presses UP to climb one step.
			Emulator.hold(Emulator.RIGHT, 40);
			Emulator.press(Emulator.UP);
			Emulator.frames(5);
		}
		byte[] overlay = (byte[]) Emulator.get("tileMapOverlay");
		Emulator.walkTo(940);
		// By x 940 the cell set to 1 in the earlier test reads -1.
		assertEquals(-1, overlay[60 + 6 * Emulator.getInt("mapWidth")]);
		Emulator.holdUntil(Emulator.RIGHT, "the chapter end", () -> Emulator.getInt("gameState") == 16);
	}
}
