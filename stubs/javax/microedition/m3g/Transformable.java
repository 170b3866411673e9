/*
 * Stand-in for JSR-184 M3G in this project: translation and orientation are kept and composed
 * (scale and the generic matrix are never set by the game, so they stay identity).
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	float tx, ty, tz;
	Transform orientation = new Transform();

	public void setTranslation(float x, float y, float z) {
		tx = x;
		ty = y;
		tz = z;
	}

	public void translate(float x, float y, float z) {
		setTranslation(tx + x, ty + y, tz + z);
	}

	public void getTranslation(float[] t) {
		t[0] = tx;
		t[1] = ty;
		t[2] = tz;
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		orientation = new Transform();
		orientation.postRotate(angle, ax, ay, az);
	}

	public void postRotate(float angle, float ax, float ay, float az) {
		orientation.postRotate(angle, ax, ay, az);
	}

	/** T * R: the orientation with the translation in its last column. */
	public void getCompositeTransform(Transform t) {
		t.set(orientation.m);
		t.m[3] = tx;
		t.m[7] = ty;
		t.m[11] = tz;
	}

	void copyTo(Transformable o) {
		o.userID = userID;
		o.setTranslation(tx, ty, tz);
		o.orientation = new Transform(orientation);
	}
}
