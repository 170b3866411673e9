import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import cn.renrotro.j2me.code.Phone;

// Starts the game behind the register form (the wrapper's start, then the hand-over a registration
// gives) and plays it with the phone's keys and touch screen
final class Game {

	static MainMIDlet midlet;
	static MainCanvas canvas;
	// the colours of the two fonts' placeholder glyphs: the highlighted (colour) font and the plain one
	static final int YELLOW = 0xFFD840, WHITE = 0xFFFFFF;

	static void start() throws Exception {
		midlet = (MainMIDlet) Phone.start();
		midlet.startMainApp();
		// The registration's hand-over shows the canvas only later, so it is awaited.
		await(() -> Phone.current(midlet) instanceof MainCanvas);
		canvas = (MainCanvas) Phone.current(midlet);
	}

	// A key pressed and released, as the emulator's keypad gives it (-6/-7 soft keys, -5 select)
	static void key(int code) throws Exception {
		canvas.keyPressed(code);
		// Three 40 ms frames on each side let the game's loop see the key held, and then released.
		frames(3);
		canvas.keyReleased(code);
		frames(3);
	}

	static void key(int code, int times) throws Exception {
		for (int i = 0; i < times; i++)
			key(code);
	}

	static void fire() throws Exception {
		key(Canvas.KEY_NUM5);
	}

	// A tap at (x, y) in the game's landscape coordinates; the screen shows them turned a quarter
	static void tap(int x, int y) throws Exception {
		// With a height of 240, the game's (315, 234) is the phone's (5, 315).
		canvas.pointerPressed(MainCanvas.height - 1 - y, x);
		frames(3);
		canvas.pointerReleased(MainCanvas.height - 1 - y, x);
		frames(3);
	}

	static void frames(int n) throws InterruptedException {
		// A frame is taken as 40 ms.
		Thread.sleep(40L * n);
	}

	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		if (!Phone.await(condition, 20000))
			throw new AssertionError("timed out");
	}

	// From the answered music question to the menu: the logos, then the cutscene and the story skipped
	static void skipIntro() throws Exception {
		await(() -> IntroScreen.state == 4);
		key(-7);
		// 5 is pressed once more each loop until the story comes, for at most 20 s.
		for (long end = System.currentTimeMillis() + 20000; IntroScreen.state != 5; fire())
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
		key(-7);
		await(() -> MainCanvas.scene instanceof MenuScreen);
	}

	// The game started, the music declined and the intro skipped: the menu
	static void startToMenu() throws Exception {
		start();
		key(-6);
		skipIntro();
	}

	// From there a save at that level continued: the level runs
	static void startAt(int mode) throws Exception {
		startToMenu();
		continueAt(mode);
	}

	// A won level's outro dialogue read, then its map (where 5 does nothing) and the next level's
	// briefing: the save holds the next level with her health and power, and that level loads
	static void winTo(int mode, Class<?> next) throws Exception {
		for (int i = 0; i < 10 && !GameState.ui.enteredMap; i++)
			key(-6);
		await(() -> GameState.ui.animDone);
		fire();
		byte health = PlayScreen.playerHealth, power = PlayScreen.power;
		key(-6);
		key(-6);
		await(() -> MainCanvas.loading);
		RecordStore save = RecordStore.openRecordStore("AlexiaTheGreat", false);
		// The save holds the next level with the health and power she had on winning.
		assertArrayEquals(new byte[] {(byte) mode, health, power, 0}, save.getRecord(1));
		save.closeRecordStore();
		await(() -> next.isInstance(PlayScreen.stage) && !MainCanvas.loading);
	}

	// From the menu, a saved game at that level (the record [level, health, power, completed]):
	// Play, Continue, the map, the level's title, then the loading screen until the level runs
	static void continueAt(int mode) throws Exception {
		RecordStore save = RecordStore.openRecordStore("AlexiaTheGreat", true);
		byte[] record = {(byte) mode, 59, 59, 0};
		// The record's id is 1, the first a store gives, so an existing save is overwritten in
		// place.
		if (save.getNumRecords() == 0) save.addRecord(record, 0, 4);
		else save.setRecord(1, record, 0, 4);
		save.closeRecordStore();
		fire();
		key(-7);
		await(() -> GameState.ui.animDone);
		key(-7);
		key(-7);
		await(() -> MainCanvas.loading);
		await(() -> MainCanvas.scene instanceof PlayScreen && !MainCanvas.loading);
	}

	// The pixels of that colour the phone's screen shows in a rectangle of the game's coordinates:
	// how many, and the width from the first column showing it to the last
	static int pixels(int rgb, int x, int y, int w, int h) {
		return screen(rgb, x, y, w, h)[0];
	}

	static int width(int rgb, int x, int y, int w, int h) {
		int[] s = screen(rgb, x, y, w, h);
		// A colour that is not shown has width 0, not w - 0 + 1.
		return s[0] == 0 ? 0 : s[2] - s[1] + 1;
	}

	private static int[] screen(int rgb, int x, int y, int w, int h) {
		// {count, first column, last column}. The first starts at w so any hit lowers it.
		int[] argb = new int[w * h], s = {0, w, 0};
		((Image) field(canvas, "offscreenBuffer")).getRGB(argb, 0, h, MainCanvas.height - y - h, x, h, w);
		for (int i = 0; i < argb.length; i++)
			if ((argb[i] & 0xFFFFFF) == rgb) {
				s[0]++;
				s[1] = Math.min(s[1], i / h);
				s[2] = Math.max(s[2], i / h);
			}
		return s;
	}

	// A field the game keeps to itself (a screen's cursor, the music player's Player)
	static Object field(Object owner, String name) {
		// The field may be declared on a superclass, so the classes are walked upwards. The setter
		// below only looks at the object's own class.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (ReflectiveOperationException e) {
			}
		throw new AssertionError("no field " + name);
	}

	// Sets such a field of the object's own class (a level's counter moved past a stretch a test leaves out)
	static void field(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
