import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Graphics3D;

/**
 * The game canvas: the game is drawn in landscape into an off-screen buffer, which is
 * copied rotated onto the screen. Runs the frame loop and turns input into the shared state.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

	// the game's (landscape) size
	public static int width, height;
	public static Random random;
	public static Image buffer;
	public static boolean paused = false;
	// loading in progress
	public static boolean loading = false;
	public static int activeScreen = 0;
	public static GameState scene;
	public static MainMIDlet owner;
	private static MainCanvas canvas;

	// release position (the consumer writes -1), current press position, drag start
	public static int pointerX = -1, pointerY = -1;
	public static int dragX = -1, dragY = -1;
	public static int dragStartX, dragStartY;
	public static int pointerHeld = 0;
	// highlighted zone: 0 none, 1 left soft, 2 right soft, 3 centre, 4 top
	public static int hoverTarget = 0;
	public static boolean leftReleased, rightReleased, centerReleased;
	// 1 up, 2 down
	public static int dragDirection = 0;

	// 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft, 64 right soft, 0x100 star
	public static int pressedKeys = 0;
	public static int heldKeys = 0;
	public static boolean keysEnabled;
	public static int keyMode;

	public static MusicPlayer music;
	public static boolean soundOn = false;
	public static int musicTrack = 0;

	/**
	 * The screen is portrait and the game is landscape, so width and height are swapped. The
	 * buffer's Graphics must exist before the font, which is given it. The two loadStage calls
	 * match the pair made when a level is left for the menu.
	 */
	public MainCanvas() {
		super(false);
		setFullScreenMode(true);
		canvas = this;
		width = getHeight();
		height = getWidth();
		buffer = Image.createImage(width, height);
		GameState.screenGraphics = buffer.getGraphics();
		GameState.canvasGraphics = getGraphics();
		GameState.graphics3D = Graphics3D.getInstance();
		GameState.font = new BitmapFont(GameState.screenGraphics);
		GameState.font.loadText();
		GameState.camera = new CameraController();
		random = new Random();
		GameState.ui.touchActive = hasPointerEvents();
		NodeCache.loadStage(-1);
		NodeCache.loadStage(0);
		scene = new IntroScreen();
		scene.init();
	}

	/**
	 * Each frame is followed by a 20 ms sleep. Order matters: 3D goes into the buffer first, then
	 * the 2D overlay, then the rotated copy to the screen. The sleep also runs while paused, so
	 * the loop does not spin.
	 */
	public void run() {
		while (true) {
			if (!paused && MainMIDlet.loadingState == 0) {
				scene.tickFrame();
				scene.update();
				scene.render3D();
				scene.onPaint();
				if (MainMIDlet.loadingState != 0) continue; // the loading screen now draws on the canvas
				// The quarter turn maps the width x height buffer onto the portrait screen.
				GameState.canvasGraphics.drawRegion(buffer, 0, 0, width, height, Sprite.TRANS_ROT90, 0, 0, 0);
				flushGraphics();
			}
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
		}
	}

	// 1 menu, 2 loading, 4 the level screen
	public static void setScreen(int code) {
		// Other codes are ignored. Code 4 keeps an existing PlayScreen so its images are not
		// loaded again; only init runs again.
		switch (code) {
		case 1:
			scene = new MenuScreen();
			loading = false;
			break;
		case 2:
			loading = true;
			// Set before the loading thread starts, so the frame loop stops drawing at once.
			MainMIDlet.loadingState = 1;
			new LoadingScreen(canvas).start();
			break;
		case 4:
			if (!(scene instanceof PlayScreen)) {
				scene = new PlayScreen();
			}
			scene.init();
			loading = false;
			break;
		}
	}

	protected void hideNotify() {
		paused = true;
	}

	protected void showNotify() {
		paused = false;
	}

	protected void keyPressed(int keyCode) {
		// The scene sees the key before its bit is set. PlayScreen.onKey clears pressedKeys, so
		// afterwards pressedKeys holds only this key.
		if (scene != null) {
			scene.onKey(keyCode);
		}
		int key = keyMask(keyCode);
		pressedKeys |= key;
		heldKeys |= key;
	}

	protected void keyReleased(int keyCode) {
		// Only the held bit is cleared; a press stays in pressedKeys until a consumer clears it.
		heldKeys &= ~keyMask(keyCode);
	}

	private int keyMask(int keyCode) {
		// Soft keys and number keys are matched first, so they map the same on every device. Other
		// codes fall back to the game action, and unknown keys give 0.
		switch (keyCode) {
		case -6:
		case -21:
			return 32;
		case -7:
		case -22:
			return 64;
		case KEY_STAR:
			return 0x100;
		case KEY_NUM5:
			return 16;
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		}
		int action = 0;
		try {
			// getGameAction throws for an invalid key code, which is treated as no action.
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		}
		return 0;
	}

	// the screen shows the buffer turned a quarter clockwise: screen (x, y) is game (y, height - 1 - x)
	protected void pointerPressed(int x, int y) {
		dragX = dragStartX = y;
		dragY = dragStartY = height - 1 - x;
		pointerHeld = 1;
		hoverTarget = 0; // each press starts with no zone under the finger
	}

	protected void pointerDragged(int x, int y) {
		// An equal y keeps the previous direction.
		if (height - 1 - x < dragY) {
			dragDirection = 1;
		} else if (height - 1 - x > dragY) {
			dragDirection = 2;
		}
		dragX = y;
		dragY = height - 1 - x;
	}

	protected void pointerReleased(int x, int y) {
		pointerX = y;
		pointerY = height - 1 - x;
		// The released zone comes from hoverTarget, which the scene sets during the drag, not from
		// the release point.
		leftReleased = hoverTarget == 1;
		rightReleased = hoverTarget == 2;
		centerReleased = hoverTarget == 3;
		pointerHeld = 0;
		dragDirection = 0;
		// Setting -1 makes the scene's drag checks (dragX > 0) fail until the next press.
		dragX = -1;
		dragY = -1;
	}
}
