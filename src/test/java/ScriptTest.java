import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 6: scripted soldiers, crouch and stand, barriers at fixed places, the scripted end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	static final int GROUND = 272;

	@BeforeClass
	public static void chapterSix() throws Exception {
		Emulator.playChapter(6);
	}

	@Test
	public void a_aScriptedSoldierDropsIn() throws Exception {
		int before = Emulator.actors(458754).size();
		Emulator.enterZone(160, GROUND);
		List<Object> soldiers = Emulator.actors(458754);
		assertEquals(before + 1, soldiers.size());
		Object soldier = soldiers.get(before);
		assertEquals(1, Emulator.of(soldier, "health"));
		Emulator.waitFor("it lands", () -> Emulator.of(soldier, "posY") >> 8 == GROUND - 1, 5000);
	}

	@Test
	public void b_scriptsCrouchAndStandThePlayer() throws Exception {
		Emulator.enterZone(224, GROUND);
		assertEquals(1, Emulator.of(Emulator.player(), "stateFlags") & 1);
		assertEquals(3, Emulator.of(Emulator.player(), "animIndex"));
		Emulator.enterZone(256, GROUND);
		assertEquals(0, Emulator.of(Emulator.player(), "stateFlags") & 1);
		assertEquals(0, Emulator.of(Emulator.player(), "animIndex"));
	}

	@Test
	public void c_barriersAppearAtTheirPlaces() throws Exception {
		Emulator.enterZone(320, GROUND);
		Emulator.enterZone(352, GROUND);
		List<Object> barriers = Emulator.actors(1179653);
		assertEquals(2, barriers.size());
		assertEquals(1126, Emulator.of(barriers.get(0), "posX") >> 8);
		assertEquals(162, Emulator.of(barriers.get(0), "posY") >> 8);
		assertEquals(1006, Emulator.of(barriers.get(1), "posX") >> 8);
		assertEquals(142, Emulator.of(barriers.get(1), "posY") >> 8);
	}

	@Test
	public void d_theScriptedEndFreezesThePlayerUntilItsTimerEndsTheChapter() throws Exception {
		Emulator.enterZone(544, GROUND);
		Emulator.enterZone(576, GROUND);
		assertEquals(30, Emulator.of(Emulator.player(), "state"));
		assertEquals(16, Emulator.of(Emulator.player(), "animIndex"));
		int x = Emulator.of(Emulator.player(), "posX");
		Emulator.hold(Emulator.RIGHT, 5);
		assertEquals("keys do nothing", x, Emulator.of(Emulator.player(), "posX"));
		Emulator.waitFor("the chapter end", () -> Emulator.getInt("gameState") == 16, 5000);
		assertTrue(Emulator.getInt("chapter") == 6);
	}
}
