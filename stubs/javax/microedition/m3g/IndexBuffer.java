/*
 * Stand-in for JSR-184 M3G in this project: the base of TriangleStripArray; holds nothing.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
