/*
 * Stand-in for JSR-184 M3G in this project: JSR-184's constant values; the settings are accepted
 * and ignored (nothing is drawn).
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int REPLACE = 68;

	/**
	 * Invalid modes pass; M3G throws.
	 */
	public void setBlending(int mode) {
	}

	public void setDepthWriteEnable(boolean enable) {
	}

	public void setDepthTestEnable(boolean enable) {
	}
}
