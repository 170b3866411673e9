/*
 * Stand-in for JSR-184 M3G in this project: a camera keeps its perspective and gives its
 * projection matrix; it views nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	private float fovy, aspect, near, far;

	public void setPerspective(float fovy, float aspect, float near, float far) {
		this.fovy = fovy;
		this.aspect = aspect;
		this.near = near;
		this.far = far;
	}

	/** Fills t with the perspective matrix; returns JSR-184's PERSPECTIVE (50). */
	public int getProjection(Transform t) {
		float h = (float) Math.tan(Math.toRadians(fovy) / 2), d = far - near;
		t.set(new float[] { 1 / (aspect * h), 0, 0, 0, 0, 1 / h, 0, 0,
				0, 0, -(near + far) / d, -2 * near * far / d, 0, 0, -1, 0 });
		return 50;
	}
}
