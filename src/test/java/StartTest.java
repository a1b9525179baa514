import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void midletStartsAndLeavesLoading() throws Exception {
		Emulator.start();
		Emulator.waitFor("loading to turn false", () -> !(Boolean) Emulator.get("loading"), 20000);
		assertEquals(false, Emulator.get("loading"));
	}
}
