/*
 * Drives one chapter 3 session through its soldier scripts in name order: scripted soldiers
 * appearing near set x positions, a barrier shutting behind the player, a jumping soldier that
 * shoots, dies once and opens a door, and a spawner zone that starts and stops waves. The tests
 * share the session, so each relies on where the previous one left the player. Two helpers support
 * them, one comparing soldier lists to find newcomers and one looking for hostile shots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 3: scripted soldiers and barrier, the jumping soldier with its death event, spawner waves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoldierWaveTest {
	static final int GROUND = 64;
	/**
	 * Actor type values handed to Emulator.actors to list the actors of one kind.
	 */
	static final int SOLDIER = 458754, JUMPER = 2555908, BARRIER = 1179653, OPEN_BARRIER = 1048581;

	@BeforeClass
	public static void chapterThree() throws Exception {
		Emulator.playChapter(3);
	}

	/**
	 * Reports whether any actor of type 15 has bit 30 of its flags set; the jumper test waits on
	 * this as the sign that it has opened fire.
	 */
	static boolean hostileShotFlying() throws Exception {
		for (Object shot : Emulator.actors(15)) {
			if ((Emulator.of(shot, "flags") & 1 << 30) != 0) {
				return true;
			}
		}
		return false;
	}

	/** The soldiers that have appeared since the given list was taken. */
	static List<Object> newSoldiers(List<Object> before) throws Exception {
		List<Object> now = Emulator.actors(SOLDIER);
		// Removes every soldier also found in before, by equals, leaving only those that showed up
		// since.
		now.removeAll(before);
		return now;
	}

	@Test
	public void a_scriptedSoldiersAppearAtTheirPlaces() throws Exception {
		List<Object> before = Emulator.actors(SOLDIER);
		Emulator.enterZone(160, GROUND);
		List<Object> soldiers = newSoldiers(before);
		assertEquals(2, soldiers.size());
		assertTrue(Math.abs((Emulator.of(soldiers.get(0), "posX") >> 8) - 265) <= 16);
		before = Emulator.actors(SOLDIER);
		Emulator.enterZone(192, GROUND);
		soldiers = newSoldiers(before);
		assertEquals(1, soldiers.size());
		assertTrue(Math.abs((Emulator.of(soldiers.get(0), "posX") >> 8) - 100) <= 16);
		Class<?>[] ii = { int.class, int.class };
		// Probes x 4 and x mapWidth * 16 - 4, both 8 above ground; with a mapWidth of 64 the
		// second x is 64 * 16 - 4 = 1020.
		assertEquals("walls at both ends hold the soldiers that patrol around themselves", 8, Emulator.call("GameCanvas", "getTileAttrAt", ii, 4, GROUND - 8));
		assertEquals(8, Emulator.call("GameCanvas", "getTileAttrAt", ii, Emulator.getInt("mapWidth") * 16 - 4, GROUND - 8));
	}

	@Test
	public void b_aScriptedBarrierClosesBehindThePlayer() throws Exception {
		Emulator.setOf(Emulator.player(), "health", 99);
		Emulator.walkTo(491);
		boolean closed = false;
		for (Object barrier : Emulator.actors(BARRIER)) {
			// Any one barrier standing at whole x 486 is enough; the others may be elsewhere.
			closed |= Emulator.of(barrier, "posX") >> 8 == 486;
		}
		assertTrue("3014 shut the barrier at 486", closed);
		Emulator.hold(Emulator.LEFT, 12);
		assertTrue("no way back", Emulator.of(Emulator.player(), "posX") >> 8 > 486);
		assertEquals("asleep until its event", 30, Emulator.of(Emulator.actors(JUMPER).get(0), "state"));
	}

	@Test
	public void c_theJumpingSoldierShootsAndItsDeathOpensTheDoorOnce() throws Exception {
		Object jumper = Emulator.actors(JUMPER).get(0);
		Emulator.walkTo(510);
		Emulator.waitFor("its shots", SoldierWaveTest::hostileShotFlying, 5000);
		Emulator.setOf(Emulator.player(), "health", 99);
		((int[]) Emulator.get("ammo"))[1] = 99;
		((boolean[]) Emulator.get("slotActive"))[1] = true;
		Emulator.set("weapon", 1);
		int kills = ((int[]) Emulator.get("stats"))[1];
		for (int i = 0; i < 30 && Emulator.of(jumper, "health") > 0; i++) {
			// Each round puts the player 40 units left of the jumper on the ground row, clears bit
			// 24 of its flags and fires for 4 frames, for at most 30 rounds or until the jumper's
			// health reaches 0.
			Emulator.moveTo(Emulator.player(), (Emulator.of(jumper, "posX") >> 8) - 40, GROUND - 1);
			Emulator.setOf(Emulator.player(), "flags", Emulator.of(Emulator.player(), "flags") & ~(1 << 24));
			Emulator.hold(Emulator.SELECT, 4);
		}
		Emulator.waitFor("its death", () -> Emulator.of(jumper, "state") == 17, 5000);
		assertEquals(kills + 1, ((int[]) Emulator.get("stats"))[1]);
		assertEquals("the door it held opened", 1, Emulator.actors(OPEN_BARRIER).size());
		assertEquals("its event is spent", 0, Emulator.params(jumper)[4]);
		// Walking back through the zone and waiting 10 frames checks that the spent event neither
		// revives the jumper nor counts the kill again.
		Emulator.holdUntil(Emulator.LEFT, "back through the zone that woke it", () -> Emulator.of(Emulator.player(), "posX") >> 8 < 508);
		Emulator.frames(10);
		assertEquals("it dies once", 17, Emulator.of(jumper, "state"));
		assertEquals(kills + 1, ((int[]) Emulator.get("stats"))[1]);
	}

	@Test
	public void d_spawnerWavesBringSoldiersFromTheEdgeUntilStopped() throws Exception {
		Emulator.setOf(Emulator.player(), "health", 99);
		List<Object> before = Emulator.actors(SOLDIER);
		Emulator.enterZone(768, GROUND);
		assertEquals(2, Emulator.getInt("spawnMode"));
		Emulator.waitFor("a soldier of the wave", () -> !newSoldiers(before).isEmpty(), 10000);
		// The camera x is negated, shifted to whole units and raised by 128: a cameraX of -153600
		// gives 600 + 128 = 728, and the new soldier must lie within 32 of that.
		int edge = (-Emulator.getInt("cameraX") >> 8) + 128;
		int x = Emulator.of(newSoldiers(before).get(0), "posX") >> 8;
		assertTrue("at the right edge: " + x + " vs " + edge, Math.abs(x - edge) <= 32);
		Emulator.enterZone(896, GROUND);
		assertEquals(0, Emulator.getInt("spawnMode"));
	}
}
