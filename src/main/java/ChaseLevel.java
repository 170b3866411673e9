/*
 * Runs a mounted chase level. The player's vehicle rides along negative Z while small fixed pools
 * of ground tiles, trees, posts and pickups are moved ahead of it, and two enemy riders attack in
 * waves. The constructor loads and places the models. update is the per-frame driver: it advances
 * animation, moves the player, calls recycleScenery and triggerWaves, resolves collisions and
 * positions the camera. render draws only what lies in a Z window around the player. The counter
 * defeatedCount sequences the level: nextStage raises it as riders fall, and at 4, 8 and 14 it
 * opens gates and restarts posts and orbs. restart rebuilds from the start or from the checkpoint
 * set at eight defeats, and release drops the references and cached nodes.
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
 * Overrides the per-frame, render, restart, HUD and release hooks of ActorController; the
 * remaining hooks here return fixed values or do nothing.
 */
public final class ChaseLevel extends ActorController
{
    /**
     * The two enemy riders; riders[1] is built from riders[0].node, so the pair share one scene
     * node and are told apart by their own matrices.
     */
    private Hero[] riders = null;
    /**
     * Picks which rider engages the player; targetIndex is -1 when none is engaged, and this level
     * reads and rewrites targetIndex and lastIndex directly.
     */
    private RiderController enemyController = null;
    /**
     * The player's own mount; once the ride has begun it copies the player's X and Z every frame.
     */
    private Actor horse = null;
    /**
     * Mounts under the riders, parallel to riders by index; both entries share one node that
     * carries a brown texture.
     */
    private Actor[] riderHorses = null;
    /**
     * Ring of four ground tiles spaced 149 units apart, moved forward by recycleScenery.
     */
    private MatrixNode[] groundTiles = null;
    /**
     * Ring of five trees on alternating sides of the track, moved forward with random gaps from
     * treeGaps.
     */
    private MatrixNode[] trees = null;
    /**
     * Pool of ten posts parked off the track; while postsActive they are laid ahead of the player
     * from postOffsets and postGaps.
     */
    private MatrixNode[] posts = null;
    /**
     * Lateral X of each successive post, indexed by postCount and parallel to postGaps; its 17
     * entries bound how many posts one run lays.
     */
    private float[] postOffsets = null;
    /**
     * Half-width of the track: update sends the player back to vehicle.savedX whenever its X
     * leaves the range -11 to 11.
     */
    private byte maxX = 11;
    /**
     * Dust effect that follows the player's X and Z on a 500 ms loop.
     */
    private MatrixNode dust = null;
    /**
     * Sky model whose Z is kept equal to the player's, so the player never reaches its edge.
     */
    private MatrixNode skybox = null;
    /**
     * Distance of each post beyond the previous one; a gap of 0 puts a post level with the one
     * before it.
     */
    private float[] postGaps = null;
    /**
     * True only while a post run is being laid: set at the eighth defeat, cleared once the last
     * table entry is used.
     */
    private boolean postsActive;
    /**
     * Candidate spacings, one chosen at random each time a tree is moved ahead.
     */
    private float[] treeGaps = null;
    /**
     * The two gates the player must jump; parked far to the side until a stage places one on the
     * track.
     */
    private MatrixNode[] gates = null;
    /**
     * Pool of five pickups moved ahead from orbX and orbGaps; touching one adds 3 to
     * PlayScreen.power.
     */
    private MatrixNode[] orbs;
    /**
     * Lateral X of the n-th orb laid in the level, indexed by orbCount.
     */
    private float[] orbX = null;
    /**
     * Z spacing before the n-th orb; with 20 entries no more than 20 orbs are laid in one run of
     * the level.
     */
    private float[] orbGaps = null;
    /**
     * While true, orbs that fall behind are laid ahead again; cleared when orbCount passes
     * orbLimit or the tables end.
     */
    private boolean orbsActive = true;
    /**
     * Latch that keeps triggerWaves from firing a wave twice; it is also set when the last post is
     * laid and when the final run past gate 0 begins.
     */
    private boolean stageFlag;
    /**
     * Number of posts laid in the current run, used as the index into postOffsets and postGaps.
     */
    private byte postCount;
    /**
     * Number of orbs laid so far: 5 after the constructor. triggerWaves and the beacon read it as
     * a progress marker along the track.
     */
    private byte orbCount;
    /**
     * Slot in the post ring to be laid next.
     */
    private byte postIndex = 0;
    /**
     * Z of the last post that hurt the player, so a single post costs health only once.
     */
    private float lastPostZ;
    /**
     * Z that the first slot of each orb ring cycle is laid beyond.
     */
    private float lastOrbZ;
    /**
     * Particle trail that follows the flare; it is null if its image failed to load.
     */
    private ParticleSystem flareEffect = null;
    /**
     * Projectile that flies toward flareTarget while inPlay.
     */
    private MatrixNode flare = null;
    /**
     * Burning spot placed where the flare lands; it hurts both the player and the engaged rider.
     */
    private MatrixNode flames = null;
    /**
     * Highest orbCount before orb laying stops: 10 at first, 13 after four defeats and 22 after
     * eight.
     */
    private byte orbLimit = 10;
    /**
     * After four defeats, makes a landed flare wait 2000 ms before the next one is aimed.
     */
    private boolean waveActive;
    /**
     * Z that the first post of each ring cycle is measured from.
     */
    private float postBaseZ;
    /**
     * True while flares are being thrown; it gates flare movement, flare drawing and fire damage.
     */
    private boolean inPlay;
    /**
     * Set when a new post or a new flame spot is touched, and cleared once damage is dealt, so
     * each object hits only once.
     */
    private boolean hitPending;
    /**
     * Z of the flame spot that last dealt damage, giving each landing a single hit.
     */
    private float lastHitZ;
    /**
     * Lets the chase camera swing toward the engaged rider; cleared near posts and while flames
     * are in play.
     */
    private boolean canAttack = true;
    /**
     * Dust trail animated on a 500 ms loop just ahead of the player.
     */
    private MatrixNode trail;
    /**
     * Throws flares during the intro; drawn only until the chase starts.
     */
    private MatrixNode trebuchet = null;
    /**
     * The intro runs first to rideStarted and then to chaseStarted; both start true when
     * GameState.ui.gameCompleted is above 0.
     */
    private boolean chaseStarted;
    private boolean rideStarted;
    /**
     * Step of the trebuchet arm's rotation; when it reaches 13 the arm snaps back and a flare is
     * released.
     */
    private int armAngle;
    /**
     * Marks a missed gate, with gateIndex naming which one; update plays that gate's animation
     * until its counter reaches 700.
     */
    private boolean gateHit;
    private int gateIndex;
    /**
     * Flare position before this frame's move, used to give emitted particles a trailing velocity.
     */
    private float flareLastX = 0.0F;
    private float flareLastY = 0.0F;
    /**
     * Milliseconds spent in the trebuchet intro; its phases change at 1000 and 3500.
     */
    private float introTimer = 0.0F;
    /**
     * When true, the next inPlay frame picks a fresh start point and target for the flare.
     */
    private boolean flareReset = true;
    /**
     * Ground point the flare is flying toward.
     */
    private Vector3 flareTarget = new Vector3();
    /**
     * Scratch vector reused each frame for the flare's unit direction.
     */
    private Vector3 flareDirection = new Vector3();
    /**
     * Milliseconds a landed flare has waited while waveActive.
     */
    private float waveTimer;
    /**
     * Next slot to recycle in each ring; slots are laid one behind another, so slot 0 follows the
     * last slot.
     */
    private int tileIndex = 0;
    private int treeIndex = 0;
    private int orbIndex = 0;
    /**
     * Phase of the camera's vertical bob, raised by 0.7 per chase frame.
     */
    private float cameraTime;
    /**
     * Eased direction that biases the chase camera toward a side, above or behind the player.
     */
    private Vector3 cameraLean = new Vector3();
    /**
     * Distance from the camera to the player, eased between 15 and 25 by 0.5 per frame.
     */
    private float cameraDistance = 30.0F;
    /**
     * Screen position last computed for a rider's health bar.
     */
    private int[] barScreenPos;

    /**
     * Builds the level from cached nodes and image files and puts every object at its start
     * position. If an extra part or texture fails to load, the error is logged and setup carries
     * on without it.
     */
    public ChaseLevel(PlayerVehicle vehicle)
    {
        this.vehicle = vehicle;
        this.breakFlag = 14;
        // After the game has been completed, the trebuchet intro and the ride-in are skipped.
        if(GameState.ui.gameCompleted > 0)
        {
            this.chaseStarted = true;
            this.rideStarted = true;
            this.doneFlag = true;
        }

        try
        {
            // If the particle image cannot be loaded, the error is logged and flareEffect stays
            // null.
            this.flareEffect = new ParticleSystem("/Level5/flaresmall.png");
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("particle         ").append(exception).toString());
        }

        this.flare = new MatrixNode(NodeCache.getNode(47));
        this.flames = new MatrixNode(NodeCache.getNode(48));
        this.trebuchet = new MatrixNode(NodeCache.getNode(52));
        // The strike marker and, further down, the pulse sprite start parked far from the track;
        // update moves them in when needed and back out afterwards.
        this.strikeEffect = new MatrixNode(NodeCache.getNode(16));
        this.strikeEffect.setScale(2.0F, 2.0F, 2.0F);
        this.strikeEffect.setPosition(500.0F, -500.0F, 500.0F);
        // The flames start parked at X -3000 until a flare lands.
        this.flames.scale(2.0F, 1.0F, 2.0F);
        this.flames.setPosition(-3000.0F, 0.0F, 3000.0F);
        // The sky model is scaled up, lowered, turned and given new texture filtering.
        this.skybox = new MatrixNode(NodeCache.getNode(49));
        ((Mesh)this.skybox.node).getAppearance(0).getTexture(0).setFiltering(208, 209);
        this.skybox.setScale(40.0F, 40.0F, 40.0F);
        this.skybox.setPosition(0.0F, -20.0F, 0.0F);
        this.skybox.rotate(80.0F, 0.0F, -1.0F, 0.0F);
        this.trail = new MatrixNode(ModelLoader.load("/dust particals01.m3g"));
        this.beaconSprite = new MatrixNode(NodeCache.getNode(20));
        this.beaconSprite.setScale(1.2F, 1.2F, 1.2F);
        this.beaconSprite.setPosition(0.0F, -50.0F, 200.0F);
        this.dust = new MatrixNode(NodeCache.getNode(33));
        // Shares the vehicle's matrix array, so every write to this.matrix moves the vehicle.
        // Index 3 is X, 7 is Y and 11 is Z.
        this.matrix = this.vehicle.matrix;
        // The player starts 4 units left of centre.
        this.matrix[3] = -4.0F;
        // The trebuchet stands 300 units ahead of the player, since forward is negative Z.
        this.trebuchet.setPosition(0.0F, 0.0F, this.matrix[11] - 300.0F);

        MatrixNode part;
        try
        {
            // Adds a copy of an extra mesh, turned upright and nudged, under the vehicle's child
            // that has user ID 1.
            part = new MatrixNode(NodeCache.getNode(2));
            ((Mesh)part.node).setOrientation(-90.0F, 1.0F, 0.0F, 0.0F);
            ((Mesh)part.node).setTranslation(0.3F, 0.0F, -0.3F);
            ((Group)this.vehicle.node.find(1)).addChild((Mesh)part.node.duplicate());
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("Exception  sw ").append(exception).toString());
        }

        try
        {
            // Swaps the texture image of the vehicle's first child mesh.
            Image2D riderImage = new Image2D(Image2D.RGB, Image.createImage("/AlexiaTxt.png"));
            ((Mesh)((Group)this.vehicle.node).getChild(0)).getAppearance(0).getTexture(0).setImage(riderImage);
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("AlexiaH texture load     ").append(exception).toString());
        }

        try
        {
            part = new MatrixNode(NodeCache.getNode(39));
            ((Group)this.vehicle.node.find(1)).addChild((Mesh)part.node.duplicate());
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("Exception  swe ").append(exception).toString());
        }

        // Both riders start parked at X -5000, 1000 units behind the start, until triggerWaves
        // brings them in.
        this.riders = new Hero[2];
        this.riders[0] = new Hero(NodeCache.getNode(35));
        this.riders[0].matrix[11] = 1000.0F;
        this.riders[0].matrix[3] = -5000.0F;
        this.riders[1] = new Hero(this.riders[0].node);
        this.riders[1].matrix[11] = 1000.0F;
        this.riders[1].matrix[3] = -5000.0F;
        // The rider controller gets the vehicle and the shared riders array, so changes made here
        // to the riders are the ones it works on.
        this.enemyController = new RiderController(this.vehicle, this.riders);
        this.horse = new Actor(NodeCache.getNode(38));

        try
        {
            // The player's horse is given the white image.
            Image2D whiteImage = new Image2D(Image2D.RGB, Image.createImage("/Level3/WhiteHorse.png"));
            ((Mesh)((Group)this.horse.node).getChild(0)).getAppearance(0).getTexture(0).setImage(whiteImage);
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("Brown horse   ").append(exception).toString());
        }

        // The vehicle is linked to its horse before the horse's sequences are set.
        this.vehicle.initialize(this.horse);
        this.horse.matrix[3] = -2.0F;
        // The first two values of each entry are 0 and 500 for sequence 0, and 601 and 1200 for
        // sequence 1. update switches to sequence 1 while the vehicle is active and slows time
        // while the frame is below 900.
        int[][] sequences;
        (sequences = new int[2][] )[0] = new int[4];
        sequences[0][1] = 500;
        (sequences[1] = new int[4])[0] = 601;
        sequences[1][1] = 1200;
        this.horse.sequences = sequences;
        this.horse.setSequence((byte)0);
        this.horse.frame = 200;
        this.riderHorses = new Actor[2];
        // The rider mount is a duplicate of the horse node, so its appearance can change without
        // touching the player's horse.
        this.riderHorses[0] = new Actor((Node)NodeCache.getNode(38).duplicate());

        try
        {
            Image2D brownImage = new Image2D(Image2D.RGB, Image.createImage("/Level3/BrownHorse.png"));
            Texture2D brownTexture;
            (brownTexture = new Texture2D(brownImage)).setBlending(Texture2D.FUNC_REPLACE);
            // A duplicated M3G mesh still shares its Appearance, so the appearance is duplicated
            // before the brown texture is set; otherwise the player's horse would turn brown too.
            Appearance brownAppearance;
            (brownAppearance = (Appearance)((Object3D)((Mesh)((Group)this.riderHorses[0].node).getChild(0)).getAppearance(0)).duplicate()).setTexture(0, brownTexture);
            ((Mesh)((Group)this.riderHorses[0].node).getChild(0)).setAppearance(0, brownAppearance);
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("Brown horse   ").append(exception).toString());
        }

        // The second mount shares the first one's node and its single sequence, frames 0 to 500.
        this.riderHorses[1] = new Actor(this.riderHorses[0].node);
        (sequences = new int[1][])[0] = new int[4];
        sequences[0][1] = 500;
        this.riderHorses[0].sequences = sequences;
        this.riderHorses[1].sequences = this.riderHorses[0].sequences;
        this.riderHorses[0].setSequence((byte)0);
        this.riderHorses[1].setSequence((byte)0);
        this.groundTiles = new MatrixNode[4];
        // tileZ is lowered before each assignment, so the tiles sit at Z 0, -149, -298 and -447.
        int tileZ = 149;

        for(int i = 0; i < 4; ++i)
        {
            this.groundTiles[i] = new MatrixNode(NodeCache.getNode(50));
            this.groundTiles[i].matrix[11] = (float)(tileZ -= 149);
        }

        // Each gate gets its own duplicated node so the two can animate on their own; both start
        // parked at X -5000.
        MatrixNode gateModel = new MatrixNode(NodeCache.getNode(36));
        this.gates = new MatrixNode[2];

        for(int i = 0; i < 2; ++i)
        {
            this.gates[i] = new MatrixNode((Node)gateModel.node.duplicate());
            this.gates[i].setPosition(-5000.0F, 0.0F, 0.0F);
            this.gates[i].setScale(1.5F, 1.0F, 1.5F);
        }

        this.orbs = new MatrixNode[5];

        for(int i = 0; i < 5; ++i)
        {
            this.orbs[i] = new MatrixNode(NodeCache.getNode(18));
            this.orbs[i].setScale(3.0F, 3.0F, 3.0F);
            // Element 7 is Y, which lifts each orb to height 3.
            this.orbs[i].setElement(7, 3.0F);
        }

        // Parallel 20-entry tables indexed by orbCount; the first five entries lay the starting
        // orbs and recycleScenery uses the rest.
        this.orbX = new float[]{-8.0F, 8.0F, -6.0F, 8.0F, -7.0F, -7.0F, 9.0F, 9.0F, 7.0F, -7.0F, 7.0F, -9.0F, 9.0F, -7.0F, 8.0F, -4.0F, 8.0F, -9.0F, 8.0F, -7.0F};
        this.orbGaps = new float[]{40.0F, 80.0F, 80.0F, 40.0F, 400.0F, 80.0F, 150.0F, 80.0F, 450.0F, 200.0F, 250.0F, 250.0F, 150.0F, 150.0F, 400.0F, 260.0F, 440.0F, 300.0F, 200.0F, 150.0F};

        // Lays the first five orbs back from Z -200, at -240, -320, -400, -440 and -840, which
        // leaves orbCount at 5.
        for(int i = 0; i < 5; ++i)
        {
            this.orbs[i].matrix[3] = this.orbX[i];
            if(i == 0)
            {
                this.orbs[i].matrix[11] = -200.0F - this.orbGaps[i];
            }
            else
            {
                this.orbs[i].matrix[11] = this.orbs[i - 1].matrix[11] - this.orbGaps[i];
            }

            ++this.orbCount;
        }

        this.posts = new MatrixNode[10];
        // Parallel 17-entry tables read by recycleScenery. A zero gap, as at entries 1, 8 and 10,
        // places a post level with the previous one: X 10 and then -10 at the same Z.
        this.postOffsets = new float[]{10.0F, -10.0F, 8.0F, -8.0F, 8.0F, 8.0F, -8.0F, 10.0F, -10.0F, 10.0F, -10.0F, -8.0F, 8.0F, -8.0F, 8.0F, -8.0F, 8.0F};
        this.postGaps = new float[]{300.0F, 0.0F, 50.0F, 50.0F, 60.0F, 50.0F, 50.0F, 200.0F, 0.0F, 40.0F, 0.0F, 50.0F, 50.0F, 200.0F, 40.0F, 40.0F, 40.0F};

        for(int i = 0; i < 10; ++i)
        {
            this.posts[i] = new MatrixNode(NodeCache.getNode(37));
            // Posts are parked at X -3000 until the post run starts.
            this.posts[i].setElement(3, -3000.0F);
        }

        this.treeGaps = new float[]{50.0F, 100.0F, 120.0F, 200.0F, 30.0F};
        this.trees = new MatrixNode[5];

        for(int i = 0; i < 5; ++i)
        {
            // Even slots stand at X -24 and odd slots at X 24, so neighbouring trees alternate
            // sides.
            if(i % 2 == 0)
            {
                this.trees[i] = new MatrixNode(NodeCache.getNode(51));
                this.trees[i].matrix[3] = -24.0F;
            }
            else
            {
                this.trees[i] = new MatrixNode(NodeCache.getNode(51));
                this.trees[i].matrix[3] = 24.0F;
            }
        }

        // Starts lastPostZ at a parked post's Z, so the first real post counts as new.
        this.lastPostZ = this.posts[0].matrix[11];
        this.pulseSprite = new MatrixNode(NodeCache.getNode(17));
        this.pulseSprite.setScale(2.0F, 2.0F, 2.0F);
        this.pulseSprite.setPosition(500.0F, 500.0F, 500.0F);
    }

    /**
     * Advances the level by one frame. It clamps the time step, animates horse and vehicle, moves
     * the player, recycles scenery, fires waves, flies the flare, resolves collisions and pickups,
     * updates the riders, runs the death timer and then places the camera for the current intro
     * phase. flareLastX and flareLastY are saved before the flare moves, and collisions are
     * checked only after the player has moved.
     */
    public final void update()
    {
        // Caps the shared frame time at 100 ms, so one slow frame moves everything by at most that
        // much.
        if(GameState.frameDelta > 100)
        {
            GameState.frameDelta = 100;
        }

        // An idle horse that has finished its sequence starts sequence 0 again.
        if(!this.horse.playing && !this.vehicle.active)
        {
            this.horse.setSequence((byte)0);
        }
        else if(this.vehicle.active)
        {
            // While a jump plays and the horse frame is under 900, the shared frame time is scaled
            // by 0.3 for everything after this point in the frame: 50 ms becomes 15 ms.
            if(this.horse.frame < 900)
            {
                GameState.frameDelta = (int)((float)GameState.frameDelta * 0.3F);
            }

            if(this.horse.sequenceIndex == 0)
            {
                this.horse.setSequence((byte)1);
            }

            // When the jump sequence ends, vehicle.active and the screen filter are switched off
            // and the horse returns to sequence 0.
            if(!this.horse.playing)
            {
                this.vehicle.active = false;
                this.horse.setSequence((byte)0);
                PlayScreen.drawFilter = false;
            }
        }

        int delta;
        // delta is read after the slow-down, so animation steps use the scaled time as well.
        if((delta = GameState.frameDelta) > 100)
        {
            delta = 100;
        }

        // The trail animation loops every 500 ms.
        this.trail.counter += GameState.frameDelta;
        if(this.trail.counter > 500)
        {
            this.trail.counter = 0;
        }

        this.trail.node.animate(this.trail.counter);
        // The beacon is live only after eight defeats once orbCount passes 19; recycleScenery
        // placed it when the 16th orb was laid.
        if(this.defeatedCount == 8 && this.orbCount > 19)
        {
            float distSq;
            // Squared XZ distance under 6, about 2.4 units, collects the beacon: health is
            // refilled to 59, a pulse plays and the beacon goes back below ground.
            if((distSq = (this.beaconSprite.matrix[3] - this.matrix[3]) * (this.beaconSprite.matrix[3] - this.matrix[3]) + (this.beaconSprite.matrix[11] - this.matrix[11]) * (this.beaconSprite.matrix[11] - this.matrix[11])) < 6.0F)
            {
                this.beaconSprite.setPosition(0.0F, -50.0F, 200.0F);
                PlayScreen.playerHealth = 59;
                this.pulseActive = true;
            }

            // Within squared distance 20000, about 141 units, the beacon animates on a 1000 ms
            // loop.
            if(distSq < 20000.0F)
            {
                this.beaconSprite.counter += GameState.frameDelta;
                if(this.beaconSprite.counter > 1000)
                {
                    this.beaconSprite.counter = 0;
                }

                this.beaconSprite.node.animate(this.beaconSprite.counter);
            }
        }

        // After 14 defeats, 75 units past gate 0 with health left, the vehicle plays sequence 7
        // once (stageFlag latches it), and event 14 is sent when sound is on.
        if(this.defeatedCount == 14 && !this.stageFlag && this.matrix[11] < this.gates[0].matrix[11] - 75.0F && PlayScreen.playerHealth > 0)
        {
            if(GameState.ui.soundState == 1)
            {
                PlayScreen.handleEvent(14);
            }

            this.vehicle.setSequence((byte)7);
            this.stageFlag = true;
        }

        // 25 units further the level ends: controls lock and the player is pinned at X -4. Before
        // the game has been completed, the win dialogue is set up once; afterwards the exit code
        // and map level are set instead.
        if(this.defeatedCount == 14 && this.stageFlag && this.matrix[11] < this.gates[0].matrix[11] - 100.0F)
        {
            ActorController.controlsEnabled = false;
            this.active = false;
            this.vehicle.locked = true;
            this.matrix[3] = -4.0F;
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
            }
            else
            {
                GameState.ui.exitCode = 2;
                GameState.ui.mapLevel = 0;
            }
        }

        this.horse.advanceAndAnimate(delta);
        this.vehicle.updateKart();
        // The trail sits 3.5 units ahead of the player except during a jump.
        if(!this.vehicle.active)
        {
            this.trail.setPosition(this.matrix[3], this.matrix[7], this.matrix[11] - 3.5F);
        }

        // Forward motion is along negative Z by the vehicle's frameStep, and happens only after
        // the ride has begun.
        if(this.rideStarted)
        {
            this.matrix[11] -= this.vehicle.frameStep;
        }

        this.vehicle.advanceAndAnimate(delta);
        // The sky keeps the player's Z.
        this.skybox.matrix[11] = this.matrix[11];
        this.recycleScenery();
        // The flare's position before its move, read below for the particle velocity.
        this.flareLastX = this.flare.matrix[3];
        this.flareLastY = this.flare.matrix[7];
        this.triggerWaves();
        if(this.inPlay)
        {
            // Pick a new landing spot for the flare, or move it toward the current one
            if(this.flareReset)
            {
                // The target is on the ground at the player's X, 55 to 67 units ahead, or 80 to 92
                // units ahead when frameStep is 3 or more, so faster riding is aimed further
                // ahead.
                this.flareTarget.x = this.matrix[3];
                this.flareTarget.y = 0.0F;
                if(this.vehicle.frameStep < 3.0F)
                {
                    this.flareTarget.z = this.matrix[11] - 55.0F - (float)MainCanvas.random.nextInt(13);
                }
                else
                {
                    this.flareTarget.z = this.matrix[11] - 80.0F - (float)MainCanvas.random.nextInt(13);
                }

                // During the ride the flare starts 40 up and 200 ahead at a random X between 25.4
                // and -23.6. In the intro it leaves the trebuchet at height 19, aimed near the
                // camera's Z.
                if(this.rideStarted)
                {
                    this.flare.setPosition(25.4F - (float)MainCanvas.random.nextInt(50), 40.0F, this.matrix[11] - 200.0F);
                }
                else
                {
                    this.flare.setPosition(0.0F, 19.0F, this.trebuchet.getZ());
                    this.flareTarget.x = this.matrix[3] + (float)MainCanvas.random.nextInt(9);
                    this.flareTarget.z = GameState.camera.getElement(11) - 25.0F - (float)MainCanvas.random.nextInt(13);
                }

                this.flareReset = false;
            }
            else if(!this.flareReset)
            {
                // The flare moves a fixed 0.09 units per ms along its unit direction to the
                // target, which is 4.5 units in a 50 ms frame.
                float step = (float)GameState.frameDelta * 0.09F;
                this.flareDirection.x = this.flareTarget.x - this.flare.matrix[3];
                this.flareDirection.y = this.flareTarget.y - this.flare.matrix[7];
                this.flareDirection.z = this.flareTarget.z - this.flare.matrix[11];
                this.flareDirection.normalize();
                this.flare.matrix[3] += this.flareDirection.x * step;
                this.flare.matrix[7] += this.flareDirection.y * step;
                this.flare.matrix[11] += this.flareDirection.z * step;
                // Below ground the flare has landed and the flames move to its X and Z. Without
                // waveActive a new flare is aimed on the next frame; with it, 2000 ms of landed
                // frames must pass first.
                if(this.flare.matrix[7] < 0.0F)
                {
                    if(this.waveActive)
                    {
                        this.waveTimer += (float)GameState.frameDelta;
                        if(this.waveTimer > 2000.0F)
                        {
                            this.flareReset = true;
                            this.waveTimer = 0.0F;
                        }
                    }
                    else
                    {
                        this.flareReset = true;
                    }

                    this.flames.setPosition(this.flare.matrix[3], 2.0F, this.flare.matrix[11]);
                }
            }

            // The flames animate at 0.3 times the frame time and loop at 200.
            MatrixNode impact = this.flames;
            impact.counter = (int)((float)impact.counter + (float)GameState.frameDelta * 0.3F);
            if(this.flames.counter >= 200)
            {
                this.flames.counter = 0;
            }

            this.flames.node.animate(this.flames.counter);
            this.flareEffect.updateParticles();
            // Particles get their velocity from the flare's last move: half its X change,
            // reversed, and its Y change.
            this.flareEffect.emit(this.flare.matrix[3], this.flare.matrix[7], this.flare.matrix[11], (this.flareLastX - this.flare.matrix[3]) * 0.5F, this.flare.matrix[7] - this.flareLastY);
        }

        // Leaving the track width puts the player back at savedX.
        if(this.matrix[3] > (float)this.maxX || this.matrix[3] < (float)(-this.maxX))
        {
            this.matrix[3] = this.vehicle.savedX;
        }

        // Labelled so that a successful gate jump can skip the rest of the checks and the gate
        // animation for this frame.
        collisions:
        {
            if(PlayScreen.playerHealth > 0)
            {
                // Each pair of tests below checks an absolute difference: within 4 units in X and
                // 8 in Z of a rider, the player is pushed back to savedX.
                float reach = 4.0F;
                for(int i = 0; i < this.riders.length; ++i)
                {
                    if((this.matrix[3] <= this.riders[i].matrix[3] || this.matrix[3] - this.riders[i].matrix[3] <= reach) && (this.matrix[3] >= this.riders[i].matrix[3] || this.riders[i].matrix[3] - this.matrix[3] <= reach) && (this.matrix[11] <= this.riders[i].matrix[11] || this.matrix[11] - this.riders[i].matrix[11] <= reach + 4.0F) && (this.matrix[11] >= this.riders[i].matrix[11] || this.riders[i].matrix[11] - this.matrix[11] <= reach + 4.0F))
                    {
                        this.matrix[3] = this.vehicle.savedX;
                    }
                }

                // Any post up to 70 units ahead stops attacking. Touching a post ahead within 9
                // units in X and 4 in Z also ends the scan for this frame.
                for(int i = 0; i < this.posts.length; ++i)
                {
                    if(this.posts[i].matrix[11] < this.matrix[11] && this.posts[i].matrix[11] - this.matrix[11] <= 0.0F && this.posts[i].matrix[11] - this.matrix[11] >= -70.0F)
                    {
                        this.canAttack = false;
                    }

                    if(this.posts[i].matrix[11] < this.matrix[11] && (this.matrix[3] <= this.posts[i].matrix[3] || this.matrix[3] - this.posts[i].matrix[3] <= 9.0F) && (this.matrix[3] >= this.posts[i].matrix[3] || this.posts[i].matrix[3] - this.matrix[3] <= 9.0F) && (this.matrix[11] <= this.posts[i].matrix[11] || this.matrix[11] - this.posts[i].matrix[11] <= 4.0F) && (this.matrix[11] >= this.posts[i].matrix[11] || this.posts[i].matrix[11] - this.matrix[11] <= 4.0F))
                    {
                        if(this.posts[i].matrix[11] + 70.0F > this.matrix[11])
                        {
                            this.canAttack = false;
                        }

                        // hitPending is armed only for a post whose Z differs from the last one
                        // that hurt the player.
                        if(this.lastPostZ != this.posts[i].matrix[11])
                        {
                            this.lastPostZ = this.posts[i].matrix[11];
                            this.hitPending = true;
                        }

                        // A hit costs 3 health, vibrates when vibration is on and plays vehicle
                        // sequence 9.
                        if(this.hitPending && PlayScreen.playerHealth > 0)
                        {
                            PlayScreen.playerHealth -= 3;
                            if(GameState.ui.vibrationState == 1)
                            {
                                MainMIDlet.vibrationOn = true;
                                MainMIDlet.vibrate();
                            }

                            this.hitPending = false;
                            this.vehicle.effectActive = true;
                            this.vehicle.setSequence((byte)9);
                        }
                        break;
                    }
                }

                // Gate jumps exist only at defeat counts 0, 4, 8 and 14.
                if(this.defeatedCount == 0 || this.defeatedCount == 4 || this.defeatedCount == 8 || this.defeatedCount == 14)
                {
                    // The prompt shows 20 to 100 units before gate 0. The jump succeeds 4 to 10
                    // units before it if three presses were counted or all three keys are held; it
                    // then starts vehicle sequence 8, clears the input and turns on the screen
                    // filter.
                    if(this.vehicle.matrix[11] < this.gates[0].matrix[11] + 100.0F && this.vehicle.matrix[11] > this.gates[0].matrix[11] + 20.0F)
                    {
                        this.vehicle.controlsVisible = true;
                    }

                    if(this.vehicle.matrix[11] < this.gates[0].matrix[11] + 10.0F && this.vehicle.matrix[11] > this.gates[0].matrix[11] + 4.0F && (this.vehicle.pressFrames >= 3 || this.vehicle.leftPressed && this.vehicle.centerPressed && this.vehicle.rightPressed))
                    {
                        this.vehicle.active = true;
                        this.vehicle.nextSequence = 8;
                        this.vehicle.setSequence(this.vehicle.nextSequence);
                        this.vehicle.pressFrames = 0;
                        this.vehicle.leftPressed = false;
                        this.vehicle.centerPressed = false;
                        this.vehicle.rightPressed = false;
                        this.vehicle.controlsVisible = false;
                        PlayScreen.drawFilter = true;
                        break collisions;
                    }

                    // For gate 1 the prompt window is shorter, 20 to 50 units; its jump window is
                    // the same 4 to 10 units.
                    if(this.vehicle.matrix[11] < this.gates[1].matrix[11] + 50.0F && this.vehicle.matrix[11] > this.gates[1].matrix[11] + 20.0F)
                    {
                        this.vehicle.controlsVisible = true;
                    }

                    if(this.vehicle.matrix[11] < this.gates[1].matrix[11] + 10.0F && this.vehicle.matrix[11] > this.gates[1].matrix[11] + 4.0F && (this.vehicle.pressFrames >= 3 || this.vehicle.leftPressed && this.vehicle.centerPressed && this.vehicle.rightPressed))
                    {
                        this.vehicle.active = true;
                        this.vehicle.nextSequence = 8;
                        this.vehicle.setSequence(this.vehicle.nextSequence);
                        this.vehicle.pressFrames = 0;
                        this.vehicle.leftPressed = false;
                        this.vehicle.centerPressed = false;
                        this.vehicle.rightPressed = false;
                        this.vehicle.controlsVisible = false;
                        PlayScreen.drawFilter = true;
                        break collisions;
                    }

                    // When a gate is under 10 units ahead and no jump is active, the input is
                    // cleared, that gate's animation starts and, while health remains, 3 health is
                    // lost with vehicle sequence 9.
                    for(int i = 0; i < 2; ++i)
                    {
                        float behind;
                        if((behind = this.matrix[11] - this.gates[i].matrix[11]) > 0.0F && behind < 10.0F && !this.vehicle.active)
                        {
                            this.vehicle.controlsVisible = false;
                            this.vehicle.pressFrames = 0;
                            this.vehicle.leftPressed = false;
                            this.vehicle.centerPressed = false;
                            this.vehicle.rightPressed = false;
                            this.gateHit = true;
                            this.gateIndex = i;
                            if(PlayScreen.playerHealth > 0)
                            {
                                PlayScreen.playerHealth -= 3;
                                if(GameState.ui.vibrationState == 1)
                                {
                                    MainMIDlet.vibrationOn = true;
                                    MainMIDlet.vibrate();
                                }

                                this.vehicle.setSequence((byte)9);
                            }
                        }
                    }
                }

                // While flares fall during the chase, attacking is off. Flames within squared
                // distance 14, about 3.7 units, hurt the player once per landing spot, tracked by
                // lastHitZ.
                if(this.chaseStarted && this.rideStarted && this.inPlay && PlayScreen.playerHealth > 0)
                {
                    this.canAttack = false;
                    float playerDistSq;
                    if((playerDistSq = (this.matrix[3] - this.flames.getX()) * (this.matrix[3] - this.flames.getX()) + (this.matrix[11] - this.flames.getZ()) * (this.matrix[11] - this.flames.getZ())) < 14.0F)
                    {
                        if(this.lastHitZ != this.flames.getZ())
                        {
                            this.lastHitZ = this.flames.getZ();
                            this.hitPending = true;
                        }

                        if(this.hitPending && PlayScreen.playerHealth > 0)
                        {
                            PlayScreen.playerHealth -= 3;
                            if(GameState.ui.vibrationState == 1)
                            {
                                MainMIDlet.vibrationOn = true;
                                MainMIDlet.vibrate();
                            }

                            this.hitPending = false;
                            this.vehicle.effectActive = true;
                            this.vehicle.setSequence((byte)9);
                        }
                    }

                    // The same flames hurt the engaged rider within squared distance 5. A rider at
                    // 0 health plays sequence 5 and locks the other rider; the controller's target
                    // moves to 3, with the rider kept in lastIndex.
                    float enemyDistSq;
                    if(this.enemyController.targetIndex != -1 && (enemyDistSq = (this.riders[this.enemyController.targetIndex].matrix[3] - this.flames.getX()) * (this.riders[this.enemyController.targetIndex].matrix[3] - this.flames.getX()) + (this.riders[this.enemyController.targetIndex].matrix[11] - this.flames.getZ()) * (this.riders[this.enemyController.targetIndex].matrix[11] - this.flames.getZ())) < 5.0F)
                    {
                        if(this.lastHitZ != this.flames.getZ())
                        {
                            this.lastHitZ = this.flames.getZ();
                            this.hitPending = true;
                        }

                        if(this.hitPending)
                        {
                            this.riders[this.enemyController.targetIndex].health -= 3;
                            this.hitPending = false;
                            this.riders[this.enemyController.targetIndex].effectActive = true;
                            this.riders[this.enemyController.targetIndex].setSequence((byte)4);
                            if(this.riders[this.enemyController.targetIndex].health <= 0 && this.riders[this.enemyController.targetIndex].sequenceIndex != 5)
                            {
                                if(this.enemyController.targetIndex == 0)
                                {
                                    this.riders[1].locked = true;
                                }
                                else
                                {
                                    this.riders[0].locked = true;
                                }

                                this.riders[this.enemyController.targetIndex].setSequence((byte)5);
                                this.riders[this.enemyController.targetIndex].phase = 2;
                                this.enemyController.lastIndex = this.enemyController.targetIndex;
                                this.enemyController.targetIndex = 3;
                            }
                        }
                    }
                }

                // Attacking is allowed again once no rider is engaged during the chase.
                if(this.enemyController.targetIndex == -1 && this.chaseStarted && this.rideStarted)
                {
                    this.canAttack = true;
                }
            }

            // A missed gate's animation runs until its counter reaches 700 and then holds there.
            if(this.gateHit)
            {
                this.gates[this.gateIndex].counter += GameState.frameDelta;
                if(this.gates[this.gateIndex].counter > 700)
                {
                    this.gates[this.gateIndex].counter = 700;
                    this.gateHit = false;
                }

                this.gates[this.gateIndex].node.animate(this.gates[this.gateIndex].counter);
            }
        }

        // respawnReady is set when the player's Z exactly equals the engaged rider's Z, and
        // cleared only when no rider is engaged.
        this.enemyController.update();
        if(this.enemyController.targetIndex != -1)
        {
            if(this.vehicle.matrix[11] == this.riders[this.enemyController.targetIndex].matrix[11])
            {
                this.vehicle.respawnReady = true;
            }
        }
        else
        {
            this.vehicle.respawnReady = false;
        }

        // An enabled rider updates and animates. Its mount plays 1.3 times faster and stays under
        // it while ready; otherwise the mount moves ahead at 0.02 units per ms. A rider that is
        // disabled but still active counts one defeat through nextStage, and active is then
        // cleared so it counts only once.
        for(int i = 0; i < this.riders.length; ++i)
        {
            if(this.riders[i].enabled)
            {
                this.riders[i].update();
                this.riders[i].advanceAndAnimate(delta);
                if(!this.riderHorses[i].playing)
                {
                    this.riderHorses[i].setSequence((byte)0);
                }

                this.riderHorses[i].advanceFrame((float)delta * 1.3F);
                if(this.riders[i].ready)
                {
                    this.riderHorses[i].matrix[3] = this.riders[i].matrix[3];
                    this.riderHorses[i].matrix[11] = this.riders[i].matrix[11];
                }
                else
                {
                    this.riderHorses[i].matrix[11] -= (float)delta * 0.02F;
                }
            }
            else if(this.riders[i].active)
            {
                this.riders[i].active = false;
                this.nextStage(i);
            }
        }

        // Squared distance under 5 collects an orb: it moves to X 500 but keeps its Z, so
        // recycling still moves it ahead later.
        for(int i = 0; i < 5; ++i)
        {
            float pickupDistSq;
            if((pickupDistSq = (this.orbs[i].getX() - this.matrix[3]) * (this.orbs[i].getX() - this.matrix[3]) + (this.orbs[i].getZ() - this.matrix[11]) * (this.orbs[i].getZ() - this.matrix[11])) < 5.0F && PlayScreen.playerHealth > 0)
            {
                this.orbs[i].setPosition(500.0F, 3.0F, this.orbs[i].getZ());
                PlayScreen.power += 3;
                this.pulseActive = true;
            }
        }

        // After the ride begins, the player's horse stays under the player.
        if(this.rideStarted)
        {
            this.horse.matrix[3] = this.matrix[3];
            this.horse.matrix[11] = this.matrix[11];
        }

        // At zero health the vehicle starts sequence 10 once and controls lock.
        if(PlayScreen.playerHealth <= 0 && this.vehicle.sequenceIndex != 10)
        {
            this.vehicle.setSequence((byte)10);
            ActorController.controlsEnabled = false;
        }

        // After 10000 ms of sequence 10 the game is over, and the stage assets are loaded if the
        // game-over image is missing.
        if(this.vehicle.sequenceIndex == 10)
        {
            this.vehicle.fallTime += (float)GameState.frameDelta;
            if(this.vehicle.fallTime > 10000.0F)
            {
                this.vehicle.fallTime = 0.0F;
                PlayScreen.gameOver = true;
                ActorController.controlsEnabled = false;
                this.active = false;
                if(GameState.ui.gameOverImage == null)
                {
                    GameState.ui.assetState = 5;
                    GameState.ui.loadStageAssets();
                }
            }
        }

        // Dust follows the player and loops every 500 ms.
        this.dust.matrix[3] = this.matrix[3];
        this.dust.matrix[11] = this.matrix[11];
        this.dust.counter += delta;
        if(this.dust.counter > 500)
        {
            this.dust.counter = 0;
        }

        this.dust.node.animate(this.dust.counter);
        // The chase camera runs only after both intro stages; the branches below set the lean and
        // distance, and the shared code after them places the camera.
        if(this.chaseStarted && this.rideStarted)
        {
            // Chase camera: leans toward the current target and zooms in or out
            Vector3 lean = this.cameraLean;
            // The bob phase moves 0.7 per frame, whatever the frame time.
            this.cameraTime += 0.7F;
            // During a jump the lean points along +X with no Z part.
            if(this.vehicle.active)
            {
                lean.x = 1.0F;
                lean.z = 0.0F;
            }
            else if(this.enemyController.targetIndex != -1 && this.canAttack)
            {
                // With a rider engaged and attacking allowed, lean.y rises 0.01 per frame up to
                // 0.7 and the camera closes in to 15.
                lean.y += 0.01F;
                if(lean.y > 0.7F)
                {
                    lean.y = 0.7F;
                }

                // The lean X takes the side opposite the rider: 1 when the rider is left of the
                // player, -1 otherwise.
                if(this.riders[this.enemyController.targetIndex].matrix[3] < this.matrix[3])
                {
                    lean.x = 1.0F;
                }
                else
                {
                    lean.x = -1.0F;
                }

                lean.z = -0.85F;
                this.cameraDistance -= 0.5F;
                if(this.cameraDistance < 15.0F)
                {
                    this.cameraDistance = 15.0F;
                }
            }
            else if(this.defeatedCount == 14 && !(this.matrix[11] > this.gates[0].matrix[11] - 75.0F) || PlayScreen.playerHealth <= 0)
            {
                // After the final defeat past gate 0, or at zero health, the camera turns to a
                // fixed angle (X -0.5, Z -0.9) and closes in to 15.
                if(this.defeatedCount == 14 || this.matrix[11] < this.gates[1].matrix[11] - 75.0F || PlayScreen.playerHealth <= 0)
                {
                    lean.y += 0.01F;
                    if(lean.y > 0.7F)
                    {
                        lean.y = 0.7F;
                    }

                    lean.x = -0.5F;
                    lean.z = -0.9F;
                    this.cameraDistance -= 0.5F;
                    if(this.cameraDistance < 15.0F)
                    {
                        this.cameraDistance = 15.0F;
                    }
                }
            }
            else
            {
                // Otherwise the camera settles behind the player: lean.y falls to 0.05, the lean
                // points along +Z and the distance grows to 25.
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
                this.cameraDistance += 0.5F;
                if(this.cameraDistance > 25.0F)
                {
                    this.cameraDistance = 25.0F;
                }
            }

            // The camera sits along its own current Z axis (elements 2, 6 and 10) at
            // cameraDistance from the player, pulled 4.5 units toward the lean. With axis (0,0,1),
            // lean Z 1 and distance 25 it sits 25 units behind the player in +Z.
            float cameraX = this.matrix[3] + GameState.camera.getElement(2) * this.cameraDistance + (lean.x - GameState.camera.getElement(2)) * 4.5F;
            float cameraZ = this.matrix[11] + GameState.camera.getElement(10) * this.cameraDistance + (lean.z - GameState.camera.getElement(10)) * 4.5F;
            // Height is 10 plus the distance term, plus a 2.5-unit pull toward lean.y, plus a sine
            // bob of at most 1/6 unit.
            float cameraY = 10.0F + (lean.y - GameState.camera.getElement(6)) * 2.5F + GameState.camera.getElement(6) * this.cameraDistance + (float)Math.sin((double)this.cameraTime) / 6.0F;
            GameState.camera.setPosition(cameraX, cameraY, cameraZ);
            // The view frame looks at the player at height 10 with +Y up.
            GameState.camera.setViewFrame(GameState.camera.getElement(3), GameState.camera.getElement(7), GameState.camera.getElement(11), this.matrix[3], 10.0F, this.matrix[11], 0.0F, 1.0F, 0.0F);
        }
        else if(!this.chaseStarted && this.rideStarted)
        {
            // During the ride-in, the camera is 17 units off the player along the player's own
            // axes at height 12. Once the player passes Z -50 the chase begins, the director
            // releases the camera and the level turns active.
            GameState.camera.setPosition(this.matrix[3] + (this.matrix[2] + 0.2F) * 17.0F, 12.0F, this.matrix[11] - this.matrix[10] * 17.0F);
            GameState.camera.lookAt(this.matrix[3], this.matrix[7] + 10.0F, this.matrix[11]);
            if(this.matrix[11] < -50.0F)
            {
                this.chaseStarted = true;
                GameState.director.cameraLocked = false;
                this.doneFlag = true;
                this.active = true;
            }
        }
        else if(!this.rideStarted)
        {
            // The intro's first 1000 ms frame the trebuchet from height 12, 300 units ahead,
            // looking toward 400 ahead.
            this.doneFlag = false;
            if(this.introTimer <= 1000.0F)
            {
                this.introTimer += (float)GameState.frameDelta;
                GameState.camera.translate(-2.0F, 12.0F, this.matrix[11] - 300.0F);
                GameState.camera.lookAt(-2.0F, 10.0F, this.matrix[11] - 400.0F);
            }
            else if(GameState.camera.getElement(11) < -100.0F)
            {
                // Then the camera slides 2 units per frame toward +Z until its Z reaches -100;
                // introTimer does not advance during the slide.
                GameState.camera.setElement(11, GameState.camera.getElement(11) + 2.0F);
            }
            else if(this.introTimer < 3500.0F)
            {
                // Flares are thrown until introTimer passes 3500 ms. After that the ride starts,
                // the director locks the camera and the level stays inactive until the chase
                // begins.
                this.inPlay = true;
                this.introTimer += (float)GameState.frameDelta;
            }
            else
            {
                this.inPlay = false;
                this.rideStarted = true;
                GameState.director.cameraLocked = true;
                this.active = false;
            }

            // With 50 ms frames the angle steps by 1, and postRotate adds the current angle each
            // frame. The arm turns 1+2+…+12 = 78 degrees, then snaps back at 13 and releases a
            // flare.
            this.armAngle = (int)((float)this.armAngle + (float)GameState.frameDelta * 0.02F);
            if(this.armAngle < 13)
            {
                ((Group)this.trebuchet.node).getChild(1).postRotate((float)this.armAngle, 1.0F, 0.0F, 0.0F);
            }
            else
            {
                this.inPlay = true;
                this.armAngle = 0;
                ((Group)this.trebuchet.node).getChild(1).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
            }
        }

        // The pulse follows the player for 800 ms and is then parked again.
        if(this.pulseActive)
        {
            this.pulseSprite.setPosition(this.matrix[3], this.matrix[7], this.matrix[11]);
            this.pulseSprite.counter += GameState.frameDelta;
            if(this.pulseSprite.counter >= 800)
            {
                this.pulseSprite.counter = 0;
                this.pulseSprite.setPosition(500.0F, 500.0F, 500.0F);
                this.pulseActive = false;
            }

            this.pulseSprite.node.animate(this.pulseSprite.counter);
        }

        // The strike marker shows beside a struck rider, or beside the player when the player is
        // struck.
        if(this.enemyController.targetIndex != -1 && this.riders[this.enemyController.targetIndex].struck)
        {
            this.moveMarker(this.riders[this.enemyController.targetIndex], 1);
        }

        if(this.vehicle.struck)
        {
            this.moveMarker(this.vehicle, 2);
        }

    }

    /**
     * Shows the strike marker for 150 ms beside target, then parks it and clears target.struck. In
     * mode 1 it is offset from the engaged rider, in mode 2 from the player, by 1.1 times elements
     * 0 and 10 of that actor's matrix. The sign of the offset depends on which side of the rider
     * the player is on.
     */
    private void moveMarker(Actor target, int mode)
    {
        this.strikeEffect.counter += GameState.frameDelta;
        if(mode == 1)
        {
            if(this.vehicle.matrix[3] > this.riders[this.enemyController.targetIndex].matrix[3])
            {
                this.strikeEffect.setPosition(this.riders[this.enemyController.targetIndex].matrix[3] - this.riders[this.enemyController.targetIndex].matrix[0] * 1.1F, 7.0F, this.riders[this.enemyController.targetIndex].matrix[11] - this.riders[this.enemyController.targetIndex].matrix[10] * 1.1F);
            }
            else
            {
                this.strikeEffect.setPosition(this.riders[this.enemyController.targetIndex].matrix[3] + this.riders[this.enemyController.targetIndex].matrix[0] * 1.1F, 7.0F, this.riders[this.enemyController.targetIndex].matrix[11] + this.riders[this.enemyController.targetIndex].matrix[10] * 1.1F);
            }
        }
        else if(mode == 2)
        {
            // The rider who struck her may have been unhorsed since: then the one engaged last
            if(this.vehicle.matrix[3] > this.riders[this.enemyController.targetIndex != -1 ? this.enemyController.targetIndex : this.enemyController.lastIndex].matrix[3])
            {
                this.strikeEffect.setPosition(this.matrix[3] + this.matrix[0] * 1.1F, 7.0F, this.matrix[11] + this.matrix[10] * 1.1F);
            }
            else
            {
                this.strikeEffect.setPosition(this.matrix[3] - this.matrix[0] * 1.1F, 7.0F, this.matrix[11] - this.matrix[10] * 1.1F);
            }
        }

        // The counter rises before this check, so the last frame animates from counter 0 after
        // parking.
        if(this.strikeEffect.counter > 150)
        {
            this.strikeEffect.counter = 0;
            target.struck = false;
            this.strikeEffect.setPosition(500.0F, -500.0F, 500.0F);
        }

        this.strikeEffect.node.animate(this.strikeEffect.counter);
    }

    /**
     * Moves pool members that have fallen behind the player to the front of their ring, each one a
     * gap beyond the slot before it. No objects are created here. Ground and trees recycle without
     * end; posts and orbs step through their tables and stop at the end, or at orbLimit for orbs.
     */
    private void recycleScenery()
    {
        // A tile 300 units behind is laid 149 units beyond the previous slot, with slot 0
        // following the last slot, so four tiles cover 596 units.
        if(this.matrix[11] < this.groundTiles[this.tileIndex].matrix[11] - 300.0F)
        {
            if(this.tileIndex - 1 >= 0)
            {
                this.groundTiles[this.tileIndex].matrix[11] = this.groundTiles[this.tileIndex - 1].matrix[11] - 149.0F;
            }
            else
            {
                this.groundTiles[this.tileIndex].matrix[11] = this.groundTiles[this.groundTiles.length - 1].matrix[11] - 149.0F;
            }

            ++this.tileIndex;
            if(this.tileIndex > this.groundTiles.length - 1)
            {
                this.tileIndex = 0;
            }
        }

        // A tree 60 units behind is laid beyond the previous slot at a randomly chosen gap.
        if(this.matrix[11] < this.trees[this.treeIndex].matrix[11] - 60.0F)
        {
            if(this.treeIndex - 1 >= 0)
            {
                this.trees[this.treeIndex].matrix[11] = this.trees[this.treeIndex - 1].matrix[11] - this.treeGaps[MainCanvas.random.nextInt(5)];
            }
            else
            {
                this.trees[this.treeIndex].matrix[11] = this.trees[this.trees.length - 1].matrix[11] - this.treeGaps[MainCanvas.random.nextInt(5)];
            }

            ++this.treeIndex;
            if(this.treeIndex > this.trees.length - 1)
            {
                this.treeIndex = 0;
            }
        }

        // The first slot of each cycle is measured from postBaseZ: the player's Z set at eight
        // defeats, or the last slot's Z once the ring wraps.
        if(this.postsActive && this.matrix[11] < this.posts[this.postIndex].matrix[11] - 60.0F)
        {
            if(this.postIndex - 1 >= 0)
            {
                this.posts[this.postIndex].matrix[11] = this.posts[this.postIndex - 1].matrix[11] - this.postGaps[this.postCount];
            }
            else
            {
                this.posts[this.postIndex].matrix[11] = this.postBaseZ - this.postGaps[this.postCount];
            }

            // X comes from the table. After all 17 entries, laying stops and stageFlag is set,
            // which arms the third-wave check in triggerWaves.
            this.posts[this.postIndex].matrix[3] = this.postOffsets[this.postCount];
            ++this.postCount;
            ++this.postIndex;
            if(this.postCount > this.postOffsets.length - 1)
            {
                this.postsActive = false;
                this.stageFlag = true;
            }

            if(this.postIndex > this.posts.length - 1)
            {
                this.postIndex = 0;
                this.postBaseZ = this.posts[this.posts.length - 1].matrix[11];
            }
        }

        if(this.orbsActive && this.matrix[11] < this.orbs[this.orbIndex].matrix[11] - 30.0F)
        {
            // Up to orbCount 10, lastOrbZ follows the last slot, so a new cycle starts beyond the
            // farthest orb.
            if(this.orbCount < 11)
            {
                this.lastOrbZ = this.orbs[this.orbs.length - 1].matrix[11];
            }

            if(this.orbIndex - 1 >= 0)
            {
                this.orbs[this.orbIndex].matrix[11] = this.orbs[this.orbIndex - 1].matrix[11] - this.orbGaps[this.orbCount];
            }
            else
            {
                this.orbs[this.orbIndex].matrix[11] = this.lastOrbZ - this.orbGaps[this.orbCount];
                this.lastOrbZ = this.orbs[this.orbIndex].matrix[11];
            }

            this.orbs[this.orbIndex].matrix[3] = this.orbX[this.orbCount];
            // At the 16th orb the beacon is placed 70 units behind it, at X -6 and height 4.
            if(this.orbCount == 16)
            {
                this.beaconSprite.setPosition(-6.0F, 4.0F, this.orbs[this.orbIndex].matrix[11] + 70.0F);
            }

            ++this.orbCount;
            ++this.orbIndex;
            // Laying stops once orbCount passes the table length or orbLimit. With limit 10 and
            // five starting orbs, six more are laid, ending at count 11.
            if(this.orbCount > this.orbGaps.length - 1 || this.orbCount > this.orbLimit)
            {
                this.orbsActive = false;
            }

            // When the ring wraps, the next cycle is laid beyond the last slot.
            if(this.orbIndex > this.orbs.length - 1)
            {
                this.orbIndex = 0;
                this.lastOrbZ = this.orbs[this.orbs.length - 1].matrix[11];
            }
        }

    }

    /**
     * Starts the flares, places gate 0 and brings the riders in at three points: no defeats, four
     * and eight. The stageFlag latch keeps each wave from firing twice.
     */
    private void triggerWaves()
    {
        // Flares start when the player passes orbs[3] while orbCount is 9 or less.
        if(this.matrix[11] < this.orbs[3].matrix[11] && this.orbCount <= 9 && !this.inPlay)
        {
            this.inPlay = true;
        }

        // While orbCount is 10 or 11, gate 0 is held at Z -1300 with its animation reset, on every
        // such frame.
        if(this.orbCount >= 10 && this.orbCount <= 11)
        {
            this.gates[0].setPosition(0.0F, 0.0F, -1300.0F);
            this.gates[0].node.animate(0);
        }

        // The three wave cases, each standing alone since && binds before ||. No defeats with gate
        // 0 passed and orbCount over 9. Four defeats with stageFlag set, gate 1 passed and
        // orbCount over 11. Eight defeats with stageFlag set and posts[6] passed.
        if(!this.stageFlag && this.matrix[11] < this.gates[0].matrix[11] && this.orbCount > 9 && this.defeatedCount == 0 || this.stageFlag && this.matrix[11] < this.gates[1].matrix[11] && this.orbCount > 11 && this.defeatedCount == 4 || this.stageFlag && this.defeatedCount == 8 && this.matrix[11] < this.posts[6].matrix[11])
        {
            // Rider 0 comes in 45 units behind and locked, rider 1 150 units ahead and unlocked.
            this.riders[0].matrix[11] = this.vehicle.matrix[11] + 45.0F;
            this.riders[0].matrix[3] = -8.0F;
            this.riders[0].locked = true;
            this.riders[1].matrix[11] = this.vehicle.matrix[11] - 150.0F;
            this.riders[1].matrix[3] = 8.0F;
            this.riders[1].locked = false;
            // For the first wave only stageFlag and inPlay change, so the riders keep their
            // current health and flags. The later waves clear stageFlag and revive both riders at
            // 30 health with their mounts under them.
            if(this.defeatedCount == 0)
            {
                this.stageFlag = true;
                this.inPlay = false;
                return;
            }

            if(this.defeatedCount == 4 || this.defeatedCount == 8)
            {
                this.stageFlag = false;

                for(int i = 0; i < 2; ++i)
                {
                    this.riders[i].health = 30;
                    this.riders[i].enabled = true;
                    this.riderHorses[i].matrix[3] = this.riders[i].matrix[3];
                    this.riderHorses[i].matrix[11] = this.riders[i].matrix[11];
                    this.riders[i].ready = true;
                    this.riders[i].active = true;
                }

                return;
            }
        }

    }

    /**
     * Counts one defeat and sets up what the new count means. update calls it when a rider turns
     * disabled; restart calls it to replay the eight-defeat setup.
     */
    private void nextStage(int enemy)
    {
        this.inPlay = false;
        ++this.defeatedCount;
        // Counts 1, 2, 5, 6 and 9 to 12 bring the fallen rider straight back; the other counts
        // leave it out. Each of the first two waves therefore takes 4 defeats and the last takes
        // 6.
        if(this.defeatedCount < 3 || this.defeatedCount > 4 && this.defeatedCount < 7 || this.defeatedCount > 8 && this.defeatedCount < 13)
        {
            // The returning rider gets a random X between 5.4 and -3.6.
            this.riders[enemy].matrix[3] = 5.4F - (float)MainCanvas.random.nextInt(10);
            // After an even count it returns 150 units ahead, after an odd count 60 units behind;
            // it is unlocked either way.
            if(this.defeatedCount % 2 == 0)
            {
                this.riders[enemy].matrix[11] = this.matrix[11] - 150.0F;
                this.riders[enemy].locked = false;
            }
            else
            {
                this.riders[enemy].matrix[11] = this.matrix[11] + 60.0F;
                this.riders[enemy].locked = false;
            }

            this.riderHorses[enemy].matrix[3] = this.riders[enemy].matrix[3];
            this.riderHorses[enemy].matrix[11] = this.riders[enemy].matrix[11];
            this.riders[enemy].health = 30;
            this.riders[enemy].enabled = true;
            this.riders[enemy].ready = true;
            this.riders[enemy].active = true;
        }

        // At four defeats, gate 1 goes 200 units ahead, orbs resume from there up to limit 13 and
        // landed flares start waiting 2000 ms.
        if(this.defeatedCount == 4)
        {
            this.orbLimit = 13;
            this.orbsActive = true;
            this.orbIndex = 0;
            this.gates[1].setPosition(0.0F, 0.0F, this.matrix[11] - 200.0F);
            this.gates[1].node.animate(0);
            this.gates[1].counter = 0;
            this.lastOrbZ = this.matrix[11] - 200.0F;
            this.waveActive = true;
        }

        // At eight defeats, posts and orbs restart from the vehicle's Z, gate 0 goes 150 units
        // ahead of it and flares stop; orbLimit 22 lets the orb table run to its end.
        if(this.defeatedCount == 8)
        {
            this.postBaseZ = this.vehicle.matrix[11];
            this.lastOrbZ = this.vehicle.matrix[11];
            this.gates[0].setPosition(0.0F, 0.0F, this.postBaseZ - 150.0F);
            this.gates[0].node.animate(0);
            this.gates[0].counter = 0;
            this.postsActive = true;
            this.orbsActive = true;
            this.inPlay = false;
            this.orbLimit = 22;
            this.orbIndex = 0;
            if(PlayScreen.playerHealth > 0)
            {
                // Saves health and power as the checkpoint that restart restores; nothing is saved
                // if the player is dead.
                this.turnState = PlayScreen.playerHealth;
                this.turnDir = PlayScreen.power;
            }
        }

        // Flares stop at 13 defeats.
        if(this.defeatedCount == 13)
        {
            this.inPlay = false;
        }

        // At 14 defeats the final gate is placed 150 units ahead with its animation reset.
        if(this.defeatedCount == 14)
        {
            this.gates[0].setPosition(0.0F, 0.0F, this.matrix[11] - 150.0F);
            this.gates[0].node.animate(0);
            this.gates[0].counter = 0;
        }

    }

    /**
     * Draws in a fixed order: sky, ground, riders with their mounts, then the player's horse.
     * Posts, gates and orbs are drawn only between 250 units ahead and 45 units behind the player;
     * for trees the limit behind is 60.
     */
    protected final void render()
    {
        this.skybox.render();

        int i;
        for(i = 0; i < this.groundTiles.length; ++i)
        {
            this.groundTiles[i].render();
        }

        for(i = 0; i < this.riders.length; ++i)
        {
            this.riderHorses[i].render();
            this.riders[i].render();
        }

        this.horse.render();

        for(i = 0; i < this.posts.length; ++i)
        {
            if(this.matrix[11] + 45.0F > this.posts[i].matrix[11] && this.posts[i].matrix[11] > this.matrix[11] - 250.0F)
            {
                this.posts[i].render();
            }
        }

        for(i = 0; i < 2; ++i)
        {
            if(this.matrix[11] + 45.0F > this.gates[i].matrix[11] && this.gates[i].matrix[11] > this.matrix[11] - 250.0F)
            {
                this.gates[i].render();
            }
        }

        for(i = 0; i < this.orbs.length; ++i)
        {
            if(this.matrix[11] + 45.0F > this.orbs[i].matrix[11] && this.orbs[i].matrix[11] > this.matrix[11] - 250.0F)
            {
                this.orbs[i].render();
            }
        }

        for(i = 0; i < this.trees.length; ++i)
        {
            if(this.matrix[11] + 60.0F > this.trees[i].matrix[11] && this.trees[i].matrix[11] > this.matrix[11] - 250.0F)
            {
                this.trees[i].render();
            }
        }

        // The trebuchet is drawn only before the chase starts.
        if(!this.chaseStarted)
        {
            this.trebuchet.render();
        }

        // Flare, flames and particles are drawn only while flares are in play.
        if(this.inPlay)
        {
            this.flareEffect.render();
            this.flames.render();
            this.flare.render();
        }

        // These effects are drawn every frame; when idle they sit parked far from the view.
        this.beaconSprite.render();
        this.pulseSprite.render();
        this.trail.render();
        this.strikeEffect.render();
    }

    /**
     * Resets the level for another attempt. Shared flags, riders and pools are reset first. Then
     * either the whole level is rebuilt (fewer than 8 defeats) or play resumes from the
     * eight-defeat checkpoint.
     */
    protected final void restart()
    {
        PlayScreen.drawFilter = false;
        this.vehicle.respawnReady = false;
        this.doneFlag = true;
        this.spawnFlag = true;
        this.vehicle.fallTime = 8461.0F;
        this.horse.frame = 200;
        this.orbsActive = true;
        this.stageFlag = false;
        this.postIndex = 0;
        this.hitPending = false;
        this.tileIndex = 0;
        this.treeIndex = 0;
        this.gateHit = false;
        this.inPlay = false;
        this.waveActive = false;
        ActorController.controlsEnabled = true;
        this.vehicle.locked = false;
        this.active = true;

        int i;
        // Both riders are parked again at 30 health; only rider 1 starts locked.
        for(i = 0; i < 2; ++i)
        {
            this.riders[i].matrix[11] = 1000.0F;
            this.riders[i].matrix[3] = -5000.0F;
            this.riders[i].active = true;
            this.riders[i].enabled = true;
            this.riders[i].ready = true;
            this.riderHorses[i].matrix[3] = this.riders[i].matrix[3];
            this.riderHorses[i].matrix[11] = this.riders[i].matrix[11];
            this.riders[i].health = 30;
        }

        this.riders[0].locked = false;
        this.riders[1].locked = true;
        // tileZ starts at 298 here, so the tiles sit at Z 149, 0, -149 and -298, with height -2.
        int tileZ = 298;

        for(i = 0; i < 4; ++i)
        {
            this.groundTiles[i].matrix[11] = (float)(tileZ -= 149);
            this.groundTiles[i].matrix[7] = -2.0F;
        }

        for(i = 0; i < this.trees.length; ++i)
        {
            if(i % 2 == 0)
            {
                this.trees[i].matrix[3] = -24.0F;
            }
            else
            {
                this.trees[i].matrix[3] = 24.0F;
            }

            // Trees are set 30 to 200 units behind the start, so recycling moves them ahead as the
            // player rides.
            this.trees[i].matrix[11] = this.treeGaps[MainCanvas.random.nextInt(5)];
        }

        // Both gates are parked far off the track with their animations reset.
        this.gates[0].setPosition(-50000.0F, 0.0F, 5000.0F);
        this.gates[1].setPosition(-50000.0F, 0.0F, 5000.0F);
        this.gates[0].counter = 0;
        this.gates[1].counter = 0;
        this.gates[0].node.animate(0);
        this.gates[1].node.animate(0);
        // The full restart resets defeatedCount to 0, so the checkpoint branch below cannot also
        // run.
        if(this.defeatedCount < 8)
        {
            // Reloads through NodeCache.game unless gameCompleted is exactly 1, in which case
            // health and power are set to 59.
            if(GameState.ui.gameCompleted != 1)
            {
                NodeCache.game.load();
            }
            else
            {
                PlayScreen.playerHealth = 59;
                PlayScreen.power = 59;
            }

            this.turnState = 0;
            this.turnDir = 0;
            this.vehicle.setPosition(-4.0F, 0.0F, 100.0F);
            this.defeatedCount = 0;
            this.orbIndex = 0;
            this.postBaseZ = 0.0F;
            this.lastOrbZ = 0.0F;
            this.orbLimit = 10;

            // Orbs are laid out as in the constructor; orbCount is set to 5 on each pass of the
            // loop.
            for(i = 0; i < 5; ++i)
            {
                this.orbs[i].matrix[3] = this.orbX[i];
                if(i == 0)
                {
                    this.orbs[i].matrix[11] = -200.0F - this.orbGaps[i];
                }
                else
                {
                    this.orbs[i].matrix[11] = this.orbs[i - 1].matrix[11] - this.orbGaps[i];
                }

                this.orbCount = 5;
            }
        }

        // Checkpoint restart between eight and fourteen defeats.
        if(this.defeatedCount >= 8 && this.defeatedCount <= 14)
        {
            // The saved health and power are restored only if the player died.
            if(PlayScreen.playerHealth <= 0)
            {
                PlayScreen.playerHealth = this.turnState;
                PlayScreen.power = this.turnDir;
            }

            this.vehicle.setPosition(0.0F, 0.0F, -200.0F);
            this.beaconSprite.setIdentity();
            this.beaconSprite.setPosition(0.0F, -50.0F, 200.0F);
            this.postCount = 0;

            // Orbs move to Z 20, behind the player at -200, so recycling lays them ahead again.
            for(i = 0; i < 5; ++i)
            {
                this.orbs[i].setElement(11, 20.0F);
            }

            // Posts are parked at X -3000 and Z 0 before the run restarts.
            for(i = 0; i < 10; ++i)
            {
                this.posts[i].setElement(3, -3000.0F);
                this.posts[i].setElement(11, 0.0F);
            }

            // With defeatedCount at 7, nextStage(0) raises it to 8 and runs that setup again:
            // posts and orbs restart from the player's Z, gate 0 goes 150 units ahead and the
            // checkpoint is saved again.
            this.orbCount = 14;
            this.defeatedCount = 7;
            this.stageFlag = false;
            this.nextStage(0);
            // One recycle and one wave check run now, so the first post and orb are laid before
            // the next frame.
            this.recycleScenery();
            this.triggerWaves();
        }

    }

    /**
     * Does nothing; this level counts defeats in nextStage.
     */
    protected final void onEnemyDefeated(Fighter fighter)
    {
    }

    /**
     * Returns false whatever the state.
     */
    protected final boolean isPlayerBlocked()
    {
        return false;
    }

    /**
     * Returns false; the coordinates are ignored.
     */
    protected final boolean isWallBetween(int x, int y)
    {
        return false;
    }

    /**
     * While the player lives, draws a health bar over each rider within 20 units. While
     * controlsVisible it also draws the three-press jump prompt.
     */
    protected final void drawHud()
    {
        if(PlayScreen.playerHealth > 0)
        {
            for(int i = 0; i < 2; ++i)
            {
                float distance;
                // The distance is cut to a whole number before it is compared with 20.
                if((distance = (int)Math.sqrt((this.matrix[3] - this.riders[i].matrix[3]) * (this.matrix[3] - this.riders[i].matrix[3]) + (this.matrix[11] - this.riders[i].matrix[11]) * (this.matrix[11] - this.riders[i].matrix[11]))) < 20.0F)
                {
                    // Project the point above the enemy to screen space for its health bar
                    float x = this.riders[i].matrix[3];
                    float y = this.riders[i].matrix[7] + 7.0F;
                    float z = this.riders[i].matrix[11];
                    float halfWidth = (float)(MainCanvas.width / 2);
                    float halfHeight = (float)(MainCanvas.height / 2);
                    // Projection times the inverted camera transform maps the point to clip space.
                    // Dividing by w gives -1 to 1, which is mapped to pixels with Y flipped: ndcX
                    // 0 lands on halfWidth and ndcY 1 on row 0.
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
                    int[] screenPos;
                    (screenPos = new int[2])[0] = (int)(ndcX * halfWidth + halfWidth);
                    screenPos[1] = (int)(-ndcY * halfHeight + halfHeight);
                    this.barScreenPos = screenPos;
                    GameState.screenGraphics.setColor(0);
                    // The outline is 31 by 5 and the fill is as wide as the rider's health, so
                    // full health of 30 fits inside the outline. The fill colour changes as soon
                    // as health drops below 30.
                    GameState.screenGraphics.drawRect(this.barScreenPos[0] - 21, this.barScreenPos[1] - 28, 31, 5);
                    if(this.riders[i].health == 30)
                    {
                        GameState.screenGraphics.setColor(65280);
                    }
                    else
                    {
                        GameState.screenGraphics.setColor(16711680);
                    }

                    GameState.screenGraphics.fillRect(this.barScreenPos[0] - 20, this.barScreenPos[1] - 27, this.riders[i].health, 4);
                }
            }
        }

        if(this.vehicle.controlsVisible)
        {
            // The three circles light left, middle and right as pressFrames reaches 1, 2 and 3, or
            // as each matching key is held.
            if(this.vehicle.pressFrames >= 1 || this.vehicle.leftPressed)
            {
                GameState.screenGraphics.setColor(65280);
            }
            else
            {
                GameState.screenGraphics.setColor(10878998);
            }

            GameState.screenGraphics.fillArc((MainCanvas.width >> 1) - 25, MainCanvas.height - 28, 23, 23, 0, 360);
            if(this.vehicle.pressFrames >= 2 || this.vehicle.centerPressed)
            {
                GameState.screenGraphics.setColor(65280);
            }
            else
            {
                GameState.screenGraphics.setColor(10878998);
            }

            GameState.screenGraphics.fillArc((MainCanvas.width >> 1) + 1, MainCanvas.height - 28, 23, 23, 0, 360);
            if(this.vehicle.pressFrames >= 3 || this.vehicle.rightPressed)
            {
                GameState.screenGraphics.setColor(65280);
            }
            else
            {
                GameState.screenGraphics.setColor(10878998);
            }

            GameState.screenGraphics.fillArc((MainCanvas.width >> 1) + 27, MainCanvas.height - 28, 23, 23, 0, 360);

            // Rings are drawn at offsets -26, 0 and 26 around the filled circles.
            for(int i = -1; i < 2; ++i)
            {
                GameState.screenGraphics.setColor(14073971);
                GameState.screenGraphics.drawArc((MainCanvas.width >> 1) + i * 26, MainCanvas.height - 29, 25, 25, 0, 360);
            }

            // The icon is placed so it ends just left of the left circle.
            GameState.font.drawIcon((byte)9, (MainCanvas.width >> 1) - 26 - GameState.font.measureColorLine(9) + 5, MainCanvas.height - 20);
        }

    }

    protected final boolean canSee(Fighter fighter)
    {
        return false;
    }

    protected final void handleKey(int keyCode)
    {
    }

    protected final boolean isInBounds(float x, float z)
    {
        return false;
    }

    /**
     * Drops this level's references and removes the node IDs it used from NodeCache, then asks for
     * garbage collection.
     */
    protected final void release()
    {
        this.vehicle = null;
        this.matrix = null;
        this.riders = null;
        this.enemyController = null;
        this.horse = null;
        this.riderHorses = null;
        this.groundTiles = null;
        this.trees = null;
        this.posts = null;
        this.dust = null;
        this.skybox = null;
        this.postOffsets = null;
        this.postGaps = null;
        this.treeGaps = null;
        this.gates = null;
        this.orbs = null;
        this.orbX = null;
        this.orbGaps = null;
        this.flareEffect = null;
        this.flare = null;
        this.flames = null;
        this.trail = null;
        this.trebuchet = null;
        this.beaconSprite = null;
        this.pulseSprite = null;
        NodeCache.removeNode(1);
        NodeCache.removeNode(33);
        NodeCache.removeNode(34);
        NodeCache.removeNode(35);
        NodeCache.removeNode(36);
        NodeCache.removeNode(37);
        NodeCache.removeNode(38);
        NodeCache.removeNode(39);
        NodeCache.removeNode(47);
        NodeCache.removeNode(48);
        NodeCache.removeNode(49);
        NodeCache.removeNode(50);
        NodeCache.removeNode(51);
        NodeCache.removeNode(52);
        System.gc();
    }

    protected final boolean isBlocked(int x, int y, float range)
    {
        return false;
    }
}
