/*
 * Stand-in for JSR-184 M3G in this project: draws nothing 3D. It keeps the bound lcdui Graphics,
 * and clear fills it with the background colour when colour clearing is enabled; render and
 * setCamera do nothing, bound or not.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static Graphics3D instance;
	private Graphics target;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) {
		this.target = (Graphics) target;
	}

	public void clear(Background background) {
		if (target != null && background != null && background.colorClear) {
			target.setColor(background.color);
			target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
		}
	}

	public void render(Node node, Transform transform) {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void releaseTarget() {
		target = null;
	}
}
