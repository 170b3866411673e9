/**
 * One particle's state; advance passes velocity and dt to position.addScaled, leaving the other
 * fields unchanged.
 */
public final class Particle {
	protected boolean alive;
	protected Vector3 position = new Vector3();
	protected Vector3 velocity = new Vector3();
	protected float lifetime;
	protected float age;
	protected float scale;
	protected int color;

	protected final void advance(float dt) {
		position.addScaled(velocity, dt);
	}
}
