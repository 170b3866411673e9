/**
 * Moves the two enemy riders of the horse levels: they keep pace with the player, the one
 * closing in (Hero.locked) rides up beside her and stays level with her while engaged, and
 * the engaged rider strikes with sequences 1-3 and takes the player's sword hits.
 */
public final class RiderController {
	/** Engaged rider: -1 none, 0 or 1; the level writes 3 after it defeats the engaged rider. */
	protected byte targetIndex = -1;
	/** The rider engaged last. */
	protected byte lastIndex = -1;
	private PlayerVehicle player;
	private Hero[] riders;
	private int attackTimer;

	public RiderController(PlayerVehicle player, Hero[] riders) {
		this.player = player;
		this.riders = riders;
	}

	public final void update() {
		float[] p = player.matrix;
		float step = GameState.frameDelta * 0.02f;
		float sideStep = GameState.frameDelta * 0.01f;
		// The level marks a defeated engaged rider with 3. That frees the slot for the next rider,
		// and the strike timer starts over for him.
		if (targetIndex == 3) {
			targetIndex = -1;
			attackTimer = 0;
		}
		for (int i = 0; i < riders.length; i++) {
			Hero rider = riders[i];
			float[] m = rider.matrix;
			if (!rider.enabled) {
				continue;
			}
			// Defeated: unhorsed, he stays behind; finished once the fall has played
			if (rider.sequenceIndex == 5) {
				rider.ready = false;
				if (!rider.playing) {
					rider.enabled = false;
					rider.phase = 0;
					rider.setSequence((byte) 0);
				}
				if (targetIndex == i) {
					targetIndex = -1;
				}
				continue;
			}
			// Riders parked away from the track do nothing
			if (Math.abs(p[11] - m[11]) > 400.0f) {
				continue;
			}
			// He is shifted back by the player's own step this frame. Without it he would drop
			// behind her by that much every frame.
			m[11] -= player.frameStep;
			float dx = m[3] - p[3];
			float dz = p[11] - m[11];
			rider.direction = (byte) (dx < 0.0f ? 1 : 0);
			if (rider.locked && (targetIndex == -1 || targetIndex == i)) {
				// He closes at most step a frame: 0.8 at a frameDelta of 40. Once within step he
				// snaps to her z and becomes the engaged rider, so only a locked rider can engage.
				if (dz > step) {
					m[11] += step;
				} else if (dz < -step) {
					m[11] -= step;
				} else {
					m[11] = p[11];
					targetIndex = (byte) i;
				}
				// He aims 5 to his own side of her. dx = -3 gives a gap of -2, so he moves left by
				// sideStep (0.4 at 40 ms) a frame until he is within it.
				float gap = (dx < 0.0f ? -5.0f : 5.0f) - dx;
				if (gap > sideStep) {
					m[3] += sideStep;
				} else if (gap < -sideStep) {
					m[3] -= sideStep;
				} else {
					m[3] += gap;
				}
			}
			if (targetIndex != i || PlayScreen.playerHealth <= 0) {
				continue;
			}
			player.riderSide = (byte) (dx < 0.0f ? 1 : 0);
			attackTimer += GameState.frameDelta;
			// A strike comes at most every 2000 ms of engagement, and only from sequence 0. He
			// picks sequence 1, 2 or 3 at random.
			if (attackTimer > 2000 && rider.sequenceIndex == 0) {
				attackTimer = 0;
				rider.setSequence((byte) (1 + MainCanvas.random.nextInt(3)));
				rider.phase = 1;
			}
			// Phase 1 is a strike not yet landed. Clearing it makes each strike hurt once.
			if (rider.phase == 1 && rider.isInHitRange()) {
				rider.phase = 0;
				PlayScreen.playerHealth -= 3;
				if (GameState.ui.vibrationState == 1) {
					MainMIDlet.vibrate();
				}
				player.effectActive = true;
				player.struck = true;
				player.setSequence((byte) 9);
			}
			// The player's sword: one hit for each swing
			if (player.launched && player.isInHitRange()) {
				player.launched = false;
				rider.health -= 10;
				rider.effectActive = true;
				rider.struck = true;
				rider.phase = 0;
				if (rider.health > 0) {
					rider.setSequence((byte) 4);
				} else {
					// The other rider is sent in. This index assumes exactly two riders.
					riders[1 - i].locked = true;
					rider.setSequence((byte) 5);
					rider.phase = 2;
					rider.ready = false;
					lastIndex = targetIndex;
					targetIndex = -1;
					attackTimer = 0;
				}
			}
		}
	}
}
