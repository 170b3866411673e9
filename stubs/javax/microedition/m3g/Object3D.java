/*
 * Stand-in for JSR-184 M3G in this project: the scene graph and the Transform maths are computed,
 * nothing 3D is drawn. Object3D: the userID searched by find; animate does nothing (returns 0).
 */
package javax.microedition.m3g;

public abstract class Object3D {
	int userID;

	public int animate(int time) {
		return 0;
	}

	public Object3D find(int userID) {
		return search(userID);
	}

	Object3D search(int id) {
		return userID == id ? this : null;
	}

	/** Nodes and Appearance override this; the game duplicates nothing else. */
	public Object3D duplicate() {
		throw new RuntimeException("duplicate: not in the M3G stand-in");
	}
}
