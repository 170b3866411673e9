/*
 * Runs one game level laid out on a 43-column by 42-row grid of byte tile codes. The constructor
 * builds the shared cellMap, the textures, three recycled enemy fighters, the collapsible planks,
 * the scenery groups and effect nodes parked off the map, and hands a route table to CameraRig.
 * Each frame, update() scales time, drives effects, camera shots, falling planks, the lifts and
 * the ending. isPlayerBlocked() turns the tile under the player into a height, a goal, damage, a
 * plank collapse or a section switch, and restart() rebuilds the same fields from one of three
 * checkpoints. isWallBetween(), isBlocked(), canSee() and isInBounds() answer grid queries, and
 * isInBounds() also fades hut meshes; release() nulls the map and nodes, so it must be the last
 * call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class LevelTwoScene extends ActorController {
	/**
	 * Tile codes of the hut meshes that isInBounds may fade. Each code is also the user ID of a
	 * mesh inside mainGroup and a solid tile in isPlayerBlocked. Replaced by alternateTileCodes
	 * when the player switches section.
	 */
	private byte[] activeTileCodes = null;
	/**
	 * Hut codes of the scenery used after a section switch; they are copied into activeTileCodes
	 * by the door tile 5 and by tile 32.
	 */
	private byte[] alternateTileCodes = null;
	/**
	 * Index into activeTileCodes of the hut that is currently faded, or -1 while every hut is
	 * drawn opaque; isInBounds keeps at most one hut faded at a time.
	 */
	private byte highlightedTileIndex;
	/**
	 * World width of one grid column. The constructor sets it to 258 / 43 = 6 units, and
	 * tileHeight to 252 / 42 = 6 units.
	 */
	private float tileWidth;
	private float tileHeight;
	/**
	 * Ten slots: seven planks made in the constructor for the first walkway and three added by
	 * tile 37 for the second; plankCount tells how many are filled.
	 */
	private MatrixNode[] planks = new MatrixNode[10];
	/**
	 * Scenery drawn by render() and searched for hut meshes by isInBounds; a section switch makes
	 * it refer to the same object as altGroup.
	 */
	private MatrixNode mainGroup;
	/**
	 * rightWalls and altGroup come from cached nodes 29 and 28; render() picks among them by
	 * phaseCode.
	 */
	private MatrixNode altGroup;
	private MatrixNode rightWalls;
	private MatrixNode leftWalls;
	private CompositingMode compositingMode = null;
	private Appearance appearance = null;
	private Appearance altAppearance = null;
	/**
	 * Gate read by tiles 7, 8 and 30: while it is true, tiles 7 and 8 kill the player; while it is
	 * false, tile 30 does. The lift code clears it once a platform sinks below -2 and sets it
	 * again after the platform's 3000 ms rest at the bottom.
	 */
	private boolean playerEnabled = true;
	/**
	 * Set when the player first reaches plank tile 9 or 18 from the walkway height; while set,
	 * update() lowers every plank whose plankFalling flag is 1.
	 */
	private boolean collapsing;
	/**
	 * Once set, update() lowers the player 0.02 units per ms until height 3, then zeroes health
	 * and starts sequence 5.
	 */
	private boolean playerFalling;
	/**
	 * Parity of the last plank tile stepped on: odd plank codes set it and even ones clear it, and
	 * plankTimer restarts only when it flips, so the timer measures time spent on the current
	 * plank. Tile 37 also uses it as a one-shot latch for laying out the second walkway.
	 */
	private boolean oddPlank;
	/**
	 * One flag per plank; 1 makes update() sink that plank while collapsing is set.
	 */
	private byte[] plankFalling = new byte[10];
	/**
	 * Milliseconds on the current plank; after 1000 ms that tile's own plank starts to fall.
	 */
	private int plankTimer = 0;
	/**
	 * Section progress written by tiles and by the ending; restart() compares it with stageId to
	 * choose a checkpoint.
	 */
	private byte phase;
	/**
	 * Number of filled slots in planks: 7 after the constructor, 10 after tile 37, and reset to 7
	 * by the third restart checkpoint.
	 */
	private byte plankCount = 0;
	/**
	 * One-shot latch used by the ending: it records whether the current camera shot has done its
	 * setup, and flips at the start of each shot.
	 */
	private boolean firstEntry = true;
	/**
	 * defeatedCount recorded when a later section is entered; restart() restores it for the second
	 * and third checkpoints.
	 */
	private byte savedStage;
	/**
	 * Selects which scenery render() draws: 0, 1, 3 or 8.
	 */
	private byte phaseCode;
	/**
	 * Handed to CameraRig.routePoints in the constructor and cleared in release(); the setRoute
	 * calls in this class pass start values from 0 to 44 in steps of 4.
	 */
	private float[] coordinateTable = new float[] { -94.0F, 3.0F, -93.0F, -16.0F, -36.0F, -27.0F, -52.0F, -28.0F, -94.0F, -80.0F, -113.0F, -79.0F,
			-82.0F, -92.0F, -79.0F, -109.0F, -104.0F, -115.0F, -93.0F, -99.0F, 2.0F, -68.0F, -20.0F, -68.0F, 115.0F,
			-54.0F, 115.0F, -71.0F, 102.0F, -51.0F, 102.0F, -72.0F, 75.0F, -12.0F, 75.0F, 8.0F, -7.0F, 17.0F, 19.0F,
			17.0F, 111.0F, 45.0F, 94.0F, 45.0F, 85.0F, 55.0F, 96.0F, 54.0F};
	private Texture2D blackTexture = null;
	private Texture2D brownTexture = null;
	/**
	 * Milliseconds a lift has spent resting at its top or bottom; reset each time the lift turns
	 * round.
	 */
	private float phaseTimer;
	/**
	 * Direction of the current lift: true moves it down, false moves it up.
	 */
	private boolean sinking = true;
	/**
	 * Chooses which lift update() moves: the stage 2 and stage 8 lifts run while it is false, the
	 * stage 3 to 5 and stage 10 lifts while it is true.
	 */
	private boolean liftActive;
	private MatrixNode sparkleEffect = null;
	/**
	 * Raised by each enemy defeat and set directly by some tiles; it selects enemy placement, the
	 * lift that moves, the ending at 12 and the restart checkpoint.
	 */
	private byte stageId = 0;
	/**
	 * Milliseconds spent on door tile 5. After the switch it is set to -10000, so another 12000 ms
	 * on the tile are needed before it can fire again.
	 */
	private int doorTimer;
	/**
	 * Row count of the grid (42), used by isBlocked as its row limit.
	 */
	private float gridY;
	/**
	 * Player health and PlayScreen.power recorded when a later section is entered, only while
	 * health is positive; restart() puts them back if the player has died.
	 */
	private byte savedPlayerHealth;
	private byte savedEnemyHealth;

	/**
	 * Builds the level once: fighters and their textures, the tile map, the grid metrics, planks
	 * placed from the map, effect nodes, and the scenery groups with their images. Failures inside
	 * the two try blocks are printed and not rethrown.
	 */
	public LevelTwoScene(PlayerCharacter player, byte mode) {
		this.enemyCount = 3;
		this.enemyParts = new MatrixNode[this.enemyCount];
		this.spriteParts = new MatrixNode[5];
		this.defeatedCount = 0;
		this.breakFlag = 12;
		// Keeps the model PlayScreen shows on entry; render() draws it together with mainGroup
		// during the ending.
		this.leftWalls = PlayScreen.model;
		this.monk = new MatrixNode(NodeCache.getNode(9));
		// 500 on every axis lies far outside the ±128 play area and serves as the hidden position
		// for many nodes here.
		this.monk.setPosition(500.0F, 500.0F, 500.0F);

		try {
			Image blackImage = Image.createImage("/sol_black.png");
			Image2D blackImage2D = new Image2D(Image2D.RGB, blackImage);
			this.blackTexture = new Texture2D(blackImage2D);
			Image brownImage = Image.createImage("/sol_brown.png");
			Image2D brownImage2D = new Image2D(Image2D.RGB, brownImage);
			this.brownTexture = new Texture2D(brownImage2D);
		} catch (Exception ex) {
			System.out.println(new StringBuffer("Images   ").append(ex).toString());
		}

		// FUNC_REPLACE makes the texture colour replace the lit surface colour, so each fighter's
		// look comes from the image alone.
		this.brownTexture.setBlending(Texture2D.FUNC_REPLACE);
		this.blackTexture.setBlending(Texture2D.FUNC_REPLACE);
		this.compositingMode = new CompositingMode();
		// One template node is duplicated for each of the three fighters, so each has its own
		// transform and animation.
		MatrixNode fighterTemplate = new MatrixNode(NodeCache.getNode(6));
		enemies = new Fighter[this.enemyCount];

		for (int i = 0; i < this.enemyCount; ++i) {
			enemies[i] = new Fighter((Node) fighterTemplate.node.duplicate());
			// Numbers start at 1; onEnemyDefeated subtracts 1 from getNumber() to find the
			// fighter's ring in enemyParts.
			enemies[i].setNumber((byte) (i + 1));
			enemies[i].subState = 0;
			this.enemyParts[i] = new MatrixNode(ModelLoader.load("/common/ring.m3g"));
		}

		// The third fighter starts attacking and wears the brown texture on part 3, the other two
		// the black one on part 2; restart() and placeActors() swap these as stages change.
		enemies[2].attacking = true;
		applyTexture(enemies[0], this.blackTexture, 2);
		applyTexture(enemies[1], this.blackTexture, 2);
		applyTexture(enemies[2], this.brownTexture, 3);

		// Tile map of the level: 42 rows of 43 tile codes
		byte[][] rows = new byte[42][];
		// First row: wall code 1 on columns 0 to 16, then hut code 106, which is solid and, after
		// a section switch, also fadeable.
		rows[0] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 106, 106, 106, 106, 106, 106, 106, 106,
				106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106};
		// Entries left unset stay 0, the open-floor code that isPlayerBlocked treats as ground
		// level. Row 1 carries the first walkway: start code 8 at column 7, plank codes 9 to 15 at
		// columns 8 to 14, end code 16 at column 15, then the stair codes 5, 4, 3, 2.
		byte[] row1 = new byte[43];
		row1[0] = 1;
		row1[1] = 67;
		row1[2] = 6;
		row1[3] = 6;
		row1[4] = 6;
		row1[5] = 6;
		row1[6] = 6;
		row1[7] = 8;
		row1[8] = 9;
		row1[9] = 10;
		row1[10] = 11;
		row1[11] = 12;
		row1[12] = 13;
		row1[13] = 14;
		row1[14] = 15;
		row1[15] = 16;
		row1[16] = 5;
		row1[17] = 4;
		row1[18] = 3;
		row1[19] = 2;
		row1[23] = 17;
		row1[24] = 72;
		row1[25] = 72;
		row1[26] = 77;
		row1[27] = 17;
		row1[28] = 74;
		row1[29] = 74;
		row1[30] = 34;
		row1[31] = 17;
		row1[42] = 1;
		rows[1] = row1;
		byte[] row2 = new byte[43];
		row2[0] = 1;
		row2[1] = 67;
		row2[2] = 6;
		row2[3] = 6;
		row2[4] = 6;
		row2[5] = 6;
		row2[6] = 6;
		row2[15] = 1;
		row2[16] = 31;
		row2[17] = 31;
		row2[18] = 31;
		row2[19] = 31;
		row2[20] = 31;
		row2[21] = 31;
		row2[22] = 31;
		row2[23] = 17;
		row2[24] = 72;
		row2[25] = 72;
		row2[26] = 77;
		row2[27] = 17;
		row2[28] = 74;
		row2[29] = 74;
		row2[30] = 34;
		row2[31] = 17;
		row2[42] = 1;
		rows[2] = row2;
		byte[] row3 = new byte[43];
		row3[0] = 1;
		row3[1] = 67;
		row3[2] = 6;
		row3[3] = 6;
		row3[4] = 6;
		row3[5] = 6;
		row3[6] = 6;
		row3[15] = 1;
		row3[16] = 31;
		row3[17] = 31;
		row3[18] = 31;
		row3[19] = 31;
		row3[20] = 31;
		row3[21] = 31;
		row3[22] = 31;
		row3[23] = 17;
		row3[24] = 72;
		row3[25] = 72;
		row3[26] = 77;
		row3[27] = 17;
		row3[28] = 74;
		row3[29] = 74;
		row3[30] = 34;
		row3[31] = 17;
		row3[42] = 1;
		rows[3] = row3;
		// Code 32 on this row and the next switches the level to its alternate scenery when walked
		// on; the code 17 cells hurt the player and refuse the move.
		byte[] row4 = new byte[43];
		row4[0] = 1;
		row4[1] = 67;
		row4[2] = 6;
		row4[3] = 6;
		row4[4] = 6;
		row4[5] = 6;
		row4[6] = 6;
		row4[15] = 1;
		row4[16] = 32;
		row4[17] = 32;
		row4[18] = 32;
		row4[19] = 32;
		row4[20] = 32;
		row4[21] = 32;
		row4[22] = 32;
		row4[23] = 17;
		row4[24] = 28;
		row4[25] = 17;
		row4[26] = 27;
		row4[27] = 17;
		row4[28] = 28;
		row4[29] = 17;
		row4[30] = 34;
		row4[31] = 17;
		row4[42] = 1;
		rows[4] = row4;
		byte[] row5 = new byte[43];
		row5[0] = 1;
		row5[1] = 67;
		row5[2] = 6;
		row5[3] = 6;
		row5[4] = 6;
		row5[5] = 6;
		row5[6] = 6;
		row5[15] = 1;
		row5[16] = 32;
		row5[17] = 32;
		row5[18] = 32;
		row5[19] = 32;
		row5[20] = 32;
		row5[21] = 32;
		row5[22] = 32;
		row5[23] = 17;
		row5[24] = 28;
		row5[25] = 17;
		row5[26] = 27;
		row5[27] = 17;
		row5[28] = 28;
		row5[29] = 17;
		row5[30] = 34;
		row5[31] = 17;
		row5[42] = 1;
		rows[5] = row5;
		byte[] row6 = new byte[43];
		row6[0] = 1;
		row6[1] = 67;
		row6[2] = 6;
		row6[3] = 6;
		row6[4] = 6;
		row6[5] = 6;
		row6[6] = 6;
		row6[15] = 1;
		row6[22] = 28;
		row6[23] = 17;
		row6[24] = 28;
		row6[25] = 17;
		row6[26] = 28;
		row6[27] = 17;
		row6[28] = 28;
		row6[29] = 17;
		row6[30] = 34;
		row6[31] = 17;
		row6[42] = 1;
		rows[6] = row6;
		// Codes 43, 42, 41 and 40 down column 1 over rows 7 to 10 form a second stair, which
		// isPlayerBlocked handles like codes 5, 4, 3 and 2.
		byte[] row7 = new byte[43];
		row7[0] = 1;
		row7[1] = 43;
		row7[15] = 1;
		row7[22] = 28;
		row7[23] = 17;
		row7[24] = 28;
		row7[25] = 17;
		row7[26] = 28;
		row7[27] = 17;
		row7[28] = 28;
		row7[29] = 17;
		row7[30] = 34;
		row7[31] = 17;
		row7[42] = 1;
		rows[7] = row7;
		byte[] row8 = new byte[43];
		row8[0] = 1;
		row8[1] = 42;
		row8[15] = 1;
		row8[22] = 28;
		row8[23] = 17;
		row8[24] = 76;
		row8[25] = 17;
		row8[26] = 28;
		row8[27] = 17;
		row8[28] = 28;
		row8[29] = 17;
		row8[30] = 34;
		row8[31] = 17;
		row8[42] = 1;
		rows[8] = row8;
		byte[] row9 = new byte[43];
		row9[0] = 1;
		row9[1] = 41;
		row9[2] = 62;
		row9[15] = 1;
		row9[22] = 28;
		row9[23] = 17;
		row9[24] = 71;
		row9[25] = 17;
		row9[26] = 28;
		row9[27] = 17;
		row9[28] = 28;
		row9[29] = 17;
		row9[30] = 34;
		row9[31] = 17;
		row9[42] = 1;
		rows[9] = row9;
		byte[] row10 = new byte[43];
		row10[0] = 1;
		row10[1] = 40;
		row10[2] = 62;
		row10[15] = 1;
		row10[16] = 70;
		row10[17] = 71;
		row10[18] = 71;
		row10[19] = 71;
		row10[20] = 71;
		row10[21] = 71;
		row10[22] = 28;
		row10[23] = 17;
		row10[24] = 28;
		row10[25] = 17;
		row10[26] = 28;
		row10[27] = 17;
		row10[28] = 28;
		row10[29] = 17;
		row10[30] = 75;
		row10[31] = 17;
		row10[37] = 70;
		row10[38] = 70;
		row10[39] = 70;
		row10[40] = 70;
		row10[41] = 70;
		row10[42] = 1;
		rows[10] = row10;
		byte[] row11 = new byte[43];
		row11[0] = 1;
		row11[1] = 62;
		row11[2] = 62;
		row11[15] = 1;
		row11[16] = 1;
		row11[17] = 1;
		row11[18] = 1;
		row11[19] = 71;
		row11[20] = 71;
		row11[21] = 71;
		row11[22] = 71;
		row11[23] = 71;
		row11[24] = 76;
		row11[25] = 17;
		row11[26] = 73;
		row11[27] = 73;
		row11[28] = 78;
		row11[29] = 17;
		row11[30] = 75;
		row11[37] = 70;
		row11[38] = 70;
		row11[39] = 70;
		row11[40] = 70;
		row11[41] = 70;
		row11[42] = 1;
		rows[11] = row11;
		byte[] row12 = new byte[43];
		row12[0] = 1;
		row12[11] = 38;
		row12[12] = 38;
		row12[13] = 38;
		row12[14] = 38;
		row12[15] = 1;
		row12[16] = 1;
		row12[17] = 1;
		row12[18] = 1;
		row12[19] = 71;
		row12[20] = 71;
		row12[21] = 71;
		row12[22] = 71;
		row12[23] = 71;
		row12[24] = 76;
		row12[25] = 17;
		row12[26] = 73;
		row12[27] = 73;
		row12[28] = 78;
		row12[29] = 17;
		row12[30] = 75;
		row12[36] = 70;
		row12[37] = 70;
		row12[38] = 70;
		row12[39] = 70;
		row12[40] = 70;
		row12[41] = 70;
		row12[42] = 1;
		rows[12] = row12;
		byte[] row13 = new byte[43];
		row13[0] = 1;
		row13[11] = 38;
		row13[12] = 38;
		row13[13] = 38;
		row13[14] = 38;
		row13[15] = 1;
		row13[16] = 1;
		row13[17] = 1;
		row13[18] = 1;
		row13[19] = 71;
		row13[20] = 71;
		row13[21] = 71;
		row13[22] = 71;
		row13[23] = 71;
		row13[24] = 76;
		row13[25] = 17;
		row13[26] = 73;
		row13[27] = 73;
		row13[28] = 78;
		row13[29] = 17;
		row13[30] = 75;
		row13[36] = 70;
		row13[37] = 70;
		row13[38] = 70;
		row13[39] = 70;
		row13[40] = 70;
		row13[41] = 70;
		row13[42] = 1;
		rows[13] = row13;
		// A full dividing row of walls, hut codes 102 and 107, and hazard code 7.
		rows[14] = new byte[]{1, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 7, 7, 7, 1, 1, 1, 107, 107, 107,
				107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 7, 7, 7, 1};
		byte[] row15 = new byte[43];
		row15[0] = 1;
		row15[1] = 102;
		row15[2] = 102;
		row15[3] = 102;
		row15[11] = 70;
		row15[12] = 70;
		row15[13] = 70;
		row15[14] = 70;
		row15[15] = 70;
		row15[16] = 70;
		row15[17] = 1;
		row15[18] = 107;
		row15[19] = 107;
		row15[20] = 107;
		row15[33] = 35;
		row15[34] = 35;
		row15[35] = 36;
		row15[36] = 36;
		row15[37] = 37;
		row15[38] = 37;
		row15[39] = 37;
		row15[40] = 37;
		row15[41] = 37;
		row15[42] = 1;
		rows[15] = row15;
		byte[] row16 = new byte[43];
		row16[0] = 1;
		row16[1] = 102;
		row16[2] = 102;
		row16[3] = 102;
		row16[11] = 70;
		row16[12] = 70;
		row16[13] = 70;
		row16[14] = 70;
		row16[15] = 70;
		row16[16] = 70;
		row16[17] = 1;
		row16[18] = 107;
		row16[19] = 107;
		row16[20] = 107;
		row16[33] = 35;
		row16[34] = 35;
		row16[35] = 36;
		row16[36] = 36;
		row16[37] = 37;
		row16[38] = 37;
		row16[39] = 37;
		row16[40] = 37;
		row16[41] = 37;
		row16[42] = 1;
		rows[16] = row16;
		byte[] row17 = new byte[43];
		row17[0] = 1;
		row17[1] = 102;
		row17[2] = 102;
		row17[3] = 102;
		row17[11] = 70;
		row17[12] = 70;
		row17[13] = 70;
		row17[14] = 70;
		row17[15] = 70;
		row17[16] = 70;
		row17[17] = 1;
		row17[18] = 107;
		row17[19] = 107;
		row17[20] = 107;
		row17[33] = 35;
		row17[34] = 35;
		row17[35] = 36;
		row17[36] = 36;
		row17[42] = 1;
		rows[17] = row17;
		byte[] row18 = new byte[43];
		row18[0] = 1;
		row18[11] = 70;
		row18[12] = 70;
		row18[13] = 70;
		row18[14] = 70;
		row18[15] = 70;
		row18[16] = 70;
		row18[17] = 1;
		row18[33] = 35;
		row18[34] = 35;
		row18[35] = 36;
		row18[36] = 36;
		row18[42] = 1;
		rows[18] = row18;
		byte[] row19 = new byte[43];
		row19[0] = 1;
		row19[11] = 70;
		row19[12] = 70;
		row19[13] = 70;
		row19[14] = 70;
		row19[15] = 70;
		row19[16] = 70;
		row19[17] = 1;
		row19[29] = 108;
		row19[30] = 108;
		row19[31] = 108;
		row19[33] = 35;
		row19[34] = 35;
		row19[35] = 36;
		row19[36] = 36;
		row19[42] = 1;
		rows[19] = row19;
		byte[] row20 = new byte[43];
		row20[0] = 1;
		row20[11] = 70;
		row20[12] = 70;
		row20[13] = 70;
		row20[14] = 70;
		row20[15] = 70;
		row20[16] = 70;
		row20[17] = 1;
		row20[29] = 108;
		row20[30] = 108;
		row20[31] = 108;
		row20[33] = 35;
		row20[34] = 35;
		row20[35] = 36;
		row20[36] = 36;
		row20[42] = 1;
		rows[20] = row20;
		byte[] row21 = new byte[43];
		row21[0] = 1;
		row21[11] = 70;
		row21[12] = 70;
		row21[13] = 70;
		row21[14] = 70;
		row21[15] = 70;
		row21[16] = 70;
		row21[17] = 1;
		row21[29] = 108;
		row21[30] = 108;
		row21[31] = 108;
		row21[33] = 35;
		row21[34] = 35;
		row21[35] = 36;
		row21[36] = 36;
		row21[42] = 1;
		rows[21] = row21;
		byte[] row22 = new byte[43];
		row22[0] = 1;
		row22[17] = 1;
		row22[33] = 35;
		row22[34] = 35;
		row22[35] = 36;
		row22[36] = 36;
		row22[42] = 1;
		rows[22] = row22;
		byte[] row23 = new byte[43];
		row23[0] = 1;
		row23[17] = 1;
		row23[18] = 70;
		row23[19] = 70;
		row23[20] = 70;
		row23[21] = 70;
		row23[22] = 70;
		row23[23] = 70;
		row23[33] = 35;
		row23[34] = 35;
		row23[35] = 36;
		row23[36] = 36;
		row23[39] = 1;
		row23[40] = 1;
		row23[41] = 1;
		row23[42] = 1;
		rows[23] = row23;
		byte[] row24 = new byte[43];
		row24[0] = 1;
		row24[17] = 1;
		row24[18] = 70;
		row24[19] = 70;
		row24[20] = 70;
		row24[21] = 70;
		row24[22] = 70;
		row24[23] = 70;
		row24[33] = 35;
		row24[34] = 35;
		row24[35] = 36;
		row24[36] = 36;
		row24[39] = 1;
		row24[40] = 1;
		row24[41] = 1;
		row24[42] = 1;
		rows[24] = row24;
		byte[] row25 = new byte[43];
		row25[0] = 1;
		row25[5] = 101;
		row25[6] = 101;
		row25[7] = 101;
		row25[11] = 101;
		row25[12] = 101;
		row25[13] = 101;
		row25[17] = 1;
		row25[18] = 70;
		row25[19] = 70;
		row25[20] = 70;
		row25[21] = 70;
		row25[22] = 70;
		row25[23] = 70;
		row25[33] = 35;
		row25[34] = 35;
		row25[35] = 36;
		row25[36] = 36;
		row25[39] = 1;
		row25[40] = 1;
		row25[41] = 1;
		row25[42] = 1;
		rows[25] = row25;
		// Another full row; the code 39 cells at columns 8 to 10 are its opening, which sets floor
		// height and a goal.
		rows[26] = new byte[]{101, 101, 101, 101, 101, 101, 101, 101, 39, 39, 39, 101, 101, 101, 101, 101, 101, 101, 7, 7,
				7, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		byte[] row27 = new byte[43];
		row27[0] = 1;
		row27[5] = 101;
		row27[6] = 101;
		row27[7] = 101;
		row27[11] = 101;
		row27[12] = 101;
		row27[13] = 101;
		row27[17] = 1;
		row27[18] = 44;
		row27[19] = 44;
		row27[20] = 44;
		row27[21] = 44;
		row27[22] = 1;
		row27[35] = 6;
		row27[36] = 6;
		row27[37] = 6;
		row27[38] = 6;
		row27[39] = 6;
		row27[40] = 6;
		row27[41] = 6;
		row27[42] = 1;
		rows[27] = row27;
		byte[] row28 = new byte[43];
		row28[0] = 1;
		row28[17] = 1;
		row28[18] = 30;
		row28[19] = 30;
		row28[20] = 30;
		row28[21] = 30;
		row28[22] = 1;
		row28[35] = 6;
		row28[36] = 6;
		row28[37] = 6;
		row28[38] = 6;
		row28[39] = 6;
		row28[40] = 6;
		row28[41] = 6;
		row28[42] = 1;
		rows[28] = row28;
		byte[] row29 = new byte[43];
		row29[0] = 1;
		row29[17] = 1;
		row29[18] = 70;
		row29[19] = 70;
		row29[20] = 70;
		row29[21] = 70;
		row29[22] = 1;
		row29[35] = 6;
		row29[36] = 6;
		row29[37] = 6;
		row29[38] = 6;
		row29[39] = 6;
		row29[40] = 6;
		row29[41] = 6;
		row29[42] = 1;
		rows[29] = row29;
		byte[] row30 = new byte[43];
		row30[0] = 1;
		row30[17] = 1;
		row30[18] = 7;
		row30[19] = 7;
		row30[20] = 7;
		row30[21] = 7;
		row30[22] = 1;
		row30[35] = 6;
		row30[36] = 6;
		row30[37] = 6;
		row30[38] = 6;
		row30[39] = 6;
		row30[40] = 6;
		row30[41] = 6;
		row30[42] = 1;
		rows[30] = row30;
		byte[] row31 = new byte[43];
		row31[0] = 1;
		row31[17] = 1;
		row31[18] = 70;
		row31[19] = 70;
		row31[20] = 70;
		row31[21] = 70;
		row31[22] = 1;
		row31[35] = 6;
		row31[36] = 6;
		row31[37] = 6;
		row31[38] = 6;
		row31[39] = 6;
		row31[40] = 6;
		row31[41] = 6;
		row31[42] = 1;
		rows[31] = row31;
		byte[] row32 = new byte[43];
		row32[0] = 1;
		row32[17] = 1;
		row32[18] = 30;
		row32[19] = 30;
		row32[20] = 30;
		row32[21] = 30;
		row32[22] = 1;
		row32[35] = 6;
		row32[36] = 6;
		row32[37] = 6;
		row32[38] = 6;
		row32[39] = 6;
		row32[40] = 6;
		row32[41] = 6;
		row32[42] = 1;
		rows[32] = row32;
		byte[] row33 = new byte[43];
		row33[0] = 1;
		row33[17] = 1;
		row33[18] = 61;
		row33[19] = 61;
		row33[20] = 61;
		row33[21] = 61;
		row33[22] = 1;
		row33[23] = 1;
		row33[24] = 1;
		row33[25] = 1;
		row33[35] = 6;
		row33[36] = 6;
		row33[37] = 6;
		row33[38] = 6;
		row33[39] = 6;
		row33[40] = 6;
		row33[41] = 6;
		row33[42] = 1;
		rows[33] = row33;
		byte[] row34 = new byte[43];
		row34[0] = 1;
		row34[17] = 1;
		row34[18] = 61;
		row34[19] = 61;
		row34[20] = 61;
		row34[21] = 61;
		row34[22] = 1;
		row34[23] = 1;
		row34[24] = 1;
		row34[25] = 1;
		row34[26] = 1;
		row34[27] = 1;
		row34[28] = 1;
		row34[29] = 1;
		row34[30] = 1;
		row34[31] = 1;
		row34[32] = 1;
		row34[33] = 1;
		row34[34] = 1;
		row34[35] = 6;
		row34[36] = 6;
		row34[37] = 6;
		row34[38] = 6;
		row34[39] = 6;
		row34[40] = 6;
		row34[41] = 6;
		row34[42] = 1;
		rows[34] = row34;
		// The second walkway: stair codes 45 to 48, start code 29, plank codes 18 to 27 and end
		// code 33. Codes 18 to 24 reuse the first seven planks; 25 to 27 receive new planks at
		// tile 37.
		byte[] row35 = new byte[43];
		row35[0] = 1;
		row35[17] = 1;
		row35[20] = 45;
		row35[21] = 46;
		row35[22] = 47;
		row35[23] = 48;
		row35[24] = 29;
		row35[25] = 18;
		row35[26] = 19;
		row35[27] = 20;
		row35[28] = 21;
		row35[29] = 22;
		row35[30] = 23;
		row35[31] = 24;
		row35[32] = 25;
		row35[33] = 26;
		row35[34] = 27;
		row35[35] = 33;
		row35[36] = 6;
		row35[37] = 6;
		row35[38] = 6;
		row35[39] = 6;
		row35[40] = 6;
		row35[41] = 6;
		row35[42] = 1;
		rows[35] = row35;
		byte[] row36 = new byte[43];
		row36[0] = 1;
		row36[6] = 100;
		row36[7] = 100;
		row36[8] = 100;
		row36[9] = 100;
		row36[10] = 100;
		row36[11] = 100;
		row36[12] = 100;
		row36[13] = 100;
		row36[14] = 100;
		row36[15] = 100;
		row36[16] = 100;
		row36[17] = 100;
		row36[18] = 1;
		row36[19] = 1;
		row36[20] = 1;
		row36[21] = 1;
		row36[22] = 1;
		row36[23] = 1;
		row36[24] = 1;
		row36[25] = 1;
		row36[26] = 1;
		row36[27] = 1;
		row36[28] = 1;
		row36[29] = 1;
		row36[30] = 1;
		row36[31] = 1;
		row36[32] = 1;
		row36[33] = 1;
		row36[34] = 1;
		row36[35] = 1;
		row36[36] = 1;
		row36[37] = 1;
		row36[38] = 1;
		row36[39] = 1;
		row36[40] = 1;
		row36[41] = 1;
		row36[42] = 1;
		rows[36] = row36;
		byte[] row37 = new byte[43];
		row37[0] = 1;
		row37[1] = 1;
		row37[2] = 1;
		row37[3] = 1;
		row37[4] = 1;
		row37[5] = 1;
		row37[6] = 1;
		rows[37] = row37;
		// Rows 38 to 41 stay all zero.
		rows[38] = new byte[43];
		rows[39] = new byte[43];
		rows[40] = new byte[43];
		rows[41] = new byte[43];
		// From here every grid query indexes cellMap[row][column], with the row taken from z and
		// the column from x.
		cellMap = rows;
		CameraRig.routePoints = this.coordinateTable;
		this.rig = player;
		this.matrix = this.rig.matrix;
		this.rig.reset();
		this.bots = new BotController(enemies, this.rig);
		// Hut codes for the starting scenery and for the alternate one; isInBounds scans for
		// whichever set is active.
		this.activeTileCodes = new byte[]{100, 101, 102};
		this.alternateTileCodes = new byte[]{106, 107, 108};
		this.highlightedTileIndex = -1;
		// These are the offsets added to x and z before dividing by the tile size, so x = -129
		// maps to column 0 and z = -126 to row 0.
		this.cellRow = 129;
		this.cellCol = 126;
		gridX = 43.0F;
		gridY = 42.0F;
		// Example: 129 * 2 = 258 divided by gridX 43 gives 6.0, and 126 * 2 / 42 gives 6.0, so
		// each tile is 6 by 6 world units; x = -107 falls in column (-107 + 129) / 6 = 3.
		this.tileWidth = this.cellRow * 2 / gridX;
		this.tileHeight = this.cellCol * 2 / gridY;
		// Five markers at scale 2.5 placed at the first section's positions; isPlayerBlocked and
		// restart() move them to other sets for later sections.
		MatrixNode spriteTemplate = new MatrixNode(NodeCache.getNode(18));

		for (int i = 0; i < 5; ++i) {
			this.spriteParts[i] = new MatrixNode(spriteTemplate.node);
			this.spriteParts[i].setScale(2.5F, 2.5F, 2.5F);
		}

		this.spriteParts[0].setPosition(-60.0F, 3.0F, 53.0F);
		this.spriteParts[1].setPosition(-97.0F, 3.0F, -20.0F);
		this.spriteParts[2].setPosition(-35.0F, 3.0F, -25.0F);
		this.spriteParts[3].setPosition(-112.0F, 3.0F, -69.0F);
		this.spriteParts[4].setPosition(-78.0F, 13.0F, -115.0F);
		MatrixNode plankTemplate = new MatrixNode(NodeCache.getNode(30));

		// Scans row 1, columns 8 to 14, for plank codes 9 to 15 and puts a plank on each tile
		// centre at height 9.5. With the map above this gives seven planks, so plankCount ends at
		// 7 and planks[0..6] match codes 9..15. Example: column 8 centres at x = 48 - 129 + 3 =
		// -78, row 1 at z = -117.
		for (int column = 8; column < 15; ++column) {
			switch (cellMap[1][column]) {
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15: {
					this.planks[this.plankCount] = new MatrixNode(plankTemplate.node);
					float[] position = this.tileToWorld(column, 1);
					this.planks[this.plankCount].setPosition(position[0], 9.5F, position[1]);
					++this.plankCount;
					break;
				}
				default:
					break;
			}
		}

		// Marker, drop, pulse, beacon, blood and effect nodes; those set to 500 or 1000 on every
		// axis stay out of view until used.
		this.marker = new MatrixNode(NodeCache.getNode(11));
		this.marker.setScale(0.4F, 0.4F, 0.4F);
		this.drop = new MatrixNode(NodeCache.getNode(10));
		this.drop.setPosition(1000.0F, 1000.0F, 1000.0F);
		this.pulseSprite = new MatrixNode(NodeCache.getNode(17));
		this.pulseSprite.setPosition(500.0F, 500.0F, 500.0F);
		this.beaconSprite = new MatrixNode(NodeCache.getNode(20));
		this.beaconSprite.setPosition(111.0F, 3.0F, 4.0F);
		this.bloodScatter = new MatrixNode(NodeCache.getNode(13));
		this.bloodScatter.setPosition(500.0F, 500.0F, 500.0F);

		// The huts image goes onto the main, alternate and cached group meshes, and the floor
		// image onto the second appearance of groups 26 and 29. Cache entries 27 and 28 are
		// removed once the level holds its own references.
		try {
			Image2D hutsImage = new Image2D(Image2D.RGB, Image.createImage("/Level2/Level2Huts.png"));
			this.mainGroup = new MatrixNode(NodeCache.getNode(27));
			NodeCache.removeNode(27);
			this.altGroup = new MatrixNode(NodeCache.getNode(28));
			NodeCache.removeNode(28);
			this.rightWalls = new MatrixNode(NodeCache.getNode(29));
			// appearance and altAppearance keep these Appearance objects so isInBounds can later
			// change their compositing mode when it fades a hut.
			this.appearance = ((Mesh) ((Group) this.mainGroup.node).getChild(0)).getAppearance(0);
			this.appearance.getTexture(0).setImage(hutsImage);
			((Mesh) NodeCache.getGroupChild(26, 0)).getAppearance(0).getPolygonMode().setCulling(PolygonMode.CULL_BACK);
			((Mesh) ((Group) this.mainGroup.node).getChild(0)).setAppearance(0, this.appearance);
			Image2D floorImage = new Image2D(Image2D.RGB, Image.createImage("/Level2/Level2Floor.png"));
			((Mesh) NodeCache.getGroupChild(26, 0)).getAppearance(0).getTexture(0).setImage(hutsImage);
			((Mesh) NodeCache.getGroupChild(26, 0)).getAppearance(1).getTexture(0).setImage(floorImage);
			((Mesh) ((Group) this.mainGroup.node).getChild(2)).setTranslation(0.0F, -0.3F, 0.0F);
			this.altAppearance = ((Mesh) ((Group) this.altGroup.node).getChild(0)).getAppearance(0);
			this.altAppearance.getTexture(0).setImage(hutsImage);
			((Mesh) NodeCache.getGroupChild(29, 8)).getAppearance(0).getTexture(0).setImage(hutsImage);
			((Mesh) NodeCache.getGroupChild(29, 8)).getAppearance(1).getTexture(0).setImage(floorImage);
		} catch (Exception ex) {
			System.out.println(new StringBuffer("texture ").append(ex).toString());
		}

		// Loaded from its own file instead of the node cache and scaled to 0.8; update() positions
		// and animates it while a sparkle is pending.
		this.sparkleEffect = new MatrixNode(ModelLoader.load("/SparkleEffect.m3g"));
		this.sparkleEffect.scale(0.8F, 0.8F, 0.8F);
		this.strikeEffect = new MatrixNode(NodeCache.getNode(16));
		this.strikeEffect.setPosition(500.0F, 500.0F, 500.0F);
		this.winningEffect = new MatrixNode(NodeCache.getNode(14));
		this.winningEffect.setPosition(500.0F, 500.0F, 500.0F);
	}

	/**
	 * Per-frame logic. The order matters: the frame delta is clamped and scaled before
	 * super.update() so the base class sees the same time step as the rest of this method, and
	 * attackerCount is cleared last.
	 */
	public final void update() {

		// Caps a frame at 100 ms so a stall cannot move lifts, planks or the falling player far in
		// one step; at 0.007 units per ms a lift then moves at most 0.7 units per frame.
		if (GameState.frameDelta > 100) {
			GameState.frameDelta = 100;
		}

		// Slow motion while the player's locked attack plays sequence 11: a 100 ms frame becomes
		// 30 ms. Otherwise camera state 100 goes back to the follow camera.
		if (this.rig.attackLocked && this.rig.sequenceIndex == 11) {
			GameState.frameDelta = (int) (GameState.frameDelta * 0.3F);
		} else if (cameraState == 100) {
			cameraState = 0;
		}

		// freezeTime counts milliseconds while freezeFlag is up: past 100 ms the camera returns to
		// state 0, past 1000 ms the flag drops and the count restarts.
		if (ActorController.freezeFlag) {
			this.freezeTime += GameState.frameDelta;
			if (this.freezeTime > 100.0F) {
				cameraState = 0;
			}

			if (this.freezeTime > 1000.0F) {
				ActorController.freezeFlag = false;
				this.freezeTime = 0.0F;
			}
		}

		// Runs the shared per-frame logic with the adjusted delta before the level's own steps
		// below.
		super.update();

		// Touch in the lower-left corner advances the ending sequence
		if (MainCanvas.pointerX >= 0 && MainCanvas.pointerX <= 40 && MainCanvas.pointerY >= MainCanvas.height - 40 && MainCanvas.pointerY <= MainCanvas.height && this.stageId == 12 && this.turnTimer >= 3000.0F) {
			++cameraState;
		}

		// During the player's sequence 12 the sparkle sits 3 units back along the targeted enemy's
		// local z axis (matrix entries 2 and 10); when that enemy plays sequence 1 it sits 2 units
		// back from the player. After 400 ms it is parked at 500 and the pending flag cleared.
		if (ActorController.sparklePending) {
			if (this.rig.sequenceIndex == 12) {
				this.sparkleEffect.setPosition(enemies[this.rig.targetIndex].matrix[3] - enemies[this.rig.targetIndex].matrix[2] * 3.0F, 5.0F, enemies[this.rig.targetIndex].matrix[11] - enemies[this.rig.targetIndex].matrix[10] * 3.0F);
			} else if (enemies[this.rig.targetIndex].sequenceIndex == 1) {
				this.sparkleEffect.setPosition(this.matrix[3] - this.matrix[2] * 2.0F, 5.0F, this.matrix[11] - this.matrix[10] * 2.0F);
			}

			this.sparkleEffect.counter += GameState.frameDelta;
			if (this.sparkleEffect.counter > 400) {
				this.sparkleEffect.counter = 0;
				ActorController.sparklePending = false;
				this.sparkleEffect.setPosition(500.0F, 500.0F, 500.0F);
			}

			this.sparkleEffect.node.animate(this.sparkleEffect.counter);
		}

		// Wakes an enemy that is within 20 units, alive and within 2 units of the player's height
		// by setting subState 1; an enemy in subState 10 is left as it is.
		for (int i = 0; i < this.enemyCount; ++i) {
			if (enemies[i].distance < 20.0F && enemies[i].health > 0) {
				float heightDiff = this.matrix[7] - enemies[i].matrix[7];
				if (heightDiff < 0.0F) {
					heightDiff = -heightDiff;
				}

				if (heightDiff < 2.0F && enemies[i].subState != 10) {
					enemies[i].subState = 1;
				}
			}
		}

		// Camera shots: 0 uses the follow camera, 12 looks at playerPos, and 1 and 2 sit 10 units
		// up and 20 units toward +z or -z of the player, looking 2 units above its origin.
		if (cameraState == 0) {
			this.updateCamera();
		} else if (cameraState == 12) {
			GameState.camera.lookAt(playerPos[0], playerPos[1], playerPos[2]);
		} else if (cameraState == 1) {
			GameState.camera.setOrigin(this.matrix[3], this.matrix[7] + 10.0F, this.matrix[11] + 20.0F);
			GameState.camera.lookAt(this.matrix[3], this.matrix[7] + 2.0F, this.matrix[11]);
		} else if (cameraState == 2) {
			GameState.camera.setOrigin(this.matrix[3], this.matrix[7] + 10.0F, this.matrix[11] - 20.0F);
			GameState.camera.lookAt(this.matrix[3], this.matrix[7] + 2.0F, this.matrix[11]);
		}

		this.updateSprites(5);

		// Each flagged plank sinks 0.03 units per ms until it is below -2; from 9.5 that is 11.5
		// units, about 383 ms.
		if (this.collapsing) {
			for (int i = 0; i < 10; ++i) {
				if (this.plankFalling[i] == 1 && this.planks[i].getY() > -2.0F) {
					this.planks[i].descend(GameState.frameDelta * 0.03F);
				}
			}
		}

		// Above height 3 the player drops 0.02 units per ms with controls off; at 3 or below
		// health is set to 0 and sequence 5 starts once, guarded by the sequence and health
		// checks.
		if (this.playerFalling) {
			if (this.matrix[7] > 3.0F) {
				ActorController.controlsEnabled = false;
				this.rig.matrix[7] -= GameState.frameDelta * 0.02F;
			} else if (this.rig.sequenceIndex != 5 && PlayScreen.playerHealth > 0) {
				PlayScreen.playerHealth = 0;
				this.rig.effectActive = true;
				this.rig.setSequence((byte) 5);
			}
		}

		// Moving lift platforms: sink, wait, rise, wait
		liftBlock: {
			// Each lift moves a cached scene child through its translation. Reaching a rest
			// position breaks out of liftBlock, which skips the remaining lift checks for this
			// frame.
			float[] translation;
			float nextY;
			// Stage 2 lift on child 3 of group 26: at 0.007 units per ms a 6-unit travel takes
			// about 857 ms, with a 3000 ms rest at the bottom and 2500 ms at the top. Below -2
			// playerEnabled is cleared, which arms tile 30 and disarms tiles 7 and 8 in
			// isPlayerBlocked.
			if (this.stageId == 2 && !this.liftActive) {
				translation = new float[3];
				NodeCache.getGroupChild(26, 3).getTranslation(translation);
				if (this.sinking) {
					nextY = translation[1] - GameState.frameDelta * 0.007F;
					// Tested on the position before this frame's step.
					if (translation[1] < -2.0F) {
						this.playerEnabled = false;
					}

					// nextY is the position after this frame's step; at -6 or below the platform
					// stops stepping and the rest timer runs instead.
					if (nextY <= -6.0F) {
						translation[1] = -5.5F;
						this.phaseTimer += GameState.frameDelta;
						if (this.phaseTimer > 3000.0F) {
							this.sinking = false;
							this.phaseTimer = 0.0F;
							this.playerEnabled = true;
						}
						break liftBlock;
					}

					NodeCache.getGroupChild(26, 3).translate(0.0F, -1.0F * (GameState.frameDelta * 0.007F), 0.0F);
				} else if (!this.sinking) {
					nextY = translation[1] + GameState.frameDelta * 0.007F;
					if (nextY >= 0.0F) {
						translation[1] = 0.0F;
						this.phaseTimer = this.phaseTimer + GameState.frameDelta;
						if (this.phaseTimer > 2500.0F) {
							this.sinking = true;
							this.phaseTimer = 0.0F;
						}

						break liftBlock;
					}

					NodeCache.getGroupChild(26, 3).translate(0.0F, GameState.frameDelta * 0.007F, 0.0F);
				}
			}

			// Lift used in stages 3 to 5 on child 2 of group 26: it sinks while enemies[2] is not
			// at height 10, the player is above 3 and liftActive is set. Reaching the bottom
			// clears both sinking and liftActive, so it stays down until a tile or restart() arms
			// them again.
			if ((this.stageId == 3 || this.stageId == 4 || this.stageId == 5) && enemies[2].matrix[7] != 10.0F && this.matrix[7] > 3.0F && this.liftActive) {
				translation = new float[3];
				NodeCache.getGroupChild(26, 2).getTranslation(translation);
				if (this.sinking) {
					nextY = translation[1] - GameState.frameDelta * 0.007F;
					if (translation[1] < -2.0F) {
						this.playerEnabled = false;
					}

					if (nextY <= -6.0F) {
						translation[1] = -5.5F;
						this.sinking = false;
						this.liftActive = false;
						break liftBlock;
					}

					NodeCache.getGroupChild(26, 2).translate(0.0F, -1.0F * (GameState.frameDelta * 0.007F), 0.0F);
				}
			}

			// Stage 8 lift: the same sink, rest, rise, rest cycle as stage 2, on child 0 of group
			// 29.
			if (this.stageId == 8 && !this.liftActive) {
				translation = new float[3];
				NodeCache.getGroupChild(29, 0).getTranslation(translation);
				if (this.sinking) {
					nextY = translation[1] - GameState.frameDelta * 0.007F;
					if (translation[1] < -2.0F) {
						this.playerEnabled = false;
					}

					if (nextY <= -6.0F) {
						translation[1] = -5.5F;
						this.phaseTimer = this.phaseTimer + GameState.frameDelta;
						if (this.phaseTimer > 3000.0F) {
							this.sinking = false;
							this.phaseTimer = 0.0F;
							this.playerEnabled = true;
						}

						break liftBlock;
					}

					NodeCache.getGroupChild(29, 0).translate(0.0F, -1.0F * (GameState.frameDelta * 0.007F), 0.0F);
				} else if (!this.sinking) {
					nextY = translation[1] + GameState.frameDelta * 0.007F;
					if (nextY >= 0.0F) {
						translation[1] = 0.0F;
						this.phaseTimer = this.phaseTimer + GameState.frameDelta;
						if (this.phaseTimer > 2500.0F) {
							this.sinking = true;
							this.phaseTimer = 0.0F;
						}

						break liftBlock;
					}

					NodeCache.getGroupChild(29, 0).translate(0.0F, GameState.frameDelta * 0.007F, 0.0F);
				}
			}

			// Stage 10 moves four children as two pairs in opposite directions: 1 and 3 follow the
			// cycle, 2 and 4 move against it. restart() starts 2 and 4 at -5 and 1 and 3 at 0, so
			// one pair is up while the other is down.
			if (this.stageId == 10 && this.liftActive) {
				translation = new float[3];
				NodeCache.getGroupChild(29, 1).getTranslation(translation);
				if (this.sinking) {
					nextY = translation[1] - GameState.frameDelta * 0.007F;
					if (translation[1] < -2.0F) {
						this.playerEnabled = false;
					}

					if (nextY <= -6.0F) {
						translation[1] = -5.5F;
						this.phaseTimer += GameState.frameDelta;
						if (this.phaseTimer > 3000.0F) {
							this.sinking = false;
							this.phaseTimer = 0.0F;
							this.playerEnabled = true;
						}

						break liftBlock;
					}

					NodeCache.getGroupChild(29, 1).translate(0.0F, -1.0F * (GameState.frameDelta * 0.007F), 0.0F);
					NodeCache.getGroupChild(29, 3).translate(0.0F, -1.0F * (GameState.frameDelta * 0.007F), 0.0F);
					NodeCache.getGroupChild(29, 2).translate(0.0F, GameState.frameDelta * 0.007F, 0.0F);
					NodeCache.getGroupChild(29, 4).translate(0.0F, GameState.frameDelta * 0.007F, 0.0F);
				} else if (!this.sinking) {
					nextY = translation[1] + GameState.frameDelta * 0.007F;
					if (nextY >= 0.0F) {
						translation[1] = 0.0F;
						this.phaseTimer += GameState.frameDelta;
						if (this.phaseTimer > 2500.0F) {
							this.sinking = true;
							this.phaseTimer = 0.0F;
						}

						break liftBlock;
					}

					NodeCache.getGroupChild(29, 1).translate(0.0F, GameState.frameDelta * 0.007F, 0.0F);
					NodeCache.getGroupChild(29, 3).translate(0.0F, GameState.frameDelta * 0.007F, 0.0F);
					NodeCache.getGroupChild(29, 2).translate(0.0F, -1.0F * (GameState.frameDelta * 0.007F), 0.0F);
					NodeCache.getGroupChild(29, 4).translate(0.0F, -1.0F * (GameState.frameDelta * 0.007F), 0.0F);
				}
			}
		}

		// Ending: controls are off and pressed keys are cleared every frame. The first 3000 ms of
		// turnTimer play the winning effect; after that the scene with the monk runs and its shots
		// advance as cameraState is raised.
		if (this.stageId == 12) {
			ActorController.controlsEnabled = false;
			MainCanvas.pressedKeys = 0;
			if (this.turnTimer < 3000.0F) {
				this.doneFlag = false;
				this.turnTimer += GameState.frameDelta;
				if (this.turnTimer < 2000.0F) {
					// While firstEntry is true this setup runs once: sound event 12 when sound is
					// on, sequence 18, the player placed at 99, 10, 60, and camera state 30; then
					// firstEntry is cleared.
					if (this.firstEntry) {
						if (GameState.ui.soundState == 1) {
							PlayScreen.handleEvent(12);
						}

						this.rig.setSequence((byte) 18);
						this.rig.setPosition(99.0F, 10.0F, 60.0F);
						this.firstEntry = false;
						cameraState = 30;
					}

					this.phase = 7;
				} else {
					// From 2000 to 3000 ms the player plays sequence 20.
					this.rig.setSequence((byte) 20);
				}

				this.winningEffect.setPosition(this.matrix[3], this.matrix[7], this.matrix[11]);
				// The effect follows the player, turns 3 degrees per frame and loops its animation
				// every 1000 ms of counter.
				if (this.winningEffect.counter > 1000) {
					this.winningEffect.counter = 0;
				}

				this.winningEffect.rotate(3.0F, 0.0F, 1.0F, 0.0F);
				this.winningEffect.counter += GameState.frameDelta;
				this.winningEffect.node.animate(this.winningEffect.counter);
			} else {
				this.phase = 0;
				this.doneFlag = true;
				this.phaseCode = 8;
				this.winningEffect.setPosition(500.0F, 500.0F, 500.0F);
				ActorController.controlsEnabled = false;
				// Clearing active makes this camera reset happen on a single frame.
				if (active) {
					active = false;
					cameraState = 0;
				}

				if (GameState.ui.gameCompleted < 1) {
					// levelWon guards the dialogue reset so it happens once.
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
					GameState.ui.mapLevel = 0;
				}

				// The player and the monk are put back every frame, 10 units apart on x at -84 and
				// -74 and both turned 90 degrees about -y, so the shots below always frame the
				// same layout.
				this.rig.reset();
				this.rig.setPosition(-84.0F, 0.0F, 56.0F);
				this.rig.rotateY(90.0F, 0.0F, -1.0F, 0.0F);
				this.monk.setIdentity();
				this.monk.setPosition(-74.0F, 0.0F, 56.0F);
				this.monk.rotate(90.0F, 0.0F, -1.0F, 0.0F);
				this.monk.counter += GameState.frameDelta;
				// States 0 and 2 show the monk from -81.7, 5, 63. Arriving here with firstEntry
				// false resets the monk counter, fixes the state at 2 and sets firstEntry, so the
				// reset happens once per shot.
				if (cameraState == 0 || cameraState == 2) {
					if (!this.firstEntry) {
						this.monk.counter = 0;
						cameraState = 2;
						this.firstEntry = true;
					} else if (this.monk.counter > 1000 && this.monk.counter < 6500) {
						this.monk.counter = 6501;
					}

					GameState.camera.setOrigin(-81.7F, 5.0F, 63.0F);
					GameState.camera.lookAt(this.monk.matrix[3], 5.0F, this.monk.matrix[11]);
				}

				// States 4 and 6 frame the player from -77, 5, 60; states 3 and 7 use the fixed
				// shot from -80.6, 5, 71.1. On the first frame of its shot, state 4 starts
				// sequence 13 and jumps to state 6, while state 6 reached with firstEntry false
				// starts sequence 14.
				if (cameraState != 4 && cameraState != 6) {
					if (cameraState != 3 && cameraState != 7) {
						if (cameraState == 6) {
							GameState.camera.setOrigin(-80.0F, 5.0F, 57.0F);
							GameState.camera.lookAt(this.matrix[3], 5.0F, this.matrix[11]);
						}
					} else {
						GameState.camera.setOrigin(-80.6F, 5.0F, 71.1F);
						GameState.camera.lookAt(-80.2F, 5.0F, 66.1F);
						if (this.firstEntry) {
							this.monk.counter = 0;
							this.firstEntry = false;
						} else if (this.monk.counter > 1000 && this.monk.counter < 6500) {
							this.monk.counter = 6501;
						}
					}
				} else {
					GameState.camera.setOrigin(-77.0F, 5.0F, 60.0F);
					GameState.camera.lookAt(this.matrix[3], 5.0F, this.matrix[11]);
					if (!this.firstEntry) {
						if (cameraState == 4) {
							this.rig.setSequence((byte) 13);
							cameraState = 6;
						} else {
							this.rig.setSequence((byte) 14);
						}

						this.firstEntry = true;
					}
				}

				// After the skip the monk loops the span from 6501 to 7300.
				if (this.monk.counter > 7300) {
					this.monk.counter = 6501;
				}

				this.monk.node.animate(this.monk.counter);
			}
		}

		// State 30 places the camera 7 units back along the player's local z axis and 4 units up,
		// looking 3 units above the player.
		if (cameraState == 30) {
			GameState.camera.setOrigin(this.matrix[3] - this.matrix[2] * 7.0F, this.matrix[7] + 4.0F, this.matrix[11] - this.matrix[10] * 7.0F);
			GameState.camera.lookAt(this.matrix[3], this.matrix[7] + 3.0F, this.matrix[11]);
		}

		// updateBeacon runs from stage 8 onward.
		if (this.stageId >= 8) {
			this.updateBeacon();
		}

		this.updatePulse();

		// Cleared at the end of each update so the count starts from zero next frame; tile 6 in
		// isPlayerBlocked reads it.
		attackerCount = 0;
	}

	/**
	 * Recycles the defeated fighter instead of removing it: health back to 120, hit state cleared,
	 * sequence 8, and placement by placeActors for the stage this defeat advances to. Example: the
	 * first defeat raises stageId to 1, so that fighter reappears at -82, 0, -92 on route 12; a
	 * defeat that reaches stage 3 parks it at 1000 on every axis, where render() skips it.
	 */
	protected final void onEnemyDefeated(Fighter fighter) {
		fighter.subState = 0;
		fighter.enabled = true;
		fighter.health = 120;
		fighter.hitsTaken = 0;
		Fighter.retarget = true;
		fighter.hit = true;
		fighter.armored = false;
		++this.defeatedCount;
		++this.stageId;
		// From stage 11 on, the sword stays drawn.
		if (this.stageId == 11) {
			this.keepSwordDrawn = true;
		}

		fighter.damage = 0;
		this.placeActors(this.stageId, fighter);
		// getNumber() is 1-based, as set in the constructor, hence the -1.
		this.enemyParts[fighter.getNumber() - 1].setPosition(500.0F, 500.0F, 500.0F);
		this.drop.setPosition(500.0F, 500.0F, 500.0F);
		this.placeDrop = true;
		this.bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
		this.bloodScatter.setIdentity();
		fighter.active = false;
		fighter.animating = false;
		fighter.animTime = 0;
		this.hitCounter = 0;
		fighter.setSequence((byte) 8);

		for (int i = 0; i < 3; ++i) {
			fighter.openDirection[i] = 0.0F;
		}

	}

	/**
	 * Returns true when the player may not stand where its matrix now says; otherwise applies the
	 * rules of the tile under it: height snaps on matrix[7], goals, plank collapse, damage and
	 * section switches.
	 */
	protected final boolean isPlayerBlocked() {
		// The inverse of tileToWorld: (x + 129) / 6 and (z + 126) / 6, truncated. Example: x = -5,
		// z = -100 gives column 20, row 4.
		this.playerCellX = (int) ((this.matrix[3] + this.cellRow) / this.tileWidth);
		this.playerCellZ = (int) ((this.matrix[11] + this.cellCol) / this.tileHeight);
		// Outside ±128 on x or ±125 on z the move is refused; inside, the indices stay within
		// columns 0 to 42 and rows 0 to 41.
		if (!(this.matrix[3] < -128.0F) && !(this.matrix[3] > 128.0F) && !(this.matrix[11] < -125.0F) && !(this.matrix[11] > 125.0F)) {
			switch (cellMap[this.playerCellZ][this.playerCellX]) {
				// Open floor: refused from above height 3 so the player cannot step off raised
				// ground; otherwise the height snaps to 0 and, before the ending, the camera
				// returns to follow mode.
				case 0:
					if (this.matrix[7] > 3.0F) {
						return true;
					}

					if (this.stageId < 12 && cameraState != 100) {
						cameraState = 0;
					}

					if (this.matrix[7] <= 3.0F) {
						this.matrix[7] = 0.0F;
					}
					break;
				// Solid tiles: wall 1 and the six hut codes.
				case 1:
				case 100:
				case 101:
				case 102:
				case 106:
				case 107:
				case 108:
					return true;
				// Stair codes; each step is entered only from the one below. Code 2 sets height 2,
				// code 3 needs more than 1 and sets 4, code 4 needs more than 3 and sets 6, code 5
				// needs more than 5 and sets 8, code 6 needs more than 7 and sets 10. Example: at
				// height 2, moving onto code 3 passes 2 > 1 and lifts to 4; from the floor at 0 it
				// is refused.
				case 2:
				case 40:
				case 45:
					this.matrix[7] = 2.0F;

					if (cellMap[this.playerCellZ][this.playerCellX] == 40) {
						this.goalX = -118;
						this.goalZ = -92;
					} else if (cellMap[this.playerCellZ][this.playerCellX] == 45) {
						this.goalX = 91;
						this.goalZ = 85;
					}
					break;
				case 3:
				case 41:
				case 46:
					if (this.matrix[7] > 1.0F) {
						this.matrix[7] = 4.0F;
					} else {
						return true;
					}
					break;
				case 4:
				case 42:
				case 47:
					if (this.matrix[7] > 3.0F) {
						this.matrix[7] = 6.0F;
					} else {
						return true;
					}
					break;
				// For code 5 the door check runs first and then falls through to the height rule
				// it shares with 43 and 48.
				case 5:
				case 43:
				case 48:
					// Standing on code 5 above the floor holds controls off and counts doorTimer;
					// after 2000 ms the level switches to the second section and hands scene 5 to
					// the director.
					if (cellMap[this.playerCellZ][this.playerCellX] == 5 && this.matrix[7] > 0.0F) {
						ActorController.controlsEnabled = false;
						this.doorTimer += GameState.frameDelta;
						if (this.doorTimer > 2000) {
							this.doorTimer = -10000;
							// Turns row 1, column 15, the walkway end code 16, into wall.
							cellMap[1][15] = 1;
							ActorController.cameraMode = -1;
							this.stageId = 5;
							PlayScreen.model = this.rightWalls;
							this.playerEnabled = true;
							this.savedStage = this.defeatedCount;
							this.phase = 3;
							// mainGroup, appearance and activeTileCodes now refer to the alternate
							// scenery, so fading and rendering use it from here on.
							this.mainGroup = this.altGroup;
							this.appearance = this.altAppearance;
							this.activeTileCodes = this.alternateTileCodes;
							GameState.director.setUpScene(5);
							PlayScreen.phase = 3;
							// Saved only while alive, so restart() restores a positive value.
							if (PlayScreen.playerHealth > 0) {
								this.savedPlayerHealth = PlayScreen.playerHealth;
								this.savedEnemyHealth = PlayScreen.power;
							}
						}
					}

					if (this.matrix[7] > 5.0F) {
						this.matrix[7] = 8.0F;
						cameraState = 0;
						if (cellMap[this.playerCellZ][this.playerCellX] == 43) {
							this.goalX = -83;
							this.goalZ = -115;
						}
					} else {
						return true;
					}
					break;
				// Code 6 is the top level at height 10 and 67 its edge. From the floor, 67 is
				// refused, and 6 is refused only within √7 ≈ 2.65 units of -90, -89 (squared
				// distance under 7). Heights between 0 and 7 pass unchanged.
				case 6:
				case 67:
					if (this.matrix[7] > 7.0F) {
						this.matrix[7] = 10.0F;
						if (this.stageId < 12 && cameraState != 100 && attackerCount == 0) {
							cameraState = 0;
						}
					} else if (this.matrix[7] == 0.0F) {
						if (cellMap[this.playerCellZ][this.playerCellX] == 6) {
							if ((this.matrix[3] + 90.0F) * (this.matrix[3] + 90.0F) + (this.matrix[11] + 89.0F) * (this.matrix[11] + 89.0F) >= 7.0F) {
								break;
							}
						} else if (cellMap[this.playerCellZ][this.playerCellX] != 67) {
							break;
						}

						return true;
					}
					break;
				// Hazard tile: kills and refuses while playerEnabled is set; passable while a lift
				// has cleared it.
				case 7:
					if (this.playerEnabled) {
						if (PlayScreen.playerHealth > 0) {
							PlayScreen.playerHealth = 0;
							this.rig.effectActive = true;
						}

						return true;
					}
					break;
				// Walkway start: from above height 9 it pins the player at height 10 on z = -115
				// and sets camera 1. While playerEnabled is set and health is positive it kills
				// and refuses; otherwise the lift cycle is set to sink.
				case 8:
					if (this.matrix[7] > 9.0F) {
						this.matrix[7] = 10.0F;
						this.matrix[11] = -115.0F;
						cameraState = 1;
						if (this.collapsing) {
							this.plankFalling[0] = 1;
						}

						this.goalX = -34;
						this.goalZ = -115;
						if (this.playerEnabled && PlayScreen.playerHealth > 0) {
							PlayScreen.playerHealth = 0;
							this.rig.effectActive = true;
							return true;
						}

						this.sinking = true;
					}
					break;
				// Plank tiles share one pattern from the walkway height: the previous plank falls
				// at once (code 9/18 has none), this tile's plank falls after 1000 ms on it, and
				// the player falls once that plank drops below 6. Example: starting at 9.5 and
				// sinking 0.03 per ms, the plank passes 6 about 117 ms after its delay. z is
				// pinned to the walkway line, -115 on row 1 or 86.6 on row 35.
				case 9:
				case 18:
					if (this.matrix[7] > 9.0F) {
						this.collapsing = true;
						if (cellMap[this.playerCellZ][this.playerCellX] == 9) {
							this.matrix[11] = -115.0F;
							NodeCache.getGroupChild(26, 1).setTranslation(-5.0F, -5.0F, -5.0F);
						} else if (cellMap[this.playerCellZ][this.playerCellX] == 18) {
							this.matrix[11] = 86.6F;
						}

						if (!this.oddPlank) {
							this.plankTimer = 0;
							this.oddPlank = true;
						}

						this.plankTimer += GameState.frameDelta;
						if (this.plankTimer > 1000) {
							this.plankFalling[0] = 1;
						}

						if (this.planks[0].getY() < 6.0F) {
							this.playerFalling = true;
						}
						break;
					}

					// Under the walkway at floor height: hit sequence 2, 3 damage and the move
					// refused.
					if (this.matrix[7] == 0.0F) {
						this.rig.setSequence((byte) 2);
						this.rig.effectActive = true;
						PlayScreen.playerHealth -= 3;
						return true;
					}
					break;
				case 10:
				case 19:
					if (this.matrix[7] > 9.0F) {
						if (cellMap[this.playerCellZ][this.playerCellX] == 10) {
							this.matrix[11] = -115.0F;
						} else if (cellMap[this.playerCellZ][this.playerCellX] == 19) {
							this.matrix[11] = 86.6F;
						}

						if (this.oddPlank) {
							this.plankTimer = 0;
							this.oddPlank = false;
						}

						this.plankFalling[0] = 1;
						this.plankTimer += GameState.frameDelta;
						if (this.plankTimer > 1000) {
							this.plankFalling[1] = 1;
						}

						if (this.planks[1].getY() < 6.0F) {
							this.playerFalling = true;
						}
						break;
					}

					if (this.matrix[7] == 0.0F) {
						this.rig.setSequence((byte) 2);
						this.rig.effectActive = true;
						PlayScreen.playerHealth -= 3;
						if (GameState.ui.vibrationState == 1) {
							MainMIDlet.vibrationOn = true;
							MainMIDlet.vibrate();
						}

						return true;
					}
					break;
				case 11:
				case 20:
					if (this.matrix[7] > 9.0F) {
						if (!this.oddPlank) {
							this.plankTimer = 0;
							this.oddPlank = true;
						}

						this.plankFalling[1] = 1;
						this.plankTimer += GameState.frameDelta;
						if (this.plankTimer > 1000) {
							this.plankFalling[2] = 1;
						}

						if (cellMap[this.playerCellZ][this.playerCellX] == 11) {
							this.matrix[11] = -115.0F;
						} else if (cellMap[this.playerCellZ][this.playerCellX] == 20) {
							this.matrix[11] = 86.6F;
						}

						if (this.planks[2].getY() < 6.0F) {
							this.playerFalling = true;
						}
						break;
					}

					if (this.matrix[7] == 0.0F) {
						this.rig.setSequence((byte) 2);
						this.rig.effectActive = true;
						PlayScreen.playerHealth -= 3;
						return true;
					}
					break;
				case 12:
				case 21:
					if (this.matrix[7] > 9.0F) {
						if (this.oddPlank) {
							this.plankTimer = 0;
							this.oddPlank = false;
						}

						this.plankFalling[2] = 1;
						this.plankTimer += GameState.frameDelta;
						if (this.plankTimer > 1000) {
							this.plankFalling[3] = 1;
						}

						// Codes 12 and 13 mark phase 1 and, before stage 5, bring all three
						// enemies to their second-section places through placeActors(5, ...).
						if (cellMap[this.playerCellZ][this.playerCellX] == 12) {
							this.matrix[11] = -115.0F;
							this.phase = 1;
							if (this.stageId < 5) {
								this.placeActors(5, enemies[0]);
							}
						} else if (cellMap[this.playerCellZ][this.playerCellX] == 21) {
							this.matrix[11] = 86.6F;
						}

						if (this.planks[3].getY() < 6.0F) {
							this.playerFalling = true;
						}
						break;
					}

					if (this.matrix[7] == 0.0F) {
						this.rig.setSequence((byte) 2);
						this.rig.effectActive = true;
						PlayScreen.playerHealth -= 3;
						if (GameState.ui.vibrationState == 1) {
							MainMIDlet.vibrationOn = true;
							MainMIDlet.vibrate();
						}

						return true;
					}
					break;
				case 13:
				case 22:
					if (this.matrix[7] > 9.0F) {
						if (!this.oddPlank) {
							this.plankTimer = 0;
							this.oddPlank = true;
						}

						this.plankFalling[3] = 1;
						this.plankTimer += GameState.frameDelta;
						if (this.plankTimer > 1000) {
							this.plankFalling[4] = 1;
						}

						if (cellMap[this.playerCellZ][this.playerCellX] == 13) {
							this.matrix[11] = -115.0F;
							this.phase = 1;
							// phaseCode 1 makes render() draw the main, alternate and right-wall
							// scenery together.
							this.phaseCode = 1;
							if (this.stageId < 5) {
								this.placeActors(5, enemies[0]);
							}
						} else if (cellMap[this.playerCellZ][this.playerCellX] == 22) {
							this.matrix[11] = 86.6F;
						}

						if (this.planks[4].getY() < 6.0F) {
							this.playerFalling = true;
						}
						break;
					}

					if (this.matrix[7] == 0.0F) {
						this.rig.setSequence((byte) 2);
						this.rig.effectActive = true;
						PlayScreen.playerHealth -= 3;
						if (GameState.ui.vibrationState == 1) {
							MainMIDlet.vibrationOn = true;
							MainMIDlet.vibrate();
						}

						return true;
					}
					break;
				case 14:
				case 23:
					if (this.matrix[7] > 9.0F) {
						if (this.oddPlank) {
							this.plankTimer = 0;
							this.oddPlank = false;
						}

						this.plankFalling[4] = 1;
						this.plankTimer += GameState.frameDelta;
						if (this.plankTimer > 1000) {
							this.plankFalling[5] = 1;
						}

						if (cellMap[this.playerCellZ][this.playerCellX] == 14) {
							this.matrix[11] = -115.0F;
						} else if (cellMap[this.playerCellZ][this.playerCellX] == 23) {
							this.matrix[11] = 86.6F;
						}

						if (this.planks[5].getY() < 6.0F) {
							this.playerFalling = true;
						}
						break;
					}

					if (this.matrix[7] == 0.0F) {
						this.rig.setSequence((byte) 2);
						this.rig.effectActive = true;
						PlayScreen.playerHealth -= 3;
						if (GameState.ui.vibrationState == 1) {
							MainMIDlet.vibrationOn = true;
							MainMIDlet.vibrate();
						}

						return true;
					}
					break;
				case 15:
				case 24:
					if (this.matrix[7] > 9.0F) {
						if (!this.oddPlank) {
							this.plankTimer = 0;
							this.oddPlank = true;
						}

						this.plankFalling[5] = 1;
						this.plankTimer += GameState.frameDelta;
						if (this.plankTimer > 1000) {
							this.plankFalling[6] = 1;
						}

						if (cellMap[this.playerCellZ][this.playerCellX] == 15) {
							this.matrix[11] = -115.0F;
						} else if (cellMap[this.playerCellZ][this.playerCellX] == 24) {
							this.matrix[11] = 86.6F;
						}

						if (this.planks[6].getY() < 6.0F) {
							this.playerFalling = true;
						}
						break;
					}

					if (this.matrix[7] == 0.0F) {
						this.rig.setSequence((byte) 2);
						this.rig.effectActive = true;
						PlayScreen.playerHealth -= 3;
						if (GameState.ui.vibrationState == 1) {
							MainMIDlet.vibrationOn = true;
							MainMIDlet.vibrate();
						}

						return true;
					}
					break;
				// Walkway end on row 1: from above 5 it pins height 10, drops plank 6 and sets the
				// next goal; from the floor it hurts and refuses. Whenever it does not refuse, the
				// five markers move to the second section's set.
				case 16:
					if (this.matrix[7] > 5.0F) {
						this.matrix[11] = -115.0F;
						this.plankFalling[6] = 1;
						cameraState = 1;
						this.matrix[7] = 10.0F;
						this.phase = 1;
						this.goalX = 112;
						this.goalZ = -35;
					} else if (this.matrix[7] == 0.0F) {
						this.rig.setSequence((byte) 2);
						this.rig.effectActive = true;
						PlayScreen.playerHealth -= 3;
						if (GameState.ui.vibrationState == 1) {
							MainMIDlet.vibrationOn = true;
							MainMIDlet.vibrate();
						}

						return true;
					}

					this.spriteParts[0].setPosition(15.0F, 3.0F, -51.0F);
					this.spriteParts[1].setPosition(37.0F, 3.0F, -48.0F);
					this.spriteParts[2].setPosition(63.0F, 3.0F, -49.0F);
					this.spriteParts[3].setPosition(103.0F, 3.0F, -98.0F);
					this.spriteParts[4].setPosition(48.0F, 3.0F, -107.0F);
					break;
				// Code 17 hurts and refuses in every case.
				case 17:
					this.rig.setSequence((byte) 2);
					this.rig.effectActive = true;
					PlayScreen.playerHealth -= 3;
					if (GameState.ui.vibrationState == 1) {
						MainMIDlet.vibrationOn = true;
						MainMIDlet.vibrate();
					}

					return true;
				// Extra planks 7 to 9 of the second walkway follow the same pattern with a height
				// threshold of 7, all pinned to z = 86.6; code 27 also sets camera 2.
				case 25:
					if (this.matrix[7] > 7.0F) {
						if (this.oddPlank) {
							this.plankTimer = 0;
							this.oddPlank = false;
						}

						this.plankFalling[6] = 1;
						this.plankTimer += GameState.frameDelta;
						if (this.plankTimer > 1000) {
							this.plankFalling[7] = 1;
						}

						this.matrix[11] = 86.6F;
						if (this.planks[7].getY() < 6.0F) {
							this.playerFalling = true;
						}
					}
					break;
				case 26:
					if (this.matrix[7] > 7.0F) {
						if (!this.oddPlank) {
							this.plankTimer = 0;
							this.oddPlank = true;
						}

						this.plankFalling[7] = 1;
						this.plankTimer += GameState.frameDelta;
						if (this.plankTimer > 1000) {
							this.plankFalling[8] = 1;
						}

						this.matrix[11] = 86.6F;
						if (this.planks[8].getY() < 6.0F) {
							this.playerFalling = true;
						}
					}
					break;
				case 27:
					if (this.matrix[7] > 7.0F) {
						if (this.oddPlank) {
							this.plankTimer = 0;
							this.oddPlank = false;
						}

						this.plankFalling[8] = 1;
						this.plankTimer += GameState.frameDelta;
						if (this.plankTimer > 1000) {
							this.plankFalling[9] = 1;
						}

						this.matrix[11] = 86.6F;
						if (this.planks[9].getY() < 6.0F) {
							this.playerFalling = true;
						}

						cameraState = 2;
					}
					break;
				// Codes 28 and 71 set phase 3; 34 and 71 set camera 15 and goals. Code 34 before
				// stage 7 jumps to stage 6 and phase 4, which restart() treats as the second
				// checkpoint.
				case 28:
				case 34:
				case 71:
					if (cellMap[this.playerCellZ][this.playerCellX] == 28) {
						this.phase = 3;
					}

					if (cellMap[this.playerCellZ][this.playerCellX] == 71) {
						this.phase = 3;
						cameraState = 15;
						this.goalX = 18;
						this.goalZ = -61;
					}

					if (cellMap[this.playerCellZ][this.playerCellX] == 34) {
						cameraState = 15;
						this.goalX = 54;
						this.goalZ = -47;
					}

					if (cellMap[this.playerCellZ][this.playerCellX] == 34 && this.stageId < 7) {
						this.stageId = 6;
						this.phase = 4;
					}
					break;
				// Second walkway start: height 10 on z = 86.6, camera 2, and the first plank falls
				// if a collapse is under way.
				case 29:
					this.matrix[7] = 10.0F;
					this.matrix[11] = 86.6F;
					if (this.collapsing) {
						this.plankFalling[0] = 1;
					}

					cameraState = 2;
					break;
				// Lethal while playerEnabled is false, that is, while a lift has sunk below -2.
				case 30:
					if (!this.playerEnabled && PlayScreen.playerHealth > 0) {
						PlayScreen.playerHealth = 0;
						this.rig.effectActive = true;
						return true;
					}
					break;
				// Refused from above height 3; from the floor it sets a goal.
				case 31:
					if (this.matrix[7] > 3.0F) {
						return true;
					}

					this.goalX = 3;
					this.goalZ = -44;
					break;
				// Switches to the alternate scenery like the door tile, but without director setup
				// or saving health.
				case 32:
					this.matrix[7] = 0.0F;
					ActorController.cameraMode = -1;
					this.phase = 3;
					this.mainGroup = this.altGroup;
					this.appearance = this.altAppearance;
					this.activeTileCodes = this.alternateTileCodes;
					break;
				// Second walkway end: height 10, the last plank falls, follow camera and a new
				// goal.
				case 33:
					this.matrix[7] = 10.0F;
					this.plankFalling[9] = 1;
					cameraState = 0;
					this.goalX = 96;
					this.goalZ = 30;
					break;
				case 35:
					this.matrix[7] = 0.0F;
					this.phase = 6;
					break;
				case 36:
					this.matrix[7] = 0.0F;
					this.phase = 5;
					break;
				// Checkpoint tile of the third section: resets child 0 of group 29, the plank
				// flags and the collapse, and arms liftActive and sinking.
				case 37:
					this.matrix[7] = 0.0F;
					cameraState = 0;
					this.phase = 5;
					NodeCache.getGroupChild(29, 0).setTranslation(0.0F, 0.0F, 0.0F);
					this.playerEnabled = true;
					this.liftActive = true;
					this.sinking = true;
					this.collapsing = false;

					for (int i = 0; i < 10; ++i) {
						this.plankFalling[i] = 0;
					}

					this.goalX = -4;
					this.goalZ = 39;
					// oddPlank acts as a latch here: the relayout runs when it is set and clears
					// it, so standing on the tile again does nothing more. restart()'s third
					// checkpoint sets it again together with plankCount 7.
					if (this.oddPlank) {
						this.oddPlank = false;
						this.savedStage = this.defeatedCount;
						this.spriteParts[0].setPosition(54.0F, 3.0F, -24.0F);
						this.spriteParts[1].setPosition(30.0F, 3.0F, 14.0F);
						this.spriteParts[2].setPosition(-14.0F, 3.0F, 87.0F);
						this.spriteParts[3].setPosition(31.0F, 13.0F, 87.0F);
						this.spriteParts[4].setPosition(102.0F, 13.0F, 85.0F);
						// Requires plankCount 7 on entry: codes 25 to 27 in row 35, columns 32 to
						// 34, fill planks[7..9], the last slots of the ten-entry array.
						MatrixNode plankTemplate = new MatrixNode(NodeCache.getNode(30));

						// Extra planks for the second walkway
						for (int column = 32; column < 35; ++column) {
							switch (cellMap[35][column]) {
								case 25:
								case 26:
								case 27: {
									this.planks[this.plankCount] = new MatrixNode(plankTemplate.node);
									float[] position = this.tileToWorld(column, 35);
									this.planks[this.plankCount].rotate(180.0F, 0.0F, 1.0F, 0.0F);
									this.planks[this.plankCount].setPosition(position[0], 9.5F, position[1]);
									++this.plankCount;
									break;
								}
								default:
									break;
							}
						}

						// Move the existing planks onto the second walkway, turned half round from their first placing
						for (int i = 0; i < 7; ++i) {
							// setIdentity clears each plank's first placement before the turn and
							// move below; code 18 receives plank 0, 19 plank 1, and so on up to 24
							// and plank 6.
							this.planks[i].setIdentity();
						}

						for (int column = 25; column < 32; ++column) {
							float[] position = this.tileToWorld(column, 35);
							switch (cellMap[35][column]) {
								case 18:
									this.planks[0].rotate(180.0F, 0.0F, 1.0F, 0.0F);
									this.planks[0].setPosition(position[0], 9.5F, position[1]);
									break;
								case 19:
									this.planks[1].rotate(180.0F, 0.0F, 1.0F, 0.0F);
									this.planks[1].setPosition(position[0], 9.5F, position[1]);
									break;
								case 20:
									this.planks[2].rotate(180.0F, 0.0F, 1.0F, 0.0F);
									this.planks[2].setPosition(position[0], 9.5F, position[1]);
									break;
								case 21:
									this.planks[3].rotate(180.0F, 0.0F, 1.0F, 0.0F);
									this.planks[3].setPosition(position[0], 9.5F, position[1]);
									break;
								case 22:
									this.planks[4].rotate(180.0F, 0.0F, 1.0F, 0.0F);
									this.planks[4].setPosition(position[0], 9.5F, position[1]);
									break;
								case 23:
									this.planks[5].rotate(180.0F, 0.0F, 1.0F, 0.0F);
									this.planks[5].setPosition(position[0], 9.5F, position[1]);
									break;
								case 24:
									this.planks[6].rotate(180.0F, 0.0F, 1.0F, 0.0F);
									this.planks[6].setPosition(position[0], 9.5F, position[1]);
									break;
								default:
									break;
							}
						}

						// Saved only while alive, for restart()'s third checkpoint.
						if (PlayScreen.playerHealth > 0) {
							this.savedPlayerHealth = PlayScreen.playerHealth;
							this.savedEnemyHealth = PlayScreen.power;
						}
					}
					break;
				// Stage 2 lift area: puts child 3 of group 26 back at 0 and arms liftActive and
				// sinking.
				case 38:
					this.matrix[7] = 0.0F;
					cameraState = 0;
					this.playerEnabled = true;
					this.sinking = true;
					this.liftActive = true;
					NodeCache.getGroupChild(26, 3).setTranslation(0.0F, 0.0F, 0.0F);
					this.goalX = -120;
					this.goalZ = -62;
					break;
				case 39:
					this.matrix[7] = 0.0F;
					this.goalX = -50;
					this.goalZ = -47;
					break;
				case 44:
					this.matrix[7] = 0.0F;
					this.goalX = 0;
					this.goalZ = 87;
					break;
				// Stage 10 lift entry: clears playerEnabled and puts the four lift children back
				// at 0.
				case 61:
					this.playerEnabled = false;
					cameraState = 0;
					NodeCache.getGroupChild(29, 1).setTranslation(0.0F, 0.0F, 0.0F);
					NodeCache.getGroupChild(29, 3).setTranslation(0.0F, 0.0F, 0.0F);
					NodeCache.getGroupChild(29, 2).setTranslation(0.0F, 0.0F, 0.0F);
					NodeCache.getGroupChild(29, 4).setTranslation(0.0F, 0.0F, 0.0F);
					this.liftActive = false;
					break;
				// Like open floor, refused from above 3, but it also sets a goal.
				case 62:
					if (this.matrix[7] > 3.0F) {
						return true;
					}

					cameraState = 0;
					if (this.matrix[7] <= 3.0F) {
						this.matrix[7] = 0.0F;
					}

					this.goalX = -120;
					this.goalZ = -62;
					break;
				// Floor variant that switches to camera 15 in the lift stages 2, 8 and 10; refused
				// from above 3.
				case 70:
					if (this.stageId == 2 || this.stageId == 8 || this.stageId == 10) {
						cameraState = 15;
					}

					if (this.matrix[7] > 3.0F) {
						return true;
					}

					this.matrix[7] = 0.0F;
					break;
				// Goal tiles; 72, 73 and 74 also set phase 3.
				case 72:
					this.goalX = 36;
					this.goalZ = -107;
					this.phase = 3;
					break;
				case 73:
					this.phase = 3;
					this.goalX = 42;
					this.goalZ = -56;
					break;
				case 74:
					this.phase = 3;
					this.goalX = 55;
					this.goalZ = -104;
					break;
				case 75:
					cameraState = 15;
					this.goalX = 112;
					this.goalZ = -35;
					if (cellMap[this.playerCellZ][this.playerCellX] == 75 && this.stageId < 7) {
						this.stageId = 6;
						this.phase = 4;
					}
					break;
				case 76:
					this.goalX = 19;
					this.goalZ = -117;
					break;
				case 77:
					this.goalX = 32;
					this.goalZ = -45;
					break;
				case 78:
					this.goalX = 44;
					this.goalZ = -117;
					break;
				default:
					break;
			}

			// Each tile that did not refuse ends here and allows the move.
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reports whether a wall lies on the grid between the player's cell and (column, row); walls
	 * are codes 1, 17 and 100 and above. On an axis where the target is within one cell, the range
	 * stays from 0 to 0, so no cells on that axis are scanned.
	 */
	protected final boolean isWallBetween(int column, int row) {
		int fromColumn = 0;
		int toColumn = 0;
		int fromRow = 0;
		int toRow = 0;
		int offset = 0;
		if (column >= 0 && column <= 43 && row >= 0 && row <= 42) {
			// A range is filled only when the target is at least two cells away; the scans cover
			// the cells strictly between.
			if (column < this.playerCellX && column != this.playerCellX - 1 && column != this.playerCellX) {
				fromColumn = column;
				toColumn = this.playerCellX;
			} else if (column > this.playerCellX && column != this.playerCellX + 1 && column != this.playerCellX) {
				fromColumn = this.playerCellX;
				toColumn = column;
			}

			if (row < this.playerCellZ && row != this.playerCellZ - 1 && row != this.playerCellZ) {
				fromRow = row;
				toRow = this.playerCellZ;
			} else if (row > this.playerCellZ && row != this.playerCellZ + 1 && row != this.playerCellZ) {
				fromRow = this.playerCellZ;
				toRow = row;
			}

			// offset picks the neighbouring line that is also scanned: +1 when the target is one
			// step ahead on either axis, -1 when one step behind, 0 otherwise.
			if (column != this.playerCellX + 1 && row != this.playerCellZ + 1) {
				if (column != this.playerCellX - 1 && row != this.playerCellZ - 1) {
					if (column == this.playerCellX || row == this.playerCellZ) {
						offset = 0;
					}
				} else {
					offset = -1;
				}
			} else {
				offset = 1;
			}

			// Target in (nearly) the same column: scan the rows in between
			if (column == this.playerCellX + 1 || column == this.playerCellX - 1 || column == this.playerCellX) {
				// Example: player at column 10, row 20 and target at column 11, row 25: offset is
				// 1 and rows 21 to 24 are checked in columns 10 and 11.
				for (int r = fromRow + 1; r < toRow; r++) {
					if (cellMap[r][this.playerCellX] == 1 || cellMap[r][this.playerCellX + offset] == 1 || cellMap[r][this.playerCellX] == 17 || cellMap[r][this.playerCellX + offset] == 17 || cellMap[r][this.playerCellX] >= 100
							|| cellMap[r][this.playerCellX + offset] >= 100) {
						return true;
					}
				}
				return false;
			}

			// Target in (nearly) the same row: scan the columns in between
			if (row == this.playerCellZ + 1 || row == this.playerCellZ - 1 || row == this.playerCellZ) {
				for (int c = fromColumn + 1; c < toColumn; c++) {
					if (cellMap[this.playerCellZ][c] == 1 || cellMap[this.playerCellZ + offset][c] == 1 || cellMap[this.playerCellZ][c] == 17 || cellMap[this.playerCellZ + offset][c] == 17 || cellMap[this.playerCellZ][c] >= 100
							|| cellMap[this.playerCellZ + offset][c] >= 100) {
						return true;
					}
				}
				return false;
			}

			// Targets two or more cells off on both axes: each cell in the open rectangle between
			// the two cells is checked.
			if (column > this.playerCellX || row > this.playerCellZ || column < this.playerCellX || row < this.playerCellZ) {
				for (int c = fromColumn + 1; c < toColumn; c++) {
					for (int r = fromRow + 1; r < toRow; r++) {
						if (cellMap[r][c] == 1 || cellMap[r][c] == 17 || cellMap[r][c] >= 100) {
							return true;
						}
					}
				}
				return false;
			}

			return false;
		}
		return false;
	}

	/**
	 * Draws nothing for this level.
	 */
	protected final void drawHud() {
	}

	/**
	 * Grid test at a given height: true outside columns 0 to 41 and rows 0 to 40, on walls and hut
	 * codes, on stair codes 41 to 43, on walkway end 16 and plank 15, and on open floor from above
	 * height 3. gridX - 1 is 42, so the wall column 42 counts as outside.
	 */
	protected final boolean isBlocked(int column, int row, float height) {
		if (column >= 0 && !(column >= gridX - 1.0F) && row >= 0 && !(row >= gridY - 1.0F)) {
			if (cellMap[row][column] != 1 && cellMap[row][column] < 100 && cellMap[row][column] != 41 && cellMap[row][column] != 42 && cellMap[row][column] != 43 && cellMap[row][column] != 16 && cellMap[row][column] != 15) {
				if (cellMap[row][column] == 0 && height > 3.0F) {
					return true;
				}

				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns true when the fighter is outside ±128 on x or ±124 on z, or stands on a hut code,
	 * stair codes 40 to 43, code 33, wall 1 or 17, hazard 7, open floor above height 4, or on the
	 * floor while the player is on code 67; otherwise false. It also stores the fighter's cell in
	 * fighter.cellX/cellZ and enemyCellX/enemyCellZ.
	 */
	protected final boolean canSee(Fighter fighter) {
		if (!(fighter.matrix[3] < -128.0F) && !(fighter.matrix[3] > 128.0F) && !(fighter.matrix[11] < -124.0F) && !(fighter.matrix[11] > 124.0F)) {
			this.enemyCellX = fighter.cellX = (int) ((fighter.matrix[3] + this.cellRow) / this.tileWidth);
			this.enemyCellZ = fighter.cellZ = (int) ((fighter.matrix[11] + this.cellCol) / this.tileHeight);
			if (cellMap[this.enemyCellZ][this.enemyCellX] < 100 && (cellMap[this.enemyCellZ][this.enemyCellX] < 40 || cellMap[this.enemyCellZ][this.enemyCellX] > 43) && cellMap[this.enemyCellZ][this.enemyCellX] != 33) {
				if (cellMap[this.enemyCellZ][this.enemyCellX] == 0 && fighter.matrix[7] > 4.0F) {
					return true;
				} else if (cellMap[this.enemyCellZ][this.enemyCellX] != 1 && cellMap[this.enemyCellZ][this.enemyCellX] != 17 && cellMap[this.enemyCellZ][this.enemyCellX] != 7) {
					if (cellMap[this.playerCellZ][this.playerCellX] == 67 && fighter.matrix[7] == 0.0F) {
						return true;
					}

					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	protected final void handleKey(int key) {
		switch (key) {
			// Either key advances the ending's shots once the 3000 ms lead-in is over, as the
			// touch corner does in update().
			case -21:
			case -6:
				if (this.stageId == 12 && this.turnTimer >= 3000.0F) {
					++cameraState;
				}
				break;
			// Pound toggles the aim view. It enters camera state 115 only when nothing is locked,
			// targeted or attacking and the camera is in follow mode; pressing again returns to
			// state 0 and cuts lookAhead from 8 to 2, or to 0 from any other value.
			case Canvas.KEY_POUND:
				if (lockedEnemy == -1 && ActorController.attackerCount == 0 && BotController.targetIndex == -1 && cameraState != 115 && !aimFlag && cameraState == 0) {
					cameraState = 115;
					aimFlag = true;
					return;
				}

				if (aimFlag) {
					cameraState = 0;
					if (this.rig.lookAhead == 8.0F) {
						this.rig.lookAhead = 2.0F;
					} else {
						this.rig.lookAhead = 0.0F;
					}

					aimFlag = false;
					return;
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Drops the level's references and cached nodes. cellMap and CameraRig.routePoints become
	 * null, so no other method of this object may run afterwards; the shared enemies array stays,
	 * with its three slots emptied.
	 */
	protected final void release() {
		this.activeTileCodes = null;
		this.alternateTileCodes = null;
		this.planks = null;
		this.mainGroup = null;
		this.altGroup = null;
		this.rightWalls = null;
		this.leftWalls = null;
		this.compositingMode = null;
		this.appearance = null;
		this.altAppearance = null;
		this.plankFalling = null;
		this.coordinateTable = null;
		this.blackTexture = null;
		this.brownTexture = null;
		this.sparkleEffect = null;
		this.enemyParts = null;
		this.spriteParts = null;
		this.monk = null;
		cellMap = null;
		CameraRig.routePoints = null;
		this.rig = null;
		this.matrix = null;
		this.bots = null;
		this.marker = null;
		this.drop = null;
		this.pulseSprite = null;
		this.beaconSprite = null;
		this.bloodScatter = null;
		enemies[0] = null;
		enemies[1] = null;
		enemies[2] = null;
		this.winningEffect = null;
		// Flags the common release, removes the listed cache entries, then asks the VM to collect
		// garbage.
		PlayScreen.commonReleased = true;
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
		NodeCache.removeNode(26);
		NodeCache.removeNode(27);
		NodeCache.removeNode(28);
		NodeCache.removeNode(29);
		NodeCache.removeNode(30);
		NodeCache.removeNode(31);
		System.gc();
	}

	/**
	 * Draws fighters, planks, marker, monk, beacon, the scenery chosen by phaseCode and the
	 * effects each frame.
	 */
	protected final void render() {
		// While the director runs a scene, every fighter uses renderAnimated; otherwise fighters
		// at height 450 or above, the parked ones, are skipped together with their rings.
		if (GameState.director.running) {
			for (int i = 0; i < this.enemyCount; ++i) {
				enemies[i].renderAnimated();
			}
		} else {
			for (int i = 0; i < 3; ++i) {
				if (enemies[i].matrix[7] < 450.0F) {
					enemies[i].render();
					this.enemyParts[i].render();
				}
			}
		}

		// Only the first plankCount planks exist: 7 until tile 37 adds three more.
		for (int i = 0; i < this.plankCount; ++i) {
			this.planks[i].render();
		}

		// The marker shows before stage 11 while no target or lock is set, lifted 0.9 from its
		// current height before drawing.
		if (this.stageId < 11 && BotController.targetIndex == -1 && lockedEnemy == -1) {
			this.marker.setPosition(this.marker.getX(), this.marker.getY() + 0.9F, this.marker.getZ());
			this.marker.render();
		}

		this.monk.render();
		this.beaconSprite.render();
		// phaseCode 0 draws the main scenery, 1 the main, right-wall and alternate scenery, 3 the
		// alternate only, and 8 (the ending) the main plus the walls kept from construction. After
		// a section switch mainGroup is the alternate group.
		if (this.phaseCode == 0 || this.phaseCode == 1) {
			this.mainGroup.render();
		}

		if (this.phaseCode == 1 || this.phaseCode == 3) {
			if (this.phaseCode != 3) {
				this.rightWalls.render();
			}

			this.altGroup.render();
		}

		if (this.phaseCode == 8) {
			this.mainGroup.render();
			this.leftWalls.render();
		}

		this.bloodScatter.render();

		for (int i = 0; i < 5; ++i) {
			this.spriteParts[i].render();
		}

		this.pulseSprite.render();
		this.drop.render();
		this.sparkleEffect.render();
		this.strikeEffect.render();
		if (this.stageId == 12) {
			this.winningEffect.render();
		}

	}

	/**
	 * Resets the shared state after a death or on start, restores one of three checkpoints chosen
	 * by stageId and phase, then positions the camera and the lift children.
	 */
	protected final void restart() {
		this.spawnFlag = true;
		this.freezeTime = 0.0F;
		this.rig.attackLocked = false;
		this.doneFlag = true;
		this.turnTimer = 0.0F;
		this.sparkleEffect.setPosition(100.0F, -1000.0F, 10000.0F);
		this.rig.reset();
		this.rig.node.animate(0);
		this.bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
		this.bloodScatter.setIdentity();
		this.hitCounter = 0;
		this.rig.frame = 0;
		this.swordDrawn = false;
		cameraState = 0;
		this.winningEffect.setIdentity();
		this.winningEffect.setPosition(500.0F, 500.0F, 500.0F);
		this.rig.setSequence((byte) 0);
		((Group) this.rig.node.find(3)).getChild(1).setRenderingEnable(true);
		((Group) this.rig.node.find(5)).getChild(1).setRenderingEnable(false);
		((Group) this.rig.node.find(5)).getChild(2).setRenderingEnable(false);
		this.rig.effectActive = false;
		this.turnTimer = 0.0F;
		active = true;

		for (int i = 0; i < 3; ++i) {
			heading[i] = 0.0F;
		}

		// Each fighter returns to 120 health and sequence 8; a distance of 100 lies beyond the
		// 20-unit wake range in update().
		for (int i = 0; i < this.enemyCount; ++i) {
			enemies[i].resetState();
			enemies[i].health = 120;
			enemies[i].damage = 0;
			enemies[i].subState = 0;
			this.enemyParts[i].setPosition(500.0F, 500.0F, 500.0F);
			enemies[i].setSequence((byte) 8);
			enemies[i].hit = true;
			enemies[i].distance = 100.0F;
		}

		// Restart from the checkpoint of the section reached
		if (this.stageId <= 5 && this.phase < 2) {
			this.stageId = 0;
			this.defeatedCount = 0;
			cameraState = 0;
			this.playerFalling = false;
			this.collapsing = false;
			this.oddPlank = false;
			ActorController.cameraMode = 1;
			this.liftActive = false;
			NodeCache.getGroupChild(26, 1).setTranslation(0.0F, 0.0F, 0.0F);
			NodeCache.getGroupChild(26, 2).setTranslation(0.0F, 0.0F, 0.0F);
			NodeCache.getGroupChild(26, 3).setTranslation(0.0F, 0.0F, 0.0F);
			this.sinking = true;
			this.beaconSprite.counter = 0;
			this.playerEnabled = true;

			// setElement(7, 9.5) writes the y translation back, raising planks 0 to 6 to the
			// walkway height.
			for (int i = 0; i < 7; ++i) {
				this.plankFalling[i] = 0;
				this.planks[i].setElement(7, 9.5F);
			}

			this.rig.setPosition(-107.0F, 0.0F, 85.0F);
			enemies[0].setPosition(-94.0F, 0.0F, -7.0F);
			enemies[1].setPosition(-48.0F, 0.0F, -27.0F);
			enemies[2].setPosition(-97.0F, 10.0F, -109.0F);
			enemies[0].setRoute((byte) 0, (byte) 3);
			enemies[1].setRoute((byte) 4, (byte) 3);
			enemies[2].setRoute((byte) 16, (byte) 3);
			applyTexture(enemies[2], this.brownTexture, 3);
			this.goalX = -73;
			this.goalY = 7;
			this.goalZ = 32;
			this.spriteParts[0].setPosition(-60.0F, 3.0F, 53.0F);
			this.spriteParts[1].setPosition(-97.0F, 3.0F, -20.0F);
			this.spriteParts[2].setPosition(-35.0F, 3.0F, -25.0F);
			this.spriteParts[3].setPosition(-112.0F, 3.0F, -69.0F);
			this.spriteParts[4].setPosition(-78.0F, 13.0F, -115.0F);
			// Loads the saved game unless gameCompleted is 1, in which case health and power
			// restart at 59.
			if (GameState.ui.gameCompleted != 1) {
				NodeCache.game.load();
			} else {
				PlayScreen.playerHealth = 59;
				PlayScreen.power = 59;
			}
		} else if (this.stageId >= 5 && this.stageId <= 8 && this.phase >= 2 && this.phase < 5) {
			// Turns the door tile at row 1, column 16 into wall code 1, which isPlayerBlocked
			// refuses.
			cellMap[1][16] = 1;
			this.defeatedCount = this.savedStage;
			this.spriteParts[0].setPosition(15.0F, 3.0F, -51.0F);
			this.spriteParts[1].setPosition(37.0F, 3.0F, -48.0F);
			this.spriteParts[2].setPosition(63.0F, 3.0F, -49.0F);
			this.spriteParts[3].setPosition(103.0F, 3.0F, -98.0F);
			this.spriteParts[4].setPosition(48.0F, 3.0F, -107.0F);
			this.stageId = 5;
			// -5, 0, -100 falls on code 32 at column 20, row 4, so the section switch runs again
			// when isPlayerBlocked next checks the player's cell.
			this.rig.setPosition(-5.0F, 0.0F, -100.0F);
			this.rig.rotateY(180.0F, 0.0F, -1.0F, 0.0F);
			enemies[0].setPosition(-11.0F, 0.0F, -68.0F);
			enemies[0].setRoute((byte) 20, (byte) 3);
			enemies[1].setPosition(111.4F, 0.0F, -65.6F);
			enemies[1].setRoute((byte) 24, (byte) 3);
			enemies[2].setPosition(101.0F, 0.0F, -62.0F);
			enemies[2].setRoute((byte) 28, (byte) 3);
			applyTexture(enemies[2], this.blackTexture, 2);
			enemies[2].attacking = false;
			ActorController.cameraMode = -1;
			this.playerEnabled = true;
			this.sinking = true;
			this.liftActive = false;
			NodeCache.getGroupChild(29, 0).setTranslation(0.0F, 0.0F, 0.0F);
			this.goalX = 112;
			this.goalZ = -35;
			if (PlayScreen.playerHealth <= 0) {
				PlayScreen.playerHealth = this.savedPlayerHealth;
				PlayScreen.power = this.savedEnemyHealth;
			}
		} else if (this.stageId >= 8 && this.stageId < 12 && this.phase > 4) {
			this.defeatedCount = this.savedStage;
			this.spriteParts[0].setPosition(54.0F, 3.0F, -24.0F);
			this.spriteParts[1].setPosition(30.0F, 3.0F, 14.0F);
			this.spriteParts[2].setPosition(-14.0F, 3.0F, 87.0F);
			this.spriteParts[3].setPosition(31.0F, 13.0F, 87.0F);
			this.spriteParts[4].setPosition(102.0F, 13.0F, 85.0F);
			ActorController.cameraMode = -1;
			this.rig.setPosition(113.0F, 0.0F, -33.0F);
			this.rig.rotateY(180.0F, 0.0F, 1.0F, 0.0F);
			this.beaconSprite.setIdentity();
			this.beaconSprite.setPosition(111.0F, 3.0F, 4.0F);
			this.stageId = 8;
			enemies[0].attacking = false;
			enemies[1].attacking = false;
			this.placeActors(8, enemies[0]);
			// plankCount 7 and oddPlank true arm the relayout at tile 37 again, which refills
			// planks[7..9].
			this.plankCount = 7;
			cameraState = 0;
			this.playerFalling = false;
			this.collapsing = false;
			this.oddPlank = true;
			this.goalX = -4;
			this.goalZ = 39;

			// Touches all ten planks, so planks[7..9] must already exist; they are created the
			// first time tile 37 runs.
			for (int i = 0; i < 10; ++i) {
				this.plankFalling[i] = 0;
				this.planks[i].setElement(7, 9.5F);
			}

			this.playerEnabled = true;
			this.sinking = true;
			this.liftActive = true;

			for (int i = 0; i < 2; ++i) {
				applyTexture(enemies[i], this.blackTexture, 2);
			}

			if (PlayScreen.playerHealth <= 0) {
				PlayScreen.playerHealth = this.savedPlayerHealth;
				PlayScreen.power = this.savedEnemyHealth;
			}
		}

		// Shared tail: the collapse is switched off and the first seven plank flags and the timer
		// are cleared, whichever checkpoint ran.
		this.collapsing = false;

		for (int i = 0; i < 7; ++i) {
			this.plankFalling[i] = 0;
		}

		this.plankTimer = 0;
		// cameraMode is 1 at the start and -1 in later sections, so the camera sits 11 units
		// toward +z or -z of the player; the view frame below uses 12.
		GameState.camera.setOrigin(this.matrix[3], this.matrix[7] + 6.0F, this.matrix[11] + ActorController.cameraMode * 11);
		GameState.camera.applyMatrix(this.matrix);
		// The stage 10 lift pairs start apart: children 2 and 4 at -5, 1 and 3 at 0.
		NodeCache.getGroupChild(29, 2).setTranslation(0.0F, -5.0F, 0.0F);
		NodeCache.getGroupChild(29, 4).setTranslation(0.0F, -5.0F, 0.0F);
		NodeCache.getGroupChild(29, 1).setTranslation(0.0F, 0.0F, 0.0F);
		NodeCache.getGroupChild(29, 3).setTranslation(0.0F, 0.0F, 0.0F);
		this.rig.savedX = this.matrix[3] - 1.0F;
		this.rig.savedZ = this.matrix[11];
		cameraTarget[0] = this.matrix[3];
		cameraTarget[1] = this.matrix[7] + 5.0F;
		cameraTarget[2] = this.matrix[11] + 10.0F;
		GameState.camera.setViewFrame(this.matrix[3], this.matrix[7] + 6.0F, this.matrix[11] + ActorController.cameraMode * 12, this.matrix[3], this.matrix[7] + 5.0F, this.matrix[11], 0.0F, 1.0F, 0.0F);
	}

	/**
	 * Checks a point against the play area and the tile map, and for points on open tiles fades
	 * the hut mesh found between the point's row and the player's row. Every return path yields
	 * true, so the fade is the effect callers get.
	 */
	protected final boolean isInBounds(float x, float z) {
		if (!(x < -128.0F) && !(x > 128.0F) && !(z < -125.0F) && !(z > 125.0F)) {
			int column = (int) ((x + this.cellRow) / this.tileWidth);
			int row = (int) ((z + this.cellCol) / this.tileHeight);
			if (cellMap[row][column] != 1 && cellMap[row][column] != 42 && cellMap[row][column] != 43) {
				// Codes 16 and 5 with the player on the floor return before any fade.
				if ((cellMap[row][column] == 16 || cellMap[row][column] == 5) && this.matrix[7] == 0.0F) {
					return true;
				} else {
					// Fade out the hut mesh standing between the camera and the player
					int scanRow = row;
					// Checks left before the player's row: counted down facing forward, up to zero in reverse
					int remaining = this.activeTileCodes.length * (ActorController.cameraMode == 1 ? row - this.playerCellZ + 1 : row - this.playerCellZ - 1);
					// Example with cameraMode 1, point row 30, player row 28: remaining starts at
					// 3 * 3 = 9, one per code check over rows 30, 29 and 28, and reaches 0 on the
					// last check. With cameraMode -1, point row 20 and player row 23, it starts at
					// 3 * -4 = -12 and climbs to 0 after rows 20 to 23.
					boolean searching = true;
					// Mode 1 scans from the point's row down to the player's row, mode -1 upward;
					// a cell holding an active hut code ends the scan.
					if (ActorController.cameraMode == 1) {
						for (; scanRow >= this.playerCellZ && searching; scanRow--) {
							byte codeIndex = 0;
							while (codeIndex < this.activeTileCodes.length) {
								remaining--;
								if (cellMap[scanRow][column] != this.activeTileCodes[codeIndex]) {
									// On the very last check, with no hut found and a different
									// hut still faded, that hut gets opaque blending, depth writes
									// and alpha 1 back.
									if (remaining == 0 && this.highlightedTileIndex >= 0 && this.highlightedTileIndex != -1 && cellMap[scanRow][column] != this.activeTileCodes[this.highlightedTileIndex]) {
										this.compositingMode.setBlending(CompositingMode.REPLACE);
										this.compositingMode.setDepthWriteEnable(true);
										this.appearance.setCompositingMode(this.compositingMode);
										((Mesh) ((Group) this.mainGroup.node).find(this.activeTileCodes[this.highlightedTileIndex])).setAppearance(0, this.appearance);
										this.setHutAlpha(this.activeTileCodes[this.highlightedTileIndex], -1, 1.0F);
										this.highlightedTileIndex = -1;
									}

									codeIndex++;
									continue;
								}

								// A hut code was found. If none is faded yet, its mesh, found by
								// the user ID equal to the tile code, is drawn without depth
								// writes at alpha 0.3; a hut found while another is faded is left
								// alone.
								searching = false;
								if (this.highlightedTileIndex == -1) {
									this.highlightedTileIndex = codeIndex;
									this.compositingMode.setBlending(66);
									this.compositingMode.setDepthWriteEnable(false);
									this.appearance.setCompositingMode(this.compositingMode);
									((Mesh) ((Group) this.mainGroup.node).find(this.activeTileCodes[codeIndex])).setAppearance(0, this.appearance);
									this.setHutAlpha(this.activeTileCodes[codeIndex], -1, 0.3F);
								}
								break;
							}
						}
					}

					// The same scan for the reversed camera, which fades with
					// CompositingMode.ALPHA.
					if (ActorController.cameraMode == -1) {
						for (; scanRow <= this.playerCellZ && searching; scanRow++) {
							byte codeIndex = 0;
							while (codeIndex < this.activeTileCodes.length) {
								remaining++;
								if (cellMap[scanRow][column] != this.activeTileCodes[codeIndex]) {
									if (remaining == 0 && this.highlightedTileIndex >= 0 && this.highlightedTileIndex != -1 && cellMap[scanRow][column] != this.activeTileCodes[this.highlightedTileIndex]) {
										this.compositingMode.setBlending(CompositingMode.REPLACE);
										this.compositingMode.setDepthWriteEnable(true);
										this.appearance.setCompositingMode(this.compositingMode);
										((Mesh) ((Group) this.mainGroup.node).find(this.activeTileCodes[this.highlightedTileIndex])).setAppearance(0, this.appearance);
										this.setHutAlpha(this.activeTileCodes[this.highlightedTileIndex], -1, 1.0F);
										this.highlightedTileIndex = -1;
									}

									codeIndex++;
									continue;
								}

								searching = false;
								if (this.highlightedTileIndex == -1) {
									this.highlightedTileIndex = codeIndex;
									this.compositingMode.setBlending(CompositingMode.ALPHA);
									this.compositingMode.setDepthWriteEnable(false);
									this.appearance.setCompositingMode(this.compositingMode);
									((Mesh) ((Group) this.mainGroup.node).find(this.activeTileCodes[codeIndex])).setAppearance(0, this.appearance);
									this.setHutAlpha(this.activeTileCodes[codeIndex], -1, 0.3F);
								}
								break;
							}
						}
					}

					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Sets the alpha factor on the node inside mainGroup whose user ID is meshId.
	 */
	private void setHutAlpha(int meshId, int unused, float alpha) {
		((Mesh) ((Group) this.mainGroup.node).find(meshId)).setAlphaFactor(alpha);
	}

	/**
	 * Parks the given fighter at 1000 on every axis first, so stages without a case, such as 3, 4,
	 * 6, 7 and 9, leave it off the map where render() skips it. Stages 1 and 2 place that fighter;
	 * 5, 8 and 10 place fixed enemies whichever fighter was passed, and a fighter that case does
	 * not name stays parked.
	 */
	private void placeActors(int stage, Fighter fighter) {
		fighter.setPosition(1000.0F, 1000.0F, 1000.0F);
		if (stage == 1) {
			fighter.setPosition(-82.0F, 0.0F, -92.0F);
			fighter.setRoute((byte) 12, (byte) 3);
		}

		if (stage == 2) {
			fighter.setPosition(-108.0F, 0.0F, -57.0F);
			fighter.setRoute((byte) 8, (byte) 3);
		}

		// Stage 5 also turns the third fighter black and non-attacking; stage 10 turns the first
		// two brown and attacking and sets playerEnabled again.
		if (stage == 5) {
			enemies[0].setPosition(-11.0F, 0.0F, -68.0F);
			enemies[0].setRoute((byte) 20, (byte) 3);
			enemies[1].setPosition(111.4F, 0.0F, -65.6F);
			enemies[1].setRoute((byte) 24, (byte) 3);
			enemies[2].setPosition(101.0F, 0.0F, -62.0F);
			enemies[2].setRoute((byte) 28, (byte) 3);
			applyTexture(enemies[2], this.blackTexture, 2);
			enemies[2].attacking = false;
		} else if (stage == 8) {
			enemies[0].setPosition(75.0F, 0.0F, -3.0F);
			enemies[0].setRoute((byte) 32, (byte) 3);
			enemies[1].setPosition(16.0F, 0.0F, 11.0F);
			enemies[1].setRoute((byte) 36, (byte) 3);
		} else if (stage == 10) {
			enemies[0].setPosition(98.0F, 10.0F, 56.0F);
			applyTexture(enemies[0], this.brownTexture, 3);
			enemies[0].setRoute((byte) 44, (byte) 3);
			enemies[1].setPosition(98.0F, 10.0F, 45.0F);
			enemies[1].setRoute((byte) 40, (byte) 3);
			applyTexture(enemies[1], this.brownTexture, 3);
			enemies[0].attacking = true;
			enemies[1].attacking = true;
			this.playerEnabled = true;
		}

	}

	// Centre of a map tile in world coordinates (x, z)
	private float[] tileToWorld(int column, int row) {
		// Example: column 3, row 35 gives x = 18 - 129 + 3 = -108 and z = 210 - 126 + 3 = 87.
		float[] position = new float[2];
		position[0] = column * this.tileWidth - this.cellRow;
		position[1] = row * this.tileHeight - this.cellCol;
		position[0] += this.tileWidth / 2.0F;
		position[1] += this.tileHeight / 2.0F;
		return position;
	}
}
