/*
 * Runs one level on a tile grid of 20 columns by 60 rows, where each cell is 6 world units square,
 * with three fighters that move on section by section, collapsing plank walkways, rolling wheel
 * traps, doors that close behind the player and wall rows that fade when they hide the player. The
 * constructor builds every node and fills the grid. After that, update drives the camera, traps,
 * falling and ending each frame, and isPlayerBlocked runs the tile triggers that rewrite the grid,
 * goals and walkway state as the player moves. onEnemyDefeated counts defeats in guardState, which
 * together with phase and targetState decides where fighters respawn, when walkways open and which
 * section restart rebuilds. isPlayerBlocked stores the player's cell, and isWallBetween and
 * isInBounds read that cell without recomputing it. release nulls the nodes, so no other method
 * may run after it.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;

/**
 * Extends ActorController and reads and writes its shared statics every frame, alongside its own
 * fields: enemies, cameraState, controlsEnabled, freezeFlag and sparklePending.
 */
public final class LevelScene extends ActorController {

	/** 
	 * Wall appearance 
	 */
	private Appearance wallAppearance = null; 
	/** 
	 * Door appearance
	 */
	private Appearance doorAppearance = null; 
	/** 
	 * Composite mode for transparent walls
	 */
	private CompositingMode compositeMode = null;
	
	/**
	 * width of a grid cell
	 */
	private float tileWidth;
	
	/**
	 * depth of a grid cell
	 */
	private float tileHeight;

	/**
	 * Tile ids of the wall sections that fade out when they hide the player
	 */
	private byte[] doorTileIds = null;

	/**
	 * Index into doorTileIds of the faded wall section, or -1
	 */
	private byte highlightedTile;
	
	
	/**
	 * Route points handed to the enemies
	 */
	private float[] pointTable = {10.0F, 140.0F, 20.0F, 140.0F, -44.0F, 115.0F, -25.0F, 115.0F, -37.0F, 125.0F, -25.0F, 125.0F,
			-18.0F, 11.0F, 6.0F, 11.0F, 18.0F, 16.0F, 20.0F, 16.0F, -52.0F, 2.0F, -54.0F, 2.0F, -18.0F, -48.0F, 6.0F,
			-48.0F, -41.0F, -52.0F, -48.0F, -52.0F, 49.0F, -65.0F, 50.0F, -46.0F, -15.0F, -88.0F, -26.0F, -88.0F,
			-18.0F, -108.0F, 6.0F, -108.0F, -20.0F, -115.0F, 6.0F, -115.0F, -39.0F, -163.0F, -10.0F, -163.0F, 37.0F,
			-163.0F, 10.0F, -163.0F};
	/**
	 * The black grade texture
	 */
	private Texture2D blackTexture = null;
	
	/**
	 * The brown grade texture
	 */
	private Texture2D brownTexture = null;
	
	/**
	 * The walkway's plank nodes
	 */
	private MatrixNode[] planks = new MatrixNode[8];
	/**
	 * per plank flag, 1 while the plank is dropping
	 */
	private byte[] plankFalling = new byte[10];
	
	/**
	 * Milliseconds spent on the current walkway plank. It restarts at 0 when the player steps onto
	 * the next plank and is set to -1 when a walkway is re-laid.
	 */
	private int plankTimer;
	
	/**
	 * number of planks placed (includes the one stood on its edge)
	 */
	private byte plankCount;

	
	/**
	 * Child meshes 0 and 2 carry the first and last section doors, and meshes whose user ids are
	 * 100 to 102 are the rows faded by isInBounds.
	 */
	private MatrixNode wallGroup; //game walls model
	
	/**
	 * Three copies of one wheel model. Tile 18 and restart move them between the first and last
	 * sections.
	 */
	private MatrixNode [] wheels; //wheel array
	
	/**
	 * Animated wheels traps
	 */
	private boolean wheelsSpinning;
	/**
	 * Slots 0 to 2 hold each wheel's current x step per frame. Slots 3 and 4 hold the upper and
	 * lower x limits for the first section (-18 and -48), and slots 5 and 6 hold those for the
	 * last section (4 and -16).
	 */
	private float[] wheelOffsets;
	/**
	 * Index of the upper wheel limit in wheelOffsets; the lower limit sits at the next index. It
	 * is 3 in the first section and 5 in the last.
	 */
	private byte wheelRangeIndex;
	
	/**
	 * Parked off stage until sparklePending is set. update then places and animates it for 400 ms
	 * of game time.
	 */
	private MatrixNode sparkleEffect; //sparkle particle effect
	
	
	/**
	 * Guard count the walkway was last set up for
	 */
	private byte targetState;
	
	/**
	 * Set when the planks start dropping
	 */
	private boolean collapsing;
	/**
	 * Set when the plank under the player has dropped, so she falls
	 */
	private boolean playerFalling;
	/**
	 * Toggled on each plank stepped on, so the plank timer restarts on every new plank
	 */
	private boolean oddPlank;
	/**
	 * Section reached: 1 first, 2 second, 3 last, set by restart and tiles 16 and 18. It is 7
	 * during the victory part of the ending and 0 after it, and restart uses it to choose which
	 * section to rebuild.
	 */
	private byte phase;
	/**
	 * True until the victory sequence starts; it gates the one-time setup there. In the ending
	 * scene it is reused as a one-shot flag that restarts the monk's animation in camera view 1.
	 */
	private boolean firstEntry = true;
	
	/**
	 * Defeated count saved when the last section is reached
	 */
	private byte savedGuardState;

	
	/**
	 * Number of defeated guards, drives the level progress
	 */
	private byte guardState; 

	/**
	 * Half the map's width in world x, so x runs from -60 to 60. cellRow is the matching
	 * half-length in z (180).
	 */
	private int cellEdge;
	/**
	 * Health and power saved on entering the second or last section. restart puts them back if the
	 * player died there.
	 */
	private byte savedPlayerHealth;
	private byte savedEnemyHealth;

	/**
	 * Constructor 
	 * 
	 * @param player the player
	 * 
	 * @param detail -
	 *
	 */
	public LevelScene(PlayerCharacter player, final byte detail) {
		super();
		// One set of three fighters serves the whole level. onEnemyDefeated and restart move them
		// between sections instead of creating new ones.
		this.enemyCount = 3;
		this.enemyParts = new MatrixNode[3];
		this.plankCount = 0;
		this.spriteParts = new MatrixNode[5];
		this.defeatedCount = 0;
		this.guardState = 0;
		this.breakFlag = 14;
			
			
		// The monk is parked at (500, 500, 500), the off-stage spot this class uses to hide nodes.
		// The ending scene in update moves it beside the player.
		monk =  new MatrixNode(NodeCache.getNode(9));
		monk.setPosition(500f, 500f, 500f);
		
				
		wheels = new MatrixNode[3];
		wheelsSpinning = true;
		/* wheel offsets*/
		wheelOffsets = new float[] {0, 0, 0, -18.0f, -48.0f, 4.0f, -16f};
		// Index 3 selects the first section's wheel limits. Tile 18 and restart switch it to 5.
		wheelRangeIndex = 3;
		
		/*used to make foreground objects transparent*/
		this.compositeMode = null;

		this.blackTexture = null;
		this.brownTexture = null;
		// the black fighter texture
		try {
			// If either image fails to load, the exception is only printed and that texture stays
			// null. The setBlending calls after the try need both textures to exist.
			final Image blackImage = Image.createImage("/sol_black.png");
			final Image2D blackImage2D = new Image2D(Image2D.RGB,
					blackImage);
			this.blackTexture = new Texture2D(blackImage2D);

			// the brown fighter texture
			final Image brownImage = Image.createImage("/sol_brown.png");
			final Image2D brownImage2D = new Image2D(Image2D.RGB,
					brownImage);
			this.brownTexture = new Texture2D(brownImage2D);

		} catch (final Exception e) {
			System.out.println("Images   " + e);
		}

		// FUNC_REPLACE makes the texture colour replace the lit surface colour instead of
		// modulating it, so the skins show unshaded.
		this.brownTexture.setBlending(Texture2D.FUNC_REPLACE);
		this.blackTexture.setBlending(Texture2D.FUNC_REPLACE);
		
		// One CompositingMode object is shared by the door and wall appearances. Any later change
		// to its blending or depth write affects every mesh slot it has been given.
		this.compositeMode = new CompositingMode();

		// The fighter template comes from node cache id 6. Each fighter gets its own duplicate of
		// that node, so the three can move and animate separately.
		final MatrixNode fighterTemplate = new MatrixNode(NodeCache.getNode(6));
		ActorController.enemies = new Fighter[3];

		// create the fighters
		for (int i = 0; i < enemyCount; i++) {
			ActorController.enemies[i] = new Fighter(
					(Node) fighterTemplate.node.duplicate());
			// Numbers start at 1. onEnemyDefeated subtracts 1 from a fighter's number to find its
			// ring in enemyParts.
			ActorController.enemies[i].setNumber((byte) (i + 1));
			ActorController.enemies[i].subState = 0;
			this.enemyParts[i] = new MatrixNode(ModelLoader
					.load("/common/ring.m3g"));
		}

		// activate fighter attacks
		ActorController.enemies[1].attacking = true;
		ActorController.enemies[2].attacking = true;

		// fighter skins
		applyTexture(ActorController.enemies[0], this.blackTexture, 2);
		applyTexture(ActorController.enemies[1], this.brownTexture, 3);
		applyTexture(ActorController.enemies[2], this.brownTexture, 3);

		// Rows follow world z and columns world x: row r covers z from r*6-180 to r*6-174, and
		// column c covers x from c*6-60 to c*6-54. Ids as handled by isPlayerBlocked: 0 ground, 1
		// wall, 7 and 70 raised floor at height 13 and up, 8 to 13 walkway planks, 14 thresholds,
		// 15/16 and 17/18 section doors with their triggers, 23 to 29 steps, 39 to 42 walkway
		// ends, 100 to 102 door rows.
		this.cellMap = new byte[][] { 
				{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
				{ 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 },
				{ 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 },
				{ 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 },
				{ 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 },
				{ 1, 1, 1, 1, 1, 1, 1, 14, 14, 14, 14, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
				{ 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 7, 7, 7, 7, 7, 7 },
				{ 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 1, 1, 0, 7, 7, 7, 7, 7, 7 },
				{ 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 1, 0, 7, 7, 7, 7, 7, 7 },
				{ 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 1, 1, 0, 7, 7, 7, 7, 7, 7 },
				{ 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0 },
				{ 1, 1, 1, 1, 1, 1, 14, 14, 14, 14, 14, 14, 1, 0, 0, 0, 0, 0, 0, 0 },
				{ 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 7, 7, 7, 7, 7, 7 },
				{ 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 7, 7, 7, 7, 7, 7 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 7, 7, 7, 7, 7, 7 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 7, 7, 7, 7, 7, 7 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 7, 7, 7, 7, 7, 7 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 18, 18, 0, 0, 1, 0, 7, 7, 7, 7, 7, 7 },
				{ 102, 102, 102, 102, 102, 102, 102, 102, 17, 17, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102 },
				{ 7, 7, 7, 7, 7, 7, 0, 0, 17, 17, 17, 0, 0, 7, 7, 7, 7, 7, 7, 7 },
				{ 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 29 },
				{ 7, 7, 7, 7, 7, 7, 13, 12, 11, 10, 9, 8, 42, 7, 7, 7, 7, 7, 7, 28 },
				{ 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 27 },
				{ 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 26 },
				{ 7, 41, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 25 },
				{ 1, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 24 },
				{ 1, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 7, 7, 7, 7, 7, 7, 23 },
				{ 1, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 80, 80 },
				{ 1, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0 },
				{ 101, 13, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101 },
				{ 70, 70, 70, 70, 70, 70, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7 },
				{ 70, 70, 70, 70, 70, 70, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7 },
				{ 70, 70, 70, 70, 70, 40, 8, 9, 10, 11, 12, 13, 39, 7, 7, 7, 7, 7, 7, 7 },
				{ 70, 70, 70, 70, 70, 70, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7 },
				{ 70, 70, 70, 70, 70, 70, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 81, 23, 24, 25, 26, 27, 28, 29 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 81, 0, 0, 0, 0, 1, 1 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 },
				{ 1, 0, 0, 0, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 },
				{ 1, 100, 100, 100, 15, 15, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 },
				{ 1, 0, 0, 0, 2, 2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 1, 14, 14, 14, 14, 14, 14, 14, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 1, 3, 3, 3, 3, 3, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 1, 3, 3, 3, 3, 3, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 1, 3, 3, 3, 3, 3, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 1, 3, 3, 3, 3, 3, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 1, 14, 14, 14, 14, 14, 14, 14, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 19, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 19, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 19, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
				{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 19, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
				{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
				{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
				{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }
		};

		// The camera rig reads route pairs from this same array, and release clears that reference
		// again.
		CameraRig.routePoints = this.pointTable;
		// this.matrix is the player's own matrix array. Throughout this class, matrix[3],
		// matrix[7] and matrix[11] read and write the player's x, height and z.
		rig = player;
		this.matrix = player.matrix;
		rig.reset();
		  //initialize the bot controller
	    this.bots = new BotController(ActorController.enemies, rig);

		// Ids of the three rows that can fade. isInBounds also uses each id as an M3G user id to
		// find the matching mesh in the wall model.
		this.doorTileIds =  new byte[] {100, 101, 102};	
		
		this.highlightedTile = -1;

		this.cellEdge = 60;
		this.cellRow = 180;

		// mapColumns and gridX are also the limits checked in isBlocked.
		this.mapColumns = 20f; //cols - used to calculate the size of each grid square
		this.gridX = 60f; //rows
		 
		// With cellEdge 60, cellRow 180, 20 columns and 60 rows, both tile sizes are 6: 2*60/20
		// and 2*180/60. Every cell lookup divides by them; for example, x = 10 gives column (10 +
		// 60) / 6 = 11.
		this.tileWidth = 2 * this.cellEdge / this.mapColumns;
		this.tileHeight = 2 * this.cellRow / this.gridX;
		
		// Five copies of cache node 18, scaled by 2. Tiles 16 and 18 and restart move them to each
		// section's spots.
		final MatrixNode spriteTemplate = new MatrixNode(NodeCache.getNode(18));
        for (int i = 0; i < 5; i++) {
			this.spriteParts[i] = new MatrixNode(spriteTemplate.node);
        	this.spriteParts[i].scale(2, 2, 2);
        }
        this.spriteParts[0].setPosition(-0.5f, 3.0f, 153.0f);
        this.spriteParts[1].setPosition(10.0f, 3.0f, 122.0f);
        this.spriteParts[2].setPosition(-44.0f, 3.0f, 117.0f);
        this.spriteParts[3].setPosition(-20.0f, 3.0f, 90.0f);
        this.spriteParts[4].setPosition(-30.0f, 3.0f, 76.0f);
        
		final MatrixNode plankTemplate = new MatrixNode(NodeCache.getNode(30));
		// Only columns 6 to 11 of row 32 are scanned, and they hold tiles 8 to 13 in order. So
		// planks[k] ends up over the tile with id 8 + k, the pairing the plank cases in
		// isPlayerBlocked rely on. For example, column 6 (tile 8, centre -21, 15) gets planks[0].
		for (int c = 6; c < 12; c++) {
			switch (this.cellMap[32][c]) {
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:

					this.planks[this.plankCount] = new MatrixNode(plankTemplate.node);
					float[] cell = tileCenter(c, 32);
					this.planks[this.plankCount].setPosition(cell[0], 13.5f, cell[1]);
					// Tile 13 is the plank next to platform tile 39, stood on its edge: rotated 90
					// about the (0, 0, 1) axis and moved to (11.5, 14.5, 15). isPlayerBlocked lays
					// it flat at (9, 13.5, 15) once the walkway opens.
					if (this.cellMap[32][c] == 13) {
						this.planks[this.plankCount].rotate(90f, 0.0f, 0.0f, 1);
						this.planks[this.plankCount].setPosition(cell[0] + 2.5f, 14.5f, cell[1]);
					}
					this.plankCount++;
					break;

				default:
					break;
			}
		}

        // create the target position marker
		  this.marker = new MatrixNode(NodeCache.getNode(11));
	      this.marker.scale(0.4f, 0.4f, 0.4f); 
		
        // The effects below are created parked off stage and are moved into view only while in
        // use.
        this.drop = new MatrixNode(NodeCache.getNode(10));
        this.drop.setPosition(1000.0f, 1000.0f, 1000.0f);

        this.pulseSprite = new MatrixNode(NodeCache.getNode(17));
        this.pulseSprite.setPosition(500.0f, 500.0f, 500.0f);

        this.beaconSprite = new MatrixNode(NodeCache.getNode(20));
        this.beaconSprite.setPosition(-2.8f, 3.0f, 6.0f);

        this.bloodScatter = new MatrixNode(NodeCache.getNode(13));
        this.bloodScatter.setPosition(500.0f, 500.0f, 500.0f);
        
        // The wall model is offset 90 along z. Its first child mesh supplies the wall and door
        // appearances loaded below.
        this.wallGroup = new MatrixNode(ModelLoader.load("/Level4/L4_walls.m3g"));
        this.wallGroup.setPosition(0, 0, 90f);
        
		this.strikeEffect = new MatrixNode(NodeCache.getNode(16));
        this.strikeEffect.setPosition(500.0f, 500.0f, 500.0f);
        
        this.winningEffect = new MatrixNode(NodeCache.getNode(14));
        this.winningEffect.setPosition(500.0f, 500.0f, 500.0f);
		
		try {
			//wall texture
			final Image wallImage = Image.createImage("/Level4/L4_wallTex.png");
			final Image2D wallImage2D= new Image2D(Image2D.RGB, wallImage);
			// Both appearances come from child 0's mesh: slot 0 is the wall and slot 1 the door.
			// Their texture images are then replaced with the level's own.
			this.wallAppearance = ((Mesh) ((Group) this.wallGroup.node).getChild(0)).getAppearance(0);
			this.wallAppearance.getTexture(0).setImage(wallImage2D);
			
			//door texture
			final Image doorImage = Image.createImage("/Level4/L4_doorTex.png");
			final Image2D doorImage2D= new Image2D(Image2D.RGB, doorImage);
			this.doorAppearance = ((Mesh) ((Group) this.wallGroup.node).getChild(0)).getAppearance(1);
			this.doorAppearance.getTexture(0).setImage(doorImage2D);
			
		} catch (final Exception e) {
			System.out.println("texture " + e);
		} 
		
		
		// Three wheels at their first-section spots. Each starts just outside the range -48 to -18
		// (wheel 0 at -49, wheel 1 at -17, wheel 2 at -50), so update gives every wheel a speed on
		// its first frame.
		final MatrixNode wheel = new MatrixNode(ModelLoader.load("/Level4/L4_wheel.m3g"));
		for (int i = 0; i < 3; i++) {
			this.wheels[i] = new MatrixNode(wheel.node);
			this.wheels[i].scale(0.8f, 0.8f, 0.8f);
		}
		this.wheels[0].setPosition(-49, 0, 93.5f);
        this.wheels[1].setPosition(-17, 0,83f);
        this.wheels[2].setPosition(-50, 0, 71.5f);

        //Enable sparkle particle effect
        this.sparkleEffect = new MatrixNode(ModelLoader.load("/SparkleEffect.m3g"));
		this.sparkleEffect.setScale(0.4f, 0.4f, 0.4f);	
		
		// Starting spots in the first section. Each route's first argument is an offset into
		// pointTable; for example, offset 0 holds (10, 140), the x and z fighter 0 is placed at.
		ActorController.enemies[0].setPosition(10, 0, 140f);
		ActorController.enemies[1].setPosition(-49.0f, 0,102f);
	    ActorController.enemies[2].setPosition(-50.0f, 0, 120f);
	    
	    ActorController.enemies[0].setRoute((byte) 0, (byte) 3);
	    ActorController.enemies[1].setRoute((byte) 4, (byte) 3);
	    ActorController.enemies[2].setRoute((byte) 8, (byte) 3);
	}

	/**
	 * Per-frame update of the camera, the traps and the player.
	 */
	@Override
    public final void update() {
		
	    //clamp the frame time
	    if (GameState.frameDelta > 100) {
	        GameState.frameDelta = 100;
	      }
	    
	    //check if player is in scripted attack state
	    if (rig.attackLocked && rig.sequenceIndex == 11) {
	        //slow motion while the attack plays
	        GameState.frameDelta = (int) (GameState.frameDelta * 0.3F);
	      }
	    else {
	  
	      //player is not in scripted attack so we reset the camera angle.
	      if (ActorController.cameraState == 100) {
	        ActorController.cameraState = 0;
	      }
	    }
	    
	    // Freeze timer: after 100 ms the camera goes back to state 0, and after 1000 ms the freeze
	    // ends and the timer is cleared.
	    if (ActorController.freezeFlag) {
	    	freezeTime = freezeTime + GameState.frameDelta;
	      
			if (freezeTime > 100) {
				ActorController.cameraState = 0;
			}
	      
			if (freezeTime > 1000) {
				ActorController.freezeFlag = false;
				freezeTime = 0;
			}
	    }

	    // Runs after the clamp and the slow-motion scaling, so it sees this frame's adjusted
	    // GameState.frameDelta.
	    super.update();
	    
	    // A touch in the 40-pixel square at the bottom left advances the ending's camera, like the
	    // keys in handleKey. It works only once turnTimer has reached 3300, and it adds one step
	    // per frame while the pointer stays there.
	    if ((MainCanvas.pointerX >= 0) && (MainCanvas.pointerX <= 40)
	        && (MainCanvas.pointerY >= MainCanvas.height - 40)
	        && (MainCanvas.pointerY <= MainCanvas.height)
	        && (this.turnTimer >= 3300.0F)) {
	        ActorController.cameraState++;
	      }
	    
	    //sparkle effect at the targeted enemy
	    if (ActorController.sparklePending) {
	      if (this.rig.sequenceIndex == 12) {
	        this.sparkleEffect.setPosition(ActorController.enemies[this.rig.targetIndex].matrix[3] - 3
	          * ActorController.enemies[this.rig.targetIndex].matrix[2], 5.0F,
	          ActorController.enemies[this.rig.targetIndex].matrix[11] - 3
	          * ActorController.enemies[this.rig.targetIndex].matrix[10]);
	      }
	      else if (ActorController.enemies[this.rig.targetIndex].sequenceIndex == 1) {
	        this.sparkleEffect.setPosition(this.matrix[3] - 2 * this.matrix[2], 5.0F,
	          this.matrix[11] - 2 * this.matrix[10]);
	      }
	      this.sparkleEffect.counter += GameState.frameDelta;
	      if (this.sparkleEffect.counter > 400) {
	        this.sparkleEffect.counter = 0;
	        ActorController.sparklePending = false;
	        this.sparkleEffect.setPosition(500.0F, 500.0F, 500.0F);
	      }
	      this.sparkleEffect.node.animate(this.sparkleEffect.counter);
	    }
	   
	    // Fighters closer than 20, with health left and within 2 units of the player's height,
	    // switch to subState 1 unless they are in subState 10. A fighter on raised floor at 14
	    // never reacts to a player on the ground at 0.
	    for (int i = 0; i < this.enemyCount; i++) {
	      if ((ActorController.enemies[i].distance < 20.0F)
	        && (ActorController.enemies[i].health > 0)) {
	        float heightDiff = this.matrix[7] - ActorController.enemies[i].matrix[7];
	        if (heightDiff < 0.0F) {
	          heightDiff = -heightDiff;
	        }
	        if ((heightDiff < 2.0F) && (ActorController.enemies[i].subState != 10)) {
	          ActorController.enemies[i].subState = 1;
	        }
	      }
	    }
	    
	  //reset camera angle.
	    if (ActorController.cameraState == 0) {
	      updateCamera();
	    } else if (ActorController.cameraState == 12) {
	      GameState.camera.lookAt(playerPos[0], playerPos[1], playerPos[2]);
	    } else if (ActorController.cameraState == 1) {
	      GameState.camera.setOrigin(matrix[3], matrix[7] + 10f, matrix[11] + 20f);
	      GameState.camera.lookAt(matrix[3], matrix[7] + 2f, matrix[11]);	
	    } else if (ActorController.cameraState == 2) {
	      GameState.camera.setOrigin(matrix[3], matrix[7] + 10f, matrix[11] - 20f);
	      GameState.camera.lookAt(matrix[3], matrix[7] + 2F, matrix[11]);	    
	    }
	    //end camera control
	    
	    updateSprites(5);
	    		
		// Planks descend only after tile 13 has set collapsing, and only those flagged 1; a value
		// of -1, written when a walkway is re-laid, is skipped like 0. At 0.03 units per ms, a
		// plank drops from 13.5 to below 6 in 250 ms, which is the point where the plank tiles set
		// playerFalling.
		if (this.collapsing) {
			for (int i = 0; i < 6; i++) {
				if (this.plankFalling[i] == 1) {
					if (this.planks[i].getY() > -2f) {
					    this.planks[i].descend(GameState.frameDelta * 0.03f);
					}
				}
			}
		}
	
		// the player falls with the plank under her, and dies at the bottom
		if (this.playerFalling) {
			// The player sinks 0.02 units per ms with controls off. At height 1 or below, health
			// is forced to 0 and sequence 5 starts. The sequence and health checks make that
			// happen once instead of every frame.
			if (matrix[7] > 1) {
				ActorController.controlsEnabled = false;
				rig.matrix[7] -= GameState.frameDelta * 0.02f;
				
			} else {
				if (rig.sequenceIndex != 5 && PlayScreen.playerHealth > 0) {
					matrix[7] = 1.0f;
					rig.pendingHits = 0;
					PlayScreen.playerHealth = 0;
					rig.effectActive = true;
					rig.setSequence((byte) 5);
				}
			}
		}
		
		if (guardState == 14) { //all guards defeated: closing sequence
			ActorController.controlsEnabled = false;
			// The first 3300 ms play the victory. Once, through firstEntry, it calls
			// PlayScreen.handleEvent(14) if soundState is 1, starts sequence 17 and sets chase
			// camera state 30. The winning effect follows the player and spins, and its animation
			// time wraps after 1000.
			if (this.turnTimer < 3300) {
				doneFlag = false;
				this.turnTimer += GameState.frameDelta;
				if (firstEntry) {
					if (GameState.ui.soundState == 1) {
						PlayScreen.handleEvent(14);
					}
					rig.setSequence((byte) 17);
					ActorController.cameraState = 30;
					firstEntry = false;
				}
				phase = 7;
				this.winningEffect.setPosition(matrix[3], matrix[7], matrix[11]);
				if (this.winningEffect.counter > 1000) {
					this.winningEffect.counter = 0;
				}
				this.winningEffect.rotate(3f, 0.0f, 1.0f, 0.0f);
				this.winningEffect.counter += GameState.frameDelta;
				this.winningEffect.node.animate(this.winningEffect.counter);
			} else {
				// After 3300 ms the ending scene runs every frame. The result is reported, the
				// player and the monk are pinned facing each other near z = -170, and the monk's
				// animation time is held within ranges chosen by cameraState.
				keepSwordDrawn = false;
				phase = 0;
				ActorController.controlsEnabled = false;
				doneFlag = true;
				this.winningEffect.setPosition(500f, 500f, 500f);
				if (active) {
					active = false;
					ActorController.cameraState = 0;
				}
				// If gameCompleted is below 1, levelWon is raised once and the dialogue fields are
				// cleared. Otherwise exitCode 2 and mapLevel 0 are written on every frame of the
				// ending.
				if (GameState.ui.gameCompleted < 1) {
					if (!GameState.ui.levelWon) {
						GameState.ui.inputLocked = false;
						GameState.ui.levelWon = true;
						GameState.ui.ready = false;
						GameState.ui.dialogueText = 0;
						GameState.ui.dialogueEnd = 0;
						GameState.ui.speakerIndex = 0;
					}
				} else {
					GameState.ui.exitCode = 2;
					GameState.ui.mapLevel= 0;
				}
				// reset and the fixed position are applied every frame, so the player cannot leave
				// the ending spot.
				rig.reset();
				rig.setPosition(-10.0F, 0.0F, -170.0F);
				rig.rotateY(90.0F, 0.0F, -1.0F, 0.0F);
				
				this.monk.setIdentity();
				this.monk.setPosition(-0.8f, 0.0F, -170.0F);
				this.monk.rotate(90, 0.0f, -1.0f, 0);
				this.monk.counter += GameState.frameDelta;
				
				// Views 0 and 2 loop the monk's animation between 6501 and 7300. View 1 restarts
				// it from 0 the first time, since firstEntry is false from the victory setup, and
				// later jumps from the 1000 to 6500 stretch straight to 6501.
				if (ActorController.cameraState == 0 || ActorController.cameraState == 2) {
					GameState.camera.setOrigin(-5.5f, matrix[7] + 5.0F, -155.0F);
					GameState.camera.lookAt(-5.7f, matrix[7] + 5.0F, -160.0F);
					
					if (this.monk.counter < 6501 || this.monk.counter > 7300) {
						this.monk.counter = 6501;
					}
				} else if (ActorController.cameraState == 1) {
					GameState.camera.setOrigin(-8.0f, 5.0F, -170f);
					GameState.camera.lookAt(0.0F, 5.0F, -170f);
					
					if (!this.firstEntry) {
						this.monk.counter = 0;
						this.firstEntry = true;
					} else if (this.monk.counter > 1000 && this.monk.counter < 6500) {
						this.monk.counter = 6501;
					}
				}
			
				if (this.monk.counter == 6501 || this.monk.counter > 7300) {
				      this.monk.counter = 6501;
				    }
				    this.monk.node.animate(this.monk.counter);
			}
		}
		
		// State 30 puts the camera 10 units behind the player along the player's local z axis at
		// height 5.5, looking at the player's spot at height 5.
		if (ActorController.cameraState == 30) {
		      GameState.camera.setOrigin(matrix[3] - 10.0F * matrix[2], 5.5F, matrix[11] - 10.0F * matrix[10]);
		      GameState.camera.lookAt(matrix[3], 5.0F, matrix[11]);
		    }

		updateBeacon();
		updatePulse();
		
		// attackerCount is cleared every frame.
		ActorController.attackerCount = 0;
		// At zero health, sequence 5 starts unless sequence 5 or 19 is already playing. The wheels
		// move and hurt only while the player is alive.
		if (PlayScreen.playerHealth <= 0) {
			if (rig.sequenceIndex != 5 && rig.sequenceIndex != 19) {
				PlayScreen.playerHealth = 0;
				rig.setSequence((byte) 5);
			}
		} else if (this.wheelsSpinning) {
			// Each wheel bounces between wheelOffsets[wheelRangeIndex] (upper x) and
			// wheelOffsets[wheelRangeIndex + 1] (lower x), for example -18 and -48 in the first
			// section. Its step changes only outside that range, so inside it keeps going the way
			// it last went, 0.03 units per ms (3 units per 100 ms frame).
			if (this.wheels[0].getX() > this.wheelOffsets[this.wheelRangeIndex]) {
				this.wheelOffsets[0] = -GameState.frameDelta * 0.03f;
			} else if (this.wheels[0].getX() < this.wheelOffsets[this.wheelRangeIndex + 1]) {
				this.wheelOffsets[0] = GameState.frameDelta * 0.03f;
			}
			// The spin is a fixed 30 per frame about (0, 0, -1) and does not scale with frame
			// time.
			this.wheels[0].rotate(30f, 0.0f, 0.0f, -1);
			this.wheels[0].translate(this.wheelOffsets[0], 0.0f, 0.0f);
			
			
			if (this.wheels[1].getX() > this.wheelOffsets[this.wheelRangeIndex]) {
				this.wheelOffsets[1] = -GameState.frameDelta * 0.03f;
			} else if (this.wheels[1].getX() < this.wheelOffsets[this.wheelRangeIndex + 1]) {
				this.wheelOffsets[1] = GameState.frameDelta * 0.03f;
			}
			this.wheels[1].rotate(30f, 0.0f, 0.0f, -1);
			this.wheels[1].translate(this.wheelOffsets[1], 0.0f, 0.0f);
			
			
			if (this.wheels[2].getX() > this.wheelOffsets[this.wheelRangeIndex]) {
				this.wheelOffsets[2] = -GameState.frameDelta * 0.03f;
			} else if (this.wheels[2].getX() < this.wheelOffsets[this.wheelRangeIndex + 1]) {
				this.wheelOffsets[2] = GameState.frameDelta * 0.03f;
			}
			this.wheels[2].rotate(30f, 0.0f, 0.0f, -1);
			this.wheels[2].translate(this.wheelOffsets[2], 0.0f, 0.0f);
			
			// The hit box around each wheel spans x ±5 and z from -1 to +2. Unless the player is
			// in sequence 12, a hit costs 59 health, plays sequence 2 and calls restorePosition,
			// and the check repeats on every frame the player stays inside.
			for (int i = 0; i < 3; i++) { 
				if (this.wheels[i].matrix[3] - 5 <= matrix[3] && matrix[3] <= this.wheels[i].matrix[3] + 5 && this.wheels[i].matrix[11] - 1 <= matrix[11] && matrix[11] <= this.wheels[i].matrix[11] + 2) {
					if (rig.sequenceIndex != 12) {
						rig.setSequence((byte) 2);
						rig.effectActive = true;
						PlayScreen.playerHealth -= 59;
						rig.restorePosition();
					}
				}
			} 	
		}				
	}
	
	/**
	 * Removes a defeated fighter and moves the fighters on to the next section.
	 * 
	 * @param f the defeated fighter
	 * 
	 */

	protected final void onEnemyDefeated(final Fighter f) {

		f.subState = 0;

		// reset fighter
		f.resetState();
		Fighter.retarget = true;
		// Both counters count defeats, but tiles 16 and 18 and restart overwrite guardState with 3
		// or 9 when a section starts.
		this.defeatedCount++;
		this.guardState++;
		f.damage = 0;
		
		// At 7, targetState becomes 8, so it no longer matches guardState and tile 13 of the last
		// walkway opens. At 13, one defeat before the end, the sword is kept drawn.
		if (this.guardState == 7) {
			this.targetState = 8;
		}
		if (this.guardState == 13) {
			this.keepSwordDrawn = true;
		}

		f.hit = true;
		f.animTime = 0;
		final byte id = this.guardState;
	    Fighter enemy = f;
	    
	    // Parking at y 1000 also hides the fighter, because render skips fighters at y 450 or
	    // above.
	    enemy.setPosition(1000.0f, 1000.0f, 1000.0f);
	    // The new count picks the respawn. At 3, all three move to the second section. At 4 and 5
	    // the defeated fighter returns on raised floor, and at 6 on the ground. At 9, all three
	    // move to the last section. At 12, fighters 1 and 2 go to the far end. At any other count
	    // the defeated fighter stays parked, and at 12 fighter 0 stays parked if it was the one
	    // defeated.
	    if ( id == 3) { 
            ActorController.enemies[0].setPosition(-18.0f, 0.0f, 11.0f);
            ActorController.enemies[0].setRoute((byte) 12, (byte) 3);
            
            ActorController.enemies[1].setPosition(18.0f, 14.0f, 16.0f);
            ActorController.enemies[1].setRoute((byte) 16, (byte) 3);
            
            ActorController.enemies[2].setPosition(-52.0f, 14.0f, 2.0f);
            ActorController.enemies[2].setRoute((byte) 20, (byte) 3);
            
	    } else if (id == 4) {
	       
            enemy.setPosition(-41.0f, 14.0f, -52.0f);
            enemy.setRoute((byte) 28, (byte) 3);
	    } else if (id == 5) {
            enemy.setPosition(42.0f, 14.0f, -49.0f);
            enemy.setRoute((byte) 32, (byte) 3);

	    } else if (id == 6) {      
	        enemy.setPosition(-18.0f, 0.0f, -48.0f);
	        enemy.setRoute((byte) 24, (byte) 3);		        
	    } else if (id == 9) {				     
            ActorController.enemies[0].setPosition(-15.0f, 0.0f, -88.0f);
            ActorController.enemies[0].setRoute((byte) 36, (byte) 3);	              
            ActorController.enemies[1].setPosition(-18.0f, 0.0f, -108.0f);
            ActorController.enemies[1].setRoute((byte) 40, (byte) 3);              
            ActorController.enemies[2].setPosition(6.0f, 0.0f, -115.0f);
            ActorController.enemies[2].setRoute((byte) 44, (byte) 3);		        
	    } else if (id == 12) {
			      
            ActorController.enemies[1].setPosition(-39.0f, 0.0f, -163.0f);
            ActorController.enemies[1].setRoute((byte) 48, (byte) 3);               
            ActorController.enemies[2].setPosition(37.0f, 0.0f, -163.0f);
            ActorController.enemies[2].setRoute((byte) 52, (byte) 3);		        
	    } 

		// getNumber runs from 1 to 3, so subtracting 1 gives this fighter's ring in enemyParts.
		this.enemyParts[f.getNumber() - 1].setPosition(500.0f, 500.0F, 500.0F);
		this.drop.setPosition(500.0f, 500.0F, 500.0F);
		this.placeDrop = true;
		this.bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
		this.bloodScatter.setIdentity();
		this.hitCounter = 0;
		f.wasMoving = false;
		f.effectActive = false;
		f.openDirection[0] = 0.0F;
		f.openDirection[1] = 0.0F;
		f.openDirection[2] = 0.0F;
	}
		
	/**
	 * Checks the player's grid cell and runs the triggers of that tile.
	 * 
	 * @return true if the player may not stand at the current position,
	 *         false otherwise.
	 */

	protected final boolean isPlayerBlocked() {

		// The ±58 limits keep the cell math in range. For example, x = 58 gives (58 + 60) / 6 =
		// 19.67, cast to column 19, and z = -178 gives row 0, so cellMap is never indexed outside
		// 20 by 60.
		if (matrix[3] < -58.0f) // left column
			return true;
		else if (matrix[3] > 58.0f) // right column
			return true;
		else if (matrix[11] < -178.0f) // top row
			return true;
		else if (matrix[11] > 178.0f) // bottom row
			return true;

		// These cells are stored for isWallBetween and isInBounds.
		this.playerCellX = (int) ((matrix[3] + this.cellEdge) / this.tileWidth);
		this.playerCellZ = (int) ((matrix[11] + this.cellRow) / this.tileHeight);

		switch (this.cellMap[this.playerCellZ][this.playerCellX]) {

		case 0: // ground
			// Ground blocks a player above height 3, so nobody walks off the raised floor onto
			// ground. Otherwise the height snaps to 0.
			if (matrix[7] > 3.0f)
				return true;
			matrix[7] = 0.0f;
			break;

		case 1:
		case 100:
		case 101:
		case 102:
			return true;
		case 7:
		case 70:
			// Raised floor needs height 13 or more, which only the top step (tile 29 sets 14) or a
			// walkway gives.
			if (matrix[7] < 13.0f)
				return true;
			
			if (this.cellMap[this.playerCellZ][this.playerCellX] == 70) {
				// On reaching the 70 area at guardState 4, fighter 0 is reset and sent to the post
				// at (46, 14, -50), and both guardState and targetState jump to 5.
				if (this.guardState == 4) {
					ActorController.enemies[0].distance = 100.0f;
					ActorController.enemies[0].subState = 0;
					ActorController.enemies[0].resetState();
					Fighter.retarget = true;
					ActorController.enemies[0].damage = 0;
					ActorController.enemies[0].hit = true;
					ActorController.enemies[0].setPosition(46.0f, 14.0f, -50.0f);
					ActorController.enemies[0].setRoute((byte) 32, (byte) 3);
					this.enemyParts[0].setPosition(500.0f, 500.0f, 500.0f);
					this.guardState = 5;
					this.targetState = 5;
				}
				
				this.goalX = -50;
				this.goalZ = -6;
			}
			
			// targetState records guardState (3 or 4) the first time the player stands on raised
			// floor after restart has cleared it to 0. Tile 13 stays blocked while the two match,
			// so the walkway opens only after one more defeat.
			if (this.targetState == 0) {
				if (this.guardState == 4) {
					this.targetState = 4;
				} else if (this.guardState == 3) {
					this.targetState = 3;
				}
			}
			if (this.cellMap[this.playerCellZ][this.playerCellX] == 70 && this.guardState == 5) {
				this.targetState = 5;
			} 		
			// While the walkway is open and not yet collapsing, plank 5 is laid flat across column
			// 11 of row 32 at (9, 13.5, 15). From the 70 side it is laid across row 29 of column 1
			// at (-51, 13.5, -3).
			if (this.guardState != this.targetState) {
				this.planks[5].setIdentity();
				if (this.cellMap[this.playerCellZ][this.playerCellX] == 7 && this.guardState < 6 && !this.collapsing) {
					this.planks[5].setPosition(9.0f, 13.5f, 15.0f);
				} else if (this.cellMap[this.playerCellZ][this.playerCellX] == 70 && !this.collapsing) {
					this.planks[5].setPosition(-51.0f, 13.5f, -3.0f);
				}
			}
			
			if (this.cellMap[this.playerCellZ][this.playerCellX] == 7 && this.guardState >= 6
					&& this.guardState < 7) {		
				this.goalX = -22;
				this.goalZ = -52;
			}
			
			// (-21, 13.5, -51) is the centre of row 21, column 6, the entry plank of the last
			// walkway.
			if (this.cellMap[this.playerCellZ][this.playerCellX] == 7 && this.guardState == 7 && !this.collapsing) {
				this.planks[5].setPosition(-21.0f, 13.5f, -51.0f);
			}
			
			break;
		case 8: // plank tiles, each drops its own plank and the one before it
			// Counts only while the player is up on a plank (above 12). oddPlank alternates
			// between neighbouring tiles 8 to 13, so stepping onto the next plank restarts
			// plankTimer at 0. The plank underfoot drops after 1000 ms, and once it is below 6 the
			// player falls, about 1.25 s after stepping on it.
			if (matrix[7] > 12.0f) {
				if (this.oddPlank) {
					this.plankTimer = 0;
					this.oddPlank = false;
				}
				this.plankFalling[1] = 1;
				this.plankTimer += GameState.frameDelta;
				if (this.plankTimer > 1000) {
					this.plankFalling[0] = 1;
				}
				if (this.planks[0].getY() < 6.0f) {
					this.playerFalling = true;
				}
			}
			break;
		case 9:
			// Same as tile 8, one plank further along: flags planks[2] at once and planks[1] after
			// 1000 ms.
			if (matrix[7] > 12.0f) {
				if (!this.oddPlank) {
					this.plankTimer = 0;
					this.oddPlank = true;
				}
				this.plankFalling[2] = 1;
				this.plankTimer += GameState.frameDelta;
				if (this.plankTimer > 1000) {
					this.plankFalling[1] = 1;
				}
				if (this.planks[1].getY() < 6.0f) {
					this.playerFalling = true;
				}
			}
			break;
		case 10:
			// Same pattern: flags planks[3] at once and planks[2] after 1000 ms.
			if (matrix[7] > 12.0f) {
				if (this.oddPlank) {
					this.plankTimer = 0;
					this.oddPlank = false;
				}
				this.plankFalling[3] = 1;
				this.plankTimer += GameState.frameDelta;
				if (this.plankTimer > 1000) {
					this.plankFalling[2] = 1;
				}
				if (this.planks[2].getY() < 6.0f) {
					this.playerFalling = true;
				}
			}
			break;
		case 11:
			// Same pattern: flags planks[4] at once and planks[3] after 1000 ms.
			if (matrix[7] > 12.0f) {
				if (!this.oddPlank) {
					this.plankTimer = 0;
					this.oddPlank = true;
				}
				this.plankFalling[4] = 1;
				this.plankTimer += GameState.frameDelta;
				if (this.plankTimer > 1000) {
					this.plankFalling[3] = 1;
				}
				if (this.planks[3].getY() < 6.0f) {
					this.playerFalling = true;
				}
			}
			break;
		case 12:
			// Same pattern: flags planks[5] at once and planks[4] after 1000 ms.
			if (matrix[7] > 12.0f) {
				if (this.oddPlank) {
					this.plankTimer = 0;
					this.oddPlank = false;
				}
				this.plankFalling[5] = 1;
				this.plankTimer += GameState.frameDelta;
				if (this.plankTimer > 1000) {
					this.plankFalling[4] = 1;
				}
				if (this.planks[4].getY() < 6.0f) {
					this.playerFalling = true;
				}
			}
			break;
		case 13:
			// Entry plank. It blocks while targetState is 6 (set when the second walkway is
			// re-laid, until seven defeats raise it to 8) or while targetState equals guardState.
			// Stepping on it sets the section's next goal, switches to camera 1 and starts the
			// collapse, and this plank itself falls after 1000 ms.
			if (this.targetState == 6) {
				return true;
			}
			if (this.guardState == this.targetState) {
				return true;
			}
			if (matrix[7] > 12.0f) {
				if (this.guardState < 6) {
					this.goalX = -27;
					this.goalZ = 15;
				} else if (this.guardState == 6) {
					this.goalX = -51;
					this.goalZ = -31;
				} else if (this.guardState == 7) {
					this.goalX = 16;
					this.goalZ = -52;
				}
				ActorController.cameraState = 1;
				this.collapsing = true;
				if (!this.oddPlank) {
					this.plankTimer = 0;
					this.oddPlank = true;
				}
				this.plankTimer += GameState.frameDelta;
				if (this.plankTimer > 1000) {
					this.plankFalling[5] = 1;
				}
				if (this.planks[5].getY() < 6.0f) {
					this.playerFalling = true;
				}
			}
			break;
		case 14:
			// Thresholds always switch the camera to state 15 and then act like ground.
			ActorController.cameraState = 15;
			if (matrix[7] > 3.0f) {
				return true;
			}
			matrix[7] = 0.0f;
			break;
		case 15:
			// The first door opens only at guardState 3, once the first three guards are down.
			// Mesh 0's door slot gets the shared mode with alpha blending and no depth writes, and
			// child 1 of the play screen model is shown. At any other count the door is drawn with
			// replace blending and blocks.
			if (this.guardState == 3) {
				this.compositeMode.setBlending(CompositingMode.ALPHA);
				this.compositeMode.setDepthWriteEnable(false);
				this.doorAppearance.setCompositingMode(this.compositeMode);
				((Mesh) ((Group) this.wallGroup.node).getChild(0)).setAppearance(1, this.doorAppearance);
				((Mesh) ((Group) this.wallGroup.node).getChild(0)).setAlphaFactor(0.1f);
				((Group) PlayScreen.model.node).getChild(1).setRenderingEnable(true);
				break;
			}
			this.compositeMode.setBlending(CompositingMode.REPLACE);
			this.compositeMode.setDepthWriteEnable(true);
			this.doorAppearance.setCompositingMode(this.compositeMode);
			((Mesh) ((Group) this.wallGroup.node).getChild(0)).setAppearance(1, this.doorAppearance);
			((Mesh) ((Group) this.wallGroup.node).getChild(0)).setAlphaFactor(0.1f);
			return true;
		case 16: // entering the second section
			this.spriteParts[0].setPosition(-16.0f, 3.0f, 6.0f);
			this.spriteParts[1].setPosition(44.0f, 17.0f, 23.0f);
			this.spriteParts[2].setPosition(-49.0f, 17.0f, 16.0f);
			this.spriteParts[3].setPosition(32.0f, 3.0f, 46.0f);
			this.spriteParts[4].setPosition(-38.0f, 3.0f, 39.0f);
			this.goalX = 26;
			this.goalZ = 39;
			this.guardState = 3;
			this.phase = 2;
			// Turns trigger row 39 into ground and the door cells of row 40 into wall 100. The
			// door shuts behind the player, and this case cannot run again.
			this.cellMap[39][4] = 0;
			this.cellMap[39][5] = 0;
			this.cellMap[40][4] = 100;
			this.cellMap[40][5] = 100;
			this.wheelsSpinning = false;
			ActorController.cameraState = 0;
			((Group) PlayScreen.model.node).getChild(0).setRenderingEnable(false);
			// Health and power are saved only while the player is alive. restart restores them if
			// the player dies in this section.
			if (PlayScreen.playerHealth > 0) {
				this.savedPlayerHealth = PlayScreen.playerHealth;
				this.savedEnemyHealth = PlayScreen.power;
			}
			break;
		case 17:
			// The last door opens at guardState 9, the same way as door 15 but on mesh 2 and model
			// child 2. It also saves defeatedCount for restarting the last section.
			if (this.guardState == 9) {
				this.compositeMode.setBlending(CompositingMode.ALPHA);
				this.compositeMode.setDepthWriteEnable(false);
				this.doorAppearance.setCompositingMode(this.compositeMode);
				((Mesh) ((Group) this.wallGroup.node).getChild(2)).setAppearance(1, this.doorAppearance);
				((Mesh) ((Group) this.wallGroup.node).getChild(2)).setAlphaFactor(0.1f);
				((Group) PlayScreen.model.node).getChild(2).setRenderingEnable(true);
				this.savedGuardState = this.defeatedCount;
				break;
			}
			this.compositeMode.setBlending(CompositingMode.REPLACE);
			this.compositeMode.setDepthWriteEnable(true);
			this.doorAppearance.setCompositingMode(this.compositeMode);
			((Mesh) ((Group) this.wallGroup.node).getChild(2)).setAppearance(1, this.doorAppearance);
			((Mesh) ((Group) this.wallGroup.node).getChild(2)).setAlphaFactor(0.1f);
			return true;
		case 18: // entering the last section
			this.spriteParts[0].setPosition(-45.0f, 3.0f, -89.0f);
			this.spriteParts[1].setPosition(9.0f, 3.0f, -118.0f);
			this.spriteParts[2].setPosition(-16.0f, 3.0f, -137.0f);
			this.spriteParts[3].setPosition(-16.0f, 3.0f, -166.0f);
			this.spriteParts[4].setPosition(9.0f, 3.0f, -166.0f);
			this.guardState = 5;
			// Switches the wheels to the last section's x range (wheelOffsets[5] and [6], 4 and
			// -16) and moves them there.
			this.wheelRangeIndex = 5;
			this.wheels[0].setPosition(-17.0f, 0.0f, -122.0f);
			this.wheels[1].setPosition(-18.0f, 0.0f, -135.5f);
			this.wheels[2].setPosition(5.0f, 0.0f, -147.0f);
			this.goalX = -4;
			this.goalZ = -173;
			this.guardState = 9;
			this.phase = 3;
			this.wheelsSpinning = true;
			// Closes the way back as tile 16 does: trigger row 17 becomes ground and door row 18
			// becomes wall 102.
			this.cellMap[17][8] = 0;
			this.cellMap[17][9] = 0;
			this.cellMap[18][8] = 102;
			this.cellMap[18][9] = 102;
			((Group) PlayScreen.model.node).getChild(1).setRenderingEnable(false);
			if (PlayScreen.playerHealth > 0) {
				this.savedPlayerHealth = PlayScreen.playerHealth;
				this.savedEnemyHealth = PlayScreen.power;
			}
			break;
		case 19:
			// Column 9 of rows 49 to 52: sets the goal and returns the camera to state 0.
			this.goalX = -29;
			this.goalZ = 67;
			ActorController.cameraState = 0;
			break;
		case 20:
			// Column 12 of rows 26 to 28: passable only at height 10 or below.
			this.goalX = -3;
			this.goalZ = -77;
			if (matrix[7] > 10.0f) {
				return true;
			}
			break;
		case 21:
			// Blocks and plays the same sequence 2 with the effect flag as a wheel hit, without
			// the health loss.
			rig.setSequence((byte) 2);
			rig.effectActive = true;
			return true;
		case 23: // steps
			// Steps 23 to 29 each set a fixed height, two units above the previous step. Each
			// accepts the player only from about a neighbour's height: on step 24 at height 4, the
			// player may move to 25 (which needs above 3) and is set to 6. From the ground at 0,
			// only step 23 can be entered, and 29 sets 14, high enough for raised floor.
			if (matrix[7] < 13.0f) {
				this.matrix[7] = 2.0f;
				if (this.guardState <= 5) {
					this.goalX = 56;
					this.goalZ = 40;
				}
				break;
			}
			return true;
		case 24:
			if (matrix[7] > 1.0f && matrix[7] < 13.0f) {
				this.matrix[7] = 4.0f;
				break;
			}
			return true;
		case 25:
			if (matrix[7] > 3.0f && matrix[7] < 13.0f) {
				this.matrix[7] = 6.0f;
				break;
			}
			return true;
		case 26:
			if (matrix[7] > 5.0f && matrix[7] < 13.0f) {
				this.matrix[7] = 8.0f;
				break;
			}
			return true;
		case 27:
			if (matrix[7] > 7.0f && matrix[7] < 13.0f) {
				this.matrix[7] = 10.0f;
				if (this.guardState <= 4) {
					this.goalX = 56;
					this.goalZ = 40;
				}
				break;
			}
			return true;
		case 28:
			if (this.guardState >= 7) {
				this.goalX = 57;
				this.goalZ = -12;
			}
			if (matrix[7] > 9.0f) {
				this.matrix[7] = 12.0f;
				break;
			}
			return true;
		case 29:
			if (this.guardState < 6) {
				this.goalX = 5;
				this.goalZ = 15;
			} else {
				this.goalX = 57;
				this.goalZ = -51;
			}
			if (matrix[7] > 11.0f) {
				this.matrix[7] = 14.0f;
				break;
			}
			return true;
		case 39:
			// Walkway platform at row 32, column 12, which blocks a player below height 2. If the
			// collapse has begun, coming back here drops plank 5.
			if (matrix[7] < 2.0f) {
				return true;
			}
			this.goalX = -29;
			this.goalZ = 16;
			if (this.guardState != this.targetState && !this.collapsing) {
				this.planks[5].setIdentity();
				this.planks[5].setPosition(9.0f, 13.5f, 15.0f);
			}
			if (this.collapsing) {
				this.plankFalling[5] = 1;
			}
			break;
		case 40: // end of the first walkway, moves the planks to column 1
			// Runs once, because it turns this tile into 70 and column 6 into ground. It re-lays
			// planks 1 to 5 over rows 25 to 29 of column 1 (tiles 9 to 13; row 24 is tile 41),
			// moves plank 0 away, and resets plankFalling to -1 and the collapse flags so the
			// second walkway starts fresh.
			if (matrix[7] > 10.0f) {
				ActorController.cameraState = 0;
				this.plankFalling[0] = 1;
				this.plankCount = 1;
				this.goalX = -51;
				this.goalZ = -34;
				
				// plankCount was just set to 1, so the second check passes. planks[0] at its
				// resting 13.5, or lower once dropping, passes the first check.
				if (this.planks[0].getY() < 14.0f && this.plankCount < 6) {
					for (int i = 24; i < 30; i++) {
						switch (this.cellMap[i][1]) {

						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
							float[] cell = tileCenter(1, i);
							this.planks[this.plankCount].setPosition(cell[0], 13.5f, cell[1]);

							if (this.cellMap[i][1] == 8) {
								this.planks[this.plankCount].setPosition(cell[0], -6f, cell[1]);
							}
							if (this.cellMap[i][1] == 13) {
								this.planks[this.plankCount].setIdentity();
								this.planks[this.plankCount].rotate(90f, 1.0f, 0.0f, 0.0f);
							}
							this.plankCount++;
							break;
						default:
							break;
						}
					}

					this.collapsing = false;
					this.oddPlank = false;
					this.playerFalling = false;
					this.plankCount = 6;
					this.plankTimer = -1;
					
					for (int i = 0; i < 6; i++) {
						this.plankFalling[i] = -1;
					}
					this.planks[0].setPosition(0.0f, -13.5f, 0.0f);
					this.cellMap[32][5] = 70;
					this.cellMap[32][6] = 0;
				}
				break;
			}
			return true;
		case 41: // end of the second walkway, moves the planks to row 21
			// Re-lays the planks along row 21 from column 11 down to column 6, so planks[k] sits
			// on tile 8 + k again, and stands plank 5 on its edge. It then turns tiles 41 and 9 of
			// column 1 into raised floor and ground so this runs once. targetState 6 keeps tile 13
			// blocked until seven defeats.
			if (matrix[7] > 10.0f) {
				ActorController.cameraState = 0;
				this.plankCount = 0;
				this.goalX = 23;
				this.goalZ = -49;
					
				if (this.planks[0].getY() < 14.0f && this.plankCount < 6) {
					for (int i = 19; i > -1; i--) {
						switch (this.cellMap[21][i]) {

						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
							float[] cell = tileCenter(i, 21);
							this.planks[this.plankCount].setPosition(cell[0], 13.5f, cell[1]);
							if (this.cellMap[21][i] == 13) {
								this.planks[this.plankCount].setIdentity();
								this.planks[this.plankCount].rotate(90f, 0.0f, 0.0f, 1);
								this.planks[this.plankCount].setPosition(cell[0] - 2.0f, 14.5f, cell[1]);
							}
							this.plankCount++;
							break;
						default:
							break;
						}
					}

					this.collapsing = false;
					this.oddPlank = false;
					this.playerFalling = false;
					this.plankCount = 6;
					this.plankTimer = -1;
					for (int i = 0; i < 7; i++) {
						this.plankFalling[i] = -1;
					}
					this.cellMap[24][1] = 7;
					this.cellMap[25][1] = 0;
					this.targetState = 6;
				}
				break;
			}
			return true;
		case 42: // end of the last walkway, removes the planks
			// The last walkway ends here. All planks are sent far below the map with their flags
			// at -1.
			ActorController.cameraState = 0;
			this.goalX = 57;
			this.goalZ = -52;
			for (int i = 0; i < 6; i++) {
				this.plankFalling[i] = -1;
				this.planks[i].setPosition(0.0f, -500.5f, 0.0f);
			}
			// Turns this tile into raised floor and column 11 into ground, so the removal runs
			// once.
			this.cellMap[21][12] = 7;
			this.cellMap[21][11] = 0;
			break;
		case 80:
			// Row 27, columns 18 and 19: passable only at height 13 or below, where the height
			// snaps to 0 and the goal moves on.
			if (matrix[7] > 13.0f) {
				return true;
			}
			this.matrix[7] = 0.0f;
			this.goalX = 5;
			this.goalZ = -13;
			break;
		case 81:
			// Row 36, column 12 and row 37, column 13: passable only at height 10 or below, where
			// the height snaps to 0.
			if (matrix[7] > 10.0f) {
				return true;
			}
			this.matrix[7] = 0.0f;
			this.goalX = 26;
			this.goalZ = 39;
			break;
		default:
			break;
		}
		//end switch
		
		return false;
	}

	/**
	 * Reports whether a cell can be entered at a given height, without changing any state. Cells
	 * outside columns 0 to 18 or rows 0 to 58 block, as do walls, steps 23 to 28 and ids from 100.
	 * Raised tiles 7, 39, 40 and 70 block below height 3, and floor tiles 0, 12 and 13 block above
	 * it. Ids such as 3, 8 to 11 or 14 pass at any height.
	 */
	protected final boolean isBlocked(final int column, final int row, final float height) {

		if (column < 0 || column >= this.mapColumns - 1 || row < 0 || row >= this.gridX - 1)
			return true;

		// check if we're colliding with a room edge or a doorway
		if (this.cellMap[row][column] == 1 || (this.cellMap[row][column] >= 23 && this.cellMap[row][column] <= 28) ||
				this.cellMap[row][column] >= 100) {
			return true;
		}

		if (this.cellMap[row][column] == 7 || this.cellMap[row][column] == 39
		|| this.cellMap[row][column] == 70 || this.cellMap[row][column] == 40) {
			if (height < 3) {
				return true;
			}
		}
		
		if ( (this.cellMap[row][column] == 0 || this.cellMap[row][column] == 13 || this.cellMap[row][column] == 12)
		&& (height > 3)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns a flag indicating whether a blocking cell lies between the
	 * player's cell and the given cell.
	 * 
	 * @param column - column of the target cell
	 * 
	 * @param row - row of the target cell
	 * 
	 * @return true if the way is blocked, false otherwise.
	 */

	protected final boolean isWallBetween(final int column, final int row) {

		int fromColumn = 0;
		int toColumn = 0;
		int fromRow = 0;
		int toRow = 0;
		int offset = 0;
		
		// Targets off the grid count as not blocked here.
		if (column < 0 || column > 19 || row < 0 || row > 59) // out of bounds
			return false;
		// The span covers only the cells strictly between the player and the target. A target in
		// the same or an adjacent column leaves fromColumn and toColumn at 0, so nothing is
		// scanned along that axis.
		if (column < this.playerCellX && column != this.playerCellX - 1 && column != this.playerCellX) { // check
			// offset
			// columns
			fromColumn = column;
			toColumn = this.playerCellX;
		}
		else if (column > this.playerCellX && column != this.playerCellX + 1 && column != this.playerCellX) {
			fromColumn = this.playerCellX;
			toColumn = column;
		}
		if (row < this.playerCellZ && row != this.playerCellZ - 1 && row != this.playerCellZ) { // check
			// offset
			// rows
			fromRow = row;
			toRow = this.playerCellZ;
		}
		else if (row > this.playerCellZ && row != this.playerCellZ + 1 && row != this.playerCellZ) {
			fromRow = this.playerCellZ;
			toRow = row;
		}
		// offset widens the scan to the next column or row when the target lies one cell to that
		// side, so a strip two cells wide is checked.
		if (column == this.playerCellX + 1 || row == this.playerCellZ + 1) {
			offset = 1;
		} else if (column == this.playerCellX - 1 || row == this.playerCellZ - 1) {
			offset = -1;
		} else if (column == this.playerCellX || row == this.playerCellZ) {
			offset = 0;
		}
		// Ids 1, 3 and 100 or more block the line, and 7 or 70 block it only when the player's
		// height is exactly 0. For example, with the player at column 10, row 50 and the target at
		// column 10, row 45, rows 46 to 49 of column 10 are scanned and wall 1 is found at row 48,
		// so the way is blocked.
		if (column == this.playerCellX + 1 || column == this.playerCellX - 1 || column == this.playerCellX) {
			for (int i = fromRow + 1; i < toRow; i++) { // vertical slide
				if (this.cellMap[i][this.playerCellX] == 1 || this.cellMap[i][this.playerCellX + offset] == 1 || this.cellMap[i][this.playerCellX] == 3
						|| this.cellMap[i][this.playerCellX + offset] == 3 || this.cellMap[i][this.playerCellX] >= 100
						|| this.cellMap[i][this.playerCellX + offset] >= 100 || ((this.cellMap[i][this.playerCellX] == 70 || this.cellMap[i][this.playerCellX + offset] == 70
						|| this.cellMap[i][this.playerCellX] == 7 || this.cellMap[i][this.playerCellX + offset] == 7) && matrix[7] == 0))
					return true;
			}
			return false;
		} else if (row == this.playerCellZ + 1 || row == this.playerCellZ - 1 || row == this.playerCellZ) {
			for (int i = fromColumn + 1; i < toColumn; i++) { // horizontal slide
				if (this.cellMap[this.playerCellZ][i] == 1 || this.cellMap[this.playerCellZ + offset][i] == 1 || this.cellMap[this.playerCellZ][i] == 3
						|| this.cellMap[this.playerCellZ + offset][i] == 3 || this.cellMap[this.playerCellZ][i] >= 100
						|| this.cellMap[this.playerCellZ + offset][i] >= 100
						|| ((this.cellMap[this.playerCellZ][i] == 70 || this.cellMap[this.playerCellZ + offset][i] == 70 || this.cellMap[this.playerCellZ][i] == 7 || this.cellMap[this.playerCellZ + offset][i] == 7) && matrix[7] == 0))
					return true;
			}
			return false;
		} else if (column > this.playerCellX || row > this.playerCellZ || column < this.playerCellX || row < this.playerCellZ) {
			// Otherwise every cell inside the rectangle between the player's cell and the target
			// is checked.
			for (int i = fromColumn + 1; i < toColumn; i++) { // diagonal slide
				for (int i2 = fromRow + 1; i2 < toRow; i2++) {
					if (this.cellMap[i2][i] == 1 || this.cellMap[i2][i] == 3 || this.cellMap[i2][i] >= 100 || ((this.cellMap[i2][i] == 70 || this.cellMap[i2][i] == 7) && matrix[7] == 0)) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Draws the level's own part of the HUD; this level has none.
	 */

	protected final void drawHud() {
		// not used
	}

	/**
	 * Stores the fighter's grid cell and checks whether the fighter may stand
	 * there.
	 * 
	 * @param f -
	 * 
	 * @return true if the fighter's position is blocked, false otherwise.
	 */

	protected final boolean canSee(final Fighter f) {
		// The cell is also written into the fighter's own cellX and cellZ. The int cast truncates
		// toward zero, so an x just above -66 still lands in column 0 instead of a negative
		// column.
		this.enemyCellX = f.cellX = (int) ((f.matrix[3] + this.cellEdge) / this.tileWidth);
		this.enemyCellZ = f.cellZ = (int) ((f.matrix[11] + this.cellRow) / this.tileHeight);
		// Off-grid counts as blocked here, unlike in isWallBetween.
		if (this.enemyCellX < 0 || this.enemyCellX > 19 || this.enemyCellZ < 0 || this.enemyCellZ > 59) {
			return true;
		}
		final byte tile = this.cellMap[this.enemyCellZ][this.enemyCellX];
		if (tile == 1 || tile >= 100 || (tile >= 23 && tile <= 28)) {
			return true;
		}
		// For example, a fighter at (18, 14, 16) is in column 13, row 32 on raised floor 7 and
		// passes at height 14; at height 0 the same cell would block.
		if ((tile == 7 || tile == 70) && f.matrix[7] < 2.0f) {
			return true;
		}
		if ((tile == 0 || tile == 13 || tile == 39 || tile == 40 || tile == 41 || tile == 42 || tile == 81)
				&& f.matrix[7] > 3.0f) {
			return true;
		}
		return false;
	}

	/**
	 * Handles a key: once the ending has played, the soft keys move its
	 * camera on.
	 * 
	 * @param key
	 *            the key code.
	 */

	protected final void handleKey(final int key) {
		switch (key) {
		case -21:
		case -6:
			// Uses the same 3300 ms threshold as the ending in update. Each press moves
			// cameraState on, and the ending scene reads it to pick the monk's view.
			if (this.turnTimer >= 3300.0f) {
				ActorController.cameraState++;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Frees the level's nodes and textures and releases the cached nodes.
	 */
	@Override
	protected final void release() {
		// clear references
		this.doorTileIds = null;
		// After this, fields used by update, render and the collision methods are null, so release
		// must be the last call on this level.
		this.planks = null;
		this.wallGroup = null;
		this.compositeMode = null;
		this.wallAppearance = null;
		this.doorAppearance = null;
		this.plankFalling = null;
		this.sparkleEffect = null;
		this.pointTable = null;
		this.blackTexture = null;
		this.brownTexture = null;
		this.wheels = null;
		this.wheelOffsets = null;	
		this.enemyParts = null;
		this.spriteParts = null;
		this.monk = null;
		
		// release fighter nodes
		ActorController.enemies[0] = null;
		ActorController.enemies[1] = null;
		ActorController.enemies[2] = null;
		this.cellMap = null;
		
		this.rig = null;
	    this.matrix = null;
	    this.marker = null;
		this.drop = null;
		this.pulseSprite = null;
		this.beaconSprite = null;
		this.bloodScatter = null;
		this.winningEffect = null;
		CameraRig.routePoints = null;
		
		PlayScreen.commonReleased = true;

		// Drops cached nodes by id. Among them are those this level took: 6 fighters, 9 monk, 10
		// drop, 11 marker, 13 blood scatter, 14 winning effect and 30 planks.
		NodeCache.removeNode(1);
		NodeCache.removeNode(6);
		NodeCache.removeNode(7);
		NodeCache.removeNode(8);
		NodeCache.removeNode(9);
		NodeCache.removeNode(10);
		NodeCache.removeNode(11);
		NodeCache.removeNode(12);
		NodeCache.removeNode(13);
		NodeCache.removeNode(14);

		NodeCache.removeNode(30);
		NodeCache.removeNode(31);
		NodeCache.removeNode(46);
		
		// trigger gc
        System.gc();
        
	}

	/**
	 * Renders the fighters and the level nodes.
	 */

	protected final void render() {
		
		
		// While the director runs, fighters are drawn through renderAnimated, without their rings
		// and without the parked-height filter.
		if (GameState.director.running) {
			
			for (int i = 0; i < this.enemyCount; i++) {
				ActorController.enemies[i].renderAnimated();
			}
			
		}
		else {
		    for (int i = 0; i < 3; i++) {
		 
		    	// Fighters parked at y 1000 by onEnemyDefeated are skipped along with their rings.
		    	if (ActorController.enemies[i].matrix[7] < 450) {
		    		ActorController.enemies[i].render();
		    		this.enemyParts[i].render();
		    	}
		    }
		}
    		
		
		for(int i = 0; i < this.plankCount; i++) {
			this.planks[i].render();
		}	

		for (int i = 0; i < 3; ++i) {
			this.wheels[i].render();
		}
		
		// The marker is drawn only up to 13 defeats and while neither BotController.targetIndex
		// nor lockedEnemy is set. Each drawn frame first adds 1.9 to the marker's current y.
		if (guardState <= 13 && BotController.targetIndex == -1 && ActorController.lockedEnemy == -1) {
			this.marker.setPosition(this.marker.getX(), this.marker.getY() + 1.9f, this.marker.getZ());
			this.marker.render();
		}
		   
        this.monk.render();
        
		this.wallGroup.render();
		this.beaconSprite.render();
		
	
		for (int i = 0; i < 5; ++i) {
			this.spriteParts[i].render();
		} 
		this.bloodScatter.render();
		this.strikeEffect.render();
		this.drop.render();
		this.pulseSprite.render();
		
		if (guardState == 14) {
			this.winningEffect.render();
		}
		
	}
	
	/**
	 * Restarts the level from the start of the section the player has reached.
	 */
	protected final void restart() {
		// Resets what all sections share, then rebuilds one section chosen by guardState and
		// phase. The three checks run in turn, but each leaves a guardState and phase that fail
		// the later checks, so at most one section is rebuilt; with phase 7 from the ending, none
		// is.
		this.spawnFlag = true;
		rig.attackLocked = false;
		this.doneFlag = true;
		this.targetState = 0;
		this.freezeTime = 0.0f;
		this.sparkleEffect.setPosition(100.0f, -1000.0f, 10000.0f);
		rig.reset();
		rig.node.animate(0);
		this.bloodScatter.setPosition(500.0f, 500.0f, 500.0f);
		this.bloodScatter.setIdentity();
		this.hitCounter = 0;
		rig.frame = 0;
		rig.setSequence((byte) 0);
		ActorController.cameraState = 0;
		this.winningEffect.setIdentity();
		this.winningEffect.setPosition(500.0f, 500.0f, 500.0f);
		((Group) rig.node.find(3)).getChild(1).setRenderingEnable(true);
		((Group) rig.node.find(5)).getChild(1).setRenderingEnable(false);
		((Group) rig.node.find(5)).getChild(2).setRenderingEnable(false);
		rig.effectActive = false;
		this.turnTimer = 0.0f;
		this.active = true;
		this.bloodScatter.setPosition(500.0f, 500.0f, 500.0f);
		Fighter.retarget = true;
		for (int i = 0; i < this.enemyCount; i++) {
			ActorController.enemies[i].resetState();
			ActorController.enemies[i].health = 120;
			ActorController.enemies[i].damage = 0;
			ActorController.enemies[i].subState = 0;
			this.enemyParts[i].setPosition(500.0f, 500.0f, 500.0f);
			ActorController.enemies[i].setSequence((byte) 8);
			ActorController.enemies[i].hit = true;
		}
		
		// first section
		if (this.guardState <= 3 && this.phase < 2) {
			// First section, before tile 16 has set phase 2: clears the counts and walkway flags,
			// puts everyone back at the start and makes the first door opaque again.
			this.guardState = 0;
			this.defeatedCount = 0;
			ActorController.cameraState = 0;
			this.playerFalling = false;
			this.collapsing = false;
			this.oddPlank = false;
			ActorController.cameraMode = 1;
			rig.setPosition(10.0f, 0.0f, 163.0f);
			ActorController.enemies[0].setPosition(15.0f, 0.0f, 140.0f);
			ActorController.enemies[1].setPosition(-26.0f, 0.0f, 115.0f);
			ActorController.enemies[2].setPosition(-50.0f, 0.0f, 125.0f);
			ActorController.enemies[0].setRoute((byte) 0, (byte) 3);
			ActorController.enemies[1].setRoute((byte) 4, (byte) 3);
			ActorController.enemies[2].setRoute((byte) 8, (byte) 3);
			this.goalX = -5;
			this.goalY = 0;
			this.goalZ = 120;
			this.spriteParts[0].setPosition(-0.5f, 3.0f, 153.0f);
			this.spriteParts[1].setPosition(10.0f, 3.0f, 122.0f);
			this.spriteParts[2].setPosition(-44.0f, 3.0f, 117.0f);
			this.spriteParts[3].setPosition(-20.0f, 3.0f, 90.0f);
			this.spriteParts[4].setPosition(-30.0f, 3.0f, 70.0f);
			this.wheels[0].setPosition(-49.0f, 0.0f, 93.5f);
			this.wheels[1].setPosition(-17.0f, 0.0f, 83.0f);
			this.wheels[2].setPosition(-50.0f, 0.0f, 71.5f);
			this.phase = 1;
			this.compositeMode.setBlending(CompositingMode.REPLACE);
			this.compositeMode.setDepthWriteEnable(true);
			this.doorAppearance.setCompositingMode(this.compositeMode);
			((Mesh) ((Group) this.wallGroup.node).getChild(0)).setAppearance(1, this.doorAppearance);
			((Mesh) ((Group) this.wallGroup.node).getChild(0)).setAlphaFactor(0.1f);
			// If gameCompleted is not 1, NodeCache.game.load() is called; otherwise health and
			// power restart at 59.
			if (GameState.ui.gameCompleted != 1) {
				NodeCache.game.load();
			} else {
				PlayScreen.playerHealth = 59;
				PlayScreen.power = 59;
			}
			this.savedPlayerHealth = 0;
			this.savedEnemyHealth = 0;
		}
		
		// second section
		if (this.guardState >= 3 && this.guardState <= 9 && this.phase == 2) {
			// Second section: puts back tiles 40, 41 and 42 and the walkway tiles 8 and 9 that the
			// walkway ends converted, so all three walkways work again.
			this.cellMap[32][5] = 40;
			this.cellMap[24][1] = 41;
			this.cellMap[32][6] = 8;
			this.cellMap[25][1] = 9;
			this.cellMap[21][12] = 42;
			this.cellMap[21][11] = 8;
			this.spriteParts[0].setPosition(-16.0f, 3.0f, 6.0f);
			this.spriteParts[1].setPosition(44.0f, 17.0f, 23.0f);
			this.spriteParts[2].setPosition(-49.0f, 17.0f, 16.0f);
			this.spriteParts[3].setPosition(32.0f, 3.0f, 46.0f);
			this.spriteParts[4].setPosition(-38.0f, 3.0f, 39.0f);
			this.guardState = 3;
			this.defeatedCount = 3;
			rig.setPosition(-32.0f, 0.0f, 49.0f);
			ActorController.enemies[0].setPosition(-18.0f, 0.0f, 11.0f);
			ActorController.enemies[0].setRoute((byte) 12, (byte) 3);
			ActorController.enemies[1].setPosition(18.0f, 14.0f, 16.0f);
			ActorController.enemies[1].setRoute((byte) 16, (byte) 3);
			ActorController.enemies[2].setPosition(-52.0f, 14.0f, 2.0f);
			ActorController.enemies[2].setRoute((byte) 20, (byte) 3);
			// setElement(7, 13.5) sets each plank's height back to rest before the row 32 walkway
			// is rebuilt with planks[k] over tile 8 + k.
			for (int i = 0; i < 6; i++) {
				this.plankFalling[i] = 0;
				this.planks[i].setElement(7, 13.5f);
			}
			this.plankCount = 0;
			for (int i = 0; i < 20; i++) {
				switch (this.cellMap[32][i]) {
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					float[] cell = tileCenter(i, 32);
					this.planks[this.plankCount].setIdentity();
					this.planks[this.plankCount].setPosition(cell[0], 13.5f, cell[1]);
					if (this.cellMap[32][i] == 13) {
						this.planks[this.plankCount].setIdentity();
						this.planks[this.plankCount].rotate(90f, 0.0f, 0.0f, 1);
						this.planks[this.plankCount].setPosition(cell[0] + 2.5f, 14.5f, cell[1]);
					}
					this.plankCount++;
					break;
				default:
					break;
				}
			}
			this.goalX = 56;
			this.goalZ = 39;
			ActorController.cameraState = 0;
			this.playerFalling = false;
			this.collapsing = false;
			this.oddPlank = false;
			this.beaconSprite.setIdentity();
			this.beaconSprite.setPosition(-2.8f, 3.0f, 6.0f);
			this.compositeMode.setBlending(CompositingMode.REPLACE);
			this.compositeMode.setDepthWriteEnable(true);
			this.doorAppearance.setCompositingMode(this.compositeMode);
			((Mesh) ((Group) this.wallGroup.node).getChild(2)).setAppearance(1, this.doorAppearance);
			((Mesh) ((Group) this.wallGroup.node).getChild(2)).setAlphaFactor(0.1f);
			// The health and power saved at tile 16 come back only if the player died.
			if (PlayScreen.playerHealth <= 0) {
				PlayScreen.playerHealth = this.savedPlayerHealth;
				PlayScreen.power = this.savedEnemyHealth;
			}
		}
		
		// last section
		if (this.guardState >= 9 && this.guardState <= 14 && this.phase == 3) {
			// Last section: defeatedCount returns to the value saved when door 17 opened. The
			// three rig child nodes toggled at the top of restart are switched the other way for
			// this section.
			this.defeatedCount = this.savedGuardState;
			this.spriteParts[0].setPosition(-45.0f, 3.0f, -89.0f);
			this.spriteParts[1].setPosition(9.0f, 3.0f, -118.0f);
			this.spriteParts[2].setPosition(-16.0f, 3.0f, -137.0f);
			this.spriteParts[3].setPosition(-16.0f, 3.0f, -166.0f);
			this.spriteParts[4].setPosition(9.0f, 3.0f, -166.0f);
			this.guardState = 9;
			rig.setPosition(-6.0f, 0.0f, -75.0f);
			ActorController.enemies[0].setPosition(-15.0f, 0.0f, -88.0f);
			ActorController.enemies[0].setRoute((byte) 36, (byte) 3);
			ActorController.enemies[1].setPosition(-18.0f, 0.0f, -108.0f);
			ActorController.enemies[1].setRoute((byte) 40, (byte) 3);
			ActorController.enemies[2].setPosition(6.0f, 0.0f, -115.0f);
			ActorController.enemies[2].setRoute((byte) 44, (byte) 3);
			this.wheelRangeIndex = 5;
			this.wheels[0].setPosition(-17.0f, 0.0f, -122.0f);
			this.wheels[1].setPosition(-18.0f, 0.0f, -135.5f);
			this.wheels[2].setPosition(5.0f, 0.0f, -147.0f);
			this.goalX = -4;
			this.goalZ = -173;
			this.guardState = 9;
			this.phase = 3;
			((Group) rig.node.find(3)).getChild(1).setRenderingEnable(false);
			((Group) rig.node.find(5)).getChild(1).setRenderingEnable(true);
			((Group) rig.node.find(5)).getChild(2).setRenderingEnable(true);
			if (PlayScreen.playerHealth <= 0) {
				PlayScreen.playerHealth = this.savedPlayerHealth;
				PlayScreen.power = this.savedEnemyHealth;
			}
		}
		
		// Common tail: controls back on, heading cleared, and the camera placed 6 up and 12 along
		// +z from the player, looking at height 5.
		ActorController.controlsEnabled = true;
		for (int i = 0; i < 3; i++) {
			this.heading[i] = 0.0f;
		}
		GameState.camera.setOrigin(matrix[3], matrix[7] + 6.0f, matrix[11] + 11.0f);
		GameState.camera.applyMatrix(matrix);
		GameState.camera.setViewFrame(matrix[3], matrix[7] + 6.0f, matrix[11] + 12.0f, matrix[3], matrix[7] + 5.0f, matrix[11], 0.0f, 1.0f, 0.0f);
	}

	/**
	 * Fades out the wall section that lies between the camera position and
	 * the player, and restores the previously faded one.
	 * 
	 * @param x the x coordinate
	 * 
	 * @param z the z coordinate
	 * 
	 * @return always true
	 */

	protected final boolean isInBounds(final float x, final float z) {
		
		// A point off the grid changes nothing and returns at once.
		final int column = (int)((x + this.cellEdge) / this.tileWidth);
        final int row = (int)((z + this.cellRow) / this.tileHeight);
        
        if (column < 0 || column > 19 || row < 0 || row > 59) {
		    return true;
		}

        boolean finished = true;
        //walk from the given row towards the player's row
        int remaining = this.doorTileIds.length * (row - this.playerCellZ + 1);
        boolean searching = true;
		
		// The first door id met in the column, walking toward the player, ends the search and
		// fades that mesh to alpha 0.3 unless another mesh is already faded. For example, column 2
		// from row 44 meets id 100 at row 40.
		for (int i = row; i >= this.playerCellZ && searching; i--) {
		 
		      for (int codeIndex = 0; codeIndex < this.doorTileIds.length; codeIndex++) {
				
				remaining--;
				
		        if (this.cellMap[i][column] == this.doorTileIds[codeIndex]) { //check tile id
		          
		          searching = false;
		          if (this.highlightedTile == -1) {
		            this.highlightedTile = (byte) codeIndex;
		            
		            // Fading switches the shared mode to alpha blending without depth writes and
		            // gives it to both appearances, so every slot using that mode blends.
		            this.compositeMode.setBlending(CompositingMode.ALPHA);
		    		this.compositeMode.setDepthWriteEnable(false);
		    		this.wallAppearance.setCompositingMode(this.compositeMode);
		    		this.doorAppearance.setCompositingMode(this.compositeMode);
		    
					((Mesh)((Group) this.wallGroup.node).find(this.doorTileIds[codeIndex])).setAppearance(0, this.wallAppearance);
					((Mesh)((Group) this.wallGroup.node).find(this.doorTileIds[codeIndex])).setAppearance(1, this.doorAppearance);
		            
					setWallAlpha(this.doorTileIds[codeIndex], 0.3f);
		          }
		          break;
		        }
		        
		        //tile has expired. revert to normal alpha value
		        if (remaining == 0 && this.highlightedTile >= 0 && this.highlightedTile != -1
		        && this.cellMap[i][column] != this.doorTileIds[this.highlightedTile]) {
		        	
		        	// Reached only on the final check, which means no door id lay in the column
		        	// between the point and the player. The faded mesh goes back to replace
		        	// blending, depth writes and alpha 1.
		        	this.compositeMode.setBlending(CompositingMode.REPLACE);
		    		this.compositeMode.setDepthWriteEnable(true);
		    		this.wallAppearance.setCompositingMode(this.compositeMode);
		    		this.doorAppearance.setCompositingMode(this.compositeMode);
		    		
		    		((Mesh)((Group) this.wallGroup.node).find(this.doorTileIds[this.highlightedTile])).setAppearance(0, this.wallAppearance);
		    		((Mesh)((Group) this.wallGroup.node).find(this.doorTileIds[this.highlightedTile])).setAppearance(1, this.doorAppearance);
		    		
		    		setWallAlpha(this.doorTileIds[this.highlightedTile], 1.0f);
		    		this.highlightedTile = -1;
		        }

		    }
		}
		
		return finished;
	}
	
	
	/**
	 * The mesh is found by its M3G user id, and find returns null when no object carries that id,
	 * so each doorTileIds value needs a matching mesh in the wall model.
	 */
	private void setWallAlpha(final int id, final float alpha) {

		((Mesh)((Group) this.wallGroup.node).find(id)).setAlphaFactor(alpha);
		
	}
		
	/**
	 * Helper method to calculate the position of the center of a cell
	 * 
	 * @param col column position
	 * 
	 * @param row row position
	 * 
	 * @return the corresponding position in world space
	 */

	private float[] tileCenter(final int col, final int row) {

		// For example, column 11, row 32 gives 11*6 - 60 + 3 = 9 and 32*6 - 180 + 3 = 15, the spot
		// where plank 5 is laid flat.
		final float[] cellPos = new float[] {col * this.tileWidth - this.cellEdge, row * this.tileHeight - this.cellRow};
		cellPos[0] += (this.tileWidth / 2);
		cellPos[1] += (this.tileHeight / 2);

		return cellPos;
	}

}
