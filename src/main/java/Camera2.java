/*
 * Steps a camera's motion one call at a time: update moves position by velocity, then changes
 * velocity by target and decays it.
 */
import javax.microedition.m3g.Transform;

public final class Camera2 {
    protected float maxDistance;
    protected float minDistance;
    protected boolean enabled;
    protected float damping;
    protected int lockedIndex;
    public Vector3 position;
    public Vector3 velocity;
    private Vector3 target;

    public Camera2() {
        this.maxDistance = 2000.0f;
        this.minDistance = 0.0f;
        this.enabled = true;
        this.damping = 2.0f;
        this.lockedIndex = -1;
        new Transform();
        this.position = new Vector3();
        this.velocity = new Vector3();
        this.target = new Vector3();
    }

    public final void update(final float dt) {
        // A zero or negative step leaves all state unchanged.
        if (dt <= 0.0) {
            return;
        }
        // Position moves using the velocity from before this step's change.
        this.position.addScaled(this.velocity, dt);
        this.velocity.addScaled(this.target, dt);
        // The decay applies once per call, not per second, so 100 calls keep about 0.366 of the
        // speed whatever dt is.
        this.velocity.scale(0.99f);
    }
}
