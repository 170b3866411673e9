/*
 * Moves and draws one fighter. Each frame updateMovement takes a heading from its CameraRig
 * steering object and writes the facing into matrix[0], [2], [8] and [10]. It then steps the
 * position held in matrix[3] and matrix[11] by velocity times moveSpeed, and moves to sequence 0
 * or disables the fighter when certain sequences end. The position before each step is kept so
 * restorePosition can undo it. While animating is set, render draws the cached blood model over
 * the fighter.
 */
import javax.microedition.m3g.Node;

public final class Fighter extends Actor {

	/**
	 * Straight-line distance to the last point passed to measureTo; in subState 1 a value under 8
	 * holds the fighter in place.
	 */
	protected float distance;

	private float dirX;

	private float dirZ;

	private float velocityX;

	private float velocityZ;

	/**
	 * Multiplies velocity on each step: updateMovement sets 0.4 in subState 0 and 0.8 in subState
	 * 1.
	 */
	private float moveSpeed = 0.4f;

	private int movementTime = 0;

	/**
	 * Position before the latest step, put back by restorePosition.
	 */
	private float savedX;

	private float savedZ;

	protected float originX;

	protected float originZ;

	protected Vector3 heading = null;

	private CameraRig steering = null;

	protected boolean crowded;

	protected Vector3 crowdOffset = null;

	protected Vector3 neighbour = null;

	protected Vector3 target = null;

	protected byte hitsTaken;

	public static boolean retarget;

	private byte number;

	protected int cellX;

	protected int cellZ;

	/**
	 * Taken from NodeCache id 7 at construction, so that model must already be cached or this
	 * field stays null.
	 */
	private Node bloodModel;

	protected boolean active;

	/**
	 * Milliseconds of blood animation played so far, advanced by frameDelta in render.
	 */
	protected int animTime;

	protected boolean animating;

	protected boolean visible;

	protected byte damage = 0;

	protected boolean mirrored;

	protected boolean attacking;

	protected boolean behindWall;

	protected float pathDistance;

	protected boolean wasMoving;

	protected byte lastAttack = 0;

	protected boolean hit;

	protected float playerFacing;

	protected float[] openDirection = new float[3];

	protected boolean airborne;

	protected boolean armored;

	// Raised on defeat: a health drop to collect, and the blood under the body.
	protected boolean hasDrop;

	protected boolean showBlood;

	public Fighter(Node node) {
		super(node);
		this.steering = new CameraRig(this);
		this.crowdOffset = new Vector3();
		this.neighbour = new Vector3();
		this.target = new Vector3();
		new Vector3();
		this.bloodModel = NodeCache.getNode(7);
		this.heading = new Vector3();
		// One row per sequence index, four ints each, read through setSequence in Actor. Rows 9 to
		// 14 are the only ones with nonzero third and fourth entries, and updateMovement treats
		// those same indices as stand-still sequences that fall back to 0.
		sequences = new int[][] {
				{ 3001, 3800, 0, 0 },
				{ 7201, 8100, 0, 0 },
				{ 8101, 9000, 0, 0 },
				{ 1601, 2070, 0, 0 },
				{ 2071, 2500, 0, 0 },
				{ 2501, 3000, 0, 0 },
				{ 11801, 13200, 0, 0 },
				{ 14501, 15700, 0, 0 },
				{ 13201, 14500, 0, 0 },
				{ 0, 1600, 1000, 1500 },
				{ 3801, 5000, 4200, 4350 },
				{ 5001, 6100, 5600, 5700 },
				{ 6101, 7200, 6700, 6800 },
				{ 9001, 10200, 9700, 9800 },
				{ 10201, 11800, 10700, 10800 },
				{ 14500, 14500, 0, 0 },
				{ 15700, 15700, 0, 0 },
				{ 14500, 14500, 0, 0 },
				{ 15701, 16700, 0, 0 },
				{ 15700, 15700, 0, 0 }
		};
		this.resetState();
	}

	/**
	 * Returns the fighter to sequence 0, enabled, with 120 health and no recorded hits or last
	 * attack; the constructor ends with this call.
	 */
	protected final void resetState() {
		this.sequenceIndex = 0;
		this.enabled = true;
		this.health = 120;
		this.setSequence(this.sequenceIndex);
		this.hitsTaken = 0;
		this.lastAttack = 0;
	}

	protected final void setNumber(byte number) {
		this.number = number;
	}

	/**
	 * The blood overlay runs until more than 10000 ms of frameDelta has built up, then stops and
	 * rewinds; at a frameDelta of 50 that is about 200 frames.
	 */
	protected final void render() {
		super.renderWithEffect();
		if (this.animating) {
			this.bloodModel.animate(this.animTime);
			GameState.graphics3D.render(this.bloodModel, this.transform);
			this.animTime += GameState.frameDelta;
			if (this.animTime > 10000) {
				this.animating = false;
				this.animTime = 0;
			}
		}
	}

	protected final void renderAnimated() {
		super.render();
	}

	protected final void setRoute(byte start, byte length) {
		this.steering.setRange(start, length);
	}

	/**
	 * moveSpeed is applied once per call and is not scaled by frameDelta, so the distance covered
	 * depends on how often this runs.
	 */
	protected final void updateMovement() {
		this.movementTime += GameState.frameDelta;
		// Steering is skipped in subStates 2, 8 and 10 and once health reaches 0, so the last
		// velocity stays in force.
		if (this.subState != 2 && this.health > 0 && this.subState != 8 && this.subState != 10) {
			this.heading.set(this.steering.steer());
			this.heading.normalize();
			this.velocityX = this.heading.x;
			this.velocityZ = this.heading.z;
		}
		if (this.subState == 0) {
			this.heading.normalize();
			// The flip comes after velocity was copied, so mirroring turns the facing around but
			// not the direction of travel.
			if (this.mirrored) {
				this.heading.flip();
			}
			this.matrix[2] = -this.heading.x;
			this.matrix[10] = -this.heading.z;
			this.matrix[0] = -this.heading.z;
			this.matrix[8] = this.heading.x;
			this.moveSpeed = 0.4f;
			this.sequenceIndex = 1;
		} else if (this.subState == 1) {
			if (this.wasMoving) {
				this.heading.set(this.steering.steer());
				this.heading.normalize();
				this.velocityX = this.heading.x;
				this.velocityZ = this.heading.z;
			}
			this.moveSpeed = 0.8F;
			this.aimAtTarget();
			// The fighter stands still within 8 units of the measureTo point or while sequences 9
			// to 14 play, but aimAtTarget still turns it.
			if (this.distance < 8F || this.sequenceIndex == 9 || this.sequenceIndex == 10 || this.sequenceIndex == 11
					|| this.sequenceIndex == 12 || this.sequenceIndex == 13 || this.sequenceIndex == 14) {
				this.velocityX = 0.0F;
				this.velocityZ = 0.0F;
			}
		}
		// Sequence 19 and subState 8 freeze the position; saving first lets restorePosition undo
		// exactly this frame's step.
		if (this.subState != 8 && this.sequenceIndex != 19) {
			this.savedX = this.matrix[3];
			this.savedZ = this.matrix[11];
			this.matrix[3] += this.velocityX * this.moveSpeed;
			this.matrix[11] += this.velocityZ * this.moveSpeed;
		}
		// When a sequence stops playing, 15 or 16 disables the fighter. Sequences 3, 4, 5 and 9 to
		// 14 fall back to 0, and so does any sequence in subState 8; anything else restarts as it
		// is.
		if (!this.playing) {
			if (this.sequenceIndex == 15 || this.sequenceIndex == 16) {
				this.enabled = false;
			}
			if (this.sequenceIndex == 9 || this.sequenceIndex == 10 || this.sequenceIndex == 11
					|| this.sequenceIndex == 12 || this.sequenceIndex == 13 || this.sequenceIndex == 14 || this.sequenceIndex == 5 || this.sequenceIndex == 3 || this.sequenceIndex == 4) {
				this.sequenceIndex = 0;
			} else if (this.subState == 8) {
				this.sequenceIndex = 0;
			}
			this.setSequence(this.sequenceIndex);
		}
	}

	/**
	 * Stores the unit direction in dirX/dirZ and the length in distance; a point at (3, 4) from a
	 * fighter at the origin gives distance 5 and direction (0.6, 0.8).
	 */
	protected final void measureTo(float tx, float tz) {
		this.dirX = tx - this.matrix[3];
		this.dirZ = tz - this.matrix[11];
		this.distance = (float) Math.sqrt(this.dirX * this.dirX + this.dirZ * this.dirZ);
		this.dirX /= this.distance;
		this.dirZ /= this.distance;
	}

	/**
	 * Works like measureTo but toward target, keeping the length in pathDistance and writing the
	 * facing into the matrix; a new Vector3 is allocated on each call.
	 */
	protected final void aimAtTarget() {
		Vector3 aim = new Vector3();
		aim.x = this.target.x - this.matrix[3];
		aim.z = this.target.z - this.matrix[11];
		this.pathDistance = (float) Math.sqrt(aim.x * aim.x + aim.z * aim.z);
		aim.x /= this.pathDistance;
		aim.z /= this.pathDistance;
		if (this.mirrored) {
			aim.flip();
		}
		this.matrix[2] = -aim.x;
		this.matrix[8] = aim.x;
		this.matrix[0] = -aim.z;
		this.matrix[10] = -aim.z;
	}

	/**
	 * Moves along the current facing, which matrix[2] and matrix[10] hold.
	 */
	protected final void setForwardVelocity(float speed) {
		this.velocityX = this.matrix[2] * speed;
		this.velocityZ = this.matrix[10] * speed;
	}

	protected final void stopMoving() {
		this.velocityX = 0.0F;
		this.velocityZ = 0.0F;
		this.setSequence((byte) 0);
	}

	/**
	 * Undoes the latest updateMovement step and halts.
	 */
	protected final void restorePosition() {
		this.velocityX = 0.0F;
		this.velocityZ = 0.0F;
		this.matrix[3] = this.savedX;
		this.matrix[11] = this.savedZ;
	}

	protected final byte getNumber() {
		return this.number;
	}
}
