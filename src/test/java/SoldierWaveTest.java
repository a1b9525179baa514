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
	static final int SOLDIER = 458754, JUMPER = 2555908, BARRIER = 1179653, OPEN_BARRIER = 1048581;

	@BeforeClass
	public static void chapterThree() throws Exception {
		Emulator.playChapter(3);
	}

	static boolean hostileShotFlying() throws Exception {
		for (Object shot : Emulator.actors(15)) {
			if ((Emulator.of(shot, "flags") & 1 << 30) != 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_scriptedSoldiersAppearAtTheirPlaces() throws Exception {
		int before = Emulator.actors(SOLDIER).size();
		Emulator.enterZone(160, GROUND);
		List<Object> soldiers = Emulator.actors(SOLDIER);
		assertEquals(before + 2, soldiers.size());
		assertTrue(Math.abs((Emulator.of(soldiers.get(before), "posX") >> 8) - 265) <= 16);
		Emulator.enterZone(192, GROUND);
		soldiers = Emulator.actors(SOLDIER);
		assertEquals(before + 3, soldiers.size());
		assertTrue(Math.abs((Emulator.of(soldiers.get(before + 2), "posX") >> 8) - 100) <= 16);
	}

	@Test
	public void b_aScriptedBarrierBlocksThePath() throws Exception {
		Emulator.enterZone(416, GROUND);
		Object barrier = Emulator.actors(BARRIER).get(1);
		assertEquals(486, Emulator.of(barrier, "posX") >> 8);
		Emulator.place(466, GROUND - 1);
		Emulator.hold(Emulator.RIGHT, 12);
		assertTrue(Emulator.of(Emulator.player(), "posX") >> 8 < 486);
	}

	@Test
	public void c_theJumpingSoldierShootsAndItsDeathOpensTheDoorOnce() throws Exception {
		Object jumper = Emulator.actors(JUMPER).get(0);
		assertEquals("asleep until its event", 30, Emulator.of(jumper, "state"));
		Emulator.enterZone(512, GROUND);
		Emulator.waitFor("its shots", SoldierWaveTest::hostileShotFlying, 5000);
		Emulator.setOf(Emulator.player(), "health", 99);
		((int[]) Emulator.get("ammo"))[1] = 99;
		((boolean[]) Emulator.get("slotActive"))[1] = true;
		Emulator.set("weapon", 1);
		int kills = ((int[]) Emulator.get("stats"))[1];
		for (int i = 0; i < 30 && Emulator.of(jumper, "health") > 0; i++) {
			Emulator.moveTo(Emulator.player(), (Emulator.of(jumper, "posX") >> 8) - 40, GROUND - 1);
			Emulator.setOf(Emulator.player(), "flags", Emulator.of(Emulator.player(), "flags") & ~(1 << 24));
			Emulator.hold(Emulator.SELECT, 4);
		}
		Emulator.waitFor("its death", () -> Emulator.of(jumper, "state") == 17, 5000);
		assertEquals(kills + 1, ((int[]) Emulator.get("stats"))[1]);
		assertEquals("the door it held opened", 1, Emulator.actors(OPEN_BARRIER).size());
		assertEquals("its event is spent", 0, Emulator.params(jumper)[4]);
	}

	@Test
	public void d_spawnerWavesBringSoldiersFromTheEdgeUntilStopped() throws Exception {
		Emulator.setOf(Emulator.player(), "health", 99);
		int before = Emulator.actors(SOLDIER).size();
		Emulator.enterZone(768, GROUND);
		assertEquals(2, Emulator.getInt("spawnMode"));
		Emulator.waitFor("a soldier of the wave", () -> Emulator.actors(SOLDIER).size() > before, 10000);
		List<Object> soldiers = Emulator.actors(SOLDIER);
		int edge = (-Emulator.getInt("cameraX") >> 8) + 128;
		int x = Emulator.of(soldiers.get(soldiers.size() - 1), "posX") >> 8;
		assertTrue("at the right edge: " + x + " vs " + edge, Math.abs(x - edge) <= 32);
		Emulator.enterZone(896, GROUND);
		assertEquals(0, Emulator.getInt("spawnMode"));
	}
}
