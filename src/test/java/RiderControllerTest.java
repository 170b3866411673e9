import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.m3g.Group;

import org.junit.Before;
import org.junit.Test;

// The riders of the horse levels, frame by frame as the levels drive them (40 frames a second)
public class RiderControllerTest {

	/**
	 * Her x is -4 and the riders start at x -8 and 8; z offsets are set in ride().
	 */
	PlayerVehicle alexia = new PlayerVehicle(new Group());
	Hero[] riders = {new Hero(new Group()), new Hero(new Group())};
	RiderController tracker = new RiderController(alexia, riders);

	@Before
	public void ride() {
		// 25 ms a frame, the 40 frames a second named above; frames() advances every animation by
		// the same 25.
		GameState.frameDelta = 25;
		// A fixed seed, so the riders' random choices repeat on every run.
		MainCanvas.random = new Random(5);
		PlayScreen.playerHealth = 59;
		alexia.frameStep = 0.75F;
		alexia.matrix[3] = -4;
		riders[0].locked = true;
		riders[0].matrix[3] = -8;
		riders[0].matrix[11] = 45;
		riders[1].matrix[3] = 8;
		riders[1].matrix[11] = -150;
	}

	/**
	 * Order of a frame: she moves ahead (z falls by frameStep), the tracker picks, each rider
	 * updates and animates, then she animates.
	 */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			alexia.matrix[11] -= alexia.frameStep;
			tracker.update();
			for (Hero rider : riders) {
				rider.update();
				rider.advanceAndAnimate(25);
			}
			alexia.advanceAndAnimate(25);
		}
	}

	// The rider closing in rides up beside her, five to her side, and stays level with her; the other keeps his distance
	@Test
	public void theLockedRiderComesLevelWithHer() {
		// One second in, the rider starting 45 behind has not been engaged yet.
		frames(40);
		assertEquals(-1, tracker.targetIndex);
		frames(100);
		assertEquals(0, tracker.targetIndex);
		assertEquals(alexia.matrix[11], riders[0].matrix[11], 0);
		// Rider 0 ends five to her left (smaller x), within 0.01.
		assertEquals(-5, riders[0].matrix[3] - alexia.matrix[3], 0.01);
		// Rider 1 keeps the -150 z offset he started at.
		assertEquals(-150, riders[1].matrix[11] - alexia.matrix[11], 0.01);
	}

	// Engaged, he strikes every two seconds: each strike costs her 3, once, inside his hit window
	@Test
	public void heStrikesInHisHitWindow() {
		frames(140);
		int strikes = 0;
		// 400 frames are 10 seconds: a strike every two seconds gives 4 or 5, depending on where
		// the first one falls.
		for (int i = 0; i < 400; i++) {
			byte before = PlayScreen.playerHealth;
			// Read before the frame, since the strike lands during it.
			boolean swinging = riders[0].sequenceIndex >= 1 && riders[0].sequenceIndex <= 3;
			frames(1);
			if (PlayScreen.playerHealth != before) {
				assertTrue(swinging && riders[0].isInHitRange());
				assertEquals(before - 3, PlayScreen.playerHealth);
				assertEquals(9, alexia.sequenceIndex);
				strikes++;
			}
		}
		assertTrue(strikes >= 4 && strikes <= 5);
	}

	// Her sword in its hit window costs him 10 a swing; the third unhorses him: the other rider is
	// sent in, and once his fall has played he is taken off
	@Test
	public void threeSwingsUnhorseHim() {
		frames(140);
		// He starts at 30: the three swings leave 20, 10, then 0.
		for (int hp = 20; hp >= 0; hp -= 10) {
			alexia.setSequence((byte) 3);
			alexia.launched = true;
			// 36 frames for each swing to play out.
			frames(36);
			assertEquals(hp, riders[0].health);
		}
		assertEquals(5, riders[0].sequenceIndex);
		assertEquals(-1, tracker.targetIndex);
		assertEquals(0, tracker.lastIndex);
		assertTrue(riders[1].locked);
		frames(100);
		assertFalse(riders[0].enabled);
		// About 6 seconds pass before rider 1 becomes the target.
		frames(250);
		assertEquals(1, tracker.targetIndex);
	}
}
