/*
 * Stand-in for JSR-184 M3G in this project: a 4x4 matrix, row-major (translation at 3, 7, 11),
 * computed for real; the post- operations multiply on the right (M = M * A).
 */
package javax.microedition.m3g;

public class Transform {
	float[] m = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	public Transform() {
	}

	public Transform(Transform t) {
		set(t.m);
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postMultiply(Transform t) {
		mul(t.m);
	}

	public void postScale(float sx, float sy, float sz) {
		mul(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
	}

	public void postTranslate(float x, float y, float z) {
		mul(new float[] { 1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1 });
	}

	/** Rotation by angle degrees about the normalised axis (x, y, z). */
	public void postRotate(float angle, float x, float y, float z) {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		x /= len;
		y /= len;
		z /= len;
		double a = Math.toRadians(angle);
		float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1 - c;
		mul(new float[] {
				t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
				t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
				t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
				0, 0, 0, 1 });
	}

	/** Gauss-Jordan elimination with partial pivoting. */
	public void invert() {
		float[] a = new float[16], r = new Transform().m;
		System.arraycopy(m, 0, a, 0, 16);
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int i = c + 1; i < 4; i++)
				if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c]))
					p = i;
			for (int j = 0; j < 4; j++) {
				float f = a[c * 4 + j]; a[c * 4 + j] = a[p * 4 + j]; a[p * 4 + j] = f;
				f = r[c * 4 + j]; r[c * 4 + j] = r[p * 4 + j]; r[p * 4 + j] = f;
			}
			float d = a[c * 4 + c];
			for (int j = 0; j < 4; j++) {
				a[c * 4 + j] /= d;
				r[c * 4 + j] /= d;
			}
			for (int i = 0; i < 4; i++) {
				float f = i == c ? 0 : a[i * 4 + c];
				for (int j = 0; j < 4; j++) {
					a[i * 4 + j] -= f * a[c * 4 + j];
					r[i * 4 + j] -= f * r[c * 4 + j];
				}
			}
		}
		m = r;
	}

	/** v = M * v for each 4-tuple of v. */
	public void transform(float[] v) {
		for (int k = 0; k + 3 < v.length; k += 4) {
			float x = v[k], y = v[k + 1], z = v[k + 2], w = v[k + 3];
			for (int i = 0; i < 4; i++)
				v[k + i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
		}
	}

	private void mul(float[] b) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 4; k++)
					r[i * 4 + j] += m[i * 4 + k] * b[k * 4 + j];
		m = r;
	}
}
