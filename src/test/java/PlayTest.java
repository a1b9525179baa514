/*
 * Starts a new game from the main menu once for the class, keeping the set of gameState values
 * seen on the way into play. It then tests chapter 1 in name order, each test building on the
 * position, health, ammo and weapon that earlier ones left. Tests mostly place the player with
 * Emulator.place, drive it by key presses or holds counted in frames, and read game fields through
 * reflection. Some tests write game fields directly, such as health, weapon and ammo entries, to
 * set up a case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 1 from a new game: the player's moves, pickups, messages, weapons and soldiers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Pixel feet row of this chapter's floor; positions are 8-bit fixed point, so x and y shift by
	 * 8.
	 */
	static final int GROUND = 127;
	/**
	 * Bit 24 of the player's flags, which the test expects set after a LEFT press.
	 */
	static final int LEFT_FACING = 1 << 24;

	/**
	 * Filled by playFromMenu with every gameState polled until play began; the TreeSet keeps the
	 * values sorted, not in the order seen.
	 */
	static Set<Integer> states;

	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.startToMenu();
		states = Emulator.playFromMenu();
	}

	static int x() throws Exception {
		return Emulator.of(Emulator.player(), "posX") >> 8;
	}

	static int y() throws Exception {
		return Emulator.of(Emulator.player(), "posY") >> 8;
	}

	static int[] ammo() throws Exception {
		return (int[]) Emulator.get("ammo");
	}

	@Test
	public void a_newGameLoadsChapterOne() throws Exception {
		// States 3, 21 and 9 must have appeared before play, in any order.
		assertTrue(states.toString(), states.containsAll(Arrays.asList(3, 21, 9, 0)));
		assertEquals(1, Emulator.getInt("chapter"));
		assertEquals(GROUND, y());
		assertEquals(5, Emulator.of(Emulator.player(), "health"));
	}

	@Test
	public void b_pickupsGiveWeaponsAmmoHealthAndALife() throws Exception {
		// Health is lowered to 2 first so that a health pickup shows by bringing it back to 5.
		Emulator.setOf(Emulator.player(), "health", 2);
		int lives = Emulator.getInt("lives");
		// Forty-four frames of walking right cover every pickup; afterwards no type-18 actor
		// remains.
		Emulator.hold(Emulator.RIGHT, 44);
		Emulator.frames(20);
		assertTrue(Emulator.actors(18).isEmpty());
		// ammo returns the game's own array, so the three loaded slots show the pickups' amounts
		// directly.
		assertEquals("[-1, 64, 12, 6]", Arrays.toString(ammo()));
		assertTrue(((boolean[]) Emulator.get("slotActive"))[3]);
		assertEquals(5, Emulator.of(Emulator.player(), "health"));
		assertEquals(lives + 1, Emulator.getInt("lives"));
	}

	@Test
	public void c_aZoneOpensItsMessageOnceAndAKeyClosesIt() throws Exception {
		// The key is sent raw and held until the message opens, rather than through press, whose
		// fixed frame counts could stop walking short of the zone.
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.waitFor("the message", () -> Emulator.getInt("gameState") == 18, 5000);
		Emulator.display().keyReleased(Emulator.RIGHT);
		assertEquals(1, Emulator.getInt("messageState"));
		assertEquals(1, Emulator.getInt("messageIndex"));
		// Fifteen frames pass before SELECT closes the box.
		Emulator.frames(15);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("the message to close", () -> Emulator.getInt("gameState") == 0, 3000);
		assertEquals(0, Emulator.getInt("messageState"));
		// Walking back over the same zone must not reopen its message.
		Emulator.place(200, GROUND);
		Emulator.hold(Emulator.RIGHT, 6);
		assertEquals("the zone fired only once", 0, Emulator.getInt("gameState"));
	}

	@Test
	public void d_walkStopsOnReleaseTurnsAndCrouches() throws Exception {
		Emulator.place(200, GROUND);
		Emulator.hold(Emulator.RIGHT, 5);
		// After releasing RIGHT, 3 frames let the walk stop; 5 more must leave x unchanged.
		Emulator.frames(3);
		int stopped = x();
		assertTrue(stopped > 200);
		Emulator.frames(5);
		assertEquals(stopped, x());
		Emulator.press(Emulator.LEFT);
		assertTrue((Emulator.of(Emulator.player(), "flags") & LEFT_FACING) != 0);
		Emulator.press(Emulator.DOWN);
		// Bit 0 of stateFlags is set by DOWN (crouch) and cleared by UP.
		assertEquals(1, Emulator.of(Emulator.player(), "stateFlags") & 1);
		Emulator.press(Emulator.UP);
		assertEquals(0, Emulator.of(Emulator.player(), "stateFlags") & 1);
	}

	@Test
	public void e_upClimbsTheStep() throws Exception {
		// From x 248, one RIGHT and then UP must climb the step, ending 16 pixels higher at row
		// 111.
		Emulator.place(248, GROUND);
		Emulator.press(Emulator.RIGHT);
		Emulator.frames(5);
		Emulator.press(Emulator.UP);
		Emulator.frames(10);
		assertEquals("on top of the 16-pixel step", GROUND - 16, y());
	}

	@Test
	public void f_aJumpClearsThePit() throws Exception {
		Emulator.place(336, GROUND);
		// Key '3' jumps. From x 336, 20 frames must bring the player down on the floor row at x
		// 384 or beyond.
		Emulator.press('3');
		Emulator.frames(20);
		assertEquals(GROUND, y());
		assertTrue("past the pit", x() >= 384);
	}

	@Test
	public void g_theLadderIsClimbedUpAndDroppedThroughFromItsTop() throws Exception {
		Emulator.place(488, GROUND);
		// Holding UP for 16 frames at the ladder (x 488) climbs to its top at row 63; a short DOWN
		// puts the player back on the ladder in state 14.
		Emulator.hold(Emulator.UP, 16);
		Emulator.frames(10);
		assertEquals("standing on the ladder top", 63, y());
		Emulator.hold(Emulator.DOWN, 2);
		Emulator.frames(6);
		assertEquals("back on the ladder", 14, Emulator.of(Emulator.player(), "state"));
		assertTrue(y() > 63);
		// Twenty more frames of DOWN reach the floor, back in state 0.
		Emulator.hold(Emulator.DOWN, 20);
		assertEquals(GROUND, y());
		assertEquals(0, Emulator.of(Emulator.player(), "state"));
	}

	@Test
	public void h_checkpointSetsTheRestartPosition() throws Exception {
		Emulator.place(400, GROUND);
		Emulator.hold(Emulator.RIGHT, 6);
		// startX is stored in fixed point, so the checkpoint sets pixel 424 as 424 << 8.
		assertEquals(424 << 8, Emulator.getInt("startX"));
	}

	@Test
	public void i_tileAttributesMakeFloorsWallsAndLadders() throws Exception {
		Class<?>[] ii = { int.class, int.class };
		// getTileAttrAt takes pixel coordinates; a point left of the map, x -4, gives -1.
		assertEquals("sky", 0, Emulator.call("GameCanvas", "getTileAttrAt", ii, 40, 40));
		assertEquals("ground", 8, Emulator.call("GameCanvas", "getTileAttrAt", ii, 40, 140));
		assertEquals("ladder", 254, Emulator.call("GameCanvas", "getTileAttrAt", ii, 484, 100));
		assertEquals("ladder top", 255, Emulator.call("GameCanvas", "getTileAttrAt", ii, 484, 66));
		assertEquals("off the map", -1, Emulator.call("GameCanvas", "getTileAttrAt", ii, -4, 40));
		Class<?>[] i = { int.class };
		// Attribute 255 is solid but not a wall; -1 and 254 are not solid.
		assertTrue((Boolean) Emulator.call("Actor", "isSolidTile", i, 255));
		assertFalse("a ladder top is no wall", (Boolean) Emulator.call("Actor", "isWallTile", i, 255));
		assertFalse((Boolean) Emulator.call("Actor", "isSolidTile", i, -1));
		assertFalse("a ladder is climbed, not stood on", (Boolean) Emulator.call("Actor", "isSolidTile", i, 254));
	}

	@Test
	public void j_shotsSpendAmmoAndEmptyWeaponsSwitch() throws Exception {
		Emulator.place(400, GROUND);
		Emulator.set("weapon", 1);
		int before = ammo()[1];
		// Holding fire for 6 frames with weapon 1 must spend more than one round, and stats[0]
		// must rise above 0.
		Emulator.hold(Emulator.SELECT, 6);
		assertTrue("the machine gun fires while held", ammo()[1] < before - 1);
		assertTrue(((int[]) Emulator.get("stats"))[0] > 0);
		Emulator.press('0');
		assertEquals("0 switches weapon", 2, Emulator.getInt("weapon"));
		// Writing into the returned array changes the game's ammo, since it is the same array
		// object. This empties slots 2 and 3.
		ammo()[2] = 0;
		ammo()[3] = 0;
		Emulator.press(Emulator.SELECT);
		Emulator.frames(3);
		assertNotEquals("an empty weapon gives way", 2, Emulator.getInt("weapon"));
		// Slot 0 holds -1, which counts as nonzero here.
		assertTrue(ammo()[Emulator.getInt("weapon")] != 0);
	}

	@Test
	public void k_soldiersPatrolNoticeShootAndDie() throws Exception {
		List<Object> soldiers = Emulator.actors(458754);
		Object walker = soldiers.get(0);
		// it starts its round once it has been on screen
		Emulator.place(550, GROUND);
		// posX is read before 30 frames and must change after them.
		int from = Emulator.of(walker, "posX");
		Emulator.frames(30);
		assertNotEquals("it patrols", from, Emulator.of(walker, "posX"));
		int hits = Emulator.of(Emulator.player(), "health");
		// Places the player 60 pixels left of the soldier; dividing by 256 turns fixed point into
		// pixels like the shift does.
		Emulator.place(Emulator.of(walker, "posX") / 256 - 60, GROUND);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor("a hostile shot", () -> {
			for (Object shot : Emulator.actors(15)) {
				// Bit 30 of a shot's flags marks it as hostile.
				if ((Emulator.of(shot, "flags") & 1 << 30) != 0) {
					return true;
				}
			}
			return false;
		}, 10000);
		Emulator.waitFor("the player to be hit", () -> Emulator.of(Emulator.player(), "health") < hits, 5000);
		int kills = ((int[]) Emulator.get("stats"))[1];
		Emulator.set("weapon", 0);
		// With weapon 0 selected, up to ten shots 5 frames apart are fired. The loop stops when
		// stats[1] changes, and that count must rise by exactly one.
		for (int i = 0; i < 10 && ((int[]) Emulator.get("stats"))[1] == kills; i++) {
			Emulator.press(Emulator.SELECT);
			Emulator.frames(5);
		}
		assertEquals(kills + 1, ((int[]) Emulator.get("stats"))[1]);
	}

	@Test
	public void l_hitsAreIgnoredWhileTheInvulnerabilityTimerRuns() throws Exception {
		Object p = Emulator.player();
		Emulator.setOf(p, "health", 5);
		// Six frames pass before the first hit.
		Emulator.frames(6);
		java.lang.reflect.Method damage = p.getClass().getDeclaredMethod("damage", int.class);
		damage.setAccessible(true);
		damage.invoke(p, 1);
		// The second hit comes straight after the first and is ignored, so health drops only from
		// 5 to 4. After 8 frames, a third hit takes it to 3.
		damage.invoke(p, 1);
		assertEquals(4, Emulator.of(p, "health"));
		Emulator.frames(8);
		damage.invoke(p, 1);
		assertEquals(3, Emulator.of(p, "health"));
	}

	@Test
	public void m_hudDrawsLostHealthInTheOtherRow() throws Exception {
		Emulator.frames(3);
		Object hud = Emulator.get("hudImage");
		int[] px = new int[1];
		// MIDP Image.getRGB with scan length 1 copies the single pixel at x 26, y 27 into px.
		hud.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(hud, px, 0, 1, 24 + 2, 27, 1, 1);
		int full = px[0];
		hud.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(hud, px, 0, 1, 24 + 5 * 4 + 2, 27, 1, 1);
		// With health at 3 from the previous test, the colour at x 46 must differ from the one at
		// x 26.
		assertNotEquals("health 3 of 5: segment 5 shows as lost", full, px[0]);
	}

	@Test
	public void n_hudMessagesLetPlayGoOnAndStatusMessagesShowTheirIcon() throws Exception {
		Emulator.enterZone(448, GROUND);
		// Zone 448 opens a type-7 message on the HUD (gameState 20). Zone 464 later opens a type-3
		// message in a box (gameState 18).
		assertEquals("on the HUD", 20, Emulator.getInt("gameState"));
		assertEquals(7, ((int[]) Emulator.get("messageTypes"))[Emulator.getInt("messageIndex")]);
		// unlike a dialog box, the world keeps running: a lifted player falls back down
		Emulator.setOf(Emulator.player(), "posY", (GROUND - 20) << 8);
		// Eight frames let a player lifted 20 pixels fall back to the floor while the HUD message
		// shows.
		Emulator.frames(8);
		assertEquals("play goes on", GROUND, y());
		Emulator.waitFor("it closes by itself", () -> Emulator.getInt("gameState") == 0, 5000);
		Emulator.enterZone(464, GROUND);
		assertEquals(18, Emulator.getInt("gameState"));
		assertEquals(3, ((int[]) Emulator.get("messageTypes"))[Emulator.getInt("messageIndex")]);
		Emulator.frames(15);
		// The box needs a SELECT after 15 frames, while the HUD message closed by itself.
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("the box to close", () -> Emulator.getInt("gameState") == 0, 3000);
	}

	@Test
	public void o_pauseMenuResumesTogglesSoundAndLeavesToTheMenu() throws Exception {
		// SOFT_RIGHT opens the pause menu, gameState 5. SELECT on its first entry resumes, and
		// SOFT_LEFT opens the menu again.
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(5, Emulator.getInt("gameState"));
		Emulator.press(Emulator.SELECT);
		assertEquals("resume", 0, Emulator.getInt("gameState"));
		Emulator.press(Emulator.SOFT_LEFT);
		boolean sound = Emulator.getBool("soundOn");
		// One DOWN reaches the sound entry, which toggles soundOn and stays paused. The next DOWN
		// reaches the entry that leaves to the main menu.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertEquals(!sound, Emulator.getBool("soundOn"));
		assertEquals(5, Emulator.getInt("gameState"));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		assertEquals("back to the menu", 4, Emulator.getInt("gameState"));
	}
}
