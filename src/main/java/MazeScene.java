/*
 * Runs one arena scene of the game. The constructor builds three fighters with rings, a 24 by 16
 * wall grid, and the scenery and effect nodes, and places all of them; update advances timers,
 * effects, enemy states and the camera each frame, and render draws the nodes. World x and z
 * become grid cells by adding cellRow or cellCol and dividing by 4 or 5. isPlayerBlocked, canSee
 * and isWallBetween test those cells, the last one starting from the player cell that
 * isPlayerBlocked stores. onEnemyDefeated counts defeats in breakFlag; at three, update runs a
 * timed victory sequence and then a cutscene stepped by cameraState, while restart resets the
 * scene and release drops its references.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;

public final class MazeScene extends ActorController {
	/**
	 * Black image, its Image2D copy and the texture built from them in the constructor; the
	 * texture is applied to every fighter.
	 */
	private Image blackImage;
	private Image2D blackImage2D;
	private Texture2D blackTexture;
	private MatrixNode sparkleEffect;
	
	/**
	 * Scenery node taken from the node cache and drawn by render each frame.
	 */
	private MatrixNode trees;
	/**
	 * Twelve route values handed to CameraRig.routePoints in the constructor and cleared again in
	 * release.
	 */
	private float[] patrolRoute;
	/**
	 * Latch that update uses so each victory or cutscene branch runs its start-up actions on a
	 * single frame; restart sets it back to true.
	 */
	private boolean canAct;
		
	public MazeScene(PlayerCharacter player, byte difficulty)
	{
		blackImage = null;
		patrolRoute = new float[] {
			-9.0F, 1.0F, 9.0F,
			1.0F, -9.0F, 5.0F,
			9.0F, 5.0F, -9.0F,
			-5.0F, 9.0F, -5.0F
		};
		canAct = true;
		sparkleEffect = null;
		breakFlag = 0;
	    
	    enemyCount = 3;
	    
	    // Each fighter gets its own duplicate of this model node, so the three can be moved and
	    // animated separately.
	    MatrixNode fighterModel = new MatrixNode(NodeCache.getNode(6));
	    
	    enemyCount = 3;
	    enemies = new Fighter[3];
	    enemyParts = new MatrixNode[3];
	    int i;
	    for (i = 0; i < 3; i++) {
	      enemies[i] = new Fighter((Node)fighterModel.node.duplicate());
	      enemyParts[i] = new MatrixNode(ModelLoader.load("/common/ring.m3g"));
	      enemies[i].subState = 8;
	    }
	    // Numbers 1 to 3 let onEnemyDefeated find each fighter's ring at index number minus one.
	    enemies[0].setNumber((byte)1);
	    enemies[1].setNumber((byte)2);
	    enemies[2].setNumber((byte)3);
	    CameraRig.routePoints = patrolRoute;
	    
	    rig = player;
	    // The constructor takes matrix from the player, and its elements 3, 7 and 11 are read
	    // below as the player's x, y and z.
	    matrix = player.matrix;
	    player.reset();
	    
	    bots = new BotController(enemies, rig);
	    
	    // Wall grid indexed [z cell][x cell], 24 rows of 16, where 1 is a blocked cell and 0 an
	    // open one. Only rows 18 to 23 hold walls: columns 0 to 4 in each, columns 12 to 15 in row
	    // 20, and columns 11 to 15 in rows 21 to 23.
	    byte[][] cellMap = new byte[24][];
	    
	    cellMap[0] = new byte[16];
	    cellMap[1] = new byte[16];
	    cellMap[2] = new byte[16];
	    cellMap[3] = new byte[16];
	    cellMap[4] = new byte[16];
	    cellMap[5] = new byte[16];
	    cellMap[6] = new byte[16];
	    cellMap[7] = new byte[16];
	    cellMap[8] = new byte[16];
	    cellMap[9] = new byte[16];
	    cellMap[10] = new byte[16];
	    cellMap[11] = new byte[16];
	    cellMap[12] = new byte[16];
	    cellMap[13] = new byte[16];
	    cellMap[14] = new byte[16];
	    cellMap[15] = new byte[16];
	    cellMap[16] = new byte[16];
	    cellMap[17] = new byte[16];

	    byte[] row18 = new byte[16];
	    row18[0] = 1;
	    row18[1] = 1;
	    row18[2] = 1;
	    row18[3] = 1;
	    row18[4] = 1;
	    cellMap[18] = row18;
	    byte[] row19 = new byte[16];
	    row19[0] = 1;
	    row19[1] = 1;
	    row19[2] = 1;
	    row19[3] = 1;
	    row19[4] = 1;
	    cellMap[19] = row19;
	    byte[] row20 = new byte[16];
	    row20[0] = 1;
	    row20[1] = 1;
	    row20[2] = 1;
	    row20[3] = 1;
	    row20[4] = 1;
	    row20[12] = 1;
	    row20[13] = 1;
	    row20[14] = 1;
	    row20[15] = 1;
	    cellMap[20] = row20;
	    byte[] row21 = new byte[16];
	    row21[0] = 1;
	    row21[1] = 1;
	    row21[2] = 1;
	    row21[3] = 1;
	    row21[4] = 1;
	    row21[11] = 1;
	    row21[12] = 1;
	    row21[13] = 1;
	    row21[14] = 1;
	    row21[15] = 1;
	    cellMap[21] = row21;
	    byte[] row22 = new byte[16];
	    row22[0] = 1;
	    row22[1] = 1;
	    row22[2] = 1;
	    row22[3] = 1;
	    row22[4] = 1;
	    row22[11] = 1;
	    row22[12] = 1;
	    row22[13] = 1;
	    row22[14] = 1;
	    row22[15] = 1;
	    cellMap[22] = row22;
	    byte[] row23 = new byte[16];
	    row23[0] = 1;
	    row23[1] = 1;
	    row23[2] = 1;
	    row23[3] = 1;
	    row23[4] = 1;
	    row23[11] = 1;
	    row23[12] = 1;
	    row23[13] = 1;
	    row23[14] = 1;
	    row23[15] = 1;
	    cellMap[23] = row23;
	    this.cellMap = cellMap;
	    
	    // Offsets and bounds for the cell math: the x cell is (x + 32) / 4 and the z cell is (z +
	    // 60) / 5. The player start (-2.5, 43.5) gives 29.5 / 4 = 7.375 and 103.5 / 5 = 20.7,
	    // which is cell 7, 20; mapColumns and gridX bound isBlocked.
	    cellRow = 32;
	    cellCol = 60;
	    mapColumns = 16.0F;
	    gridX = 24.0F;
	    try {
	      blackImage = Image.createImage("/sol_black.png");
	      blackImage2D = new Image2D(Image2D.RGB, blackImage);
	      blackTexture = new Texture2D(blackImage2D);
	    }
	    catch (Exception exception) {}
	    // FUNC_REPLACE makes the texture colour replace the fragment colour instead of mixing with
	    // it, so the fighters show the black image as it is.
	    blackTexture.setBlending(Texture2D.FUNC_REPLACE);
	    // The trees node is fetched before its cache entry is removed.
	    trees = new MatrixNode(NodeCache.getNode(23));
	    
	    NodeCache.removeNode(23);
	    monk = new MatrixNode(NodeCache.getNode(9));
	    monk.setPosition(0.0F, 0.0F, -36.918F);
	    drop = new MatrixNode(NodeCache.getNode(10));
	    // Nodes that must not be seen yet are parked at 500 or 1000 on every axis, far outside the
	    // ±31 by ±59 playfield, and render still draws them each frame.
	    drop.setPosition(1000.0F, 1000.0F, 1000.0F);
	    pulseSprite = new MatrixNode(NodeCache.getNode(17));
	    pulseSprite.setPosition(500.0F, 500.0F, 500.0F);
	    bloodScatter = new MatrixNode(NodeCache.getNode(13));
	    bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
	    

	    enemies[0].setPosition(0.0F, 0.0F, -15.0F);
	    enemies[1].setPosition(-4.0F, 0.0F, -58.0F);
	    
	    enemies[2].setPosition(4.0F, 0.0F, -58.0F);
	    // Each rotation comes after its position; restart repeats the same two turns after
	    // resetTransform.
	    enemies[1].rotateY(60.0F, 0.0F, -1.0F, 0.0F);
	    enemies[2].rotateY(75.0F, 0.0F, 1.0F, 0.0F);
	    enemies[0].node.animate(2075);
	    enemies[1].node.animate(2075);
	    enemies[2].node.animate(2075);
	    
	    
	    this.monk.setPosition(0.0F, 0.0F, -61.0F);
	    rig.setPosition(-2.5F, 0.0F, 43.5F);
	    
	    applyTexture(enemies[0], this.blackTexture, 2);
	    applyTexture(enemies[1], this.blackTexture, 2);
	    applyTexture(enemies[2], this.blackTexture, 2);
	    
	    
	    marker = new MatrixNode(NodeCache.getNode(11));
	    marker.setScale(0.5F, 0.5F, 0.5F);
	    sparkleEffect = new MatrixNode(ModelLoader.load("/SparkleEffect.m3g"));
	    sparkleEffect.scale(0.8F, 0.8F, 0.8F);
	    
	    strikeEffect = new MatrixNode(NodeCache.getNode(16));
	    strikeEffect.setPosition(500.0F, 500.0F, 500.0F);
	    winningEffect = new MatrixNode(NodeCache.getNode(14));
	    winningEffect.setPosition(500.0F, 500.0F, 500.0F);
	}
	
	/**
	 * Returns true for any x and z.
	 */
	protected final boolean isInBounds(float x, float z)
	{
		return true;
	}

	/**
	 * Treats any cell outside x 0 to 14 or z 0 to 22 as blocked, so the grid's last column and
	 * last row never count as open here; otherwise the grid value decides. Example: (3, 20) is in
	 * range and cellMap[20][3] is 1, so it is blocked.
	 */
	public final boolean isBlocked(int x, int z, float range)
	{
		    if ((x < 0) || (x >= mapColumns - 1.0F) || (z < 0) || (z >= gridX - 1.0F)) {
		      return true;
		    }
		    if (cellMap[z][x] == 1) {
		      return true;
		    }
		    return false;
	}
	
	protected final void render()
	{
		    // While the director runs, fighters are drawn through renderAnimated and rings are
		    // skipped. Otherwise only fighters with y below 450 are drawn along with their rings,
		    // which hides fighters that onEnemyDefeated parked at 500.
		    if(GameState.director.running) {
		    	int i;
		    	//update bots locations
			    for (i = 0; i < enemyCount; i++)
			    	enemies[i].renderAnimated();
		    }
		    else {
			    for (int i = 0; i < enemyCount; i++){
				    if (enemies[i].matrix[7] < 450.0F) {
				    	enemies[i].render();
				    	enemyParts[i].render();
				    }
			    }
		    }
		    
		    monk.render();
		    trees.render();
		    
		    drop.render();
		    pulseSprite.render();
		    
		    sparkleEffect.render();
		    bloodScatter.render();
		    strikeEffect.render();
		    // The winning effect is drawn only after all three defeats.
		    if (breakFlag == 3) {
		      winningEffect.render();
		    }
	}
	
	public final boolean isPlayerBlocked()
	{
		    // The cell is stored before the range check, so isWallBetween sees it even when this
		    // method returns true. Positions outside x ±31 or z ±59 count as blocked; inside them
		    // the indices stay within 0..15 and 0..23, e.g. x 31 gives (31 + 32) / 4 = 15.75,
		    // which is cell 15.
		    playerCellX = ((int)((matrix[3] + cellRow) / 4.0F));
		    
		    playerCellZ = ((int)((matrix[11] + cellCol) / 5.0F));
		    if ((matrix[3] < -31.0F) || (matrix[3] > 31.0F) || (matrix[11] < -59.0F) || (matrix[11] > 59.0F))
		    {
		      return true;
		    }
		    // On an open cell the player's y is set back to 0.
		    if (cellMap[playerCellZ][playerCellX] == 0)
		    {
		      matrix[7] = 0.0F;
		    }
		    if (cellMap[playerCellZ][playerCellX] == 1) {
		      return true;
		    }
		    return false;
	}
	
	// Checks the map cells between the current cell and the given one for walls.
	public final boolean isWallBetween(int x, int z)
	{
		    // Returns false for any target outside cells 1..15 by 1..23. The min and max bounds
		    // stay 0 unless the target is two or more cells away on that axis, so targets one cell
		    // away skip the scans.
		    int minX = 0;
		    int maxX = 0;
		    int minZ = 0;
		    int maxZ = 0;
		    int offset = 0;
		    if ((x < 1) || (x > 15) || (z < 1) || (z > 23)) {
		      return false;
		    }
		    if ((x < playerCellX) && (x != playerCellX - 1) && (x != playerCellX)) {
		      minX = x;
		      maxX = playerCellX;
		    } else if ((x > playerCellX) && (x != playerCellX + 1) && (x != playerCellX)) {
		      minX = playerCellX;
		      maxX = x;
		    }
		    if ((z < playerCellZ) && (z != playerCellZ - 1) && (z != playerCellZ)) {
		      minZ = z;
		      maxZ = playerCellZ;
		    } else if ((z > playerCellZ) && (z != playerCellZ + 1) && (z != playerCellZ)) {
		      minZ = playerCellZ;
		      maxZ = z;
		    }
		    // offset picks the neighbouring column or row that is also scanned: 1 when the target
		    // is one cell ahead on either axis, -1 when it is one cell behind, otherwise 0.
		    if ((x != playerCellX + 1) && (z != playerCellZ + 1)) {
		      if ((x != playerCellX - 1) && (z != playerCellZ - 1)) {
		        if ((x == playerCellX) || (z == playerCellZ)) {
		          offset = 0;
		        }
		      } else {
		        offset = -1;
		      }
		    } else {
		      offset = 1;
		    }
		    // The target is in the player's column or next to it, so the rows strictly between are
		    // scanned in the player column and the offset column. Example: player cell 7,20 and
		    // target 7,14 give offset 0 and rows 15 to 19 at column 7, all 0, so no wall.
		    if ((x == playerCellX + 1) || (x == playerCellX - 1) || (x == playerCellX)) {
		      for (int row = minZ + 1; row < maxZ; row++) {
		        if ((cellMap[row][playerCellX] == 1) || (cellMap[row][playerCellX + offset] == 1)) {
		          return true;
		        }
		      }
		      return false;
		    }
		    // The target is in the player's row or next to it, so the columns strictly between are
		    // scanned in the player row and the offset row.
		    if ((z == playerCellZ + 1) || (z == playerCellZ - 1) || (z == playerCellZ)) {
		      for (int col = minX + 1; col < maxX; col++) {
		        if ((cellMap[playerCellZ][col] == 1) || (cellMap[playerCellZ + offset][col] == 1)) {
		          return true;
		        }
		      }
		      return false;
		    }
		    // The target is two or more cells off on both axes, so every cell inside the open
		    // rectangle between the two cells is scanned.
		    if ((x > playerCellX) || (z > playerCellZ) || (x < playerCellX) || (z < playerCellZ)) {
		      for (int col = minX + 1; col < maxX; col++) {
		        for (int row = minZ + 1; row < maxZ; row++) {
		          if (cellMap[row][col] == 1) {
		            return true;
		          }
		        }
		      }
		      return false;
		    }
		    return false;
	}
	
	protected final boolean canSee(Fighter enemy)
	{
		    // Uses the same cell math and range as isPlayerBlocked, applied to a fighter. The cell
		    // is stored both in the fighter and in enemyCellX/enemyCellZ; the method returns true
		    // outside x ±31 or z ±59 or on a wall, and on an open cell it sets the fighter's y to
		    // 0.
		    enemy.cellX = enemyCellX = ((int)((enemy.matrix[3] + cellRow) / 4.0F));
		    
		    enemy.cellZ = enemyCellZ = ((int)((enemy.matrix[11] + cellCol) / 5.0F));
		    if ((enemy.matrix[3] < -31.0F) || (enemy.matrix[3] > 31.0F) || (enemy.matrix[11] < -59.0F) || (enemy.matrix[11] > 59.0F))
		    {
		      return true;
		    }
		    if (cellMap[enemyCellZ][enemyCellX] == 0)
		    {
		      enemy.matrix[7] = 0.0F;
		    }
		    if (cellMap[enemyCellZ][enemyCellX] == 1) {
		      return true;
		    }
		    return false;
	}
	
	protected final void handleKey(int keyCode)
	{
		    // Key codes -6 and -21 step cameraState by one, but only once turnTimer has reached
		    // 3300; in this scene turnTimer grows only during the victory timer. All other keys
		    // are ignored.
		    switch (keyCode)
		    {
		    default: 
		    	return;
		    case -6:
		    case -21:
		    	if (turnTimer >= 3300.0F) {
		        cameraState += 1;
		      }
		      return;
		    }
	}
	
	protected final void release()
	{
	    // Drops the scene's references, clears the shared route in CameraRig and removes cached
	    // nodes before requesting garbage collection.
	    trees = null;
	    blackImage = null;
	    blackImage2D = null;
	    blackTexture = null;
	    patrolRoute = null;
	    sparkleEffect = null;
	    
	    enemies = null;
	    enemyParts = null;
	    CameraRig.routePoints = null;
	    rig = null;
	    matrix = null;
	    cellMap = null;
	    monk = null;
	    drop = null;
	    pulseSprite = null;
	    bloodScatter = null;
	    marker = null;
	    winningEffect = null;
	    NodeCache.removeNode(1);
	    NodeCache.removeNode(22);
	    NodeCache.removeNode(23);
	    NodeCache.removeNode(24);
	    System.gc();	
	}
	  
	public final void onEnemyDefeated(Fighter enemy)
	{
		// Counts the defeat in breakFlag, and the third one sets keepSwordDrawn so update starts
		// the victory sequence. The fighter and its ring are parked at 500 on each axis, so
		// render's y < 450 test skips them, and placeDrop is raised with the drop parked as well.
		enemy.subState = 8;
		enemy.resetState();
		Fighter.retarget = true;
		breakFlag++;
		if (breakFlag == 3) {
			keepSwordDrawn = true;
		}
		enemy.damage = 0;
		enemy.setPosition(0.0F, 2.0F, 0.0F);
		enemyParts[enemy.getNumber() - 1].setPosition(500.0F, 500.0F, 500.0F);
		enemy.setPosition(500.0F, 500.0F, 500.0F);
		drop.setPosition(500.0F, 500.0F, 500.0F);
		placeDrop = true;
		enemy.animTime = 0;
		enemy.wasMoving = false;
		enemy.effectActive = false;
		bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
		bloodScatter.setIdentity();
		hitCounter = 0;
		enemy.openDirection[0] = 0.0F;
		enemy.openDirection[1] = 0.0F;
		enemy.openDirection[2] = 0.0F;
	}
	
	public final void drawHud() {}
	  
	protected final void restart()
	{
		// Puts the scene back to its start: player at (0, 0, 48) with health and power 59,
		// counters and flags zeroed, and fighters restored with health 120. Each resetTransform
		// runs before its setPosition and rotateY, so turns do not build up over repeated
		// restarts.
		spawnFlag = true;
		freezeTime = 0.0F;
		rig.attackLocked = false;
		doneFlag = true;
		sparkleEffect.setPosition(100.0F, -1000.0F, 10000.0F);
		rig.resetTransform();
		rig.setPosition(0.0F, 0.0F, 48.0F);
		rig.setSequence((byte) 0);
		PlayScreen.playerHealth = 59;
		PlayScreen.power = 59;
		swordDrawn = false;
		turnTimer = 0.0F;
		breakFlag = 0;
		cameraState = 0;
		controlsEnabled = true;
		bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
		bloodScatter.setIdentity();
		hitCounter = 0;
		((Group) rig.node.find(3)).getChild(1).setRenderingEnable(true);
		((Group) rig.node.find(5)).getChild(2).setRenderingEnable(false);
		((Group) rig.node.find(5)).getChild(1).setRenderingEnable(false);
		rig.effectActive = false;
		// The camera is set up after the player is moved, reading the new position from matrix,
		// and placed 6 up and 11 to 12 behind it.
		GameState.camera.setOrigin(matrix[3], matrix[7] + 6.0F, matrix[11] + 11.0F);
		GameState.camera.applyMatrix(matrix);
		GameState.camera.setViewFrame(matrix[3], matrix[7] + 6.0F, matrix[11] + 12.0F,
				matrix[3], matrix[7] + 5.0F, matrix[11], 0.0F, 1.0F, 0.0F);
		for (int i = 0; i < enemyCount; i++) {
			enemyParts[i].setPosition(500.0F, 500.0F, 500.0F);
			enemies[i].subState = 8;
			enemies[i].damage = 0;
			enemies[i].health = 120;
			enemies[i].resetTransform();
			enemies[i].enabled = true;
		}
		enemies[0].setPosition(-7.5F, 0.0F, 20.0F);
		enemies[1].setPosition(-11.0F, 0.0F, -19.0F);
		enemies[2].setPosition(-3.0F, 0.0F, -19.0F);
		enemies[1].rotateY(60.0F, 0.0F, -1.0F, 0.0F);
		enemies[2].rotateY(75.0F, 0.0F, 1.0F, 0.0F);
		monk.node.animate(0);
		monk.setPosition(-7.5F, 0.0F, -19.0F);
		winningEffect.setIdentity();
		winningEffect.setPosition(500.0F, 500.0F, 500.0F);
		canAct = true;
		heading[0] = 0.0F;
		heading[1] = 0.0F;
		heading[2] = 0.0F;
	}

	public final void update()
	{
		// Caps the frame step so a long stall cannot make timers or motion jump; a delta of 250
		// becomes 100.
		if (GameState.frameDelta > 100) {
			GameState.frameDelta = 100;
		}

		// While the player is attack-locked in sequence 11, time runs at 0.3 speed, so a capped
		// step of 100 becomes 30.
		if (rig.attackLocked && rig.sequenceIndex == 11) {
			GameState.frameDelta *= 0.3F;
		} else if (cameraState == 100) {
			cameraState = 0;
		}

		// During a freeze, cameraState returns to 0 once more than 100 has built up, and the
		// freeze ends after 1000.
		if (freezeFlag) {
			freezeTime += GameState.frameDelta;
			if (freezeTime > 100.0F) {
				cameraState = 0;
			}
			if (freezeTime > 1000.0F) {
				freezeFlag = false;
				freezeTime = 0.0F;
			}
		}

		// The base update runs after the step is capped and scaled, so it sees the adjusted
		// frameDelta.
		super.update();

		// A touch in the 40 by 40 corner at the bottom left acts like handleKey's keys and steps
		// cameraState once turnTimer reaches 3300.
		if ((MainCanvas.pointerX >= 0) && (MainCanvas.pointerX <= 40)
				&& (MainCanvas.pointerY >= (MainCanvas.height - 40))
				&& (MainCanvas.pointerY <= MainCanvas.height)) {

			System.out.println("cs" + cameraState);
			if (turnTimer >= 3300.0F) {
				cameraState += 1;
			}
		}

		int i;
		// While sparklePending is set, the sparkle sits at height 5. It is offset 3 units against
		// the target fighter's local z direction (elements 2 and 10) when the player is in
		// sequence 12, or 2 units against the player's when the target is in sequence 3; after
		// more than 400 of built-up time it is parked and the flag is cleared.
		if (sparklePending) {
			if (rig.sequenceIndex == 12) {
				sparkleEffect
						.setPosition(
								enemies[rig.targetIndex].matrix[3]
										- (3.0F * enemies[rig.targetIndex].matrix[2]),
								5.0F,
								enemies[rig.targetIndex].matrix[11]
										- (3.0F * enemies[rig.targetIndex].matrix[10]));
			} else if (enemies[rig.targetIndex].sequenceIndex == 3) {
				sparkleEffect.setPosition(
						matrix[3] - (2.0F * matrix[2]), 5.0F, matrix[11]
								- (2.0F * matrix[10]));
			}
			sparkleEffect.counter += GameState.frameDelta;
			if (sparkleEffect.counter > 400) {
				sparkleEffect.counter = 0;
				sparklePending = false;
				sparkleEffect.setPosition(500.0F, 500.0F, 500.0F);
			}
			sparkleEffect.node.animate(sparkleEffect.counter);
		}
		// Living fighters within distance 20 whose height differs from the player's by less than 2
		// switch to subState 1, unless they are in subState 10.
		for (i = 0; i < enemyCount; i++) {
			if ((enemies[i].distance < 20.0F) && (enemies[i].health > 0)) {
				float f;
				if ((f = matrix[7] - enemies[i].matrix[7]) < 0.0F) {
					f = -f;
				}
				if ((f < 2.0F) && (enemies[i].subState != 10)) {
					enemies[i].subState = 1;
				}
			}
		}
		float f;
		// A squared distance under 25 means within 5 units of the monk, and restorePosition pushes
		// the player back; fighters 3 and 4 apart give 9 + 16 = 25, which does not count.
		if ((f = (monk.getX() - matrix[3]) * (monk.getX() - matrix[3])
				+ (monk.getZ() - matrix[11]) * (monk.getZ() - matrix[11])) < 25.0F) {
			rig.restorePosition();
		}
		if (cameraState == 0) {
			updateCamera();
		} else if (cameraState == 12) {
			GameState.camera.lookAt(playerPos[0], playerPos[1], playerPos[2]);
		}
		
		// Victory sequence after three defeats: input is cut, and for the first 3300 of turnTimer
		// the player is held at the origin while the winning effect plays. The canAct latch makes
		// the sound event, sequence 17, cameraState 30 and the screen filter happen on one frame.
		if (breakFlag == 3) {
			controlsEnabled = false;
			MainCanvas.pressedKeys = 0;
			if (turnTimer < 3300.0F) {
				turnTimer += GameState.frameDelta;
				
				monk.counter = 0;
				rig.setPosition(0.0F, 0.0F, 0.0F);
				doneFlag = false;
				if (canAct) {
					if (GameState.ui.soundState == 1) {
						PlayScreen.handleEvent(3);
					}
					rig.setSequence((byte) 17);
					canAct = false;
					cameraState = 30;
					PlayScreen.drawFilter = true;
				}
				winningEffect.setPosition(matrix[3], matrix[7], matrix[11]);
				// The effect clock wraps after 1000 and the effect turns 3 degrees per frame, so
				// how fast it spins depends on the frame rate.
				if (winningEffect.counter > 1000) {
					winningEffect.counter = 0;
				}
				winningEffect.rotate(3.0F, 0.0F, 1.0F, 0.0F);
				winningEffect.counter += GameState.frameDelta;
				winningEffect.node.animate(winningEffect.counter);
			} else {
				// After the timer comes a cutscene: player and monk stand facing each other at z
				// -21, and cameraState, stepped by key or touch, chooses the shot and the monk's
				// animation range.
				keepSwordDrawn = false;
				winningEffect.setPosition(500.0F, 500.0F, 500.0F);
				PlayScreen.drawFilter = false;
				if (active) {
					cameraState = 0;
					active = false;
				}
				doneFlag = true;
				// levelStep moves one step per frame: 0 becomes 1 here, and on the next frame 1
				// becomes 10 with levelWon set, because the check for 1 comes first.
				if (GameState.ui.levelStep == 1) {
					GameState.ui.levelStep = 10;
					GameState.ui.inputLocked = false;
					GameState.ui.levelWon = true;
					GameState.ui.ready = false;
					GameState.ui.dialogueText = 0;
				}
				if (GameState.ui.levelStep == 0) {
					GameState.ui.levelStep = 1;
				}
				rig.resetTransform();
				rig.setPosition(-7.0F, 0.0F, -21.0F);
				rig.rotateY(90.0F, 0.0F, -1.0F, 0.0F);
				monk.setIdentity();
				monk.setPosition(3.0F, 0.0F, -21.0F);
				monk.rotate(90.0F, 0.0F, -1.0F, 0.0F);
				monk.counter += GameState.frameDelta;
				if (cameraState == 1) {
					if (!canAct) {
						canAct = true;
					}
					GameState.camera.setOrigin(-4.0F, 5.3F, -21.0F);
					GameState.camera.lookAt(-7.0F, 5.3F, -21.0F);
				}
				// Each shot uses canAct to reset the monk clock once on entry, then holds it in
				// that shot's range by jumping to 6501.
				if (cameraState == 0) {
					if (canAct) {
						monk.counter = 0;
						canAct = false;
					} else if ((monk.counter > 1000) && (monk.counter < 6500)) {
						monk.counter = 6501;
					}
					GameState.camera.setOrigin(-3.0F, 5.0F, -16.0F);
					GameState.camera.lookAt(2.0F, 5.0F, -22.0F);
					
				} else if (cameraState == 2) {
					GameState.camera.setOrigin(-12.0F, 5.0F, -13.0F);
					GameState.camera.lookAt(-6.0F, 5.0F, -18.0F);
					if (!canAct) {
						monk.counter = 1001;
						canAct = true;
					}
					if ((monk.counter > 2200) && (monk.counter < 6500)) {
						monk.counter = 6501;
					}
				} else if ((cameraState == 3) || (cameraState == 4) || (cameraState == 5)) {
					GameState.camera.setOrigin(-3.0F, 5.0F, -35.0F);
					GameState.camera.lookAt(-2.5F, 5.0F, -25.0F);
					if (canAct) {
						monk.counter = 0;
						canAct = false;
						rig.setSequence((byte) 14);
					} else if ((monk.counter > 7300) || (monk.counter < 6501)) {
						monk.counter = 6501;
					}
				}
			}
			// The monk clock never runs past 7300 here; it loops back to 6501.
			if (monk.counter > 7300) {
				monk.counter = 6501;
			}
			monk.node.animate(monk.counter);
		} else {
			// Before victory the monk clock loops between 6501 and 7300 and jumps to 6501 whenever
			// it is below that.
			monk.counter += GameState.frameDelta;
			if ((monk.counter < 6501) || (monk.counter > 7300)) {
				monk.counter = 6501;
			}
			monk.node.animate(monk.counter);
		}
		// cameraState 30 places the camera 10 units back along the player's local z direction at
		// height 5.5, looking at the player at height 5.
		if (cameraState == 30) {
			GameState.camera.setOrigin(
					matrix[3] - (10.0F * matrix[2]), 5.5F, matrix[11]
							- (10.0F * matrix[10]));
			GameState.camera.lookAt(matrix[3], 5.0F, matrix[11]);
		}
		// attackerCount is cleared every frame after all other work is done.
		attackerCount = 0;
		updatePulse();
	}
}
