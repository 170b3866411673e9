import static org.junit.Assert.assertEquals;

import java.util.Random;

import javax.microedition.m3g.Graphics3D;

import org.junit.BeforeClass;
import org.junit.Test;

// The 3D camera: its view frame, and the level camera during her special blow
public class CameraTest {

	@BeforeClass
	public static void loadLevelOne() throws Exception {
		MazeSceneTest.loadLevelOne();
	}

	// Aimed down at a point, as in level 1's first intro shot, the view turns without scaling
	@Test
	public void lookingDownKeepsTheViewUnscaled() {
		CameraController camera = new CameraController();
		camera.setOrigin(60, 40, -80);
		camera.lookAt(0, 0, -42);
		for (int column = 0; column < 3; column++) {
			float x = camera.getElement(column), y = camera.getElement(column + 4), z = camera.getElement(column + 8);
			// Each rotation column stays of length 1: the view turns but neither stretches nor
			// shrinks.
			assertEquals(1, x * x + y * y + z * z, 1e-5f);
		}
	}

	// The enemies let go of her target during her special blow: the camera still frames her
	@Test
	public void theSpecialBlowsCameraOutlivesItsTarget() {
		MainCanvas.random = new Random(1);
		MazeScene level = new MazeScene(new PlayerCharacter(NodeCache.getNode(1)), (byte) 3);
		level.restart();
		level.rig.setPosition(-7.5f, 0, 30);
		// 0x100 is the star key's mask; it is held until the special blow's camera state, 100,
		// comes.
		MainCanvas.heldKeys = 0x100;
		for (int i = 0; i < 100 && ActorController.cameraState != 100; i++) {
			GameState.frameDelta = 40;
			level.update();
		}
		MainCanvas.heldKeys = 0;
		assertEquals(100, ActorController.cameraState);
		// Both targets are cleared as the enemies let go of her.
		BotController.targetIndex = -1;
		level.rig.targetIndex = -1;
		level.updateCamera();
		CameraController camera = GameState.camera;
		float dx = level.playerPos[0] - camera.getElement(3), dy = level.playerPos[1] - camera.getElement(7),
				dz = level.playerPos[2] - camera.getElement(11);
		float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		// The camera's z column points from her to the camera, so the view, down -z, looks at her.
		assertEquals(-dx / d, camera.getElement(2), 1e-4f);
		assertEquals(-dz / d, camera.getElement(10), 1e-4f);
	}
}
