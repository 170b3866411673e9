public final class Vector3 {
	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(Vector3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void add(Vector3 v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public final void add(float dx, float dy, float dz) {
		x += dx;
		y += dy;
		z += dz;
	}

	public final void addScaled(Vector3 v, float s) {
		x += v.x * s;
		y += v.y * s;
		z += v.z * s;
	}

	// A new vector: this minus v.
	public final Vector3 subtract(Vector3 v) {
		return new Vector3(x - v.x, y - v.y, z - v.z);
	}

	// Steering: the desired vector (this) minus the current one (v), as a new vector.
	public final Vector3 minus(Vector3 v) {
		return subtract(v);
	}

	public final void scale(float s) {
		x *= s;
		y *= s;
		z *= s;
	}

	// Scales in place and returns this vector.
	public final Vector3 times(float s) {
		scale(s);
		return this;
	}

	public final void flip() {
		x = -x;
		y = -y;
		z = -z;
	}

	public final float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public final void normalize() {
		float len = length();
		// A zero vector is left as it is, not divided into NaN.
		if (len != 0.0f) {
			divideBy(len);
		}
	}

	// Divides by the given length (the vector's own length): a unit vector.
	public final void divideBy(float len) {
		x /= len;
		y /= len;
		z /= len;
	}

	// Normalizes v in place and returns it.
	public static Vector3 normalized(Vector3 v) {
		v.normalize();
		return v;
	}

	// this = a x b; a or b may be this vector.
	public final void setCross(Vector3 a, Vector3 b) {
		// All three are computed before any is written, so a or b may be this vector.
		float cx = a.y * b.z - a.z * b.y;
		float cy = a.z * b.x - a.x * b.z;
		float cz = a.x * b.y - a.y * b.x;
		x = cx;
		y = cy;
		z = cz;
	}
}
