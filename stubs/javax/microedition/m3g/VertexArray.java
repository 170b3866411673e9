/*
 * Stand-in for JSR-184 M3G in this project: the values are accepted and not kept (nothing is drawn).
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	public VertexArray(int numVertices, int numComponents, int componentSize) {
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
	}

	public void set(int firstVertex, int numVertices, short[] values) {
	}
}
