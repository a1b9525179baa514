import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and reaches its state through the
 * MIDlet's own class loader, since the emulator loads (and rewrites) the game's classes itself.
 * Keys go in through the display, as the phone sends them.
 */
final class Emulator {
	/**
	 * Key codes handed to the display. Digit keys are sent as their characters, as press('3')
	 * does.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static Class<?> canvas;

	static void start(String... args) throws Exception {
		Object previous = MIDletBridge.getCurrentMIDlet();
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		// The MIDlet class goes last, after any extra emulator arguments.
		all[args.length] = "cMIDlet";
		Headless.main(all);
		// Waits for a MIDlet other than the one already running, so a second start in the same JVM
		// does not pick up the old instance.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != previous, 20000);
		canvas = Class.forName("GameCanvas", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	/** Starts the MIDlet and waits for the main menu. */
	static void startToMenu(String... args) throws Exception {
		start(args);
		// Requiring stateFrame above 2 lets the menu run a few frames before keys arrive.
		waitFor("the main menu", () -> getInt("gameState") == 4 && getInt("stateFrame") > 2, 30000);
	}

	static Object get(String name) throws Exception {
		Field f = field(name);
		return f.get(null);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static boolean getBool(String name) throws Exception {
		return (Boolean) get(name);
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	private static Field field(String name) throws Exception {
		// getDeclaredField finds only fields declared on GameCanvas itself, not inherited ones.
		Field f = canvas.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A field of one of the game's objects (an Actor, a SpriteSheet). */
	static Object value(Object target, String name) throws Exception {
		// The same rule applies on the target's runtime class: inherited fields are not found.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static int of(Object target, String name) throws Exception {
		return ((Number) value(target, name)).intValue();
	}

	/** Sprite sheet k of SpriteSheet.instances. */
	static Object sheet(int k) throws Exception {
		Field f = Class.forName("SpriteSheet", true, canvas.getClassLoader()).getDeclaredField("instances");
		f.setAccessible(true);
		return ((Object[]) f.get(null))[k];
	}

	static void setOf(Object target, String name, int value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// setInt needs a field of type int or a wider numeric type.
		f.setInt(target, value);
	}

	static Object player() throws Exception {
		return get("xiiiActor");
	}

	/** Every live actor of the given type. */
	static java.util.List<Object> actors(int type) throws Exception {
		java.util.List<Object> found = new java.util.ArrayList<>();
		Object[] all = (Object[]) get("actors");
		// Only slots below actorCount are scanned, and empty slots are skipped.
		for (int i = 0; i < getInt("actorCount"); i++) {
			if (all[i] != null && of(all[i], "type") == type) {
				found.add(all[i]);
			}
		}
		return found;
	}

	/** Puts the player at pixel x, y (feet) and lets it settle. */
	static void place(int x, int y) throws Exception {
		moveTo(player(), x, y);
		frames(20);
	}

	/** Moves an actor to pixel x, y (feet) with the view on it, as Actor.reset places the player. */
	static void moveTo(Object actor, int x, int y) throws Exception {
		setOf(actor, "posX", x << 8);
		setOf(actor, "posY", y << 8);
		Object world = get("worldActor");
		// 8192 is 32 << 8 and 20480 is 80 << 8, so the actor sits 32 pixels right of and 80 pixels
		// below the view's origin. For example, x 100 gives world posX -17408.
		setOf(world, "posX", -(x << 8) + 8192);
		setOf(world, "posY", -(y << 8) + 20480);
	}

	/** Calls one of the game's static methods. */
	static Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
		java.lang.reflect.Method m = Class.forName(className, true, canvas.getClassLoader()).getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** Starts a new game from the main menu and waits until chapter play begins. */
	static java.util.Set<Integer> playFromMenu() throws Exception {
		java.util.Set<Integer> seen = new java.util.TreeSet<>();
		int menu = getInt("menuState");
		waitFor("input to unlock", () -> getInt("inputLockTimer") == 0, 5000);
		display().keyPressed(SELECT);
		// The key stays down until the menu reacts, so the press cannot fall between frames.
		waitFor("the menu to close", () -> getInt("gameState") != 4 || getInt("menuState") != menu, 5000);
		display().keyReleased(SELECT);
		// Every gameState passed on the way to play is recorded in sorted order, and PlayTest
		// checks the set.
		waitFor("play", () -> {
			int state = getInt("gameState");
			seen.add(state);
			return state == 0;
		}, 30000);
		frames(20);
		return seen;
	}

	/** Unlocks the chapters with the secret code and plays chapter n in normal mode. */
	static void playChapter(int n) throws Exception {
		startToMenu();
		MenuTest.enterCode("1984");
		MenuTest.toEntry(1);
		press(SELECT);
		press(SELECT);
		// n must be a chapter the choice can reach, or this loop never ends.
		while (getInt("chapter") != n) {
			press(RIGHT);
		}
		playFromMenu();
	}

	/** Stands the focused character inside the 16-pixel zone that starts at x (x + 4 is a cell centre). */
	static void enterZone(int x, int groundY) throws Exception {
		moveTo(get("focusActor"), x + 4, groundY - 1);
		frames(3);
	}

	static boolean[] cheats() throws Exception {
		return (boolean[]) get("cheatFlags");
	}

	static int[] params(Object actor) throws Exception {
		return (int[]) value(actor, "params");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits for n more frames of the game loop. */
	static void frames(int n) throws Exception {
		// The timeout grows with n: 20 frames allow 9 seconds.
		int target = getInt("frameCount") + n;
		waitFor(n + " frames", () -> getInt("frameCount") >= target, 5000 + n * 200L);
	}

	/** Presses and releases a key once input is accepted, so the game sees one key event. */
	static void press(int keyCode) throws Exception {
		waitFor("input to unlock", () -> getInt("inputLockTimer") == 0, 5000);
		display().keyPressed(keyCode);
		// Two frames down and two up, so every press starts from a released key.
		frames(2);
		display().keyReleased(keyCode);
		frames(2);
	}

	/** Holds a key for n frames. */
	static void hold(int keyCode, int n) throws Exception {
		waitFor("input to unlock", () -> getInt("inputLockTimer") == 0, 5000);
		display().keyPressed(keyCode);
		frames(n);
		display().keyReleased(keyCode);
		frames(1);
	}

	/** Holds a key, as a player does, until the condition holds. */
	static void holdUntil(int keyCode, String what, Condition c) throws Exception {
		waitFor("input to unlock", () -> getInt("inputLockTimer") == 0, 5000);
		display().keyPressed(keyCode);
		try {
			waitFor(what, c, 20000);
		} finally {
			display().keyReleased(keyCode);
		}
		frames(1);
	}

	/** Walks the focused character right by keys until its x reaches the given pixel. */
	static void walkTo(int x) throws Exception {
		// Only walks right. If x is already reached, it returns after a brief press.
		holdUntil(RIGHT, "x " + x, () -> of(get("focusActor"), "posX") >> 8 >= x);
	}

	static void waitFor(String what, Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked at least once and then every 5 ms. A timeout fails the test as
		// an AssertionError.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
