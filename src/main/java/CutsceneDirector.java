/*
 * Drives scripted cutscenes. setUpScene prepares the models, camera, enemy positions and flags for
 * a scene index. The per-frame update methods then step through numbered phases held in the shared
 * field phase. Camera motion comes from one of two sources: an M3G camera track played at the
 * static globalTime, or a controller camera stepped along straight segments by computeSegment,
 * which also sets the shared timer and stepSize that the update methods count down. Every update
 * method except updateCutscene finishes by clearing running, setting level.active and restoring a
 * 60-degree perspective. The level must be supplied, through setLevel or setUpScene, before those
 * final phases run.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

/**
 * Choreographs cutscene animation by sequencing camera waypoints and actor state transitions over elapsed time.
 * Implements timeline-driven interpolation across keyframed segments.
 */
public final class CutsceneDirector
{
    /** Alexia model; its mesh receives the AlexiaTxt.png texture. */
    protected MatrixNode alexiaModel;
    /**
     * Built from cache slot 5 in scene 0. renderModels skips it when it is null, and stage 2 of
     * the intro moves, scales and animates it.
     */
    protected MatrixNode skyModel;
    /**
     * Built from cache slot 3, as leftModel is. setUpScene gives leftModel a -1 X scale so that it
     * mirrors this one.
     */
    protected MatrixNode rightModel;
    protected MatrixNode leftModel;
    /**
     * Built from cache slot 4, as wallModel is. Both are lowered by 1 unit, and wallModel is
     * mirrored on X.
     */
    protected MatrixNode groundModel;
    protected MatrixNode wallModel;
    /** Mesh whose copy is attached to Alexia's node 5 group. */
    private MatrixNode swordMesh;
    /** Tree nodes; the first five slots are used. */
    protected MatrixNode[] treeModels = new MatrixNode[6];
    /** Camera used for rendering the scene. */
    protected Camera camera;
    /** Composite transform of the camera. */
    protected Transform cameraTransform = new Transform();
    /** Cutscene phase index selecting update routine behavior. */
    protected byte phase;
    /** The level's rig, animated during cutscenes. */
    private PlayerCharacter actor;
    /** Camera controller taken from GameState. */
    private CameraController cameraRig;
    /** Background whose color is set per level. */
    private Background background;
    /** Container for scene elements and related state. */
    private ActorController level;
    /** Set while a cutscene is running. */
    protected boolean running;
    /** Remaining length of the current camera segment, or a step counter. */
    private float timer;
    /** Amount subtracted from the timer on each step along a segment. */
    private float stepSize;
    /** Current camera position along the active segment. */
    private Vector3 cameraFrom;
    /** Target position of the active segment. */
    private Vector3 cameraTo;
    /** Delta vector applied each step to interpolate from start to target. */
    private Vector3 cameraDelta;
    /** Accumulated wait time at the end of a camera path. */
    private int waitTime;
    /** Guards the one-time enemy repositioning in updateActor. */
    private boolean enemiesPlaced = true;

	/** Set when the current camera move has finished. */
	protected boolean cameraLocked;

    /** Animation time of the camera track. */
    protected static int globalTime;

    /**
     * Stage of the intro sequence in updateCutscene(0).
     */
    protected int stage = 0;
    /** Alexia's special animation in updateCutscene(1). */
    private byte subState = 0;

	/** Suppresses the next special animation in updateCutscene(1). */
	protected boolean skipTransition = false;
	/** Set while a special animation holds the camera track. */
	private boolean transitionPending = false;

    /** Camera offset during the final pan of updateSequence. */
    private int trackOffset = - 10 * 5;

    /**
     * Takes the camera controller and background from GameState.
     */
    CutsceneDirector()
    {
        // Both references are read once here, so this instance keeps using these objects even if
        // GameState later swaps them.
        cameraRig = GameState.camera;
        background = GameState.background;
    }

	/**
	 * @param level_p the level controller used by the cutscenes
	 */
	public final void setLevel(ActorController level_p)
	{
		// setUpScene overwrites this with PlayScreen.stage for scenes 3, 4, 5, 6 and 16. Scene 0
		// keeps whatever was set here.
		level = level_p;
	}

    /**
     * Sets up the given cutscene.
     * @param scene index of the scene to set up
     */
	public final void setUpScene(int scene)
	{
		// Scene 0 builds the intro and menu models used by updateCutscene and renderModels. Scenes
		// 3, 4, 5, 6 and 16 reset phase to 0 and stage the level for a scripted update method. Any
		// other value does nothing.
		switch (scene)
		{
		case 0:
			skyModel = (new MatrixNode(NodeCache.getNode(5)));
			// Poses the sky at animation time 10 until stage 2 of the intro starts advancing its
			// counter.
			skyModel.node.animate(9 + 1);
			
			rightModel = new MatrixNode(NodeCache.getNode(3));
			leftModel = new MatrixNode(NodeCache.getNode(3));
			groundModel = new MatrixNode(NodeCache.getNode(4));
			wallModel = new MatrixNode(NodeCache.getNode(4));
			alexiaModel = new MatrixNode(NodeCache.getNode(1));

			// If loading fails, the exception is swallowed and camera keeps its previous value.
			try {
			camera = ModelLoader.loadCamera("/Cam_Alone1.m3g");
			camera.getCompositeTransform(cameraTransform);
			// The aspect ratio comes from float division of the canvas size; the near plane is 0.1
			// and the far plane is 20000.
			camera.setPerspective(60.0f, 
			(float)MainCanvas.width / (float)MainCanvas.height, 0.1f, 20000.0f);
			GameState.graphics3D.setCamera(camera, cameraTransform);
			} catch (Exception e) {}

			try {
				// Replaces the image of texture 0 on the first child mesh. This requires Alexia's
				// node to be a Group whose child 0 is a Mesh; any failure is printed and ignored.
				Image2D img = new Image2D(Image2D.RGB, Image.createImage("/AlexiaTxt.png"));
				Mesh mesh = ((Mesh)((Group)alexiaModel.node).getChild(0));
				Appearance app = mesh.getAppearance(0);
				app.getTexture(0).setImage(img);
				} catch (Exception e) { System.out.println("AlexiaH texture load     " + e); }

			swordMesh = new MatrixNode(NodeCache.getNode(2));

			// renderModels reapplies this same position each frame when skyModel is null.
			alexiaModel.setPosition(0.168f, +70.288f, 79.766f);
			alexiaModel.rotate(182.16f, 0.0f, 1.0f, 0.0f);

			// Loads the tree file separately for each of slots 0 to 4; slot 5 stays null.
			for (int treeIndex = 0; treeIndex < 5; treeIndex++)

				treeModels[treeIndex] = new MatrixNode(ModelLoader.load("/Level3/tree.m3g"));

			treeModels[0].setPosition(-165f, 0f, -14f);
			treeModels[1].setPosition(-87f, 0f, 196f);
			treeModels[2].setPosition(-67, 0f, 167f);
			treeModels[3].setPosition(65f, 0f, 175f);
			treeModels[4].setPosition(164f, 0f, 215f);
			/** Attach a copy of the sword mesh to Alexia's node 5 group if it has at most one child. */
			if (((Group)alexiaModel.node.find(5)).getChildCount() <= 1)
			{
				((Mesh)swordMesh.node).setOrientation(-90f, 1.0f, 0f, 0f);
				((Mesh)swordMesh.node).setTranslation(0.3f, 0f, -0.3f);

				((Group)alexiaModel.node.find(5)).addChild
				(((Mesh)swordMesh.node.duplicate()));
			}
			groundModel.setTextureFiltering(0);
			wallModel.setTextureFiltering(0);
			rightModel.setTextureFiltering(1);
			leftModel.setTextureFiltering(1);

			rightModel.setScale(1f, 1f, 1f);
			// The -1 X scale mirrors the shared geometry, so one cached node serves both sides.
			leftModel.setScale(-1f,1f,1f);
			wallModel.setScale(-1f,1f,1f);
			groundModel.setPosition(0f, -1f, 0f);
			wallModel.setPosition(0f, -1f, 0f);

			// Replaces the transform filled above; updateCutscene refills it from the camera on
			// every call.
			cameraTransform = new Transform();

			// Drops cache slots 5, 3 and 4 once wrapped. Slots 1 and 2 are left in the cache.
			NodeCache.removeNode(5);
			NodeCache.removeNode(3);
			NodeCache.removeNode(4);
			break;
		case 3:
			background.setColor(0xA28259);
			phase = 0;

			// Replaces any level given to setLevel, and reads the rig from it.
			level = PlayScreen.stage;
			actor = level.rig;

			ActorController.enemies[0].setPosition( 0.0f, 0.0f, -39.0f);
			ActorController.enemies[1].setPosition(-4.0f, 0.0f, -42.0f);
			ActorController.enemies[2].setPosition( 4.0f, 0.0f, -42.0f);
			level.monk.setPosition(0.0f, 0.0f, -45.0f);

			// Places the actor at z 43.5, while the enemies and monk stand around z -39 to -45.
			actor.setPosition(0.0f, 0.0f, 43.5f);
			
			running = true;
			level.active = true;
			break;
		case 4:
			background.setColor(0x365C15);
			phase = 0;

			level = PlayScreen.stage;
			
			// The two turns use opposite axis signs, so enemy 0 turns one way about Y and enemy 1
			// the other.
			ActorController.enemies[0].rotateY(90.0f, 0f, -1.0f, 0f);
			ActorController.enemies[1].rotateY(180.0f, 0f, 1.0f, 0f);

			actor = level.rig;
			level.active = false;
			running = true;
			// Arms the one-time enemy and actor placement in phase 2 of updateActor.
			enemiesPlaced = false;
			
			break;
		case 5:
			phase = 0;

			level = PlayScreen.stage;

			ActorController.enemies[0].setPosition(0f, 0f, -75f);
			ActorController.enemies[1].setPosition(75f, 0f, -90f);
			ActorController.enemies[2].setPosition(70f, 0f, -70f);
			
			level.active = false;
			running = true;
			break;
		case 6:
			background.setColor(0xCD935F);
			phase = 0;

			level = PlayScreen.stage;
			
			ActorController.enemies[0].rotateY(90f, 0f, -1.0f, 0f);
			ActorController.enemies[1].rotateY(180f, 0f, 1.0f, 0f);

			actor = level.rig;
			level.active = false;
			running = true;
			
			break;
		case 16:
			phase = 0;

			try {
			camera = ModelLoader.loadCamera("/Level6/Set6CamAlone.m3g");
			// Uses a fixed 0.8 aspect ratio and a far plane of 100000, unlike scene 0, which uses
			// the canvas ratio.
			camera.setPerspective(60.0f, 0.8f, 1.0f, 100000.0f);
			cameraTransform = new Transform();
			} catch (Exception e) {}

			level = PlayScreen.stage;

			cameraLocked = false;
			
			// Before the game is completed, the enemies are hidden; updateSequence shows them
			// again when the track passes 6900.
			if (GameState.ui.gameCompleted < 1)
			{
			ActorController.enemies[0].node.setRenderingEnable(false);
			ActorController.enemies[1].node.setRenderingEnable(false);
			ActorController.enemies[2].node.setRenderingEnable(false);
			}
			actor = level.rig;
			level.active = false;
			running = true;
			break;
		}
	}

    /**
     * Updates the camera and Alexia for the intro (0) and main menu (1) scenes.
     * @param index scene to update
     */
	protected final void updateCutscene(int index)
	{
		// Index 0 plays the intro once through stages 0 to 3. Index 1 loops the menu track with
		// special animations at two points. Both re-read the camera transform each call.
		switch (index)
		{
		case 0:
			if (stage == 0)
			{
				// The track runs at twice the frame delta. When globalTime passes 21700, it is
				// clamped there and stage 1 begins.
				globalTime += 2 * GameState.frameDelta;
				camera.animate(globalTime);
				// Loops the idle animation from 0 to 800 at 0.6 per delta unit. A wrap resets the
				// counter to 0 and does not keep the remainder: for example, 799.5 + 9.6 gives
				// 809.1, which becomes 0.
				alexiaModel.counter += 0.6f * GameState.frameDelta; if (alexiaModel.counter >= 800)
				{
					alexiaModel.counter = 0;
				}
				alexiaModel.node.animate(alexiaModel.counter);
				if (globalTime > 21700)
				{
					globalTime = 21700;
					// Jumps Alexia to frame 19051 at the moment the camera stops.
					stage = 1; alexiaModel.counter = 19051;
					alexiaModel.node.animate(alexiaModel.counter);
				}
			}

            if (stage == 1)
            {
                // Advances at 0.4 per delta unit. Going from 19051 to 19442 takes about 978 delta
                // units.
                if (alexiaModel.counter != 14387)
					alexiaModel.counter += 0.4f * GameState.frameDelta;

				// On finishing, Alexia holds frame 14387, the background turns black and the sky
				// is placed near her at 0.14 scale.
				if (alexiaModel.counter >= 19442)
				{
					alexiaModel.counter = 14387;
					stage = 2;
					background.setColor(0x000000);
					skyModel.setPosition(0.0f, 76.636f, 81.553f);
					skyModel.setScale(0.14f, 0.14f, 0.14f);
				}
				alexiaModel.node.animate(alexiaModel.counter);
            }

            if (stage == 2)
            {
                skyModel.counter += GameState.frameDelta;
				// After 6400 delta units of sky animation, the intro reaches stage 3. No branch
				// changes anything further in that stage.
				if (skyModel.counter > 6400)
					stage = 3;
				skyModel.node.animate(skyModel.counter);
            }

			// This runs in every stage, including 3.
			camera.getCompositeTransform(cameraTransform);
			camera.setPerspective(60.0f, 
			(float)MainCanvas.width / (float)MainCanvas.height, 0.1f, 20000.0f);

			GameState.graphics3D.setCamera(camera, cameraTransform);
			break;
		case 1:
			/** Two windows of the camera track start one of Alexia's special animations and hold the track. */
			if (globalTime > 21800 && globalTime < 22000)
			{
				// Inside the first window, the special animation starts at frame 7885 with
				// subState 1, and transitionPending freezes globalTime. The track therefore stays
				// inside the window until the animation ends.
				if (subState == 0 && !skipTransition)
				{
					subState++;
					transitionPending = true;
					alexiaModel.counter = 7885;
				}
			}
			else if (globalTime > 54000 && globalTime < 56000)
			{
				if (subState == 0 && !skipTransition)
				{
					// subState becomes 2; the second special animation starts at frame 3769.
					subState++; subState++;
					transitionPending = true;
					alexiaModel.counter = 3769;
				}

                // Within the second window, this flag is cleared on every call. The first window
                // never clears it.
                skipTransition = false;
			}
			else
				if (subState == 3 || subState == 4) subState = 0;

			// Outside both windows, the finished states 3 and 4 return to 0. Inside a window they
			// persist, so the same window cannot start the special animation a second time after
			// the track resumes.
			if (subState == 0)
			{
				alexiaModel.counter += GameState.frameDelta;
				if (alexiaModel.counter >= 800)
					alexiaModel.counter = 0;
			}
			else if (subState == 1)
			{
				// Plays frames 7885 to just past 10384. It then marks the animation finished with
				// subState 3, resets the counter and releases the track.
				if (alexiaModel.counter <= 10384)
					alexiaModel.counter += GameState.frameDelta;
				else
				{
					subState = 3;
					alexiaModel.counter = 0;
					transitionPending = false;
					alexiaModel.counter = 0;
				}
			}
			else if (subState == 2)
			{
				// Plays frames 3769 to just past 4658, then finishes with subState 4 in the same
				// way.
				if (alexiaModel.counter <= 4658)
					alexiaModel.counter += GameState.frameDelta;
				else
				{
					subState = 4;
					alexiaModel.counter = 0;
					transitionPending = false;
					alexiaModel.counter = 0;
				}
			}

            // The track advances only while no special animation holds it. It wraps to 0 at 76733,
            // and the wrap is checked before the delta is added.
            if (!transitionPending)
            {
                if (globalTime >= 76733)
                    globalTime = 0;
                globalTime += GameState.frameDelta;
            }

			alexiaModel.node.animate(alexiaModel.counter);
			camera.animate(globalTime);
			camera.getCompositeTransform(cameraTransform);
			GameState.graphics3D.setCamera(camera, cameraTransform);
			break;
		}
	}

    /**
     * Renders the cutscene scene nodes.
     */
    protected final void renderModels()
    {
        // Scene 0 must have been set up first; otherwise these fields are null.
        rightModel.render();
        leftModel.render();
        groundModel.render();
        wallModel.render();

        alexiaModel.render();
        // With no sky node, Alexia is re-placed at her scene 0 position on every render.
        if (skyModel != null) skyModel.render();
        else {alexiaModel.setPosition(0.168f, +70.288f, 79.766f);}

        for (int treeIndex = 0; treeIndex < 5; treeIndex++)

            treeModels[treeIndex].render();
    }

    /**
     * Steps the camera path of the current phase.
     */
	protected final void updateCamera()
	{
		// Only phases 0, 1, 2, 5, 8 and 10 act here. Any other phase value leaves the camera
		// untouched, and case 1 itself never changes phase.
		switch (phase)
		{
		case 0:
			GameState.camera.setPerspective(70, 0.1f, 20000.0f);

			cameraRig.setOrigin(60.0f, 40.0f, -80.0f);
			cameraRig.lookAt(0.0f, 0.0f, -42.0f);
			phase = 1;
			timer = 0;
			break;
		case 1:
			// Starting from 0 and adding 0.5 while the timer is at most 12.5 gives 26 calls of aim
			// and translate; the timer ends at 13.
			if (timer <= 12f + 0.5f)
			{
				timer += 0.5f;
				cameraLocked = false;
				cameraRig.lookAt(4.0f - 3.0f, 6.0f - 4, -41.0f);
				cameraRig.translate(1.5f, -0.5f, -2.5f);
				break;
			}
			// Builds the segment from (45,20,4) to (-6,6,-37). Its length is sqrt(2601+196+1681),
			// about 66.9, so over 40 steps each step is about 1.67. The timer becomes that length,
			// which keeps the branch above from running again.
			waitTime = 0;
			cameraLocked = true;
			cameraRig.setOrigin(45.0f, 20.0f, 4.0f);
			cameraFrom = new Vector3( 45f, 20f, 4f);
			cameraTo = new Vector3(-6f, 6f, -37f);
			cameraDelta = computeSegment(cameraTo, cameraFrom, 40f);
			break;
        case 2:
			// Stops once 0.5 or less of the segment remains, then sets up (0,12,-70) to (0,7,-58).
			// That segment has length 13, so each of its 20 steps is 0.65.
			if (timer <= (1.0f / 2.0f))
			{
			    waitTime = 0;
			    cameraLocked = true;
				phase = 3;
				cameraFrom = new Vector3( 0f, 12f, -70f);
				cameraTo = new Vector3( 0f, 7f, -58f);
				cameraDelta = computeSegment(cameraTo, cameraFrom, 20f);
				cameraRig.setOrigin(cameraFrom.x, cameraFrom.y, cameraFrom.z);
				
			    break;
			}
			cameraLocked = false;
			// One step: shrink the remaining length, advance cameraFrom, and move the rig by the
			// same delta so both stay in step. The view is then rebuilt from the new position.
			timer -= stepSize;
			cameraFrom.add(cameraDelta);
			cameraRig.move(cameraDelta.x, cameraDelta.y, cameraDelta.z);
            cameraRig.setViewFrame(cameraFrom.x, cameraFrom.y, cameraFrom.z, 0f, 3f, -43f, 0f, 1f, 0f);
			break;
		case 5:
			if (timer <= 0)
			{
                // When the segment ends, the actor is placed at z 43.5 and the next segment starts
                // at the previous target.
                actor.setPosition(0f, 0f, 44f - 0.5f);
			    // cameraFrom now shares the old target object. add later changes that object,
			    // which is no longer used as cameraTo once the new target is assigned.
			    cameraFrom = cameraTo;
			    cameraTo = new Vector3( 0f, 5f, 40f);
			    // Runs to (0,5,40) in 26 steps; phase 6 has no case in this method.
			    cameraDelta = computeSegment(cameraTo, cameraFrom, 26f);
			    cameraRig.setOrigin(cameraFrom.x, cameraFrom.y, cameraFrom.z);
				waitTime = 0;
				phase = 6;
				cameraLocked = true;
			    break;
			}
			cameraLocked = false;
			timer -= stepSize;
			cameraFrom.add(cameraDelta);
			cameraRig.move(cameraDelta.x, cameraDelta.y, cameraDelta.z);
            cameraRig.setViewFrame(cameraFrom.x, cameraFrom.y, cameraFrom.z, 0f, 4f, -43f, 0f, 1f, 0f);
			break;
        case 8:
			// After the last step, phase 9 stops this method from acting and marks the camera
			// locked.
			if (timer <= 0)
			{
			    phase = 9;
				cameraLocked = true;
			    break;
			}
			cameraLocked = false;
			timer -= stepSize;
			cameraFrom.add(cameraDelta);
			cameraRig.move(cameraDelta.x, cameraDelta.y, cameraDelta.z);
            cameraRig.setViewFrame(cameraFrom.x, cameraFrom.y, cameraFrom.z, 0f, 4.8f, +43.0f - 0.5f, 0f, 1f, 0f);
			break;
		case 10:
            // Hand-back: places the enemies and monk for play, poses the monk at time 0, and
            // reactivates the level. It also puts the camera behind the actor and resets the
            // dialogue fields.
            ActorController.enemies[0].setPosition(-5f - 2.5f, 0.0f, 30.0f - 10f);
            ActorController.enemies[1].setPosition(-11f, 0.0f, -19f);
            ActorController.enemies[2].setPosition(-3f, 0.0f, -19f);

            level.monk.node.animate(0);

			level.monk.setPosition(-5.0f - 2.5f, 0.0f, -19.0f);
			level.active = true;
			running = false;
			cameraLocked = false;
            GameState.camera.setOrigin(3.7f, 6.0f, 48.5f);

            // Applies the actor's matrix after the origin is set, so the offset is taken relative
            // to the actor.
            GameState.camera.applyMatrix(actor.matrix);
            GameState.ui.levelStep = 1;
			GameState.ui.dialogueText = 0;
			GameState.ui.dialogueEnd = 0;
			GameState.ui.speakerIndex = 0;
			GameState.camera.setPerspective(60.0f, 0.1f, 20000.0f);
			break;
		}
	}

    /**
     * Moves the actor and the camera following it, then pans the camera along a path.
     */
	protected final void updateActor()
	{
		switch (phase)
		{
		case 0:
			GameState.camera.setPerspective(70, 0.1f, 20000.0f);
			// matrix[3], matrix[7] and matrix[11] serve as the actor's x, y and z. The camera
			// stands at x -99, 8 units behind in z, and looks 5 units above the actor.
			cameraRig.setOrigin(-99.0f, 6.0f, actor.matrix[3 + 2 * 4] - 8.0f);
			cameraRig.lookAt(actor.matrix[3], actor.matrix[3 + 4] + 5, actor.matrix[3 + 2 * 4]);
			cameraLocked = true;

			// Idle loop from 0 to 800, restarting at 0.
			actor.frame += GameState.frameDelta;
			if (actor.frame >= 800)
			{
				actor.frame = 0;
			}
			actor.node.animate(actor.frame);
			break;
		case 1:
			// Walks while the actor's z is above 69. If it starts at or below 69, the pan begins
			// on the first call.
			if (actor.matrix[3 + 2 * 4] > (62f + 6.5f + 0.5f))
			{
				actor.moveForward(0.01f * GameState.frameDelta);
				// Any frame outside 4659 to 5559, including the first frame after idling, snaps
				// back to 4659.
				actor.frame += GameState.frameDelta;
				/** Keep the animation inside frames 4659 to 5559. */
				if (actor.frame >= 4659 && actor.frame < 5559)
					;
				else
					actor.frame = 4659;
				actor.node.animate(actor.frame);
				cameraRig.setOrigin(-99.0f, 6.0f, actor.matrix[3 + 2 * 4] - 8.0f);
				cameraRig.lookAt(actor.matrix[3], actor.matrix[3 + 4] + 5, actor.matrix[3 + 2 * 4]);
				cameraLocked = false;
				break;
			}
            // Pan from (-80,23,70) to (-80,23,-65): a length of 135 over 90 steps gives 1.5 per
            // step, with timer at 135.
            phase = 2;
            waitTime = 0;
            cameraFrom = new Vector3(-80f, 23f, 70f);
            cameraTo = new Vector3(-80f, 23f, -65f);
            cameraDelta = computeSegment(cameraTo, cameraFrom, 90f);

            cameraRig.setOrigin(cameraFrom.x, cameraFrom.y, cameraFrom.z);
			cameraLocked = false;
            break;
        case 2:
			/** Wait at the end of the path before finishing. */
			if (timer <= 13f)
			{
				// The pan halts once 13 or less remains, which takes 82 steps since 135 - 1.5 × 82
				// = 12. It then waits 1000 delta units before hand-back.
				waitTime += GameState.frameDelta;
				if (waitTime > 1000)
				{
                    phase = 3;
					waitTime = 0;
					break;
				}
				break;
			}
			// Once 72 or less remains, after 42 steps, the enemies and actor are moved once. The
			// guard holds because enemiesPlaced is only cleared by scene 4.
			if (timer <= (71f + 1f))
            {
			    if (!enemiesPlaced)
                {
                    ActorController.enemies[0].setPosition(-100f, 0f, -82f + 0f);
                    ActorController.enemies[1].setPosition(-86f, 0f, -101f + 0f);
                    ActorController.enemies[2].setPosition(-93.4f, 10f, -91f + 0f);

                    ActorController.enemies[2].rotateY(90.0f, 0f, -1.0f, 0f);

                    actor.setPosition(-107f, 0f, 85f);
                    actor.node.animate(0);

                    enemiesPlaced = true;
                }
            }
            // Here the view is set from the position before the step, whereas updateCamera sets it
            // after.
            cameraRig.setViewFrame(cameraFrom.x, cameraFrom.y, cameraFrom.z, -90f, 0f, -90f, 0f, 1f, 0f);
            timer -= stepSize;
            cameraFrom.add(cameraDelta);
            cameraRig.move(cameraDelta.x, cameraDelta.y, cameraDelta.z);
            break;
		case 3:
			running = false;
			
			// Phase 9 has no case, so later calls do nothing until phase is reset.
			ActorController.controlsEnabled = true;
			
			phase = 9;
			level.active = true;
			cameraRig.setElement(4 * 1 + 3, 8);

			GameState.camera.setPerspective(60, 0.1f, 20000.0f);
			// Called last, after the level is marked active and the perspective is restored.
			level.restart();
			break;
		}
	}

    /**
     * Dollies the camera along a straight path, then hands control back to the level.
     */
	protected final void updateDolly()
	{
		switch (phase)
		{
		case 0:
			GameState.camera.setPerspective(70f, 0.1f, 20000.0f);
			// This segment has a length of 110 over 110 steps, so the camera moves exactly 1 unit
			// in x per step.
			cameraFrom = new Vector3(-40f, 25f, -77f);
			cameraTo = new Vector3(+70f, 25f, -77f);

            cameraDelta = computeSegment(cameraTo, cameraFrom, 70f + 40f);
		    cameraRig.setOrigin(cameraFrom.x, cameraFrom.y, cameraFrom.z);

	        cameraRig.lookAt(79f + 40f, 0.0f, -77f);

            phase = 1;
            cameraLocked = false;
            break;
		case 1:
			/** Wait at the end of the path before finishing. */
			if (timer <= 40)
			{
			    // The dolly stops once 40 or less remains, after 70 steps. It then waits 1000
			    // delta units before hand-back.
			    waitTime += GameState.frameDelta;
				if (waitTime > 1000)
				{
                    phase = 3;
					waitTime = 0;
					break;
				}
				break;
			}
            cameraRig.setViewFrame(cameraFrom.x, cameraFrom.y, cameraFrom.z, 79f + 40f, 0f, -77f, 0f, 1f, 0f);
            timer -= stepSize;
			cameraFrom.add(cameraDelta);
			cameraRig.move(cameraDelta.x, cameraDelta.y, cameraDelta.z);
            break;
		case 3:
			running = false;

			ActorController.controlsEnabled = true;
			
			phase = 9;
			level.active = true;
			cameraRig.setElement(4 * 1 + 3, 8);

			GameState.camera.setPerspective(60f, 0.1f, 20000.0f);
			level.restart();
			break;
		}
	}

    /**
     * Moves the camera along two straight legs, then follows the actor.
     */
	public final void updatePath()
	{
		switch (phase)
		{
		case 0:
			GameState.camera.setPerspective(60, 0.1f, 20000.0f);
			cameraRig.setOrigin(-50.0f, 10.0f, 140.0f);
			cameraRig.lookAt(-30f, -2f, 70f);

			ActorController.enemies[0].setPosition(15.0f, 0.0f, 140.0f);
            ActorController.enemies[0].rotateY(90.0f, 0f, -1.0f, 0f);
			phase = 1;
			// Here timer counts calls rather than remaining length.
			timer = 0;
			break;
		case 1:
			// Calls 1 to 70 move the camera +1 in x, and calls 71 to 110 move it +1 in z. These
			// moves are per call and not scaled by frameDelta; a 1000-unit wait follows.
			timer++;
			if (timer <= 70)
			{
				cameraRig.move(1f, 0f, 0f);
				cameraRig.lookAt(-30f, -2f, 70f);
				break;
			}
			if (timer <= 100 + 10)
			{
				cameraRig.move(0f, 0f, 1f);
				cameraRig.lookAt(-20f + 10f + 0f, -2f, 100f);
				break;
			}
			waitTime += GameState.frameDelta;
			if (waitTime > 1000)
			{
				phase = 2;
				waitTime = 0;
                break;
			}
			break;
        case 2:
            // Phase 2 keeps the camera on the actor each call and does not itself move on to phase
            // 3.
            GameState.camera.applyMatrix(actor.matrix);
			cameraLocked = true;
            break;
		case 3:
			waitTime = 0;
			running = false;
			
			ActorController.controlsEnabled = true;
			cameraLocked = false;
			
			phase = 9;
			level.active = true;
			cameraRig.setElement(4 * 1 + 3, 8);

			GameState.camera.setPerspective(60, 0.1f, 20000.0f);
			level.restart();
			// Sets enemy 0's subState after the level restart.
			ActorController.enemies[0].subState = 1;
			break;
		}
	}

    /**
     * Plays the camera track with the actor and enemies, then pans the camera back from the actor.
     */
	protected final void updateSequence()
	{
		switch (phase)
		{
		case 0:
			// From 4000 to 6900 on the track, the actor plays walk frames 4659 to 5559 and moves
			// toward negative z at 0.005 per delta unit.
			if (globalTime > 4000 && globalTime < 6900)
			{
				actor.frame += GameState.frameDelta;
				if (actor.frame >= 4659 && actor.frame < 5559)
					;
				else
					actor.frame = 4659;
				actor.node.animate(actor.frame);
				
				actor.matrix[11] -= 0.005f * GameState.frameDelta;
			}
			// The first call at 6900 or later, but below 7100, switches to phase 1. It resets the
			// actor to z 129, places and resets the enemies, and shows them.
			if (globalTime >= 6900 && globalTime < 7100)
			{
				phase = 1;
				
				actor.setPosition(0f, 0f, 42f + 87f);
				actor.frame = 0;

                ActorController.enemies[0].setPosition(0f, 0f, -60f);
                ActorController.enemies[1].setPosition(0f, 0f, -60f);
                ActorController.enemies[2].setPosition(0f, 0f, -80f);

				ActorController.enemies[0].resetState();
				ActorController.enemies[1].resetState();
				ActorController.enemies[2].resetState();

                ActorController.enemies[0].node.setRenderingEnable(true);
				ActorController.enemies[1].node.setRenderingEnable(true);
				ActorController.enemies[2].node.setRenderingEnable(true);
			}
			globalTime += GameState.frameDelta;

			camera.animate(globalTime);

			camera.getCompositeTransform(cameraTransform);
			GameState.graphics3D.setCamera(camera, cameraTransform);
			cameraLocked = false;
			break;
		case 1:
			// From 8000 to 13500, each enemy is clamped to frames 8101 to 9000 before animating.
			// Each then moves toward positive z at 0.015 per delta unit.
			if (globalTime > 8000 && globalTime < (5f + 0f + 8.5f) * 1000)
			{
				if (ActorController.enemies[0].frame >= 8101 && ActorController.enemies[0].frame <= 9000)
					;
				else
					ActorController.enemies[0].frame = 8101;
				ActorController.enemies[0].node.animate(ActorController.enemies[0].frame);
				if (ActorController.enemies[1].frame >= 8101 && ActorController.enemies[1].frame <= 9000)
					;
				else
					ActorController.enemies[1].frame = 8101;
				ActorController.enemies[1].node.animate(ActorController.enemies[1].frame);
				if (ActorController.enemies[2].frame >= 8101 && ActorController.enemies[2].frame <= 9000)
					;
				else
					ActorController.enemies[2].frame = 8101;
				ActorController.enemies[2].node.animate(ActorController.enemies[2].frame);

				ActorController.enemies[0].frame += GameState.frameDelta;
				ActorController.enemies[1].frame += GameState.frameDelta;
				ActorController.enemies[2].frame += GameState.frameDelta;

				ActorController.enemies[0].matrix[11] += 0.015f * GameState.frameDelta;
				ActorController.enemies[1].matrix[11] += 0.015f * GameState.frameDelta;
				ActorController.enemies[2].matrix[11] += 0.015f * GameState.frameDelta;
			}
			else
			if (globalTime > (5f + 8.5f) * 1000) {
				
            	// Past 13500, the enemy frames reset and phase 2 begins. Between 6900 and 8000,
            	// only the track plays.
            	ActorController.enemies[0].frame = 0;
				ActorController.enemies[1].frame = 0;
				ActorController.enemies[2].frame = 0;

				phase++;
			}
			
			globalTime += GameState.frameDelta;

			camera.animate(globalTime);

			camera.getCompositeTransform(cameraTransform);
			GameState.graphics3D.setCamera(camera, cameraTransform);
			break;
		case 2:
			// From 13500 to 14000, the enemies and actor are pinned each call; past 20000, phase 3
			// begins.
			if (globalTime >= (5f + 8.5f) * 1000 && globalTime < 14000)
			{
				ActorController.enemies[0].setPosition(-6.0f, 0.0f, 22f + 48f);
				ActorController.enemies[1].setPosition(12.0f, 0.0f, 20.0f);
				ActorController.enemies[2].setPosition(-12.0f, 0.0f, -20.0f);
				
				actor.setPosition(0f, 0f, 42f + 87f);
            }

			if (globalTime > 20000)
				phase++;
			
			globalTime += GameState.frameDelta;

			camera.animate(globalTime);

			camera.getCompositeTransform(cameraTransform);
			GameState.graphics3D.setCamera(camera, cameraTransform);
			break;
		case 3:
            // trackOffset starts at -50 and rises by 5 per call. The camera origin follows for 35
            // calls (below 125) and the aim for 46 calls (below 180). The camera locks at 205,
            // after 51 calls; nothing here advances to phase 4.
            if (trackOffset < 180)
            {
                // Aims at the actor's position plus matrix[2], matrix[6] and matrix[10], with
                // trackOffset added to z.
                GameState.camera.lookAt(actor.matrix[3] + actor.matrix[2], actor.matrix[3 + 4] + actor.matrix[2 + 4], actor.matrix[3 + 2 * 4] + actor.matrix[2 + 2 * 4] + trackOffset);
                if (trackOffset < 125)
                {
                    GameState.camera.setOrigin(actor.matrix[3] + actor.matrix[2], 5f, trackOffset);
                }
            }
            actor.frame += GameState.frameDelta;
            if (actor.frame > 800)
                actor.frame = 0;
            actor.node.animate(actor.frame);
			trackOffset += 5;
			if (trackOffset > 200)
			{
                cameraLocked = true;
				break;
            }
            break;
        case 4:
            ActorController.enemies[0].node.setRenderingEnable(true);
            ActorController.enemies[1].node.setRenderingEnable(true);
            ActorController.enemies[2].node.setRenderingEnable(true);
			
			// The track restarts from 2000 for any later playback.
			globalTime = 2000;

            actor.setPosition(0f, 0f, 87f + 42f);
			
			running = false;
			
			// Phase 10 has no case here, so later calls are inert.
			phase = 10;
			level.active = true;
			GameState.camera.setOrigin(0.0f, 6.0f, 131.2f);
			GameState.camera.setPerspective(60, 0.1f, 20000.0f);
			level.restart();
			break;
		}
	}

    /**
     * Advances the idle animations of the monk, the actor and the enemies.
     */
	protected final void updateFigures()
	{
	    // On level 1, the monk loops frames 2201 to 6500. Any counter outside that range,
	    // including the starting one, snaps to 2201.
	    if (PlayScreen.level == 1)
	    {
            level.monk.counter += GameState.frameDelta;
            if (level.monk.counter < 2201 || level.monk.counter > 6500)
                level.monk.counter = 2201;
            level.monk.node.animate(level.monk.counter);

            actor.frame += GameState.frameDelta;
            if (actor.frame > 800)
                actor.frame = 0;
            actor.node.animate(actor.frame);
	    }

		/** Keep each enemy's animation inside frames 3001 to 3800. */
		for (int index = 0; index < 3; index++)
		{
			// Requires enemies slots 0 to 2 to be filled. A frame outside 3001 to 3800 restarts at
			// 3001.
			ActorController.enemies[index].frame += GameState.frameDelta;
			if (ActorController.enemies[index].frame >= 3001 && ActorController.enemies[index].frame <= 3800)
				;
			else
				ActorController.enemies[index].frame = 3001;

			ActorController.enemies[index].node.animate(ActorController.enemies[index].frame);
		}

		if (PlayScreen.level == 4)
		{
			actor.frame += GameState.frameDelta;
			if (actor.frame > 800)
				actor.frame = 0;
			
			actor.node.animate(actor.frame);
		}
	}

    /**
     * Calculates the per-step motion between two points and sets the timer and step size for it.
     * @param distalEnd Target endpoint of the segment to move along.
     * @param originEnd Start endpoint of the segment to move along.
     * @param ticks Number of steps for completing the movement along the segment.
     * @return Motion vector for one step along the segment.
     */
	private Vector3 computeSegment(Vector3 distalEnd, Vector3 originEnd, float ticks)
	{
		float length = 0;

		float segmentStep = 0;
		Vector3 pathVector = null;
		
		// Direction divided by ticks: for example, (0,12,-70) to (0,7,-58) has length 13, so over
		// 20 ticks the step is 0.65.
		pathVector = distalEnd.subtract(originEnd);
		length = pathVector.length();
		pathVector.normalize();
		segmentStep = length / ticks;
		pathVector.scale(segmentStep);
		/** Remaining length of the segment. */
		timer = length;
		// Callers subtract this from timer once per step, so timer reaches about 0 after ticks
		// steps.
		stepSize = segmentStep;
		return pathVector;
	}
	
}
