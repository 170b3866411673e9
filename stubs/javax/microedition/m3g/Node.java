/*
 * Stand-in for JSR-184 M3G in this project: a scene node. Rendering enable and alpha factor are
 * accepted and ignored (nothing is drawn).
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	public void setRenderingEnable(boolean enable) {
	}

	/**
	 * Any alpha passes; M3G throws outside 0 to 1.
	 */
	public void setAlphaFactor(float alpha) {
	}
}
