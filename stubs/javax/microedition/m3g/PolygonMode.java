/*
 * Stand-in for JSR-184 M3G in this project: JSR-184's constant values; the settings are accepted
 * and ignored (nothing is drawn).
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	public static final int CULL_BACK = 160;
	public static final int SHADE_FLAT = 164;

	/**
	 * Invalid modes pass; M3G throws.
	 */
	public void setCulling(int mode) {
	}

	public void setShading(int mode) {
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
	}
}
