import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 2: the partner follows, takes control on 750 and gives it back on 700; doors open on 3000-3002. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartnerTest {
	static final int GROUND = 144;

	@BeforeClass
	public static void chapterTwo() throws Exception {
		Emulator.playChapter(2);
	}

	static Object partner() throws Exception {
		return Emulator.get("jonesActor");
	}

	@Test
	public void a_thePartnerFollowsThePlayer() throws Exception {
		assertTrue(Emulator.getBool("jonesActive"));
		assertEquals(2049, Emulator.params(partner())[5]);
		int from = Emulator.of(partner(), "posX");
		Emulator.place(140, GROUND - 1);
		Emulator.frames(10);
		assertTrue(Emulator.of(partner(), "posX") > from);
	}

	@Test
	public void b_controlSwitchesToThePartnerAndBack() throws Exception {
		Emulator.enterZone(160, GROUND);
		assertSame(partner(), Emulator.get("focusActor"));
		assertEquals(0, Emulator.params(partner())[5]);
		assertEquals("the player's character now follows", 2049, Emulator.params(Emulator.player())[5]);
		int x = Emulator.of(partner(), "posX");
		Emulator.hold(Emulator.RIGHT, 4);
		assertTrue("keys move the partner", Emulator.of(partner(), "posX") > x);
		// out of the 750 zone, so that only 700 fires
		Emulator.setOf(Emulator.player(), "posX", 60 << 8);
		Emulator.enterZone(240, GROUND);
		assertSame(Emulator.player(), Emulator.get("focusActor"));
		assertEquals(0, Emulator.params(Emulator.player())[5]);
		assertEquals(2049, Emulator.params(partner())[5]);
	}

	@Test
	public void d_aScriptedWalkEndsWhenItsTimerGivesControlBack() throws Exception {
		Emulator.enterZone(288, GROUND);
		Emulator.enterZone(304, GROUND);
		assertEquals("walks right by itself", 2051, Emulator.params(Emulator.player())[5]);
		int x = Emulator.of(Emulator.player(), "posX");
		Emulator.waitFor("the timer's 700", () -> Emulator.params(Emulator.player())[5] == 0, 5000);
		assertTrue(Emulator.of(Emulator.player(), "posX") > x);
	}

	@Test
	public void c_mapEditsOpenTheDoors() throws Exception {
		int w = Emulator.getInt("mapWidth");
		byte[] overlay = (byte[]) Emulator.get("tileMapOverlay");
		assertEquals(1, overlay[26 + 6 * w]);
		Emulator.enterZone(368, GROUND);
		assertEquals(-1, overlay[26 + 6 * w]);
		assertEquals(-1, overlay[26 + 7 * w]);
		assertEquals(1, overlay[28 + 8 * w]);
		assertEquals("the door cell is open", 0, Emulator.call("GameCanvas", "getTileAttr", new Class<?>[] { int.class, int.class }, 52, 12));
		Emulator.enterZone(544, GROUND);
		assertEquals(-1, overlay[36 + 8 * w]);
		assertEquals(1, overlay[38 + 11 * w]);
		assertNotEquals(-1, overlay[60 + 6 * w]);
		Emulator.enterZone(896, GROUND);
		assertEquals(-1, overlay[60 + 6 * w]);
		assertEquals(1, overlay[62 + 9 * w]);
	}
}
