import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 4: the vehicle moved by events 3500-3554, its shots, its soldiers and its death event. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
	static final int GROUND = 176;
	static Object boss;

	@BeforeClass
	public static void chapterFour() throws Exception {
		Emulator.playChapter(4);
		boss = Emulator.actors(2293785).get(0);
		Emulator.setOf(Emulator.player(), "health", 99);
	}

	static int zone(int event) {
		int[] events = { 3500, 3501, 3502, 3506, 3550, 3551, 3552, 3553, 3504, 3505, 3554, 3023, 620, 650, 651, 3503 };
		for (int i = 0; i < events.length; i++) {
			if (events[i] == event) {
				return 96 + i * 32;
			}
		}
		throw new IllegalArgumentException();
	}

	@Test
	public void a_itMovesOnItsEvents() throws Exception {
		assertEquals(30, Emulator.of(boss, "state"));
		Emulator.enterZone(zone(3500), GROUND);
		assertEquals(31, Emulator.of(boss, "state"));
		int x = Emulator.of(boss, "posX");
		Emulator.frames(5);
		assertNotEquals(x, Emulator.of(boss, "posX"));
		Emulator.enterZone(zone(3550), GROUND);
		assertEquals(290816, Emulator.params(boss)[2]);
	}

	@Test
	public void b_itShoots() throws Exception {
		Emulator.enterZone(zone(3553), GROUND);
		assertEquals(33, Emulator.of(boss, "state"));
		Emulator.waitFor("its shots", () -> {
			for (Object shot : Emulator.actors(15)) {
				if ((Emulator.of(shot, "flags") & 1 << 30) != 0 && Emulator.params(shot)[0] == 4) {
					return true;
				}
			}
			return false;
		}, 5000);
	}

	@Test
	public void c_itDropsSoldiersOverThePlayer() throws Exception {
		Emulator.enterZone(zone(3504), GROUND);
		assertEquals(4, Emulator.of(boss, "state"));
		int before = Emulator.actors(458754).size();
		for (int i = 0; i < 100 && Emulator.actors(458754).size() == before; i++) {
			Emulator.moveTo(Emulator.player(), Emulator.of(boss, "posX") >> 8, GROUND - 1);
			Emulator.frames(1);
		}
		assertEquals(before + 2, Emulator.actors(458754).size());
	}

	@Test
	public void d_itsDeathFiresItsEventOnceAndItFliesOff() throws Exception {
		Emulator.enterZone(zone(3554), GROUND);
		for (int i = 0; i < 40 && Emulator.of(boss, "health") > 0; i++) {
			Emulator.moveTo(Emulator.player(), (Emulator.of(boss, "posX") >> 8) - 40, GROUND - 1);
			Emulator.setOf(Emulator.player(), "flags", Emulator.of(Emulator.player(), "flags") & ~(1 << 24));
			Emulator.press(Emulator.SELECT);
		}
		Emulator.frames(2);
		assertEquals(35, Emulator.of(boss, "state"));
		assertEquals("the door it held opened", 1, Emulator.actors(1048581).size());
		assertEquals("its event is spent", 0, Emulator.params(boss)[6]);
		int y = Emulator.of(boss, "posY");
		Emulator.frames(10);
		assertTrue("it flies off", Emulator.of(boss, "posY") < y);
	}

	@Test
	public void e_itemIconEffectAndFades() throws Exception {
		Emulator.enterZone(zone(3023), GROUND);
		assertEquals(6, Emulator.getInt("itemIcon"));
		Emulator.enterZone(zone(620), GROUND);
		boolean effect = false;
		for (Object a : Emulator.actors(22)) {
			effect |= Emulator.value(a, "owner") == null;
		}
		assertTrue("the screen effect", effect);
		Emulator.enterZone(zone(650), GROUND);
		assertEquals(2, Emulator.getInt("fadeSpeed"));
		Emulator.frames(10);
		assertTrue("the bars close in", Emulator.getInt("fadeLevel") >= 10);
		Emulator.enterZone(zone(651), GROUND);
		assertEquals(-2, Emulator.getInt("fadeSpeed"));
	}
}
