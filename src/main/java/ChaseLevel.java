import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class ChaseLevel extends ActorController
{
    private Hero[] enemies3 = null;
    private RiderController enemyController = null;
    private Sprite2 horse = null;
    private Sprite2[] horseMeshes = null;
    private MatrixNode[] groundTiles = null;
    private MatrixNode[] hurdles = null;
    private MatrixNode[] posts = null;
    private float[] postOffsets = null;
    private byte maxX = 11;
    private MatrixNode dust = null;
    private MatrixNode shadow = null;
    private float[] postGaps = null;
    private boolean postsActive;
    private float[] hurdleHeights = null;
    private MatrixNode[] bumpers = null;
    private MatrixNode[] obstacles;
    private float[] obstacleX = null;
    private float[] obstacleGap = null;
    private boolean obstaclesActive = true;
    private boolean stageFlag;
    private byte obstacleIndex;
    private byte obstacleCount;
    private byte postIndex = 0;
    private float lastPostZ;
    private float lastObstacleZ;
    private ParticleSystem flareEffect = null;
    private MatrixNode flareA = null;
    private MatrixNode flareB = null;
    private byte obstacleLimit = 10;
    private boolean waveActive;
    private float hurdleZ;
    private boolean inPlay;
    private boolean hitPending;
    private float lastHitZ;
    private boolean canAttack = true;
    private MatrixNode trail;
    private MatrixNode rider = null;
    private boolean chaseStarted;
    private boolean rideStarted;
    private int intro;
    private boolean bumperHit;
    private int bumperIndex;
    private float flareLastX = 0.0F;
    private float flareLastY = 0.0F;
    private float introTimer = 0.0F;
    private boolean flareReset = true;
    private Vector3 cameraFrom = new Vector3();
    private Vector3 cameraDelta = new Vector3();
    private float waveTimer;
    private int tileIndex = 0;
    private int hurdleIndex = 0;
    private int obstacleIdx2 = 0;
    private float cameraTime;
    private Vector3 cameraLean = new Vector3();
    private float cameraDistance = 30.0F;
    private int[] barScreenPos;

    public ChaseLevel(PlayerVehicle vehicle)
    {
        this.vehicle = vehicle;
        this.breakFlag = 14;
        if(GameState.ui.gameCompleted > 0)
        {
            this.chaseStarted = true;
            this.rideStarted = true;
            this.doneFlag = true;
        }

        try
        {
            this.flareEffect = new ParticleSystem("/Level5/flaresmall.png");
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("particle         ").append(exception).toString());
        }

        this.flareA = new MatrixNode(NodeCache.getNode(47));
        this.flareB = new MatrixNode(NodeCache.getNode(48));
        this.rider = new MatrixNode(NodeCache.getNode(52));
        this.strikeEffect = new MatrixNode(NodeCache.getNode(16));
        this.strikeEffect.setScale(2.0F, 2.0F, 2.0F);
        this.strikeEffect.setPosition(500.0F, -500.0F, 500.0F);
        this.flareB.scale(2.0F, 1.0F, 2.0F);
        this.flareB.setPosition(-3000.0F, 0.0F, 3000.0F);
        this.shadow = new MatrixNode(NodeCache.getNode(49));
        ((Mesh)this.shadow.node).getAppearance(0).getTexture(0).setFiltering(208, 209);
        this.shadow.setScale(40.0F, 40.0F, 40.0F);
        this.shadow.setPosition(0.0F, -20.0F, 0.0F);
        this.shadow.rotate(80.0F, 0.0F, -1.0F, 0.0F);
        this.trail = new MatrixNode(ModelLoader.load("/dust particals01.m3g"));
        this.beaconSprite = new MatrixNode(NodeCache.getNode(20));
        this.beaconSprite.setScale(1.2F, 1.2F, 1.2F);
        this.beaconSprite.setPosition(0.0F, -50.0F, 200.0F);
        this.dust = new MatrixNode(NodeCache.getNode(33));
        this.matrix = this.vehicle.matrix;
        this.matrix[3] = -4.0F;
        this.rider.setPosition(0.0F, 0.0F, this.matrix[11] - 300.0F);

        MatrixNode part;
        try
        {
            part = new MatrixNode(NodeCache.getNode(2));
            ((Mesh)part.node).setOrientation(-90.0F, 1.0F, 0.0F, 0.0F);
            ((Mesh)part.node).setTranslation(0.3F, 0.0F, -0.3F);
            ((Group)((Object3D)this.vehicle.node).find(1)).addChild((Mesh)((Object3D)part.node).duplicate());
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("Exception  sw ").append(exception).toString());
        }

        try
        {
            Image2D riderImage = new Image2D(99, Image.createImage("/AlexiaTxt.png"));
            ((Mesh)((Group)(Object)this.vehicle.node).getChild(0)).getAppearance(0).getTexture(0).setImage(riderImage);
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("AlexiaH texture load     ").append(exception).toString());
        }

        try
        {
            part = new MatrixNode(NodeCache.getNode(39));
            ((Group)((Object3D)this.vehicle.node).find(1)).addChild((Mesh)((Object3D)part.node).duplicate());
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("Exception  swe ").append(exception).toString());
        }

        this.enemies3 = new Hero[2];
        this.enemies3[0] = new Hero(NodeCache.getNode(35));
        this.enemies3[0].matrix[11] = 1000.0F;
        this.enemies3[0].matrix[3] = -5000.0F;
        this.enemies3[1] = new Hero(this.enemies3[0].node);
        this.enemies3[1].matrix[11] = 1000.0F;
        this.enemies3[1].matrix[3] = -5000.0F;
        this.enemyController = new RiderController(this.vehicle, this.enemies3);
        this.horse = new Sprite2(NodeCache.getNode(38));

        try
        {
            Image2D whiteImage = new Image2D(99, Image.createImage("/Level3/WhiteHorse.png"));
            ((Mesh)((Group)(Object)this.horse.node).getChild(0)).getAppearance(0).getTexture(0).setImage(whiteImage);
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("Brown horse   ").append(exception).toString());
        }

        this.vehicle.initialize(this.horse);
        this.horse.matrix[3] = -2.0F;
        Sprite2 whiteHorse = this.horse;
        int[][] sequences;
        (sequences = new int[2][] )[0] = new int[4];
        sequences[0][1] = 500;
        (sequences[1] = new int[4])[0] = 601;
        sequences[1][1] = 1200;
        whiteHorse.sequences = sequences;
        this.horse.setSequence((byte)0);
        this.horse.frame = 200;
        this.horseMeshes = new Sprite2[2];
        this.horseMeshes[0] = new Sprite2((Node)((Object3D)NodeCache.getNode(38)).duplicate());

        try
        {
            Image2D brownImage = new Image2D(99, Image.createImage("/Level3/BrownHorse.png"));
            Texture2D brownTexture;
            (brownTexture = new Texture2D(brownImage)).setBlending(228);
            Appearance brownAppearance;
            (brownAppearance = (Appearance)((Object3D)((Mesh)((Group)(Object)this.horseMeshes[0].node).getChild(0)).getAppearance(0)).duplicate()).setTexture(0, brownTexture);
            ((Mesh)((Group)(Object)this.horseMeshes[0].node).getChild(0)).setAppearance(0, brownAppearance);
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer("Brown horse   ").append(exception).toString());
        }

        this.horseMeshes[1] = new Sprite2(this.horseMeshes[0].node);
        Sprite2 brownHorse = this.horseMeshes[0];
        (sequences = new int[1][])[0] = new int[4];
        sequences[0][1] = 500;
        brownHorse.sequences = sequences;
        this.horseMeshes[1].sequences = this.horseMeshes[0].sequences;
        this.horseMeshes[0].setSequence((byte)0);
        this.horseMeshes[1].setSequence((byte)0);
        this.groundTiles = new MatrixNode[4];
        int tileZ = 149;

        for(int i = 0; i < 4; ++i)
        {
            this.groundTiles[i] = new MatrixNode(NodeCache.getNode(50));
            this.groundTiles[i].matrix[11] = (float)(tileZ -= 149);
        }

        MatrixNode bumperTemplate = new MatrixNode(NodeCache.getNode(36));
        this.bumpers = new MatrixNode[2];

        for(int i = 0; i < 2; ++i)
        {
            this.bumpers[i] = new MatrixNode((Node)((Object3D)bumperTemplate.node).duplicate());
            this.bumpers[i].setPosition(-5000.0F, 0.0F, 0.0F);
            this.bumpers[i].setScale(1.5F, 1.0F, 1.5F);
        }

        this.obstacles = new MatrixNode[5];

        for(int i = 0; i < 5; ++i)
        {
            this.obstacles[i] = new MatrixNode(NodeCache.getNode(18));
            this.obstacles[i].setScale(3.0F, 3.0F, 3.0F);
            this.obstacles[i].setElement(7, 3.0F);
        }

        this.obstacleX = new float[]{-8.0F, 8.0F, -6.0F, 8.0F, -7.0F, -7.0F, 9.0F, 9.0F, 7.0F, -7.0F, 7.0F, -9.0F, 9.0F, -7.0F, 8.0F, -4.0F, 8.0F, -9.0F, 8.0F, -7.0F};
        this.obstacleGap = new float[]{40.0F, 80.0F, 80.0F, 40.0F, 400.0F, 80.0F, 150.0F, 80.0F, 450.0F, 200.0F, 250.0F, 250.0F, 150.0F, 150.0F, 400.0F, 260.0F, 440.0F, 300.0F, 200.0F, 150.0F};

        for(int i = 0; i < 5; ++i)
        {
            this.obstacles[i].matrix[3] = this.obstacleX[i];
            if(i == 0)
            {
                this.obstacles[i].matrix[11] = -200.0F - this.obstacleGap[i];
            }
            else
            {
                this.obstacles[i].matrix[11] = this.obstacles[i - 1].matrix[11] - this.obstacleGap[i];
            }

            ++this.obstacleCount;
        }

        this.posts = new MatrixNode[10];
        this.postOffsets = new float[]{10.0F, -10.0F, 8.0F, -8.0F, 8.0F, 8.0F, -8.0F, 10.0F, -10.0F, 10.0F, -10.0F, -8.0F, 8.0F, -8.0F, 8.0F, -8.0F, 8.0F};
        this.postGaps = new float[]{300.0F, 0.0F, 50.0F, 50.0F, 60.0F, 50.0F, 50.0F, 200.0F, 0.0F, 40.0F, 0.0F, 50.0F, 50.0F, 200.0F, 40.0F, 40.0F, 40.0F};

        for(int i = 0; i < 10; ++i)
        {
            this.posts[i] = new MatrixNode(NodeCache.getNode(37));
            this.posts[i].setElement(3, -3000.0F);
        }

        this.hurdleHeights = new float[]{50.0F, 100.0F, 120.0F, 200.0F, 30.0F};
        this.hurdles = new MatrixNode[5];

        for(int i = 0; i < 5; ++i)
        {
            if(i % 2 == 0)
            {
                this.hurdles[i] = new MatrixNode(NodeCache.getNode(51));
                this.hurdles[i].matrix[3] = -24.0F;
            }
            else
            {
                this.hurdles[i] = new MatrixNode(NodeCache.getNode(51));
                this.hurdles[i].matrix[3] = 24.0F;
            }
        }

        this.lastPostZ = this.posts[0].matrix[11];
        this.pulseSprite = new MatrixNode(NodeCache.getNode(17));
        this.pulseSprite.setScale(2.0F, 2.0F, 2.0F);
        this.pulseSprite.setPosition(500.0F, 500.0F, 500.0F);
    }

    public final void update()
    {
        if(GameState.frameDelta > 100)
        {
            GameState.frameDelta = 100;
        }

        if(!this.horse.playing && !this.vehicle.active)
        {
            this.horse.setSequence((byte)0);
        }
        else if(this.vehicle.active)
        {
            if(this.horse.frame < 900)
            {
                GameState.frameDelta = (int)((float)GameState.frameDelta * 0.3F);
            }

            if(this.horse.sequenceIndex == 0)
            {
                this.horse.setSequence((byte)1);
            }

            if(!this.horse.playing)
            {
                this.vehicle.active = false;
                this.horse.setSequence((byte)0);
                GameScreen2.drawFilter = false;
            }
        }

        int delta;
        if((delta = GameState.frameDelta) > 100)
        {
            delta = 100;
        }

        this.trail.counter += GameState.frameDelta;
        if(this.trail.counter > 500)
        {
            this.trail.counter = 0;
        }

        ((Object3D)this.trail.node).animate(this.trail.counter);
        if(this.defeatedCount == 8 && this.obstacleCount > 19)
        {
            float distSq;
            if((distSq = (this.beaconSprite.matrix[3] - this.matrix[3]) * (this.beaconSprite.matrix[3] - this.matrix[3]) + (this.beaconSprite.matrix[11] - this.matrix[11]) * (this.beaconSprite.matrix[11] - this.matrix[11])) < 6.0F)
            {
                this.beaconSprite.setPosition(0.0F, -50.0F, 200.0F);
                GameScreen2.playerHealth = 59;
                this.pulseActive = true;
            }

            if(distSq < 20000.0F)
            {
                this.beaconSprite.counter += GameState.frameDelta;
                if(this.beaconSprite.counter > 1000)
                {
                    this.beaconSprite.counter = 0;
                }

                ((Object3D)this.beaconSprite.node).animate(this.beaconSprite.counter);
            }
        }

        if(this.defeatedCount == 14 && !this.stageFlag && this.matrix[11] < this.bumpers[0].matrix[11] - 75.0F && GameScreen2.playerHealth > 0)
        {
            if(GameState.ui.soundState == 1)
            {
                GameScreen2.handleEvent(14);
            }

            this.vehicle.setSequence((byte)7);
            this.stageFlag = true;
        }

        if(this.defeatedCount == 14 && this.stageFlag && this.matrix[11] < this.bumpers[0].matrix[11] - 100.0F)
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
        if(!this.vehicle.active)
        {
            this.trail.setPosition(this.matrix[3], this.matrix[7], this.matrix[11] - 3.5F);
        }

        if(this.rideStarted)
        {
            this.matrix[11] -= this.vehicle.frameStep;
        }

        this.vehicle.advanceAndAnimate(delta);
        this.shadow.matrix[11] = this.matrix[11];
        this.runBreakPhase();
        this.flareLastX = this.flareA.matrix[3];
        this.flareLastY = this.flareA.matrix[7];
        this.triggerWaves();
        if(this.inPlay)
        {
            // Pick a new landing spot for the flare, or move it toward the current one
            if(this.flareReset)
            {
                this.cameraFrom.x = this.matrix[3];
                this.cameraFrom.y = 0.0F;
                if(this.vehicle.frameStep < 3.0F)
                {
                    this.cameraFrom.z = this.matrix[11] - 55.0F - (float)Display2.random.nextInt(13);
                }
                else
                {
                    this.cameraFrom.z = this.matrix[11] - 80.0F - (float)Display2.random.nextInt(13);
                }

                if(this.rideStarted)
                {
                    this.flareA.setPosition(25.4F - (float)Display2.random.nextInt(50), 40.0F, this.matrix[11] - 200.0F);
                }
                else
                {
                    this.flareA.setPosition(0.0F, 19.0F, this.rider.getZ());
                    this.cameraFrom.x = this.matrix[3] + (float)Display2.random.nextInt(9);
                    this.cameraFrom.z = GameState.camera.getElement(11) - 25.0F - (float)Display2.random.nextInt(13);
                }

                this.flareReset = false;
            }
            else if(!this.flareReset)
            {
                float step = (float)GameState.frameDelta * 0.09F;
                this.cameraDelta.x = this.cameraFrom.x - this.flareA.matrix[3];
                this.cameraDelta.y = this.cameraFrom.y - this.flareA.matrix[7];
                this.cameraDelta.z = this.cameraFrom.z - this.flareA.matrix[11];
                this.cameraDelta.normalize();
                this.flareA.matrix[3] += this.cameraDelta.x * step;
                this.flareA.matrix[7] += this.cameraDelta.y * step;
                this.flareA.matrix[11] += this.cameraDelta.z * step;
                if(this.flareA.matrix[7] < 0.0F)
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

                    this.flareB.setPosition(this.flareA.matrix[3], 2.0F, this.flareA.matrix[11]);
                }
            }

            MatrixNode impact = this.flareB;
            impact.counter = (int)((float)impact.counter + (float)GameState.frameDelta * 0.3F);
            if(this.flareB.counter >= 200)
            {
                this.flareB.counter = 0;
            }

            ((Object3D)this.flareB.node).animate(this.flareB.counter);
            this.flareEffect.updateParticles();
            this.flareEffect.emit(this.flareA.matrix[3], this.flareA.matrix[7], this.flareA.matrix[11], (this.flareLastX - this.flareA.matrix[3]) * 0.5F, this.flareA.matrix[7] - this.flareLastY);
        }

        if(this.matrix[3] > (float)this.maxX || this.matrix[3] < (float)(-this.maxX))
        {
            this.matrix[3] = this.vehicle.savedX;
        }

        collisions:
        {
            if(GameScreen2.playerHealth > 0)
            {
                float reach = 4.0F;
                for(int i = 0; i < this.enemies3.length; ++i)
                {
                    if((this.matrix[3] <= this.enemies3[i].matrix[3] || this.matrix[3] - this.enemies3[i].matrix[3] <= reach) && (this.matrix[3] >= this.enemies3[i].matrix[3] || this.enemies3[i].matrix[3] - this.matrix[3] <= reach) && (this.matrix[11] <= this.enemies3[i].matrix[11] || this.matrix[11] - this.enemies3[i].matrix[11] <= reach + 4.0F) && (this.matrix[11] >= this.enemies3[i].matrix[11] || this.enemies3[i].matrix[11] - this.matrix[11] <= reach + 4.0F))
                    {
                        this.matrix[3] = this.vehicle.savedX;
                    }
                }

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

                        if(this.lastPostZ != this.posts[i].matrix[11])
                        {
                            this.lastPostZ = this.posts[i].matrix[11];
                            this.hitPending = true;
                        }

                        if(this.hitPending && GameScreen2.playerHealth > 0)
                        {
                            GameScreen2.playerHealth -= 3;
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

                if(this.defeatedCount == 0 || this.defeatedCount == 4 || this.defeatedCount == 8 || this.defeatedCount == 14)
                {
                    if(this.vehicle.matrix[11] < this.bumpers[0].matrix[11] + 100.0F && this.vehicle.matrix[11] > this.bumpers[0].matrix[11] + 20.0F)
                    {
                        this.vehicle.controlsVisible = true;
                    }

                    if(this.vehicle.matrix[11] < this.bumpers[0].matrix[11] + 10.0F && this.vehicle.matrix[11] > this.bumpers[0].matrix[11] + 4.0F && (this.vehicle.pressFrames >= 3 || this.vehicle.leftPressed && this.vehicle.centerPressed && this.vehicle.rightPressed))
                    {
                        this.vehicle.active = true;
                        this.vehicle.nextSequence = 8;
                        this.vehicle.setSequence(this.vehicle.nextSequence);
                        this.vehicle.pressFrames = 0;
                        this.vehicle.leftPressed = false;
                        this.vehicle.centerPressed = false;
                        this.vehicle.rightPressed = false;
                        this.vehicle.controlsVisible = false;
                        GameScreen2.drawFilter = true;
                        break collisions;
                    }

                    if(this.vehicle.matrix[11] < this.bumpers[1].matrix[11] + 50.0F && this.vehicle.matrix[11] > this.bumpers[1].matrix[11] + 20.0F)
                    {
                        this.vehicle.controlsVisible = true;
                    }

                    if(this.vehicle.matrix[11] < this.bumpers[1].matrix[11] + 10.0F && this.vehicle.matrix[11] > this.bumpers[1].matrix[11] + 4.0F && (this.vehicle.pressFrames >= 3 || this.vehicle.leftPressed && this.vehicle.centerPressed && this.vehicle.rightPressed))
                    {
                        this.vehicle.active = true;
                        this.vehicle.nextSequence = 8;
                        this.vehicle.setSequence(this.vehicle.nextSequence);
                        this.vehicle.pressFrames = 0;
                        this.vehicle.leftPressed = false;
                        this.vehicle.centerPressed = false;
                        this.vehicle.rightPressed = false;
                        this.vehicle.controlsVisible = false;
                        GameScreen2.drawFilter = true;
                        break collisions;
                    }

                    for(int i = 0; i < 2; ++i)
                    {
                        float behind;
                        if((behind = this.matrix[11] - this.bumpers[i].matrix[11]) > 0.0F && behind < 10.0F && !this.vehicle.active)
                        {
                            this.vehicle.controlsVisible = false;
                            this.vehicle.pressFrames = 0;
                            this.vehicle.leftPressed = false;
                            this.vehicle.centerPressed = false;
                            this.vehicle.rightPressed = false;
                            this.bumperHit = true;
                            this.bumperIndex = i;
                            if(GameScreen2.playerHealth > 0)
                            {
                                GameScreen2.playerHealth -= 3;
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

                if(this.chaseStarted && this.rideStarted && this.inPlay && GameScreen2.playerHealth > 0)
                {
                    this.canAttack = false;
                    float playerDistSq;
                    if((playerDistSq = (this.matrix[3] - this.flareB.getX()) * (this.matrix[3] - this.flareB.getX()) + (this.matrix[11] - this.flareB.getZ()) * (this.matrix[11] - this.flareB.getZ())) < 14.0F)
                    {
                        if(this.lastHitZ != this.flareB.getZ())
                        {
                            this.lastHitZ = this.flareB.getZ();
                            this.hitPending = true;
                        }

                        if(this.hitPending && GameScreen2.playerHealth > 0)
                        {
                            GameScreen2.playerHealth -= 3;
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

                    float enemyDistSq;
                    if(this.enemyController.targetIndex != -1 && (enemyDistSq = (this.enemies3[this.enemyController.targetIndex].matrix[3] - this.flareB.getX()) * (this.enemies3[this.enemyController.targetIndex].matrix[3] - this.flareB.getX()) + (this.enemies3[this.enemyController.targetIndex].matrix[11] - this.flareB.getZ()) * (this.enemies3[this.enemyController.targetIndex].matrix[11] - this.flareB.getZ())) < 5.0F)
                    {
                        if(this.lastHitZ != this.flareB.getZ())
                        {
                            this.lastHitZ = this.flareB.getZ();
                            this.hitPending = true;
                        }

                        if(this.hitPending)
                        {
                            this.enemies3[this.enemyController.targetIndex].health -= 3;
                            this.hitPending = false;
                            this.enemies3[this.enemyController.targetIndex].effectActive = true;
                            this.enemies3[this.enemyController.targetIndex].setSequence((byte)4);
                            if(this.enemies3[this.enemyController.targetIndex].health <= 0 && this.enemies3[this.enemyController.targetIndex].sequenceIndex != 5)
                            {
                                if(this.enemyController.targetIndex == 0)
                                {
                                    this.enemies3[1].locked = true;
                                }
                                else
                                {
                                    this.enemies3[0].locked = true;
                                }

                                this.enemies3[this.enemyController.targetIndex].setSequence((byte)5);
                                this.enemies3[this.enemyController.targetIndex].phase = 2;
                                this.enemyController.lastIndex = this.enemyController.targetIndex;
                                this.enemyController.targetIndex = 3;
                            }
                        }
                    }
                }

                if(this.enemyController.targetIndex == -1 && this.chaseStarted && this.rideStarted)
                {
                    this.canAttack = true;
                }
            }

            if(this.bumperHit)
            {
                this.bumpers[this.bumperIndex].counter += GameState.frameDelta;
                if(this.bumpers[this.bumperIndex].counter > 700)
                {
                    this.bumpers[this.bumperIndex].counter = 700;
                    this.bumperHit = false;
                }

                ((Object3D)this.bumpers[this.bumperIndex].node).animate(this.bumpers[this.bumperIndex].counter);
            }
        }

        this.enemyController.update();
        if(this.enemyController.targetIndex != -1)
        {
            if(this.vehicle.matrix[11] == this.enemies3[this.enemyController.targetIndex].matrix[11])
            {
                this.vehicle.respawnReady = true;
            }
        }
        else
        {
            this.vehicle.respawnReady = false;
        }

        for(int i = 0; i < this.enemies3.length; ++i)
        {
            if(this.enemies3[i].enabled)
            {
                this.enemies3[i].update();
                this.enemies3[i].advanceAndAnimate(delta);
                if(!this.horseMeshes[i].playing)
                {
                    this.horseMeshes[i].setSequence((byte)0);
                }

                this.horseMeshes[i].advanceFrame((float)delta * 1.3F);
                if(this.enemies3[i].ready)
                {
                    this.horseMeshes[i].matrix[3] = this.enemies3[i].matrix[3];
                    this.horseMeshes[i].matrix[11] = this.enemies3[i].matrix[11];
                }
                else
                {
                    this.horseMeshes[i].matrix[11] -= (float)delta * 0.02F;
                }
            }
            else if(this.enemies3[i].active)
            {
                this.enemies3[i].active = false;
                this.nextStage(i);
            }
        }

        for(int i = 0; i < 5; ++i)
        {
            float pickupDistSq;
            if((pickupDistSq = (this.obstacles[i].getX() - this.matrix[3]) * (this.obstacles[i].getX() - this.matrix[3]) + (this.obstacles[i].getZ() - this.matrix[11]) * (this.obstacles[i].getZ() - this.matrix[11])) < 5.0F && GameScreen2.playerHealth > 0)
            {
                this.obstacles[i].setPosition(500.0F, 3.0F, this.obstacles[i].getZ());
                GameScreen2.power += 3;
                this.pulseActive = true;
            }
        }

        if(this.rideStarted)
        {
            this.horse.matrix[3] = this.matrix[3];
            this.horse.matrix[11] = this.matrix[11];
        }

        if(GameScreen2.playerHealth <= 0 && this.vehicle.sequenceIndex != 10)
        {
            this.vehicle.setSequence((byte)10);
            ActorController.controlsEnabled = false;
        }

        if(this.vehicle.sequenceIndex == 10)
        {
            this.vehicle.fallTime += (float)GameState.frameDelta;
            if(this.vehicle.fallTime > 10000.0F)
            {
                this.vehicle.fallTime = 0.0F;
                GameScreen2.gameOver = true;
                ActorController.controlsEnabled = false;
                this.active = false;
                if(GameState.ui.gameOverImage == null)
                {
                    GameState.ui.assetState = 5;
                    GameState.ui.loadStageAssets();
                }
            }
        }

        this.dust.matrix[3] = this.matrix[3];
        this.dust.matrix[11] = this.matrix[11];
        this.dust.counter += delta;
        if(this.dust.counter > 500)
        {
            this.dust.counter = 0;
        }

        ((Object3D)this.dust.node).animate(this.dust.counter);
        if(this.chaseStarted && this.rideStarted)
        {
            // Chase camera: leans toward the current target and zooms in or out
            Vector3 lean = this.cameraLean;
            this.cameraTime += 0.7F;
            if(this.vehicle.active)
            {
                lean.x = 1.0F;
                lean.z = 0.0F;
            }
            else if(this.enemyController.targetIndex != -1 && this.canAttack)
            {
                lean.y += 0.01F;
                if(lean.y > 0.7F)
                {
                    lean.y = 0.7F;
                }

                if(this.enemies3[this.enemyController.targetIndex].matrix[3] < this.matrix[3])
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
            else if(this.defeatedCount == 14 && !(this.matrix[11] > this.bumpers[0].matrix[11] - 75.0F) || GameScreen2.playerHealth <= 0)
            {
                if(this.defeatedCount == 14 || this.matrix[11] < this.bumpers[1].matrix[11] - 75.0F || GameScreen2.playerHealth <= 0)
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

            float cameraX = this.matrix[3] + GameState.camera.getElement(2) * this.cameraDistance + (lean.x - GameState.camera.getElement(2)) * 4.5F;
            float cameraZ = this.matrix[11] + GameState.camera.getElement(10) * this.cameraDistance + (lean.z - GameState.camera.getElement(10)) * 4.5F;
            float cameraY = 10.0F + (lean.y - GameState.camera.getElement(6)) * 2.5F + GameState.camera.getElement(6) * this.cameraDistance + (float)Math.sin((double)this.cameraTime) / 6.0F;
            GameState.camera.setPosition(cameraX, cameraY, cameraZ);
            GameState.camera.setViewFrame(GameState.camera.getElement(3), GameState.camera.getElement(7), GameState.camera.getElement(11), this.matrix[3], 10.0F, this.matrix[11], 0.0F, 1.0F, 0.0F);
        }
        else if(!this.chaseStarted && this.rideStarted)
        {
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
            this.doneFlag = false;
            if(this.introTimer <= 1000.0F)
            {
                this.introTimer += (float)GameState.frameDelta;
                GameState.camera.translate(-2.0F, 12.0F, this.matrix[11] - 300.0F);
                GameState.camera.lookAt(-2.0F, 10.0F, this.matrix[11] - 400.0F);
            }
            else if(GameState.camera.getElement(11) < -100.0F)
            {
                float cameraZ = GameState.camera.getElement(11) + 2.0F;
                GameState.camera.setElement(11, cameraZ);
            }
            else if(this.introTimer < 3500.0F)
            {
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

            this.intro = (int)((float)this.intro + (float)GameState.frameDelta * 0.02F);
            if(this.intro < 13)
            {
                ((Transformable)((Group)(Object)this.rider.node).getChild(1)).postRotate((float)this.intro, 1.0F, 0.0F, 0.0F);
            }
            else
            {
                this.inPlay = true;
                this.intro = 0;
                ((Transformable)((Group)(Object)this.rider.node).getChild(1)).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
            }
        }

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

            ((Object3D)this.pulseSprite.node).animate(this.pulseSprite.counter);
        }

        if(this.enemyController.targetIndex != -1 && this.enemies3[this.enemyController.targetIndex].struck)
        {
            this.moveMarker(this.enemies3[this.enemyController.targetIndex], 1);
        }

        if(this.vehicle.struck)
        {
            this.moveMarker(this.vehicle, 2);
        }

    }

    private void moveMarker(Sprite2 target, int mode)
    {
        this.strikeEffect.counter += GameState.frameDelta;
        if(mode == 1)
        {
            if(this.vehicle.matrix[3] > this.enemies3[this.enemyController.targetIndex].matrix[3])
            {
                this.strikeEffect.setPosition(this.enemies3[this.enemyController.targetIndex].matrix[3] - this.enemies3[this.enemyController.targetIndex].matrix[0] * 1.1F, 7.0F, this.enemies3[this.enemyController.targetIndex].matrix[11] - this.enemies3[this.enemyController.targetIndex].matrix[10] * 1.1F);
            }
            else
            {
                this.strikeEffect.setPosition(this.enemies3[this.enemyController.targetIndex].matrix[3] + this.enemies3[this.enemyController.targetIndex].matrix[0] * 1.1F, 7.0F, this.enemies3[this.enemyController.targetIndex].matrix[11] + this.enemies3[this.enemyController.targetIndex].matrix[10] * 1.1F);
            }
        }
        else if(mode == 2)
        {
            // The rider who struck her may have been unhorsed since: then the one engaged last
            if(this.vehicle.matrix[3] > this.enemies3[this.enemyController.targetIndex != -1 ? this.enemyController.targetIndex : this.enemyController.lastIndex].matrix[3])
            {
                this.strikeEffect.setPosition(this.matrix[3] + this.matrix[0] * 1.1F, 7.0F, this.matrix[11] + this.matrix[10] * 1.1F);
            }
            else
            {
                this.strikeEffect.setPosition(this.matrix[3] - this.matrix[0] * 1.1F, 7.0F, this.matrix[11] - this.matrix[10] * 1.1F);
            }
        }

        if(this.strikeEffect.counter > 150)
        {
            this.strikeEffect.counter = 0;
            target.struck = false;
            this.strikeEffect.setPosition(500.0F, -500.0F, 500.0F);
        }

        ((Object3D)this.strikeEffect.node).animate(this.strikeEffect.counter);
    }

    private void runBreakPhase()
    {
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

        if(this.matrix[11] < this.hurdles[this.hurdleIndex].matrix[11] - 60.0F)
        {
            if(this.hurdleIndex - 1 >= 0)
            {
                this.hurdles[this.hurdleIndex].matrix[11] = this.hurdles[this.hurdleIndex - 1].matrix[11] - this.hurdleHeights[Display2.random.nextInt(5)];
            }
            else
            {
                this.hurdles[this.hurdleIndex].matrix[11] = this.hurdles[this.hurdles.length - 1].matrix[11] - this.hurdleHeights[Display2.random.nextInt(5)];
            }

            ++this.hurdleIndex;
            if(this.hurdleIndex > this.hurdles.length - 1)
            {
                this.hurdleIndex = 0;
            }
        }

        if(this.postsActive && this.matrix[11] < this.posts[this.postIndex].matrix[11] - 60.0F)
        {
            if(this.postIndex - 1 >= 0)
            {
                this.posts[this.postIndex].matrix[11] = this.posts[this.postIndex - 1].matrix[11] - this.postGaps[this.obstacleIndex];
            }
            else
            {
                this.posts[this.postIndex].matrix[11] = this.hurdleZ - this.postGaps[this.obstacleIndex];
            }

            this.posts[this.postIndex].matrix[3] = this.postOffsets[this.obstacleIndex];
            ++this.obstacleIndex;
            ++this.postIndex;
            if(this.obstacleIndex > this.postOffsets.length - 1)
            {
                this.postsActive = false;
                this.stageFlag = true;
            }

            if(this.postIndex > this.posts.length - 1)
            {
                this.postIndex = 0;
                this.hurdleZ = this.posts[this.posts.length - 1].matrix[11];
            }
        }

        if(this.obstaclesActive && this.matrix[11] < this.obstacles[this.obstacleIdx2].matrix[11] - 30.0F)
        {
            if(this.obstacleCount < 11)
            {
                this.lastObstacleZ = this.obstacles[this.obstacles.length - 1].matrix[11];
            }

            if(this.obstacleIdx2 - 1 >= 0)
            {
                this.obstacles[this.obstacleIdx2].matrix[11] = this.obstacles[this.obstacleIdx2 - 1].matrix[11] - this.obstacleGap[this.obstacleCount];
            }
            else
            {
                this.obstacles[this.obstacleIdx2].matrix[11] = this.lastObstacleZ - this.obstacleGap[this.obstacleCount];
                this.lastObstacleZ = this.obstacles[this.obstacleIdx2].matrix[11];
            }

            this.obstacles[this.obstacleIdx2].matrix[3] = this.obstacleX[this.obstacleCount];
            if(this.obstacleCount == 16)
            {
                this.beaconSprite.setPosition(-6.0F, 4.0F, this.obstacles[this.obstacleIdx2].matrix[11] + 70.0F);
            }

            ++this.obstacleCount;
            ++this.obstacleIdx2;
            if(this.obstacleCount > this.obstacleGap.length - 1 || this.obstacleCount > this.obstacleLimit)
            {
                this.obstaclesActive = false;
            }

            if(this.obstacleIdx2 > this.obstacles.length - 1)
            {
                this.obstacleIdx2 = 0;
                this.lastObstacleZ = this.obstacles[this.obstacles.length - 1].matrix[11];
            }
        }

    }

    private void triggerWaves()
    {
        if(this.matrix[11] < this.obstacles[3].matrix[11] && this.obstacleCount <= 9 && !this.inPlay)
        {
            this.inPlay = true;
        }

        if(this.obstacleCount >= 10 && this.obstacleCount <= 11)
        {
            this.bumpers[0].setPosition(0.0F, 0.0F, -1300.0F);
            ((Object3D)this.bumpers[0].node).animate(0);
        }

        if(!this.stageFlag && this.matrix[11] < this.bumpers[0].matrix[11] && this.obstacleCount > 9 && this.defeatedCount == 0 || this.stageFlag && this.matrix[11] < this.bumpers[1].matrix[11] && this.obstacleCount > 11 && this.defeatedCount == 4 || this.stageFlag && this.defeatedCount == 8 && this.matrix[11] < this.posts[6].matrix[11])
        {
            this.enemies3[0].matrix[11] = this.vehicle.matrix[11] + 45.0F;
            this.enemies3[0].matrix[3] = -8.0F;
            this.enemies3[0].locked = true;
            this.enemies3[1].matrix[11] = this.vehicle.matrix[11] - 150.0F;
            this.enemies3[1].matrix[3] = 8.0F;
            this.enemies3[1].locked = false;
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
                    this.enemies3[i].health = 30;
                    this.enemies3[i].enabled = true;
                    this.horseMeshes[i].matrix[3] = this.enemies3[i].matrix[3];
                    this.horseMeshes[i].matrix[11] = this.enemies3[i].matrix[11];
                    this.enemies3[i].ready = true;
                    this.enemies3[i].active = true;
                }

                return;
            }
        }

    }

    private void nextStage(int enemy)
    {
        this.inPlay = false;
        ++this.defeatedCount;
        if(this.defeatedCount < 3 || this.defeatedCount > 4 && this.defeatedCount < 7 || this.defeatedCount > 8 && this.defeatedCount < 13)
        {
            this.enemies3[enemy].matrix[3] = 5.4F - (float)Display2.random.nextInt(10);
            if(this.defeatedCount % 2 == 0)
            {
                this.enemies3[enemy].matrix[11] = this.matrix[11] - 150.0F;
                this.enemies3[enemy].locked = false;
            }
            else
            {
                this.enemies3[enemy].matrix[11] = this.matrix[11] + 60.0F;
                this.enemies3[enemy].locked = false;
            }

            this.horseMeshes[enemy].matrix[3] = this.enemies3[enemy].matrix[3];
            this.horseMeshes[enemy].matrix[11] = this.enemies3[enemy].matrix[11];
            this.enemies3[enemy].health = 30;
            this.enemies3[enemy].enabled = true;
            this.enemies3[enemy].ready = true;
            this.enemies3[enemy].active = true;
        }

        if(this.defeatedCount == 4)
        {
            this.obstacleLimit = 13;
            this.obstaclesActive = true;
            this.obstacleIdx2 = 0;
            this.bumpers[1].setPosition(0.0F, 0.0F, this.matrix[11] - 200.0F);
            ((Object3D)this.bumpers[1].node).animate(0);
            this.bumpers[1].counter = 0;
            this.lastObstacleZ = this.matrix[11] - 200.0F;
            this.waveActive = true;
        }

        if(this.defeatedCount == 8)
        {
            this.hurdleZ = this.vehicle.matrix[11];
            this.lastObstacleZ = this.vehicle.matrix[11];
            this.bumpers[0].setPosition(0.0F, 0.0F, this.hurdleZ - 150.0F);
            ((Object3D)this.bumpers[0].node).animate(0);
            this.bumpers[0].counter = 0;
            this.postsActive = true;
            this.obstaclesActive = true;
            this.inPlay = false;
            this.obstacleLimit = 22;
            this.obstacleIdx2 = 0;
            if(GameScreen2.playerHealth > 0)
            {
                this.turnState = GameScreen2.playerHealth;
                this.turnDir = GameScreen2.power;
            }
        }

        if(this.defeatedCount == 13)
        {
            this.inPlay = false;
        }

        if(this.defeatedCount == 14)
        {
            this.bumpers[0].setPosition(0.0F, 0.0F, this.matrix[11] - 150.0F);
            ((Object3D)this.bumpers[0].node).animate(0);
            this.bumpers[0].counter = 0;
        }

    }

    protected final void render()
    {
        this.shadow.render();

        int i;
        for(i = 0; i < this.groundTiles.length; ++i)
        {
            this.groundTiles[i].render();
        }

        for(i = 0; i < this.enemies3.length; ++i)
        {
            this.horseMeshes[i].render();
            this.enemies3[i].render();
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
            if(this.matrix[11] + 45.0F > this.bumpers[i].matrix[11] && this.bumpers[i].matrix[11] > this.matrix[11] - 250.0F)
            {
                this.bumpers[i].render();
            }
        }

        for(i = 0; i < this.obstacles.length; ++i)
        {
            if(this.matrix[11] + 45.0F > this.obstacles[i].matrix[11] && this.obstacles[i].matrix[11] > this.matrix[11] - 250.0F)
            {
                this.obstacles[i].render();
            }
        }

        for(i = 0; i < this.hurdles.length; ++i)
        {
            if(this.matrix[11] + 60.0F > this.hurdles[i].matrix[11] && this.hurdles[i].matrix[11] > this.matrix[11] - 250.0F)
            {
                this.hurdles[i].render();
            }
        }

        if(!this.chaseStarted)
        {
            this.rider.render();
        }

        if(this.inPlay)
        {
            this.flareEffect.render();
            this.flareB.render();
            this.flareA.render();
        }

        this.beaconSprite.render();
        this.pulseSprite.render();
        this.trail.render();
        this.strikeEffect.render();
    }

    protected final void restart()
    {
        GameScreen2.drawFilter = false;
        this.vehicle.respawnReady = false;
        this.doneFlag = true;
        this.spawnFlag = true;
        this.vehicle.fallTime = 8461.0F;
        this.horse.frame = 200;
        this.obstaclesActive = true;
        this.stageFlag = false;
        this.postIndex = 0;
        this.hitPending = false;
        this.tileIndex = 0;
        this.hurdleIndex = 0;
        this.bumperHit = false;
        this.inPlay = false;
        this.waveActive = false;
        ActorController.controlsEnabled = true;
        this.vehicle.locked = false;
        this.active = true;

        int i;
        for(i = 0; i < 2; ++i)
        {
            this.enemies3[i].matrix[11] = 1000.0F;
            this.enemies3[i].matrix[3] = -5000.0F;
            this.enemies3[i].active = true;
            this.enemies3[i].enabled = true;
            this.enemies3[i].ready = true;
            this.horseMeshes[i].matrix[3] = this.enemies3[i].matrix[3];
            this.horseMeshes[i].matrix[11] = this.enemies3[i].matrix[11];
            this.enemies3[i].health = 30;
        }

        this.enemies3[0].locked = false;
        this.enemies3[1].locked = true;
        int tileZ = 298;

        for(i = 0; i < 4; ++i)
        {
            this.groundTiles[i].matrix[11] = (float)(tileZ -= 149);
            this.groundTiles[i].matrix[7] = -2.0F;
        }

        for(i = 0; i < this.hurdles.length; ++i)
        {
            if(i % 2 == 0)
            {
                this.hurdles[i].matrix[3] = -24.0F;
            }
            else
            {
                this.hurdles[i].matrix[3] = 24.0F;
            }

            this.hurdles[i].matrix[11] = this.hurdleHeights[Display2.random.nextInt(5)];
        }

        this.bumpers[0].setPosition(-50000.0F, 0.0F, 5000.0F);
        this.bumpers[1].setPosition(-50000.0F, 0.0F, 5000.0F);
        this.bumpers[0].counter = 0;
        this.bumpers[1].counter = 0;
        ((Object3D)this.bumpers[0].node).animate(0);
        ((Object3D)this.bumpers[1].node).animate(0);
        if(this.defeatedCount < 8)
        {
            if(GameState.ui.gameCompleted != 1)
            {
                NodeCache.game.load();
            }
            else
            {
                GameScreen2.playerHealth = 59;
                GameScreen2.power = 59;
            }

            this.turnState = 0;
            this.turnDir = 0;
            this.vehicle.setPosition(-4.0F, 0.0F, 100.0F);
            this.defeatedCount = 0;
            this.obstacleIdx2 = 0;
            this.hurdleZ = 0.0F;
            this.lastObstacleZ = 0.0F;
            this.obstacleLimit = 10;

            for(i = 0; i < 5; ++i)
            {
                this.obstacles[i].matrix[3] = this.obstacleX[i];
                if(i == 0)
                {
                    this.obstacles[i].matrix[11] = -200.0F - this.obstacleGap[i];
                }
                else
                {
                    this.obstacles[i].matrix[11] = this.obstacles[i - 1].matrix[11] - this.obstacleGap[i];
                }

                this.obstacleCount = 5;
            }
        }

        if(this.defeatedCount >= 8 && this.defeatedCount <= 14)
        {
            if(GameScreen2.playerHealth <= 0)
            {
                GameScreen2.playerHealth = this.turnState;
                GameScreen2.power = this.turnDir;
            }

            this.vehicle.setPosition(0.0F, 0.0F, -200.0F);
            this.beaconSprite.setIdentity();
            this.beaconSprite.setPosition(0.0F, -50.0F, 200.0F);
            this.obstacleIndex = 0;

            for(i = 0; i < 5; ++i)
            {
                this.obstacles[i].setElement(11, 20.0F);
            }

            for(i = 0; i < 10; ++i)
            {
                this.posts[i].setElement(3, -3000.0F);
                this.posts[i].setElement(11, 0.0F);
            }

            this.obstacleCount = 14;
            this.defeatedCount = 7;
            this.stageFlag = false;
            this.nextStage(0);
            this.runBreakPhase();
            this.triggerWaves();
        }

    }

    protected final void onEnemyDefeated(Fighter fighter)
    {
    }

    protected final boolean isPlayerBlocked()
    {
        return false;
    }

    protected final boolean isWallBetween(int x, int y)
    {
        return false;
    }

    protected final void drawHud()
    {
        if(GameScreen2.playerHealth > 0)
        {
            for(int i = 0; i < 2; ++i)
            {
                float distance;
                if((distance = (int)Math.sqrt((this.matrix[3] - this.enemies3[i].matrix[3]) * (this.matrix[3] - this.enemies3[i].matrix[3]) + (this.matrix[11] - this.enemies3[i].matrix[11]) * (this.matrix[11] - this.enemies3[i].matrix[11]))) < 20.0F)
                {
                    // Project the point above the enemy to screen space for its health bar
                    float x = this.enemies3[i].matrix[3];
                    float y = this.enemies3[i].matrix[7] + 7.0F;
                    float z = this.enemies3[i].matrix[11];
                    float halfWidth = (float)(Display2.width / 2);
                    float halfHeight = (float)(Display2.height / 2);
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
                    GameState.screenGraphics.drawRect(this.barScreenPos[0] - 21, this.barScreenPos[1] - 28, 31, 5);
                    if(this.enemies3[i].health == 30)
                    {
                        GameState.screenGraphics.setColor(65280);
                    }
                    else
                    {
                        GameState.screenGraphics.setColor(16711680);
                    }

                    GameState.screenGraphics.fillRect(this.barScreenPos[0] - 20, this.barScreenPos[1] - 27, this.enemies3[i].health, 4);
                }
            }
        }

        if(this.vehicle.controlsVisible)
        {
            if(this.vehicle.pressFrames >= 1 || this.vehicle.leftPressed)
            {
                GameState.screenGraphics.setColor(65280);
            }
            else
            {
                GameState.screenGraphics.setColor(10878998);
            }

            GameState.screenGraphics.fillArc((Display2.width >> 1) - 25, Display2.height - 28, 23, 23, 0, 360);
            if(this.vehicle.pressFrames >= 2 || this.vehicle.centerPressed)
            {
                GameState.screenGraphics.setColor(65280);
            }
            else
            {
                GameState.screenGraphics.setColor(10878998);
            }

            GameState.screenGraphics.fillArc((Display2.width >> 1) + 1, Display2.height - 28, 23, 23, 0, 360);
            if(this.vehicle.pressFrames >= 3 || this.vehicle.rightPressed)
            {
                GameState.screenGraphics.setColor(65280);
            }
            else
            {
                GameState.screenGraphics.setColor(10878998);
            }

            GameState.screenGraphics.fillArc((Display2.width >> 1) + 27, Display2.height - 28, 23, 23, 0, 360);

            for(int i = -1; i < 2; ++i)
            {
                GameState.screenGraphics.setColor(14073971);
                GameState.screenGraphics.drawArc((Display2.width >> 1) + i * 26, Display2.height - 29, 25, 25, 0, 360);
            }

            GameState.font.drawIcon((byte)9, (Display2.width >> 1) - 26 - GameState.font.measureColorLine(9) + 5, Display2.height - 20);
        }

    }

    protected final boolean canSee(Fighter fighter)
    {
        return false;
    }

    protected final void handleKey(int code)
    {
    }

    protected final boolean isInBounds(float x, float z)
    {
        return false;
    }

    protected final void release()
    {
        this.vehicle = null;
        this.matrix = null;
        this.enemies3 = null;
        this.enemyController = null;
        this.horse = null;
        this.horseMeshes = null;
        this.groundTiles = null;
        this.hurdles = null;
        this.posts = null;
        this.dust = null;
        this.shadow = null;
        this.postOffsets = null;
        this.postGaps = null;
        this.hurdleHeights = null;
        this.bumpers = null;
        this.obstacles = null;
        this.obstacleX = null;
        this.obstacleGap = null;
        this.flareEffect = null;
        this.flareA = null;
        this.flareB = null;
        this.trail = null;
        this.rider = null;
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
