/*
 * Base for game screens. It holds the shared LCDUI and M3G graphics, font, camera and director as
 * statics, and declares the lifecycle hooks that subclasses implement. tickFrame sets the static
 * frameDelta in milliseconds, which movement code reads, and updates fps once per second.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public abstract class GameState {
	public static Graphics canvasGraphics = null;
	public static Graphics screenGraphics = null;
	public static Graphics3D graphics3D = null;
	public static Background background = new Background();
	public static int frameDelta = 0;
	public static long currentTime = 0L;
	private static long previousTime = 0L;
	public static BitmapFont font;
	public static CameraController camera;
	public static CutsceneDirector director;
	public int fps = 0;
	private int framesCounted = 0;
	private int elapsedMs = 0;
	
	protected static GameScreen ui = new GameScreen();

	public abstract void init();

	public abstract void onPaint();

	public abstract void buildLevel();

	public abstract void release();

	public abstract void update();

	public abstract void render3D();

	public abstract void onKey(int key);

	public final void tickFrame() {
		// On the first call currentTime is 0, so the delta comes out 0.
		previousTime = currentTime == 0L ? System.currentTimeMillis() : currentTime;
		frameDelta = (int) ((currentTime = System.currentTimeMillis()) - previousTime);
		elapsedMs += frameDelta;
		++framesCounted;
		// Subtracting 1000 keeps the remainder; for example, 1030 ms leaves 30 ms for the next
		// second.
		if (elapsedMs >= 1000) {
			this.fps = framesCounted;
			elapsedMs -= 1000;
			framesCounted = 0;
		}
	}
}
