import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import javax.microedition.m3g.Graphics3D;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.renrotro.j2me.code.Phone;

// The horse levels frame by frame without drawing, replayed from the level select (full health, no
// save): the rider sent up beside her and fought by 5
public class HorseLevelsTest {

	@BeforeClass
	public static void startThePhone() throws Exception {
		Phone.start();
		GameState.camera = new CameraController();
		GameState.graphics3D = Graphics3D.getInstance();
		GameState.ui.gameCompleted = 1;
		MainCanvas.random = new Random(1);
	}

	@Test
	public void theChaseRunsOnWhenHisLastStrikeIsMarkedAsHeFalls() throws Exception {
		for (int stage : new int[] {-1, 0, 2, 6, 9})
			NodeCache.loadStage(stage);
		ChaseLevel level = new ChaseLevel(new PlayerVehicle(NodeCache.getNode(34)));
		level.restart();
		unhorseAsHeStrikes(level, level.vehicle, (Hero[]) Game.field(level, "riders"), (RiderController) Game.field(level, "enemyController"));
	}

	@Test
	public void theRunGoesOnWhenHisLastStrikeIsMarkedAsHeFalls() throws Exception {
		for (int stage : new int[] {-1, 0, 2, 6, 7})
			NodeCache.loadStage(stage);
		RunScene level = new RunScene(new PlayerVehicle(NodeCache.getNode(34)));
		level.restart();
		unhorseAsHeStrikes(level, level.vehicle, (Hero[]) Game.field(level, "riders"), (RiderController) Game.field(level, "enemyTracker"));
	}

	// He falls to her blows; his strike landing as he falls leaves its mark on her with no rider
	// engaged: the mark is shown at her side and taken off
	static void unhorseAsHeStrikes(ActorController level, PlayerVehicle alexia, Hero[] riders, RiderController tracker) {
		riders[0].locked = true;
		// He starts 4 to her left, 45 along the track from her. Locked, he rides up to her.
		riders[0].matrix[3] = alexia.matrix[3] - 4;
		riders[0].matrix[11] = alexia.matrix[11] + 45;
		for (int i = 0; i < 3000 && riders[0].health > 0; i++) {
			// 16 is the 5 key. At 25 ms a frame, every 40 frames is a swing a second.
			if (i % 40 == 0)
				MainCanvas.pressedKeys |= 16;
			frames(level, 1);
		}
		assertEquals(0, riders[0].health);
		// His fall left no rider engaged.
		assertEquals(-1, tracker.targetIndex);
		// A strike landing as he falls is set by hand here.
		alexia.struck = true;
		frames(level, 1);
		MatrixNode mark = (MatrixNode) Game.field(level, "strikeEffect");
		// Within 1.2 of her, on both axes.
		assertEquals(alexia.matrix[3], mark.matrix[3], 1.2);
		assertEquals(alexia.matrix[11], mark.matrix[11], 1.2);
		// Ten frames are 250 ms, long enough for the mark to be taken off.
		frames(level, 10);
		assertFalse(alexia.struck);
	}

	static void frames(ActorController level, int n) {
		for (int i = 0; i < n; i++) {
			GameState.frameDelta = 25;
			level.update();
		}
	}
}
