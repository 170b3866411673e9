/*
 * Holds a row-major 4x4 transform in a float array and draws an M3G node with it in immediate
 * mode. Translation (entries 3, 7, 11) and the diagonal are edited in the array directly. Scale,
 * rotate and render go through one static Transform, and each of them reloads it from the array
 * first, so nothing carries over in it between calls. Only setVisible, setTextureFiltering and
 * render use the node.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class MatrixNode {
	/**
	 * Shared by all instances; every use loads it from the caller's own matrix before reading it.
	 */
	private static Transform scratchTransform = new Transform();

    /**
     * Entries 0, 4, 8 form the local X axis and 2, 6, 10 the local Z axis.
     */
    protected float[] matrix = new float[16];
    protected Node node = null;
    protected int counter = 0;

    /**
     * The array starts zeroed, so setting the four diagonal entries to one makes it the identity.
     */
    public MatrixNode(final Node node) {
        this.node = node;
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[15] = 1.0f;
    }

    public MatrixNode() {
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[15] = 1.0f;
    }

    public final void setVisible(final boolean visible) {
        this.node.setRenderingEnable(visible);
    }

    /**
     * Both branches set the same filtering; lod only picks where the mesh is: with 0 the node is a
     * Group whose first child is the mesh, otherwise its first child is a Group whose second child
     * is the mesh.
     */
    public final void setTextureFiltering(final int lod) {
        if (lod == 0) {
            final Mesh mesh = (Mesh)((Group)this.node).getChild(0);
            final Appearance appearance = mesh.getAppearance(0);
            final Texture2D texture = appearance.getTexture(0);
            texture.setFiltering(208, 210);
            appearance.setTexture(0, texture);
            mesh.setAppearance(0, appearance);
        }
        else {
            final Mesh mesh = (Mesh)((Group)((Group)this.node).getChild(0)).getChild(1);
            final Appearance appearance = mesh.getAppearance(0);
            final Texture2D texture = appearance.getTexture(0);
            texture.setFiltering(208, 210);
            appearance.setTexture(0, texture);
            mesh.setAppearance(0, appearance);
        }
    }

    public final void render() {
        try {
            MatrixNode.scratchTransform.set(this.matrix);
            GameState.graphics3D.render(this.node, MatrixNode.scratchTransform);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Render Exception 1111111111111111").append(ex).toString());
        }
    }

    public final void scale(final float sx, final float sy, final float sz) {
        MatrixNode.scratchTransform.set(this.matrix);
        // postScale multiplies on the right, so the scale acts along the node's own axes.
        MatrixNode.scratchTransform.postScale(sx, sy, sz);
        MatrixNode.scratchTransform.get(this.matrix);
    }

    /**
     * Writes the diagonal only; off-diagonal rotation terms stay as they are.
     */
    public final void setScale(final float sx, final float sy, final float sz) {
        this.matrix[0] = sx;
        this.matrix[5] = sy;
        this.matrix[10] = sz;
    }

    public final void rotate(final float angle, final float ax1, final float ax2, final float ax3) {
        MatrixNode.scratchTransform.set(this.matrix);
        MatrixNode.scratchTransform.postRotate(angle, ax1, ax2, ax3);
        MatrixNode.scratchTransform.get(this.matrix);
    }

    public final void setPosition(final float tx, final float ty, final float tz) {
        this.matrix[3] = tx;
        this.matrix[7] = ty;
        this.matrix[11] = tz;
    }

    /**
     * Added straight to the translation, so the step is in parent axes whatever the rotation is.
     */
    public final void translate(final float dx, final float dy, final float dz) {
        this.matrix[3] += dx;
        this.matrix[7] += dy;
        this.matrix[11] += dz;
    }

    public final float getX() {
        return this.matrix[3];
    }

    public final float getY() {
        return this.matrix[7];
    }

    public final float getZ() {
        return this.matrix[11];
    }

    public final void setElement(final int index, final float value) {
        this.matrix[index] = value;
    }

    /**
     * Resets the upper-left 3x3 only; the translation and the bottom row are kept.
     */
    public final void setIdentity() {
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

    public final void descend(final float amount) {
        this.matrix[7] -= amount;
    }

    /**
     * Forward is the unit vector from the position to the target raised by 3 in y. Right is
     * forward laid flat as (-fz, 0, fx), column 1 is right cross forward, and column 2 is negated
     * forward, so local -Z faces the target. Example: at the origin, target (0, -3, -4) gives
     * forward (0, 0, -1), right (1, 0, 0) and the identity rotation.
     */
    public final void lookAt(final float tx, final float ty, final float tz) {
        final float dx = tx - this.matrix[3];
        final float dy = ty - this.matrix[7] + 3.0f;
        final float dz = tz - this.matrix[11];
        final float invLen = 1.0f / (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
        final float fx = dx * invLen;
        final float fy = dy * invLen;
        final float fz = dz * invLen;
        final float ux = -fz;
        final float uy = 0.0f;
        final float uz = fx;
        this.matrix[1] = fz * uy - uz * fy;
        this.matrix[5] = uz * fx - ux * fz;
        this.matrix[9] = ux * fy - fx * uy;
        this.matrix[0] = ux;
        this.matrix[4] = uy;
        this.matrix[8] = uz;
        this.matrix[2] = -fx;
        this.matrix[6] = -fy;
        this.matrix[10] = -fz;
        MatrixNode.scratchTransform.set(this.matrix);
    }
}
