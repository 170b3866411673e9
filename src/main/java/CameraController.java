/*
 * Keeps the camera pose as a 4x4 row-major float matrix, with the position in elements 3, 7 and
 * 11, and mirrors it into a static M3G Transform that is passed with the camera to
 * GameState.graphics3D.setCamera. The transform is static, so every instance shares it, and each
 * constructor call replaces it. setPosition and setOrigin only edit the matrix. reset also loads
 * the transform but never calls setCamera. Changes from these reach the renderer only when a later
 * method calls setCamera.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraController {
	public Camera camera;
	public static Transform transform;
	
	// 4x4 row-major camera transform
	private float[] matrix;

	public CameraController() {
		camera = null;
		matrix = null;

		camera = new Camera();
		transform = new Transform();
		matrix = new float[16];

		// Sets the identity diagonal; every other element keeps Java's default of zero.
		matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1.0F;
	}
	
	public final void setPosition(float x, float y, float z) {
	      // Writes only the matrix, so the camera keeps its old pose until another method pushes
	      // it.
	      matrix[3] = x;
	      matrix[7] = y;
	      matrix[11] = z;
	   }
	
	public final void setElement(int i, float v) {
		matrix[i] = v;
		transform.set(matrix);
		GameState.graphics3D.setCamera(camera, transform);
	}
	
	public final void lookAt(float x, float y, float z) {
		// Builds a look-at frame. At the origin looking at (0,0,-5), d is (0,0,-1), right is
		// (1,0,0), up is (0,1,0) and column 2 is (0,0,1), which gives the identity rotation.
		float dx = x - matrix[3];
	    float dy = y - matrix[7];
	    float dz = z - matrix[11];
	    float m = 1.0F / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	    dx *= m;
	    dy *= m;
	    dz *= m;
	    Vector3 vr = new Vector3(0.0F, 1.0F, 0.0F);
	    // Right vector is d crossed with world +y. It has zero length when d is straight up or
	    // down, as does d when the target equals the position.
	    float rx = dy * vr.z - dz * vr.y;
	    float ry = dz * vr.x - dx * vr.z;
	    float rz = dx * vr.y - dy * vr.x;
	    m = 1.0F / (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
	    rx *= m;
	    ry *= m;
	    rz *= m;
	    matrix[1] = ry * dz - rz * dy;
	    matrix[5] = rz * dx - rx * dz;
	    matrix[9] = rx * dy - ry * dx;
	    matrix[0] = rx;
	    matrix[4] = ry;
	    matrix[8] = rz;
	    matrix[2] = -dx;
	    matrix[6] = -dy;
	    matrix[10] = -dz;
	    transform.set(matrix);
	    GameState.graphics3D.setCamera(camera, transform);
	}
	
	// The last three parameters are not used; the up vector is always the y axis
	public final void setViewFrame(float px, float py, float pz, float lx, float ly, float lz, float rx, float ry, float rz) {
	      float dx = lx - px;
	      float dy = ly - py;
	      float dz = lz - pz;
	      float s = 1.0F / (float)Math.sqrt((double)(dx * dx + dy * dy + dz * dz));
	      dx *= s;
	      dy *= s;
	      dz *= s;
	      // Same cross product with +y written out: (-dz, 0, dx).
	      float ux = dy * 0.0F - dz;
	      float uy = dz * 0.0F - dx * 0.0F;
	      float uz = dx - dy * 0.0F;
	      s = 1.0F / (float)Math.sqrt((double)(ux * ux + uy * uy + uz * uz));
	      ux *= s;
	      uy *= s;
	      uz *= s;
	      rx = uy * dz - uz * dy;
	      ry = uz * dx - ux * dz;
	      rz = ux * dy - uy * dx;
	      matrix[0] = ux;
	      matrix[1] = rx;
	      matrix[2] = -dx;
	      matrix[3] = px;
	      matrix[4] = uy;
	      matrix[5] = ry;
	      matrix[6] = -dy;
	      matrix[7] = py;
	      matrix[8] = uz;
	      matrix[9] = rz;
	      matrix[10] = -dz;
	      matrix[11] = pz;
	      matrix[12] = 0.0F;
	      matrix[13] = 0.0F;
	      matrix[14] = 0.0F;
	      matrix[15] = 1.0F;
	      transform.set(matrix);
	      GameState.graphics3D.setCamera(camera, transform);
	   }
	
	public final void applyMatrix(float[] matrix) {
		System.arraycopy(matrix, 0, this.matrix, 0, matrix.length);
		// Offsets the position by 8 times input elements 2, 5 and 10. It then tilts by -25 degrees
		// about local x and reads the result back, so the matrix matches the transform.
		this.matrix[3] += matrix[2] * 8.0F;
		this.matrix[7] += matrix[5] * 8.0F;
		this.matrix[11] += matrix[10] * 8.0F;
		CameraController.transform.set(this.matrix);
		CameraController.transform.postRotate(-25.0F, 1.0F, 0.0F, 0.0F);
		CameraController.transform.get(this.matrix);
		GameState.graphics3D.setCamera(camera, CameraController.transform);
	}
	
	public final void setPerspective(float fovy, float n, float f) {
		// Aspect ratio comes from the canvas size at call time.
		this.camera.setPerspective(fovy, (float) MainCanvas.width / (float) MainCanvas.height, n, f);
		transform.set(this.matrix);
		GameState.graphics3D.setCamera(this.camera, transform);
	}
	
	public final void setOrigin(float x, float y, float z) {
		matrix[3] = x;
		matrix[7] = y;
		matrix[11] = z;
	}
	
	public final void translate(float tx, float ty, float tz) {
		// Moves along the camera's own axes, unlike move, which adds world offsets. It assumes the
		// transform still matches the matrix.
		transform.postTranslate(tx, ty, tz);
		transform.get(matrix);
		GameState.graphics3D.setCamera(camera, transform);
	}
	
	public final void move(float tx, float ty, float tz) {
		matrix[3] += tx;
		matrix[7] += ty;
		matrix[11] += tz;
		transform.set(matrix);
		GameState.graphics3D.setCamera(camera, transform);
	}
	
	public final float getElement(int i) {
		return matrix[i];
	}
	
	public final void reset() {
		// Restores only the rotation part; position and the bottom row stay as they were.
		matrix[0] = matrix[5] = matrix[10] = 1.0F;
	    matrix[2] = matrix[1] = matrix[4] = matrix[6] = matrix[8] = matrix[9] = 0.0F;
	    transform.set(matrix);
	}
}
