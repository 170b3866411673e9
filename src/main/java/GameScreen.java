/*
 * Draws and drives the in-game overlay screens of a MIDP game: dialogue bars with speaker
 * portraits, a scrolling text window, an animated world map that walks a pointer to the next
 * stage, a game-over banner, a touch-controls tutorial and the pause menu with its sound, help and
 * exit pages. Each draw method paints onto GameState.screenGraphics, takes its text from
 * GameState.font and keeps its animation state in fields of this object, so each call advances one
 * animation step. handleKey and handlePointer turn key codes and taps into changes of those same
 * fields, such as dialogueText, pageOffset, menuIndex and assetState, and the next frame's drawing
 * shows the change. Heavy images load lazily in loadStageAssets, which moves assetState from an
 * odd request value to the next even value, and releaseAssets drops the map set again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen {
	/**
	 * Screen size captured once in the constructor; only the help-page arrow hit tests in
	 * handlePointer read these, while every other method reads MainCanvas.width and height each
	 * time.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Height in pixels of the dialogue bar, recomputed by drawDialogue on every call from the line
	 * count of the current text: 50, 60 or 80.
	 */
	protected int barHeight = 0;
	/**
	 * When true, drawControls and drawPauseMenu also react to the drag position and draw hover
	 * highlights.
	 */
	protected boolean touchActive = false;
	private Image designTile = null;
	private Image designLeft = null;
	private Image designRight = null;
	protected Image panelTile = null;
	protected Image panelLeft = null;
	protected Image panelRight = null;
	protected Image barCenter = null;
	protected Image barLeft = null;
	protected Image barRight = null;
	protected Image tileBar = null;
	protected Image transImage = null;
	protected Image selectIcons = null;
	protected Image helpImage1 = null;
	protected Image helpImage2 = null;
	protected Image helpImage3 = null;
	protected boolean ready = false;
	/**
	 * Lazy-load request state for loadStageAssets: 1, 3 and 5 ask for portraits, map assets and
	 * game-over images, and the loader answers with 2, 4 and 6; 0, 2, 4 and 6 make it do nothing.
	 */
	protected byte assetState = 0;
	/**
	 * Five moving sprites drawn over the water map; they exist from the time assetState 3 is
	 * loaded until releaseAssets runs.
	 */
	private Sprite[] sprites;
	protected TiledLayer waterLayer;
	private LayerManager layers;
	/**
	 * Horizontal scroll of the map view in pixels; drawMap raises it in steps of 10 while pulling
	 * mapPointerX back by the same amount, so the pointer keeps its place on the map.
	 */
	protected int viewX;
	protected int viewY = 0;
	// portrait index shown for each dialogue step
	private byte[] speakers = {0,2,0,2,0,1,0,1,0,1,0,1,0,1,1,1,1,0,0,1,1,1,1,2,2,2,1,3,1,3,1,1,0,1};
	/**
	 * Grows by 3 on each drawMap call; at 400 the sprite formation respawns, which happens every
	 * 134 calls because 134 times 3 is 402.
	 */
	private int scrollTimer;
	/**
	 * Counts drawMap calls up to 5, so the sprites change animation frame on every fifth call.
	 */
	private int frameCounter;
	/**
	 * Which sprites of the formation move: 0 only the lead, 1 the middle three, 2 all five; it
	 * starts at 2 and is rerolled on each respawn.
	 */
	private int waveMode;
	/**
	 * Pointer offset from its base point on the map; drawMap walks it along a fixed path for each
	 * mapLevel, and the base point differs between screens taller than 220 pixels and smaller
	 * ones.
	 */
	protected int mapPointerX;
	protected int mapPointerY;
	private Image pointerImage;
	private byte[][] tileMap;
	protected Image[] portraits;
	/**
	 * Id of the current dialogue text; it counts up towards dialogueEnd, and while it is below
	 * that value the level-end screen shows dialogue instead of the map.
	 */
	protected int dialogueText;
	protected int dialogueEnd;
	/**
	 * Index into speakers, advanced together with dialogueText so each text gets its own portrait;
	 * it must stay below the table's 34 entries whenever a portrait is drawn.
	 */
	protected int speakerIndex;
	/**
	 * When set, the next drawDialogue call takes its first, last and speaker arguments as the new
	 * range; the level-advance handlers set it.
	 */
	protected boolean needsInit;
	protected boolean cutsceneStarted;
	/**
	 * Result of the last font.drawPagedLines call; the advance handlers move to the next text when
	 * it is true and to the next page when it is false.
	 */
	protected boolean lastPage;
	/**
	 * Row offset into the current text, stepped by 3 per page, so 0 is the first page and 3 the
	 * second.
	 */
	private byte pageOffset;
	private byte dialogueRows;
	/**
	 * Reported by font.drawColumns on the help page; true means the end of the text is on screen,
	 * which stops the right-arrow key and tap from raising sliderValue.
	 */
	private boolean sliderDone;
	/**
	 * Stays 0 until drawScrollPanel has set the starting scroll position; nothing in this class
	 * resets it, so a caller must set it back to 0 to start a new scroll from the bottom.
	 */
	protected int scrollStarted;
	private int scrollY;
	protected boolean scrollDone;
	/**
	 * Stage index of the map animation, 0 to 5; the map shows mapLevel plus 2 as the next stage
	 * number, and the confirmation panel shows text 62 plus mapLevel.
	 */
	protected byte mapLevel;
	private int listRows;
	/**
	 * Set by the final branch of each map path; the left label and the move to the next level wait
	 * for it.
	 */
	protected boolean animDone;
	/**
	 * Opening step of the game-over image, 0 to 10 in steps of 2.
	 */
	protected int bannerStep;
	/**
	 * Left edge of the sliding game-over banner; it starts 170 pixels off the left side.
	 */
	protected int bannerX;
	protected Image gameOverSwad;
	protected Image gameOverImage;
	/**
	 * Selects the level-end handling in the key and tap handlers; it is cleared when the next
	 * level starts.
	 */
	protected boolean levelWon;
	protected boolean levelAdvanced;
	/**
	 * Read outside this class: resuming from the menu sets 1 or 0 depending on the path, and the
	 * page 3 action sets 2.
	 */
	protected byte exitCode;
	protected boolean enteredMap;
	protected boolean inputLocked;
	protected boolean levelSelect;
	protected int gameCompleted;
	/**
	 * Set by the first advance after the dialogue ends to show the confirmation panel; the next
	 * advance, once animDone is set, moves to the next level.
	 */
	private boolean confirmPending;
	/**
	 * Set by the first bottom-right tap while the pause menu is open; only after that does a tap
	 * in an open page carry out its action.
	 */
	private boolean touchArmed;
	/**
	 * Written from outside this class and read by drawPauseMenu; its starting value of 100
	 * triggers nothing there.
	 */
	int closeStep;
	/**
	 * Tutorial diagram shown by drawControls, cycling 1 to 8.
	 */
	private int iconFrame;
	private int iconTimer;
	protected boolean controlsShown;
	/**
	 * Current size of the pulsing zoom marker; it persists across calls and across map levels, so
	 * the pulse never restarts.
	 */
	private int zoomWidth;
	private int zoomHeight;
	/**
	 * 0 while the zoom marker grows, 1 while it shrinks.
	 */
	private byte zoomPhase;
	private Image zoomImage;
	/**
	 * Running sum of GameState.frameDelta that times the blinking prompt in drawControls.
	 */
	private int blinkTimer;
	protected boolean inMenu;
	protected boolean submenuOpen;
	/**
	 * Selected pause-menu row, 0 to 4, wrapping at both ends; when a page is open it also picks
	 * that page: 1 sound, 2 help, 3 the page whose action sets exitCode 2, and 4 the page that
	 * leaves the MIDlet.
	 */
	protected byte menuIndex;
	/**
	 * Static flag set just before MainCanvas.owner.exitMIDlet is called from page 4.
	 */
	static boolean exitRequested;
	/**
	 * Row on the sound page: 0 is sound, 1 is vibration.
	 */
	private int subIndex;
	/**
	 * 1 on, 2 off, 3 not yet settled; the first time a page opens, 3 becomes 1 or 2 depending on
	 * MainCanvas.soundOn.
	 */
	protected byte soundState;
	/**
	 * 1 means vibration on, 2 means off, as the sound page draws them.
	 */
	protected byte vibrationState;
	/**
	 * Help text scroll position, kept a multiple of 5; the page number shown is 1 plus sliderValue
	 * divided by 5.
	 */
	private int sliderValue;
	/**
	 * Line count of the help text from font.countLines; the page total shown is sliderPos divided
	 * by 5, plus 1.
	 */
	private int sliderPos;
	/**
	 * Help topic 0 to 2; topic 1 shows three picture rows, and topics 0 and 2 show scrolling text
	 * 47 plus helpTopic.
	 */
	private int helpTopic;
	public boolean helpOpen;
	public Image highlightImage;
	// true when a level is started from the menu: the loading screen then reloads the shared models
	protected boolean reloadCommon;
	// step of the first level's ending (set when its opening ends)
	protected int levelStep;

	
	/**
	 * Sets the starting state and loads the shared UI images. All the images load in one try
	 * block, so the first load that fails leaves that image and every later one in the list null,
	 * and the error is only printed.
	 */
	public GameScreen() {
		scrollTimer = 0;
		waveMode = 2;
		mapPointerX = 0;
		mapPointerY = 0;
		pointerImage = null;
		tileMap = (byte[][])null;
		dialogueText = 0;
		dialogueEnd = 0;
		speakerIndex = 0;
		needsInit = false;
		cutsceneStarted = false;
		lastPage = false;
		pageOffset = 0;
		dialogueRows = 0;
		scrollStarted = 0;
		scrollY = 0;
		scrollDone = false;
		animDone = false;
		bannerStep = 0;
		bannerX = -170;
		gameOverSwad = null;
		gameOverImage = null;
		zoomWidth = 11;
		zoomHeight = 10;
		zoomPhase = 0;
		zoomImage = null;
		levelWon = false;
		exitCode = 0;
		inputLocked = false;
		levelSelect = false;
		gameCompleted = 0;
		confirmPending = false;
		touchArmed = false;
		closeStep = 100;
		iconFrame = 0;
		iconTimer = 0;
		controlsShown = true;
		blinkTimer = 0;
		inMenu = false;
		submenuOpen = false;
		menuIndex = 0;
		subIndex = 0;
		soundState = 3;
		vibrationState = 2;
		sliderValue = 0;
		sliderPos = 0;
		helpTopic = 0;
		helpOpen = false;
		highlightImage = null;
		screenWidth = MainCanvas.width;
		screenHeight = MainCanvas.height;
		try {
			designTile = Image.createImage("/7s_designImg.png");
			designLeft = Image.createImage("/7s_designImg1.png");
			designRight = Image.createImage("/7s_designImg2.png");
			panelTile = Image.createImage("/7s_designImg3.png");
			panelLeft = Image.createImage("/7s_designImg4.png");
			panelRight = Image.createImage("/7s_designImg5.png");
			barCenter = Image.createImage("/7s_designImg6.png");
			barLeft = Image.createImage("/7s_designImg7.png");
			barRight = Image.createImage("/7s_designImg7.png");
			tileBar = Image.createImage("/7s_designBar.png"); 
			transImage = Image.createImage("/7s_designTrans.png");
			selectIcons = Image.createImage("/7s_selectYesNo.png");
			highlightImage = Image.createImage("/trans8.png");
			helpImage1 = Image.createImage("/7s_helpImg1.png");
			helpImage2 = Image.createImage("/7s_helpImg2.png");
			helpImage3 = Image.createImage("/7s_helpImg3.png");
		} catch (Exception e) {
			System.out.println(new StringBuffer("Error: ").append(e).toString());
		}
	}

	/**
	 * Draws a one-row highlight bar across the screen at y: the left cap at x 0, the right cap 31
	 * pixels from the right edge, and 14-pixel middle tiles from x 31. For a screen 240 pixels
	 * wide, (240 - 31) / 14 - 1 gives 13 tiles, covering x 31 to 213 beneath the right cap at 209.
	 */
	protected final void drawSelectionBar(int y) {
		for(int i = 0; i < (MainCanvas.width - 31) / 14 - 1; i++) {
			GameState.screenGraphics.drawImage(designTile, 31 + i * 14, y, 0);
		} 
		GameState.screenGraphics.drawImage(designLeft, 0, y, 0);
		GameState.screenGraphics.drawImage(designRight, MainCanvas.width - 31, y, 0);
	}

	/**
	 * Static form of the same bar layout for any three images, repeated for rows stacked 32 pixels
	 * apart (row << 5); callers clip it to get part of a row, as drawDialogue does when it cuts
	 * three rows to barHeight.
	 */
	protected static void drawPanel(Image tile, Image left, Image right, int y, int rows) {
		for(int row = 0; row < rows; row++) {
			for(int i = 0; i < (MainCanvas.width - 31) / 14 - 1; i++) {
				GameState.screenGraphics.drawImage(tile, 31 + i * 14, y + (row << 5), 0);
			}
			GameState.screenGraphics.drawImage(left, 0, y + (row << 5), 0);
			GameState.screenGraphics.drawImage(right, MainCanvas.width - 31, y + (row << 5), 0);
		}
	}

	/**
	 * Draws a backdrop image three times at 30-pixel steps down from y, with a second column at x
	 * 176 on screens wider than 176, then edges the block with tileBar strips at y and y + 90; the
	 * strip count width / 41 + 1 makes the 41-pixel tiles reach past the right edge.
	 */
	protected final void drawFrame(Image img, int y, int height) {
		for (int i = 0; i < 3; i++) {
			GameState.screenGraphics.drawImage(img, 0, y + i * 30, 0);
			if (MainCanvas.width > 176) {
				GameState.screenGraphics.drawImage(img, 176, y + i * 30, 0);
			}
		}
		for (int i = 0; i < MainCanvas.width / 41 + 1; i++) {
			GameState.screenGraphics.drawImage(this.tileBar, i * 41, y, 0);
			GameState.screenGraphics.drawImage(this.tileBar, i * 41, y +90, 0);
		}
	}

	/**
	 * Runs at most one load step per call, chosen by assetState, and moves the state to the next
	 * even value even when a load throws, so a failed image is not tried again on later calls.
	 */
	protected final void loadStageAssets() {
		int row;
		if(assetState == 1) {
			try {
				portraits = new Image[5];
				portraits[0] = Image.createImage("/7s_monk.png");
				portraits[1] = Image.createImage("/7s_alexia.png");
				portraits[2] = Image.createImage("/7s_soldier.png");
				portraits[3] = Image.createImage("/7s_ringba.png");
			} catch (Exception e) {
			}

			assetState = 2;
		} else if(assetState == 3) {
			try {
				sprites = new Sprite[5];
				pointerImage = Image.createImage("/7s_mapPointer.png");
				zoomImage = Image.createImage("/7s_gameZoom.png");
				// Screens taller than 220 pixels use the water sheet as it is, with 32-pixel
				// cells; smaller ones pass it through NodeCache.resampleImage with 378 and 18 and
				// cut 18-pixel cells, which gives 21 cells per sheet row.
				if (MainCanvas.height > 220) {
					waterLayer = new TiledLayer(32, 10, Image.createImage("/Water.png"), 32, 32);
				} else {
					waterLayer = new TiledLayer(32, 10, NodeCache.resampleImage(Image.createImage("/Water.png"), 378, 18), 18, 18);
				}
				// Anchors the 10-row layer to the bottom edge: with 18-pixel cells it is 180
				// pixels tall, so on a screen 208 pixels high it sits at y 28.
				waterLayer.setPosition(0, MainCanvas.height - waterLayer.getHeight());
				sprites[0] = new Sprite(Image.createImage("/7s_bo.png"), 10, 10);
				sprites[1] = new Sprite(Image.createImage("/7s_bo.png"), 10, 10);
				sprites[2] = new Sprite(Image.createImage("/7s_bo.png"), 10, 10);
				sprites[3] = new Sprite(Image.createImage("/7s_bo.png"), 10, 10);
				sprites[4] = new Sprite(Image.createImage("/7s_bo.png"), 10, 10);
			} catch (Exception e) {
			}

			// Places the formation in a V just off the left edge: the lead at x 0, y 100, the next
			// two 10 pixels behind it and 10 above or below, the last two 20 pixels behind and 20
			// above or below.
			sprites[2].setPosition(-20, 80);
			sprites[1].setPosition(-10, 90);
			sprites[0].setPosition(0, 100);
			sprites[3].setPosition(-10, 110);
			sprites[4].setPosition(-20, 120);
			// Cell indices for the 32 by 10 water layer, row by row; TiledLayer leaves a 0 cell
			// empty, so the top row shows only the background fill.
			this.tileMap = new byte[][] {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 1, 1, 2, 0, 0, 0, 0, 0, 5, 1, 2, 0, 0, 0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2, 5, 4, 18, 11, 3, 1, 21, 16, 5, 1, 4, 19, 3, 1, 1, 2, 0, 0, 0, 0},
				{0, 0, 0, 0, 0, 0, 5, 1, 2, 5, 4, 3, 4, 17, 17, 17, 7, 7, 3, 1, 4, 17, 9, 17, 9, 14, 17, 3, 2, 0, 0, 0},
				{0, 0, 0, 0, 0, 5, 4, 17, 3, 4, 12, 11, 7, 15, 17, 17, 7, 9, 17, 11, 14, 9, 18, 9, 18, 8, 17, 17, 3, 2, 0, 0},
				{0, 0, 0, 5, 1, 4, 11, 7, 11, 18, 7, 18, 17, 18, 18, 7, 18, 7, 17, 19, 9, 17, 9, 9, 17, 8, 18, 17, 18, 3, 2, 0},
				{0, 0, 5, 4, 17, 20, 17, 17, 18, 17, 7, 7, 11, 11, 7, 7, 11, 7, 7, 8, 9, 18, 9, 18, 19, 8, 8, 17, 17, 17, 3, 2},
				{0, 5, 4, 11, 7, 7, 7, 18, 17, 11, 7, 11, 7, 17, 9, 7, 7, 14, 13, 8, 9, 19, 19, 17, 19, 8, 8, 8, 8, 8, 8, 3},
				{1, 4, 18, 11, 6, 17, 9, 18, 10, 7, 11, 19, 18, 19, 19, 19, 19, 8, 8, 8, 9, 18, 19, 19, 18, 8, 8, 17, 17, 17, 17, 8},
				{7, 17, 19, 19, 19, 17, 19, 18, 19, 19, 19, 8, 19, 8, 8, 8, 8, 8, 8, 8, 9, 8, 8, 8, 8, 8, 8, 8, 17, 17, 8, 8}};

			int col;
			// Copies the table into the layer; the table is indexed [row][col], while setCell
			// takes the column first.
			for(row = 0; row < 10; ++row) {
				for(col = 0; col < 32; ++col) {
					waterLayer.setCell(col, row, tileMap[row][col]);
				}
			}

			// The sprites are appended before the water, so LayerManager paints them on top,
			// because earlier layers sit nearer the viewer.
			layers = new LayerManager();

			for(row = 0; row < 5; ++row) {
				layers.append(sprites[row]);
			}

			layers.append(waterLayer);
			assetState = 4;
		} else if(assetState == 5) {
			try {
				gameOverSwad = Image.createImage("/7s_game_over_Swad.png");
				gameOverImage = Image.createImage("/game-over.png");
			} catch (Exception e) {
			}

			assetState = 6;
		}

	}

	/**
	 * Drops the map assets and game-over images and asks for a garbage collection. sprites must
	 * still be set when this runs, so it belongs after assetState 3 has been loaded, and drawMap
	 * must not run again until assetState 3 has been requested and loaded once more.
	 */
	public final void releaseAssets() {
		sprites[0] = null;
		sprites[1] = null;
		sprites[2] = null;
		sprites[3] = null;
		sprites[4] = null;
		sprites = null;
		pointerImage = null;
		zoomImage = null;
		waterLayer = null;
		layers = null;
		tileMap = (byte[][])null;
		gameOverSwad = null;
		gameOverImage = null;
		System.gc();
	}

	/**
	 * Draws one frame of the world map: a solid background, the water layer with the moving sprite
	 * formation, then the pointer path for the current mapLevel. Unless levelSelect is set, each
	 * call moves the pointer or the view one step along that level's path, and only the last
	 * branch shows the stage panel and sets animDone, which drawLevelEnd and the advance handlers
	 * wait for. With levelSelect set, the finished state is drawn at once.
	 */
	protected final void drawMap() {
		// The window is 18 pixels wider than the screen and painted at x -18, so the first 18
		// columns of the view fall off the left edge.
		layers.setViewWindow(viewX, 0 + viewY, MainCanvas.width + 18, MainCanvas.height);
		GameState.screenGraphics.setColor(1330276);
		GameState.screenGraphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		++frameCounter;
		scrollTimer += 3;
		// On every fifth call the sprites step their animation frame and the counter restarts.
		if(frameCounter % 5 == 0) {
			sprites[0].nextFrame();
			sprites[1].nextFrame();
			sprites[2].nextFrame();
			sprites[3].nextFrame();
			sprites[4].nextFrame();
			frameCounter = 0;
		}

		int offsetY;
		// When the timer runs out, the formation jumps back to the left with a new wave mode and a
		// random vertical offset; on a screen 320 pixels high the offset is 0 to 159 minus the
		// sprite height of 10, so -10 to 149, added to the base rows 80 to 120. No sprite moves on
		// that call.
		if(scrollTimer >= 400) {
			scrollTimer = 0;
			waveMode = Math.abs(MainCanvas.random.nextInt() % 3);
			offsetY = Math.abs(MainCanvas.random.nextInt() % (MainCanvas.height >> 1)) - sprites[0].getHeight();
			sprites[2].setPosition(-20, offsetY + 80);
			sprites[1].setPosition(-10, offsetY + 90);
			sprites[0].setPosition(0, offsetY + 100);
			sprites[3].setPosition(-10, offsetY + 110);
			sprites[4].setPosition(-20, offsetY + 120);
		} else if(waveMode == 0) {
			sprites[0].move(3, 0);
		} else if(waveMode == 1) {
			sprites[1].move(3, 0);
			sprites[0].move(3, 0);
			sprites[3].move(3, 0);
		} else if(waveMode == 2) {
			sprites[2].move(3, 0);
			sprites[1].move(3, 0);
			sprites[0].move(3, 0);
			sprites[3].move(3, 0);
			sprites[4].move(3, 0);
		}
		// Painting comes after the moves, so this frame already shows the new positions.
		layers.paint(GameState.screenGraphics, -18, 0);
		// Screens taller than 220 pixels use the large map coordinates; the else branch near the
		// end holds a scaled-down set of the same paths.
		if (MainCanvas.height > 220) {
		if(!levelSelect) {
			// The pointer is drawn at its base point plus the offset, minus viewY, so it moves
			// with the map when the view scrolls vertically.
			GameState.screenGraphics.drawImage(pointerImage, 128 + mapPointerX, MainCanvas.height - 59 + mapPointerY - viewY, 0);
			// Level 0 path traced from 0,0: seven calls of +2,-5 reach 14,-35; seven calls of +4
			// reach x 42; thirty-six calls of +2,+1 reach 114,1; ten scroll calls then take viewX
			// from 0 to 100 and the pointer back to x 14, after which the panel shows.
			if(mapLevel == 0) {
				if(((mapPointerY > -35 && mapPointerX < 40) && viewX == 0)) {
					mapPointerX += 2;
					mapPointerY -= 5;
					drawZoomIcon(128 + (zoomImage.getWidth() >> 2) - 5, MainCanvas.height - (32 + (zoomImage.getHeight() >> 2) + 2), 60, 32);
				} else if(mapPointerX < 40 && viewX == 0) {
					mapPointerX += 4;
					drawZoomIcon(128 + (zoomImage.getWidth() >> 2) - 5, MainCanvas.height - (32 + (zoomImage.getHeight() >> 2) + 2), 60, 32);
				} else if(mapPointerX >= 40 && mapPointerX < 114 && viewX == 0) {
					drawZoomIcon(128 + (zoomImage.getWidth() >> 2) - 5, MainCanvas.height - (32 + (zoomImage.getHeight() >> 2) + 2), 60, 32);
					mapPointerX += 2;
					++mapPointerY;
				} else {
					// Scrolls the view 10 pixels and pulls the pointer back by the same amount, so
					// it stays on the same map point.
					if(viewX < 100) {
						viewX += 10;
						mapPointerX -= 10;
					} else {
						// Final state: the marker on the destination, a panel at y 2 with text 55
						// centred, and the stage number mapLevel plus 2 placed 15 pixels past the
						// end of the text.
						drawZoomIcon(160 + (zoomImage.getWidth() >> 2) - 13, MainCanvas.height - (32 + (zoomImage.getHeight() >> 2)), 60, 32);
						drawPanel(panelTile, panelLeft, panelRight, 2, 1);
						GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
						GameState.font.drawColorNumber(2, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
						// animDone stays true until the level advance in the handlers clears it.
						if(!animDone) {
							animDone = true;
						}
					}
				}
			} else if(mapLevel == 1) {
				// Starts from mapPointerY 1, the value where the tall level 0 path ends, walking
				// right until x reaches 75 and then up in steps of 5 until y is -105 or less.
				if((mapPointerY == 1 && mapPointerX < 75)) {
					mapPointerX += 2;
					drawZoomIcon(160 + (zoomImage.getWidth() >> 2) - 13, MainCanvas.height - (32 + (zoomImage.getHeight() >> 2)), 60, 32);
				} else if(mapPointerY > -105) {
					++mapPointerX;
					mapPointerY -= 5;
					drawZoomIcon(160 + (zoomImage.getWidth() >> 2) - 13, MainCanvas.height - (32 + (zoomImage.getHeight() >> 2)), 60, 32);
				} else {
					drawZoomIcon(224 + (zoomImage.getWidth() >> 2) - 13, MainCanvas.height - (160 + (zoomImage.getHeight() >> 2)), 60, 32);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
					GameState.font.drawColorNumber(3, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
					if(!animDone) {
						animDone = true;
					}
				}
			} else if(mapLevel == 2) {
				// Level 2 alternates walking and scrolling: it walks while viewX is 100, scrolls
				// to 200, walks right to x 85 with a small drop, then scrolls to 300 before the
				// panel shows.
				if(mapPointerX < 114 && viewX == 100) {
					mapPointerX += 2;
					mapPointerY -= 5;
					drawZoomIcon(224 + (zoomImage.getWidth() >> 2) - 13, MainCanvas.height - (160 + (zoomImage.getHeight() >> 2)), 60, 32);
				} else if(viewX < 200 && viewX >= 100) {
					viewX += 10;
					mapPointerX -= 10;
				} else if(viewX == 200 && mapPointerX < 85) {
					mapPointerX += 5;
					++mapPointerY;
				} else if(viewX < 300 && viewX >= 200) {
					viewX += 10;
					mapPointerX -= 10;
				} else {
					drawZoomIcon(96 + (zoomImage.getWidth() >> 1), MainCanvas.height - (160 + (zoomImage.getHeight() >> 2)), 60, 32);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
					GameState.font.drawColorNumber(4, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
					if(!animDone) {
						animDone = true;
					}
				}
			} else if(mapLevel == 3) {
				// Level 3 starts at viewX 300, where level 2 ends, walks down and right on two
				// slopes, then right to x 145, and then scrolls on to 370.
				if(mapPointerY < -75 && viewX == 300) {
					++mapPointerX;
					mapPointerY += 5;
					drawZoomIcon(96 + (zoomImage.getWidth() >> 1), MainCanvas.height - (160 + (zoomImage.getHeight() >> 2)), 60, 32);
				} else if(mapPointerY < -15 && viewX == 300) {
					mapPointerX += 5;
					mapPointerY += 4;
					drawZoomIcon(96 + (zoomImage.getWidth() >> 1), MainCanvas.height - (160 + (zoomImage.getHeight() >> 2)), 60, 32);
				} else if(mapPointerX < 145 && viewX == 300) {
					mapPointerX += 5;
					drawZoomIcon(96 + (zoomImage.getWidth() >> 1), MainCanvas.height - (160 + (zoomImage.getHeight() >> 2)), 60, 32);
				} else if(viewX < 370 && viewX >= 300) {
					viewX += 10;
					mapPointerX -= 10;
				} else {
					drawZoomIcon(192 + (zoomImage.getWidth() >> 1), MainCanvas.height - (64 + (zoomImage.getHeight() >> 2)), 60, 32);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
					GameState.font.drawColorNumber(5, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
					if(!animDone) {
						animDone = true;
					}
				}
			} else if(mapLevel == 4) {
				// Level 4 zigzags up from viewX 370, walks right to x 60, then scrolls the view up
				// by lowering viewY in steps of 10 to -70; its marker subtracts viewY, so it
				// follows the scroll.
				if(mapPointerY > -115 && viewX == 370) {
					mapPointerX -= 3;
					mapPointerY -= 5;
					drawZoomIcon(192 + (zoomImage.getWidth() >> 1), MainCanvas.height - (64 + (zoomImage.getHeight() >> 2)), 60, 32);
				} else if(mapPointerY > -175 && viewX == 370) {
					mapPointerX += 3;
					mapPointerY -= 5;
					drawZoomIcon(192 + (zoomImage.getWidth() >> 1), MainCanvas.height - (64 + (zoomImage.getHeight() >> 2)), 60, 32);
				} else if(mapPointerX < 60) {
					mapPointerX += 3;
					drawZoomIcon(192 + (zoomImage.getWidth() >> 1), MainCanvas.height - (64 + (zoomImage.getHeight() >> 2)), 60, 32);
				} else if(viewY > -70) {
					viewY -= 10;
				} else {
					drawZoomIcon(192 + (zoomImage.getWidth() >> 1) - 16, MainCanvas.height - (224 + (zoomImage.getHeight() >> 2)) - viewY, 60, 32);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
					GameState.font.drawColorNumber(6, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
					if(!animDone) {
						animDone = true;
					}
				}
			} else if(mapLevel == 5) {
				// Level 5 walks right and slightly up until x reaches 85, and draws no marker
				// while it walks.
				if(mapPointerX < 85) {
					mapPointerX += 3;
					--mapPointerY;
				} else {
					drawZoomIcon(192 + (zoomImage.getWidth() >> 1) + 20, MainCanvas.height - (224 + (zoomImage.getHeight() >> 2)) - viewY, 60, 32);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
					GameState.font.drawColorNumber(7, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
					if(!animDone) {
						animDone = true;
					}
				}
			}
		} else if(mapLevel == 0) {
			viewX = 100;
			drawZoomIcon(160 + (zoomImage.getWidth() >> 2) - 13, MainCanvas.height - (32 + (zoomImage.getHeight() >> 2)), 60, 32);
			drawPanel(panelTile, panelLeft, panelRight, 2, 1);
			GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
			GameState.font.drawColorNumber(2, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
		} else if(mapLevel == 1) {
			drawZoomIcon(224 + (zoomImage.getWidth() >> 2) - 13, MainCanvas.height - (160 + (zoomImage.getHeight() >> 2)), 60, 32);
			drawPanel(panelTile, panelLeft, panelRight, 2, 1);
			GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
			GameState.font.drawColorNumber(3, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
		} else if(mapLevel == 2) {
			drawZoomIcon(96 + (zoomImage.getWidth() >> 1), MainCanvas.height - (160 + (zoomImage.getHeight() >> 2)), 60, 32);
			drawPanel(panelTile, panelLeft, panelRight, 2, 1);
			GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
			GameState.font.drawColorNumber(4, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
		} else if(mapLevel == 3) {
			drawZoomIcon(192 + (zoomImage.getWidth() >> 1), MainCanvas.height - (64 + (zoomImage.getHeight() >> 2)), 60, 32);
			drawPanel(panelTile, panelLeft, panelRight, 2, 1);
			GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
			GameState.font.drawColorNumber(5, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
		} else if(mapLevel == 4) {
			drawZoomIcon(192 + (zoomImage.getWidth() >> 1) - 16, MainCanvas.height - (224 + (zoomImage.getHeight() >> 2)) - viewY, 60, 32);
			drawPanel(panelTile, panelLeft, panelRight, 2, 1);
			GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
			GameState.font.drawColorNumber(6, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
			GameState.screenGraphics.drawImage(pointerImage, 128 + mapPointerX, MainCanvas.height - 59 + mapPointerY - viewY, 0);
		} else if(mapLevel == 5) {
			drawZoomIcon(192 + (zoomImage.getWidth() >> 1) + 20, MainCanvas.height - (224 + (zoomImage.getHeight() >> 2)) - viewY, 60, 32);
			drawPanel(panelTile, panelLeft, panelRight, 2, 1);
			GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(55) >> 1), 12);
			GameState.font.drawColorNumber(7, (MainCanvas.width >> 1) + (GameState.font.measureColorLine(55) >> 1) + 15, 12);
			GameState.screenGraphics.drawImage(pointerImage, 128 + mapPointerX, MainCanvas.height - 59 + mapPointerY - viewY, 0);
		}
		} else {
			// Small-screen paths use their own base point (56, height - 31), marker sizes 40 and
			// 12, and text centred with measureLine.
			if(!levelSelect) {
				GameState.screenGraphics.drawImage(pointerImage, 56 + mapPointerX, MainCanvas.height - 31 + mapPointerY - viewY, 0);
				if(mapLevel == 0) {
					// Small level 0 path from 0,0: four calls of +2,-5 reach 8,-20; six calls of
					// +4 reach x 32; nineteen calls of +2,+1 reach 70,-1; five scroll calls take
					// viewX to 50 and the pointer back to x 20.
					if(((mapPointerY > -20 && mapPointerX < 40) && viewX == 0)) {
						mapPointerX += 2;
						mapPointerY -= 5;
						drawZoomIcon(66, MainCanvas.height - 18, 40, 12);
					} else if(mapPointerX < 30 && viewX == 0) {
						mapPointerX += 4;
						drawZoomIcon(66, MainCanvas.height - 18, 40, 12);
					} else if(mapPointerX >= 30 && mapPointerX < 70 && viewX == 0) {
						drawZoomIcon(66, MainCanvas.height - 18, 40, 12);
						mapPointerX += 2;
						++mapPointerY;
					} else {
						if(viewX < 50) {
							viewX += 10;
							mapPointerX -= 10;
						} else {
							drawZoomIcon(87, MainCanvas.height - 18, 40, 12);
							drawPanel(panelTile, panelLeft, panelRight, 2, 1);
							GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
							GameState.font.drawColorNumber(2, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
							if(!animDone) {
								animDone = true;
							}
						}
					}
				} else if(mapLevel == 1) {
					// Level 1 walks right only while mapPointerY is exactly -7; otherwise it
					// climbs in steps of 5 until y is -65 or less, then scrolls viewX to 100.
					if((mapPointerY == -7 && mapPointerX < 40)) {
						mapPointerX += 2;
						drawZoomIcon(87, MainCanvas.height - 18, 40, 12);
					} else if(mapPointerY > -65) {
						++mapPointerX;
						mapPointerY -= 5;
						drawZoomIcon(87, MainCanvas.height - 18, 40, 12);
					} else {
						if(viewX < 100) {
							viewX += 10;
							mapPointerX -= 10;
						} else {
							drawZoomIcon(72, MainCanvas.height - 90, 40, 12);
							drawPanel(panelTile, panelLeft, panelRight, 2, 1);
							GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
							GameState.font.drawColorNumber(3, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
							if(!animDone) {
								animDone = true;
							}
						}
					}
				} else if(mapLevel == 2) {
					// Level 2 walks right to x 60 at viewX 100, then scrolls to 160.
					if(mapPointerX < 60 && viewX == 100) {
						mapPointerX += 2;
						drawZoomIcon(72, MainCanvas.height - 90, 40, 12);
					} else if(viewX < 160) {
						viewX += 10;
						mapPointerX -= 10;
					} else {
						drawZoomIcon(66, MainCanvas.height - 90, 40, 12);
						drawPanel(panelTile, panelLeft, panelRight, 2, 1);
						GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
						GameState.font.drawColorNumber(4, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
						if(!animDone) {
							animDone = true;
						}
					}
				} else if(mapLevel == 3) {
					// Level 3 repeats the tall layout's down-and-right slopes at viewX 160, then
					// walks right to x 85 without scrolling further.
					if(mapPointerY < -45 && viewX == 160) {
						++mapPointerX;
						mapPointerY += 5;
						drawZoomIcon(66, MainCanvas.height - 90, 40, 12);
					} else if(mapPointerY < -20 && viewX == 160) {
						mapPointerX += 5;
						mapPointerY += 4;
						drawZoomIcon(66, MainCanvas.height - 90, 40, 12);
					} else if(mapPointerX < 85 &&  viewX == 160) {
						mapPointerX += 5;
						drawZoomIcon(66, MainCanvas.height - 90, 40, 12);
					} else {
						drawZoomIcon(156, MainCanvas.height - 36, 40, 12);
						drawPanel(panelTile, panelLeft, panelRight, 2, 1);
						GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
						GameState.font.drawColorNumber(5, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
						if(!animDone) {
							animDone = true;
						}
					}
				} else if(mapLevel == 4) {
					// Level 4 first steps down and left while x is above 65 and y above -38, then
					// climbs steeply while y lies between -100 and -36.
					if(mapPointerX > 65 && mapPointerY > -38) {
						--mapPointerX;
						--mapPointerY;
						drawZoomIcon(156, MainCanvas.height - 36, 40, 12);
					} else if(mapPointerY > -100 && mapPointerY < -36) {
						mapPointerX += 2;
						mapPointerY -= 5;
						drawZoomIcon(156, MainCanvas.height - 36, 40, 12);
					} else {
						drawZoomIcon(148, MainCanvas.height - 126, 40, 12);
						drawPanel(panelTile, panelLeft, panelRight, 2, 1);
						GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
						GameState.font.drawColorNumber(6, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
						if(!animDone) {
							animDone = true;
						}
					}
				} else if(mapLevel == 5) {
					// Level 5 moves only while y lies between -112 and -95; outside that band it
					// shows the panel at once.
					if(mapPointerY > -112 && mapPointerY < -95) {
						++mapPointerX;
						--mapPointerY;
					} else {
						drawZoomIcon(172, MainCanvas.height - 126, 40, 12);
						drawPanel(panelTile, panelLeft, panelRight, 2, 1);
						GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
						GameState.font.drawColorNumber(7, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
						if(!animDone) {
							animDone = true;
						}
					}
				}
			} else {
				if(mapLevel == 0) {
					drawZoomIcon(87, MainCanvas.height - 18, 40, 12);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
					GameState.font.drawColorNumber(2, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
				} else if(mapLevel == 1) {
					drawZoomIcon(72, MainCanvas.height - 90, 40, 12);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
					GameState.font.drawColorNumber(3, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
		
				} else if(mapLevel == 2) {
					drawZoomIcon(66, MainCanvas.height - 90, 40, 12);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
					GameState.font.drawColorNumber(4, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
				}
				else if(mapLevel == 3) {
					drawZoomIcon(156, MainCanvas.height - 36, 40, 12);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
					GameState.font.drawColorNumber(5, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
				} else if(mapLevel == 4) {
					drawZoomIcon(148, MainCanvas.height - 126, 40, 12);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
					GameState.font.drawColorNumber(6, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
					GameState.screenGraphics.drawImage(pointerImage, 56 + mapPointerX, MainCanvas.height - 31 + mapPointerY - viewY, 0);
				} else if(mapLevel == 5) {
					drawZoomIcon(172, MainCanvas.height - 126, 40, 12);
					drawPanel(panelTile, panelLeft, panelRight, 2, 1);
					GameState.font.drawColorLine(55, (MainCanvas.width >> 1) - (GameState.font.measureLine(55) >> 1), 12);
					GameState.font.drawColorNumber(7, (MainCanvas.width >> 1) + (GameState.font.measureLine(55) >> 1) + 15, 12);
					GameState.screenGraphics.drawImage(pointerImage, 56 + mapPointerX, MainCanvas.height - 31 + mapPointerY - viewY, 0);
				}
			}
		} 

	}

	/**
	 * Draws the dialogue bar for the current text and page, with an optional portrait and the
	 * level's soft-key labels. The arguments are used only when needsInit is set; otherwise it
	 * draws the range already stored in dialogueText, dialogueEnd and speakerIndex, which is how
	 * the handlers move it on.
	 */
	protected final void drawDialogue(int first, int last, int speaker, boolean showPortrait) {
		if(needsInit) {
			dialogueText = first;
			dialogueEnd = last;
			speakerIndex = speaker;
			needsInit = false;
			pageOffset = 0;
		}

		// Bar height comes from the line count: one line gives 50, two or three give 60, more give
		// 80; a text of 5 lines is 80 on its first page and 50 on its second, where pageOffset is
		// 3.
		dialogueRows = (byte)GameState.font.countLines(dialogueText, 45, 7);
		if(dialogueRows > 1 && dialogueRows <= 3) {
			barHeight = 60;
		} else if(dialogueRows > 3) {
			barHeight = 80;
		} else {
			barHeight = 50;
		}

		if(pageOffset == 3) {
			barHeight = 50;
		}

		// The three-row panel, 96 pixels tall, is clipped to barHeight, and the clip is reset
		// right away so later drawing is not cut.
		GameState.screenGraphics.setClip(0, 0, MainCanvas.width, barHeight);
		drawPanel(barCenter, barLeft, barRight, 0, 3);
		GameState.screenGraphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);

		// Edges the bar with tileBar strips at its top and its bottom.
		for (int i = 0; i < MainCanvas.width / 41 + 1; ++i) {
			GameState.screenGraphics.drawImage(tileBar, i * 41, 0, 0);
			GameState.screenGraphics.drawImage(tileBar, i * 41, barHeight, 0);
		}

		if(showPortrait) {
			// speakers maps the running speakerIndex to a portrait, so the table must follow the
			// order in which the texts are shown, and the portraits must already have been loaded
			// through assetState 1.
			GameState.screenGraphics.drawImage(portraits[speakers[speakerIndex]], 0, 8, 0);	
		}

		// drawPagedLines draws starting at pageOffset and reports whether this is the final page;
		// the advance handlers read that from lastPage.
		lastPage = GameState.font.drawPagedLines(dialogueText, 45, 5, 55, pageOffset);
		// Level 7 shows label 14 at the bottom right and label 36 at the bottom left only once
		// ActorController.cameraState reaches 22; levels 3 and 5 show no label, and every other
		// level shows label 14 alone.
		if(PlayScreen.level == 7) {
			if(ActorController.cameraState >= 22) {
				GameState.screenGraphics.setColor(16771656);
				// Label button: an outlined round rectangle with a filled one inset by one pixel,
				// sized from the text width plus a few pixels.
				GameState.screenGraphics.drawRoundRect(MainCanvas.width - GameState.font.measureColorLine(14) - 8 - 4, MainCanvas.height - 22 - 2, GameState.font.measureColorLine(14) + 6, 20, 20, 20);
				GameState.screenGraphics.setColor(12585992);
				GameState.screenGraphics.fillRoundRect(MainCanvas.width - GameState.font.measureColorLine(14) - 8 - 3 + 1, MainCanvas.height - 22 - 2 + 1, GameState.font.measureColorLine(14) + 4, 19, 20, 20);
				GameState.font.drawColorLine(14, MainCanvas.width - GameState.font.measureLine(14) - 8, MainCanvas.height - 22);
				GameState.screenGraphics.setColor(16771656);
				GameState.screenGraphics.drawRoundRect(-2, MainCanvas.height - 22 - 2, GameState.font.measureColorLine(36) + 6, 20, 20, 20);
				GameState.screenGraphics.setColor(12585992);
				GameState.screenGraphics.fillRoundRect(0, MainCanvas.height - 22 - 2 + 1, GameState.font.measureColorLine(36) + 4, 19, 20, 20);
				GameState.font.drawColorLine(36, 2, MainCanvas.height - 22);
			}
		} else if(PlayScreen.level != 3 && PlayScreen.level != 5) {
			GameState.screenGraphics.setColor(16771656);
			GameState.screenGraphics.drawRoundRect(MainCanvas.width - GameState.font.measureColorLine(14) - 8 - 4, MainCanvas.height - 22 - 2, GameState.font.measureColorLine(14) + 6, 20, 20, 20);
			GameState.screenGraphics.setColor(12585992);
			GameState.screenGraphics.fillRoundRect(MainCanvas.width - GameState.font.measureColorLine(14) - 8 - 3 + 1, MainCanvas.height - 22 - 2 + 1, GameState.font.measureColorLine(14) + 4, 19, 20, 20);
			GameState.font.drawColorLine(14, MainCanvas.width - GameState.font.measureLine(14) - 8, MainCanvas.height - 22);
		}

	}

	/**
	 * Scrolls a text upward through a window that starts at top and is height pixels tall (14 less
	 * on screens up to 250 high), moving speed pixels per call and pausing 50 ms on each call.
	 * When the text has fully left the top, it sets scrollDone and starts again from the bottom.
	 */
	protected final void drawScrollPanel(int textId, int top, int height, int speed, int reserved) {
		if(scrollStarted == 0) {
			if(MainCanvas.height > 250) {
				scrollY = top + height;
			} else {
				scrollY = top + height - 14;
			}

			scrollStarted = 1;
		}

		if (MainCanvas.height > 250) {
			drawPanel(barCenter, barLeft, barRight, top, 3);
		} else {
			drawPanel(barCenter, barLeft, barRight, top, 2);
		}

		// The text is drawn first, and then the areas above and below the window are painted over
		// in the backdrop colour, which hides the text outside the window; in the reverse order
		// the text would show across the whole screen.
		GameState.font.drawWrappedIndent(textId, 17, scrollY);
		GameState.screenGraphics.setColor(3540229);
		GameState.screenGraphics.fillRect(0, 0, MainCanvas.width, top);
		if(MainCanvas.height > 250) {
			GameState.screenGraphics.fillRect(0, top + height, MainCanvas.width, MainCanvas.height - (top + height));
		} else {
			GameState.screenGraphics.fillRect(0, top + height - 14, MainCanvas.width, MainCanvas.height - (top + height - 14));
		}

		// Scrolling stops once scrollY is above top by the text height plus one line: for top 40
		// and a text of 5 lines the end is at 40 - 85 - 17 = -62.
		if(scrollY > top - GameState.font.countWrappedLines(textId, 20, scrollY) * 17 - 17) {
			scrollY -= speed;
		} else {
			scrollDone = true;
			if (MainCanvas.height > 250) {
				scrollY = top + height;
			} else {
				scrollY = top + height - 14;
			}
		}

		// The edge strips are drawn last, so they sit over both the text and the masks.
		for(int i = 0; i < MainCanvas.width / 41 + 1; ++i) {
			GameState.screenGraphics.drawImage(tileBar, i * 41, top, 0);
			if(MainCanvas.height > 250) {
				GameState.screenGraphics.drawImage(tileBar, i * 41, top + height, 0);
			} else {
				GameState.screenGraphics.drawImage(tileBar, i * 41, top + height - 14, 0);
			}
		}

		// The sleep runs on the caller's thread and limits how fast the text moves.
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}

	}

	/**
	 * Drives the level-end sequence: dialogue with portraits while text remains, then the map walk
	 * and, after an advance, a confirmation panel for the next stage. A dialogueText of 0 means
	 * the sequence has not started, so the first call seeds the range from the arguments.
	 * loadStageAssets runs on every call, so the assetState values the handlers set (1 for
	 * portraits, 3 for the map) are loaded before the frame that needs them.
	 */
	public final void drawLevelEnd(int first, int last, int speaker) {
		if(dialogueText == 0) {
			dialogueText = first;
			dialogueEnd = last;
			speakerIndex = speaker;
		}

		if(dialogueText < dialogueEnd) {
			loadStageAssets();
			drawDialogue(first, last, speaker, true);
			// The left label 36 stays visible throughout the dialogue.
			GameState.screenGraphics.setColor(16771656);
			GameState.screenGraphics.drawRoundRect(-2, MainCanvas.height - 22 - 2, GameState.font.measureColorLine(36) + 6, 20, 20, 20);
			GameState.screenGraphics.setColor(12585992);
			GameState.screenGraphics.fillRoundRect(0, MainCanvas.height - 22 - 2 + 1, GameState.font.measureColorLine(36) + 4, 19, 20, 20);
			GameState.font.drawColorLine(36, 2, MainCanvas.height - 22);
		} else {
			loadStageAssets();
			drawMap();
			// On the map, the left label appears only once the walk has finished.
			if(animDone) {
				GameState.screenGraphics.setColor(16771656);
				GameState.screenGraphics.drawRoundRect(-2, MainCanvas.height - 22 - 2, GameState.font.measureColorLine(36) + 6, 20, 20, 20);
				GameState.screenGraphics.setColor(12585992);
				GameState.screenGraphics.fillRoundRect(0, MainCanvas.height - 22 - 2 + 1, GameState.font.measureColorLine(36) + 4, 19, 20, 20);
				GameState.font.drawColorLine(36, 2, MainCanvas.height - 22);
			}

			if(confirmPending) {
				// Panel height comes from the wrapped line count of text 27 at 17 pixels per line;
				// the clip, strips and text are all centred on the middle of the screen from that
				// count.
				listRows = GameState.font.countWrappedLines(27, 20, (MainCanvas.height >> 1) - GameState.font.countWrappedLines(27, 20, (MainCanvas.height >> 1) - 55) * 17 >> 1);
				// Level 4 gets a panel 10 pixels taller and its text moved up 5 pixels.
				if(PlayScreen.level == 4) {
					GameState.screenGraphics.setClip(0, (MainCanvas.height >> 1) - (listRows * 17 >> 1) - 15, MainCanvas.width, listRows * 17 + 40);
				} else {
					GameState.screenGraphics.setClip(0, (MainCanvas.height >> 1) - (listRows * 17 >> 1) - 15, MainCanvas.width, listRows * 17 + 30);
				}

				// Ten panel rows are drawn, but the clip set just above limits them to the panel
				// height.
				drawPanel(barCenter, barLeft, barRight, (MainCanvas.height >> 1) - (listRows * 17 >> 1) - 15, 10);
				GameState.screenGraphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);

				for(int i = 0; i < MainCanvas.width / 41 + 1; ++i) {
					GameState.screenGraphics.drawImage(tileBar, i * 41, (MainCanvas.height >> 1) - (listRows * 17 >> 1) - 15, 0);
					if (PlayScreen.level == 4) {
						GameState.screenGraphics.drawImage(tileBar, i * 41, (MainCanvas.height >> 1) + (listRows * 17 >> 1) + 15 + 10, 0);
					} else {
						GameState.screenGraphics.drawImage(tileBar, i * 41, (MainCanvas.height >> 1) + (listRows * 17 >> 1) + 15, 0);
					}
				}

				if (PlayScreen.level == 4) {
					GameState.font.drawWrapped(62 + mapLevel, 20, (MainCanvas.height >> 1) - (listRows * 17 >> 1) - 4 - 5);
				} else {
					GameState.font.drawWrapped(62 + mapLevel, 20, (MainCanvas.height >> 1) - (listRows * 17 >> 1) - 4);
				}
			} 
		}

	}

	/**
	 * Slides the top banner and its mirrored copy in from the left by 15 pixels per call until the
	 * left edge reaches width/2 - 83, which centres the 166-pixel-wide image; on a screen 240 wide
	 * that takes 14 calls, from -170 to 40. After that the game-over image opens from its middle
	 * row while the two banners move apart, and label 37 is drawn at the bottom right.
	 */
	protected final void drawGameOver() {
		if(bannerX < (MainCanvas.width >> 1) - 83) {
			GameState.screenGraphics.drawImage(gameOverSwad, bannerX, (MainCanvas.height >> 3) - 11, 0);
			GameState.screenGraphics.drawRegion(gameOverSwad, 0, 0, 166, 21, Sprite.TRANS_MIRROR_ROT180, bannerX, (MainCanvas.height >> 3) + 9, 0);
			bannerX += 15;
		} else {
			// Shows 2 * bannerStep + 1 source rows centred on row 10, so bannerStep 0, 2, ..., 10
			// opens the image from 1 to 21 rows over six calls; the top banner rises by bannerStep
			// and the bottom one drops by half of it.
			GameState.screenGraphics.drawRegion(gameOverImage, 0, 10 - bannerStep, 125, 2 * bannerStep + 1, Sprite.TRANS_NONE, (MainCanvas.width >> 1) - 46, (MainCanvas.height >> 3) + 4 - bannerStep, 0);
			GameState.screenGraphics.drawImage(gameOverSwad, (MainCanvas.width >> 1) - 83, (MainCanvas.height >> 3) - 17 - bannerStep, 0);
			GameState.screenGraphics.drawRegion(gameOverSwad, 0, 0, 166, 21, Sprite.TRANS_MIRROR_ROT180, (MainCanvas.width >> 1) - 83, (MainCanvas.height >> 3) + 10 + (bannerStep >> 1), 0);
			GameState.screenGraphics.setColor(16771656);
			GameState.screenGraphics.drawRoundRect(MainCanvas.width - GameState.font.measureColorLine(37) - 8 - 4, MainCanvas.height - 22 - 2, GameState.font.measureColorLine(37) + 6, 20, 20, 20);
			GameState.screenGraphics.setColor(12585992);
			GameState.screenGraphics.fillRoundRect(MainCanvas.width - GameState.font.measureColorLine(37) - 8 - 3 + 1, MainCanvas.height - 22 - 2 + 1, GameState.font.measureColorLine(37) + 4, 19, 20, 20);
			GameState.font.drawColorLine(37, MainCanvas.width - GameState.font.measureColorLine(37) - 8, MainCanvas.height - 22);
			if(bannerStep < 10) {
				bannerStep += 2;
			}
		}

	}

	/**
	 * Draws the zoom marker resampled to its current size, centred on x and 10 pixels above y,
	 * then changes the size by 5 pixels for the next call: it grows while under maxSize and
	 * shrinks while over minSize. With 60 and 32 the width runs 11, 16, ..., 61, then down to 31
	 * and back up, with the height always 1 pixel less.
	 */
	private void drawZoomIcon(int x, int y, int maxSize, int minSize) {
		Image zoomed = NodeCache.resampleImage(this.zoomImage, this.zoomWidth, this.zoomHeight);
		GameState.screenGraphics.drawImage(zoomed, x - (zoomed.getWidth() >> 1) - 1, y - (zoomed.getHeight() >> 1) - 10, 0);
		if(this.zoomPhase == 0) {
			if(this.zoomWidth < maxSize) {
				this.zoomWidth += 5;
				this.zoomHeight += 5;
			} else {
				this.zoomPhase = 1;
			}
		} else if(this.zoomPhase == 1) {
			if(this.zoomWidth > minSize) {
				this.zoomWidth -= 5;
				this.zoomHeight -= 5;
			} else {
				this.zoomPhase = 0;
			}
		}

	}
	
	/**
	 * Maps a key code to a change of overlay state, depending on whether the stage is running,
	 * whether a level has been won, whether the pause menu is open and which page it shows. The
	 * codes come in pairs handled alike: -22 and -7 confirm or skip, -21 and -6 advance or go
	 * back, -5 and KEY_NUM5 select in the menu, -4 and -3 scroll the help text, and -2 and -1 move
	 * the selection.
	 */
	public final void handleKey(int keyCode) {
		switch (keyCode) {
			case -22:
			case -7:
				// None of the soft-key actions apply while PlayScreen.stage.active is set.
				if(!PlayScreen.stage.active) {
					if(!inMenu) {
						// Skip: jumps to the end of the level-end dialogue, so the next
						// drawLevelEnd call shows the map.
						if(levelWon) {
							dialogueText = dialogueEnd;
							// While MenuScreen.dialogOpen is set, the map stage follows the level
							// just played: levels 2 to 5 give mapLevel 1 to 4, and other levels
							// leave it unchanged.
							if(MenuScreen.dialogOpen) {
								if(PlayScreen.level == 2) {
									mapLevel = 1;
								} else if(PlayScreen.level == 3) {
									mapLevel = 2;
								} else if(PlayScreen.level == 4) {
									mapLevel = 3;
								} else if(PlayScreen.level == 5) {
									mapLevel = 4;
								}
							}

							pageOffset = 0;
							// Requests the map assets for the next loadStageAssets call.
							assetState = 3;
							enteredMap = true;
							// The two checks run in this order: if track 2 is playing while
							// GameState.ui has sound on, the first releases it and switches to
							// track 3, which lets the second load and start track 3 in the same
							// call; if track 3 was already chosen and is silent, only the second
							// runs.
							if(MainCanvas.soundOn && MainCanvas.musicTrack == 2 && GameState.ui.soundState == 1) {
								MainCanvas.musicTrack = 3;
								MainCanvas.music.release();
								MainCanvas.soundOn = false;
							}

							if(!MainCanvas.soundOn && MainCanvas.musicTrack == 3 && GameState.ui.soundState == 1) {
								MainCanvas.soundOn = true;
								MainCanvas.music.load();
								MainCanvas.music.start();
								soundState = 1;
							}
						} else {
							if(MenuScreen.dialogOpen) {
								if(PlayScreen.level == 2) {
									mapLevel = 1;
								} else if(PlayScreen.level == 3) {
									mapLevel = 2;
								} else if(PlayScreen.level == 4) {
									mapLevel = 3;
								} else if(PlayScreen.level == 5) {
									mapLevel = 4;
								}
							}

							// Outside a won level, skips the running cutscene by moving
							// GameState.director to a later phase chosen per level; on level 7
							// cameraState jumps from 22–27 to 28 and from 29–32 to 33, and a value
							// of exactly 28 is left as it is.
							if(PlayScreen.level == 1) {
								GameState.director.phase = 10;
							} else if(PlayScreen.level == 2) {
								GameState.director.phase = 3;
							} else if(PlayScreen.level == 4) {
								GameState.director.phase = 3;
							} else if(PlayScreen.level == 6) {
								GameState.director.phase = 4;
							} else if(PlayScreen.level == 7) {
								if(ActorController.cameraState >= 22 && ActorController.cameraState < 28) {
									ActorController.cameraState = 28;
								}

								if(ActorController.cameraState > 28 && ActorController.cameraState < 33) {
									ActorController.cameraState = 33;
								}
							}
						}
					} else {
						// Carries out the open page's action: help shows the topic page, the sound
						// page toggles the row chosen by subIndex, page 3 sets exitCode 2 and
						// resets the map stage in GameState.ui once the game has been completed,
						// and page 4 leaves the MIDlet.
						if(submenuOpen) {
							if(menuIndex == 2) {
								helpOpen = true;
							}

							if(menuIndex == 1) {
								if(subIndex == 0) {
									if(soundState == 1) {
										soundState = 2;
										if(MainCanvas.soundOn) {
											MainCanvas.music.release();
											MainCanvas.soundOn = false;
										}
									} else {
										soundState = 1;
										if(!MainCanvas.soundOn) {
											MainCanvas.soundOn = true;
											MainCanvas.music.load();
											MainCanvas.music.start();
										}
									}
								} else {
									// Toggles vibration, keeping vibrationState and
									// MainMIDlet.vibrationOn in step and calling
									// MainMIDlet.vibrate when it is switched on.
									if(vibrationState == 2) {
										if(!MainMIDlet.vibrationOn) {
											vibrationState = 1;
											MainMIDlet.vibrationOn = true;
											MainMIDlet.vibrate();
										}
									} else if(MainMIDlet.vibrationOn) {
										vibrationState = 2;
										MainMIDlet.vibrationOn = false;
									}
								}
							} else if(menuIndex == 3) {
								exitCode = 2;
								if(GameState.ui.gameCompleted > 0) {
									GameState.ui.mapLevel = 0;
								}
							} else if(menuIndex == 4){
								exitRequested = true;
								MainCanvas.owner.exitMIDlet();
							}
						} else {
							// On the main list, row 0 resumes the game with exitCode 1; any other
							// row opens its page, first settling a soundState of 3 from whether
							// music is on.
							if(menuIndex == 0) {
								inMenu = false;
								MainCanvas.music.start();
								PlayScreen.stage.active = true;
								exitCode = 1;
							} else {
								submenuOpen = true;
								if(soundState == 3) {
									if(MainCanvas.soundOn) {
										soundState = 1;
									} else {
										soundState = 2;
									}
								}
							}
						}
					}
				}
				break;
			case -21:
			case -6:
				if(!PlayScreen.stage.active) {
					if(!inMenu) {
						// Advance: within the won-level dialogue each press moves three rows down
						// the text, or to the next text and portrait after its last page.
						if(levelWon) {
							if(dialogueText < dialogueEnd) {
								if(lastPage) {
									++dialogueText;
									++speakerIndex;
									pageOffset = 0;
								} else {
									pageOffset += 3;
								}

								// Reaching the last text switches to the map and its music the
								// same way the skip key does.
								if(dialogueText == dialogueEnd) {
									assetState = 3;
									enteredMap = true;
									if(MainCanvas.soundOn && MainCanvas.musicTrack == 2 && GameState.ui.soundState == 1) {
										MainCanvas.musicTrack = 3;
										MainCanvas.music.release();
										MainCanvas.soundOn = false;
									}

									if(!MainCanvas.soundOn && MainCanvas.musicTrack == 3 && GameState.ui.soundState == 1) {
										MainCanvas.soundOn = true;
										MainCanvas.music.load();
										MainCanvas.music.start();
										soundState = 1;
									}
								}

								if(MenuScreen.dialogOpen) {
									if(PlayScreen.level == 2) {
										mapLevel = 1;
									} else if(PlayScreen.level == 3) {
										mapLevel = 2;
									} else if(PlayScreen.level == 4) {
										mapLevel = 3;
									} else if(PlayScreen.level == 5) {
										mapLevel = 4;
									}
								}
							} else if(confirmPending) {
								if(animDone) {
									// The level is raised before NodeCache.game.save is called;
									// mapLevel stops at 5.
									++PlayScreen.level;
									NodeCache.game.save();
									confirmPending = false;
									MenuScreen.dialogOpen = false;
									if(mapLevel < 5) {
										++mapLevel;
									}
									// Setting assetState to 1 and calling loadStageAssets at once
									// reloads the portraits right away and leaves assetState at 2.
									assetState = 1;
									loadStageAssets();
									PlayScreen.stage.enemyCellZ = 0;
									levelWon = false;
									controlsShown = false;
									dialogueText = 0;
									dialogueEnd = 0;
									speakerIndex = 0;
									// Clears the dialogue range and sets needsInit, so the next
									// drawDialogue seeds the new level's texts from its arguments.
									needsInit = true;
									levelAdvanced = true;
									animDone = false;
								}
							} else {
								confirmPending = true;
							}
						} else if(GameState.director.cameraLocked && dialogueText < dialogueEnd) {
							if(lastPage) {
								++dialogueText;
								++speakerIndex;
								pageOffset = 0;
							} else {
								pageOffset += 3;
							}
						}
					} else if(submenuOpen) {
						if(menuIndex == 2) {
							if(helpOpen) {
								helpOpen = false;
							} else {
								submenuOpen = false;
							}
							sliderValue = 0;
						} else {
							submenuOpen = false;
						}

						sliderValue = 0;
					}
				}
				break;
			case -5:
			case Canvas.KEY_NUM5:
				// Select works whether or not the stage is active, with the same help and sound
				// actions as the first key pair.
				if(submenuOpen) {
					if(menuIndex == 2) {
						helpOpen = true;
					}

					if(menuIndex == 1) {
						if(subIndex == 0) {
							if(soundState == 1) {
								soundState = 2;
								if(MainCanvas.soundOn) {
									MainCanvas.music.release();
									MainCanvas.soundOn = false;
								}
							} else {
								soundState = 1;
								if(!MainCanvas.soundOn) {
									MainCanvas.soundOn = true;
									MainCanvas.music.load();
									MainCanvas.music.start();
								}
							}
						} else {
							if(vibrationState == 2) {
								if(!MainMIDlet.vibrationOn) {
									vibrationState = 1;
									MainMIDlet.vibrationOn = true;
									MainMIDlet.vibrate();
								}
							} else if(MainMIDlet.vibrationOn) {
								vibrationState = 2;
								MainMIDlet.vibrationOn = false;
							}
						}
					}
				} else if(inMenu) {
					// Row 0 resumes with exitCode 0 and closes any open page; other rows open
					// their page.
					if(menuIndex == 0) {
						inMenu = false;
						MainCanvas.music.start();
						PlayScreen.stage.active = true;
						exitCode = 0;
						submenuOpen = false;
						sliderValue = 0;
					} else {
						submenuOpen = true;
						if(soundState == 3) {
							if(MainCanvas.soundOn) {
								soundState = 1;
							} else {
								soundState = 2;
							}
						}
					}
				}
				break;
			case -4:
				// Raises the help scroll by one step unless the end of the text is already
				// visible.
				if(submenuOpen && menuIndex == 2 && !sliderDone) {
					if(helpOpen) {
						sliderValue += 5;
					}
				}
				break;
			case -3:
				// Lowers the help scroll by one step, never below 0.
				if(submenuOpen && menuIndex == 2) {
					if(sliderValue > 0 && helpOpen) {
						sliderValue -= 5;
					}
				}
				break;
			case -2:
				// Moves down: the main list wraps from 4 to 0, the sound page picks the vibration
				// row, and the topic list cycles from 2 back to 0.
				if(inMenu) {
					if(!submenuOpen) {
						++menuIndex;
						if(menuIndex > 4) {
							menuIndex = 0;
						}
					} else {
						if(menuIndex == 1) {
							subIndex = 1;
						}

						if(menuIndex == 2 && !helpOpen) {
							++helpTopic;
							if(helpTopic > 2) {
								helpTopic = 0;
							}
						}
					}
				}
				break;
			case -1:
				// Moves up, mirroring the case above.
				if(inMenu) {
					if(!submenuOpen) {
						--menuIndex;
						if(menuIndex < 0) {
							menuIndex = 4;
						}
					} else {
						if(menuIndex == 1) {
							subIndex = 0;
						}

						if(menuIndex == 2 && !helpOpen) {
							--helpTopic;
							if(helpTopic < 0) {
								helpTopic = 2;
							}
						}
					}
				}
		}

		// Key state is cleared after every code, whether it was handled or not.
		MainCanvas.pressedKeys = 0;
	}

	/**
	 * Handles a tap or drag by testing MainCanvas pointer and drag coordinates against the same
	 * screen boxes the draw methods use. A handled tap sets pointerX and pointerY to -1, so the
	 * later tests in this call and in later frames do not see it again. The bottom-left and
	 * bottom-right corners act like the two soft keys, but only together with leftReleased or
	 * rightReleased.
	 */
	public final void handlePointer() {
		if(!submenuOpen) {
			// Menu rows are 36 pixels apart, and each row's band runs from the top of the list
			// down to that row's bottom, so the first row whose band holds the tap wins; with a
			// height of 320 the top is 75, and a tap at y 120 misses row 0 (75 to 111) and selects
			// row 1.
			for(byte row = 0; row < 5; ++row) {
				if(MainCanvas.pointerX >= (MainCanvas.width >> 1) - (GameState.font.measureLine(31) >> 1) && MainCanvas.pointerX <= (MainCanvas.width >> 1) + (GameState.font.measureLine(31) >> 1) 
						&& MainCanvas.pointerY >= (MainCanvas.height >> 1) - 68 - 17 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 68 - 17 + 36 + row * 36) {
					if(!submenuOpen && inMenu) {
						menuIndex = row;
						// A hit selects the row and reuses the confirm key's handling to open it.
						handleKey(-7);
					}

					MainCanvas.pointerX = -1;
					MainCanvas.pointerY = -1;
				}
			}
		} else {
			// A drag across the middle half of the top 60 pixels sets hoverTarget 4 when no other
			// target is held.
			if(MainCanvas.dragX > MainCanvas.width >> 2 && MainCanvas.dragX < MainCanvas.width - (MainCanvas.width >> 2) && MainCanvas.dragY > 0 && MainCanvas.dragY < 60 && MainCanvas.hoverTarget == 0) {
				MainCanvas.hoverTarget = 4;
			}

			if(menuIndex == 1) {
				// Sound row: left of the centre line and 32 pixels tall from height/2 - 17; a tap
				// there toggles sound the way the select key does.
				if(MainCanvas.pointerX >= (MainCanvas.width >> 1) - GameState.font.measureColorLine(6) && MainCanvas.pointerX <= MainCanvas.width >> 1 && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 17 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 17 + 32) {
					subIndex = 0;
					if(subIndex == 0) {
						if(soundState == 1) {
							soundState = 2;
							if(MainCanvas.soundOn) {
								MainCanvas.music.release();
								MainCanvas.soundOn = false;
								soundState = 2;
							}
						} else {
							soundState = 1;
							if(!MainCanvas.soundOn) {
								MainCanvas.soundOn = true;
								MainCanvas.music.load();
								MainCanvas.music.start();
								soundState = 1;
							}
						}
					}

					if(MainCanvas.hoverTarget == 0) {
						MainCanvas.hoverTarget = 3;
					}

					MainCanvas.pointerX = -1;
					MainCanvas.pointerY = -1;
				}

				// Vibration row: the 32 pixels below the sound row, positioned from the widths of
				// labels 13 and 6.
				if(MainCanvas.pointerX >= (MainCanvas.width >> 1) - GameState.font.measureLine(13) + (GameState.font.measureLine(6) >> 2) && MainCanvas.pointerX <= (MainCanvas.width >> 1) - GameState.font.measureLine(13) + (GameState.font.measureLine(6) >> 2) + GameState.font.measureLine(13) 
						&& MainCanvas.pointerY >= (MainCanvas.height >> 1) - 17 + 32 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 17 + 32 + 32) {
					subIndex = 1;
					if(subIndex == 1) {
						if(vibrationState == 2) {
							if(!MainMIDlet.vibrationOn) {
								vibrationState = 1;
								MainMIDlet.vibrationOn = true;
								MainMIDlet.vibrate();
								vibrationState = 1;
							}
						} else if(MainMIDlet.vibrationOn) {
							vibrationState = 2;
							MainMIDlet.vibrationOn = false;
							vibrationState = 2;
						}
					}

					if(MainCanvas.hoverTarget == 0) {
						MainCanvas.hoverTarget = 3;
					}

					MainCanvas.pointerX = -1;
					MainCanvas.pointerY = -1;
				}
			} else if(menuIndex == 2) {
				if(!helpOpen) {
					// Help topics use the same growing bands as the main list, 36 pixels apart; a
					// tap picks the topic and opens its page.
					for(int option = 0; option < 3; ++option) {
						if(MainCanvas.pointerX >= (MainCanvas.width >> 1) - (GameState.font.measureLine(22) >> 1) - 4 && MainCanvas.pointerX <= (MainCanvas.width >> 1) + (GameState.font.measureLine(22) >> 1) - 4 && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 17 - 16 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 17 - 16 + 36 + option * 36) {
							if(helpTopic != option) {
								helpTopic = option;
								if(MainCanvas.hoverTarget == 0) {
									MainCanvas.hoverTarget = 3;
								}
							}

							helpOpen = true;
							MainCanvas.pointerX = -1;
							MainCanvas.pointerY = -1;
						}
					}
				} else {
					// Left arrow box, 40 pixels square, positioned from the screen size taken in
					// the constructor; a tap lowers the help scroll by one step.
					if(MainCanvas.pointerX >= (screenWidth >> 1) - 4 - 24 && MainCanvas.pointerX <= (screenWidth >> 1) - 4 - 24 + 40 && MainCanvas.pointerY >= (screenHeight >> 1) + 45 + 6 && MainCanvas.pointerY <= (screenHeight >> 1) + 45 + 6 + 40) {
						if(sliderValue > 0 && helpOpen) {
							sliderValue -= 5;
						}

						MainCanvas.pointerX = -1;
						MainCanvas.pointerY = -1;
					}

					// Right arrow box; a tap raises the scroll unless the end of the text is
					// showing.
					if(MainCanvas.pointerX >= (screenWidth >> 1) + (screenWidth >> 5) + 12 && MainCanvas.pointerX <= (screenWidth >> 1) + (screenWidth >> 5) + 12 + 40 && MainCanvas.pointerY >= (screenHeight >> 1) + 45 + 6 && MainCanvas.pointerY <= (screenHeight >> 1) + 45 + 6 + 40) {
						if(!sliderDone && helpOpen) {
							sliderValue += 5;
						}

						MainCanvas.pointerX = -1;
						MainCanvas.pointerY = -1;
					}
				}
			} else if(menuIndex == 3) {
				// On pages 3 and 4 a drag over the label only sets hoverTarget 3.
				if(MainCanvas.dragX > (MainCanvas.width >> 1) - (GameState.font.measureColorLine(43) >> 1) + 10 && MainCanvas.dragX < (MainCanvas.width >> 1) + (GameState.font.measureColorLine(43) >> 1) + 10 && MainCanvas.dragY > (MainCanvas.height >> 1) - 22 && MainCanvas.dragY < (MainCanvas.height >> 1) - 22 + 45 && MainCanvas.hoverTarget == 0) {
					MainCanvas.hoverTarget = 3;
				}
			} else if(menuIndex == 4) {
				if(MainCanvas.dragX > (MainCanvas.width >> 1) - (GameState.font.measureColorLine(17) >> 1) + 10 && MainCanvas.dragX < (MainCanvas.width >> 1) + (GameState.font.measureColorLine(17) >> 1) + 10 && MainCanvas.dragY > (MainCanvas.height >> 1) - 22 && MainCanvas.dragY < (MainCanvas.height >> 1) - 22 + 45 && MainCanvas.hoverTarget == 0) {
					MainCanvas.hoverTarget = 3;
				}
			}
		}

		// Bottom-left 80 by 80 corner, the tap form of the second soft key; the action runs only
		// with MainCanvas.leftReleased, but a tap in the corner is consumed either way.
		if(MainCanvas.pointerX >= 0 && MainCanvas.pointerX <= 80 && MainCanvas.pointerY >= MainCanvas.height - 80 && MainCanvas.pointerY <= MainCanvas.height) {
			if(MainCanvas.leftReleased && !PlayScreen.stage.active) {
				if(!inMenu) {
					if(levelWon) {
						if(dialogueText < dialogueEnd) {
							if(lastPage) {
								++dialogueText;
								++speakerIndex;
								pageOffset = 0;
							} else {
								pageOffset += 3;
							}

							if(dialogueText == dialogueEnd) {
								assetState = 3;
								enteredMap = true;
								if(MainCanvas.soundOn && MainCanvas.musicTrack == 2 && GameState.ui.soundState == 1) {
									MainCanvas.musicTrack = 3;
									MainCanvas.music.release();
									MainCanvas.soundOn = false;
								}

								if(!MainCanvas.soundOn && MainCanvas.musicTrack == 3 && GameState.ui.soundState == 1) {
									MainCanvas.soundOn = true;
									MainCanvas.music.load();
									MainCanvas.music.start();
									soundState = 1;
								}
							}

							if(MenuScreen.dialogOpen) {
								if(PlayScreen.level == 2) {
									mapLevel = 1;
								}else if(PlayScreen.level == 3) {
									mapLevel = 2;
								} else if(PlayScreen.level == 4) {
									mapLevel = 3;
								} else if(PlayScreen.level == 5) {
									mapLevel = 4;
								}
							}
						} else {
							// Unlike the key path, this one reloads the portraits only when none
							// are loaded.
							if(confirmPending) {
								if(animDone) {
									++PlayScreen.level;
									NodeCache.game.save();
									confirmPending = false;
									MenuScreen.dialogOpen = false;
									if(mapLevel < 5) {
										++mapLevel;
									}

									if(portraits == null) {
										assetState = 1;
										loadStageAssets();
									}

									PlayScreen.stage.enemyCellZ = 0;
									levelWon = false;
									controlsShown = false;
									dialogueText = 0;
									dialogueEnd = 0;
									speakerIndex = 0;
									needsInit = true;
									levelAdvanced = true;
									animDone = false;
								}
							} else {
								confirmPending = true;
							}
						}
					} else if(GameState.director.cameraLocked && dialogueText < dialogueEnd) {
						if(lastPage) {
							++dialogueText;
							++speakerIndex;
							pageOffset = 0;
						} else {
							pageOffset += 3;
						}
					}
				} else if(submenuOpen) {
					if(menuIndex == 2) {
						if(helpOpen) {
							helpOpen = false;
						} else {
							submenuOpen = false;
						}
						sliderValue = 0;
					} else {
						submenuOpen = false;
						MainCanvas.music.stop();
					}
					sliderValue = 0;
				}
			}
			
			MainCanvas.leftReleased = false;
			MainCanvas.pointerX = -1;
			MainCanvas.pointerY = -1;
		}

		// Bottom-right 55 by 40 corner with rightReleased, the tap form of the first soft key.
		if(MainCanvas.pointerX >= MainCanvas.width - 55 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 40 && MainCanvas.pointerY <= MainCanvas.height && MainCanvas.rightReleased) {
			if(!PlayScreen.stage.active) {
				if(!inMenu) {
					if(levelWon) {
						dialogueText = dialogueEnd;
						if(MenuScreen.dialogOpen) {
							if(PlayScreen.level == 2) {
								mapLevel = 1;
							} else if(PlayScreen.level == 3) {
								mapLevel = 2;
							} else if(PlayScreen.level == 4) {
								mapLevel = 3;
							} else if(PlayScreen.level == 5) {
								mapLevel = 4;
							}
						}

						pageOffset = 0;
						assetState = 3;
						enteredMap = true;
						if(MainCanvas.soundOn && MainCanvas.musicTrack == 2 && GameState.ui.soundState == 1) {
							MainCanvas.musicTrack = 3;
							MainCanvas.music.release();
							MainCanvas.soundOn = false;
						}

						if(!MainCanvas.soundOn && MainCanvas.musicTrack == 3 && GameState.ui.soundState == 1) {
							MainCanvas.soundOn = true;
							MainCanvas.music.load();
							MainCanvas.music.start();
							soundState = 1;
						}
					} else {
						if(MenuScreen.dialogOpen) {
							if(PlayScreen.level == 2) {
								mapLevel = 1;
							} else if(PlayScreen.level == 3) {
								mapLevel = 2;
							} else if(PlayScreen.level == 4) {
								mapLevel = 3;
							} else if(PlayScreen.level == 5) {
								mapLevel = 4;
							}
						}

						if(PlayScreen.level == 1) {
							GameState.director.phase = 10;
						} else if(PlayScreen.level == 2) {
							GameState.director.phase = 3;
						} else if(PlayScreen.level == 4) {
							GameState.director.phase = 3;
						} else if(PlayScreen.level == 6) {
							GameState.director.phase = 4;
						} else if(PlayScreen.level == 7) {
							if(ActorController.cameraState >= 22 && ActorController.cameraState < 28) {
								ActorController.cameraState = 28;
							}

							if(ActorController.cameraState > 28 && ActorController.cameraState < 33) {
								ActorController.cameraState = 33;
							}
						}
					}
					MainCanvas.pointerX = -1;
					MainCanvas.pointerY = -1;
				} else {
					// In the pause menu the first tap only sets touchArmed; after that, every tap
					// resumes on row 0 or opens the selected page, and only an armed tap with a
					// page already open carries out its action. So on row 1 the first tap opens
					// the sound page and the second toggles the chosen option.
					if(touchArmed) {
						if(submenuOpen) {
							if(menuIndex == 2) {
								helpOpen = true;
							}

							if(menuIndex == 1) {
								if(subIndex == 0) {
									if(soundState == 1) {
										soundState = 2;
										if(MainCanvas.soundOn) {
											MainCanvas.music.release();
											MainCanvas.soundOn = false;
										}
									} else {
										soundState = 1;
										if(!MainCanvas.soundOn) {
											MainCanvas.soundOn = true;
											MainCanvas.music.load();
											MainCanvas.music.start();
										}
									}
								} else {
									if(vibrationState == 2) {
										if(!MainMIDlet.vibrationOn) {
											vibrationState = 1;
											MainMIDlet.vibrationOn = true;
											MainMIDlet.vibrate();
										}
									} else if(MainMIDlet.vibrationOn) {
										vibrationState = 2;
										MainMIDlet.vibrationOn = false;
									}
								}
							} else if(menuIndex == 3) {
								exitCode = 2;
								if(GameState.ui.gameCompleted > 0) {
									GameState.ui.mapLevel = 0;
								}
							} else if(menuIndex == 4) {
								exitRequested = true;
								MainCanvas.owner.exitMIDlet();
							}
							MainCanvas.pointerX = -1;
							MainCanvas.pointerY = -1;
						} 
					} else {
						touchArmed = true;
					}

					if(menuIndex == 0) {
						inMenu = false;
						MainCanvas.music.start();
						touchArmed = false;
						PlayScreen.stage.active = true;
						exitCode = 0;
					} else {
						submenuOpen = true;
					}

					// A soundState of 3 is settled here from whether music is on.
					if(soundState == 3) {
						if(MainCanvas.soundOn) {
							soundState = 1;
						} else {
							soundState = 2;
						}
					}

				}
				MainCanvas.pointerX = -1;
				MainCanvas.pointerY = -1;
			}
			MainCanvas.pointerX = -1;
			MainCanvas.pointerY = -1;
			MainCanvas.rightReleased = false;
		}

	}

	/**
	 * Draws the touch-controls tutorial: a blinking prompt in the middle of the screen and, one at
	 * a time, seven arrow diagrams with their labels. Each call advances the blink by
	 * GameState.frameDelta and the diagram cycle by one step.
	 */
	protected final void drawControls() {
		blinkTimer += GameState.frameDelta;
		// The prompt shows while the sum is under 800, hides from 800 to 1600, and the sum
		// restarts once it passes 1600.
		if(blinkTimer < 800) {
			GameState.screenGraphics.setColor(16771656);
			GameState.screenGraphics.drawRoundRect((MainCanvas.width >> 1) - (GameState.font.measureColorLine(53) >> 1) - 4, (MainCanvas.height >> 1) - 17 - 2, GameState.font.measureColorLine(53) + 6, 20, 20, 20);
			GameState.screenGraphics.setColor(12585992);
			GameState.screenGraphics.fillRoundRect((MainCanvas.width >> 1) - (GameState.font.measureColorLine(53) >> 1) - 3 + 1, (MainCanvas.height >> 1) - 17 - 2 + 1, GameState.font.measureColorLine(53) + 4, 19, 20, 20);
			GameState.font.drawLine(53, (MainCanvas.width >> 1) - (GameState.font.measureLine(53) >> 1), (MainCanvas.height >> 1) - 17);
		} else if(blinkTimer > 1600) {
			blinkTimer = 0;
		}

		// While a drag holds hoverTarget 3, a copy of the prompt follows the drag 50 pixels above
		// it.
		if(touchActive && MainCanvas.hoverTarget == 3) {
			GameState.screenGraphics.setColor(16771656);
			GameState.screenGraphics.drawRoundRect((MainCanvas.width >> 1) - (GameState.font.measureColorLine(53) >> 1) - 4, MainCanvas.dragY - 50 - 2, GameState.font.measureColorLine(53) + 6, 20, 20, 20);
			GameState.screenGraphics.setColor(12585992);
			GameState.screenGraphics.fillRoundRect((MainCanvas.width >> 1) - (GameState.font.measureColorLine(53) >> 1) - 3 + 1, MainCanvas.dragY - 50 - 2 + 1, GameState.font.measureColorLine(53) + 4, 19, 20, 20);
			GameState.font.drawLine(53, (MainCanvas.width >> 1) - (GameState.font.measureLine(53) >> 1), MainCanvas.dragY - 50);
		}

		// Diagram timing: a call with iconTimer 0 shows the next diagram and sets the timer to 1,
		// then 30 calls add 5 until it reaches 151, and the next call resets it to 0, so diagrams
		// 1 to 7 each last 32 calls. Diagram 8 drops back to 0 on its next call and draws nothing,
		// leaving a two-call gap before diagram 1 returns.
		if(iconTimer == 0) {
			if(iconFrame < 8) {
				++iconFrame;
			} else {
				iconFrame = 1;
			}

			iconTimer = 1;
		} else if(iconTimer < 150 && iconFrame != 8) {
			iconTimer += 5;
		} else {
			iconTimer = 0;
		}

		GameState.screenGraphics.setColor(0);
		// Each diagram is an arrow made of plain lines, a shaft and two head strokes, pointing at
		// an area of the screen, with its label beside it.
		if(iconFrame == 1) {
			GameState.screenGraphics.drawLine(35, 20, 35, 60);
			GameState.screenGraphics.drawLine(35, 60, 65, 60);
			GameState.screenGraphics.drawLine(60, 55, 65, 60);
			GameState.screenGraphics.drawLine(65, 60, 60, 65);
			GameState.font.drawLine(38, 66, 52);
		} else if(iconFrame == 2) {
			GameState.screenGraphics.drawLine(90, 5, 110, 5);
			GameState.screenGraphics.drawLine(110, 5, 110, 60);
			GameState.screenGraphics.drawLine(105, 55, 110, 60);
			GameState.screenGraphics.drawLine(115, 55, 110, 60);
			GameState.font.drawLine(39, 95, 60);
		} else if(iconFrame == 3) {
			// On screens wider than 230 pixels the arrow shaft sits 20 pixels further left.
			if(MainCanvas.width > 230) {
				GameState.screenGraphics.drawLine(MainCanvas.width - 51, 17, MainCanvas.width - 91, 17);
				GameState.screenGraphics.drawLine(MainCanvas.width - 91, 17, MainCanvas.width - 91, 57);
				GameState.screenGraphics.drawLine(MainCanvas.width - 91 - 5, 52, MainCanvas.width - 91, 57);
				GameState.screenGraphics.drawLine(MainCanvas.width - 91 + 5, 52, MainCanvas.width - 91, 57);
			} else {
				GameState.screenGraphics.drawLine(MainCanvas.width - 51, 17, MainCanvas.width - 71, 17);
				GameState.screenGraphics.drawLine(MainCanvas.width - 71, 17, MainCanvas.width - 71, 57);
				GameState.screenGraphics.drawLine(MainCanvas.width - 71 - 5, 52, MainCanvas.width - 71, 57);
				GameState.screenGraphics.drawLine(MainCanvas.width - 71 + 5, 52, MainCanvas.width - 71, 57);
			}
			GameState.font.drawLine(40, MainCanvas.width - 71 - (GameState.font.measureLine(40) >> 1) + 2, 52);
		} else if(iconFrame == 4) {
			GameState.screenGraphics.drawLine(30, MainCanvas.height - (MainCanvas.height >> 1), MainCanvas.width >> 2, MainCanvas.height - (MainCanvas.height >> 1));
			GameState.screenGraphics.drawLine(MainCanvas.width >> 2, MainCanvas.height - (MainCanvas.height >> 1), MainCanvas.width >> 2, MainCanvas.height - (MainCanvas.height >> 1) + 40);
			GameState.screenGraphics.drawLine((MainCanvas.width >> 2) - 5, MainCanvas.height - (MainCanvas.height >> 1) + 35, MainCanvas.width >> 2, MainCanvas.height - (MainCanvas.height >> 1) + 40);
			GameState.screenGraphics.drawLine((MainCanvas.width >> 2) + 5, MainCanvas.height - (MainCanvas.height >> 1) + 35, MainCanvas.width >> 2, MainCanvas.height - (MainCanvas.height >> 1) + 40);
			GameState.font.drawLine(45, 30, MainCanvas.height - (MainCanvas.height >> 1) + 50);
		} else if(iconFrame == 5) {
			GameState.screenGraphics.drawLine(MainCanvas.width - 31, MainCanvas.height - (MainCanvas.height >> 1), MainCanvas.width - 71, MainCanvas.height - (MainCanvas.height >> 1));
			GameState.screenGraphics.drawLine(MainCanvas.width - 71, MainCanvas.height - (MainCanvas.height >> 1), MainCanvas.width - 71, MainCanvas.height - (MainCanvas.height >> 1) + 40);
			GameState.screenGraphics.drawLine(MainCanvas.width - 71 - 5, MainCanvas.height - (MainCanvas.height >> 1) + 35, MainCanvas.width - 71, MainCanvas.height - (MainCanvas.height >> 1) + 40);
			GameState.screenGraphics.drawLine(MainCanvas.width - 71 + 5, MainCanvas.height - (MainCanvas.height >> 1) + 35, MainCanvas.width - 71, MainCanvas.height - (MainCanvas.height >> 1) + 40);
			GameState.font.drawLine(46, 80, MainCanvas.height - (MainCanvas.height >> 1) + 35);
		} else if(iconFrame == 6) {
			GameState.screenGraphics.drawLine(MainCanvas.width - 20, MainCanvas.height - 50, MainCanvas.width - 20, MainCanvas.height - 20);
			GameState.screenGraphics.drawLine(MainCanvas.width - 20, MainCanvas.height - 50, MainCanvas.width - 20 - 5, MainCanvas.height - 50 + 5);
			GameState.screenGraphics.drawLine(MainCanvas.width - 20, MainCanvas.height - 50, MainCanvas.width - 20 + 5, MainCanvas.height - 50 + 5);
			GameState.font.drawWrapped(41, MainCanvas.width - (GameState.font.measureLine(41) + 4), MainCanvas.height - 60);
		} else if(iconFrame == 7) {
			// Diagram 7 draws four arrows out from a point near the bottom middle of the screen,
			// pointing up, left, down and right.
			GameState.screenGraphics.drawLine(MainCanvas.width >> 1, MainCanvas.height - 100, MainCanvas.width >> 1, MainCanvas.height - 60);
			GameState.screenGraphics.drawLine((MainCanvas.width >> 1) - 50, MainCanvas.height - 50, (MainCanvas.width >> 1) - 10, MainCanvas.height - 50);
			GameState.screenGraphics.drawLine(MainCanvas.width >> 1, MainCanvas.height - 40, MainCanvas.width >> 1, MainCanvas.height);
			GameState.screenGraphics.drawLine((MainCanvas.width >> 1) + 10, MainCanvas.height - 50, (MainCanvas.width >> 1) + 50, MainCanvas.height - 50);
			GameState.screenGraphics.drawLine(MainCanvas.width >> 1, MainCanvas.height - 100, (MainCanvas.width >> 1) + 5, MainCanvas.height - 90);
			GameState.screenGraphics.drawLine(MainCanvas.width >> 1, MainCanvas.height - 100, (MainCanvas.width >> 1) - 5, MainCanvas.height - 90);
			GameState.screenGraphics.drawLine((MainCanvas.width >> 1) - 50, MainCanvas.height - 50, (MainCanvas.width >> 1) - 40, MainCanvas.height - 50 + 5);
			GameState.screenGraphics.drawLine((MainCanvas.width >> 1) - 50, MainCanvas.height - 50, (MainCanvas.width >> 1) - 40, MainCanvas.height - 50 - 5);
			GameState.screenGraphics.drawLine((MainCanvas.width >> 1) + 5, MainCanvas.height - 10, MainCanvas.width >> 1, MainCanvas.height);
			GameState.screenGraphics.drawLine((MainCanvas.width >> 1) - 5, MainCanvas.height - 10, MainCanvas.width >> 1, MainCanvas.height);
			GameState.screenGraphics.drawLine((MainCanvas.width >> 1) + 40, MainCanvas.height - 50 + 5, (MainCanvas.width >> 1) + 50, MainCanvas.height - 50);
			GameState.screenGraphics.drawLine((MainCanvas.width >> 1) + 40, MainCanvas.height - 50 - 5, (MainCanvas.width >> 1) + 50, MainCanvas.height - 50);
			GameState.font.drawWrappedLine(42, 20, MainCanvas.height - 40);
		}

	}

	/**
	 * Draws the pause menu: the five-row main list, or, with submenuOpen set, the page for
	 * menuIndex, which is the sound settings, help, or one of the two confirmation pages. It also
	 * acts on closeStep and on vertical drags to change the selection, so it handles part of the
	 * input as well as the drawing.
	 */
	protected final void drawPauseMenu(int top, int offset) {
		if(submenuOpen) {
			switch(menuIndex) {
			case 1:
				// Sound page: the chosen row gets the selection bar and coloured text and the
				// other row plain text, each followed by on or off (texts 7 and 8) from soundState
				// or vibrationState.
				drawSelectionBar(0);
				GameState.font.drawColorLine(1, (MainCanvas.width >> 1) - (GameState.font.measureLine(1) >> 1), 9);
				drawPanel(panelTile, panelLeft, panelRight, (MainCanvas.height >> 1) - 17, 2);
				if(subIndex == 0) {
					drawSelectionBar((MainCanvas.height >> 1) - 6 - 12);
					GameState.font.drawColorLine(6, (MainCanvas.width >> 1) - GameState.font.measureLine(6), (MainCanvas.height >> 1) - 6);
					GameState.font.drawLine(13, (MainCanvas.width >> 1) - GameState.font.measureLine(13) + (GameState.font.measureLine(6) >> 2), (MainCanvas.height >> 1) + 27);
					if(soundState == 1) {
						GameState.font.drawColorLine(7, (MainCanvas.width >> 1) + (GameState.font.measureLine(6) >> 1), (MainCanvas.height >> 1) - 6);
					} else if(soundState == 2) {
						GameState.font.drawColorLine(8, (MainCanvas.width >> 1) + (GameState.font.measureLine(6) >> 1), (MainCanvas.height >> 1) - 6);
					}

					if(vibrationState == 1) {
						GameState.font.drawLine(7, (MainCanvas.width >> 1) + (GameState.font.measureLine(6) >> 1), (MainCanvas.height >> 1) + 27);
					} else if(vibrationState == 2) {
						GameState.font.drawLine(8, (MainCanvas.width >> 1) + (GameState.font.measureLine(6) >> 1), (MainCanvas.height >> 1) + 27);
					}
				} else {
					GameState.font.drawLine(6, (MainCanvas.width >> 1) - GameState.font.measureLine(6), (MainCanvas.height >> 1) - 6);
					drawSelectionBar((MainCanvas.height >> 1) + 27 - 12);
					GameState.font.drawColorLine(13, (MainCanvas.width >> 1) - GameState.font.measureLine(13) + (GameState.font.measureLine(6) >> 2), (MainCanvas.height >> 1) + 27);
					if(vibrationState == 1) {
						GameState.font.drawColorLine(7, (MainCanvas.width >> 1) + (GameState.font.measureLine(6) >> 1), (MainCanvas.height >> 1) + 27);
					} else if(vibrationState == 2) {
						GameState.font.drawColorLine(8, (MainCanvas.width >> 1) + (GameState.font.measureLine(6) >> 1), (MainCanvas.height >> 1) + 27);
					}

					if(soundState == 1) {
						GameState.font.drawLine(7, (MainCanvas.width >> 1) + (GameState.font.measureLine(6) >> 1), (MainCanvas.height >> 1) - 6);
					} else if(soundState == 2) {
						GameState.font.drawLine(8, (MainCanvas.width >> 1) + (GameState.font.measureLine(6) >> 1), (MainCanvas.height >> 1) - 6);
					}
				}

				GameState.screenGraphics.drawRegion(selectIcons, 18, 0, 18, 18, Sprite.TRANS_NONE, MainCanvas.width - 18, MainCanvas.height - 18, 0);
				// A drag above the sound row in direction 1, or below the vibration row in
				// direction 2, moves subIndex, wrapping between the two rows.
				if(touchActive && MainCanvas.hoverTarget == 0) {
					if(MainCanvas.dragY < (MainCanvas.height >> 1) - 17 - 10 && MainCanvas.dragDirection == 1) {
						--subIndex;
						if(subIndex < 0) {
							subIndex = 1;
						}
					}

					if(MainCanvas.dragY > (MainCanvas.height >> 1) + 27 - 12 + 10 && MainCanvas.dragDirection == 2) {
						++subIndex;
						if(subIndex > 1) {
							subIndex = 0;
						}
					}
				}
				break;
			case 2:
				drawSelectionBar(2);
				GameState.font.drawColorLine(2, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(2) >> 1), 12);
				// An open help page shows the three picture rows for topic 1; for topics 0 and 2
				// it shows the scrolling text that font.drawColumns lays out from sliderValue.
				if(helpOpen) {
					drawFrame(transImage, (MainCanvas.height >> 1) - 45, 90);
					if(helpTopic == 1) {
						GameState.screenGraphics.drawImage(helpImage1, 10, (MainCanvas.height >> 1) - 45 + 6, 0);
						GameState.font.drawWrapped(21, 35, (MainCanvas.height >> 1) - 45 + 6 + 2);
						GameState.screenGraphics.drawImage(helpImage2, 10, (MainCanvas.height >> 1) - 45 + 6 + 31, 0);
						GameState.font.drawWrapped(50, 35, (MainCanvas.height >> 1) - 45 + 6 + 31 + 2);
						GameState.screenGraphics.drawImage(helpImage3, 10, (MainCanvas.height >> 1) - 45 + 6 + 61, 0);
						GameState.font.drawWrapped(51, 35, (MainCanvas.height >> 1) - 45 + 6 + 61 + 2);
					} else {
						// Screens wider than 200 pixels start the text further right, measured
						// from the middle; narrow ones start it at x 18.
						if(MainCanvas.width > 200) {
							sliderDone = GameState.font.drawColumns(47 + helpTopic, (MainCanvas.width >> 1) - 88 - 40, (MainCanvas.height >> 1) - 45 + 6, (MainCanvas.height >> 1) - 45 + 6 + 68, sliderValue, (MainCanvas.width >> 1) - 30);
							sliderPos = GameState.font.countLines(47 + helpTopic, (MainCanvas.width >> 1) - 88 - 40, (MainCanvas.height >> 1) - 45 + 6);
						} else {
							sliderDone = GameState.font.drawColumns(47 + helpTopic, 18, (MainCanvas.height >> 1) - 45 + 6, (MainCanvas.height >> 1) - 45 + 6 + 68, sliderValue, (MainCanvas.width >> 1) - 30);
							sliderPos = GameState.font.countLines(47 + helpTopic, 18, (MainCanvas.height >> 1) - 45 + 6);
						}

						// left arrow when scrolled, right arrow while more text remains
						if(sliderValue < 1) {
							GameState.screenGraphics.drawRegion(selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (MainCanvas.width >> 1) + (MainCanvas.width >> 4) + 22, (MainCanvas.height >> 1) + 45 + 6, 0);
						} else if(sliderDone) {
							GameState.screenGraphics.drawRegion(selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (MainCanvas.width >> 1) - 4 - 34, (MainCanvas.height >> 1) + 45 + 6, 0);
						} else {
							GameState.screenGraphics.drawRegion(selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (MainCanvas.width >> 1) - 4 - 34, (MainCanvas.height >> 1) + 45 + 6, 0);
							GameState.screenGraphics.drawRegion(selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (MainCanvas.width >> 1) + (MainCanvas.width >> 4) + 22, (MainCanvas.height >> 1) + 45 + 6, 0);
						}

						// Page counter: current page 1 + sliderValue / 5, text 26, then the total
						// sliderPos / 5 + 1; with sliderValue 5 and sliderPos 14 it reads 2 and 3.
						GameState.font.drawColorNumber(1 + sliderValue / 5, MainCanvas.width >> 1, (MainCanvas.height >> 1) + 45 + 7);
						GameState.font.drawColorLine(26, MainCanvas.width >> 1, (MainCanvas.height >> 1) + 45 + 7);
						GameState.font.drawColorNumber(sliderPos / 5 + 1, (MainCanvas.width >> 1) + (MainCanvas.width >> 4) + 20, (MainCanvas.height >> 1) + 45 + 7);
					}
				} else {
					// Topic list: three rows 32 pixels apart with the current topic highlighted;
					// drags past either end of the list cycle the topic.
					drawPanel(panelTile, panelLeft, panelRight, (MainCanvas.height >> 1) - 17 - 16, 3);
					if(helpTopic == 0) {
						drawSelectionBar((MainCanvas.height >> 1) - 16 - 6 - 12);
						GameState.font.drawColorLine(22, (MainCanvas.width >> 1) - (GameState.font.measureLine(22) >> 1) - 4, (MainCanvas.height >> 1) - 16 - 6);
						GameState.font.drawLine(23, (MainCanvas.width >> 1) - (GameState.font.measureLine(23) >> 1), (MainCanvas.height >> 1) + 27 - 16);
						GameState.font.drawLine(52, (MainCanvas.width >> 1) - (GameState.font.measureLine(52) >> 1), (MainCanvas.height >> 1) + 27 - 16 + 32);
					} else if(helpTopic == 1) {
						GameState.font.drawLine(22, (MainCanvas.width >> 1) - (GameState.font.measureLine(22) >> 1), (MainCanvas.height >> 1) - 16 - 6);
						drawSelectionBar((MainCanvas.height >> 1) + 27 - 16 - 12);
						GameState.font.drawColorLine(23, (MainCanvas.width >> 1) - (GameState.font.measureLine(23) >> 1) - 4, (MainCanvas.height >> 1) + 27 - 16);
						GameState.font.drawLine(52, (MainCanvas.width >> 1) - (GameState.font.measureLine(52) >> 1), (MainCanvas.height >> 1) + 27 - 16 + 32);
					} else if(helpTopic == 2) {
						GameState.font.drawLine(22, (MainCanvas.width >> 1) - (GameState.font.measureLine(22) >> 1), (MainCanvas.height >> 1) - 16 - 6);
						GameState.font.drawLine(23, (MainCanvas.width >> 1) - (GameState.font.measureLine(23) >> 1), (MainCanvas.height >> 1) + 27 - 16);
						drawSelectionBar((MainCanvas.height >> 1) + 27 - 16 + 32 - 12);
						GameState.font.drawColorLine(52, (MainCanvas.width >> 1) - (GameState.font.measureLine(52) >> 1) - 4, (MainCanvas.height >> 1) + 27 - 16 + 32);
					}

					if(touchActive && MainCanvas.hoverTarget == 0) {
						if(MainCanvas.dragY < (MainCanvas.height >> 1) - 17 - 26 && MainCanvas.dragDirection == 1) {
							--helpTopic;
							if(helpTopic < 0) {
								helpTopic = 2;
							}
						}

						if(MainCanvas.dragY > (MainCanvas.height >> 1) - 17 - 16 + 32 + 32 + 32 + 10 && MainCanvas.dragDirection == 2) {
							++helpTopic;
							if(helpTopic > 2) {
								helpTopic = 0;
							}
						}
					}
				}
				break;
			case 3:
				drawPanel(panelTile, panelLeft, panelRight, (MainCanvas.height >> 1) - 17, 1);
				GameState.font.drawColorLine(43, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(43) >> 1), (MainCanvas.height >> 1) - 7);
				GameState.screenGraphics.drawRegion(selectIcons, 18, 0, 18, 18, Sprite.TRANS_NONE, MainCanvas.width - 18, MainCanvas.height - 18, 0);
				break;
			case 4:
				drawPanel(panelTile, panelLeft, panelRight, (MainCanvas.height >> 1) - 17, 1);
				GameState.font.drawColorLine(17, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(17) >> 1), (MainCanvas.height >> 1) - 7);
				GameState.screenGraphics.drawRegion(selectIcons, 18, 0, 18, 18, Sprite.TRANS_NONE, MainCanvas.width - 18, MainCanvas.height - 18, 0);
			}

			// Hover highlights for help: the bottom-right button on the topic list, and on a text
			// page each arrow box only while that arrow can move the text.
			if(menuIndex == 2) {
				if(!helpOpen) {
					GameState.screenGraphics.drawRegion(selectIcons, 18, 0, 18, 18, Sprite.TRANS_NONE, MainCanvas.width - 22, MainCanvas.height - 22, 0);
					if(touchActive && MainCanvas.pointerX >= MainCanvas.width - 50 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height) {
						GameState.screenGraphics.drawImage(highlightImage, MainCanvas.width - 38, MainCanvas.height - 38, 0);
					}
				} else if(helpTopic != 1) {
					if(sliderValue >= 1 && MainCanvas.pointerX >= (MainCanvas.width >> 1) - 4 - 24 && MainCanvas.pointerX <= (MainCanvas.width >> 1) - 4 - 24 + 40 && MainCanvas.pointerY >= (MainCanvas.height >> 1) + 45 + 6 && MainCanvas.pointerY <= (MainCanvas.height >> 1) + 45 + 6 + 40) {
						GameState.screenGraphics.drawImage(highlightImage, (MainCanvas.width >> 1) - 4 - 34, (MainCanvas.height >> 1) + 45 + 6, 0);
					}

					if(!sliderDone && MainCanvas.pointerX >= (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12 && MainCanvas.pointerX <= (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12 + 40 && MainCanvas.pointerY >= (MainCanvas.height >> 1) + 45 + 6 && MainCanvas.pointerY <= (MainCanvas.height >> 1) + 45 + 6 + 40) {
						GameState.screenGraphics.drawImage(highlightImage, (MainCanvas.width >> 1) + (MainCanvas.width >> 4) + 22, (MainCanvas.height >> 1) + 45 + 6, 0);
					}
				}
			}

			// Every page except row 0's has the back button at the bottom left, highlighted when
			// the pointer is over it.
			if(menuIndex != 0) {
				GameState.screenGraphics.drawRegion(selectIcons, 36, 0, 18, 18, Sprite.TRANS_NONE, 0, MainCanvas.height - 22, 0);
				if(touchActive && MainCanvas.pointerX >= 0 && MainCanvas.pointerX <= 50 && MainCanvas.pointerY >= MainCanvas.height - 52 && MainCanvas.pointerY <= MainCanvas.height) {
					GameState.screenGraphics.drawImage(highlightImage, 0, MainCanvas.height - 38, 0);
				}
			}
		} else {
			// Main list: five rows 32 pixels apart with labels 31 to 35 centred, the selected one
			// on the selection bar.
			drawPanel(panelTile, panelLeft, panelRight, top, 5);

			for(byte item = 0; item < 5; ++item) {
				if(menuIndex == item) {
					drawSelectionBar(top + (item << 5));
					GameState.font.drawColorLine(item + 31, (MainCanvas.width >> 1) - (GameState.font.measureLine(item + 31) >> 1), top + 12 + (item << 5));
				} else {
					GameState.font.drawLine(item + 31, (MainCanvas.width >> 1) - (GameState.font.measureLine(item + 31) >> 1), top + 12 + (item << 5));
				}
			}

			GameState.screenGraphics.drawRegion(selectIcons, 18, 0, 18, 18, Sprite.TRANS_NONE, MainCanvas.width - 18, MainCanvas.height - 18, 0);
			// A closeStep of 0 resumes the game, and 1 to 4 open the page of the current row; both
			// then set it to 5, so each step is taken only once.
			if(closeStep == 0) {
				inMenu = false;
				MainCanvas.music.start();
				touchArmed = false;
				PlayScreen.stage.active = true;
				exitCode = 0;
				closeStep = 5;
			} else if(closeStep < 5 && closeStep > 0) {
				submenuOpen = true;
				if(soundState == 3) {
					if(MainCanvas.soundOn) {
						soundState = 1;
					} else {
						soundState = 2;
					}
				}

				closeStep = 5;
			}

			// Drags above the list in direction 1, or below top + 235 in direction 2, move the
			// selection with wrap-around, but only while no hover target is held.
			if(touchActive) {
				if(MainCanvas.hoverTarget == 0) {
					if(MainCanvas.dragY < top - 10 && MainCanvas.dragDirection == 1) {
						--menuIndex;
						if(menuIndex < 0) {
							menuIndex = 4;
						}
					}

					if(MainCanvas.dragY > top + 225 + 10 && MainCanvas.dragDirection == 2) {
						++menuIndex;
						if(menuIndex > 4) {
							menuIndex = 0;
						}
					}
				}

				if(MainCanvas.pointerX >= MainCanvas.width - 50 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height) {
					GameState.screenGraphics.drawImage(highlightImage, MainCanvas.width - 38, MainCanvas.height - 38, 0);
				}
			}
		}

	}	
	
}
