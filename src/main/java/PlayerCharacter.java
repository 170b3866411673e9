/*
 * Drives the player's actor once per frame from MainCanvas input (held and pressed key bits, a
 * pointer position) and from state shared through ActorController, PlayScreen and GameState.
 * update runs in a fixed order: combo frame skip, a scripted slide, the reaction to the targeted
 * enemy, the dash attack and the two-step press chain. Then it blocks input while an action plays,
 * and handles movement, turning, camera distance and the final choice of sequence. Facing the
 * target is done by writing the X and Z axis entries of the matrix directly. update saves x and z
 * first so restorePosition can undo that frame's move.
 */
import javax.microedition.m3g.Node;

public final class PlayerCharacter extends Actor {
    /**
     * -1 means no target; otherwise an index into ActorController.enemies, which update reads in
     * many checks.
     */
    protected int targetIndex = -1;
    protected float savedX;
    protected float savedZ;
    /**
     * Sequence chosen this frame; a 0 left from the previous update clears the attack, guard and
     * stun flags early in the next one.
     */
    private byte nextSequence;
    /**
     * Only x and z are used; they are set from keys, applied once and then zeroed every frame, so
     * moving needs the keys held.
     */
    private Vector3 velocity;
    /**
     * Heading to turn towards; cleared to zero once the turn snaps into place.
     */
    private Vector3 facing;
    private Vector3 moveDir;
    /**
     * Set to 0, 2, 3 or 1 by the movement keys and to -1 when a turn completes; any value other
     * than -1 keeps the turning step active.
     */
    protected int direction;
    /**
     * Read only by the camera block, where a nonzero value makes the camera pull back even while
     * standing still.
     */
    protected float lookAhead;
    protected boolean dashing;
    private boolean attacking;
    private boolean comboQueued;
    private int attackTimer;
    private boolean guarding;
    public boolean attackLocked;
    private boolean stunned;
    protected int pendingHits;

    /**
     * update reads column 0 of a sequence row as its start frame and columns 2 and 4 as frame
     * thresholds.
     */
    public PlayerCharacter(final Node node) {
        super(node);
        this.velocity = new Vector3(0.0f, 0.0f, 0.0f);
        this.facing = new Vector3(0.0f, 0.0f, -1.0f);
        this.moveDir = new Vector3(0.0f, 0.0f, 0.0f);
        // Frame markers of each animation sequence
        this.sequences = new int[][] { { 0, 800, 0, 0, 0 }, { 4659, 5559, 0, 0, 0 }, { 801, 1415, 1100, 0, 0 }, { 1416, 2066, 1900, 0, 0 }, { 2067, 2666, 0, 0, 0 }, { 5660, 7213, 0, 0, 0 }, { 17785, 18432, 18050, 18200, 18250 }, { 19052, 19640, 19480, 19600, 19600 }, { 18433, 19050, 18650, 18800, 18844 }, { 2667, 3768, 3140, 3450, 0 }, { 3769, 4658, 4223, 4350, 4350 }, { 7885, 10384, 8613, 8800, 0 }, { 7214, 7884, 0, 0, 0 }, { 10385, 11384, 0, 0, 0 }, { 11385, 12384, 0, 0, 0 }, { 14394, 15034, 0, 0, 0 }, { 15035, 15784, 0, 0, 0 }, { 12385, 14385, 0, 0, 0 }, { 15785, 17784, 0, 0, 0 }, { 7213, 7213, 0, 0, 0 }, { 13300, 13300, 0, 0, 0 }, { 14386, 14386, 0, 0, 0 }, { 14387, 14387, 0, 0, 0 }, { 14388, 14388, 0, 0, 0 }, { 14389, 14389, 0, 0, 0 }, { 14390, 14390, 0, 0, 0 }, { 14391, 14391, 0, 0, 0 }, { 14392, 14392, 0, 0, 0 }, { 14393, 14393, 0, 0, 0 }, { 14394, 14394, 0, 0, 0 }, { 12385, 13300, 12785, 12985, 13085 } };
    }

    /**
     * Returns to sequence 0 with health 59 and clears the guard, attack and stun flags;
     * targetIndex, attackLocked, dashing and comboQueued keep their values.
     */
    public final void reset() {
        this.sequenceIndex = 0;
        this.enabled = true;
        this.health = 59;
        this.setSequence(this.sequenceIndex);
        Actor.initEffectNode();
        this.guarding = false;
        this.attacking = false;
        this.stunned = false;
    }

    public final void update() {
        // Once per dash: with the combo queued, reaching frame 8575 inside sequence 11 (frames
        // 7885 to 10384) jumps to 8586 and raises ActorController.freezeFlag.
        if (this.sequenceIndex == 11 && this.frame >= 8575 && this.comboQueued) {
            this.frame = 8586;
            ActorController.freezeFlag = true;
            this.comboQueued = false;
        }
        // Taken before any movement so restorePosition can put x and z back.
        this.savedX = this.matrix[3];
        this.savedZ = this.matrix[11];
        // Scripted slide: in sequence 2, from its start plus 100 to marker 2 (frames 901 to 1100),
        // the actor moves along its local Z column scaled by frameDelta times 0.01. For example,
        // frameDelta 40 with matrix[10] at 1 adds 0.4 to z. All input is ignored until the frame
        // passes 1100 and subState drops to 0.
        if (this.subState == 1) {
            if (this.sequenceIndex == 2 && this.frame >= this.sequences[2][0] + 100 && this.frame <= this.sequences[2][2]) {
                this.matrix[3] += this.matrix[2] * GameState.frameDelta * 0.01f;
                this.matrix[11] += this.matrix[10] * GameState.frameDelta * 0.01f;
            }
            else if (this.frame >= this.sequences[2][2]) {
                this.subState = 0;
            }
            return;
        }
        // When the target enters sequence 5 the player is forced into sequence 3 and a sparkle is
        // flagged. For sequences up to 10 this happens at once; for 11 and above only after marker
        // 2, e.g. frame 8613 in sequence 11.
        if (this.targetIndex != -1 && ActorController.enemies[this.targetIndex].sequenceIndex == 5 && this.sequenceIndex != 3 && ((this.frame >= this.sequences[this.sequenceIndex][2] && this.sequenceIndex >= 6) || this.sequenceIndex <= 10)) {
            this.nextSequence = 3;
            this.setSequence(this.nextSequence);
            ActorController.sparklePending = true;
        }
        if (this.attacking) {
            // The total grows by frameDelta each frame and the flags clear once it is no more than
            // the frames elapsed since sequence 11's start; e.g. at frame 7985 (100 elapsed) a
            // total of 40 clears them.
            this.attackTimer += GameState.frameDelta;
            if (this.attackTimer <= this.frame - this.sequences[11][0]) {
                this.stunned = false;
                this.attacking = false;
                this.guarding = false;
                this.attackTimer = 0;
            }
        }
        if (this.nextSequence == 0) {
            this.stunned = false;
            this.attacking = false;
            this.guarding = false;
        }
        // Dash trigger: key bit 0x100 held, or the pointer in the left box x 10 to 72 and y from
        // half height minus 20 to plus 35 (140 to 195 on a 320-pixel screen). It also needs
        // PlayScreen.power at 59, a living target closer than 8, a living player and no attack
        // already running. It sets sequence 11, camera state 100 and attackLocked, which blocks
        // walking below.
        if (((MainCanvas.heldKeys & 0x100) != 0x0 || (MainCanvas.pointerX >= 10 && MainCanvas.pointerX <= 72 && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 10 - 10 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 20 + 55)) && !this.attacking && this.sequenceIndex != 11 && ActorController.attackerCount != 0 && ActorController.controlsEnabled && PlayScreen.power == 59 && this.targetIndex != -1 && ActorController.enemies[this.targetIndex].distance < 8.0f && ActorController.enemies[this.targetIndex].health > 0 && PlayScreen.playerHealth > 0) {
            this.dashing = true;
            this.attacking = true;
            this.nextSequence = 11;
            this.comboQueued = true;
            ActorController.cameraState = 100;
            this.attackLocked = true;
            this.setSequence(this.nextSequence);
            // A mirrored enemy's Z axis is copied, otherwise negated, and the X axis becomes (z,
            // -x) of that Z, so it stays horizontal and perpendicular to it.
            if (this.targetIndex != -1) {
                if (ActorController.enemies[this.targetIndex].mirrored) {
                    this.matrix[2] = ActorController.enemies[this.targetIndex].matrix[2];
                    this.matrix[10] = ActorController.enemies[this.targetIndex].matrix[10];
                    this.matrix[0] = ActorController.enemies[this.targetIndex].matrix[10];
                    this.matrix[8] = -ActorController.enemies[this.targetIndex].matrix[2];
                }
                else {
                    this.matrix[2] = -ActorController.enemies[this.targetIndex].matrix[2];
                    this.matrix[10] = -ActorController.enemies[this.targetIndex].matrix[10];
                    this.matrix[0] = -ActorController.enemies[this.targetIndex].matrix[10];
                    this.matrix[8] = ActorController.enemies[this.targetIndex].matrix[2];
                }
            }
            // Clearing the pointer keeps the same tap from matching later box checks.
            MainCanvas.pointerX = -1;
            MainCanvas.pointerY = -1;
        }
        // Second chain step: once sequence 8 passes marker 4 (18844), key bit 0x10 or the
        // right-hand box moves to sequence 7 and ends the frame. Both chain checks come before the
        // input block below, which would otherwise discard the press.
        if ((this.sequenceIndex == 8 & this.frame >= this.sequences[this.sequenceIndex][4]) & ((MainCanvas.pressedKeys & 0x10) != 0x0 || (MainCanvas.pointerX >= MainCanvas.width - (MainCanvas.width >> 2) + 15 && MainCanvas.pointerX <= MainCanvas.width - (MainCanvas.width >> 2) + 25 + 52 && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 10 - 10 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 20 + 55))) {
            MainCanvas.pressedKeys = 0;
            MainCanvas.pointerX = -1;
            MainCanvas.pointerY = -1;
            this.setSequence((byte)7);
            ActorController.attackStepTaken = false;
            return;
        }
        // The sequenceIndex != 8 term is implied by == 6; once past marker 4 (18250), a press
        // moves from 6 to 8.
        if ((this.sequenceIndex != 8 & this.sequenceIndex == 6 & this.frame >= this.sequences[this.sequenceIndex][4]) & ((MainCanvas.pressedKeys & 0x10) != 0x0 || (MainCanvas.pointerX >= MainCanvas.width - (MainCanvas.width >> 2) + 15 && MainCanvas.pointerX <= MainCanvas.width - (MainCanvas.width >> 2) + 25 + 52 && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 10 - 10 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 20 + 55))) {
            MainCanvas.pressedKeys = 0;
            MainCanvas.pointerX = -1;
            MainCanvas.pointerY = -1;
            this.setSequence((byte)8);
            ActorController.attackStepTaken = false;
            return;
        }
        // While a sequence above 1 plays, presses and the pointer are discarded; with the player
        // at zero health only the keys are cleared.
        if (this.playing && this.sequenceIndex > 1 && PlayScreen.playerHealth > 0) {
            MainCanvas.pressedKeys = 0;
            MainCanvas.pointerX = -1;
            MainCanvas.pointerY = -1;
            return;
        }
        if (this.playing && this.sequenceIndex > 1) {
            MainCanvas.pressedKeys = 0;
            return;
        }
        // Starts the chain on the same press; the pointer is kept on level 7. Because attacking
        // was just cleared, only the sequence 5 check decides whether the player turns to the
        // target and enters sequence 6. The method returns either way, skipping movement.
        if (((MainCanvas.pressedKeys & 0x10) != 0x0 || (MainCanvas.pointerX >= MainCanvas.width - (MainCanvas.width >> 2) + 15 && MainCanvas.pointerX <= MainCanvas.width - (MainCanvas.width >> 2) + 25 + 52 && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 10 - 10 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 20 + 55)) && !this.guarding && ActorController.attackerCount != 0 && ActorController.controlsEnabled) {
            MainCanvas.pressedKeys = 0;
            if (PlayScreen.level != 7) {
                MainCanvas.pointerX = -1;
                MainCanvas.pointerY = -1;
            }
            this.guarding = true;
            this.attacking = false;
            this.stunned = false;
            if (!this.attacking && this.sequenceIndex != 5) {
                if (this.targetIndex != -1) {
                    if (ActorController.enemies[this.targetIndex].mirrored) {
                        this.matrix[2] = ActorController.enemies[this.targetIndex].matrix[2];
                        this.matrix[10] = ActorController.enemies[this.targetIndex].matrix[10];
                        this.matrix[0] = ActorController.enemies[this.targetIndex].matrix[10];
                        this.matrix[8] = -ActorController.enemies[this.targetIndex].matrix[2];
                    }
                    else {
                        this.matrix[2] = -ActorController.enemies[this.targetIndex].matrix[2];
                        this.matrix[10] = -ActorController.enemies[this.targetIndex].matrix[10];
                        this.matrix[0] = -ActorController.enemies[this.targetIndex].matrix[10];
                        this.matrix[8] = ActorController.enemies[this.targetIndex].matrix[2];
                    }
                }
                this.nextSequence = 6;
                ActorController.attackStepTaken = false;
                this.setSequence(this.nextSequence);
            }
            return;
        }
        // Idle unless a movement key picks walking (sequence 1). Up and down exclude each other
        // with up first, while left and right are each checked, so right wins for x when both are
        // held. Walking is refused while the target is dead.
        this.nextSequence = 0;
        if ((MainCanvas.heldKeys & 0x1) != 0x0 && ActorController.controlsEnabled && !this.attackLocked) {
            if (this.targetIndex == -1 || ActorController.enemies[this.targetIndex].health > 0) {
                this.nextSequence = 1;
                this.velocity.x = 0.0f;
                // cameraMode gives both the speed and the sign along z; up moves towards negative
                // z.
                this.velocity.z = -ActorController.cameraMode;
                this.facing.x = 0.0f;
                this.facing.z = -ActorController.cameraMode;
                this.direction = 0;
                PlayScreen.directionKey = 1;
                System.out.println(new StringBuffer().append("Game.displayNO  ").append(PlayScreen.directionKey).toString());
            }
        }
        else if ((MainCanvas.heldKeys & 0x2) != 0x0 && ActorController.controlsEnabled && !this.attackLocked && (this.targetIndex == -1 || ActorController.enemies[this.targetIndex].health > 0)) {
            this.nextSequence = 1;
            this.velocity.x = 0.0f;
            this.velocity.z = ActorController.cameraMode;
            this.facing.x = 0.0f;
            this.facing.z = ActorController.cameraMode;
            this.direction = 2;
            PlayScreen.directionKey = 2;
            System.out.println(new StringBuffer().append("Game.displayNO  ").append(PlayScreen.directionKey).toString());
        }
        if ((MainCanvas.heldKeys & 0x4) != 0x0 && ActorController.controlsEnabled && !this.attackLocked) {
            if (this.targetIndex == -1 || ActorController.enemies[this.targetIndex].health > 0) {
                if (this.nextSequence == 0) {
                    this.nextSequence = 1;
                }
                this.velocity.x = -ActorController.cameraMode;
                this.facing.x = -ActorController.cameraMode;
                this.direction = 3;
                // Left and right also steer cameraSpeed by 0.3 within -2 to 2, e.g. 1.9 plus 0.3
                // clamps to 2.0; directionKey is set even when the target check fails.
                ActorController.cameraSpeed -= 0.3f;
                if (ActorController.cameraSpeed < -2.0f) {
                    ActorController.cameraSpeed = -2.0f;
                }
            }
            PlayScreen.directionKey = 4;
            System.out.println(new StringBuffer().append("Game.displayNO  ").append(PlayScreen.directionKey).toString());
        }
        if ((MainCanvas.heldKeys & 0x8) != 0x0 && ActorController.controlsEnabled && !this.attackLocked) {
            if (this.targetIndex == -1 || ActorController.enemies[this.targetIndex].health > 0) {
                if (this.nextSequence == 0) {
                    this.nextSequence = 1;
                }
                this.velocity.x = ActorController.cameraMode;
                this.facing.x = ActorController.cameraMode;
                this.direction = 1;
                ActorController.cameraSpeed += 0.3f;
                if (ActorController.cameraSpeed > 2.0f) {
                    ActorController.cameraSpeed = 2.0f;
                }
            }
            PlayScreen.directionKey = 8;
            System.out.println(new StringBuffer().append("Game.displayNO  ").append(PlayScreen.directionKey).toString());
        }
        // Turn towards the facing direction in steps; no movement while turning
        int turning = 0;
        if (this.direction != -1) {
            // Dot product of the forward vector (the negated local Z column) with facing. Above
            // 0.9 the heading snaps exactly onto the normalized facing, so a diagonal such as (1,
            // 0, -1) becomes (0.707, 0, -0.707), and the turn ends.
            final float dot = -this.matrix[2] * this.facing.x - this.matrix[10] * this.facing.z;
            if (dot > 0.9f) {
                this.direction = -1;
                this.facing.normalize();
                this.matrix[2] = -this.facing.x;
                this.matrix[10] = -this.facing.z;
                this.matrix[0] = -this.facing.z;
                this.matrix[8] = this.facing.x;
                this.facing.x = 0.0f;
                this.facing.z = 0.0f;
            }
            else if (this.matrix[10] * this.facing.x > this.matrix[2] * this.facing.z) {
                this.rotateY(45.0f, 0.0f, -1.0f, 0.0f);
                ++turning;
            }
            else {
                this.rotateY(45.0f, 0.0f, 1.0f, 0.0f);
                ++turning;
            }
        }
        // Example: velocity.x 1 with frameDelta 50 moves x by 1.0.
        if (turning == 0) {
            this.matrix[3] += this.velocity.x * GameState.frameDelta * 0.02f;
            this.matrix[11] += this.velocity.z * GameState.frameDelta * 0.02f;
        }
        zoom: {
            // With no velocity and lookAhead 0, the camera distance shrinks by 0.3 per frame down
            // to cameraZoom, but holds when direction is 1 or 3. Any velocity or a nonzero
            // lookAhead falls through and grows it by 0.8 up to 13, e.g. 12.5 becomes 13.
            if (this.velocity.z == 0.0f) {
                if (this.velocity.x == 0.0f && this.lookAhead == 0.0f) {
                    if (this.velocity.z == 0.0f && this.velocity.x == 0.0f && this.direction != 1 && this.direction != 3 && this.lookAhead == 0.0f) {
                        final float distance = ActorController.cameraDistance -= 0.3f;
                        final float cameraZoom = ActorController.cameraZoom;
                        if (distance < cameraZoom) {
                            ActorController.cameraDistance = cameraZoom;
                        }
                    }
                    break zoom;
                }
            }
            ActorController.cameraDistance += 0.8f;
            if (ActorController.cameraDistance > 13.0f) {
                ActorController.cameraDistance = 13.0f;
            }
        }
        // Keeps the sign of this frame's velocity on each axis, since velocity is zeroed just
        // after.
        if (this.velocity.x > 0.0f) {
            this.moveDir.x = 1.0f;
        }
        else if (this.velocity.x < 0.0f) {
            this.moveDir.x = -1.0f;
        }
        else {
            this.moveDir.x = 0.0f;
        }
        if (this.velocity.z > 0.0f) {
            this.moveDir.z = 1.0f;
        }
        else if (this.velocity.z < 0.0f) {
            this.moveDir.z = -1.0f;
        }
        else {
            this.moveDir.z = 0.0f;
        }
        this.velocity.x = 0.0f;
        this.velocity.z = 0.0f;
        // With attackers present, key bit 0x200 switches to sequence 4 at once, overriding the
        // walk choice.
        if ((MainCanvas.heldKeys & 0x200) != 0x0 && ActorController.controlsEnabled && ActorController.attackerCount != 0) {
            this.nextSequence = 4;
            this.setSequence(this.nextSequence);
        }
        // Starts walking from idle, drops back to idle when no key chose anything, and restarts
        // the chosen sequence once the current one stops playing; a walk already running is left
        // alone so it does not restart each frame.
        if (this.sequenceIndex == 0 && this.nextSequence != 0) {
            this.setSequence(this.nextSequence);
        }
        if (this.nextSequence == 0 && this.sequenceIndex != 0) {
            this.setSequence(this.nextSequence);
        }
        if (!this.playing) {
            this.setSequence(this.nextSequence);
        }
    }

    /**
     * Only x and z are restored; y keeps its current value.
     */
    public final void restorePosition() {
        this.matrix[3] = this.savedX;
        this.matrix[11] = this.savedZ;
    }
}
