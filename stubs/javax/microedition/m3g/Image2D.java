/*
 * Stand-in for JSR-184 M3G in this project: JSR-184's constant value; the image is not kept
 * (nothing is drawn).
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
	public static final int RGB = 99;

	/**
	 * Null image accepted; M3G throws.
	 */
	public Image2D(int format, Object image) {
	}
}
