import static org.junit.Assert.assertEquals;

import javax.microedition.m3g.Group;

import org.junit.Test;

// The enemies of the on-foot levels: which of them may come at her, and how one steers towards her
public class BotsTest {

	// With her between two enemies, each facing her with the other beyond her, one of them is still
	// free to come at her: they do not both wait on each other
	@Test
	public void ofTwoEnemiesOnEitherSideOfHerOneComesAtHer() {
		PlayerCharacter alexia = new PlayerCharacter(new Group());
		Fighter[] enemies = {new Fighter(new Group()), new Fighter(new Group()), new Fighter(new Group())};
		alexia.setPosition(0, 0, 40);
		enemies[0].setPosition(0, 0, 47.5f);
		enemies[1].setPosition(0, 0, 32.5f);
		enemies[1].rotateY(180, 0, 1, 0);
		// This one is 60 away and is not counted.
		enemies[2].setPosition(60, 0, 0);
		ActorController.attackerCount = 0;
		new BotController(enemies, alexia).updateBots();
		assertEquals(1, ActorController.attackerCount); // the count of those free to come at her
	}

	// Coming at her with another enemy at his side, he steps away from that one once: 3 aside for 4 on
	@Test
	public void anEnemyBesideAnotherStepsAsideAsHeComes() {
		GameState.frameDelta = 40;
		Fighter enemy = new Fighter(new Group());
		enemy.subState = 1;
		enemy.target.set(0, 0, -10);
		enemy.distance = 10;
		enemy.crowded = true;
		enemy.neighbour.set(-1, 0, 0);
		enemy.updateMovement();
		// Three aside for four on is the unit vector (0.6, -0.8), away from the neighbour at -x.
		// It is scaled by this frame's step of 0.8.
		assertEquals(0.6f * 0.8f, enemy.matrix[3], 1e-4f);
		assertEquals(-0.8f * 0.8f, enemy.matrix[11], 1e-4f);
	}
}
