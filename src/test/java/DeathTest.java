/*
 * Plays chapter 1 from a new game and drops the player into the pit twice. The first drop, with
 * lives left, must cost one life and respawn the player at the checkpoint with full health. The
 * second, with lives set to 0, must end on the main menu with lives at -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {
	static void fallIntoThePit() throws Exception {
		Emulator.place(366, 127);
	}

	@Test
	public void deathCostsALifeAndRespawnsAtTheCheckpointUntilNoneAreLeft() throws Exception {
		Emulator.startToMenu();
		Emulator.playFromMenu();
		// Walking right from x 400 crosses the checkpoint that PlayTest's checkpoint test finds
		// sets startX to 424.
		Emulator.place(400, 127);
		Emulator.hold(Emulator.RIGHT, 6);
		int lives = Emulator.getInt("lives");

		fallIntoThePit();
		Emulator.waitFor("the respawn", () -> Emulator.getInt("lives") == lives - 1 && Emulator.getInt("gameState") == 0, 20000);
		Emulator.frames(10);
		int x = Emulator.of(Emulator.player(), "posX") >> 8;
		assertTrue("back at the checkpoint, not the start: " + x, x >= 416 && x <= 432);
		assertEquals(5, Emulator.of(Emulator.player(), "health"));

		Emulator.set("lives", 0);
		fallIntoThePit();
		Emulator.waitFor("game over", () -> Emulator.getInt("gameState") == 4, 20000);
		assertEquals(-1, Emulator.getInt("lives"));
		assertEquals(0, Emulator.getInt("menuState"));
	}
}
