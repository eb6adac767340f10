import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Qcs in MicroEmulator's headless phone, as the host does, and drives the running
 * ShooterGameCanvas through its keys. Private state is read by reflection.
 */
public abstract class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int WEAPON = 50, SHOP = 51;

	ShooterGameCanvas game;
	Thread loop;

	@Before
	public void startGame() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Qcs" });
		waitFor(() -> current() instanceof ShooterGameCanvas);
		game = (ShooterGameCanvas) current();
		loop = game.gameThread;
		// Started again in one JVM, MicroEmulator drops the paints that come before startApp, or
		// lets two through before the game thread looks. When loading has not begun, the harness
		// gives the game the one first paint that a phone gives it.
		for (int tries = 0; game.sceneImages == null; tries++) {
			assertTrue("loading never began", tries < 30);
			Thread.sleep(300);
			if (game.sceneImages == null && is("frameCounter", 0)) {
				game.repaint();
			} else if (game.sceneImages == null) {
				set("frameCounter", 1);
			}
		}
		waitFor(() -> is("screenState", 50));
	}

	/** Ends the game and waits until its MIDlet is gone, so that it cannot touch the next one. */
	@After
	public void stopGame() throws Exception {
		set("stopped", true);
		loop.join(10000);
		assertFalse(loop.isAlive());
	}

	/** What the phone shows now, or null while no MIDlet shows anything. */
	static Object current() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		DisplayAccess display = access == null ? null : access.getDisplayAccess();
		return display == null ? null : display.getCurrent();
	}

	/** Waits on the game, up to ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("the game did not get there in time", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Holds the key until the game thread has acted on it for that many frames, then lets go. */
	void hold(int keyCode, int frames) throws InterruptedException {
		game.keyPressed(keyCode);
		waitFor(() -> get("keyRepeat") > frames);
		game.keyReleased(keyCode);
	}

	void press(int keyCode) throws InterruptedException {
		hold(keyCode, 1);
	}

	/** Main menu, from the screen before it. */
	void openMainMenu() throws InterruptedException {
		press(FIRE);
		waitFor(() -> is("subState", 2));
	}

	/** From the main menu with row 0 highlighted: the setup's left soft key starts a match. */
	void startMatch() throws InterruptedException {
		press(FIRE);
		press(LEFT_SOFT);
		waitFor(() -> is("screenState", 3) && stats()[7] == 100);
	}

	/** Main menu row 1. */
	void openSettings() throws InterruptedException {
		openMainMenu();
		press(DOWN);
		press(FIRE);
		waitFor(() -> is("subState", 27));
	}

	/** '3' in a round. */
	void openShop() throws InterruptedException {
		press(SHOP);
		waitFor(() -> is("screenState", 8));
	}

	/** Opens the shop, where the round stands still, sets things up there and goes back. */
	void paused(Fixture fixture) throws Exception {
		openShop();
		fixture.run();
		press(RIGHT_SOFT);
		waitFor(() -> is("screenState", 3));
	}

	interface Fixture {
		void run() throws Exception;
	}

	/** Puts the aim on map x and screen y, with the map scrolled to centre it. */
	void aimAt(int x, int y) throws Exception {
		set("mapScroll", (x + 880 - 88) % 880);
		stats()[5] = x;
		stats()[6] = y;
	}

	void fire() throws InterruptedException {
		waitFor(() -> stats()[4] == 0);
		press(FIRE);
	}

	int[] stats() {
		return (int[]) value("playerStats");
	}

	int[][] entities() {
		return (int[][]) value("entities");
	}

	boolean is(String name, int expected) {
		return get(name) == expected;
	}

	int get(String name) {
		return ((Number) value(name)).intValue();
	}

	Object value(String name) {
		try {
			return field(name).get(game);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value) throws Exception {
		field(name).set(game, value);
	}

	static Field field(String name) throws NoSuchFieldException {
		Field field = ShooterGameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static byte[] record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("QCS", false);
		try {
			return store.getRecord(id);
		} finally {
			store.closeRecordStore();
		}
	}

	/** The score at that rank of the best results, record 2: 10 entries of 7 name bytes and an int a difficulty. */
	static int result(int difficulty, int rank) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(2)));
		in.skipBytes(difficulty * 110 + rank * 11 + 7);
		return in.readInt();
	}
}
