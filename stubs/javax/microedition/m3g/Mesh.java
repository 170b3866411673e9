/*
 * Stand-in for JSR-184 M3G in this project: a mesh keeps its vertex buffer and appearances.
 * Difference from JSR-184: here Mesh extends Group, so a mesh may also hold children. A blank
 * placeholder node (Loader) is such a Mesh, so the game may use it as a Group or as a Mesh: two
 * appearances with a texture, compositing and polygon mode, and 4 vertex colours of 3 bytes.
 */
package javax.microedition.m3g;

public class Mesh extends Group {
	VertexBuffer vertices;
	Appearance[] appearances;

	public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
		this(vertices, new Appearance[] { appearance });
	}

	private Mesh(VertexBuffer vertices, Appearance[] appearances) {
		this.vertices = vertices;
		this.appearances = appearances;
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	public Object3D duplicate() {
		Appearance[] a = new Appearance[appearances.length];
		System.arraycopy(appearances, 0, a, 0, a.length);
		return copyTo(new Mesh(vertices, a));
	}

	static Mesh blank() {
		VertexBuffer v = new VertexBuffer();
		v.setColors(new VertexArray(4, 3, 1));
		Appearance[] a = new Appearance[2];
		for (int i = 0; i < a.length; i++) {
			a[i] = new Appearance();
			a[i].setTexture(0, new Texture2D(null));
			a[i].setCompositingMode(new CompositingMode());
			a[i].polygonMode = new PolygonMode();
		}
		Mesh m = new Mesh(v, a);
		m.blank = true;
		return m;
	}
}
