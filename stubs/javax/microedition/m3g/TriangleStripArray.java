/*
 * Stand-in for JSR-184 M3G in this project: the strips are accepted and not kept (nothing is drawn).
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	public TriangleStripArray(int[] indices, int[] stripLengths) {
	}
}
