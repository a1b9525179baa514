import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and reaches its state through the
 * MIDlet's own class loader, since the emulator loads (and rewrites) the game's classes itself.
 */
final class Emulator {
	static Class<?> canvas;

	static void start() throws Exception {
		Headless.main(new String[] { "cMIDlet" });
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		canvas = Class.forName("GameCanvas", true, loader);
	}

	static Object get(String name) throws Exception {
		Field f = canvas.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void waitFor(String what, Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
