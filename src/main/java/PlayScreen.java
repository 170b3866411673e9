/*
 * Runs the in-game play screen: it builds each of seven levels, routes touch and key input, steps
 * either the cutscene director or the level's stage controller, and draws a 3D pass followed by a
 * 2D overlay. The constructor loads HUD images, and then init must run so that a director exists
 * before buildLevel uses it. buildLevel picks the player or vehicle, environment node, stage
 * controller, director scene and phase for the current level. update and onKey read and write the
 * shared ui object and MainCanvas pointer fields. render3D and onPaint then draw from public
 * static fields such as level, phase, stage, gameOver, playerHealth and power, which other classes
 * also read and change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;

/**
 * Works through many fields it does not declare (director, ui, background, camera, graphics3D,
 * screenGraphics, font, frameDelta, currentTime), reached as members of GameState or of other
 * classes. Most of its shared game state is kept in public static fields.
 */
public final class PlayScreen extends GameState {

    /**
     * The walking character for levels 1, 2, 4, 6 and 7; null in levels 3 and 5. Later levels
     * create it only when it is null, so the meshes that loadModels attaches are not added a
     * second time.
     */
    private PlayerCharacter player;
    /**
     * Set only in levels 3 and 5 and cleared to null by levels 4 and 6; render3D draws it only in
     * those two levels.
     */
    private PlayerVehicle vehicle;

    private Image hudUpBarImage = null;
    private Image hudInnerMenuImage = null;
    private Image playerHealthBarImage = null;
    private Image powerBarImage = null;
    /**
     * The level's environment node, drawn just before the player in render3D. release sets it to
     * null.
     */
    protected static MatrixNode model;
    /**
     * While true and the stage is inactive, onPaint draws the game-over screen. A bottom-right tap
     * or the matching soft key then restarts the stage, but only once ui.bannerX has reached its
     * threshold.
     */
    public static boolean gameOver = false;
    /**
     * Chooses the branch taken in buildLevel, handleEvent, render3D and onPaint; only values 1 to
     * 7 have branches, and any other value leaves buildLevel's switch without building anything.
     */
    public static byte level = 1;
    /**
     * Read only for levels 3 and 5, where a true value makes onPaint draw the red corner frame.
     */
    public static boolean drawFilter = false;
    /**
     * Selects which director update runs in update while the director is running. Levels 5 and 7
     * set 10, which matches no case there, and level 3 leaves the previous value in place.
     */
    public static byte phase = 0;
    private Image soldierImage = null;
    /**
     * Drawn as four mirrored or rotated copies of one 120×162 region, one at each screen corner.
     */
    public static Image filterImage = null;
    /**
     * Starts at 1 and rises by one on each dialogue advance, stopping at 5. onPaint only tests
     * whether it is still 1, and only for level 1; buildLevel never resets it.
     */
    private byte dialogueStep = 1;
    /**
     * Also the pixel width of the health bar region drawn in onPaint, so 59 is a full bar. onPaint
     * clamps it to 0 from below, and buildLevel resets it to 59 when the game has been completed.
     */
    public static byte playerHealth = 59;
    /**
     * Also the pixel width of the second bar. onPaint clamps it to 59 from above, and the star
     * image and its touch highlight appear only when it equals exactly 59.
     */
    public static byte power = 59;

    public static boolean commonReleased = false;
    /**
     * Set by levels 4 and 6 when commonReloaded is false. loadModels reads it and clears it once
     * it has attached the extra mesh to node 5.
     */
    private boolean needsSecondMesh = false;
    /**
     * The active ActorController. Each buildLevel case replaces and restarts it, and update,
     * onKey, render3D and onPaint all dereference it, so buildLevel must run before any of them.
     */
    public static ActorController stage;
    /**
     * Loaded only for levels 1, 2 and 4, which are also the only levels for which render3D tiles
     * it behind the 3D scene.
     */
    private Image levelBackground;
    private Image fireImage = null;
    private Image starImage = null;
    private Image transImage = null;
    /**
     * Each buildLevel case that tests it also clears it. In levels 4 and 6, a true value is
     * consumed instead of requesting the second mesh.
     */
    public static boolean commonReloaded = false;

    /**
     * Gates stage.update while the controls screen is shown and gates stage.drawHud in onPaint. It
     * is set by levels 2, 3, 4, 5, 6 and 7 and when the controls screen is dismissed.
     */
    private boolean levelStarted = false;
    public static byte directionKey = 0;

    /**
     * Every image load shares one try block, so the first failure skips all later loads and leaves
     * those fields null; the exception is only printed.
     */
    PlayScreen() {

        currentTime = System.currentTimeMillis();
        try {
            hudUpBarImage = Image.createImage("/7s_hudUpBar.png");
            hudInnerMenuImage = Image.createImage("/7s_hudInnerMenu.png");
            playerHealthBarImage = Image.createImage("/7s_playeHealthBar.png");
            powerBarImage = Image.createImage("/7s_enyHealthBar.png");

            soldierImage = Image.createImage("/Soldier.png");
            filterImage = Image.createImage("/filter_red.png");

            fireImage = Image.createImage("/fire.png");
            Image.createImage("/star.png");
            starImage = Image.createImage("/star1.png");

            Image.createImage("/7s_playerMov.png");
            Image.createImage("/7s_playerMov_dot.png");

            transImage = Image.createImage("/trans6.png");

        } catch (Exception e) {
            System.out.println("images loading " + e);
        }

        // In M3G, disabling colour clearing makes graphics3D.clear keep whatever 2D pixels are
        // already in the target, which lets render3D's scrolling background show through. Levels
        // 3, 5, 6 and 7 turn clearing back on.
        background.setColorClearEnable(false);

        MainCanvas.keysEnabled = true;
        MainCanvas.keyMode = 2;

    }

    /**
     * Creates the director on first use and keeps it across later calls; onPaint sets it to null
     * on exit to the menu, so the next init makes a new one. setLevel receives the stage from
     * before buildLevel replaces it, which is null on the first call.
     */
    public final void init() {
        if (director == null) {
            director = new CutsceneDirector();
        }

        director.setLevel(stage);
        // Clearing this lets update, onKey and render3D process the level again, since each of
        // them skips its work while the map is entered.
        ui.enteredMap = false;
        buildLevel();
    }

    /**
     * Retextures the player and attaches copies of cached meshes to the player's subnodes 5 and 3.
     * It needs player to be set already. The two try blocks are independent, so a texture failure
     * does not stop the meshes from being attached.
     */
    private void loadModels() {
        try {

            // The casts assume player.node is a Group whose child 0 is a Mesh whose first
            // appearance has a texture; the new RGB Image2D replaces that texture's image.
            Image2D texture = new Image2D(Image2D.RGB, Image.createImage("/AlexiaTxt.png"));
            Group meshGroup = (Group) player.node;
            Mesh animatedMesh = (Mesh) meshGroup.getChild(0);
            animatedMesh.getAppearance(0).getTexture(0).setImage(texture);
        } catch (Exception e) {
            System.out.println("AlexiaH texture load     " + e);
        }

        try {

            MatrixNode baseMesh;

            // Node 12 is wrapped and then removed from the cache. Alpha blending is set on it
            // before duplicate, and because an M3G duplicate shares the appearance, the attached
            // copy also blends.
            baseMesh = new MatrixNode(NodeCache.getNode(12));
            NodeCache.removeNode(12);
            ((Mesh) baseMesh.node).getAppearance(0).getCompositingMode().setBlending(CompositingMode.ALPHA);
            ((Group) player.node.find(5)).addChild(
                    (Mesh) ((Mesh) baseMesh.node).duplicate());

            // Node 2 stays in the cache and serves as a template for up to two copies. Its
            // orientation and translation are set just before each duplicate, so each copy keeps
            // the transform it had when it was copied.
            baseMesh = new MatrixNode(NodeCache.getNode(2));

            if (needsSecondMesh) {
                // The child-count guard stops copies from piling up on node 5 if loadModels runs
                // again: a third child is added only while the group has at most two.
                if (((Group) player.node.find(5)).getChildCount() <= 2) {
                    ((Mesh) baseMesh.node).setOrientation(-90.0f, 1, 0, 0);
                    ((Mesh) baseMesh.node).setTranslation(0.3f, 0.0f, -0.3f);

                    ((Group) player.node.find(5)).addChild(
                            (Mesh) ((Mesh) baseMesh.node).duplicate());
                    // Cleared only after the copy has been attached, so a request made when node 5
                    // already has more than two children stays pending.
                    needsSecondMesh = false;
                }
            }
            // Node 3 gets its copy only while it has at most two children. The early return skips
            // the last attachment, for example on a repeated call after a third child was already
            // added.
            if (((Group) player.node.find(3)).getChildCount() > 2) {
                return;
            }
            ((Mesh) baseMesh.node).setOrientation(26.5f, 0.0f, 0.0f, 1.0f);
            ((Mesh) baseMesh.node).setTranslation(-0.5f, 0.5f, 0.3f);
            ((Group) player.node.find(3)).addChild(
                    (Mesh) ((Mesh) baseMesh.node).duplicate());

        } catch (Exception e1) {
            System.out.println("Exception  swe " + e1);
        }
    }

    /**
     * For the current level, sets the 3D clear colour and clear mode, loads the background image,
     * creates the player or vehicle, environment node and stage, restarts the stage, prepares the
     * director scene and sets phase. The code after the switch runs for every level.
     */
    public final void buildLevel() {

        switch (level) {
            case 1:
                // The clear colours are 0xRRGGBB values used by graphics3D.clear in render3D.
                background.setColor(0x5499E5);

                try {
                    // A load failure is swallowed, and levelBackground keeps whatever it held
                    // before.
                    levelBackground = Image.createImage("/L1.png");
                } catch (Exception e) {
                }

                commonReloaded = false;

                // Only level 1 always builds a new player and reattaches meshes; the later walking
                // levels reuse an existing player.
                player = new PlayerCharacter(NodeCache.getNode(1));

                loadModels();

                // Node 22 is dropped from the cache after wrapping, while level 2 keeps node 26
                // cached.
                model = new MatrixNode(NodeCache.getNode(22));
                NodeCache.removeNode(22);

                model.setPosition(0.0f, 0.0f, 0.0f);

                stage = new MazeScene(player, (byte) 3);
                stage.restart();
                // Scene 3 pairs with phase 1, so update drives this cutscene through updateCamera.
                director.setUpScene(3);
                phase = 1;

                break;

            case 2:
                background.setColor(0x5999E5);

                try {
                    levelBackground = Image.createImage("/L2.png");
                } catch (Exception e) {
                }
                commonReloaded = false;
                // Reusing a player that already exists keeps its texture and attached meshes
                // without running loadModels again.
                if (player == null) {

                    player = new PlayerCharacter(NodeCache.getNode(1));
                    loadModels();
                }

                model = new MatrixNode(NodeCache.getNode(26));

                model.setPosition(0.0f, 0.0f, 0.0f);

                stage = new LevelTwoScene(player, (byte) 3);
                stage.restart();

                director.setUpScene(4);

                phase = 2;
                levelStarted = true;

                break;

            // The vehicle level sets player to null, so render3D skips the model and player. It
            // loads no background image, sets no phase and gives the director no scene;
            // cameraLocked makes onPaint show dialogue and lets the advance inputs work.
            case 3:
                background.setColorClearEnable(true);

                commonReloaded = false;

                background.setColor(0x5CA3E0);
                levelStarted = true;
                director.cameraLocked = true;

                player = null;
                // Levels 3 and 5 both build their vehicle from cache node 34.
                vehicle = new PlayerVehicle(NodeCache.getNode(34));

                stage = new RunScene(vehicle);
                stage.restart();

                break;

            case 4:
                background.setColor(0x5999E5);
                background.setColorClearEnable(false);

                try {
                    levelBackground = Image.createImage("/L4.png");
                } catch (Exception e) {
                    System.out.println("Couldnt load              " + e);
                }

                // When commonReloaded is true the flag is consumed instead, and no second mesh is
                // requested.
                if (!commonReloaded) {
                    needsSecondMesh = true;
                } else {
                    commonReloaded = false;
                }

                // Clearing the vehicle here and in level 6 makes render3D skip it from now on.
                vehicle = null;
                if (player == null) {

                    player = new PlayerCharacter(NodeCache.getNode(1));
                    loadModels();

                }

                model = new MatrixNode(NodeCache.getNode(46));
                // Unlike the other levels, this environment is placed 90 units along z.
                model.setPosition(0.0f, 0.0f, 90.0f);

                stage = new LevelScene(player, (byte) 3);
                stage.restart();
                director.setUpScene(6);

                phase = 4;
                levelStarted = true;

                break;

            // The director is stopped, so update goes straight to stage.update; phase 10 has no
            // director case.
            case 5:

                player = null;

                commonReloaded = false;
                background.setColorClearEnable(true);
                background.setColor(0x313445);
                vehicle = new PlayerVehicle(NodeCache.getNode(34));

                stage = new ChaseLevel(vehicle);
                stage.restart();

                director.running = false;
                phase = 10;
                levelStarted = true;

                break;

            // No background image is loaded and colour clearing is on, so the clear colour set
            // below fills the screen behind the 3D scene.
            case 6:

                background.setColorClearEnable(true);

                if (!commonReloaded) {
                    needsSecondMesh = true;
                } else {
                    commonReloaded = false;
                }

                vehicle = null;
                if (player == null) {

                    player = new PlayerCharacter(NodeCache.getNode(1));
                    loadModels();

                }

                model = new MatrixNode(NodeCache.getNode(53));
                model.setPosition(0.0f, 0.0f, 0.0f);
                background.setColor(0x535D6A);

                stage = new BridgeLevel(player, (byte) 3);
                stage.restart();
                // Scene 16 pairs with phase 16, which update runs through updateSequence;
                // globalTime is reset so that sequence starts from zero.
                director.setUpScene(16);

                phase = 16;

                CutsceneDirector.globalTime = 0;
                levelStarted = true;
                break;

            // Level 7 gives the director no scene and sets phase 10, so no director update case
            // applies to it.
            case 7:

                background.setColor(0xEB951C);
                background.setColorClearEnable(true);

                commonReloaded = false;
                if (player == null) {

                    player = new PlayerCharacter(NodeCache.getNode(1));
                    loadModels();

                }

                model = new MatrixNode(NodeCache.getNode(55));
                model.setPosition(0.0f, 0.0f, 0.0f);

                stage = new LevelScreen(player, (byte) 3);
                stage.restart();

                phase = 10;
                levelStarted = true;

                break;
        }

        // Starts the music again when the saved sound state asks for it but nothing is playing,
        // which happens after a level build.
        if (!MainCanvas.soundOn && ui.soundState == 1) {
            MainCanvas.soundOn = true;
            MainCanvas.music.load();
            MainCanvas.music.start();
            ui.soundState = 1;
        }

        // After the game has been completed, the opening cutscene is skipped: the stage starts
        // active with the director stopped and both bars full.
        if (ui.gameCompleted == 1) {
            stage.active = true;
            director.running = false;
            playerHealth = 59;
            power = 59;
        }
        // Asks for a garbage collection after the old player, stage and model references have been
        // replaced.
        System.gc();

    }

    /**
     * Marks a hover target from the drag position, acts on taps in fixed screen regions, lets ui
     * handle the pointer, and then steps either the director or the stage.
     */
    public final void update() {

        // hoverTarget is only set while it is 0, so the first matching region wins. With a 240×320
        // screen, target 1 is x 1 to 39 and y 261 to 319, because the bounds are strict.
        if ((MainCanvas.dragX > 0) && (MainCanvas.dragX < 40) && (MainCanvas.dragY > (MainCanvas.height - 60))
                && (MainCanvas.dragY < MainCanvas.height) && (MainCanvas.hoverTarget == 0)) {

            MainCanvas.hoverTarget = 1;
        }

        // Target 2 is the bottom-right strip, 55 pixels wide and 60 pixels high, with strict
        // bounds.
        if ((MainCanvas.dragX > (MainCanvas.width - 55)) && (MainCanvas.dragX < (MainCanvas.width))
                && (MainCanvas.dragY > (MainCanvas.height - 60)) && (MainCanvas.dragY < (MainCanvas.height))
                && (MainCanvas.hoverTarget == 0)) {
            MainCanvas.hoverTarget = 2;
        }

        if (ui.controlsShown
                && (MainCanvas.dragX >= ((MainCanvas.width >> 1) - (font.measureLine(53) >> 1)))
                && (MainCanvas.dragX <= ((MainCanvas.width >> 1) + (font.measureLine(53) >> 1)))
                && (MainCanvas.dragY >= ((MainCanvas.height >> 1) - 50))
                && (MainCanvas.dragY <= ((MainCanvas.height >> 1) + 50))
                && (MainCanvas.hoverTarget == 0)) {
            MainCanvas.hoverTarget = 3;
        }

        // Taps are handled only when nothing is loading and the map is not entered.
        if (!MainCanvas.loading && !ui.enteredMap) {

            if (!MainCanvas.loading && !ui.enteredMap) {

                if (ui.controlsShown) {
                    // The tap box here is ±25 pixels, narrower than the ±50 hover box. A hit
                    // dismisses the controls screen and starts the cutscene with the stage held
                    // inactive.
                    if ((MainCanvas.pointerX >= ((MainCanvas.width >> 1) - (font.measureLine(53) >> 1)))
                            && (MainCanvas.pointerX <= ((MainCanvas.width >> 1) + (font.measureLine(53) >> 1)))
                            && (MainCanvas.pointerY >= ((MainCanvas.height >> 1) - 25))
                            && (MainCanvas.pointerY <= ((MainCanvas.height >> 1) + 25))) {

                        levelStarted = true;
                        ui.controlsShown = false;
                        stage.active = false;
                        ui.needsInit = true;
                        ui.cutsceneStarted = true;

                        if (ui.assetState == 0) {
                            ui.assetState = 1;
                        }

                        if (MainCanvas.hoverTarget > 0) {
                            MainCanvas.hoverTarget = 0;
                        }

                        // Stage assets are loaded only once, while ui.portraits is still null.
                        if (ui.portraits == null) {
                            ui.loadStageAssets();
                        }
                    }
                    // Clearing the pointer to -1, hit or miss, fails every later region test in
                    // this call, because each one needs pointerX of at least 0. A tap on the
                    // controls screen therefore cannot also trigger pause, retry or dialogue.
                    MainCanvas.pointerX = -1;
                    MainCanvas.pointerY = -1;
                }

                // Bottom-right 50×50 pause button. The menu opens only while the stage is active,
                // with no controls screen, no game over, no open menu and exitCode 0; the music
                // stops and the stage is frozen.
                if ((MainCanvas.pointerX >= (MainCanvas.width - 50)) && (MainCanvas.pointerX <= MainCanvas.width)
                        && (MainCanvas.pointerY >= (MainCanvas.height - 50))
                        && (MainCanvas.pointerY <= (MainCanvas.height))) {

                    if ((stage.active) && !ui.controlsShown && !gameOver
                            && ((MainCanvas.pointerX >= (MainCanvas.width - 50))
                            && (MainCanvas.pointerX <= (MainCanvas.width))
                            && (MainCanvas.pointerY >= (MainCanvas.height - 50))
                            && (MainCanvas.pointerY <= (MainCanvas.height)))) {

                        if ((!ui.inMenu) && (ui.exitCode == 0)) {
                            ui.inMenu = true;
                            MainCanvas.music.stop();
                            stage.active = false;
                            MainCanvas.pointerX = -1;
                            MainCanvas.pointerY = -1;

                            if (MainCanvas.hoverTarget > 0) {
                                MainCanvas.hoverTarget = 0;
                            }

                            MainCanvas.rightReleased = false;
                        }

                        // exitCode is reset to 0 on any tap that reaches this point, even when the
                        // menu was not opened.
                        ui.exitCode = 0;

                    }
                }
                if ((MainCanvas.pointerX >= (MainCanvas.width - font.measureColorLine(37)))
                        && (MainCanvas.pointerX <= (MainCanvas.width))
                        && (MainCanvas.pointerY >= (MainCanvas.height - 50))
                        && (MainCanvas.pointerY <= (MainCanvas.height))) {

                    if (!stage.active && !ui.controlsShown && ui.touchActive
                            && gameOver && (ui.bannerX >= ((MainCanvas.width >> 1) - 83))) {
                        gameOver = false;
                        ui.submenuOpen = false;
                        ActorController.cameraState = 0;
                        stage.active = true;
                        stage.restart();

                        ActorController.controlsEnabled = true;

                        ui.gameOverSwad = null;

                        ui.bannerStep = 0;
                        ui.bannerX = -170;
                        ui.gameOverImage = null;

                        ui.assetState = 0;

                        if (MainCanvas.hoverTarget > 0) {
                            MainCanvas.hoverTarget = 0;
                        }

                        MainCanvas.rightReleased = false;

                        MainCanvas.pointerX = -1;
                        MainCanvas.pointerY = -1;
                    }
                }

                // The bottom-left 80×80 box advances the dialogue after a left release while the
                // stage is inactive and the camera is locked, but only on ui.lastPage. In level 6
                // it advances only when dialogueText has reached dialogueEnd, and that step also
                // unlocks the camera.
                if ((MainCanvas.pointerX >= 0) && (MainCanvas.pointerX <= 80)
                        && (MainCanvas.pointerY >= (MainCanvas.height - 80))
                        && (MainCanvas.pointerY <= MainCanvas.height)) {
                    if (MainCanvas.leftReleased && !stage.active && director.cameraLocked) {
                        if (ui.lastPage) {
                            if (level != 6) {
                                director.phase++;
                            } else if (ui.dialogueText == ui.dialogueEnd) {
                                director.phase++;
                                director.cameraLocked = false;
                            }

                            if (dialogueStep < 5) {
                                dialogueStep++;
                            }
                        }
                    }
                }

            }
        }

        // Pointer handling in ui runs every frame, even while loading or on the map.
        ui.handlePointer();

        if (!ui.controlsShown) {

            if (director.running) {

                // Caps frameDelta at 100 before any director update reads it, so a long frame
                // feeds the director at most 100.
                if (frameDelta > 100) {
                    frameDelta = 100;
                }

                // Phases 1 to 4 advance their camera, actor, dolly or path only after the cutscene
                // has started, but update the figures every frame. Phase 16 runs only
                // updateSequence, and any other phase does nothing while the director runs.
                switch (phase) {
                    case 1:
                        if (ui.cutsceneStarted) {
                            director.updateCamera();
                        }
                        director.updateFigures();
                        break;
                    case 2:
                        if (ui.cutsceneStarted) {
                            director.updateActor();
                        }
                        director.updateFigures();
                        break;

                    case 3:
                        if (ui.cutsceneStarted) {
                            director.updateDolly();
                        }
                        director.updateFigures();
                        break;

                    case 4:
                        if (ui.cutsceneStarted) {
                            director.updatePath();
                        }
                        director.updateFigures();
                        break;

                    case 16:
                        director.updateSequence();
                        break;
                }
            } else {
                // The stage steps only once the director has stopped, and only when no menu,
                // loading or map is active.
                if (!ui.inMenu && !MainCanvas.loading && !ui.enteredMap) {
                    stage.update();
                }
            }
        } else if (!ui.inMenu && !MainCanvas.loading && !ui.enteredMap) {
            // While the controls screen is up, the stage keeps stepping only after the level has
            // started.
            if (levelStarted) {
                stage.update();
            }
        }

    }

    /**
     * ui sees every key first, except while loading. Game keys are then handled, and every key
     * also reaches stage.handleKey before pressedKeys is cleared.
     */
    public final void onKey(int key) {
        if (!MainCanvas.loading) {
            ui.handleKey(key);
        }

        if (!MainCanvas.loading && !ui.enteredMap) {

            switch (key) {

                case -5:
                case Canvas.KEY_NUM5:

                    if (ui.controlsShown) {

                        levelStarted = true;
                        ui.controlsShown = false;
                        stage.active = false;
                        ui.needsInit = true;
                        ui.cutsceneStarted = true;

                        // Unlike the tap path, assetState becomes 1 only together with loading the
                        // assets while portraits is null.
                        if (ui.assetState == 0) {
                            if (ui.portraits == null) {
                                ui.assetState = 1;
                                ui.loadStageAssets();
                            }
                        }
                    }
                    break;
                // The same keys pause while the stage is active and retry after a game over,
                // following the bottom-right tap logic.
                case -7:
                case -22:

                    if ((stage.active) && !ui.controlsShown) {
                        if (!gameOver) {
                            if (!ui.inMenu && (ui.exitCode == 0)) {
                                ui.inMenu = true;
                                stage.active = false;

                            }

                            ui.exitCode = 0;
                        }

                    } else {
                        if (gameOver && (ui.bannerX >= ((MainCanvas.width >> 1) - 83))) {
                            gameOver = false;
                            ui.submenuOpen = false;
                            ActorController.cameraState = 0;
                            stage.active = true;
                            stage.restart();
                            ActorController.controlsEnabled = true;
                            ui.gameOverSwad = null;

                            ui.bannerStep = 0;
                            ui.bannerX = -170;
                            ui.gameOverImage = null;

                            ui.assetState = 0;
                        }

                    }
                    break;

                // Advances the dialogue by the same rules as the bottom-left tap, but without
                // checking for a left release.
                case -21:
                case -6:

                    if (!stage.active && director.cameraLocked) {

                        if (ui.lastPage) {
                            if (level != 6) {
                                director.phase++;
                            } else if (ui.dialogueText == ui.dialogueEnd) {
                                director.phase++;
                                director.cameraLocked = false;
                            }

                            if (dialogueStep < 5) {
                                dialogueStep++;
                            }
                        }

                    }

                    break;
            }

            stage.handleKey(key);
            MainCanvas.pressedKeys = 0;
        }
    }

    /**
     * Draws the 3D pass; it is skipped while loading, on the map or on the controls screen.
     */
    public final void render3D() {
        if (!MainCanvas.loading && !ui.enteredMap && !ui.controlsShown) {

            // Scrolls the level background horizontally with the camera angle.
            if ((level == 1) || (level == 2) || (level == 4)) {

                float planeRef = camera.getElement(2);
                float depthRef = camera.getElement(10);
                // The two camera elements are turned into an angle in degrees by ArcSineTable.
                float arcAngle = ArcSineTable.angleFromSine(planeRef, depthRef);

                // Adding 360 and taking % 360 maps angles from -360 up into 0 to 360, and one full
                // turn spans four screen widths. Example: -45 becomes 315, and on a 240-pixel
                // screen that is 315 × 240 / 90 = 840.
                int horizonOffset = (int) ((arcAngle + 360.0f) % 360.0f * MainCanvas.width / 90.0f);

                Graphics imgGr = screenGraphics;

                // Continuing the example with a 480-pixel-wide image: bgX = 840 % 480 = 360.
                int bgX = horizonOffset % levelBackground.getWidth();

                imgGr.setClip(0, 0, MainCanvas.width, MainCanvas.height);
                // This first copy, drawn one image width left of bgX, covers the gap left of bgX
                // (-120 to 360 in the example). The loop then tiles rightward until the screen is
                // full; in the example it draws nothing, since 360 is already past 240.
                imgGr.drawImage(levelBackground, (bgX - levelBackground.getWidth()), 0, Graphics.TOP | Graphics.LEFT);
                while (bgX < MainCanvas.width) {
                    imgGr.drawImage(levelBackground, bgX, 0, Graphics.TOP | Graphics.LEFT);
                    bgX += levelBackground.getWidth();
                }

                imgGr.setClip(0, 0, MainCanvas.width, MainCanvas.height);

            }

            // Records how far rendering got, so the printed exception shows which step failed.
            int renderStep = 0;

            // releaseTarget sits after the catch, so the target is released even when a render
            // call throws an Exception.
            graphics3D.bindTarget(screenGraphics);
            graphics3D.clear(background);

            try {

                renderStep = 1;
                // The vehicle levels 3 and 5 draw neither the environment model nor the player.
                if (!ui.controlsShown && (level != 3) && (level != 5)
                        && (player != null)) {
                    renderStep = 2;
                    model.render();
                    player.render();

                }

                renderStep = 3;

                stage.render();

                // In level 3 the vehicle is drawn only when it is non-null; in level 5 it is drawn
                // unconditionally.
                if (!ui.controlsShown && (((vehicle != null) && (level == 3)) || (level == 5))) {
                    vehicle.render();
                }

            } catch (Exception e) {
                System.out.println(e + "   " + renderStep);

            }

            graphics3D.releaseTarget();

        }

    }

    /**
     * Draws the 2D overlay after render3D. An inactive stage shows the level end, dialogue, game
     * over or pause menu; an active stage shows the HUD, filters, touch highlights and the stage
     * HUD. Then it handles the level-advance, exit and map transitions.
     */
    public final void onPaint() {

        if (!stage.active) {

            if (!ui.inMenu) {

                if (!gameOver) {

                    // The three arguments to drawLevelEnd are fixed per level; level 7 has no
                    // branch, so nothing is drawn for it here.
                    if (ui.levelWon) {

                        if (level == 1) {
                            ui.drawLevelEnd(84, 89, 6);
                        } else if (level == 2) {
                            ui.drawLevelEnd(92, 94, 12);
                        } else if (level == 3) {
                            ui.drawLevelEnd(97, 98, 15);
                        } else if (level == 4) {
                            ui.drawLevelEnd(101, 104, 17);
                        } else if (level == 5) {
                            ui.drawLevelEnd(107, 108, 21);
                        } else if (level == 6) {
                            ui.drawLevelEnd(84, 80, 6);
                        }
                    } else {

                        if (director.cameraLocked) {

                            if (level == 1) {

                                // Level 1 passes false to drawDialogue until the first advance
                                // raises dialogueStep above 1.
                                if (dialogueStep == 1) {
                                    ui.drawDialogue(77, 83, 0, false);
                                } else {
                                    ui.drawDialogue(77, 83, 0, true);
                                }
                            }

                            if (level == 2) {
                                ui.drawDialogue(90, 91, 11, true);
                            } else if (level == 3) {
                                ui.drawDialogue(95, 95, 14, true);
                            } else if (level == 4) {
                                ui.drawDialogue(99, 99, 16, true);
                            } else if (level == 5) {
                                ui.drawDialogue(105, 105, 20, true);
                            } else if (level == 6) {
                                ui.drawDialogue(109, 112, 22, true);
                            } else if (level == 7) {
                                // Level 7 dialogue depends on ActorController.cameraState: 1, 22
                                // to 28, and 29 or more each select different text, and any other
                                // value draws none.
                                if (ActorController.cameraState == 1) {
                                    ui.drawDialogue(113, 113, 25, true);
                                } else if ((ActorController.cameraState >= 22) && (ActorController.cameraState <= 28)) {
                                    ui.drawDialogue(115, 119, 26, true);
                                } else if (ActorController.cameraState >= 29) {
                                    ui.drawDialogue(121, 123, 31, true);
                                }
                            }

                            if ((level < 7) && (level != 3) && (level != 5)) {
                                screenGraphics.setColor(0xFFEA48);
                                screenGraphics.drawRoundRect(-2,
                                        (MainCanvas.height) - 22 - 2, font.measureColorLine(36) + 6, 20, 20, 20);
                                screenGraphics.setColor(0xC00C08);
                                screenGraphics.fillRoundRect(0,
                                        (MainCanvas.height) - 22 - 2 + 1, font.measureColorLine(36) + 4, 19, 20, 20);
                                font.drawColorLine(36, 2,
                                        MainCanvas.height - 22);

                            }
                        }

                        if ((level < 7) && (level != 3) && (level != 5)) {

                            screenGraphics.setColor(0xFFEA48);

                            screenGraphics.drawRoundRect(MainCanvas.width - font.measureColorLine(14) - 8 - 4,
                                    (MainCanvas.height) - 22 - 2, font.measureColorLine(14) + 6, 20, 20, 20);

                            screenGraphics.setColor(0xC00C08);
                            screenGraphics.fillRoundRect(MainCanvas.width - font.measureColorLine(14) - 8 - 3 + 1,
                                    (MainCanvas.height) - 22 - 2 + 1, font.measureColorLine(14) + 4, 19, 20, 20);

                            font.drawColorLine(14, MainCanvas.width - font.measureLine(14) - 8 - 2,
                                    MainCanvas.height - 22);

                        }

                    }
                } else {
                    ui.drawGameOver();
                }
            } else {
                // Pause menu placed at half the screen height minus 85.
                ui.drawPauseMenu((MainCanvas.height >> 1) - 68 - 17, 5);
            }
        } else {

            if (ui.controlsShown) {

                // The panel's vertical size grows with screen height: height / 37 + 4, which is 12
                // on a 320-pixel screen.
                GameScreen.drawPanel(
                        ui.barCenter, ui.barLeft, ui.barRight,
                        0, (MainCanvas.height / 37) + 4);

            }

            // Both values are clamped before they are used as the widths of the bar regions drawn
            // below.
            if (playerHealth <= 0) {
                playerHealth = 0;
            }

            if (power >= 59) {
                power = 59;
            }

            // A red frame flashes when the player's attack is locked and freezeFlag is set.
            // Screens wider than 230 pixels get the four 120×162 corners flush; narrower screens
            // push each corner 20 pixels off-screen.
            if ((player != null) && player.attackLocked) {
                if (ActorController.freezeFlag) {
                    if (MainCanvas.width > 230) {
                        screenGraphics.drawRegion(filterImage, 0,
                                0, 120, 162, Sprite.TRANS_NONE, 0, 0, 0);
                        screenGraphics.drawRegion(filterImage, 0,
                                0, 120, 162, Sprite.TRANS_MIRROR, MainCanvas.width - 120, 0, 0);
                        screenGraphics.drawRegion(filterImage, 0,
                                0, 120, 162, Sprite.TRANS_MIRROR_ROT180, 0, MainCanvas.height - 162, 0);
                        screenGraphics.drawRegion(filterImage, 0,
                                0, 120, 162, Sprite.TRANS_ROT180, MainCanvas.width - 120, MainCanvas.height - 162, 0);
                    } else {
                        screenGraphics.drawRegion(filterImage, 0,
                                0, 120, 162, Sprite.TRANS_NONE, -20, -20, 0);
                        screenGraphics.drawRegion(filterImage, 0,
                                0, 120, 162, Sprite.TRANS_MIRROR, MainCanvas.width - 100, -20, 0);
                        screenGraphics.drawRegion(filterImage, 0,
                                0, 120, 162, Sprite.TRANS_MIRROR_ROT180, -20, MainCanvas.height -
                                162 + 20, 0);
                        screenGraphics.drawRegion(filterImage, 0,
                                0, 120, 162, Sprite.TRANS_ROT180, MainCanvas.width - 100, MainCanvas.height
                                - 162 + 20, 0);
                    }

                }
            }

            // The vehicle levels draw the same corner frame under drawFilter instead of the player
            // test.
            if (((level == 3) || (level == 5)) && drawFilter) {
                if (MainCanvas.width > 230) {
                    screenGraphics.drawRegion(filterImage, 0,
                            0, 120, 162, Sprite.TRANS_NONE, 0, 0, 0);
                    screenGraphics.drawRegion(filterImage, 0,
                            0, 120, 162, Sprite.TRANS_MIRROR, MainCanvas.width - 120, 0, 0);
                    screenGraphics.drawRegion(filterImage, 0,
                            0, 120, 162, Sprite.TRANS_MIRROR_ROT180, 0, MainCanvas.height - 162, 0);
                    screenGraphics.drawRegion(filterImage, 0,
                            0, 120, 162, Sprite.TRANS_ROT180, MainCanvas.width - 120, MainCanvas.height - 162, 0);
                } else {
                    screenGraphics.drawRegion(filterImage, 0,
                            0, 120, 162, Sprite.TRANS_NONE, -20, -20, 0);
                    screenGraphics.drawRegion(filterImage, 0,
                            0, 120, 162, Sprite.TRANS_MIRROR, MainCanvas.width - 100, -20, 0);
                    screenGraphics.drawRegion(filterImage, 0,
                            0, 120, 162, Sprite.TRANS_MIRROR_ROT180, -20, MainCanvas.height -
                            162 + 20, 0);
                    screenGraphics.drawRegion(filterImage, 0,
                            0, 120, 162, Sprite.TRANS_ROT180, MainCanvas.width - 100, MainCanvas.height
                            - 162 + 20, 0);
                }

            }

            // The HUD is drawn only after the stage sets doneFlag. Screens wider than 230 pixels
            // get a layout offset a few pixels further in than narrower ones.
            if (stage.doneFlag) {

                if (MainCanvas.width > 230) {

                    screenGraphics.drawImage(hudUpBarImage, 5, 5, Graphics.TOP | Graphics.LEFT);
                    // Each bar's region width is its value: power 30 draws the left 30 of 59
                    // pixels.
                    screenGraphics.drawRegion(playerHealthBarImage,
                            0, 0, playerHealth, 6, Sprite.TRANS_NONE, 30, 8, Graphics.TOP | Graphics.LEFT);

                    screenGraphics.drawRegion(powerBarImage,
                            0, 0, power, 6, Sprite.TRANS_NONE, 30, 8 + 8, Graphics.TOP | Graphics.LEFT);

                    if (!stage.moveFlag) {

                        screenGraphics.setColor(0xEECC57);
                        screenGraphics.drawRect(MainCanvas.width - 51, 9, 49, 17);

                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(MainCanvas.width - 50, 10, 48, 16);

                        screenGraphics.drawImage(soldierImage, MainCanvas.width - 52 - 31, 2, Graphics.TOP | Graphics.LEFT);
                        font.drawNumber(stage.defeatedCount,
                                MainCanvas.width - 24 - 7, 10);
                        font.drawColorLine(26,
                                MainCanvas.width - 24 - 7, 10);
                        font.drawNumber(stage.breakFlag,
                                MainCanvas.width - 4, 10);
                    }

                } else {

                    screenGraphics.drawImage(hudUpBarImage, 1, 1, Graphics.TOP | Graphics.LEFT);

                    screenGraphics.drawRegion(playerHealthBarImage,
                            0, 0, playerHealth, 6, Sprite.TRANS_NONE, 26, 4, Graphics.TOP | Graphics.LEFT);

                    screenGraphics.drawRegion(powerBarImage,
                            0, 0, power, 6, Sprite.TRANS_NONE, 26, 4 + 8, Graphics.TOP | Graphics.LEFT);

                    if (!stage.moveFlag) {

                        screenGraphics.setColor(0xFF0000);
                        screenGraphics.drawRect(MainCanvas.width - 51, 1, 49, 17);

                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(MainCanvas.width - 50, 2, 48, 16);

                        screenGraphics.drawImage(soldierImage, MainCanvas.width - 31, 2 + 16, Graphics.TOP | Graphics.LEFT);
                        font.drawNumber(stage.defeatedCount,
                                MainCanvas.width - 24 - 7, 2);
                        font.drawColorLine(26,
                                MainCanvas.width - 24 - 7, 2);
                        font.drawNumber(stage.breakFlag,
                                MainCanvas.width - 4, 2);

                    }
                }

                if (stage.doneFlag) {

                    // While the pointer is held, a yellow line joins the drag start to the current
                    // drag point, with a ringed red dot at each end.
                    if ((MainCanvas.pointerHeld != 0) && !ui.controlsShown) {
                        screenGraphics.setColor(0xFFFF00);
                        screenGraphics.drawLine(MainCanvas.dragStartX, MainCanvas.dragStartY,
                                MainCanvas.dragX, MainCanvas.dragY);

                        screenGraphics.setColor(0xFFEA48);

                        screenGraphics.drawArc(MainCanvas.dragStartX - 6, MainCanvas.dragStartY - 6, 11, 11, 0, 360);

                        screenGraphics.drawArc(MainCanvas.dragX - 6, MainCanvas.dragY - 6, 11, 11, 0, 360);

                        screenGraphics.setColor(0xC00C08);
                        screenGraphics.fillArc(MainCanvas.dragStartX - 5, MainCanvas.dragStartY - 5, 10, 10, 0, 360);

                        screenGraphics.fillArc(MainCanvas.dragX - 5, MainCanvas.dragY - 5, 10, 10, 0, 360);

                    }

                    // The fire image sits at three quarters of the width plus 25. The star appears
                    // only in walking levels at full power, matching the touch highlights drawn
                    // below.
                    screenGraphics.drawImage(fireImage, MainCanvas.width - (MainCanvas.width >> 2) + 25,
                            (MainCanvas.height >> 1) - 10 - 10, Graphics.TOP | Graphics.LEFT);

                    if ((level != 3) && (level != 5) && (power == 59)) {

                        screenGraphics.drawImage(starImage, 20,
                                (MainCanvas.height >> 1) - 10 - 10, Graphics.TOP | Graphics.LEFT);

                    }

                }

                // The menu icon fills the bottom-right 23×24 corner, inside update's 50×50 pause
                // tap area.
                screenGraphics.drawImage(hudInnerMenuImage, MainCanvas.width - 23,
                        MainCanvas.height - 24, Graphics.TOP | Graphics.LEFT);

            }

            if (ui.controlsShown) {

                ui.drawControls();

            }

            if (ui.touchActive) {

                // Shows transImage over the fire button while the pointer lies within 15 pixels of
                // its area.
                if ((MainCanvas.pointerX >= (MainCanvas.width - 40 - 15))
                        && (MainCanvas.pointerX <= (MainCanvas.width - 40 + 52))
                        && (MainCanvas.pointerY >= (MainCanvas.height - (MainCanvas.height >> 1) - 10 - 15))
                        && (MainCanvas.pointerY <= (MainCanvas.height - (MainCanvas.height >> 1) - 10 + 40 + 15))) {
                    screenGraphics.drawImage(transImage, MainCanvas.width - (MainCanvas.width >> 2) + 25,
                            (MainCanvas.height >> 1) - 10 - 9, Graphics.TOP | Graphics.LEFT);
                }

                // The star's highlight follows the same conditions as the star itself.
                if ((level != 3) && (level != 5) && (power == 59)) {
                    if ((MainCanvas.pointerX >= (10)) && (MainCanvas.pointerX <= (72))
                            && (MainCanvas.pointerY >= ((MainCanvas.height >> 1) - 10 - 15))
                            && (MainCanvas.pointerY <= ((MainCanvas.height >> 1) - 10 + 40 + 15))) {

                        screenGraphics.drawImage(transImage, 20 + 25,
                                (MainCanvas.height >> 1) - 10 - 9, Graphics.TOP | Graphics.LEFT);

                    }

                }

                if ((MainCanvas.pointerX >= (MainCanvas.width - 50)) && (MainCanvas.pointerX <= (MainCanvas.width))
                        && (MainCanvas.pointerY >= (MainCanvas.height - 50))
                        && (MainCanvas.pointerY <= (MainCanvas.height))) {
                    // Highlights the pause button while the pointer is inside its 50×50 tap area.
                    screenGraphics.drawImage(ui.highlightImage, MainCanvas.width - 50, MainCanvas.height - 30,
                            Graphics.TOP | Graphics.LEFT);
                }

            }

            if (levelStarted) {
                stage.drawHud();
            }

        }

        // Switches to screen 2 once per level advance and clears the flag so the switch is not
        // repeated.
        if (ui.levelAdvanced) {
            MainCanvas.setScreen(2);
            ui.levelAdvanced = false;
        }

        // Exit to the menu: the scene is released, NodeCache reloads stages -1 and then 0, and
        // director is cleared so the next init builds a new one. ui is reset to show the controls
        // screen again next time.
        if (ui.exitCode == 2) {

            MainCanvas.scene.release();

            NodeCache.loadStage(-1);
            NodeCache.loadStage(0);

            director = null;

            ui.controlsShown = true;
            ui.submenuOpen = false;
            ui.menuIndex = 0;
            ui.inMenu = false;

            MainCanvas.scene = null;

            MenuScreen.phase = 0;
            MainCanvas.setScreen(2);
        }

        // When the map is entered, the stage is released once; clearing spawnFlag stops later
        // frames from releasing it again.
        if (ui.enteredMap && stage.spawnFlag) {

            stage.release();
            stage.spawnFlag = false;
        }

    }

    /**
     * For each level, one event id switches MainCanvas.musicTrack to 2, even while sound is off.
     * If music is playing, the player is then released and loaded again.
     */
    public static void handleEvent(int event) {

        switch (level) {
            case 1:

                if (event == 3) {
                    MainCanvas.musicTrack = 2;
                }

                break;

            case 2:
                if (event == 12) {
                    MainCanvas.musicTrack = 2;
                }

                break;

            case 3:
                if (event == 12) {
                    MainCanvas.musicTrack = 2;
                }

                break;

            case 4:
                if (event == 14) {
                    MainCanvas.musicTrack = 2;
                }

                break;

            case 5:
                if (event == 14) {
                    MainCanvas.musicTrack = 2;
                }

                break;

            case 6:
                if (event == 16) {
                    MainCanvas.musicTrack = 2;
                }

                break;

            case 7:
                if (event == 15) {
                    MainCanvas.musicTrack = 2;
                }

                break;
        }

        // playing is captured before the release, because the release sets soundOn to false. The
        // second block therefore runs exactly when music was on, and it reloads and restarts
        // playback.
        boolean playing = MainCanvas.soundOn;
        if (MainCanvas.soundOn) {
            MainCanvas.music.release();
            MainCanvas.soundOn = false;
            ui.soundState = 2;
        }

        if (playing && !MainCanvas.soundOn) {
            MainCanvas.soundOn = true;
            MainCanvas.music.load();
            MainCanvas.music.start();
            ui.soundState = 1;
        }

    }

    /**
     * Releases the stage, drops the player, the bar images and the shared model, then asks for a
     * garbage collection. The stage field still refers to the released controller afterwards.
     */
    public final void release() {

        stage.release();
        player = null;

        hudUpBarImage = null;
        playerHealthBarImage = null;
        powerBarImage = null;

        model = null;

        System.gc();
    }
}
