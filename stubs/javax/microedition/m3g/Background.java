/*
 * Stand-in for JSR-184 M3G in this project: a background is a colour that Graphics3D.clear fills
 * when colour clearing is enabled (no image, no depth).
 */
package javax.microedition.m3g;

public class Background extends Object3D {
	int color;
	boolean colorClear = true;

	public void setColor(int argb) {
		color = argb;
	}

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}
}
