/*
 * Plays chapter 5 once for the class and runs its tests in name order. Each test stands the player
 * in script zones with enterZone or place, then reads the actors those zones affect. Actors are
 * found by type through Emulator.actors, and withId narrows a type to the actor whose extra field
 * holds a given id. The tests depend on the world earlier ones left behind: c opens the barrier
 * that later walks pass, and the player's position carries on from test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 5: objects switched by id, timers, the camera pan, hazards, the transport point, the block. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelObjectTest {
	/**
	 * Feet row of this chapter's floor; a standing player is at GROUND - 1.
	 */
	static final int GROUND = 80;
	/**
	 * Opening a barrier changes its actor type from BARRIER to OPEN_BARRIER. Looking an id up
	 * under each type shows which state the barrier is in.
	 */
	static final int BARRIER = 1179653, OPEN_BARRIER = 1048581;

	@BeforeClass
	public static void chapterFive() throws Exception {
		Emulator.playChapter(5);
	}

	/**
	 * Returns the first actor of the type with that id, or null when none has it. Tests use null
	 * to mean the barrier is not in that state.
	 */
	static Object withId(int type, int id) throws Exception {
		for (Object a : Emulator.actors(type)) {
			if (Emulator.of(a, "extra") == id) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void a_anIdReachesOnlyItsOwnObjects() throws Exception {
		// Captured before the zone fires, so the checks read the same actor objects afterwards.
		List<Object> decorations = Emulator.actors(12);
		Object other = Emulator.actors(3).get(0);
		Object hazard = Emulator.actors(1048584).get(0);
		Emulator.enterZone(176, GROUND);
		for (Object d : decorations) {
			assertEquals("4012 toggles id 12", 1, Emulator.of(d, "animIndex"));
		}
		assertEquals(0, Emulator.of(other, "animIndex"));
		assertEquals(0, Emulator.of(hazard, "animIndex"));
	}

	@Test
	public void b_theAnimatedHazardCyclesUntilDisabled() throws Exception {
		Object hazard = Emulator.actors(1048584).get(0);
		Emulator.place(200, GROUND - 1);
		Set<Integer> frames = new HashSet<>();
		// frameIndex is sampled once per frame for 30 frames; three or more distinct values show
		// the hazard cycling.
		for (int i = 0; i < 30; i++) {
			frames.add(Emulator.of(hazard, "frameIndex"));
			Emulator.frames(1);
		}
		assertTrue(frames.toString(), frames.size() >= 3);
		Emulator.enterZone(240, GROUND);
		Emulator.frames(10);
		// Once disabled, the hazard rests on frame 1.
		assertEquals(1, Emulator.of(hazard, "frameIndex"));
	}

	@Test
	public void c_aBarrierBlocksUntilTheTimerItsZoneArmsOpensIt() throws Exception {
		Emulator.place(296, GROUND - 1);
		// Twelve frames of walking right from x 296 must stop short of x 320 while the barrier is
		// closed.
		Emulator.hold(Emulator.RIGHT, 12);
		assertTrue("blocked", Emulator.of(Emulator.player(), "posX") >> 8 < 320);
		assertEquals(BARRIER, Emulator.of(withId(BARRIER, 3), "type"));
		// Kept so the test can check that this exact timer actor is gone after it fires.
		Object timer = Emulator.actors(1048596).get(0);
		Emulator.enterZone(272, GROUND);
		Emulator.frames(5);
		// Five frames after the zone arms the timer, the barrier must still be closed.
		assertEquals("not before its time", BARRIER, Emulator.of(withId(BARRIER, 3), "type"));
		Emulator.waitFor("the timer's event", () -> withId(OPEN_BARRIER, 3) != null, 5000);
		assertFalse("the timer is spent", Emulator.actors(1048596).contains(timer));
		Emulator.place(300, GROUND - 1);
		Emulator.hold(Emulator.RIGHT, 12);
		assertTrue("open", Emulator.of(Emulator.player(), "posX") >> 8 > 320);
	}

	@Test
	public void d_aPassiveBarrierClosesAndOpensById() throws Exception {
		assertTrue(withId(OPEN_BARRIER, 8) != null);
		Emulator.place(336, GROUND - 1);
		// Stepping from x 368 into the zone at 384 must reverse what the first zone did.
		Emulator.enterZone(368, GROUND);
		assertTrue("1008 closes it", withId(BARRIER, 8) != null);
		Emulator.enterZone(384, GROUND);
		assertTrue("2008 opens it", withId(OPEN_BARRIER, 8) != null);
	}

	@Test
	public void e_theCameraPansAndComesBack() throws Exception {
		Emulator.enterZone(416, GROUND);
		assertTrue(Emulator.getBool("cameraLocked"));
		int[] target = (int[]) Emulator.get("cameraTarget");
		// cameraTarget holds fixed-point pixels, so the pan aims at x 600, y 40.
		assertEquals(600 << 8, target[0]);
		assertEquals(40 << 8, target[1]);
		Emulator.waitFor("the pan to end", () -> !Emulator.getBool("cameraLocked"), 5000);
		// Once the pan ends, no actor of type 1048597 remains.
		assertTrue(Emulator.actors(1048597).isEmpty());
	}

	@Test
	public void f_theMovingHazardHurtsUntilDisabled() throws Exception {
		Emulator.setOf(Emulator.player(), "health", 5);
		Emulator.place(452, GROUND - 1);
		Emulator.hold(Emulator.RIGHT, 6);
		// From health 5, the walk into the hazard costs exactly one point.
		assertEquals(4, Emulator.of(Emulator.player(), "health"));
		Emulator.enterZone(496, GROUND);
		Emulator.frames(10);
		Emulator.place(452, GROUND - 1);
		Emulator.hold(Emulator.RIGHT, 8);
		// The same walk after the zone at 496 disables the hazard must leave health at 4.
		assertEquals(4, Emulator.of(Emulator.player(), "health"));
	}

	@Test
	public void g_theTransportPointMovesThePlayer() throws Exception {
		Emulator.place(552, GROUND - 1);
		Emulator.press(Emulator.UP);
		Emulator.frames(10);
		// UP at x 552 moves the player to x 100 on the floor row.
		assertEquals(100, Emulator.of(Emulator.player(), "posX") >> 8);
		assertEquals(GROUND - 1, Emulator.of(Emulator.player(), "posY") >> 8);
	}

	@Test
	public void h_scriptsMoveAndAnimateThePartner() throws Exception {
		Object partner = Emulator.get("jonesActor");
		Emulator.enterZone(640, GROUND);
		assertEquals(496, Emulator.of(partner, "posX") >> 8);
		assertEquals(71, Emulator.of(partner, "posY") >> 8);
		assertEquals(770, Emulator.params(partner)[5]);
		// The tile one row under the partner's feet (y 72) must be solid, showing that the partner
		// stands on floor without falling.
		Object floor = Emulator.call("GameCanvas", "getTileAttrAt", new Class<?>[] { int.class, int.class }, 496, 72);
		assertTrue("770 has no gravity: the floor is where it stands", (Boolean) Emulator.call("Actor", "isSolidTile", new Class<?>[] { int.class }, floor));
		Emulator.enterZone(672, GROUND);
		assertEquals(11, Emulator.of(partner, "state"));
		assertEquals(16, Emulator.of(partner, "animIndex"));
	}

	@Test
	public void i_theBlockBreaksUnderLoadAndKills() throws Exception {
		Object block = Emulator.actors(6).get(0);
		int lives = Emulator.getInt("lives");
		// moveTo places the player on the block with no settling frames; the block must reach
		// state 11 and a life must then be lost.
		Emulator.moveTo(Emulator.player(), 600, GROUND - 1);
		Emulator.waitFor("the block to break", () -> Emulator.of(block, "state") == 11, 5000);
		Emulator.waitFor("a life lost", () -> Emulator.getInt("lives") == lives - 1, 20000);
	}
}
