/*
 * Stand-in for JSR-184 M3G in this project: an appearance keeps its slots (one texture unit,
 * compositing mode, polygon mode); duplicate copies the slots. It affects no drawing.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	private Texture2D texture;
	private CompositingMode compositingMode;
	PolygonMode polygonMode;

	/**
	 * The index is ignored: one texture serves all units, unlike M3G.
	 */
	public Texture2D getTexture(int index) {
		return texture;
	}

	public void setTexture(int index, Texture2D texture) {
		this.texture = texture;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public Object3D duplicate() {
		Appearance a = new Appearance();
		a.userID = userID;
		a.texture = texture;
		a.compositingMode = compositingMode;
		a.polygonMode = polygonMode;
		return a;
	}
}
