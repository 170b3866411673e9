/*
 * Runs one arena level: a strip along z from about -129 to 129 with a bridge at the far end, three
 * reusable fighters brought back in stages, and waves of spears launched from high above the far
 * end at the player. The constructor builds models, textures and the collision grid; restart()
 * puts every actor and effect at its start pose; then update() runs each frame and render() draws.
 * Progress is driven by defeatedCount, which onEnemyDefeated() raises, and each count selects
 * which fighters placeUnits() positions, when the bridge is lowered or raised, when a spear wave
 * runs and, at 16, the victory sequence. The collision queries share the grid, the cell sizes and
 * the blocked flag, and isWallBetween() reads the player cell that isPlayerBlocked() last stored.
 * release() drops all references and cached nodes, after which the object can't be updated or
 * rendered.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;

/**
 * Fills in the shared actor state inherited from ActorController for this level; the constructor
 * replaces the static ActorController.enemies array, so any fighters stored there before are
 * dropped from it.
 */
public final class BridgeLevel extends ActorController {
    /**
     * World units per grid column: 78 / 26 = 3, set in the constructor from the map extent.
     */
    private float cellWidth;
    /**
     * World units per grid row: 258 / 43 = 6.
     */
    private float cellHeight;
    /**
     * Makes the victory pose, sound and camera switch fire only once when defeatedCount reaches
     * 16; restart() sets it back.
     */
    private boolean victoryPending = true;
    /**
     * Twenty values handed to CameraRig.routePoints in the constructor and cleared in release().
     */
    private float[] patrolRoute = {
        -5.0F, 110.0F, 5.0F, 60.0F, -5.0F, 40.0F,
        5.0F, 0.0F, -5.0F, -20.0F, 5.0F, -60.0F,
        -1.0F, -129.0F, 1.0F, -120.0F,
        0.0F, -128.0F, 0.0F, -75.0F
    };
    private Texture2D blackTexture = null;
    private Texture2D brownTexture = null;
    /**
     * Hit sparkle shown while ActorController.sparklePending is set; update() hides it again after
     * 400 ms.
     */
    private MatrixNode sparkleEffect = null;
    /**
     * Bridge model; its first child is turned in 10-degree steps by lowerBridge() and
     * raiseBridge().
     */
    private MatrixNode bridgeNode = null;
    /**
     * True from the sixth defeat until a landed spear's glow finishes; while set, only one spear
     * flies, controls are off and drawHud() shows its panel.
     */
    private boolean throwerOnTower;
    /**
     * Milliseconds spent in camera state 3; update() starts the single spear once this passes 700.
     */
    private int timer;
    /**
     * How many spears update(), updateSpears() and render() touch: 8 normally, 1 during the tower
     * sequence. It must stay at most 8, the length of spears, shockRings and glowEffects.
     */
    private int activeCount = 8;

    /**
     * Spears, their ground rings and landing glows share an index; idle ones sit at (500, 500,
     * 500), the far-off spot used for hidden objects throughout.
     */
    private MatrixNode[] spears;
    private MatrixNode[] shockRings;
    private MatrixNode[] glowEffects;
    /**
     * Per-spear aim offsets on x and z, redrawn from random numbers each time a spear launches.
     */
    private float[] offsetX = {1.0F, 2.0F, -1.0F, -2.0F, -0.8F, 3.0F, -3.0F, 2.5F, -2.5F, 1.5F, -1.5F};
    private float[] offsetZ = {1.0F, 2.0F, -1.0F, -2.0F, -0.8F, 3.0F, -3.0F, 2.5F, -2.5F, 1.5F, -1.5F};
    /**
     * Point each spear was aimed at when it launched; updateSpears() tilts the spear from these
     * values.
     */
    private float[] aimX;
    private float[] aimY;
    private float[] aimZ;
    /**
     * Milliseconds since the current wave began; spear i may move only once this exceeds i * 200,
     * so the spears leave 200 ms apart.
     */
    private int elapsed;
    /**
     * Milliseconds each spear has lain on the ground; after 2000 it is sent back up.
     */
    private int[] idleTimers;
    /**
     * Whether spear i has already picked its aim for the current flight; cleared while it lies on
     * the ground.
     */
    private boolean[] activated;
    /**
     * Temporary for random draws; holds nothing between frames.
     */
    private int scratch;
    /**
     * Set by placeUnits() once a fighter comes past z -66 while the player is on the near side;
     * while set, update() lowers the bridge and any position beyond z -68 counts as blocked.
     * raiseBridge() and the later defeats clear it.
     */
    private boolean blocked;
    /**
     * Spear respawn count; reaching 50 in the sixth-defeat stage or 100 in the twelfth ends that
     * wave and brings the fighters back.
     */
    private int waveCount;
    /**
     * Bridge rotation in degrees, 0 to 90 in steps of 10.
     */
    private int bridgeAngle;
    /**
     * Whether placeUnits() has already positioned the fighters for the current stage.
     */
    private boolean started;
    /**
     * Set when a stage ends; update() raises the bridge step by step before placing the next
     * fighters.
     */
    private boolean bridgeRetracting;

    /**
     * Builds every model, texture and effect once; most starting positions are assigned in
     * restart() rather than here.
     */
    public BridgeLevel(PlayerCharacter player, byte startIndex) {
        spears = new MatrixNode[activeCount];
        shockRings = new MatrixNode[activeCount];
        glowEffects = new MatrixNode[activeCount];
        idleTimers = new int[10];
        activated = new boolean[10];
        scratch = 0;
        blocked = false;
        waveCount = 0;
        bridgeAngle = 0;
        started = false;
        bridgeRetracting = false;
        // Three fighters are reused for all sixteen defeats; enemyParts holds each one's ring
        // model, indexed by fighter number minus one.
        this.enemyCount = 3;
        this.enemyParts = new MatrixNode[3];
        this.defeatedCount = 0;

        this.breakFlag = 16;

        this.spriteParts = new MatrixNode[7];
        aimX = new float[10];
        aimY = new float[10];
        aimZ = new float[10];
        // If either image fails to load, the exception is only printed.
        try {
            Image blackImage = Image.createImage("/sol_black.png");
            Image2D colorImage = new Image2D(Image2D.RGB, blackImage);
            blackTexture = new Texture2D(colorImage);
            Image brownImage = Image.createImage("/sol_brown.png");
            colorImage = new Image2D(Image2D.RGB, brownImage);
            brownTexture = new Texture2D(colorImage);
        } catch (Exception e) {
            System.out.println(new StringBuffer("Images   ").append(e).toString());
        }

        // FUNC_REPLACE makes the texture colour replace the lit material colour instead of
        // modulating it.
        brownTexture.setBlending(Texture2D.FUNC_REPLACE);
        blackTexture.setBlending(Texture2D.FUNC_REPLACE);

        MatrixNode fighterModel = new MatrixNode(NodeCache.getNode(6));
        ActorController.enemies = new Fighter[enemyCount];

        // Each fighter gets its own duplicate of the cached model so their transforms and
        // animations are independent; numbers start at 1 because onEnemyDefeated() indexes
        // enemyParts with getNumber() - 1.
        for (int i = 0; i < enemyCount; i++) {
            ActorController.enemies[i] = new Fighter((Node) fighterModel.node.duplicate());
            this.enemyParts[i] = new MatrixNode(ModelLoader.load("/common/ring.m3g"));
            ActorController.enemies[i].setNumber((byte) (i + 1));
            ActorController.enemies[i].attacking = true;
        }

        applyTexture(ActorController.enemies[0], brownTexture, 3);
        applyTexture(ActorController.enemies[1], brownTexture, 3);
        applyTexture(ActorController.enemies[2], brownTexture, 3);

        // collision grid: 1 always blocks, 4 blocks only outside a radius of 36 from the centre
        byte[][] map = new byte[43][];
        // 43 rows of 26 columns; the row comes from z and the column from x. Rows 16 to 26 span z
        // from -33 to 33, where the 4 cells and the 36-unit radius together leave a round open
        // area.
        map[0] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[1] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[2] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[3] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[4] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[5] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[6] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[7] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[8] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[9] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[10] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[11] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[12] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[13] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[14] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[15] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[16] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4};
        map[17] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4};
        map[18] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        map[19] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        map[20] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        map[21] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        map[22] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        map[23] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        map[24] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        map[25] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        map[26] = new byte[]{4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4};
        map[27] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 1, 1, 1, 1, 1, 1, 1};
        map[28] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[29] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[30] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[31] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[32] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[33] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[34] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[35] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[36] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[37] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[38] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[39] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[40] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[41] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        map[42] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};

        cellMap = map;
        // The route array and the player rig are held by reference; release() clears both.
        CameraRig.routePoints = patrolRoute;
        rig = player;
        rig.setPosition(0.0F, 0.0F, 120.0F);
        // matrix is the player's own array, and matrix[3], matrix[7] and matrix[11] are read
        // throughout as the player's x, y and z.
        matrix = player.matrix;
        player.reset();
        bots = new BotController(ActorController.enemies, rig);

        // The grid covers x from -39 to 39 and z from -129 to 129; cellRow and cellCol hold those
        // half-extents.
        cellRow = 39;
        this.cellCol = 129;
        mapColumns = 26.0F;
        gridX = 43.0F;

        // 2 * 39 / 26 = 3 and 2 * 129 / 43 = 6 units per cell, so a point maps to column (x + 39)
        // / 3 and row (z + 129) / 6; the start (0, 120) lands in column 13, row 41, an open cell.
        this.cellWidth = 2 * cellRow / mapColumns;
        this.cellHeight = 2 * this.cellCol / gridX;

        bridgeNode = new MatrixNode(ModelLoader.load("/Level6/L6_bridge.m3g"));
        bridgeNode.setPosition(0.0F, 0.0F, 0.0F);

        // Only the first five sprite parts are built; render() and restart() likewise touch only
        // those five of the seven slots.
        for (int i = 0; i < 5; i++) {
            spriteParts[i] = new MatrixNode(NodeCache.getNode(18));
            spriteParts[i].setScale(3.0F, 3.0F, 3.0F);
        }

        MatrixNode ringModel = new MatrixNode(ModelLoader.load("/common/ring.m3g"));
        MatrixNode spearModel = new MatrixNode(NodeCache.getNode(54));
        MatrixNode glowModel = new MatrixNode(NodeCache.getNode(57));

        // All spears, rings and glows are built from one model each; rings and glows start hidden,
        // and restart() gives the spears their launch spots.
        for (int i = 0; i < 8; i++) {
            spears[i] = new MatrixNode(spearModel.node);
            spears[i].setScale(1.0F, 1.0F, 6.0F);
            spears[i].rotate(180.0F, 0.0F, 1.0F, 0.0F);
            shockRings[i] = new MatrixNode(ringModel.node);
            shockRings[i].setScale(0.6F, 0.6F, 0.6F);
            shockRings[i].setPosition(500.0F, 500.0F, 500.0F);
            glowEffects[i] = new MatrixNode(glowModel.node);
            glowEffects[i].setScale(0.5F, 0.5F, 0.5F);
            glowEffects[i].setPosition(500.0F, 500.0F, 500.0F);
        }

        // Effects stay far away until an event moves them into view; the beacon alone starts at
        // the far end, and restart() moves it away again.
        drop = new MatrixNode(NodeCache.getNode(10));
        drop.setPosition(1000.0F, 1000.0F, 1000.0F);
        pulseSprite = new MatrixNode(NodeCache.getNode(17));
        pulseSprite.setPosition(500.0F, 500.0F, 500.0F);
        beaconSprite = new MatrixNode(NodeCache.getNode(20));
        beaconSprite.setPosition(0.0F, 3.0F, -108.0F);
        marker = new MatrixNode(NodeCache.getNode(11));
        marker.setScale(0.5F, 0.5F, 0.5F);
        sparkleEffect = new MatrixNode(ModelLoader.load("/SparkleEffect.m3g"));
        sparkleEffect.scale(0.8F, 0.8F, 0.8F);
        bloodScatter = new MatrixNode(NodeCache.getNode(13));
        bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
        strikeEffect = new MatrixNode(NodeCache.getNode(16));
        strikeEffect.setPosition(500.0F, 500.0F, 500.0F);
        winningEffect = new MatrixNode(NodeCache.getNode(14));
        winningEffect.setPosition(500.0F, 500.0F, 500.0F);
    }

    /**
     * Per-frame step: adjusts frameDelta, runs the shared actor logic, drives the stage from
     * defeatedCount, then applies the camera modes. frameDelta is adjusted before super.update()
     * so every later use in the frame sees the same value.
     */
    public final void update() {
        // Capping at 100 ms keeps a long stall from moving spears and timers in one huge step; 250
        // becomes 100.
        if (GameState.frameDelta > 100) {
            GameState.frameDelta = 100;
        }

        // While the player's sequence 11 plays with attacks locked, time runs at 30%, so a 100 ms
        // frame becomes 30 ms; otherwise camera state 100 falls back to the default camera.
        if (rig.attackLocked && rig.sequenceIndex == 11) {
            GameState.frameDelta = (int) (GameState.frameDelta * 0.3F);
        } else if (ActorController.cameraState == 100) {
            ActorController.cameraState = 0;
        }

        // freezeTime restores the default camera after 100 ms and ends the freeze after 1000 ms.
        if (ActorController.freezeFlag) {
            freezeTime = freezeTime + GameState.frameDelta;

            if (freezeTime > 100.0F) {
                ActorController.cameraState = 0;
            }

            if (freezeTime > 1000.0F) {
                ActorController.freezeFlag = false;
                freezeTime = 0.0F;
            }
        }

        super.update();

        // A tap in the 40 x 40 corner at the bottom left advances the camera state like
        // handleKey(), but only once turnTimer reaches 7000.
        if (MainCanvas.pointerX >= 0 && MainCanvas.pointerX <= 40) {
            if (MainCanvas.pointerY >= MainCanvas.height - 40) {
                if (MainCanvas.pointerY <= MainCanvas.height && turnTimer >= 7000.0F) {
                    ActorController.cameraState += 1;
                }
            }
        }

        // The sparkle is placed 3 units back along the target's matrix[2] and matrix[10] direction
        // during the player's sequence 12, or 2 units along the player's when the target plays
        // sequence 1, and is hidden 400 ms after it starts.
        if (ActorController.sparklePending) {
            if (rig.sequenceIndex == 12) {
                sparkleEffect.setPosition(ActorController.enemies[rig.targetIndex].matrix[3] - ActorController.enemies[rig.targetIndex].matrix[2] * 3.0F, 5.0F, ActorController.enemies[rig.targetIndex].matrix[11] - ActorController.enemies[rig.targetIndex].matrix[10] * 3.0F);
            } else if (ActorController.enemies[rig.targetIndex].sequenceIndex == 1) {
                sparkleEffect.setPosition(matrix[3] - matrix[2] * 2.0F, 5.0F, matrix[11] - matrix[10] * 2.0F);
            }

            sparkleEffect.counter += GameState.frameDelta;

            if (sparkleEffect.counter > 400) {
                sparkleEffect.counter = 0;
                ActorController.sparklePending = false;
                sparkleEffect.setPosition(500.0F, 500.0F, 500.0F);
            }

            sparkleEffect.node.animate(sparkleEffect.counter);
        }

        // Every living fighter within 2 units of the player's height, unless in sub-state 10, is
        // put into sub-state 1 each frame.
        for (int i = 0; i < enemyCount; i++) {
            if (ActorController.enemies[i].health > 0 && Math.abs(matrix[7] - ActorController.enemies[i].matrix[7]) < 2.0F && ActorController.enemies[i].subState != 10) {
                ActorController.enemies[i].subState = 1;
            }
        }

        // Victory after the sixteenth defeat: for 3000 ms of turnTimer the player plays sequence
        // 18, then 20 after 2000 ms, with the turning effect on them; after that the level reports
        // its result to GameState.ui.
        if (defeatedCount == 16) {
            ActorController.controlsEnabled = false;
            MainCanvas.pressedKeys = 0;

            if (turnTimer < 3000.0F) {
                turnTimer = turnTimer + GameState.frameDelta;
                doneFlag = false;

                if (turnTimer < 2000.0F) {
                    // victoryPending makes the sound, the first pose and the switch to camera 30
                    // happen on the first frame only.
                    if (victoryPending) {
                        if (GameState.ui.soundState == 1) {
                            PlayScreen.handleEvent(16);
                        }

                        rig.setSequence((byte) 18);
                        victoryPending = false;
                        ActorController.cameraState = 30;
                    }
                } else {
                    rig.setSequence((byte) 20);
                }

                winningEffect.setPosition(matrix[3], matrix[7], matrix[11]);

                // The effect's animation loops on a 1000 ms cycle and turns 3 degrees per frame.
                if (winningEffect.counter > 1000) {
                    winningEffect.counter = 0;
                }

                winningEffect.rotate(3.0F, 0.0F, 1.0F, 0.0F);
                winningEffect.counter += GameState.frameDelta;
                winningEffect.node.animate(winningEffect.counter);
            } else {
                doneFlag = true;
                winningEffect.setPosition(500.0F, 500.0F, 500.0F);

                // Clearing active makes the camera reset and enteredMap flag happen once.
                if (active) {
                    active = false;
                    ActorController.cameraState = 0;
                    GameState.ui.enteredMap = true;
                }

                keepSwordDrawn = false;

                // levelWon guards the one-time UI setup; when gameCompleted is 1 or more the
                // result is instead exit code 2 and map level 0.
                if (GameState.ui.gameCompleted < 1) {
                    if (!GameState.ui.levelWon) {
                        GameState.ui.assetState = 10;
                        GameState.ui.inputLocked = false;
                        GameState.ui.levelWon = true;
                        GameState.ui.ready = false;
                        GameState.ui.dialogueText = 10;

                        // Stage assets are loaded only when the water layer is absent.
                        if (GameState.ui.waterLayer == null) {
                            GameState.ui.assetState = 3;
                            GameState.ui.loadStageAssets();
                        }

                        GameState.ui.dialogueEnd = 0;
                        GameState.ui.speakerIndex = 0;

                        if (MenuScreen.dialogOpen) {
                            GameState.ui.mapLevel = 5;
                        }
                    }
                } else {
                    GameState.ui.exitCode = 2;
                    GameState.ui.mapLevel = 0;
                }
            }
        }

        // Camera 0 follows the player through updateCamera(); camera 12 only re-aims at playerPos.
        if (ActorController.cameraState == 0) {
            updateCamera();
        } else if (ActorController.cameraState == 12) {
            GameState.camera.lookAt(playerPos[0], playerPos[1], playerPos[2]);
        }

        updateSprites(5);

        // Stage dispatch: counts 3, 6, 9, 12 and 15 bring fighter 0 alone (mode 1), counts 4, 7,
        // 10 and 13 bring fighters 1 and 2 (mode 2). A pending bridge retraction is finished
        // first, and for counts 3, 4 and 6 the bridge is lowered instead once blocked is set.
        if (defeatedCount == 3) {
            if (!blocked) {
                placeUnits(ActorController.enemies[0], ActorController.enemies[1], 1);
            } else {
                lowerBridge();
            }
        } else if (defeatedCount == 4) {
            if (bridgeRetracting) {
                raiseBridge();
            } else if (!blocked) {
                placeUnits(ActorController.enemies[1], ActorController.enemies[2], 2);
            } else {
                lowerBridge();
            }
        } else if (defeatedCount == 6) {
            // Tower sequence started by the sixth defeat: fighter 0 stands at (0, 90, -127), one
            // spear flies once timer passes 700 ms, and controls stay off until updateSpears()
            // sees that spear's glow finish.
            if (throwerOnTower) {
                activeCount = 1;
                ActorController.enemies[0].setPosition(0.0F, 90.0F, -127.0F);
                ActorController.enemies[0].subState = 8;

                if (timer > 700) {
                    updateSpears();
                }

                ActorController.controlsEnabled = false;
            } else if (waveCount < 50) {
                updateSpears();

                if (swordDrawn) {
                    sheatheSword();
                }
            } else {
                // waveCount < 51 makes this run once: every spear goes back up to a random start
                // and waveCount moves to 51, so later frames go straight to the bridge and fighter
                // step.
                if (waveCount < 51) {
                    for (int i = 0; i < activeCount; i++) {
                        shockRings[i].setPosition(500.0F, 500.0F, 500.0F);
                        scratch = 50 - MainCanvas.random.nextInt(50);
                        spears[i].matrix[3] = scratch;
                        spears[i].matrix[7] = 88.0F;
                        scratch = MainCanvas.random.nextInt(15) - 158;
                        spears[i].matrix[11] = scratch;
                        glowEffects[i].setPosition(500.0F, 500.0F, 500.0F);
                        glowEffects[i].counter = 0;
                    }

                    waveCount++;
                }

                if (bridgeRetracting) {
                    raiseBridge();
                } else if (!blocked) {
                    placeUnits(ActorController.enemies[0], ActorController.enemies[1], 1);
                } else {
                    lowerBridge();
                }
            }
        } else if (defeatedCount == 7) {
            if (bridgeRetracting) {
                raiseBridge();
            } else if (!blocked) {
                placeUnits(ActorController.enemies[1], ActorController.enemies[2], 2);
            }
        } else if (defeatedCount != 10 && defeatedCount != 13) {
            if ((defeatedCount == 9 || defeatedCount == 15) && !blocked) {
                placeUnits(ActorController.enemies[0], ActorController.enemies[1], 1);
            }
        } else if (!blocked) {
            placeUnits(ActorController.enemies[1], ActorController.enemies[2], 2);
        }

        // Second spear wave at twelve defeats, lasting until waveCount reaches 100, then the same
        // one-time reset and fighter 0 returns; no bridge step runs in this stage.
        if (defeatedCount == 12) {
            if (waveCount < 100) {
                updateSpears();

                if (swordDrawn) {
                    sheatheSword();
                }
            } else {
                if (waveCount < 101) {
                    for (int i = 0; i < activeCount; i++) {
                        shockRings[i].setPosition(500.0F, 500.0F, 500.0F);
                        scratch = 50 - MainCanvas.random.nextInt(50);
                        spears[i].matrix[3] = scratch;
                        spears[i].matrix[7] = 88.0F;
                        scratch = MainCanvas.random.nextInt(15) - 158;
                        spears[i].matrix[11] = scratch;
                        glowEffects[i].setPosition(500.0F, 500.0F, 500.0F);
                        glowEffects[i].counter = 0;
                    }

                    waveCount++;
                }

                if (!blocked) {
                    placeUnits(ActorController.enemies[0], ActorController.enemies[1], 1);
                }
            }
        }

        // Victory camera: 8 units behind the player along the matrix[2], matrix[10] direction and
        // 4 up, looking at a point 3 above them.
        if (ActorController.cameraState == 30) {
            GameState.camera.setOrigin(matrix[3] - matrix[2] * 8.0F, matrix[7] + 4.0F, matrix[11] - matrix[10] * 8.0F);
            GameState.camera.lookAt(matrix[3], matrix[7] + 3.0F, matrix[11]);
        }

        updateBeacon();
        updatePulse();
        // attackerCount is zeroed at the end of every frame.
        ActorController.attackerCount = 0;

        // Camera 2 follows spear 0 from 15 units above it and 15 toward +z.
        if (ActorController.cameraState == 2) {
            GameState.camera.setOrigin(spears[0].matrix[3], spears[0].matrix[7] + 15.0F, spears[0].matrix[11] + 15.0F);
            GameState.camera.lookAt(spears[0].matrix[3], spears[0].matrix[7], spears[0].matrix[11]);
        }

        // Camera 3 holds fighter 0 in view from a fixed point and hands over to camera 2 after
        // 1000 ms of timer; since the same timer starts the spear at 700 ms, the spear is already
        // moving when the camera switches.
        if (ActorController.cameraState == 3) {
            if (ActorController.enemies[0].sequenceIndex != 0) {
                ActorController.enemies[0].setSequence((byte) 0);
            }

            ActorController.enemies[0].subState = 8;
            timer += GameState.frameDelta;
            GameState.camera.setOrigin(0.0F, 100.0F, -90.0F);
            GameState.camera.lookAt(ActorController.enemies[0].matrix[3], ActorController.enemies[0].matrix[7], ActorController.enemies[0].matrix[11]);

            if (timer > 1000) {
                ActorController.cameraState = 2;
            }
        }
    }

    /**
     * Moves each active spear toward the player, lands it, shows its ring and glow, and after 2000
     * ms on the ground sends it back up. A spear counts as landed only when its y is exactly 0,
     * which the snap at the end of the loop sets.
     */
    private void updateSpears() {
        elapsed += GameState.frameDelta;

        for (int i = 0; i < activeCount; i++) {
            // Offset from the player to the spear with random jitter of up to frameDelta / 100 on
            // x and z, divided by its whole-unit length to about unit size, then passed through
            // flip() before use as the step.
            Vector3 offset = new Vector3(spears[i].matrix[3] - matrix[3], spears[i].matrix[7], spears[i].matrix[11] - matrix[11] - 1.0F);
            offset.x += MainCanvas.random.nextFloat() * GameState.frameDelta * 0.01F;
            offset.z += MainCanvas.random.nextFloat() * GameState.frameDelta * 0.01F;
            int steps = (int) offset.length();
            offset.x /= steps;
            offset.y /= steps;
            offset.z /= steps;
            offset.flip();

            if (spears[i].matrix[7] == 0.0F) {
                shockRings[i].setPosition(spears[i].matrix[3], 0.2F, spears[i].matrix[11]);

                // After 500 ms of glow the glow hides and the tower sequence ends: throwerOnTower
                // off, default camera, eight spears and controls on. This runs for any landed
                // spear whose glow is done.
                if (glowEffects[i].counter >= 500) {
                    glowEffects[i].setPosition(500.0F, 500.0F, 500.0F);
                    throwerOnTower = false;
                    ActorController.cameraState = 0;
                    activeCount = 8;
                    ActorController.controlsEnabled = true;
                } else {
                    glowEffects[i].setPosition(spears[i].matrix[3], 0.2F, spears[i].matrix[11]);
                    glowEffects[i].counter += GameState.frameDelta;
                }

                glowEffects[i].node.animate(glowEffects[i].counter);

                // After 2000 ms on the ground the spear returns to y 88, x from 1 to 50 (50 -
                // nextInt(50)) and z from -158 to -144 (nextInt(15) - 158). When the last active
                // spear respawns, elapsed restarts so the launch stagger begins again.
                if (idleTimers[i] > 2000) {
                    if (i == activeCount - 1) {
                        elapsed = 0;
                    }

                    shockRings[i].setPosition(500.0F, 500.0F, 500.0F);
                    glowEffects[i].setPosition(500.0F, 500.0F, 500.0F);
                    glowEffects[i].counter = 0;
                    scratch = 50 - MainCanvas.random.nextInt(50);
                    spears[i].matrix[3] = scratch;
                    spears[i].matrix[7] = 88.0F;
                    scratch = MainCanvas.random.nextInt(15) - 158;
                    spears[i].matrix[11] = scratch;
                    waveCount++;

                    // At 50 respawns in the sixth-defeat stage the wave ends: the fighters are
                    // parked apart and the bridge retraction begins.
                    if (waveCount > 49 && defeatedCount == 6) {
                        started = false;
                        bridgeRetracting = true;
                        ActorController.enemies[0].setPosition(500.0F, 500.0F, 500.0F);
                        ActorController.enemies[1].setPosition(500.0F, 500.0F, 505.0F);
                        ActorController.enemies[2].setPosition(500.0F, 500.0F, 510.0F);
                    }

                    idleTimers[i] = 0;
                } else {
                    idleTimers[i] += GameState.frameDelta;
                }

                activated[i] = false;
            } else if (spears[i].matrix[7] != 0.0F && i * 200 < elapsed) {
                if (!activated[i]) {
                    activated[i] = true;
                    // Offsets from nextInt(15): 8 to 14 give -4 to -8 after truncation (14 * -0.6
                    // = -8.4, kept as -8); 0 to 7 give 0 or 1 on x (times 0.2) and 0 to 4 on z
                    // (times 0.6).
                    scratch = MainCanvas.random.nextInt(15);

                    if (scratch > 7) {
                        scratch = (int) (scratch * -0.6F);
                    } else {
                        scratch = (int) (scratch * 0.2F);
                    }

                    offsetX[i] = scratch;
                    scratch = MainCanvas.random.nextInt(15);

                    if (scratch > 7) {
                        scratch = (int) (scratch * -0.6F);
                    } else {
                        scratch = (int) (scratch * 0.6F);
                    }

                    offsetZ[i] = scratch;

                    // These indices aim straight at the player's position at launch; the others at
                    // the offset point.
                    if (i == 3 || i == 6 || i == 8) {
                        aimX[i] = matrix[3];
                        aimY[i] = matrix[7];
                        aimZ[i] = matrix[11];
                    } else {
                        aimX[i] = matrix[3] + offsetX[i];
                        aimY[i] = matrix[7];
                        aimZ[i] = matrix[11] + offsetZ[i];
                    }
                }

                // frameDelta >> 4 counts whole sixteenths of the frame time: 50 ms gives 3 steps
                // of the direction, and any frame under 16 ms moves nothing.
                spears[i].translate(offset.x * (GameState.frameDelta >> 4), offset.y * (GameState.frameDelta >> 4), offset.z * (GameState.frameDelta >> 4));
                // Tilt: the aim point taken as a vector with y 0.5 is normalised, its x limited to
                // the range -0.2 to 0.2 and its z made non-positive, then written into the spear's
                // third matrix column.
                float tx = aimX[i];
                float ty = 0.5F;
                float tz = aimZ[i];
                float invLen = 1.0F / (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
                float dirX = tx * invLen;
                float dirZ = tz * invLen;

                if (dirX < -0.2F) {
                    dirX = -0.2F;
                } else if (dirX > 0.2F) {
                    dirX = 0.2F;
                }

                if (dirZ >= 0.0F) {
                    dirZ = -dirZ;
                }

                spears[i].matrix[2] = dirX;
                spears[i].matrix[6] = 0.5F;
                spears[i].matrix[10] = dirZ;

                // The hit needs the horizontal distance, truncated to whole units, under 3 while
                // the spear is below 5, and both axis gaps under 1. Each frame the spear stays in
                // range removes one more point of health.
                float dist = (float) ((int) Math.sqrt((matrix[3] - spears[i].matrix[3]) * (matrix[3] - spears[i].matrix[3]) + (matrix[11] - spears[i].matrix[11]) * (matrix[11] - spears[i].matrix[11])));

                if (dist < 3.0F && spears[i].matrix[7] < 5.0F) {
                    float dx = spears[i].matrix[3] - matrix[3];

                    if (dx > -1.0F && dx < 1.0F) {
                        float dz = spears[i].matrix[11] - matrix[11];

                        if (dz > -1.0F && dz < 1.0F) {
                            rig.effectActive = true;
                            PlayScreen.playerHealth--;

                            if (GameState.ui.vibrationState == 1) {
                                MainMIDlet.vibrationOn = true;
                                MainMIDlet.vibrate();
                            }
                        }
                    }
                }
            }

            // Any height between 0 and 2 snaps to exactly 0, which the landed branch tests on the
            // next frame.
            if (spears[i].matrix[7] < 2.0F && spears[i].matrix[7] != 0.0F) {
                spears[i].matrix[7] = 0.0F;
            }
        }
    }

    /**
     * Turns the bridge's first child -10 degrees about x per call and stops at 90, so lowering
     * takes nine frames.
     */
    private void lowerBridge() {
        if (bridgeAngle < 90) {
            ((Group) bridgeNode.node).getChild(0).postRotate(-10.0F, 1.0F, 0.0F, 0.0F);
            bridgeAngle += 10;
        }
    }

    /**
     * Reverse of lowerBridge(); once back at 0 it ends the retraction and clears blocked, so
     * placeUnits() runs on the next frame.
     */
    private void raiseBridge() {
        if (bridgeAngle > 0) {
            ((Group) bridgeNode.node).getChild(0).postRotate(10.0F, 1.0F, 0.0F, 0.0F);
            bridgeAngle -= 10;
        } else {
            bridgeRetracting = false;
            blocked = false;
        }
    }

    /**
     * On its first call for a stage it puts the fighters at z -127: mode 1 puts first at x 0, mode
     * 2 puts first and second at x -5.5 and 5.5. Afterwards, while the player is nearer than z
     * -66, fighters still beyond -66 get sub-state 1 through settleUnits(); once first crosses -66
     * before the seventh defeat, blocked is set. Nothing happens while the player is beyond -66.
     */
    private void placeUnits(Fighter first, Fighter second, int mode) {
        if (!started) {
            if (mode == 1) {
                first.setPosition(0.0F, 0.0F, -127.0F);
            } else if (mode == 2) {
                first.setPosition(-5.5F, 0.0F, -127.0F);
                second.setPosition(5.5F, 0.0F, -127.0F);
            }

            started = true;
        } else if (matrix[11] > -66.0F) {
            if (first.matrix[11] < -66.0F) {
                if (mode == 1) {
                    settleUnits(first, second);
                } else if (mode == 2) {
                    settleUnits(first, second);
                }
            } else if (defeatedCount < 7) {
                blocked = true;
            }
        }
    }

    /**
     * Sets sub-state 1 on each fighter that is alive and stands at a height of exactly 0, which
     * skips fighters parked at y 500.
     */
    private static void settleUnits(Fighter first, Fighter second) {
        if (first.health > 0 && first.matrix[7] == 0.0F) {
            first.subState = 1;
        }

        if (second.health > 0 && second.matrix[7] == 0.0F) {
            second.subState = 1;
        }
    }

    /**
     * Counts the defeat and sets up the next stage; count 6 starts the tower sequence and count 7
     * brings the beacon back. The counts in the second group end a stage: started is cleared for
     * placeUnits(), the bridge retraction starts from the fourth defeat on, and from the ninth on
     * blocked is cleared at once. The fighter always ends at (500, 500, 500) with sub-state 8.
     */
    protected final void onEnemyDefeated(Fighter fighter) {
        fighter.resetState();
        Fighter.retarget = true;
        this.defeatedCount++;

        if (this.defeatedCount == 6) {
            this.throwerOnTower = true;
            ActorController.cameraState = 3;
        }

        if (this.defeatedCount == 7) {
            beaconSprite.setIdentity();
            beaconSprite.setPosition(0.0F, 3.0F, -108.0F);
        }

        fighter.damage = 0;
        fighter.hit = true;
        Actor sprite = fighter;
        byte defeatedCount;
        if ((defeatedCount = this.defeatedCount) == 1 || defeatedCount == 2 || defeatedCount == 5 || defeatedCount == 6 || defeatedCount == 8 || defeatedCount == 11 || defeatedCount == 14 || defeatedCount == 16) {
            sprite.setPosition(1500.0F, 1500.0F, 1500.0F);
            sprite.subState = 8;
        } else if (defeatedCount == 3 || defeatedCount == 4 || defeatedCount == 7 || defeatedCount == 9 || defeatedCount == 10 || defeatedCount == 12 || defeatedCount == 13 || defeatedCount == 15) {
            this.started = false;
            if (defeatedCount >= 4) {
                this.bridgeRetracting = true;
            }

            if (defeatedCount > 8) {
                this.blocked = false;
            }

            sprite.setPosition(1500.0F, 1500.0F, 1500.0F);
            // A player past z -106 is pulled back to -106, keeping x and y.
            if (this.rig.matrix[11] < -106.0F) {
                this.rig.setPosition(this.matrix[3], this.matrix[7], -106.0F);
            }
        }

        // enemyParts is indexed by fighter number, which starts at 1.
        this.enemyParts[fighter.getNumber() - 1].setPosition(500.0F, 500.0F, 500.0F);
        this.drop.setPosition(500.0F, 500.0F, 500.0F);
        this.placeDrop = true;
        this.bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
        this.bloodScatter.setIdentity();
        this.hitCounter = 0;
        fighter.animating = false;
        fighter.animTime = 0;
        fighter.setPosition(500.0F, 500.0F, 500.0F);
        fighter.subState = 8;
        fighter.effectActive = false;

        for (int i = 0; i < 3; ++i) {
            fighter.openDirection[i] = 0.0F;
        }

    }

    /**
     * True when the player may not stand here: outside x -38 to 38 or z -128 to 128, in a 1 cell,
     * in a 4 cell more than 36 from the centre, or beyond z -68 while blocked. The cell is stored
     * in playerCellX and playerCellZ before any test, and isWallBetween() reads those stored
     * values.
     */
    protected final boolean isPlayerBlocked() {
        this.playerCellX = (int)((this.matrix[3] + this.cellRow) / this.cellWidth);
        this.playerCellZ = (int)((this.matrix[11] + this.cellCol) / this.cellHeight);
        // The bounds keep the cell inside the grid: x in -38 to 38 gives columns 0 to 25 ((38 +
        // 39) / 3 = 25.7), and z in -128 to 128 gives rows 0 to 42.
        if (this.matrix[3] < -38.0F) {
            return true;
        } else if (this.matrix[3] > 38.0F) {
            return true;
        } else if (this.matrix[11] > 128.0F) {
            return true;
        } else if (this.matrix[11] < -128.0F) {
            return true;
        } else if (this.cellMap[this.playerCellZ][this.playerCellX] == 1) {
            return true;
        } else {
            if (this.cellMap[this.playerCellZ][this.playerCellX] == 4) {
                float dist = (float) Math.sqrt(this.matrix[3] * this.matrix[3] + this.matrix[11] * this.matrix[11]);
                if (dist > 36.0F) {
                    return true;
                }
            }

            return this.matrix[11] < -68.0F && this.blocked;
        }
    }

    /**
     * Cell-based variant: only columns 0 to 24 and rows 1 to 41 are tested, anything else counts
     * as blocked. The radius test and the bridge test use the player's position, not the given
     * cell.
     */
    protected final boolean isBlocked(int col, int row, float dummy) {
        if (col >= 0 && col < this.mapColumns - 1.0F && row >= 1 && row < 42) {
            if (this.cellMap[row][col] == 1) {
                return true;
            } else {
                if (this.cellMap[row][col] == 4) {
                    float dist = (float) Math.sqrt(this.matrix[3] * this.matrix[3] + this.matrix[11] * this.matrix[11]);
                    if (dist > 36.0F) {
                        return true;
                    }
                }

                return this.matrix[11] < -68.0F && this.blocked;
            }
        } else {
            return true;
        }
    }

    /**
     * Looks for 1 cells strictly between a cell and the player's stored cell. Negative cells,
     * columns above 16 and rows above 24 report no wall.
     */
    protected final boolean isWallBetween(int col, int row) {
        if (col < 0 || col > 16 || row < 0 || row > 24) {
            return false;
        }
        int minCol = 0;
        int maxCol = 0;
        int minRow = 0;
        int maxRow = 0;
        int side;

        // A span is set only when the cell is at least two away on that axis; adjacent or equal
        // leaves both ends 0, so the scans below find nothing.
        if (col < this.playerCellX && col != this.playerCellX - 1 && col != this.playerCellX) {
            minCol = col;
            maxCol = this.playerCellX;
        } else if (col > this.playerCellX && col != this.playerCellX + 1 && col != this.playerCellX) {
            minCol = this.playerCellX;
            maxCol = col;
        }

        if (row < this.playerCellZ && row != this.playerCellZ - 1 && row != this.playerCellZ) {
            minRow = row;
            maxRow = this.playerCellZ;
        } else if (row > this.playerCellZ && row != this.playerCellZ + 1 && row != this.playerCellZ) {
            minRow = this.playerCellZ;
            maxRow = row;
        }

        // side is 1 when the cell is one past the player on either axis, -1 when one before, else
        // 0; it picks the neighbouring row or column that is also scanned.
        if (col != this.playerCellX + 1 && row != this.playerCellZ + 1) {
            if (col != this.playerCellX - 1 && row != this.playerCellZ - 1) {
                if (col != this.playerCellX && row != this.playerCellZ) {
                    side = 0;
                } else {
                    side = 0;
                }
            } else {
                side = -1;
            }
        } else {
            side = 1;
        }

        int cell;
        // Far on both axes scans the whole rectangle between; far only in column scans the
        // player's row and its side row; otherwise it scans the player's column and its side
        // column.
        if (col != this.playerCellX + 1 && col != this.playerCellX - 1 && col != this.playerCellX) {
            if (row != this.playerCellZ + 1 && row != this.playerCellZ - 1 && row != this.playerCellZ) {
                if (col > this.playerCellX || row > this.playerCellZ || col < this.playerCellX || row < this.playerCellZ) {
                    for (cell = minCol + 1; cell < maxCol; ++cell) {
                        for (int rowCell = minRow + 1; rowCell < maxRow; ++rowCell) {
                            if (this.cellMap[rowCell][cell] == 1) {
                                return true;
                            }
                        }
                    }

                    return false;
                } else {
                    return false;
                }
            } else {
                for (cell = minCol + 1; cell < maxCol; ++cell) {
                    if (this.cellMap[this.playerCellZ][cell] == 1
                            || this.cellMap[this.playerCellZ + side][cell] == 1) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            for (cell = minRow + 1; cell < maxRow; ++cell) {
                if (this.cellMap[cell][this.playerCellX] == 1
                        || this.cellMap[cell][this.playerCellX + side] == 1) {
                    return true;
                }
            }

            return false;
        }
    }

    protected final void drawHud() {
        if (this.throwerOnTower) {
            GameScreen.drawPanel(GameState.ui.barCenter, GameState.ui.barLeft, GameState.ui.barRight, MainCanvas.height - (MainCanvas.height >> 2) - 20, 1);

            for (int i = 0; i < 12; ++i) {
                GameState.screenGraphics.drawImage(GameState.ui.tileBar, i * 41, MainCanvas.height - (MainCanvas.height >> 2) - 20, 0);
                GameState.screenGraphics.drawImage(GameState.ui.tileBar, i * 41, MainCanvas.height - (MainCanvas.height >> 2) - 20 + 37, 0);
            }

            GameState.font.drawColorLine(54, 10, MainCanvas.height - (MainCanvas.height >> 2) - 14);
        }

    }

    /**
     * True when the fighter's position is blocked, with the rules of isPlayerBlocked() except that
     * the far limit is z -122 and the bridge test comes before the grid. It also stores the
     * fighter's cell in the fighter and in enemyCellX and enemyCellZ.
     */
    protected final boolean canSee(Fighter fighter) {
        if (fighter.matrix[3] < -38.0F) {
            return true;
        } else if (fighter.matrix[3] > 38.0F) {
            return true;
        } else if (fighter.matrix[11] > 128.0F) {
            return true;
        } else if (fighter.matrix[11] < -122.0F) {
            return true;
        } else {
            this.enemyCellX = fighter.cellX = (int)((fighter.matrix[3] + this.cellRow) / this.cellWidth);
            this.enemyCellZ = fighter.cellZ = (int)((fighter.matrix[11] + this.cellCol) / this.cellHeight);
            if (fighter.matrix[11] < -68.0F && this.blocked) {
                return true;
            } else if (this.cellMap[this.enemyCellZ][this.enemyCellX] == 1) {
                return true;
            } else {
                if (this.cellMap[this.enemyCellZ][this.enemyCellX] == 4) {
                    float dist = (float) Math.sqrt(fighter.matrix[3] * fighter.matrix[3] + fighter.matrix[11] * fighter.matrix[11]);
                    if (dist > 36.0F) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Either of these two key codes advances the camera state once turnTimer reaches 7000, like
     * the corner tap in update(); other keys do nothing.
     */
    protected final void handleKey(int keyCode) {
        switch (keyCode) {
            case -21:
            case -6:
                if (this.turnTimer >= 7000.0F) {
                    ++ActorController.cameraState;
                }
            default:
        }
    }

    /**
     * Drops every reference the level holds, including the shared enemies entries and
     * CameraRig.routePoints, and removes the level's cached nodes before asking for garbage
     * collection.
     */
    protected final void release() {
        this.patrolRoute = null;
        this.blackTexture = null;
        this.brownTexture = null;
        this.sparkleEffect = null;
        this.bridgeNode = null;
        this.enemyParts = null;
        this.spriteParts = null;
        this.aimX = null;
        this.aimY = null;
        this.aimZ = null;
        ActorController.enemies[0] = null;
        ActorController.enemies[1] = null;
        ActorController.enemies[2] = null;
        this.cellMap = null;
        CameraRig.routePoints = null;
        this.rig = null;
        this.matrix = null;
        this.bots = null;
        this.spears = null;
        this.shockRings = null;
        this.glowEffects = null;
        this.drop = null;
        this.pulseSprite = null;
        this.beaconSprite = null;
        this.marker = null;
        this.sparkleEffect = null;
        this.bloodScatter = null;
        this.strikeEffect = null;
        this.offsetX = null;
        this.offsetZ = null;
        this.idleTimers = null;
        this.activated = null;
        this.winningEffect = null;
        NodeCache.removeNode(53);
        NodeCache.removeNode(54);
        NodeCache.removeNode(56);
        NodeCache.removeNode(57);
        System.gc();
    }

    /**
     * Draws the bridge, then the fighters: all animated while the director runs, otherwise only
     * those below y 450 with their rings, which skips fighters parked at 500 or 1500. Only
     * activeCount spears are drawn, so the tower sequence shows one, and the victory effect
     * appears only at sixteen defeats.
     */
    protected final void render() {
        this.bridgeNode.render();
        if (GameState.director.running) {
            for (int i = 0; i < this.enemyCount; ++i) {
                ActorController.enemies[i].renderAnimated();
            }
        } else {
            for (int i = 0; i < 3; ++i) {
                if (ActorController.enemies[i].matrix[7] < 450.0F) {
                    ActorController.enemies[i].render();
                    this.enemyParts[i].render();
                }
            }
        }

        for (int i = 0; i < 5; ++i) {
            this.spriteParts[i].render();
        }

        for (int i = 0; i < this.activeCount; ++i) {
            this.spears[i].render();
            this.shockRings[i].render();
            this.glowEffects[i].render();
        }

        this.drop.render();
        this.beaconSprite.render();
        this.pulseSprite.render();
        this.sparkleEffect.render();
        this.bloodScatter.render();
        this.strikeEffect.render();
        if (this.defeatedCount == 16) {
            this.winningEffect.render();
        }

    }

    /**
     * Puts the level back to its start: when gameCompleted is 1, health and power refill to 59,
     * otherwise NodeCache.game.load() runs. Every stage flag, counter and timer is reset, the
     * player goes to z 120, the fighters to 80, 20 and -40, the spears to their launch spots, and
     * the camera behind the player.
     */
    protected final void restart() {
        if (GameState.ui.gameCompleted != 1) {
            NodeCache.game.load();
        } else {
            PlayScreen.playerHealth = 59;
            PlayScreen.power = 59;
        }

        ActorController.cameraState = 0;
        this.spawnFlag = true;
        this.rig.attackLocked = false;
        this.doneFlag = true;
        this.freezeTime = 0.0F;
        this.winningEffect.setIdentity();
        this.winningEffect.setPosition(500.0F, 500.0F, 500.0F);
        ActorController.controlsEnabled = true;
        this.victoryPending = true;
        this.timer = 0;
        this.elapsed = 0;
        this.scratch = 0;
        this.blocked = false;
        this.waveCount = 0;
        this.bridgeAngle = 0;
        this.started = false;
        this.bridgeRetracting = false;
        this.bridgeNode.setIdentity();
        ((Group) this.bridgeNode.node).getChild(0).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
        this.sparkleEffect.setIdentity();
        this.sparkleEffect.setPosition(100.0F, -1000.0F, 10000.0F);
        this.throwerOnTower = false;
        this.rig.reset();
        this.rig.node.animate(0);
        this.rig.frame = 0;
        this.rig.setSequence((byte) 0);
        this.swordDrawn = false;
        this.turnTimer = 0.0F;
        this.keepSwordDrawn = true;
        this.defeatedCount = 0;
        this.timer = 0;
        this.rig.effectActive = false;
        this.bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
        this.bloodScatter.setIdentity();
        this.hitCounter = 0;
        ((Group) this.rig.node.find(3)).getChild(1).setRenderingEnable(true);
        ((Group) this.rig.node.find(5)).getChild(1).setRenderingEnable(false);
        ((Group) this.rig.node.find(5)).getChild(2).setRenderingEnable(false);

        // Each fighter returns with 120 health, sequence 8 and its ring hidden.
        for (int i = 0; i < this.enemyCount; ++i) {
            ActorController.enemies[i].resetState();
            ActorController.enemies[i].health = 120;
            ActorController.enemies[i].damage = 0;
            ActorController.enemies[i].subState = 0;
            this.enemyParts[i].setPosition(500.0F, 500.0F, 500.0F);
            ActorController.enemies[i].setSequence((byte) 8);
            ActorController.enemies[i].hit = true;
        }

        this.rig.setPosition(0.0F, 0.0F, 120.0F);
        ActorController.enemies[0].setPosition(0.0F, 0.0F, 80.0F);
        ActorController.enemies[1].setPosition(0.0F, 0.0F, 20.0F);
        ActorController.enemies[2].setPosition(0.0F, 0.0F, -40.0F);
        this.spriteParts[0].setPosition(8.0F, 3.0F, 113.0F);
        this.spriteParts[1].setPosition(-8.0F, 3.0F, 80.0F);
        this.spriteParts[2].setPosition(-25.5F, 3.0F, 0.0F);
        this.spriteParts[3].setPosition(25.5F, 3.0F, 0.0F);
        this.spriteParts[4].setPosition(4.0F, 3.0F, -122.0F);
        // Spears start high above the far end, spear 0 at 95 near the tower spot (0, 90, -127)
        // used in the tower sequence.
        this.spears[0].setPosition(0.0F, 95.0F, -130.0F);
        this.spears[1].setPosition(-40.5F, 88.0F, -148.0F);
        this.spears[2].setPosition(-30.0F, 88.0F, -128.0F);
        this.spears[3].setPosition(-20.5F, 88.0F, -148.0F);
        this.spears[4].setPosition(-10.5F, 88.0F, -158.0F);
        this.spears[5].setPosition(0.5F, 88.0F, -158.0F);
        this.spears[6].setPosition(10.5F, 88.0F, -148.0F);
        this.spears[7].setPosition(20.0F, 88.0F, -128.0F);
        this.beaconSprite.setIdentity();
        this.beaconSprite.setPosition(500.0F, 500.0F, 500.0F);

        // Resets aim, glow and ring only for the first activeCount spears.
        for (int i = 0; i < this.activeCount; ++i) {
            this.aimX[i] = this.matrix[3];
            this.aimY[i] = this.matrix[7];
            this.aimZ[i] = this.matrix[11];
            this.glowEffects[i].counter = 0;
            this.glowEffects[i].setPosition(500.0F, 500.0F, 500.0F);
            this.shockRings[i].setPosition(500.0F, 500.0F, 500.0F);
        }

        GameState.camera.applyMatrix(this.matrix);
        this.rig.savedX = this.matrix[3] - 1.0F;
        this.rig.savedZ = this.matrix[11];

        for (int i = 0; i < 3; ++i) {
            this.heading[i] = 0.0F;
        }

        // The camera starts 6 above and 11 behind the player on +z, looking at a point 5 above
        // them.
        GameState.camera.setOrigin(this.matrix[3], this.matrix[7] + 6.0F, this.matrix[11] + 11.0F);
        GameState.camera.setViewFrame(this.matrix[3], this.matrix[7] + 6.0F, this.matrix[11] + 12.0F, this.matrix[3], this.matrix[7] + 5.0F, this.matrix[11], 0.0F, 1.0F, 0.0F);
    }

    /**
     * Both branches return true, so every point counts as in bounds whatever row (z + 129) / 6
     * gives.
     */
    protected final boolean isInBounds(float x, float z) {
        int row;
        if ((row = (int)((z + this.cellCol) / this.cellHeight)) > 19) {
            return true;
        } else {
            return true;
        }
    }
}
