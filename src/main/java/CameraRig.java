/**
 * Computes one fighter's per-frame steering vector. In subState 0 it walks x/z pairs in the shared
 * routePoints array, in subState 1 it heads for fighter.target, and a crowded fighter adds a push
 * away from its neighbour. The sum is capped at length 9.
 */
public final class CameraRig {
	protected static float[] routePoints;
	private Vector3 target;
	private Vector3 anchor;
	private Fighter fighter;
	private float smoothing;
	private byte index;
	private byte base;
	private byte span;

	public CameraRig(Fighter owner) {
		fighter = owner;
		anchor = new Vector3();
		target = new Vector3();
		smoothing = 0.5F;
		index = 0;
		base = 4;
		span = 3;
	}

	/**
	 * routePoints holds x at index and z at index + 1, so offsets step by 2.
	 */
	protected final void setRange(byte start, byte length) {
		index = start;
		base = start;
		span = length;
	}

	protected final Vector3 steer() {
		target.scale(0.0F);
		Vector3 cam = new Vector3();
		if (fighter.subState == 0) {
			if (fighter.sequenceIndex != 1) {
				fighter.setSequence((byte) 1);
			}

			// squared distance to the current route point
			float distSq = (routePoints[index] - fighter.matrix[3])
					* (routePoints[index] - fighter.matrix[3])
					+ (routePoints[index + 1] - fighter.matrix[11])
							* (routePoints[index + 1] - fighter.matrix[11]);
			// Within about 0.71 units the next point is taken; with base 4 and span 3, index goes
			// 4 to 6, then wraps back to 4.
			if (distSq < 0.5F) {
				if (index < base + span - 2) {
					index = (byte) (index + 2);
				} else if (span == 3) {
					index = base;
				} else if (span > 3) {
					base = (byte) (base + 6);
					span = 3;
				}
			}

			Vector3 routePoint = new Vector3(routePoints[index], fighter.matrix[7],
					routePoints[index + 1]);
			cam = seek(routePoint).times(smoothing);
		}

		if (fighter.subState == 1) {
			anchor.set(fighter.target);
			cam = seek(anchor).times(smoothing);
		}

		if (fighter.crowded) {
			Vector3 away = new Vector3();
			away.x = fighter.matrix[3] - fighter.neighbour.x;
			away.y = fighter.matrix[7] - fighter.neighbour.y;
			away.z = fighter.matrix[11] - fighter.neighbour.z;
			away.normalize();
			cam.add(away.times(0.5F));
			target = away;
			target.times(smoothing);
		}
		// room left before the target reaches length 9
		float dist = 9.0F - target.length();
		// The remaining room is 9 minus the current length; cam is added whole, or scaled down to
		// fill that room.
		if (dist <= 0.0) {
			return target;
		}
		if (cam.length() < dist) {
			target.add(cam);
		} else {
			Vector3.normalized(cam);
			target.add(cam.times(dist));
		}
		return target;
	}

	/**
	 * Subtracts the fighter's position from the passed vector itself, so the caller's anchor or
	 * route point is overwritten.
	 */
	private Vector3 seek(Vector3 point) {
		point.x -= fighter.matrix[3];
		point.y -= fighter.matrix[7];
		point.z -= fighter.matrix[11];
		point = Vector3.normalized(point);
		point = point.times(2.0F);
		return point.minus(fighter.heading);
	}
}
