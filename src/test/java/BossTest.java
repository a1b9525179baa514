/*
 * Plays chapter 4 and tests its boss vehicle. Class setup loads the chapter once, finds the boss
 * actor and raises the player's health. The tests then run in name order, so each one starts where
 * the previous one left the player and the boss. zone maps a script event number to the left x of
 * its 16-pixel trigger zone, and enter stands the focused character there. The tests then read the
 * boss's state, position and params through Emulator's reflection helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 4: the vehicle moved by events 3500-3554, its shots, its soldiers and its death event. Its
 * floor climbs to a platform (y 80) where the vehicle's high spots and its drops are in view.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
	/**
	 * Feet rows in pixels. A character standing on a row has posY one above it, which is why the
	 * checks compare against PLATFORM - 1.
	 */
	static final int GROUND = 176, PLATFORM = 80;
	/**
	 * Shared by every test, so later tests see whatever state and health earlier tests left on the
	 * boss.
	 */
	static Object boss;

	@BeforeClass
	public static void chapterFour() throws Exception {
		// playChapter enters the unlock code and picks chapter 4 in normal mode from a fresh start
		// of the MIDlet.
		Emulator.playChapter(4);
		// get(0) throws if the chapter holds no actor of this type, so the whole class fails at
		// setup.
		boss = Emulator.actors(2293785).get(0);
		// Enough health that the hits taken across all five tests do not end in a death and
		// respawn.
		Emulator.setOf(Emulator.player(), "health", 99);
	}

	/**
	 * events and xs are parallel arrays, searched linearly. For example, zone(3553) matches index
	 * 8 and returns 736. An event not listed throws IllegalArgumentException.
	 */
	static int zone(int event) {
		int[] events = { 3502, 3500, 3551, 3506, 3023, 620, 3552, 3504, 3553, 3501, 3503, 650, 651, 3550, 3505, 3554 };
		int[] xs = { 64, 128, 192, 224, 288, 320, 608, 640, 736, 800, 864, 960, 992, 1056, 1088, 1344 };
		for (int i = 0; i < events.length; i++) {
			if (events[i] == event) {
				return xs[i];
			}
		}
		throw new IllegalArgumentException();
	}

	static void enter(int event) throws Exception {
		int x = zone(event);
		// The platform floor is used for x from 608 to 895, and the ground for any other x. Event
		// 3553 gives x 736 and stands on PLATFORM; event 3500 gives x 128 and stands on GROUND.
		Emulator.enterZone(x, x >= 608 && x < 896 ? PLATFORM : GROUND);
	}

	static int y() throws Exception {
		// Positions are 8-bit fixed point (Emulator.moveTo shifts by 8), so the shift gives the
		// pixel row.
		return Emulator.of(Emulator.player(), "posY") >> 8;
	}

	@Test
	public void a_itsDropsLandOnThePlatformInView() throws Exception {
		Emulator.walkTo(440);
		// Up to eight rounds of walking right for 6 frames and pressing UP to climb one step. The
		// loop stops once the player's row reaches the platform; a smaller y is higher.
		for (int step = 0; step < 8 && y() > PLATFORM - 1; step++) {
			Emulator.hold(Emulator.RIGHT, 6);
			Emulator.press(Emulator.UP);
			Emulator.frames(5);
		}
		assertEquals("up the steps", PLATFORM - 1, y());
		Emulator.walkTo(604);
		// params[3] is read in the same fixed point and must be 16 pixels once the player stands
		// at x 604.
		assertEquals(16, Emulator.params(boss)[3] >> 8);
		// The soldier-type actors present before the drop, kept for newSoldiers to compare
		// against.
		List<Object> before = Emulator.actors(458754);
		Emulator.walkTo(636);
		assertEquals(4, Emulator.of(boss, "state"));
		Emulator.waitFor("a pair dropped over the player", () -> SoldierWaveTest.newSoldiers(before).size() == 2, 5000);
		for (Object soldier : SoldierWaveTest.newSoldiers(before)) {
			// Each dropped soldier must settle on the platform row within 5 seconds.
			Emulator.waitFor("it lands", () -> Emulator.of(soldier, "posY") >> 8 == PLATFORM - 1, 5000);
		}
	}

	@Test
	public void b_itMovesOnItsEvents() throws Exception {
		enter(3500);
		assertEquals(31, Emulator.of(boss, "state"));
		int x = Emulator.of(boss, "posX");
		Emulator.frames(5);
		assertNotEquals(x, Emulator.of(boss, "posX"));
		enter(3550);
		// Event 3550 must leave params[2] at exactly this value.
		assertEquals(290816, Emulator.params(boss)[2]);
	}

	@Test
	public void c_itShoots() throws Exception {
		enter(3553);
		assertEquals(33, Emulator.of(boss, "state"));
		Emulator.waitFor("its shots", () -> {
			for (Object shot : Emulator.actors(15)) {
				// A shot counts when bit 30 of its flags is set and params[0] is 4. PlayTest reads
				// bit 30 as marking a hostile shot.
				if ((Emulator.of(shot, "flags") & 1 << 30) != 0 && Emulator.params(shot)[0] == 4) {
					return true;
				}
			}
			return false;
		}, 5000);
	}

	@Test
	public void d_itsDeathFiresItsEventOnceAndItFliesOff() throws Exception {
		enter(3554);
		// Up to 40 rounds. Each places the player 40 pixels left of the boss on the ground and
		// clears flag bit 24 (LEFT_FACING in PlayTest) so it faces the boss. It then fires with
		// SELECT, and the loop stops early once health reaches zero.
		for (int i = 0; i < 40 && Emulator.of(boss, "health") > 0; i++) {
			Emulator.moveTo(Emulator.player(), (Emulator.of(boss, "posX") >> 8) - 40, GROUND - 1);
			Emulator.setOf(Emulator.player(), "flags", Emulator.of(Emulator.player(), "flags") & ~(1 << 24));
			Emulator.press(Emulator.SELECT);
		}
		Emulator.frames(2);
		assertEquals(35, Emulator.of(boss, "state"));
		// Type 1048581 is the open barrier type in LevelObjectTest; exactly one must exist after
		// the death.
		assertEquals("the door it held opened", 1, Emulator.actors(1048581).size());
		assertEquals("its event is spent", 0, Emulator.params(boss)[6]);
		int y = Emulator.of(boss, "posY");
		Emulator.frames(10);
		// posY shrinks as an actor rises, so a smaller value after 10 frames means the boss moved
		// up.
		assertTrue("it flies off", Emulator.of(boss, "posY") < y);
	}

	@Test
	public void e_itemIconEffectAndFades() throws Exception {
		enter(3023);
		assertEquals(6, Emulator.getInt("itemIcon"));
		enter(620);
		boolean effect = false;
		for (Object a : Emulator.actors(22)) {
			// The screen effect is any type-22 actor whose owner field is null.
			effect |= Emulator.value(a, "owner") == null;
		}
		assertTrue("the screen effect", effect);
		enter(650);
		assertEquals(2, Emulator.getInt("fadeSpeed"));
		Emulator.frames(10);
		assertTrue("the bars close in", Emulator.getInt("fadeLevel") >= 10);
		enter(651);
		// Event 651 reverses the fade speed that event 650 set.
		assertEquals(-2, Emulator.getInt("fadeSpeed"));
	}
}
