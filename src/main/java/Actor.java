/*
 * Holds the per-object state of a rendered 3D character: a row-major 4x4 matrix whose elements 3,
 * 7 and 11 carry the translation, the M3G node it draws, a frame counter for keyframe animation,
 * and a flag-driven overlay effect. Subclasses fill sequences with rows of start frame, end frame
 * and hit window. setSequence starts a row, advanceFrame or advanceAndAnimate move the counter
 * each tick, and render copies the matrix into the reusable Transform before drawing. The overlay
 * node is static and shared by every actor.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public class Actor {
    protected Transform transform;
    protected float[] matrix;
    protected Node node;
    protected int frame;
    private int startFrame;
    private int endFrame;
    protected boolean playing;
    private boolean loop;
    protected int[][] sequences;
    protected byte sequenceIndex;
    protected byte subState;
    protected boolean enabled;
    protected byte health;
    protected boolean effectActive;
    /**
     * Must be set through initEffectNode before any actor renders with effectActive true, because
     * both render methods draw it.
     */
    private static Node effectNode;
    private int effectTime;
    protected boolean struck;

    /**
     * Only the diagonal is set; the other elements keep Java's default 0, which gives an identity
     * matrix.
     */
    public Actor(Node node) {
        this.transform = new Transform();
        this.matrix = new float[16];
        this.node = null;
        this.frame = 0;

        this.node = node;
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[15] = 1.0f;
    }

    protected static void initEffectNode() {
        effectNode = NodeCache.getNode(19);
    }

    /**
     * Resets only the upper-left 3x3 rotation and scale block to identity; the translation in
     * elements 3, 7 and 11 and the bottom row are kept.
     */
    protected final void resetTransform() {
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[1] = 0.0f;
        this.matrix[2] = 0.0f;
        this.matrix[4] = 0.0f;
        this.matrix[6] = 0.0f;
        this.matrix[8] = 0.0f;
        this.matrix[9] = 0.0f;
    }

    // The y argument is ignored; the height is always set to 0.
    protected final void setPositionXZ(float x, float y, float z) {
        this.matrix[3] = x;
        this.matrix[7] = 0.0f;
        this.matrix[11] = z;
    }

    /**
     * frame is an int, so the compound += truncates the float sum. Example: start 701, end 1800,
     * frame 1790, step 20 gives 1810, which passes the end; without loop the counter is clamped to
     * 1800 and playing turns false, while with loop it jumps back to 701.
     */
    protected final void advanceFrame(float step) {
        if (this.playing) {
            this.frame += step;
            if (this.frame >= this.endFrame) {
                if (this.loop) {
                    this.frame = this.startFrame;
                } else {
                    this.playing = false;
                    this.frame = this.endFrame;
                }
            }
        }
    }

    protected final void advanceAndAnimate(float step) {
        if (this.playing) {
            this.frame += step;
            if (this.frame >= this.endFrame) {
                if (this.loop) {
                    this.frame = this.startFrame;
                } else {
                    this.playing = false;
                    this.frame = this.endFrame;
                }
            }
        }
        this.node.animate(this.frame);
    }

    /**
     * Both bounds are exclusive: for a window of 1100 to 1250 only frames 1101 through 1249 count.
     * A row with 0 and 0 never reports true.
     */
    protected final boolean isInHitRange() {
        if (this.frame > this.sequences[this.sequenceIndex][2] && this.frame < this.sequences[this.sequenceIndex][3]) {
            return true;
        }
        return false;
    }

    protected final void setSequence(byte index) {
        this.sequenceIndex = index;
        int begin = this.sequences[this.sequenceIndex][0];
        int end = this.sequences[this.sequenceIndex][1];
        this.frame = begin;
        this.startFrame = begin;
        this.endFrame = end;
        this.loop = false;
        this.playing = true;
    }

    /**
     * Once the accumulated time passes 803 it restarts at 0 and the overlay switches off.
     */
    private void updateEffectTime(int delta) {
        this.effectTime += delta;
        if (this.effectTime > 803) {
            this.effectTime = 0;
            this.effectActive = false;
        }
    }

    /**
     * The axis used is (0, axisY, 0), so the rotation is always about the y axis. The matrix goes
     * through Transform so that Transform does the rotation math.
     */
    protected final void rotateY(float angle, float axisX, float axisY, float axisZ) {
        this.transform.set(this.matrix);
        this.transform.postRotate(angle, 0.0f, axisY, 0.0f);
        this.transform.get(this.matrix);
    }

    protected final void setPosition(float x, float y, float z) {
        this.matrix[3] = x;
        this.matrix[7] = y;
        this.matrix[11] = z;
    }

    protected final void translate(float dx, float dy, float dz) {
        this.matrix[3] += dx;
        this.matrix[7] += dy;
        this.matrix[11] += dz;
    }

    // Moves along the local z axis in the xz plane.
    protected final void moveForward(float distance) {
        this.matrix[3] -= distance * this.matrix[2];
        this.matrix[11] -= distance * this.matrix[10];
    }

    /**
     * Draws the node in whatever animation state it already has; unlike render, it does not call
     * animate with frame. Exceptions are printed and not passed on.
     */
    protected final void renderWithEffect() {
        try {
            this.transform.set(this.matrix);
            GameState.graphics3D.render(this.node, this.transform);
            if (!this.effectActive) {
                return;
            }
            effectNode.animate(this.effectTime);
            GameState.graphics3D.render(effectNode, this.transform);
            this.updateEffectTime(GameState.frameDelta);
        } catch (Exception ex) {
            StringBuffer sb = new StringBuffer("Render Exception  444444444444");
            sb.append(ex);
            System.out.println(sb.toString());
        }
    }

    protected void render() {
        try {
            this.transform.set(this.matrix);
            this.node.animate(this.frame);
            GameState.graphics3D.render(this.node, this.transform);
            if (!this.effectActive) {
                return;
            }
            effectNode.animate(this.effectTime);
            GameState.graphics3D.render(effectNode, this.transform);
            this.updateEffectTime(GameState.frameDelta);
        } catch (Exception ex) {
            StringBuffer sb = new StringBuffer("Render Exception 111111");
            sb.append(ex);
            System.out.println(sb.toString());
        }
    }
}
