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

	protected final void setRange(byte start, byte length) {
		index = start;
		base = start;
		span = length;
	}

	protected final Vector3 steer() {
		target.scale(0.0F);
		CameraRig rig = this;
		Vector3 cam = new Vector3();
		if (rig.fighter.subState == 0) {
			CameraRig routeRig = rig;
			if (rig.fighter.sequenceIndex != 1) {
				routeRig.fighter.setSequence((byte) 1);
			}

			// squared distance to the current route point
			float distSq = (routePoints[routeRig.index] - routeRig.fighter.matrix[3])
					* (routePoints[routeRig.index] - routeRig.fighter.matrix[3])
					+ (routePoints[routeRig.index + 1] - routeRig.fighter.matrix[11])
							* (routePoints[routeRig.index + 1] - routeRig.fighter.matrix[11]);
			if (distSq < 0.5F) {
				if (routeRig.index < routeRig.base + routeRig.span - 2) {
					routeRig.index = (byte) (routeRig.index + 2);
				} else if (routeRig.span == 3) {
					routeRig.index = routeRig.base;
				} else if (routeRig.span > 3) {
					routeRig.base = (byte) (routeRig.base + 6);
					routeRig.span = 3;
				}
			}

			Vector3 routePoint = new Vector3(routePoints[routeRig.index], routeRig.fighter.matrix[7],
					routePoints[routeRig.index + 1]);
			cam = routeRig.seek(routePoint).times(routeRig.smoothing);
		}

		if (rig.fighter.subState == 1) {
			rig.anchor.set(rig.fighter.target);
			cam = rig.seek(rig.anchor).times(rig.smoothing);
		}

		if (rig.fighter.crowded) {
			Vector3 away;
			(away = new Vector3()).x = rig.fighter.matrix[3] - rig.fighter.neighbour.x;
			away.y = rig.fighter.matrix[7] - rig.fighter.neighbour.y;
			away.z = rig.fighter.matrix[11] - rig.fighter.neighbour.z;
			away.normalize();
			cam.add(away.times(0.5F));
			rig.target = away;
			rig.target.times(rig.smoothing);
		}
		Vector3 target = rig.target;
		Vector3 step = cam;
		Vector3 aimed = target;
		// room left before the target reaches length 9
		float dist = 9.0F - target.length();
		int branch;
		if (dist <= 0.0) {
			branch = 0;
		} else {
			float stepLen = step.length();
			if (stepLen < dist) {
				aimed.add(step);
			} else {
				Vector3.normalized(step);
				aimed.add(step.times(dist));
			}
			branch = 1;
		}
		Vector3 nextTarget;
		if (branch == 0) {
			nextTarget = rig.target;
		} else {
			nextTarget = rig.target;
		}
		this.target = nextTarget;
		return this.target;
	}

	private Vector3 seek(Vector3 point) {
		point.x -= fighter.matrix[3];
		point.y -= fighter.matrix[7];
		point.z -= fighter.matrix[11];
		point = Vector3.normalized(point);
		point = point.times(2.0F);
		return point.minus(fighter.heading);
	}
}
