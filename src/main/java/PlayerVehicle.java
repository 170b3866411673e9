/*
 * Player actor that steers left or right with held keys, turning a companion actor with it. It
 * switches sequences from the fire key or from on-screen touch buttons. initialize must run before
 * updateKart, because it builds both steering limit axes and stores the follower. Each sequence
 * row holds four frame values, the first two bounding the sequence.
 */
import javax.microedition.m3g.Node;

public final class PlayerVehicle extends Actor {
	protected byte nextSequence;
	protected float savedX;
	protected float frameStep;
	protected byte riderSide;
	protected boolean active;
	private Vector3 leftAxis = null;
	private Vector3 rightAxis = null;
	private Actor horse = null;
	protected boolean launched;
	protected boolean locked;
	protected boolean controlsVisible = false;
	/**
	 * Counts frames that fire is held while controls are visible, capped at 4.
	 */
	protected byte pressFrames = 0;
	public boolean leftPressed = false;
	public boolean centerPressed = false;
	public boolean rightPressed = false;
	/**
	 * Equal to the start frame of sequence 10.
	 */
	protected float fallTime = 8461.0F;
	protected boolean respawnReady;

	public PlayerVehicle(Node node) {
		super(node);
		int[][] ranges = new int[12][] ;
		ranges[0] = new int[] { 0, 500, 0, 0 };
		ranges[1] = new int[] { 3401, 3800, 0, 0 };
		ranges[2] = new int[] { 4801, 5200, 0, 0 };
		ranges[3] = new int[] { 501, 2000, 1250, 1400 };
		ranges[4] = new int[] { 5201, 6200, 5700, 5850 };
		ranges[5] = new int[] { 2001, 3400, 2550, 2700 };
		ranges[6] = new int[] { 3801, 4800, 4330, 4480 };
		ranges[7] = new int[] { 6201, 7200, 0, 0 };
		ranges[8] = new int[] { 7201, 8100, 0, 0 };
		ranges[9] = new int[] { 8101, 8460, 0, 0 };
		ranges[10] = new int[] { 8461, 9300, 0, 0 };
		ranges[11] = new int[] { 9300, 9300, 0, 0 };
		sequences = ranges;
	}

	public final void initialize(Actor follower) {
		sequenceIndex = 0;
		enabled = true;
		setSequence(sequenceIndex);
		Actor.initEffectNode();
		// The cross product of normalized (-1, 0, -10) with up gives about (0.995, 0, -0.0995), so
		// left turning stops about 5.7 degrees off the z axis.
		leftAxis = new Vector3(-1.0F, 0.0F, -10.0F);
		leftAxis.normalize();
		leftAxis.setCross(leftAxis, new Vector3(0.0F, 1.0F, 0.0F));
		leftAxis.normalize();
		rightAxis = new Vector3(1.0F, 0.0F, -10.0F);
		rightAxis.normalize();
		rightAxis.setCross(rightAxis, new Vector3(0.0F, 1.0F, 0.0F));
		rightAxis.normalize();
		horse = follower;
	}

	public final void updateKart() {
		savedX = matrix[3];
		// Deltas over 100 ms are clamped; the two branches meet at 3.0, and 50 ms gives 1.5.
		if (GameState.frameDelta > 100) {
			frameStep = 3.0F;
		} else {
			frameStep = (float) GameState.frameDelta * 0.03F;
		}

		// Input is read only while in sequence 0 or once the current sequence has stopped playing.
		if (sequenceIndex == 0 || !playing) {
			// fire key or the on-screen fire button
			if (((MainCanvas.pressedKeys & 16) != 0
					|| MainCanvas.pointerX >= MainCanvas.width - (MainCanvas.width >> 2) + 15
					&& MainCanvas.pointerX <= MainCanvas.width
					- (MainCanvas.width >> 2)
					+ 25
					+ 52
					&& MainCanvas.pointerY >= (MainCanvas.height >> 1) - 10 - 10
					&& MainCanvas.pointerY <= (MainCanvas.height >> 1) - 20 + 55)
					&& ActorController.controlsEnabled) {
				// Clearing keys and pointer consumes the press, so it fires only once.
				MainCanvas.pressedKeys = 0;
				MainCanvas.pointerX = -1;
				MainCanvas.pointerY = -1;
				if (!controlsVisible && respawnReady) {
					// Rider side 1 launches sequence 5 or 6, any other side 3 or 4.
					if (riderSide == 1) {
						nextSequence = (byte) (MainCanvas.random.nextInt(2) + 5);
					} else {
						nextSequence = (byte) (MainCanvas.random.nextInt(2) + 3);
					}

					setSequence(nextSequence);
					launched = true;
					return;
				}

				if (controlsVisible && pressFrames < 4) {
					++pressFrames;
				}
			} else {
				if (controlsVisible) {
					// Three 23-pixel buttons sit from height - 28 down, starting at center - 25,
					// center + 1 and center + 27; each latches once and consumes the pointer.
					if (!leftPressed
							&& MainCanvas.pointerX >= (MainCanvas.width >> 1) - 25
							&& MainCanvas.pointerX <= (MainCanvas.width >> 1) - 25 + 23
							&& MainCanvas.pointerY >= MainCanvas.height - 28
							&& MainCanvas.pointerY <= MainCanvas.height - 28 + 23) {
						leftPressed = true;
						MainCanvas.pointerX = -1;
						MainCanvas.pointerY = -1;
					}

					if (!centerPressed
							&& MainCanvas.pointerX >= (MainCanvas.width >> 1) + 1
							&& MainCanvas.pointerX <= (MainCanvas.width >> 1) + 1 + 23
							&& MainCanvas.pointerY >= MainCanvas.height - 28
							&& MainCanvas.pointerY <= MainCanvas.height - 28 + 23) {
						centerPressed = true;
						MainCanvas.pointerX = -1;
						MainCanvas.pointerY = -1;
					}

					if (!rightPressed
							&& MainCanvas.pointerX >= (MainCanvas.width >> 1) + 27
							&& MainCanvas.pointerX <= (MainCanvas.width >> 1) + 27 + 23
							&& MainCanvas.pointerY >= MainCanvas.height - 28
							&& MainCanvas.pointerY <= MainCanvas.height - 28 + 23) {
						rightPressed = true;
						MainCanvas.pointerX = -1;
						MainCanvas.pointerY = -1;
					}
				}

				if (PlayScreen.playerHealth > 0) {
					nextSequence = 0;
				}

				if (!locked) {
					if ((MainCanvas.heldKeys & 4) != 0) {
						// Turning stops when the forward vector's dot product with the limit axis
						// reaches 0; the horse receives the same rotation so the two stay aligned.
						if (leftAxis.x * matrix[2] + leftAxis.z * matrix[10]
								< 0.0F) {
							rotateY(4.0F, 0.0F, 1.0F, 0.0F);
							horse.rotateY(4.0F, 0.0F, 1.0F, 0.0F);
						}

						move(2);
					} else if ((MainCanvas.heldKeys & 8) != 0) {
						if (rightAxis.x * matrix[2] + rightAxis.z * matrix[10] > 0.0F) {
							rotateY(4.0F, 0.0F, -1.0F, 0.0F);
							horse.rotateY(4.0F, 0.0F, -1.0F, 0.0F);
						}

						move(3);
					} else {
						// turn back towards straight ahead
						float facingX;
						// With no key held, the heading turns back until matrix[2] is within 0.04
						// of zero.
						if ((facingX = matrix[2]) > 0.04F) {
							rotateY(4.0F, 0.0F, -1.0F, 0.0F);
							horse.rotateY(4.0F, 0.0F, -1.0F, 0.0F);
						} else if (facingX < -0.04F) {
							rotateY(4.0F, 0.0F, 1.0F, 0.0F);
							horse.rotateY(4.0F, 0.0F, 1.0F, 0.0F);
						}
					}
				}

				// Sequence changes happen only while the player is alive.
				if (PlayScreen.playerHealth > 0) {
					if (sequenceIndex == 0 && nextSequence != 0) {
						setSequence(nextSequence);
					}

					if (nextSequence == 0 && sequenceIndex != 0) {
						setSequence(nextSequence);
					}

					if (!playing) {
						setSequence(nextSequence);
					}
				}

			}
		}
	}

	/**
	 * Cases 0 and 1 move along the forward axis by fixed steps of 1.5 and 0.5; cases 2 and 3 shift
	 * x by matrix[2] × frameDelta × 0.07, for example 0.1 × 20 × 0.07 = 0.14.
	 */
	private void move(int direction) {
		if (!locked) {
			switch (direction) {
				case 0:
					matrix[3] -= matrix[2] * 1.5F;
					matrix[11] -= matrix[10] * 1.5F;
					break;
				case 1:
					matrix[3] += matrix[2] * 0.5F;
					matrix[11] += matrix[10] * 0.5F;
					break;
				case 2:
					matrix[3] -= matrix[2]
							* (float) GameState.frameDelta * 0.07F;
					break;
				case 3:
					matrix[3] -= matrix[2]
							* (float) GameState.frameDelta * 0.07F;
			}

		}
	}
}
