/*
 * Runs a fixed pool of seven textured quads drawn with additive alpha blending. emit hands out
 * consecutive free slots along a motion vector. updateParticles ages each live particle, growing
 * it and fading its alpha, and render places each one at its position using the camera's rotation.
 * The pool index persists between emit calls, and the one static Transform is shared by every
 * instance.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class ParticleSystem {

    private int emitIndex = 0;
    private float lifetime = 500.0f;
    private float startScale = 2.0f;
    private float endScale;
    private int colorAlpha;
    private int colorRed;
    private int colorGreen;
    private int colorBlue;
    private int alphaSpeed;
    private int redSpeed;
    private int greenSpeed;
    private int blueSpeed;
    private Particle[] particles;
    private Mesh particleMesh;
    private int particleCount;
    private Image2D texture;
    private static Transform sharedTransform = new Transform();

    public ParticleSystem(String resourceName) {
        this.endScale = 4.0f;
        this.colorAlpha = 255;
        this.colorRed = 255;
        this.colorGreen = 79;
        this.colorBlue = 31;
        this.alphaSpeed = 255;
        this.redSpeed = 0;
        this.greenSpeed = 0;
        this.blueSpeed = 0;
        this.particleCount = 7;

        this.particles = new Particle[this.particleCount];

        // On failure the message is printed and texture stays null; the quad is still created with
        // it.
        try {
            this.texture = new Image2D(100,
                    Image.createImage(resourceName));
        } catch (Exception e) {
            StringBuffer sb = new StringBuffer("texture loading");
            sb.append(e);
            System.out.println(sb.toString());
        }
        for (int i = 0; i < this.particleCount; i++) {
            this.particles[i] = new Particle();
        }
        this.particleMesh = NodeCache.createQuad(CompositingMode.ALPHA_ADD, false, false,
                PolygonMode.CULL_BACK, PolygonMode.SHADE_FLAT, false, this.texture);
    }

    public final void updateParticles() {
        for (int i = 0; i < this.particleCount; i++) {
            Particle p = this.particles[i];
            if (p.alive) {
                p.advance(GameState.frameDelta * 0.002f);
                p.age += GameState.frameDelta;
                // Example with lifetime 500: at age 250 the ratio is 0.5, so scale is 2 + (4 - 2)
                // * 0.5 = 3 and alpha is (int)(255 - 127.5) = 127, while red, green and blue stay
                // at 255, 79 and 31.
                float ageRatio = p.age / p.lifetime;
                p.scale = this.startScale;
                p.scale += (this.endScale - p.scale) * ageRatio;

                int alpha = (int) (this.colorAlpha - this.alphaSpeed * ageRatio);
                int red = (int) (this.colorRed - 0.0f * ageRatio);
                int green = (int) (this.colorGreen - 0.0f * ageRatio);
                int blue = (int) (this.colorBlue - 0.0f * ageRatio);
                // Packed as ARGB with alpha in the top byte.
                p.color = alpha << 24 | red << 16 | green << 8 | blue;
            }
            // Dead particles are checked as well; a particle is retired on the tick its age
            // reaches its lifetime, after its last update.
            if (p.age >= p.lifetime) {
                p.alive = false;
            }
        }
    }

    /**
     * Emits one particle per whole unit of the vector's length, evenly spaced from (x, y) toward
     * (x + velocityX, y + velocityY) without reaching the end. Example: velocity (3, 4) has length
     * 5, so five particles sit at 0, 1/5 and so on up to 4/5 of the way. Lengths under 1 emit
     * nothing, and emission stops at the first slot still alive, so live particles are never
     * overwritten.
     */
    protected final void emit(float x, float y, float z,
                               float velocityX, float velocityY) {
        float velocityLen = (float) Math.sqrt(
                velocityX * velocityX + velocityY * velocityY);
        if (velocityLen < 1.0f) {
            return;
        }
        final int steps = (int) velocityLen;
        for (int i = 0; i < steps; i++) {
            // Wrap around the particle pool
            if (this.particles.length <= this.emitIndex) {
                this.emitIndex = 0;
            }
            if (this.particles[this.emitIndex].alive) {
                return;
            }
            this.particles[this.emitIndex].alive = true;
            this.particles[this.emitIndex].position.x = x + i * velocityX / steps;
            this.particles[this.emitIndex].position.y = y + i * velocityY / steps;
            this.particles[this.emitIndex].position.z = z;

            this.particles[this.emitIndex].lifetime = this.lifetime;
            this.particles[this.emitIndex].age = 0.0f;
            this.particles[this.emitIndex].scale = this.startScale;

            this.particles[this.emitIndex].velocity.set(
                    5.0f * velocityX, velocityY, 5.0f);
            this.emitIndex++;
        }
    }

    public final void render() {
        float[] matrix = new float[16];
        // Copying the camera matrix and overwriting only its translation gives each quad the
        // camera's orientation.
        CameraController.transform.get(matrix);
        Vector3 pos;
        for (int i = 0; i < this.particleCount; i++) {
            if (this.particles[i].alive) {
                pos = this.particles[i].position;
                matrix[3] = pos.x;
                matrix[7] = pos.y;
                matrix[11] = pos.z;
                sharedTransform.set(matrix);
                sharedTransform.postScale(
                        this.particles[i].scale,
                        this.particles[i].scale,
                        this.particles[i].scale);
                sharedTransform.postRotate(5.0f, 0.0f, 0.0f, 1.0f);
                // The mesh is shared, so its color must be set right before each particle's render
                // call.
                this.particleMesh.getVertexBuffer().setDefaultColor(this.particles[i].color);
                GameState.graphics3D.render(this.particleMesh, sharedTransform);
            }
        }
    }
}
