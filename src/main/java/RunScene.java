/*
 * Runs a horseback chase stage in which the player's rider moves toward negative z along a looping
 * track. The constructor builds every model once: the player's horse and sword, two enemy riders
 * with their horses, three track tiles, recycled trees, bushes and rocks, and pools of fences,
 * orbs and gates. Each frame update() moves the player and resolves hits against riders, fences
 * and gates. It then calls advanceStage() and moves the riders, pickups and camera, while
 * recycleScenery() moves passed pieces ahead. The inherited defeatedCount, together with
 * stageReady, selects the phase, and restart() rebuilds the layout for the checkpoint that matches
 * it.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * Uses the controller state it inherits (vehicle, matrix, defeatedCount, active and the effect
 * sprites); because matrix is set to vehicle.matrix, every write to matrix here moves the player's
 * vehicle.
 */
public final class RunScene extends ActorController {

	/**
	 * Two Heroes that share one scene node; each keeps its own matrix, health and flags.
	 */
	private Hero[] riders;
	/**
	 * Its targetIndex names the rider being fought, and -1 means none, which this code tests
	 * before indexing riders.
	 */
	private RiderController enemyTracker;
	/**
	 * Animated with two frame ranges: 0-500 while riding and 601-1200 while the vehicle is active
	 * at a gate.
	 */
	private Actor playerHorse = null;
	/**
	 * Indexed like riders; each horse follows the rider with the same index.
	 */
	private Actor[] riderHorses;
	/**
	 * Three tiles 149 units long, reused in a ring by recycleScenery().
	 */
	private MatrixNode[] trackSegments;
	private MatrixNode[] trees;
	private MatrixNode[] fences;
	/**
	 * Fence x per spawn, read at index fenceSpawned; it runs parallel to fenceSpacings (33 entries
	 * each).
	 */
	private float[] fenceOffsets;
	/**
	 * Half-width of the track in x; update() pulls the player back when |x| exceeds 11.
	 */
	private byte stripeHalfWidth;
	private MatrixNode dust;
	private MatrixNode skybox;
	/**
	 * Z gap from the previous fence for each spawn; a 0 puts two fences at one z, e.g. entries 9
	 * and 10 give fences at x 10 and x -10 side by side.
	 */
	private float[] fenceSpacings;
	/**
	 * Cleared once fenceSpawned passes the table end or fenceLimit; set again by advanceStage()
	 * and restart().
	 */
	private boolean fencesActive;
	private float[] treeSpacings;
	private MatrixNode[] gates;
	/**
	 * Pool of seven pickups; each one collected adds 3 power.
	 */
	private MatrixNode[] orbs;
	/**
	 * Orb x and z gap per spawn, both indexed by orbSpawned (20 entries each).
	 */
	private float[] orbOffsets;
	private float[] orbSpacings;
	private boolean orbsActive;
	/**
	 * Alternates as advanceStage() passes each step of a phase, so each placement block runs once.
	 */
	private boolean stageReady;
	/**
	 * fenceSpawned and orbSpawned are the next table index to use; fenceLimit and orbLimit are the
	 * last index allowed in the current stretch.
	 */
	private byte fenceSpawned;
	private byte fenceLimit;
	private byte orbSpawned;
	private byte orbLimit;
	/**
	 * Z of the last piece in the pool, saved when the cursor wraps; slot 0 is placed relative to
	 * it instead of to a neighbour.
	 */
	private float lastFenceZ;
	private float lastOrbZ;
	private byte fenceCursor;
	/**
	 * One damage per fence contact; it is shared by the player's and the engaged rider's fence
	 * checks.
	 */
	private boolean hitPending;
	/**
	 * Z of the fence the player last hit; a fence at a different z arms hitPending again.
	 */
	private float lastHitFence;
	private boolean victoryPending;
	private MatrixNode[] bushes;
	private MatrixNode[] rocks;
	private float[] bushSpacings;
	private float[] rockSpacings;
	/**
	 * Cleared when a fence lies up to 70 units ahead; only reset to true when no rider is engaged,
	 * and it steers the camera.
	 */
	private boolean routeClear;
	private float lastRiderHitFence;
	private MatrixNode trail;
	/**
	 * False during the intro shot; becomes true once the player passes z -50.
	 */
	private boolean chaseStarted;
	/**
	 * While set, gates[gateIndex] plays its hit animation up to frame 700.
	 */
	private boolean gateHit;
	private byte gateIndex;
	private byte trackCursor;
	private byte treeCursor;
	private byte orbCursor;
	private byte bushCursor;
	private byte rockCursor;
	/**
	 * Count of fences placed in the current pass of the pool; advanceStage() uses fenceTotal - 1
	 * to find the newest fence.
	 */
	private byte fenceTotal;
	/**
	 * Camera distance and lean are eased each frame by small steps and clamped; cameraPhase feeds
	 * a small vertical bob.
	 */
	private float cameraDistance;
	private float cameraPhase;
	private Vector3 cameraLean;
	private int[] screenPos;

	/**
	 * Construction order matters: the player's horse must exist before vehicle.initialize(), and
	 * the riders before RiderController. Texture swaps and sword attachment only log their
	 * exceptions, so the stage still builds if an image is missing.
	 */
	public RunScene(PlayerVehicle playerVehicle) {
		riders = null;
		enemyTracker = null;
		playerHorse = null;
		riderHorses = null;
		trackSegments = null;
		trees = null;
		fences = null;
		fenceOffsets = null;
		stripeHalfWidth = 11;
		dust = null;
		skybox = null;
		fenceSpacings = null;
		fencesActive = true;
		treeSpacings = null;
		gates = null;
		orbOffsets = null;
		orbSpacings = null;
		orbsActive = true;
		fenceCursor = 0;
		hitPending = true;
		victoryPending = true;
		bushes = null;
		rocks = null;
		bushSpacings = null;
		rockSpacings = null;
		routeClear = true;
		trackCursor = 0;
		treeCursor = 0;
		orbCursor = 0;
		bushCursor = 0;
		rockCursor = 0;
		cameraDistance = 30F;
		cameraPhase = 0.0F;
		cameraLean = new Vector3();
		vehicle = playerVehicle;
		trail = new MatrixNode(ModelLoader.load("/dust particals01.m3g"));
		skybox = new MatrixNode(NodeCache.getNode(42));
		dust = new MatrixNode(NodeCache.getNode(33));
		// Effect sprites are parked at (500, 500, 500), far off the track, until something moves
		// them next to a fighter.
		strikeEffect = new MatrixNode(NodeCache.getNode(16));
		strikeEffect.setScale(2.0F, 2.0F, 2.0F);
		strikeEffect.setPosition(500F, 500F, 500F);
		breakFlag = 12;
		try
		{
			// The sword mesh is rotated -90 degrees about x and offset, then a duplicate is added
			// under the vehicle's node with user ID 1, which Object3D.find() looks up.
			MatrixNode sword = new MatrixNode(NodeCache.getNode(2));
			((Mesh)sword.node).setOrientation(-90F, 1.0F, 0.0F, 0.0F);
			((Mesh)sword.node).setTranslation(0.300F,0,-0.300F);
			((Group)vehicle.node.find(1)).addChild((Mesh)sword.node.duplicate());
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("Exception  sw ")).append(exception).toString());
		}
		// matrix and vehicle.matrix are the same array from here on; x -4 is the starting lane.
		matrix = vehicle.matrix;
		matrix[3] = -4F;
		try
		{
			// Changes the image of the Texture2D already in the rider's first mesh, so anything
			// sharing that texture object changes too.
			Image2D riderImage = new Image2D(Image2D.RGB, Image.createImage("/AlexiaTxt.png"));
			Texture2D riderTexture = ((Mesh)((Group)vehicle.node).getChild(0)).getAppearance(0).getTexture(0);
			riderTexture.setImage(riderImage);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("AlexiaH texture load     ")).append(exception).toString());
		}
		try
		{
			MatrixNode swordEffect = new MatrixNode(NodeCache.getNode(39));
			((Group)vehicle.node.find(1)).addChild((Mesh)swordEffect.node.duplicate());
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("Exception  swe ")).append(exception).toString());
		}
		// The beacon waits below ground at y -50 until recycleScenery() places it at orb spawn 12.
		beaconSprite = new MatrixNode(NodeCache.getNode(20));
		beaconSprite.setPosition(0.0F, -50F, 200F);
		beaconSprite.setScale(1.2F, 1.2F, 1.2F);
		// Both riders start far away at x -5000, z 1000; advanceStage() and respawnEnemy() place
		// them on the track.
		riders = new Hero[2];
		riders[0] = new Hero(NodeCache.getNode(35));
		riders[0].matrix[11] = 1000F;
		riders[0].matrix[3] = -5000F;
		riders[1] = new Hero(riders[0].node);
		riders[1].matrix[11] = 1000F;
		riders[1].matrix[3] = -5000F;
		enemyTracker = new RiderController(vehicle, riders);
		playerHorse = new Actor(NodeCache.getNode(38));
		try
		{
			// The white texture is set into the cached horse model itself; the enemy horse below
			// copies its appearance first, so the brown image does not reach the player's horse.
			Image2D whiteImage = new Image2D(Image2D.RGB, Image.createImage("/Level3/WhiteHorse.png"));
			((Mesh)((Group)playerHorse.node).getChild(0)).getAppearance(0).getTexture(0).setImage(whiteImage);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("Brown horse   ")).append(exception).toString());
		}
		vehicle.initialize(playerHorse);
		playerHorse.matrix[3] = -2F;
		// Range 0 (frames 0-500) is the ride loop and range 1 (601-1200) is used while
		// vehicle.active; update() switches between them.
		playerHorse.sequences = (new int[][] {
			{
				0, 500, 0, 0
			}, {
				601, 1200, 0, 0
			}
		});
		playerHorse.setSequence((byte)0);
		playerHorse.frame = 200;
		riderHorses = new Actor[2];
		riderHorses[0] = new Actor((Node)NodeCache.getNode(38).duplicate());
		try
		{
			Image2D brownImage = new Image2D(Image2D.RGB, Image.createImage("/Level3/BrownHorse.png"));
			Texture2D brownTexture = new Texture2D(brownImage);
			brownTexture.setBlending(Texture2D.FUNC_REPLACE);
			// Duplicating the appearance gives the enemy horse its own texture slot, leaving the
			// node-38 appearance unchanged.
			Appearance brownAppearance = (Appearance)((Object3D) (((Mesh)((Group)riderHorses[0].node).getChild(0)).getAppearance(0))).duplicate();
			brownAppearance.setTexture(0, brownTexture);
			((Mesh)((Group)riderHorses[0].node).getChild(0)).setAppearance(0, brownAppearance);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("Brown horse   ")).append(exception).toString());
		}
		// The second enemy horse shares the first one's node and sequence table, so one brown
		// model serves both.
		riderHorses[1] = new Actor(riderHorses[0].node);
		riderHorses[0].sequences = (new int[][] {
			{
				0, 500, 0, 0
			}
		});
		riderHorses[1].sequences = riderHorses[0].sequences;
		riderHorses[0].setSequence((byte)0);
		riderHorses[1].setSequence((byte)0);
		trackSegments = new MatrixNode[3];
		// tileZ is decremented before use, so tiles land at z 0, -149 and -298, each 2 units below
		// ground.
		int tileZ = 149;
		for(int k = 0; k < 3; k++)
		{
			trackSegments[k] = new MatrixNode(NodeCache.getNode(41));
			float[] tileMatrix = trackSegments[k].matrix;
			tileZ -= 149;
			tileMatrix[11] = tileZ;
			trackSegments[k].matrix[7] = -2.0F;
		}

		MatrixNode gateModel = new MatrixNode(NodeCache.getNode(36));
		gates = new MatrixNode[2];
		for(int i = 0; i < 2; i++)
		{
			// Each gate is a duplicate, so the two can animate independently; both wait at x -5000
			// until placed.
			gates[i] = new MatrixNode((Node)gateModel.node.duplicate());
			gates[i].setPosition(-5000F, 0.0F, 0.0F);
			gates[i].setScale(1.5F, 1.0F, 1.5F);
		}

		// Rocks alternate sides, even ones at x -24 and odd ones at x 24 turned 180 degrees; each
		// gets a start z picked at random from these four values.
		rockSpacings = (new float[] {
			400F, 350F, 60F, 20F
		});
		rocks = new MatrixNode[4];
		for(int i = 0; i < rocks.length; i++)
		{
			if(i % 2 == 0)
			{
				rocks[i] = new MatrixNode(NodeCache.getNode(45));
				rocks[i].matrix[3] = -24F;
			} else
			{
				rocks[i] = new MatrixNode(NodeCache.getNode(45));
				rocks[i].matrix[3] = 24.0F;
				rocks[i].rotate(180.0F, 0.0F, -1.0F, 0.0F);
			}
			rocks[i].matrix[11] = rockSpacings[MainCanvas.random.nextInt(4)];
		}

		bushSpacings = (new float[] {
			50F, 170F, 80F, 30F
		});
		bushes = new MatrixNode[4];
		for(int i = 0; i < bushes.length; i++)
		{
			if(i % 2 == 0)
			{
				bushes[i] = new MatrixNode(NodeCache.getNode(44));
				bushes[i].matrix[3] = -20F;
			} else
			{
				bushes[i] = new MatrixNode(NodeCache.getNode(44));
				bushes[i].matrix[3] = 20.0F;
				bushes[i].rotate(180.0F, 0.0F, -1.0F, 0.0F);
			}
			bushes[i].setScale(2.0F, 2.0F, 2.0F);
			bushes[i].matrix[11] = bushSpacings[MainCanvas.random.nextInt(4)];
		}

		// Orbs start parked at x -3000; the second loop sets scale 3 and height 3 for all seven.
		orbs = new MatrixNode[7];
		for(int i = 0; i < 7; i++)
		{
			orbs[i] = new MatrixNode(NodeCache.getNode(18));
			orbs[i].setElement(3, -3000F);
		}

		for(int i = 0; i < 7; i++)
		{
			orbs[i].setScale(3.0F, 3.0F, 3.0F);
			orbs[i].setElement(7, 3.0F);
		}

		orbOffsets = (new float[] {
			0.0F, -8F, 6F, 10F, 7F, -7F, 7F, -7F, 7F, -7F, 7F, -7F, 0.0F, 0.0F, -7F, 7F, 
			-7F, 7F, -7F, 7F
		});
		orbSpacings = (new float[] {
			40F, 80F, 80F, 240F, 35F, 110F, 410F, 70F, 170F, 100F, 200F, 80F, 400F, 80F, 80F, 80F, 
			840F, 250F, 380F, 40F
		});
		// Lays out the first six orbs for the opening stretch: z -240, -320, -400, -640, -675,
		// -785, with x 0, -8, 6, 10, 7, -7; orb 6 stays parked.
		for(int i = 0; i < 6; i++)
		{
			orbs[i].matrix[3] = orbOffsets[i];
			if(i == 0)
			{
				orbs[i].matrix[11] = (-200F - orbSpacings[i]);
			} else
			{
				orbs[i].matrix[11] = orbs[i - 1].matrix[11] - orbSpacings[i];
			}
		}

		fences = new MatrixNode[10];
		fenceOffsets = (new float[] {
			8F, -8F, 8F, -8F, -8F, -8F, 8F, -8F, 8F, 10F, -10F, -8F, 8F, -10F, 10F, -8F, 
			8F, -8F, 8F, -8F, 8F, -10F, 10F, -10F, 10F, -10F, 10F, 8F, -8F, 8F, -8F, -10F, 
			10F
		});
		fenceSpacings = (new float[] {
			70F, 70F, 70F, 150F, 300F, 80F, 60F, 80F, 80F, 200F, 0.0F, 30F, 30F, 30F, 0.0F, 180F, 
			30F, 30F, 40F, 30F, 30F, 200F, 0.0F, 40F, 0.0F, 40F, 0.0F, 700F, 250F, 250F, 250F, 300F, 
			0.0F
		});
		for(int i = 0; i < 10; i++)
		{
			fences[i] = new MatrixNode(NodeCache.getNode(37));
			fences[i].setElement(3, -3000F);
		}

		// First four fences: fence 0 at (int)(-500 - 70) = -570, then -640, -710 and -860,
		// alternating x 8 and -8; the other six stay parked at x -3000.
		for(int i = 0; i < 4; i++)
		{
			fences[i].matrix[3] = fenceOffsets[i];
			if(i == 0)
			{
				fences[0].matrix[11] = (int)(-500F - fenceSpacings[0]);
			} else
			{
				fences[i].matrix[11] = fences[i - 1].matrix[11] - fenceSpacings[i];
			}
		}

		// Trees stand at x ±28; odd ones are turned 100 degrees so both rows face the track.
		treeSpacings = (new float[] {
			100F, 120F, 160F, 20F
		});
		trees = new MatrixNode[4];
		for(int i = 0; i < trees.length; i++)
		{
			if(i % 2 == 0)
			{
				trees[i] = new MatrixNode(NodeCache.getNode(43));
				trees[i].matrix[3] = -28F;
			} else
			{
				trees[i] = new MatrixNode(NodeCache.getNode(43));
				trees[i].matrix[3] = 28F;
				trees[i].rotate(100F, 0.0F, -1F, 0.0F);
			}
			trees[i].matrix[11] = treeSpacings[MainCanvas.random.nextInt(4)];
		}

		// Starts equal to fence 0's z, but hitPending starts true, so touching fence 0 still costs
		// health once.
		lastHitFence = fences[0].matrix[11];
		pulseSprite = new MatrixNode(NodeCache.getNode(17));
		pulseSprite.setScale(2.0F, 2.0F, 2.0F);
		pulseSprite.setPosition(500F, 500F, 500F);
	}

	/**
	 * Per-frame step. The order is clamp time, run the horse and gate-jump state, then win and
	 * lose checks, move, recycle and collide. After that come stage steps, riders, pickups, camera
	 * and effects.
	 */
	public final void update()
	{
		// Clamps the shared GameState.frameDelta, so every later reader this frame sees at most
		// 100 ms.
		if(GameState.frameDelta > 100)
		{
			GameState.frameDelta = 100;
		}
		if(!playerHorse.playing && !vehicle.active)
		{
			playerHorse.setSequence((byte)0);
		} else
		if(vehicle.active)
		{
			// During the first part of the jump, time runs at 30%: a 50 ms frame becomes 15 ms for
			// everything below.
			if(playerHorse.frame < 900)
			{
				GameState.frameDelta = (int)((float)GameState.frameDelta * 0.3F);
			}
			if(playerHorse.sequenceIndex == 0)
			{
				playerHorse.setSequence((byte)1);
			}
			// When the jump animation ends, the vehicle leaves the active state, the horse goes
			// back to its ride loop and the screen filter is turned off.
			if(!playerHorse.playing)
			{
				vehicle.active = false;
				playerHorse.setSequence((byte)0);
				PlayScreen.drawFilter = false;
			}
		}
		// Local copy used for animation and movement; clamped again as a guard.
		int delta = GameState.frameDelta;
		if(delta > 100)
		{
			delta = 100;
		}
		// The beacon works only after 6 defeats and orb spawn 16. A squared xz distance under 6
		// (about 2.4 units) picks it up and resets health to 59. Under 20000 (about 141 units) it
		// loops its animation over 0-1000 ms.
		if(defeatedCount == 6 && orbSpawned > 15 && PlayScreen.playerHealth > 0)
		{
			float distSq;
			if((distSq = (beaconSprite.matrix[3] - matrix[3]) * (beaconSprite.matrix[3] - matrix[3]) + (beaconSprite.matrix[11] - matrix[11]) * (beaconSprite.matrix[11] - matrix[11])) < 6.0F)
			{
				beaconSprite.setPosition(0.0F, -50F, 200F);
				PlayScreen.playerHealth = 59;
				pulseActive = true;
			}
			if(distSq < 20000.0F)
			{
				beaconSprite.counter += GameState.frameDelta;
				if(beaconSprite.counter > 1000)
				{
					beaconSprite.counter = 0;
				}
				beaconSprite.node.animate(beaconSprite.counter);
			}
		}
		// After 12 defeats, once the player is more than 75 units past gate 1, the victory
		// sequence 7 starts once; victoryPending then stops it from starting again.
		if(defeatedCount == 12 && victoryPending && matrix[11] < gates[1].matrix[11] - 75F && PlayScreen.playerHealth > 0)
		{
			if(GameState.ui.soundState == 1)
			{
				PlayScreen.handleEvent(12);
			}
			vehicle.setSequence((byte)7);
			victoryPending = false;
		}
		// At 100 units past gate 1, which comes after the 75-unit step above, play stops. A first
		// completion opens the win dialogue once (guarded by levelWon); later completions set the
		// exit to the map instead.
		if(defeatedCount == 12 && !victoryPending && gates[1].matrix[11] - 100F > matrix[11])
		{
			ActorController.controlsEnabled = false;
			vehicle.locked = true;
			matrix[3] = -4F;
			active = false;
			if(GameState.ui.gameCompleted < 1)
			{
				if(!GameState.ui.levelWon)
				{
					GameState.ui.inputLocked = false;
					GameState.ui.levelWon = true;
					GameState.ui.ready = false;
					GameState.ui.dialogueText = 0;
					GameState.ui.dialogueEnd = 0;
					GameState.ui.speakerIndex = 0;
				}
			} else
			{
				GameState.ui.exitCode = 2;
				GameState.ui.mapLevel = 0;
			}
		}
		// The dust trail loops its animation over 0-500 ms.
		trail.counter += delta;
		if(trail.counter > 500)
		{
			trail.counter = 0;
		}
		trail.node.animate(trail.counter);
		playerHorse.advanceFrame(delta);
		vehicle.updateKart();
		// The trail is placed 3.5 units toward -z, the direction of travel, and stays where it was
		// while the vehicle is active.
		if(!vehicle.active)
		{
			trail.setPosition(matrix[3], matrix[7], matrix[11] - 3.5F);
		}
		// Forward motion: z decreases by the vehicle's step each frame.
		matrix[11] -= vehicle.frameStep;
		// The sequenceIndex test keeps the fall sequence from restarting every frame once health
		// reaches 0.
		if(PlayScreen.playerHealth <= 0 && vehicle.sequenceIndex != 10)
		{
			vehicle.setSequence((byte)10);
			ActorController.controlsEnabled = false;
		}
		if(vehicle.sequenceIndex == 10)
		{
			// Game over comes 10000 ms of fall time after sequence 10 starts; restart() seeds
			// fallTime at 8461, which leaves about 1539 ms.
			vehicle.fallTime += (float)GameState.frameDelta;
			if(vehicle.fallTime > 10000F)
			{
				vehicle.fallTime = 0.0F;
				PlayScreen.gameOver = true;
				active = false;
				ActorController.controlsEnabled = false;
				if(GameState.ui.gameOverImage == null)
				{
					GameState.ui.assetState = 5;
					GameState.ui.loadStageAssets();
				}
			}
		}
		vehicle.advanceAndAnimate(delta);
		skybox.matrix[11] = matrix[11];
		// Recycles scenery before the bounds and collision checks, so those checks see this
		// frame's piece positions.
		recycleScenery();
		RunScene self=this;
		// keep the rider inside the track
		if(matrix[3] > self.stripeHalfWidth || matrix[3] < -self.stripeHalfWidth)
		{
			self.matrix[3] = self.vehicle.savedX;
		}
		// The labeled block lets a successful gate jump skip the remaining checks this frame,
		// including the gate-miss loop and the gate animation step.
		collision: {
		if(PlayScreen.playerHealth > 0)
		{
			float tolerance =4F;
			for(int i = 0; i < self.riders.length; i++)
			{
				// Each pair of one-sided tests means |dx| <= 4 and |dz| <= tolerance + 4 = 8; an
				// overlap restores the saved x, which blocks sideways pushing but not forward
				// motion.
				if((self.matrix[3] <= self.riders[i].matrix[3] || self.matrix[3] - self.riders[i].matrix[3] <= 4F) && (self.matrix[3] >= self.riders[i].matrix[3] || self.riders[i].matrix[3] - self.matrix[3] <= 4F) && (self.matrix[11] <= self.riders[i].matrix[11] || self.matrix[11] - self.riders[i].matrix[11] <= tolerance+4F) && (self.matrix[11] >= self.riders[i].matrix[11] || self.riders[i].matrix[11] - self.matrix[11] <= tolerance+4F))
				{
					self.matrix[3] = self.vehicle.savedX;
				}
			}

			int index = 0;
			while(index < self.fences.length) 
			{
			// A fence from 0 to 70 units ahead (smaller z) marks the route as not clear.
			if(self.fences[index].matrix[11] < self.matrix[11] && self.fences[index].matrix[11] - self.matrix[11] <= 0.0F && self.fences[index].matrix[11] - self.matrix[11] >= -70F)
			{
				self.routeClear = false;
			}
			// Contact box with a fence ahead: |dx| <= 9 and |dz| <= 4; the loop breaks at the
			// first fence hit.
			if((self.fences[index].matrix[11] < self.matrix[11]) && (self.matrix[3] <= self.fences[index].matrix[3] || self.matrix[3] - self.fences[index].matrix[3] <= 9F) && (self.matrix[3] >= self.fences[index].matrix[3] || self.fences[index].matrix[3] - self.matrix[3] <= 9F) && (self.matrix[11] <= self.fences[index].matrix[11] || self.matrix[11] - self.fences[index].matrix[11] <= 4F) && (self.matrix[11] >= self.fences[index].matrix[11] || self.fences[index].matrix[11] - self.matrix[11] <= 4F))
			{
				if(self.fences[index].matrix[11] + 70F > self.matrix[11])
				{
					self.routeClear = false;
				}
				if(self.lastHitFence != self.fences[index].matrix[11])
				{
					self.lastHitFence = self.fences[index].matrix[11];
					self.hitPending = true;
				}
				// Costs 3 health once per fence, buzzes if vibration is on, and plays the hit
				// sequence 9.
				if(self.hitPending && PlayScreen.playerHealth > 0)
				{
					PlayScreen.playerHealth -= 3;
					if(GameState.ui.vibrationState == 1)
					{
						MainMIDlet.vibrationOn = true;
						MainMIDlet.vibrate();
					}
					self.hitPending = false;
					self.vehicle.effectActive = true;
					self.vehicle.setSequence((byte)9);
				}
				break;
			}
			++index;
			continue;
			
			}
			// Only the engaged rider is tested, with the same box. Each new fence costs it 10
			// health, so a rider at 30 health falls after three fences: 30, 20, 10, 0.
			if((self.riders[0].enabled || self.riders[1].enabled) && self.enemyTracker.targetIndex != -1)
			{
				for(int idx = 0; idx < self.fences.length; idx++)
				{
					if(self.fences[idx].matrix[11] < self.riders[self.enemyTracker.targetIndex].matrix[11] && (self.riders[self.enemyTracker.targetIndex].matrix[3] <= self.fences[idx].matrix[3] || self.riders[self.enemyTracker.targetIndex].matrix[3] - self.fences[idx].matrix[3] <= 9F) && (self.riders[self.enemyTracker.targetIndex].matrix[3] >= self.fences[idx].matrix[3] || self.fences[idx].matrix[3] - self.riders[self.enemyTracker.targetIndex].matrix[3] <= 9F) && (self.riders[self.enemyTracker.targetIndex].matrix[11] <= self.fences[idx].matrix[11] || self.riders[self.enemyTracker.targetIndex].matrix[11] - self.fences[idx].matrix[11] <= 4F) && (self.riders[self.enemyTracker.targetIndex].matrix[11] >= self.fences[idx].matrix[11] || self.fences[idx].matrix[11] - self.riders[self.enemyTracker.targetIndex].matrix[11] <= 4F))
					{
						if(self.lastRiderHitFence != self.fences[idx].matrix[11])
						{
							self.lastRiderHitFence = self.fences[idx].matrix[11];
							self.hitPending = true;
						}
						if(self.hitPending)
						{
							self.riders[self.enemyTracker.targetIndex].health -= 10;
							self.hitPending = false;
							self.riders[self.enemyTracker.targetIndex].effectActive = true;
							self.riders[self.enemyTracker.targetIndex].setSequence((byte)4);
							// On the killing hit, the other rider is locked and the fallen one
							// plays sequence 5 with phase 2. lastIndex keeps the fallen rider's
							// index for moveMarker(), and targetIndex is then set to 3.
							if(self.riders[self.enemyTracker.targetIndex].health <= 0 && self.riders[self.enemyTracker.targetIndex].sequenceIndex != 5)
							{
								if(self.enemyTracker.targetIndex == 0)
								{
									self.riders[1].locked = true;
								} else
								{
									self.riders[0].locked = true;
								}
								self.riders[self.enemyTracker.targetIndex].setSequence((byte)5);
								self.riders[self.enemyTracker.targetIndex].phase = 2;
								self.enemyTracker.lastIndex = self.enemyTracker.targetIndex;
								self.enemyTracker.targetIndex = 3;
							}
						}
						break;
					}
				}

			}
			// Gates are only live after exactly 6 or 12 defeats.
			if(self.defeatedCount == 6 || self.defeatedCount == 12)
			{
				// Shows the press prompt while the player is between 20 and 100 units before gate
				// 0, and only after 6 defeats.
				if(self.defeatedCount == 6 && self.vehicle.matrix[11] < self.gates[0].matrix[11] + 100.0F && self.vehicle.matrix[11] > self.gates[0].matrix[11] + 20.0F)
				{
					self.vehicle.controlsVisible = true;
				}
				// The jump window is 4 to 10 units before the gate and needs three presses or all
				// three flags. It starts sequence 8, clears the inputs and hides the prompt.
				if(self.vehicle.matrix[11] < self.gates[0].matrix[11] + 10F && self.vehicle.matrix[11] > self.gates[0].matrix[11] + 4F && (self.vehicle.pressFrames >= 3 || self.vehicle.leftPressed && self.vehicle.centerPressed && self.vehicle.rightPressed))
				{
					self.vehicle.active = true;
					self.vehicle.nextSequence = 8;
					self.vehicle.setSequence(self.vehicle.nextSequence);
					self.vehicle.pressFrames = 0;
					self.vehicle.leftPressed = false;
					self.vehicle.centerPressed = false;
					self.vehicle.rightPressed = false;
					self.vehicle.controlsVisible = false;
					PlayScreen.drawFilter = true;
					break collision;
				}
				// The prompt for gate 1 has a narrower window, 20 to 50 units before it.
				if((self.defeatedCount == 6 || self.defeatedCount == 12) && self.vehicle.matrix[11] < self.gates[1].matrix[11] + 50.0F && self.vehicle.matrix[11] > self.gates[1].matrix[11] + 20.0F)
				{
					self.vehicle.controlsVisible = true;
				}
				if(self.vehicle.matrix[11] < self.gates[1].matrix[11] + 10F && self.vehicle.matrix[11] > self.gates[1].matrix[11] + 4F && (self.vehicle.pressFrames >= 3 || self.vehicle.leftPressed && self.vehicle.centerPressed && self.vehicle.rightPressed))
				{
					self.vehicle.active = true;
					self.vehicle.nextSequence = 8;
					self.vehicle.setSequence(self.vehicle.nextSequence);
					self.vehicle.pressFrames = 0;
					self.vehicle.leftPressed = false;
					self.vehicle.centerPressed = false;
					self.vehicle.rightPressed = false;
					self.vehicle.controlsVisible = false;
					PlayScreen.drawFilter = true;
					break collision;
				}
				// Being within 10 units before a gate without an active jump hides the prompt,
				// costs 3 health and starts the gate animation; this runs on each frame the
				// condition holds.
				for(byte side = 0; side < 2; side++)
				{
					float gap;
					if((gap = self.matrix[11] - self.gates[side].matrix[11]) > 0.0F && gap < 10F && !self.vehicle.active)
					{
						self.vehicle.controlsVisible = false;
						self.vehicle.pressFrames = 0;
						self.vehicle.leftPressed = false;
						self.vehicle.centerPressed = false;
						self.vehicle.rightPressed = false;
						self.gateIndex = side;
						if(PlayScreen.playerHealth > 0)
						{
							PlayScreen.playerHealth -= 3;
							if(GameState.ui.vibrationState == 1)
							{
								MainMIDlet.vibrationOn = true;
								MainMIDlet.vibrate();
							}
							self.vehicle.setSequence((byte)9);
						}
						self.gateHit = true;
					}
				}

			}
		}
		// Plays the hit gate's animation up to 700 ms and holds it there.
		if(self.gateHit)
		{
			self.gates[self.gateIndex].counter += GameState.frameDelta;
			if(self.gates[self.gateIndex].counter > 700)
			{
				self.gates[self.gateIndex].counter = 700;
				self.gateHit = false;
			}
			self.gates[self.gateIndex].node.animate(self.gates[self.gateIndex].counter);
		}
		}
		// Runs after the collision pass, so phase changes use this frame's final player position.
		advanceStage();
		enemyTracker.update();
		if(enemyTracker.targetIndex != -1)
		{
			// The flag is set only when the player's z exactly equals the engaged rider's z, and
			// cleared when no rider is engaged.
			if(vehicle.matrix[11] == riders[enemyTracker.targetIndex].matrix[11])
			{
				vehicle.respawnReady = true;
			}
		} else
		{
			vehicle.respawnReady = false;
		}
		for(int i = 0; i < riders.length; i++)
		{
			if(riders[i].enabled)
			{
				riders[i].update();
				riders[i].advanceAndAnimate(delta);
				// The horse animation runs at 1.3 times the frame time. While its rider is ready
				// the horse is pinned to the rider; otherwise it drifts 0.02 units per ms toward
				// -z, e.g. 1 unit for a 50 ms frame.
				if(!riderHorses[i].playing)
				{
					riderHorses[i].setSequence((byte)0);
				}
				riderHorses[i].advanceFrame(delta * 1.3F);
				if(riders[i].ready)
				{
					riderHorses[i].matrix[3] = riders[i].matrix[3];
					riderHorses[i].matrix[11] = riders[i].matrix[11];
				} else
				{
					riderHorses[i].matrix[11] -= (float)delta * 0.02F;
				}
			} else
			if(riders[i].active)
			{
				riders[i].active = false;
				respawnEnemy(i);
			}
		}

		for(int i = 0; i < 7; i++)
		{
			float pickupDistSq;
			// A squared xz distance under 5 collects the orb. It moves to x 500 but keeps its z,
			// so recycleScenery() still reuses its slot in order.
			if((pickupDistSq = (orbs[i].getX() - matrix[3]) * (orbs[i].getX() - matrix[3]) + (orbs[i].getZ() - matrix[11]) * (orbs[i].getZ() - matrix[11])) < 5F && PlayScreen.playerHealth > 0)
			{
				orbs[i].setPosition(500.0F, 3F, orbs[i].getZ());
				PlayScreen.power += 3;
				pulseActive = true;
			}
		}

		playerHorse.matrix[3] = matrix[3];
		playerHorse.matrix[11] = matrix[11];
		dust.matrix[3] = matrix[3];
		dust.matrix[11] = matrix[11];
		dust.counter += delta;
		if(dust.counter > 500)
		{
			dust.counter = 0;
		}
		dust.node.animate(dust.counter);
		// routeClear is only set true again here, so once a fence is seen it stays false until no
		// rider is engaged.
		if(enemyTracker.targetIndex == -1)
		{
			routeClear = true;
		}
		// Chase camera: the lean and distance are eased and clamped, then the camera is placed
		// from the player's position and the camera's own current z axis (elements 2, 6, 10).
		if(chaseStarted)
		{

			RunScene _self=this;
			Vector3 lean = _self.cameraLean;
			_self.cameraPhase += 0.7F;
			// During a gate jump the camera swings to the side.
			if(_self.vehicle.active)
			{
				lean.x = 1.0F;
				lean.z = 0.0F;
			} else
			if(_self.enemyTracker.targetIndex != -1 && _self.routeClear)
			{
				lean.y += 0.01F;
				if(lean.y > 0.7F)
				{
					lean.y = 0.7F;
				}
				if(_self.riders[_self.enemyTracker.targetIndex].matrix[3] < _self.matrix[3])
				{
					lean.x = 1.0F;
				} else
				{
					lean.x = -1F;
				}
				lean.z = -0.85F;
				_self.cameraDistance -= 0.5F;
				if(_self.cameraDistance < 15F)
				{
					_self.cameraDistance = 15F;
				}
			} else
			if(_self.defeatedCount == 12 && !(_self.matrix[11] > _self.gates[1].matrix[11] - 75F) || PlayScreen.playerHealth <= 0)
			{
				if(_self.defeatedCount == 12 && _self.matrix[11] < _self.gates[1].matrix[11] - 75F || PlayScreen.playerHealth <= 0)
				{
					lean.y += 0.01F;
					if(lean.y > 0.7F)
					{
						lean.y = 0.7F;
					}
					lean.x = -0.5F;
					lean.z = -0.9F;
					_self.cameraDistance -= 0.5F;
					if(_self.cameraDistance < 20F)
					{
						_self.cameraDistance = 20F;
					}
				}
			} else
			{
				lean.x = 0.0F;
				lean.y -= 0.01F;
				if(lean.y < 0.05F)
				{
					lean.y = 0.05F;
				}
				if(lean.y > 0.7F)
				{
					lean.y = 0.7F;
				}
				lean.z = 1.0F;
				_self.cameraDistance += 0.5F;
				if(_self.cameraDistance > 25F)
				{
					_self.cameraDistance = 25F;
				}
			}
			// Reads the camera's matrix from the previous frame, so the view eases toward its
			// target. Example: with axis x 0 and z 1, distance 25, lean x 0 and lean z 1, the
			// camera sits at (x, …, z + 25), 25 units behind the player.
			float cameraX = _self.matrix[3] + GameState.camera.getElement(2) * _self.cameraDistance + (lean.x - GameState.camera.getElement(2)) * 4.5F;
			float cameraZ = _self.matrix[11] + GameState.camera.getElement(10) * _self.cameraDistance + (lean.z - GameState.camera.getElement(10)) * 4.5F;
			float cameraY = 10F + (lean.y - GameState.camera.getElement(6)) * 2.5F + GameState.camera.getElement(6) * _self.cameraDistance + (float)Math.sin(_self.cameraPhase) / 6F;
			GameState.camera.setPosition(cameraX, cameraY, cameraZ);
			// Aims the camera at the player at height 10 with y as up.
			GameState.camera.setViewFrame(GameState.camera.getElement(3), GameState.camera.getElement(7), GameState.camera.getElement(11), _self.matrix[3], 10F, _self.matrix[11], 0.0F, 1.0F, 0.0F);
		} else
		{
			// Intro shot: controls stay off and the camera sits 17 units beside the rider, until
			// the player passes z -50, which is 199 units from the restart position of z 149.
			active = false;
			ActorController.controlsEnabled = false;
			GameState.camera.setPosition(matrix[3] - (matrix[2] + 0.2F) * 17F, 12F, matrix[11] - matrix[10] * 17F);
			GameState.camera.lookAt(matrix[3], matrix[7] + 10F, matrix[11]);
			if(matrix[11] < -50F)
			{
				chaseStarted = true;
				active = true;
				ActorController.controlsEnabled = true;
			}
		}
		// The pickup pulse plays for 800 ms at the player, then is parked and turned off.
		if(pulseActive)
		{
			pulseSprite.setPosition(matrix[3], matrix[7], matrix[11]);
			pulseSprite.counter += GameState.frameDelta;
			if(pulseSprite.counter >= 800)
			{
				pulseSprite.counter = 0;
				pulseSprite.setPosition(500F, 500F, 500F);
				pulseActive = false;
			}
			pulseSprite.node.animate(pulseSprite.counter);
		}
		// Strike effects: mode 1 for the engaged rider, mode 2 for the player; both share one
		// sprite and one counter.
		if(enemyTracker.targetIndex != -1 && riders[enemyTracker.targetIndex].struck)
		{
			moveMarker(riders[enemyTracker.targetIndex], 1);
		}
		if(vehicle.struck)
		{
			moveMarker(vehicle, 2);
		}
	}

	/**
	 * Places the strike sprite at height 7, offset by 1.1 times elements 0 and 10 of the struck
	 * fighter's matrix. The side is chosen by comparing the player's x with the rider's. Mode 1
	 * reads the engaged rider directly, and target is only used to clear its struck flag.
	 */
	private void moveMarker(Actor target, int mode)
	{
		strikeEffect.counter += GameState.frameDelta;
		if(mode == 1)
		{
			if(vehicle.matrix[3] > riders[enemyTracker.targetIndex].matrix[3])
			{
				strikeEffect.setPosition(riders[enemyTracker.targetIndex].matrix[3] - riders[enemyTracker.targetIndex].matrix[0] * 1.1F, 7F, riders[enemyTracker.targetIndex].matrix[11] - riders[enemyTracker.targetIndex].matrix[10] * 1.1F);
			} else
			{
				strikeEffect.setPosition(riders[enemyTracker.targetIndex].matrix[3] + riders[enemyTracker.targetIndex].matrix[0] * 1.1F, 7F, riders[enemyTracker.targetIndex].matrix[11] + riders[enemyTracker.targetIndex].matrix[10] * 1.1F);
			}
		} else
		if(mode == 2)
		{
			// The rider who struck her may have been unhorsed since: then the one engaged last
			if(vehicle.matrix[3] > riders[enemyTracker.targetIndex != -1 ? enemyTracker.targetIndex : enemyTracker.lastIndex].matrix[3])
			{
				strikeEffect.setPosition(matrix[3] + matrix[0] * 1.1F, 7F, matrix[11] + matrix[10] * 1.1F);
			} else
			{
				strikeEffect.setPosition(matrix[3] - matrix[0] * 1.1F, 7F, matrix[11] - matrix[10] * 1.1F);
			}
		}
		// After 150 ms the effect ends: its counter resets, target.struck clears and the sprite is
		// parked at (500, -500, 500).
		if(strikeEffect.counter > 150)
		{
			strikeEffect.counter = 0;
			target.struck = false;
			strikeEffect.setPosition(500F, -500F, 500F);
		}
		strikeEffect.node.animate(strikeEffect.counter);
	}

	// Moves scenery pieces left behind the rider to the front of the track.
	private void recycleScenery()
	{
		// Each kind is a ring with a cursor, and at most one piece per kind moves per frame. A
		// piece passed by its margin (200 here) moves one spacing ahead of the previous slot,
		// wrapping to the last slot for slot 0. Example: tiles at 0, -149, -298 with the player at
		// -201 put tile 0 at -447.
		if(matrix[11] < trackSegments[trackCursor].matrix[11] - 200F)
		{
			if(trackCursor - 1 >= 0)
			{
				trackSegments[trackCursor].matrix[11] = trackSegments[trackCursor - 1].matrix[11] - 149F;
			} else
			{
				trackSegments[trackCursor].matrix[11] = trackSegments[trackSegments.length - 1].matrix[11] - 149F;
			}
			trackCursor++;
			if(trackCursor > trackSegments.length - 1)
			{
				trackCursor = 0;
			}
		}
		// Trees, bushes and rocks use margins of 150, 60 and 100 and a spacing picked at random
		// from their four-value tables.
		if(matrix[11] < trees[treeCursor].matrix[11] - 150F)
		{
			if(treeCursor - 1 >= 0)
			{
				trees[treeCursor].matrix[11] = trees[treeCursor - 1].matrix[11] - treeSpacings[MainCanvas.random.nextInt(4)];
			} else
			{
				trees[treeCursor].matrix[11] = trees[trees.length - 1].matrix[11] - treeSpacings[MainCanvas.random.nextInt(4)];
			}
			treeCursor++;
			if(treeCursor > trees.length - 1)
			{
				treeCursor = 0;
			}
		}
		if(matrix[11] < bushes[bushCursor].matrix[11] - 60F)
		{
			if(bushCursor - 1 >= 0)
			{
				bushes[bushCursor].matrix[11] = bushes[bushCursor - 1].matrix[11] - bushSpacings[MainCanvas.random.nextInt(4)];
			} else
			{
				bushes[bushCursor].matrix[11] = bushes[bushes.length - 1].matrix[11] - bushSpacings[MainCanvas.random.nextInt(4)];
			}
			bushCursor++;
			if(bushCursor > bushes.length - 1)
			{
				bushCursor = 0;
			}
		}
		if(matrix[11] < rocks[rockCursor].matrix[11] - 100F)
		{
			if(rockCursor - 1 >= 0)
			{
				rocks[rockCursor].matrix[11] = rocks[rockCursor - 1].matrix[11] - rockSpacings[MainCanvas.random.nextInt(4)];
			} else
			{
				rocks[rockCursor].matrix[11] = rocks[rocks.length - 1].matrix[11] - rockSpacings[MainCanvas.random.nextInt(4)];
			}
			rockCursor++;
			if(rockCursor > rocks.length - 1)
			{
				rockCursor = 0;
			}
		}
		// Fences and orbs are only laid out while defeatedCount is 6. The table entry is picked by
		// the spawn counter, not by the slot, and slot 0 is placed from lastFenceZ or lastOrbZ.
		if(defeatedCount == 6)
		{
			if(fencesActive && matrix[11] < fences[fenceCursor].matrix[11] - 60F)
			{
				if(fenceCursor - 1 >= 0)
				{
					fences[fenceCursor].matrix[11] = fences[fenceCursor - 1].matrix[11] - fenceSpacings[fenceSpawned];
				} else
				{
					fences[fenceCursor].matrix[11] = lastFenceZ - fenceSpacings[fenceSpawned];
				}
				fences[fenceCursor].matrix[3] = fenceOffsets[fenceSpawned];
				fenceSpawned++;
				fenceCursor++;
				// Stops after the limit entry is used; with fenceSpawned 4 and fenceLimit 26,
				// entries 4 through 26 give 23 fences.
				if(fenceSpawned > fenceOffsets.length - 1 || fenceSpawned > fenceLimit)
				{
					fencesActive = false;
				}
				if(fenceCursor > fences.length - 1)
				{
					fenceCursor = 0;
					lastFenceZ = fences[fences.length - 1].matrix[11];
				}
			}
			if(orbsActive && matrix[11] < orbs[orbCursor].matrix[11] - 30F)
			{
				if(orbCursor - 1 >= 0)
				{
					orbs[orbCursor].matrix[11] = orbs[orbCursor - 1].matrix[11] - orbSpacings[orbSpawned];
				} else
				{
					orbs[orbCursor].matrix[11] = lastOrbZ - orbSpacings[orbSpawned];
				}
				// The beacon is placed 80 units behind the orb made from entry 12, at x -6 and
				// height 4.
				if(orbSpawned == 12)
				{
					beaconSprite.setPosition(-6F, 4F, orbs[orbCursor].matrix[11] + 80F);
				}
				orbs[orbCursor].matrix[3] = orbOffsets[orbSpawned];
				orbSpawned++;
				orbCursor++;
				if(orbSpawned > orbSpacings.length - 1 || orbSpawned > orbLimit)
				{
					orbsActive = false;
				}
				if(orbCursor > orbs.length - 1)
				{
					orbCursor = 0;
					lastOrbZ = orbs[orbs.length - 1].matrix[11];
				}
			}
		}
	}

	/**
	 * Phase steps keyed on defeatedCount, with stageReady flipping at each step so each block runs
	 * once per phase.
	 */
	private void advanceStage()
	{
		// With the cursor at 0 the newest fence counts as slot 9; otherwise it is slot fenceCursor
		// - 1.
		if(fenceCursor == 0)
		{
			fenceTotal = (byte)fences.length;
		} else
		{
			fenceTotal = fenceCursor;
		}
		// Opening: on reaching the first orb, rider 1 is placed 150 units ahead at x 8 and locked.
		if(!stageReady && defeatedCount == 0 && vehicle.matrix[11] <= orbs[0].matrix[11])
		{
			riders[1].matrix[11] = vehicle.matrix[11] - 150F;
			riders[1].matrix[3] = 8F;
			riders[1].locked = true;
			stageReady = true;
		}
		// After the first defeat and past fence 3, rider 0 starts 45 units behind and rider 1 150
		// ahead. The counters are set for the next stretch: fences 4-26 and orbs 6-15.
		if(stageReady && defeatedCount == 1 && vehicle.matrix[11] <= fences[3].matrix[11])
		{
			riders[0].matrix[11] = vehicle.matrix[11] + 45F;
			riders[0].matrix[3] = -8F;
			riders[0].locked = true;
			riders[1].matrix[11] = vehicle.matrix[11] - 150F;
			riders[1].matrix[3] = 8F;
			stageReady = false;
			fenceSpawned = 4;
			fenceLimit = 26;
			orbSpawned = 6;
			orbLimit = 15;
			fenceCursor = 0;
		}
		// After 6 defeats, on reaching the newest fence, the gates go 250 and 400 units beyond it
		// with their animations reset.
		if(!stageReady && defeatedCount == 6 && vehicle.matrix[11] <= fences[fenceTotal - 1].matrix[11])
		{
			gates[0].setPosition(0.0F, 0.0F, fences[fenceTotal - 1].matrix[11] - 250F);
			gates[0].node.animate(0);
			gates[0].counter = 0;
			gates[1].setPosition(0.0F, 0.0F, fences[fenceTotal - 1].matrix[11] - 400F);
			gates[1].node.animate(0);
			gates[1].counter = 0;
			stageReady = true;
		}
		// Past gate 1, both riders come back at full health, and the final stretch uses fences
		// 27-32 and orbs 16-19.
		if(stageReady && defeatedCount == 6 && vehicle.matrix[11] <= gates[1].matrix[11])
		{
			riders[0].matrix[11] = vehicle.matrix[11] + 45F;
			riders[0].matrix[3] = -8F;
			riders[0].locked = true;
			riders[1].matrix[11] = vehicle.matrix[11] - 150F;
			riders[1].matrix[3] = 8F;
			riders[1].locked = false;
			stageReady = false;
			fenceCursor = 0;
			for(int i = 0; i < 2; i++)
			{
				riderHorses[i].matrix[3] = riders[i].matrix[3];
				riderHorses[i].matrix[11] = riders[i].matrix[11];
				riders[i].health = 30;
				riders[i].enabled = true;
				riders[i].ready = true;
				riders[i].active = true;
			}

			fenceSpawned = 27;
			fenceLimit = 32;
			orbSpawned = 16;
			orbLimit = 19;
			fencesActive = true;
			orbsActive = true;
		}
		// After 12 defeats and past fence 5, gate 1 is placed 200 units ahead as the finish gate
		// used by update().
		if(!stageReady && defeatedCount == 12 && matrix[11] < fences[5].matrix[11])
		{
			gates[1].setPosition(0.0F, 0.0F, matrix[11] - 200F);
			gates[1].node.animate(0);
			gates[1].counter = 0;
			stageReady = true;
		}
	}

	/**
	 * Counts one defeat and sets up what that count needs.
	 */
	private void respawnEnemy(int enemyId)
	{
		defeatedCount++;
		// At 6 defeats, the fence and orb rings are anchored 150 units ahead with gate 0 there.
		// Health and power are saved in turnState and turnDir for restart() to restore.
		if(defeatedCount == 6)
		{
			lastFenceZ = vehicle.matrix[11] - 150F;
			lastOrbZ = vehicle.matrix[11] - 150F;
			gates[0].counter = 0;
			gates[0].setPosition(0.0F, 0.0F, lastFenceZ);
			gates[0].node.animate(0);
			if(PlayScreen.playerHealth > 0)
			{
				turnState = PlayScreen.playerHealth;
				turnDir = PlayScreen.power;
			}
		}
		if(defeatedCount == 8)
		{
			// At 8 defeats, gate 1 is moved out of reach.
			gates[1].setPosition(0.0F, 0.0F, -1000000F);
			gates[1].counter = 0;
			gates[1].node.animate(0);
		}
		// Riders only come back after defeats 1-4 and 7-10, so counts 5, 6, 11 and 12 leave the
		// rider down.
		if(defeatedCount < 5 || defeatedCount > 6 && defeatedCount < 11)
		{
			// x is 5.4 minus 0 to 9, giving 5.4 down to -3.6. Even counts place the rider 150
			// units ahead, odd counts 60 units behind; count 3 gives z + 60.
			riders[enemyId].matrix[3] = 5.4F - MainCanvas.random.nextInt(10);
			if(defeatedCount % 2 == 0)
			{
				riders[enemyId].matrix[11] = matrix[11] - 150F;
				riders[enemyId].locked = false;
			} else
			{
				riders[enemyId].matrix[11] = matrix[11] + 60F;
				riders[enemyId].locked = false;
			}
			riderHorses[enemyId].matrix[3] = riders[enemyId].matrix[3];
			riderHorses[enemyId].matrix[11] = riders[enemyId].matrix[11];
			riders[enemyId].health = 30;
			riders[enemyId].enabled = true;
			riders[enemyId].ready = true;
			riders[enemyId].active = true;
		}
	}

	/**
	 * Track, riders, horses and effects are always drawn; scenery is drawn only inside a z window
	 * around the player.
	 */
	protected final void render()
	{
		skybox.render();
		for(int i = 0; i < trackSegments.length; i++)
		{
			trackSegments[i].render();
		}

		for(int i = 0; i < trees.length; i++)
		{
			// Trees are drawn from 60 units behind to 250 ahead; fences and orbs use 45 behind,
			// bushes 65, and rocks 110 behind to 350 ahead.
			if(matrix[11] + 60F > trees[i].matrix[11] && trees[i].matrix[11] > matrix[11] - 250F)
			{
				trees[i].render();
			}
		}

		for(int i = 0; i < riders.length; i++)
		{
			riderHorses[i].render();
			riders[i].render();
		}

		playerHorse.render();
		for(int i = 0; i < fences.length; i++)
		{
			if(matrix[11] + 45F > fences[i].matrix[11] && fences[i].matrix[11] > matrix[11] - 250F)
			{
				fences[i].render();
			}
		}

		for(int i = 0; i < orbs.length; i++)
		{
			if(matrix[11] + 45F > orbs[i].matrix[11] && orbs[i].matrix[11] > matrix[11] - 250F)
			{
				orbs[i].render();
			}
		}

		for(int i = 0; i < bushes.length; i++)
		{
			if(matrix[11] + 65F > bushes[i].matrix[11] && bushes[i].matrix[11] > matrix[11] - 250F)
			{
				bushes[i].render();
			}
		}

		for(int i = 0; i < rocks.length; i++)
		{
			if(matrix[11] + 110F > rocks[i].matrix[11] && rocks[i].matrix[11] > matrix[11] - 350F)
			{
				rocks[i].render();
			}
		}

		beaconSprite.render();
		pulseSprite.render();
		trail.render();
		gates[0].render();
		gates[1].render();

		strikeEffect.render();

		
	}

	/**
	 * Resets shared state, then either rebuilds the opening layout (fewer than 6 defeats) or
	 * resumes from the 6-defeat checkpoint.
	 */
	protected final void restart()
	{
		spawnFlag = true;
		// After a completed game the intro camera is skipped.
		if(GameState.ui.gameCompleted > 0)
		{
			chaseStarted = true;
		} else
		{
			chaseStarted = false;
		}
		vehicle.respawnReady = false;
		PlayScreen.drawFilter = false;
		doneFlag = true;
		// A fall then ends the game about 1539 ms after it starts instead of 10000.
		vehicle.fallTime = 8461F;
		playerHorse.frame = 200;
		orbsActive = true;
		fencesActive = true;
		lastHitFence = 0.0F;
		lastRiderHitFence = 0.0F;
		stageReady = false;
		gateHit = false;
		hitPending = true;
		fenceCursor = 0;
		orbCursor = 0;
		trackCursor = 0;
		treeCursor = 0;
		ActorController.controlsEnabled = true;
		for(int idx = 0; idx < 2; idx++)
		{
			riders[idx].matrix[11] = 1000F;
			riders[idx].matrix[3] = -5000F;
			riders[idx].active = true;
			riders[idx].enabled = true;
			riders[idx].ready = true;
			riderHorses[idx].matrix[3] = riders[idx].matrix[3];
			riderHorses[idx].matrix[11] = riders[idx].matrix[11];
			riders[idx].health = 30;
		}

		// tileZ is decremented first, so tiles go to 298, 149 and 0, around the restart z of 149.
		int tileZ = 447;
		for(int idx = 0; idx < 3; idx++)
		{
			float[] tileMatrix = trackSegments[idx].matrix;
			tileZ -= 149;
			tileMatrix[11] = tileZ;
		}

		for(int idx = 0; idx < trees.length; idx++)
		{
			if(idx % 2 == 0)
			{
				trees[idx].matrix[3] = -34F;
			} else
			{
				trees[idx].matrix[3] = 34F;
				trees[idx].setIdentity();
				trees[idx].rotate(100F, 0.0F, -1F, 0.0F);
			}
			trees[idx].matrix[11] = treeSpacings[MainCanvas.random.nextInt(4)];
		}

		for(int idx = 0; idx < rocks.length; idx++)
		{
			if(idx % 2 == 0)
			{
				rocks[idx].matrix[3] = -40F;
			} else
			{
				rocks[idx].matrix[3] = 40F;
			}
			rocks[idx].matrix[11] = rockSpacings[MainCanvas.random.nextInt(4)];
		}

		for(int idx = 0; idx < bushes.length; idx++)
		{
			if(idx % 2 == 0)
			{
				bushes[idx].matrix[3] = -27F;
			} else
			{
				bushes[idx].matrix[3] = 27F;
				bushes[idx].rotate(180F, 0.0F, -1F, 0.0F);
			}
			bushes[idx].setScale(2.0F, 2.0F, 2.0F);
			bushes[idx].matrix[11] = bushSpacings[MainCanvas.random.nextInt(4)];
		}

		// Full reset: the player goes back to z 149 and all counters start at 0. State is reloaded
		// unless gameCompleted is 1, in which case health and power are set to 59.
		if(defeatedCount < 6)
		{
			vehicle.setPosition(-4F, 0.0F, 149F);
			defeatedCount = 0;
			fenceSpawned = 0;
			fenceLimit = 0;
			orbSpawned = 0;
			orbLimit = 0;
			riders[0].locked = false;
			riders[1].locked = true;
			if(GameState.ui.gameCompleted != 1)
			{
				NodeCache.game.load();
			} else
			{
				PlayScreen.playerHealth = 59;
				PlayScreen.power = 59;
			}
			turnState = 0;
			turnDir = 0;
			// Same opening orb and fence layout as the constructor; the extra orb and fences 4-9
			// are parked.
			for(int idx = 0; idx < 6; idx++)
			{
				orbs[idx].matrix[3] = orbOffsets[idx];
				if(idx == 0)
				{
					orbs[idx].matrix[11] = (-200F - orbSpacings[idx]);
				} else
				{
					orbs[idx].matrix[11] = orbs[idx - 1].matrix[11] - orbSpacings[idx];
				}
			}

			orbs[6].setPosition(-3000F, 3F, 0.0F);
			for(int idx = 0; idx < 4; idx++)
			{
				fences[idx].matrix[3] = fenceOffsets[idx];
				if(idx == 0)
				{
					fences[0].matrix[11] = (int)(-500F - fenceSpacings[0]);
				} else
				{
					fences[idx].matrix[11] = fences[idx - 1].matrix[11] - fenceSpacings[idx];
				}
			}

			for(int idx = 4; idx < 10; idx++)
			{
				fences[idx].setElement(3, -3000F);
				fences[idx].setElement(11, 0.0F);
			}

		}
		gates[1].setPosition(-50000F, 0.0F, 0.0F);
		gates[1].node.animate(0);
		gates[1].counter = 0;
		beaconSprite.setIdentity();
		beaconSprite.setPosition(0.0F, -50F, 200F);
		// Checkpoint: the player restarts at z -200 and every fence and orb moves to z 20, behind
		// the player, so the rings are placed again.
		if(defeatedCount >= 6 && defeatedCount <= 12)
		{
			vehicle.setPosition(-4F, 0.0F, -200F);
			for(int idx = 0; idx < 10; idx++)
			{
				fences[idx].matrix[11] = 20F;
			}

			for(int idx = 0; idx < 7; idx++)
			{
				orbs[idx].matrix[11] = 20F;
			}

			// Setting 5 makes respawnEnemy() raise it to 6, which anchors lastFenceZ and lastOrbZ.
			// recycleScenery() then places a fence and an orb at once, and advanceStage() sees the
			// count 6.
			defeatedCount = 5;
			fencesActive = true;
			orbsActive = true;
			fenceSpawned = 4;
			fenceLimit = 26;
			orbSpawned = 6;
			orbLimit = 15;
			respawnEnemy(0);
			recycleScenery();
			advanceStage();
			stageReady = false;
			// After a death, health and power return to the values saved at the sixth defeat.
			if(PlayScreen.playerHealth <= 0)
			{
				PlayScreen.playerHealth = turnState;
				PlayScreen.power = turnDir;
			}
		}
		gates[0].setPosition(-50000F, 0.0F, 0.0F);
		gates[0].node.animate(0);
		gates[0].counter = 0;
	}

	/**
	 * No per-defeat work here; defeats are counted through respawnEnemy().
	 */
	protected final void onEnemyDefeated(Fighter fighter)
	{
	}

	protected final void handleKey(int keyCode)
	{
	}

	/**
	 * Draws health bars for riders within 20 units, then the three-press gate prompt.
	 */
	protected final void drawHud()
	{
		if(PlayScreen.playerHealth > 0)
		{
			for(int i = 0; i < 2; i++)
			{
				float distance;
				// Distance is truncated to an int before the 20-unit test.
				if((distance = (int)Math.sqrt((matrix[3] - riders[i].matrix[3]) * (matrix[3] - riders[i].matrix[3]) + (matrix[11] - riders[i].matrix[11]) * (matrix[11] - riders[i].matrix[11]))) < 20F)
				{
					float x = riders[i].matrix[3];
					float y = riders[i].matrix[7] + 7F;
					float z = riders[i].matrix[11];
					int halfWidth=MainCanvas.width / 2;
					int halfHeight=MainCanvas.height / 2;
					// project the enemy position to screen coordinates
					Transform projection = new Transform();
					Transform view;
					(view = new Transform(CameraController.transform)).invert();
					GameState.camera.camera.getProjection(projection);
					projection.postMultiply(view);
					float[] point;
					(point = new float[4])[0] = x;
					point[1] = y;
					point[2] = z;
					point[3] = 1.0F;
					projection.transform(point);
					float invW = 1.0F / point[3];
					float ndcX = point[0] * invW;
					float ndcY = point[1] * invW;
					int[] projected;
					(projected = new int[2])[0] = (int)(ndcX * (float)halfWidth + (float)halfWidth);
					projected[1] = (int)((-ndcY) * (float)halfHeight + (float)halfHeight);
					screenPos = projected;
					GameState.screenGraphics.setColor(0);
					// The frame is 31 by 5 pixels; the fill is as wide as the rider's health, 30
					// pixels at full health.
					GameState.screenGraphics.drawRect(screenPos[0] - 21, screenPos[1] - 28, 31, 5);
					// Green only at full health, red after any damage.
					if(riders[i].health == 30)
					{
						GameState.screenGraphics.setColor(65280);
					} else
					{
						GameState.screenGraphics.setColor(0xff0000);
					}
					GameState.screenGraphics.fillRect(screenPos[0] - 20, screenPos[1] - 27, riders[i].health, 4);
				}
			}

		}
		if(vehicle.controlsVisible)
		{
			// The left, centre and right circles light after one, two and three presses, or when
			// that key's flag is set.
			if(vehicle.pressFrames < 1 && !vehicle.leftPressed)
			{
				GameState.screenGraphics.setColor(0xa60016);
			} else
			{
				GameState.screenGraphics.setColor(65280);
			}
			GameState.screenGraphics.fillArc((MainCanvas.width >> 1) - 25, MainCanvas.height - 28, 23, 23, 0, 360);
			if(vehicle.pressFrames < 2 && !vehicle.centerPressed)
			{
				GameState.screenGraphics.setColor(0xa60016);
			} else
			{
				GameState.screenGraphics.setColor(65280);
			}
			GameState.screenGraphics.fillArc((MainCanvas.width >> 1) + 1, MainCanvas.height - 28, 23, 23, 0, 360);
			if(vehicle.pressFrames < 3 && !vehicle.rightPressed)
			{
				GameState.screenGraphics.setColor(0xa60016);
			} else
			{
				GameState.screenGraphics.setColor(65280);
			}
			GameState.screenGraphics.fillArc((MainCanvas.width >> 1) + 27, MainCanvas.height - 28, 23, 23, 0, 360);
			for(int i = -1; i < 2; i++)
			{
				GameState.screenGraphics.setColor(0xd6c073);
				// Outline rings 26 pixels apart match the three filled circles.
				GameState.screenGraphics.drawArc((MainCanvas.width >> 1) + i * 26, MainCanvas.height - 29, 25, 25, 0, 360);
			}

			GameState.font.drawIcon((byte) 9, (MainCanvas.width >> 1) - 26 - GameState.font.measureColorLine(9) + 5, MainCanvas.height - 20);
		}
	}

	/**
	 * These checks return false for every input; this stage uses no grid blocking or
	 * line-of-sight.
	 */
	protected final boolean isPlayerBlocked()
	{
		return false;
	}

	protected final boolean canSee(Fighter fighter)
	{
		return false;
	}

	protected final boolean isWallBetween(int x, int y)
	{
		return false;
	}

	protected final boolean isInBounds(float x, float z)
	{
		return false;
	}

	protected final boolean isBlocked(int x, int y, float range)
	{
		return false;
	}

	/**
	 * Drops every reference and evicts cache ids 1, 33-39 and 41-45, then asks for GC; the stage
	 * cannot update or render after this.
	 */
	protected final void release()
	{
		vehicle = null;
		riders[0] = null;
		riders[1] = null;
		riders = null;
		enemyTracker = null;
		playerHorse = null;
		riderHorses[0] = null;
		riderHorses[1] = null;
		playerHorse = null;
		riderHorses = null;
		for(int i = 0; i < 3; i++)
		{
			trackSegments[i] = null;
		}

		trackSegments = null;
		trackSegments = null;
		for(int i = 0; i < 4; i++)
		{
			trees[i] = null;
		}

		trees = null;
		for(int i = 0; i < 10; i++)
		{
			fences[i] = null;
		}

		fences = null;
		fenceOffsets = null;
		fenceSpacings = null;
		dust = null;
		skybox = null;
		treeSpacings = null;
		for(int i = 0; i < 2; i++)
		{
			gates[i] = null;
		}

		gates = null;
		for(int i = 0; i < 7; i++)
		{
			orbs[i] = null;
		}

		orbOffsets = null;
		orbSpacings = null;
		for(int i = 0; i < 4; i++)
		{
			bushes[i] = null;
			rocks[i] = null;
		}

		bushes = null;
		rocks = null;
		trail = null;
		orbs = null;
		bushes = null;
		rocks = null;
		bushSpacings = null;
		rockSpacings = null;
		trail = null;
		beaconSprite = null;
		matrix = null;
		NodeCache.removeNode(1);
		NodeCache.removeNode(33);
		NodeCache.removeNode(34);
		NodeCache.removeNode(35);
		NodeCache.removeNode(36);
		NodeCache.removeNode(37);
		NodeCache.removeNode(38);
		NodeCache.removeNode(39);
		NodeCache.removeNode(41);
		NodeCache.removeNode(42);
		NodeCache.removeNode(43);
		NodeCache.removeNode(44);
		NodeCache.removeNode(45);
		System.gc();
	}
}
