/*
 * Player character built on Actor, with six animation sequences and 30 health. update runs each
 * tick to keep the facing and to return to the idle sequence. restorePosition undoes horizontal
 * movement, going back to the x saved at the start of update.
 */
import javax.microedition.m3g.Node;

public final class Hero extends Actor {

    protected byte phase;
    private float savedX;
    protected byte direction;
    protected boolean ready;
    protected boolean locked;
    protected boolean active;

    public Hero(Node node) {
        super(node);
        this.active = true;

        // Each sequence: start frame, end frame, hit range start, hit range end
        this.sequences = new int[][] {
            {0, 700, 0, 0},
            {701, 1800, 1100, 1250},
            {2401, 3750, 2950, 3100},
            {5887, 8000, 6540, 7560},
            {1801, 2400, 0, 0},
            {3750, 5887, 0, 0}
        };
        this.locked = false;
        this.sequenceIndex = 0;
        this.phase = 0;
        this.enabled = true;
        this.health = 30;
        this.setSequence(this.sequenceIndex);

        Actor.initEffectNode();
        this.direction = 0;
        this.ready = true;
    }

    /**
     * While sequence 1, 2 or 3 is still playing, facing and sequence stay as they are. Otherwise
     * matrix[0] of 1 or -1 mirrors the model by direction, and any finished sequence is replaced
     * by sequence 0.
     */
    public final void update() {
        savedX = matrix[3];
        if ( (sequenceIndex == 1 || sequenceIndex == 2 || sequenceIndex == 3) && playing ) {}
        else {
            if (direction == 1) {
                matrix[0] = 1.0f;
            } else {
                matrix[0] = -1.0f;
            }
            if (!playing) {
                if (sequenceIndex == 1 || sequenceIndex == 2 || sequenceIndex == 3 || sequenceIndex == 4) {
                    sequenceIndex = 0;
                }
                setSequence((byte) 0);
            }
        }
    }

    public final void restorePosition() {
        matrix[3] = savedX;
    }
}
