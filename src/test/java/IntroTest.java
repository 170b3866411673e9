/*
 * Plays the opening by keys against the running game, judging what is on screen by the width of
 * yellow text in a band compared with the font's measure of the expected line. It answers yes to
 * music, lets the logos pass, skips the cutscene, then pages through the story. The test passes
 * only if the three story pages show in order and the music player ends up started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

public class IntroTest {

	@Test(timeout = 120000)
	public void yesToMusicThenLogosSkippedCutsceneAndThreeStoryPagesLeadToTheMenuWithMusic() throws Exception {
		Game.start();
		BitmapFont font = GameState.font;
		Game.await(() -> Game.width(Game.YELLOW, 0, 113, 320, 16) == font.measureColorLine(15) - 1);

		Game.key(-7);
		assertTrue(MainCanvas.soundOn);
		Game.await(() -> IntroScreen.state == 1);
		Game.await(() -> IntroScreen.state == 2);
		Game.await(() -> IntroScreen.state == 4);
		Game.await(() -> Game.width(Game.YELLOW, 200, 218, 120, 16) == font.measureColorLine(14) - 1);
		long skipped = System.currentTimeMillis();
		Game.key(-7);
		Game.await(() -> GameState.director.stage > 0);
		// The skip must bring the stage up within three seconds.
		assertTrue(System.currentTimeMillis() - skipped < 3000);
		while (IntroScreen.state != 5)
			Game.fire();

		List<Object> pages = new ArrayList<Object>();
		while (!(MainCanvas.scene instanceof MenuScreen)) {
			Object page = Game.field(MainCanvas.scene, "storyIndex");
			// A page is recorded once, when its heading (text 56 plus its index) is drawn, so the
			// list keeps the order pages first appeared.
			if (!pages.contains(page) && Game.width(Game.YELLOW, 0, 12, 320, 16) == font.measureColorLine(56 + (Integer) page) - 1)
				pages.add(page);
			Game.frames(1);
		}
		assertEquals(Arrays.asList(0, 1, 2), pages);
		Game.await(() -> ((Player) Game.field(MainCanvas.music, "player")).getState() == Player.STARTED);
	}
}
