/*
 * Drives level 1 by calling update directly with a fixed frame time and no drawing. The stages are
 * loaded once for the class, and each test gets a new level. One test walks her into a wall and
 * then to the map's edge. The other trades blows with the first enemy and checks every hit against
 * both hit windows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.m3g.Graphics3D;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.renrotro.j2me.code.Phone;

// Level 1's rules, frame by frame without drawing: the walls and the map's edge, the hit windows
public class MazeSceneTest {

	MazeScene level;

	@BeforeClass
	public static void loadLevelOne() throws Exception {
		Phone.start();
		GameState.camera = new CameraController();
		GameState.graphics3D = Graphics3D.getInstance();
		for (int stage = -1; stage <= 3; stage++)
			NodeCache.loadStage(stage);
	}

	@Before
	public void startLevelOne() {
		// Reseeding before each level keeps the enemy's choices the same on every run.
		MainCanvas.random = new Random(1);
		level = new MazeScene(new PlayerCharacter(NodeCache.getNode(1)), (byte) 3);
		level.restart();
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			GameState.frameDelta = 40;
			level.update();
		}
	}

	@Test
	public void sheStopsAtAWallAndAtTheMapsEdge() {
		level.rig.setPosition(0, 0, 43.5f);
		MainCanvas.heldKeys = 4;
		frames(100);
		// the cells left of x -12 are wall in these rows
		assertTrue(level.matrix[3] > -12.5f && level.matrix[3] < -8);
		// Mask 2 walks her towards larger z until the map's edge stops her.
		MainCanvas.heldKeys = 2;
		frames(100);
		assertTrue(level.matrix[11] <= 59 && level.matrix[11] > 55);
	}

	@Test
	public void blowsLandInsideTheirHitWindowsAndADefeatCountsOnce() {
		level.rig.setPosition(-7.5f, 0, 38);
		Fighter enemy = ActorController.enemies[0];
		int blows = 0, strikes = 0;
		for (int i = 0; i < 3000 && level.breakFlag == 0; i++) {
			if (i % 10 == 0)
				MainCanvas.pressedKeys |= 16;
			byte health = PlayScreen.playerHealth, hp = enemy.health;
			// The windows are read before the frame, because the damage they allow is applied
			// inside update.
			boolean herWindow = level.rig.isInHitRange(), itsWindow = enemy.isInHitRange();
			frames(1);
			if (PlayScreen.playerHealth < health) {
				assertTrue(itsWindow);
				assertEquals(3, health - PlayScreen.playerHealth);
				blows++;
			}
			if (enemy.health < hp) {
				assertTrue(herWindow);
				assertEquals(20, hp - enemy.health);
				strikes++;
			}
		}
		assertTrue(blows > 0);
		// Exactly six of her blows land before the level sets its break flag.
		assertEquals(6, strikes);
		// Three hundred more frames leave the flag at 1, so the defeat is counted once, and the
		// enemy stays parked at height 500.
		frames(300);
		assertEquals(1, level.breakFlag);
		assertEquals(500, enemy.matrix[7], 0);
	}
}
