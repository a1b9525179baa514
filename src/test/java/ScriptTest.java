/*
 * Runs chapter 6 once for the whole class and walks the player through its scripted zones in turn,
 * so the name-ascending method order matters: each test starts where the previous one left the
 * player and the actors. Positions are shifted right by 8 to whole units before comparing, so a
 * posX of 58368 reads as 228.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 6: scripted soldiers, crouch and stand, barriers at fixed places, the scripted end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	/**
	 * Ground row in whole units; a landed soldier rests one above it, at 271.
	 */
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
		// The newcomer is expected at index before, after the soldiers already present.
		Object soldier = soldiers.get(before);
		assertEquals(1, Emulator.of(soldier, "health"));
		Emulator.waitFor("it lands", () -> Emulator.of(soldier, "posY") >> 8 == GROUND - 1, 5000);
	}

	@Test
	public void b_scriptsCrouchAndStandThePlayerAroundACrawl() throws Exception {
		Emulator.setOf(Emulator.player(), "health", 99);
		// 3018 crouches the player at the mouth of the crawlway, and the crouch lasts under its ceiling
		Emulator.holdUntil(Emulator.RIGHT, "the crawl", () -> Emulator.of(Emulator.player(), "posX") >> 8 >= 228
				&& (Emulator.of(Emulator.player(), "stateFlags") & 1) != 0);
		Emulator.frames(5);
		// At most ten steps, stopping early once past x 250, and every step must still find bit 0
		// of stateFlags set.
		for (int i = 0; i < 10 && Emulator.of(Emulator.player(), "posX") >> 8 < 250; i++) {
			assertEquals("crouched under the low ceiling", 1, Emulator.of(Emulator.player(), "stateFlags") & 1);
			Emulator.press(Emulator.RIGHT);
			Emulator.frames(3);
		}
		Emulator.walkTo(264);
		Emulator.frames(5);
		assertEquals("3019 stood it up", 0, Emulator.of(Emulator.player(), "stateFlags") & 1);
		assertEquals(0, Emulator.of(Emulator.player(), "animIndex"));
	}

	@Test
	public void c_barriersAppearAtTheirPlacesOnce() throws Exception {
		Emulator.walkTo(360);
		// Backing out below 290 and walking on to 380 passes through the barrier zones again, so a
		// count of two shows they fired only the first time.
		Emulator.holdUntil(Emulator.LEFT, "back out of their zones", () -> Emulator.of(Emulator.player(), "posX") >> 8 < 290);
		Emulator.walkTo(380);
		List<Object> barriers = Emulator.actors(1179653);
		assertEquals(2, barriers.size());
		// A TreeSet sorts the x,y strings, so the expected text does not depend on the order of
		// the actor list.
		Set<String> spots = new TreeSet<>();
		for (Object barrier : barriers) {
			spots.add((Emulator.of(barrier, "posX") >> 8) + "," + (Emulator.of(barrier, "posY") >> 8));
		}
		assertEquals("[1006,142, 1126,162]", spots.toString());
	}

	@Test
	public void d_theScriptedEndFreezesThePlayerUntilItsTimerEndsTheChapter() throws Exception {
		Emulator.enterZone(544, GROUND);
		Emulator.enterZone(576, GROUND);
		assertEquals(30, Emulator.of(Emulator.player(), "state"));
		assertEquals(16, Emulator.of(Emulator.player(), "animIndex"));
		int x = Emulator.of(Emulator.player(), "posX");
		// Five frames of RIGHT must leave the raw posX exactly as it was while the player is
		// frozen.
		Emulator.hold(Emulator.RIGHT, 5);
		assertEquals("keys do nothing", x, Emulator.of(Emulator.player(), "posX"));
		Emulator.waitFor("the chapter end", () -> Emulator.getInt("gameState") == 16, 5000);
		assertTrue(Emulator.getInt("chapter") == 6);
	}
}
