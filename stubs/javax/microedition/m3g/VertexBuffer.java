/*
 * Stand-in for JSR-184 M3G in this project: keeps the colour array (read back by the game); the
 * other arrays and the default colour are accepted and ignored (nothing is drawn).
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	private VertexArray colors;

	public void setPositions(VertexArray positions, float scale, float[] bias) {
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
	}

	public VertexArray getColors() {
		return colors;
	}

	public void setColors(VertexArray colors) {
		this.colors = colors;
	}

	public void setDefaultColor(int argb) {
	}
}
