/*
 * Stand-in for JSR-184 M3G in this project: JSR-184's constant value; the image and settings are
 * accepted and ignored (nothing is drawn).
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	public static final int FUNC_REPLACE = 228;

	public Texture2D(Image2D image) {
	}

	public void setImage(Image2D image) {
	}

	public void setBlending(int func) {
	}

	public void setFiltering(int levelFilter, int imageFilter) {
	}
}
