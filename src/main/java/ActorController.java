/*
 * Runs one frame of a fighting level. update clamps the frame time and, unless actors are frozen,
 * ticks bots and the player rig. It then checks each enemy on her height to block her movement and
 * to draw or sheathe the sword, and folds animation root motion into her position. At zero health
 * it instead turns her away from walls and plays the death and game-over steps. A second pass
 * updates each enemy's visibility, health bar, root motion, corpse turn, crowding, drops, blood
 * and strike effects. updateCamera then eases the camera and turns a goal marker, while subclasses
 * supply collision, visibility, input and rendering.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Updates the player, enemies, and camera.
 */
public abstract class ActorController {

    /** Target selector controller. */
    protected BotController        bots           = null;
    /** All enemies. */
    public static Fighter[]        enemies        = null;
    /** Player rig. */
    protected PlayerCharacter           rig            = null;
    /** Vehicle object. */
    protected PlayerVehicle        vehicle        = null;
    /** The monk's node. */
    protected MatrixNode           monk           = null;
    /** Player transform matrix. */
    protected float[]              matrix;
    /** Player cell map. */
    protected byte[][]             cellMap        = null;
    /** Grid row. */
    protected int                  cellRow;
    /** Grid column. */
    protected int                  cellCol;
    /** Map width in cells. */
    protected float                mapColumns;
    /** Cell grid width. */
    protected float                gridX;
    /** Enemies defeated. */
    protected byte                 defeatedCount  = 0;
    /** Turn timer. */
    protected float                turnTimer      = 0.0f;
    /** Enemies free to attack the player this frame. */
    public static byte             attackerCount  = 0;
    /** Enemy health bar nodes. */
    protected MatrixNode[]         enemyParts     = null;
    /** Bonus drop nodes. */
    protected MatrixNode[]         spriteParts    = null;
    /** Pointer node that turns towards the goal point. */
    protected MatrixNode           marker;
    /** Dropped item node. */
    protected MatrixNode           drop           = null;
    /** Pulse sprite node. */
    protected MatrixNode           pulseSprite    = null;
    /** Beacon sprite node. */
    protected MatrixNode           beaconSprite   = null;
    /** Blood scatter under a fallen body. */
    protected MatrixNode           bloodScatter   = null;
    /** Goal point the marker turns towards. */
    protected int                  goalX;
    protected int                  goalY;
    protected int                  goalZ;
    /** Clear path flag. */
    private boolean                clearPath;
    /** Camera mode. */
    protected static byte          cameraMode     = 1;
    /** Nearest enemy distance. */
    private float                  nearDist;
    /** Active flag. */
    protected boolean              active         = true;
    /** Set while the player may be controlled. */
    public static boolean          controlsEnabled = true;
    /** Enemy count. */
    protected byte                 enemyCount;
    /** Player cell x. */
    protected int                  playerCellX;
    /** Player cell z. */
    protected int                  playerCellZ;
    /** Cell x of the enemy checked last. */
    protected int                  enemyCellX;
    /** Cell z of the enemy checked last. */
    protected int                  enemyCellZ;
    /** Lock-on range. */
    private float                  nearRange      = 8.0f;
    /** Set while the sparkle of a parried blow shows. */
    protected static boolean               sparklePending = false;
    /** Flash scale step counter. */
    protected byte                 hitCounter;
    /** Scratch matrix. */
    private Transform              tempTransform  = new Transform();
    /** Spawn flag. */
    protected boolean              spawnFlag;
    /** Set once an attack's step has moved the player. */
    protected static boolean               attackStepTaken = false;
    /** Last animation snapped to its end frame. */
    private byte                   snappedSequence;
    /** Saved X position. */
    private float                  saveX;
    /** Saved Z position. */
    private float                  saveZ;
    /** Freeze flag. */
    public static boolean          freezeFlag     = false;
    /** Time the actors have been frozen. */
    protected float                freezeTime;
    /** Strike effect shown over a struck sprite. */
    protected MatrixNode           strikeEffect   = null;
    /** Heading vector. */
    protected float[]              heading        = new float[3];
    /** Turn state. */
    protected byte                 turnState;
    /** Turn direction. */
    protected byte                 turnDir;
    /** Scratch vector. */
    private float[]                tmpPos         = new float[4];
    /** Scratch vector. */
    private float[]                tmpPos2        = new float[4];
    /** Scratch transform. */
    private Transform              tmpTransform   = new Transform();
    /**
     * Hold the latest appearance copies made by applyTexture, one for the group's first child mesh
     * and one for the mesh with user ID 1; each call replaces both.
     */
    private Appearance             appearanceA;
    private Appearance             appearanceB;
    /** Winning effect. */
    protected MatrixNode           winningEffect;
    /** Camera distance. */
    public static float            cameraDistance = 13.0f;
    /** Closest camera distance while the player stands still. */
    public static float            cameraZoom     = 10.0f;
    /** Camera height. */
    public static float            cameraHeight   = 7.0f;
    /**
     * Reset to cameraDistance at the start of every updateCamera call, and set to 14 while the
     * camera frames a defeated locked enemy.
     */
    private float                  followDist     = 12.0f;
    /** Target position. */
    protected float[]              cameraTarget   = new float[3];
    /** Camera state. */
    public static byte             cameraState    = 0;
    /**
     * Snapshot of the targeted enemy's x/z position, forward axis, side axis and mirrored flag. It
     * is refreshed only in camera state 100 while BotController.targetIndex is set, so with only
     * lockedEnemy left the orbit keeps using the last snapshot.
     */
    private float                  targetX;
    private float                  targetZ;
    private float                  targetDirX;
    private float                  targetDirZ;
    private float                  targetRightX;
    private float                  targetRightZ;
    private boolean                targetMirrored;
    /** Set when the next drop is to be placed at the fallen enemy. */
    protected boolean              placeDrop      = true;
    /** Pulse active flag. */
    protected boolean              pulseActive;
    /** Locked enemy. */
    protected static byte                  lockedEnemy;
    /** Set while the player holds her sword drawn. */
    protected boolean              swordDrawn;
    /** Keeps the sword drawn when no enemy is near. */
    protected boolean              keepSwordDrawn;
    /**
     * Milliseconds shared by drawSword and sheatheSword; whichever is running adds the frame time,
     * and it goes back to zero once the span of sequence 15 has passed.
     */
    private int                    swordTimer;
    /** Break flag. */
    protected byte                 breakFlag;
    /** Aim flag. */
    protected boolean              aimFlag;
    /** Player world position. */
    protected float[]              playerPos      = new float[4];
    /** Movement flag. */
    protected boolean              moveFlag;
    /** Done flag. */
    protected boolean              doneFlag;
    /**
     * Reused each frame: first the desired camera position, then the vector from the current
     * camera to it, then that vector scaled to unit length.
     */
    private Vector3                cameraOffset   = new Vector3();
    /** Camera speed. */
    public static float            cameraSpeed    = 0.0f;

    /** Renders the level's 3D objects. */
    protected abstract void render();
    /** Draws the level's 2D overlay. */
    protected abstract void drawHud();
    /** True when a wall lies between the player's cell and the given cell. */
    protected abstract boolean isWallBetween(int cellX, int cellZ);
    /** True when the player stands where she may not (a wall, or off the map). */
    protected abstract boolean isPlayerBlocked();
    /** True when the target is in view range. */
    protected abstract boolean canSee(Fighter aGuy);
    /** Block check for wall detection and movement collision. */
    protected abstract boolean isBlocked(int cellX, int cellZ, float height);
    /** True when the camera may move to the given x/z position. */
    protected abstract boolean isInBounds(float x, float z);
    /** Handles a key press. */
    protected abstract void handleKey(int key);
    /** Handles an enemy that is no longer alive. */
    protected abstract void onEnemyDefeated(Fighter aGuy);
    /** Starts or restarts the level. */
    protected abstract void restart();
    /** Releases the level's objects. */
    protected abstract void release();

    /**
     * Updates player behavior.
     */
    public void update() {
        // Caps the frame time at 100 ms so one long stall cannot push animations, drops and the
        // camera by a huge step; a 250 ms frame is treated as 100.
        if (GameState.frameDelta > 100) {
            GameState.frameDelta = 100;
        }

        // While frozen, bots, the rig, blocking, sword and death handling are skipped; the enemy
        // pass below still sets visibility, drops, blood and strikes, and the camera still moves.
        if (!freezeFlag) {
            // The bot selector runs before the rig; if the rig's update leaves the player where
            // isPlayerBlocked objects, the rig restores its saved position.
            bots.updateBots();
            rig.update();

            if (isPlayerBlocked()) {
                rig.restorePosition();
            }

            // nearCount counts enemies that block the player's path, nearbyCount those within
            // nearRange + 10 (18 units by default); both are bytes, which enemyCount, itself a
            // byte, keeps in range.
            byte nearCount = 0;
            byte nearbyCount = 0;
            for (int Index = 0; Index < enemyCount; Index++) {
                if (enemies[Index].enabled) {
                    // Only enemies at exactly the player's height (slot 7) are measured; an
                    // enabled enemy at another height that still has health is reset to subState
                    // 0.
                    if (enemies[Index].matrix[7] == matrix[7]) {
                        // Horizontal distance from x (slot 3) and z (slot 11). Offsets of 3 and 4
                        // give 5, which with nearRange 8 is inside the 13-unit facing range and
                        // the 18-unit nearby range but not under the 5-unit blocking limit.
                        nearDist = (float)Math.sqrt(
                            (enemies[Index].matrix[3] - matrix[3])
                            * (enemies[Index].matrix[3] - matrix[3])
                            + (enemies[Index].matrix[11] - matrix[11])
                            * (enemies[Index].matrix[11] - matrix[11]));
                        // playerFacing is the cosine between the unit vector from enemy to player
                        // and the player's third matrix column (slots 2, 6, 10). For enemies 13 or
                        // more units away it keeps its last value.
                        if (nearDist < nearRange + 5.0f) {
                            Vector3 v = new Vector3(
                                matrix[3] - enemies[Index].matrix[3],
                                matrix[7] - enemies[Index].matrix[7],
                                matrix[11] - enemies[Index].matrix[11]);
                            v.normalize();

                            enemies[Index].playerFacing =
                                v.x * matrix[2] + v.y * matrix[6]
                                + v.z * matrix[10];
                        }

                        if (nearDist < nearRange + 10.0f) {
                            nearbyCount++;
                        }

                        // An enemy closer than nearRange - 3 (5 units) whose playerFacing is
                        // beyond ±0.7 (within about 46 degrees of that axis, either way along it)
                        // adds to nearCount and so blocks movement.
                        if (nearDist < nearRange + 1.0f
                            && (enemies[Index].playerFacing > 0.7
                                || enemies[Index].playerFacing < -0.7f)) {
                            if (nearDist < nearRange - 3.0f) {
                                nearCount++;
                            }
                            if (nearDist < nearRange - 3.0f
                                && enemies[Index].playerFacing < -0.7f) {
                            }
                        }
                    } else if (enemies[Index].health > 0) {
                        enemies[Index].subState = 0;
                    }
                }
            }

            // Reads enemies 0, 1 and 2 directly, so the array needs at least three entries.
            // drawSword advances swordTimer on each call, so the draw completes only over several
            // frames while the condition holds.
            if (!swordDrawn && (enemies[0].subState == 1
                || enemies[1].subState == 1
                || enemies[2].subState == 1)) {
                drawSword();
            }

            // Sheathing starts only with no enemy within 18 units, none of the first three in
            // subState 1 and keepSwordDrawn off; like drawing, it takes several frames.
            if (nearbyCount == 0 && swordDrawn) {
                if (enemies[0].subState != 1
                    && enemies[1].subState != 1
                    && enemies[2].subState != 1
                    && !keepSwordDrawn) {
                    sheatheSword();
                }
            }

            // A selected bot target also keeps the sword coming out.
            if (BotController.targetIndex != -1 && !swordDrawn) {
                drawSword();
            }

            // Any blocking enemy undoes this frame's move by restoring the rig's saved position,
            // except while the rig plays sequence 2.
            clearPath = (nearCount == 0);

            if (!clearPath) {
                if (!(rig.sequenceIndex == 2)) {
                    rig.restorePosition();
                }
            }

            {
            // A positive slot 4 marks a snap frame. The first step that would reach or pass it
            // lands exactly on it and animates there: with slot 4 at 500, frame 480 and a 40 ms
            // delta, the frame becomes 500. snappedSequence keeps that sequence from snapping
            // again until a different sequence has snapped.
            if (rig.sequences[rig.sequenceIndex][4] > 0) {
                if (rig.frame + GameState.frameDelta >= rig.sequences[rig.sequenceIndex][4]
                    && snappedSequence != rig.sequenceIndex) {
                    snappedSequence = rig.sequenceIndex;
                    rig.frame = rig.sequences[rig.sequenceIndex][4];
                    rig.node.animate(rig.sequences[rig.sequenceIndex][4]);
                } else {
                    rig.advanceAndAnimate(GameState.frameDelta);
                }
            } else {
                rig.advanceAndAnimate(GameState.frameDelta);
            }
        }

            // Root motion: the local offset of node 1 is moved into world space through the rig's
            // matrix; w is set to 1 so the translation applies.
            if (PlayScreen.playerHealth > 0) {
                ((Group)rig.node.find(1)).getTranslation(playerPos);

                // tempY keeps the node's local height so later flattening zeroes only x and z.
                float tempY = playerPos[1];

                playerPos[3] = 1;
                tempTransform.set(rig.matrix);
                tempTransform.transform(playerPos);

                // With no target tempDistZ stays 0, so saveX/saveZ are not refreshed and the
                // pinning below, which also needs a target, is skipped.
                float tempDistZ = 0.0f;

                if (rig.targetIndex != -1) {
                tempDistZ = (float)Math.sqrt(
                    (playerPos[0] - enemies[rig.targetIndex].matrix[3])
                    * (playerPos[0] - enemies[rig.targetIndex].matrix[3])
                    + (playerPos[2] - enemies[rig.targetIndex].matrix[11])
                    * (playerPos[2] - enemies[rig.targetIndex].matrix[11]));
                }

                // While at least 3 units from the target, the world position is remembered. Once
                // closer, node 1's horizontal offset is cleared and the player is pinned back to
                // that point, so an animation cannot carry her into the target.
                if (tempDistZ >= 3.0f) {
                    saveX = playerPos[0];
                    saveZ = playerPos[2];
                }

                if (tempDistZ <= 3.0f && rig.targetIndex != -1) {
                    ((Group)rig.node.find(1))
                        .setTranslation(0.0f, tempY, 0.0f);

                    matrix[3] = saveX;
                    matrix[11] = saveZ;
                }

                // Sequences 6 to 13 other than 12 are handled as attacks. Once one reaches its
                // slot-4 frame, the root offset is cleared, and the rig can be moved to where the
                // animation had carried it.
                if (rig.sequenceIndex >= 6 && rig.sequenceIndex != 12
                    && rig.sequenceIndex <= 13) {
                    if (rig.frame >= rig.sequences[rig.sequenceIndex][4]) {
                        ((Group)rig.node.find(1))
                            .setTranslation(0.0f, tempY, 0.0f);

                        int total = 0;

                        // total counts enemies other than the target whose distance is under 4; it
                        // stays 0 when there is no target.
                        for (int index = 0; index < enemyCount; index++) {
                            if (rig.targetIndex != -1
                                && index != rig.targetIndex) {
                                if (enemies[index].distance < 4.0f) {
                                    total++;
                                }
                            }
                        }

                        // attackStepTaken is static and this class only sets it, so at most one
                        // step is applied until it is false again.
                        if (attackStepTaken == false) {
                            attackStepTaken = true;

                            // The step is taken when the target is more than 4 units away and no
                            // other enemy is within 4. Otherwise it is taken when no enemy blocks
                            // the path and no other enemy is within 4.
                            if (rig.targetIndex != -1 && tempDistZ > 4.0f
                                && total == 0) {
                                rig.matrix[3] = playerPos[0];
                                rig.matrix[11] = playerPos[2];
                            } else if (clearPath) {
                                if (total == 0) {
                                    rig.matrix[3] = playerPos[0];
                                    rig.matrix[11] = playerPos[2];
                                }
                            }
                        }
                    }
                }
            }

            // Death handling: the camera goes to state 12, the body turns towards open space, then
            // the death sequence and blood pool play.
            if (PlayScreen.playerHealth <= 0) {
                cameraState = 12;

                if (PlayScreen.playerHealth <= 0) {
                    // heading[2] == 0 means no direction has been chosen yet. findOpenDirection
                    // returns x in slot 0, z in slot 1 and a status in slot 2, where 5 means no
                    // turn; the result replaces the heading array.
                    if (heading[2] == 0.0f) {
                        heading = findOpenDirection(playerCellX, playerCellZ,
                            rig.matrix[7]);

                        // The x/z pair is scaled to unit length. If walls on opposite sides cancel
                        // it to (0, 0), status 5 is set so no turn is attempted and the division
                        // by zero is avoided.
                        if (!(heading[0] == 0.0f) || !(heading[1] == 0.0f)) {
                            float tempLength = (float)Math.sqrt(heading[0] * heading[0]
                                + heading[1] * heading[1]);

                            heading[0] = heading[0] / tempLength;
                            heading[1] = heading[1] / tempLength;
                        } else {
                            heading[2] = 5;
                        }
                    }

                    // Each frame turns the rig 20 towards the heading until the facing dot exceeds
                    // 0.9, then snaps forward to (x, z) and the side axis to (z, -x) so the two
                    // stay perpendicular.
                    if (heading[2] != 5) {
                        float facingDot = matrix[2] * heading[0]
                            + matrix[10] * heading[1];

                        if (facingDot > 0.9f) {
                            heading[2] = 5;
                            matrix[2] = heading[0];
                            matrix[10] = heading[1];
                            matrix[0] = heading[1];
                            matrix[8] = -heading[0];
                        } else {
                            // The sign of the 2D cross term between the forward axis and the
                            // heading picks the turn direction.
                            if (matrix[10] * heading[0] > matrix[2] * heading[1]) {
                                rig.rotateY(20.0f, 0, 1, 0);
                            } else {
                                rig.rotateY(20.0f, 0, -1, 0);
                            }
                        }
                    }

                    if (rig.sequenceIndex != 5 || rig.sequenceIndex != 19) {
                        // submenuOpen serves as a once-only latch: health is pinned at 0 and
                        // sequence 5 started only on the frame it is still false.
                        if (!GameState.ui.submenuOpen) {
                            PlayScreen.playerHealth = 0;
                            rig.setSequence((byte) 5);
                            GameState.ui.submenuOpen = true;
                        }
                    }
                }

                // Past rig frame 7213 sequence 19 is set. On each later frame, until hitCounter
                // reaches 8, the blood pool under the body is scaled by 1.2 in x and z (about 4.3
                // times after eight steps) and flattened in y.
                if (rig.frame >= 7213) {
                    rig.setSequence((byte) 19);

                    if (GameState.ui.submenuOpen) {
                        bloodScatter.setPosition(playerPos[0], matrix[7] + 0.1f,
                            playerPos[2]);

                        if (hitCounter < 8) {
                            bloodScatter.scale(1.2f, 0.0f, 1.2f);
                            hitCounter++;
                        } else {
                            // After the eighth step the level is marked over and the actor loop
                            // deactivated; assetState 5 and loadStageAssets run only while
                            // gameOverSwad is null.
                            PlayScreen.gameOver = true;
                            active = false;

                            if (GameState.ui.gameOverSwad == null) {
                                GameState.ui.assetState = 5;
                                GameState.ui.loadStageAssets();
                            }
                        }
                    }

                    // The first three enemies go to subState 8 and update returns early, so the
                    // enemy pass and the camera are skipped on these frames.
                    enemies[0].subState = 8;
                    enemies[1].subState = 8;
                    enemies[2].subState = 8;

                    return;
                }
            }
        }

        ((Group)rig.node.find(1)).getTranslation(playerPos);
        // Recomputes node 1's world position after the rig may have moved; drops, sprites and the
        // pulse read playerPos.
        playerPos[3] = 1;
        tempTransform.set(rig.matrix);
        tempTransform.transform(playerPos);

        for (int Index = 0; Index < enemyCount; Index++) {
            if (enemies[Index].enabled) {
                // Visibility comes from canSee; an enemy in subState 10 that becomes visible is
                // put back at its saved position.
                if (canSee(enemies[Index])) {
                    enemies[Index].visible = true;

                    if (enemies[Index].subState == 10) {
                        enemies[Index].restorePosition();
                    }
                } else {
                    enemies[Index].visible = false;
                }

                // behindWall is recomputed each frame from the enemy's cell.
                enemies[Index].behindWall = isWallBetween(enemies[Index].cellX,
                        enemies[Index].cellZ);

                if (!freezeFlag) {
                    enemies[Index].advanceAndAnimate(GameState.frameDelta);

                    // Mirrored enemies skip the health bar and the root-motion pinning.
                    if (!enemies[Index].mirrored) {
                    // The bar shows in subStates 1, 2 and 10. After a hit its 12 child meshes are
                    // recoloured, the first damage ones red and the rest green: damage 4 gives 4
                    // red and 8 green segments.
                    if (enemies[Index].subState == 1
                        || enemies[Index].subState == 2
                        || enemies[Index].subState == 10) {
                        if (enemies[Index].hit) {
                            for (int Index2 = 0; Index2 < 12; Index2++) {
                                Mesh mesh = (Mesh)((Group)enemyParts[Index].node)
                                        .getChild(Index2);
                                VertexBuffer buffer = mesh.getVertexBuffer();
                                VertexArray array = buffer.getColors();

                                if (Index2 < enemies[Index].damage) {
                                // As signed bytes, -1 is 255, so each array holds four RGB
                                // vertices of full red or full green; set writes 12 / 3 = 4
                                // vertices from index 0.
                                byte[] colors = {
                                    -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0
                                };

                                array.set(0, colors.length / 3, colors);
                                } else {
                                byte[] colors = {
                                    0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0
                                };

                                array.set(0, colors.length / 3, colors);
                                }

                                // The changed array is set back on the buffer so the new colours
                                // take effect.
                                buffer.setColors(array);
                            }

                            enemies[Index].hit = false;
                        }

                        // The bar sits at node 4's world x/z, 0.2 above the player's height when
                        // the enemy is above height 1 and 0.1 otherwise. It spins 8 each frame.
                        enemyParts[Index].setVisible(true);

                        ((Group)enemies[Index].node
                            .find(4)).getTranslation(tmpPos2);
                        tmpPos2[3] = 1;
                        tempTransform.set(enemies[Index].matrix);
                        tempTransform.transform(tmpPos2);

                        if (enemies[Index].matrix[7] > 1.0f) {
                        enemyParts[Index].setPosition(tmpPos2[0],
                            matrix[7] + 0.2f, tmpPos2[2]);
                        } else {
                        enemyParts[Index]
                            .setPosition(tmpPos2[0], matrix[7] + 0.1f,
                                tmpPos2[2]);
                        }

                        enemyParts[Index].rotate(8, 0, 1, 0);
                    } else {
                        enemyParts[Index].setVisible(false);
                    }

                    // Same pinning as the player, using node 4. The position is saved while 3 or
                    // more units from the player; in sequences 9 to 14 within 3 units, the
                    // horizontal offset is cleared and the enemy is moved back to originX/originZ.
                    if (enemies[Index].matrix[7] == matrix[7]) {
                        ((Group)enemies[Index].node.find(4)).getTranslation(tmpPos);

                        float tempY = tmpPos[1];

                        tmpPos[3] = 1;
                        tmpTransform.set(enemies[Index].matrix);
                        tmpTransform.transform(tmpPos);

                        float tempDist = (float)Math.sqrt(
                            (tmpPos[0] - matrix[3]) * (tmpPos[0] - matrix[3])
                            + (tmpPos[2] - matrix[11])
                            * (tmpPos[2] - matrix[11]));

                        if (tempDist >= 3.0f) {
                            enemies[Index].originX = tmpPos[0];
                            enemies[Index].originZ = tmpPos[2];
                        } else if (tempDist <= 3.0f
                            && enemies[Index].sequenceIndex >= 9
                            && enemies[Index].sequenceIndex <= 14) {
                            ((Group)enemies[Index].node.find(4)).setTranslation(0.0f,

                                tempY, 0.0f);

                            enemies[Index].matrix[3] = enemies[Index].originX;
                            enemies[Index].matrix[11] = enemies[Index].originZ;
                        }
                    }
                    }

                    // Movement runs after animation and pinning, so it starts from the pinned
                    // position.
                    enemies[Index].updateMovement();

                    // An enemy at exactly 0 health turns towards open space once, like the
                    // player's death turn, at 20 per frame until the dot exceeds 0.9.
                    if (enemies[Index].health == 0) {
                    if (enemies[Index].openDirection[2] == 0.0f) {
                    enemies[Index].openDirection = findOpenDirection(
                        enemies[Index].cellX,
                        enemies[Index].cellZ,
                        enemies[Index].matrix[7]);

                    if (!(enemies[Index].openDirection[0] == 0.0f)
                        || !(enemies[Index].openDirection[1] == 0.0f)) {
                        float tempLength
                            = (float)Math.sqrt(enemies[Index].openDirection[0]
                                * enemies[Index].openDirection[0]
                                + enemies[Index].openDirection[1]
                                * enemies[Index].openDirection[1]);

                        enemies[Index].openDirection[0] = enemies[Index].openDirection[0]
                            / tempLength;
                        enemies[Index].openDirection[1] = enemies[Index].openDirection[1]
                            / tempLength;
                    } else {
                        enemies[Index].openDirection[2] = 5;
                    }
                    }

                    if (enemies[Index].openDirection[2] != 5) {
                    float facingDot = enemies[Index].matrix[2]
                        * enemies[Index].openDirection[0]
                        + enemies[Index].matrix[10]
                        * enemies[Index].openDirection[1];

                    if (facingDot > 0.9f) {
                        enemies[Index].openDirection[2] = 5;
                        // A mirrored enemy's forward axis is snapped opposite the open direction,
                        // with its side axis flipped to match.
                        if (!enemies[Index].mirrored) {
                        enemies[Index].matrix[2] = enemies[Index].openDirection[0];
                        enemies[Index].matrix[10] = enemies[Index].openDirection[1];
                        enemies[Index].matrix[0] = enemies[Index].openDirection[1];
                        enemies[Index].matrix[8] = -enemies[Index].openDirection[0];
                        } else if (enemies[Index].mirrored) {
                        enemies[Index].matrix[2] = -enemies[Index].openDirection[0];
                        enemies[Index].matrix[10] = -enemies[Index].openDirection[1];
                        enemies[Index].matrix[0] = -enemies[Index].openDirection[1];
                        enemies[Index].matrix[8] = enemies[Index].openDirection[0];
                        }
                    } else {
                        if (enemies[Index].matrix[10] * enemies[Index].openDirection[0]
                            > enemies[Index].matrix[2]
                            * enemies[Index].openDirection[1]) {
                        enemies[Index].rotateY(20.0f, 0, 1, 0);
                        } else {
                        enemies[Index].rotateY(20.0f, 0, -1, 0);
                        }
                    }
                    }
                    }

                    // Crowding check: the squared distance to each other enemy is compared with
                    // nearRange + 5 (13), so neighbours within about 3.6 units are flagged.
                    Fighter aGuy = enemies[Index];
                    byte[] involvedFlags = new byte[enemyCount];

                    for (int index = 0; index < enemyCount; index++) {
                        if (index != Index) {
                            float tempDist = (aGuy.matrix[3]
                                - enemies[index].matrix[3])
                                * (aGuy.matrix[3] - enemies[index].matrix[3])
                                + (aGuy.matrix[11]
                                - enemies[index].matrix[11])
                                * (aGuy.matrix[11] - enemies[index].matrix[11]);

                            if (tempDist < nearRange + 5.0f) {
                                involvedFlags[index] = 1;
                            } else {
                                involvedFlags[index] = 0;
                            }
                        }
                    }

                    // tempVector sums offsets pointing away from each flagged neighbour:
                    // neighbours at +2 x and at -1 z give (-2, 0, 1). neighbour ends up holding
                    // the last flagged one's position.
                    Vector3 tempVector = new Vector3();
                    int totalInvolved = 0;

                    for (int index = 0; index < enemyCount; index++) {
                        if (index != Index) {
                            Vector3 offsetVector = new Vector3();

                            if (involvedFlags[index] == 1) {
                                offsetVector.x = aGuy.matrix[3]
                                    - enemies[index].matrix[3];
                                offsetVector.y = aGuy.matrix[7]
                                    - enemies[index].matrix[7];
                                offsetVector.z = aGuy.matrix[11]
                                    - enemies[index].matrix[11];

                                tempVector.add(offsetVector);

                                aGuy.neighbour.set(enemies[index].matrix[3],
                                    enemies[index].matrix[7],
                                    enemies[index].matrix[11]);
                            }

                            // OR-ing the 0/1 flags gives 1 when any neighbour is flagged.
                            totalInvolved |= involvedFlags[index];
                        }
                    }

                    if (totalInvolved == 1) {
                        aGuy.crowded = true;
                        aGuy.crowdOffset.set(tempVector);
                    } else {
                        aGuy.crowded = false;
                    }
                }
            } else {
                // A disabled enemy whose subState is not -1 gets distance 100 and is passed to
                // onEnemyDefeated; unless mirrored, its health bar is parked at 500, 500, 500, the
                // position used here to hide nodes.
                if (enemies[Index].subState != -1) {
                    enemies[Index].distance = 100.0f;

                    onEnemyDefeated(enemies[Index]);

                    if (!enemies[Index].mirrored) {
                        enemyParts[Index].setPosition(500, 500, 500);
                    }
                }
            }

            // Drops are handled for every enemy, enabled or not, and while frozen. placeDrop puts
            // the shared drop node at the enemy once; after that only the homing below moves it.
            Fighter aGuy = enemies[Index];

            if (aGuy.hasDrop) {
                if (placeDrop) {
                    drop.setPosition(aGuy.matrix[3], aGuy.matrix[7],
                        aGuy.matrix[11]);

                    placeDrop = false;
                }

                // The distance is truncated to an int, so pickup happens under 1 unit from the
                // player's world point; it adds 10 power and starts the pulse.
                int distance = (int)Math.sqrt(
                    (drop.getX() - playerPos[0])
                    * (drop.getX() - playerPos[0])
                    + (drop.getZ() - playerPos[2])
                    * (drop.getZ() - playerPos[2]));

                if (distance < 1) {
                    drop.setPosition(500.0f, 500.0f, 500.0f);

                    aGuy.hasDrop = false;
                    pulseActive = true;
                    PlayScreen.power += 10;
                }

                // The drop's animation time loops back to 0 at 1000 ms.
                drop.counter += GameState.frameDelta;

                if (drop.counter >= 1000) {
                    drop.counter = 0;
                }

                drop.node.animate(drop.counter);

                // Each frame the drop closes frameDelta × 0.005 of the gap to the player, half of
                // it at 100 ms. It also rises towards 5 above her height and spins 5.
                drop.matrix[3] += (matrix[3] - drop.matrix[3])
                    * GameState.frameDelta * 0.005f;
                drop.matrix[11] += (matrix[11] - drop.matrix[11])
                    * GameState.frameDelta * 0.005f;
                drop.matrix[7] += (matrix[7] + 5.0f - drop.matrix[7])
                    * GameState.frameDelta * 0.005f;

                drop.rotate(5.0f, 0, 1, 0);
            }

            // The blood pool goes 2 units along the side axis in sequence 17, otherwise 3 along
            // the forward axis; for mirrored enemies it is moved 6 units back instead.
            if (enemies[Index].showBlood) {
                if (enemies[Index].sequenceIndex == 17) {
                    bloodScatter.setPosition(enemies[Index].matrix[3]
                        + enemies[Index].matrix[0] * 2.0f,
                        enemies[Index].matrix[7] + 0.1f,
                        enemies[Index].matrix[11]
                        + enemies[Index].matrix[8] * 2.0f);
                } else {
                    bloodScatter.setPosition(enemies[Index].matrix[3]
                        + enemies[Index].matrix[2] * 3.0f,
                        enemies[Index].matrix[7] + 0.1f,
                        enemies[Index].matrix[11]
                        + enemies[Index].matrix[10] * 3.0f);
                }

                if (enemies[Index].mirrored) {
                    bloodScatter.setPosition(enemies[Index].matrix[3]
                        - enemies[Index].matrix[2] * 6.0f,
                        enemies[Index].matrix[7] + 0.1f,
                        enemies[Index].matrix[11]
                        - enemies[Index].matrix[10] * 6.0f);
                }

                // hitCounter is shared with the player's pool, so all pools together get at most
                // eight growth steps.
                if (hitCounter < 8) {
                    bloodScatter.scale(1.2f, 0.0f, 1.2f);
                    hitCounter++;
                }
            }

            // showStrike runs each frame while struck; enemies and the player share one effect
            // node and counter.
            if (enemies[Index].struck) {
                showStrike(enemies[Index], 1);
            }
        }

        if (rig.struck) {
            showStrike(rig, 2);
        }

        // Dash finish: with a target farther than 7, dashing and attackLocked set, and the rig
        // past frame 8560, the player's axes are set from the target's. For a non-mirrored target
        // she is turned to oppose its forward axis, moved 3 units back along her own forward axis,
        // and the dash ends.
        if (rig.targetIndex != -1 && enemies[rig.targetIndex].distance > 7.0f
            && rig.dashing == true && rig.attackLocked == true
            && rig.frame > 8560
            && !enemies[rig.targetIndex].mirrored) {
            matrix[2] = -enemies[rig.targetIndex].matrix[2];
            matrix[10] = -enemies[rig.targetIndex].matrix[10];
            matrix[0] = -enemies[rig.targetIndex].matrix[10];
            matrix[8] = enemies[rig.targetIndex].matrix[2];

            rig.setPosition(matrix[3] - matrix[2] * 3.0f, matrix[7],
                matrix[11] - matrix[10] * 3.0f);

            rig.dashing = false;
        } else if (rig.targetIndex != -1 && enemies[rig.targetIndex].distance > 7.0f
            && rig.dashing == true && rig.attackLocked == true
            && rig.frame > 8560
            && enemies[rig.targetIndex].mirrored) {
            // For a mirrored target the axes copy the target's forward axis; position and the
            // dashing flag are left alone.
            matrix[2] = enemies[rig.targetIndex].matrix[2];
            matrix[10] = enemies[rig.targetIndex].matrix[10];
            matrix[0] = enemies[rig.targetIndex].matrix[10];
            matrix[8] = -enemies[rig.targetIndex].matrix[2];
        }

        // The camera runs last so it follows this frame's final positions.
        updateCamera();
    }

    /**
     * Finds an open direction for AI.
     * @return the selected direction
     */
    private float[] findOpenDirection(int cellX, int cellZ,
            float height) {
        // Checks cells 1 and 2 away along +x, -x, +z and -z. The first blocked cell in each
        // direction adds a unit push away from it, so a wall at +x adds -1 to x. flags 0 to 3
        // latch each direction so a wall at both distances counts once, and flags[4] counts the
        // blocked directions.
        byte[] flags = new byte[5];
        float[] direction = new float[3];

        for (int index = 1; index < 3; index++) {
            if (flags[0] == 0
                && isBlocked(cellX + index, cellZ, height)) {
                flags[0] = 1;
                flags[4] += 1;

                direction[0] += -1;
            }

            if (flags[1] == 0
                && isBlocked(cellX - index, cellZ, height)) {
                flags[1] = 2;
                flags[4] += 1;

                direction[0] += 1;
            }

            if (flags[2] == 0
                && isBlocked(cellX, cellZ + index, height)) {
                flags[2] = 3;
                flags[4] += 1;

                direction[1] += -1;
            }

            if (flags[3] == 0
                && isBlocked(cellX, cellZ - index, height)) {
                flags[3] = 4;
                flags[4] += 1;

                direction[1] += 1;
            }
        }

        // No wall gives status 5, meaning no turn is needed; otherwise the status is 1. With one
        // wall a perpendicular part is added for a diagonal heading: a wall at +x gives (-1, -1),
        // a wall at +z gives (1, -1).
        if (flags[4] == 0) {
            direction[2] = 5;
        } else if (flags[4] == 1) {
            if (direction[0] != 0) {
                direction[1] += -1;
            } else if (direction[1] != 0) {
                direction[0] = direction[0] + 1;
            }

            direction[2] = 1;
        } else {
            direction[2] = 1;
        }

        return direction;
    }

    /**
     * Shows the strike effect over the struck sprite.
     */
    private void showStrike(Actor pawn, int type) {
        // The effect runs for 150 ms, then is parked at 500, 500, 500 and the pawn's struck flag
        // clears. Otherwise it sits 1.5 units against the pawn's forward axis and 5 above it.
        strikeEffect.counter += GameState.frameDelta;

        if (strikeEffect.counter > 150) {
            strikeEffect.counter = 0;
            pawn.struck = false;

            strikeEffect.setPosition(500, 500, 500);

            return;
        }

        strikeEffect.setPosition(pawn.matrix[3] - pawn.matrix[2] * 1.5f,
            pawn.matrix[7] + 5.0f, pawn.matrix[11] - pawn.matrix[10] * 1.5f);

        strikeEffect.node.animate(strikeEffect.counter);
    }

    /**
     * Applies a face texture.
     */
    protected final void applyTexture(Fighter aGuy, Texture2D texture,
        int part) {
        // part 2 selects user ID 3, any other value 2: the mesh with user ID part is hidden and
        // the one with user ID index shown.
        int index = 0;
        if (part == 2) {
            index = 3;
        } else {
            index = 2;
        }

        Group playerGroup = (Group)aGuy.node;
        Mesh part1 = (Mesh)playerGroup.getChild(0);
        Mesh part2 = (Mesh)aGuy.node.find(1);

        ((Mesh)aGuy.node.find(part)).setRenderingEnable(false);

        ((Mesh)aGuy.node.find(index)).setRenderingEnable(true);

        // Duplicates of the current appearances are textured and set, so only these two meshes
        // pick up the new texture.
        appearanceA = (Appearance)((Object3D)part1.getAppearance(0)).duplicate();
        appearanceB = (Appearance)((Object3D)part2.getAppearance(0)).duplicate();

        appearanceA.setTexture(0, texture);
        appearanceB.setTexture(0, texture);

        part1.setAppearance(0, appearanceA);
        part2.setAppearance(0, appearanceB);
    }

    /**
     * Updates the flash.
     */
    protected final void updatePulse() {
        // While active, the pulse follows the player's world x/z at her height. It is parked and
        // switched off after 800 ms.
        if (pulseActive) {
            pulseSprite.setPosition(playerPos[0], matrix[7], playerPos[2]);

            pulseSprite.counter += GameState.frameDelta;

            if (pulseSprite.counter >= 800) {
                pulseSprite.counter = 0;

                pulseSprite.setPosition(500.0f, 500.0f, 500.0f);

                pulseActive = false;
            }

            pulseSprite.node.animate(pulseSprite.counter);
        }
    }

    /**
     * Updates the homing drop.
     */
    protected final void updateBeacon() {
        // Runs while the beacon is not parked at x 500 and the player is below height 9; tempDist
        // is a squared horizontal distance.
        if (beaconSprite.getX() != 500 && matrix[7] < 9.0f) {
            float tempDist = (beaconSprite.getX() - matrix[3])
                    * (beaconSprite.getX() - matrix[3])
                + (beaconSprite.getZ() - matrix[11])
                    * (beaconSprite.getZ() - matrix[11]);

            beaconSprite.counter += GameState.frameDelta;

            // While the player is more than about 3.2 units away (squared above 10) and not in
            // sequence 16, the counter loops back at 1000. Once it runs past 1000 the beacon faces
            // her, she is turned towards it and sequence 16 starts, which stops the looping.
            if (beaconSprite.counter >= 1000 && tempDist > 10.0f
                && rig.sequenceIndex != 16) {
                beaconSprite.counter = 0;
            }

            // At 1548 ms the beacon is parked, the pulse starts and player health is set to 59.
            if (beaconSprite.counter >= 1548) {
                beaconSprite.setPosition(500.0f, 500.0f, 500.0f);

                pulseActive = true;

                PlayScreen.playerHealth = 59;
            }

            if (beaconSprite.counter > 1000) {
                beaconSprite.lookAt(matrix[3], matrix[7], matrix[11]);

                if (rig.sequenceIndex != 16) {
                    matrix[2] = -beaconSprite.matrix[2];
                    matrix[10] = -beaconSprite.matrix[10];
                    matrix[0] = -beaconSprite.matrix[10];
                    matrix[8] = beaconSprite.matrix[2];

                    rig.setSequence((byte) 16);
                }
            }

            beaconSprite.node.animate(beaconSprite.counter);
        }
    }

    /**
     * Updates bonus drops.
     */
    protected final void updateSprites(int type) {
        // Five sprite slots; a y of 500 marks a parked one. Each live sprite loops its animation
        // every 800 ms and spins 8.
        for (int index = 0; index < 5; index++) {
            if (spriteParts[index].getY() != 500) {
                spriteParts[index].counter += GameState.frameDelta;

                if (spriteParts[index].counter > 800) {
                    spriteParts[index].counter = 0;
                }

                spriteParts[index].node
                    .animate(spriteParts[index].counter);

                spriteParts[index].rotate(8, 0, 1, 0);

                // Only a sprite at exactly 3 above the player's height interacts. Within 4 units
                // (squared under 16) it is collected for 5 power and a pulse; within about 8.4
                // units (squared under 70) it drifts towards her.
                if (spriteParts[index].getY() == matrix[7] + 3.0f) {
                    float tempDist
                        = (spriteParts[index].getX() - playerPos[0])
                            * (spriteParts[index].getX() - playerPos[0])
                        + (spriteParts[index].getZ() - playerPos[2])
                            * (spriteParts[index].getZ() - playerPos[2]);

                    if (tempDist < 16.0f) {
                        spriteParts[index].setPosition(500, 500, 500);
                        PlayScreen.power += 5;
                        pulseActive = true;
                    }

                    if (tempDist < 70.0f) {
                        spriteParts[index].matrix[3]
                            += (matrix[3] - spriteParts[index].matrix[3])
                            * GameState.frameDelta * 0.005f;
                        spriteParts[index].matrix[11]
                            += (matrix[11] - spriteParts[index].matrix[11])
                            * GameState.frameDelta * 0.005f;
                    }
                }
            }
        }
    }

    /**
     * Draws the player's sword.
     */
    private void drawSword() {
        // Sequence 15 is started once. After 460 ms, child 1 of group 3 is hidden and children 1
        // and 2 of group 5 are shown. swordDrawn is set when the timer reaches the sequence's
        // span: slots 0 and 1 of 2000 and 2900 give 900 ms.
        if (!(rig.sequenceIndex == 15)) {
            rig.setSequence((byte) 15);
        }

        swordTimer += GameState.frameDelta;

        if (swordTimer > 460) {
            ((Group)((Group)rig.node).find(3)).getChild(1)
                .setRenderingEnable(false);

            ((Group)((Group)rig.node).find(5)).getChild(1)
                .setRenderingEnable(true);

            ((Group)((Group)rig.node).find(5)).getChild(2)
                .setRenderingEnable(true);
        }

        if (swordTimer >= rig.sequences[15][1] - rig.sequences[15][0]) {
            swordTimer = 0;

            swordDrawn = true;
        }
    }

    /**
     * Sheathes the player's sword.
     */
    protected final void sheatheSword() {
        // Same timing as drawSword with the visibility reversed, so the sword returns to group 3
        // and swordDrawn clears at the end.
        if (!(rig.sequenceIndex == 15)) {
            rig.setSequence((byte) 15);
        }

        swordTimer += GameState.frameDelta;

        if (swordTimer > 460) {
            ((Group)((Group)rig.node).find(3)).getChild(1)
                .setRenderingEnable(true);

            ((Group)((Group)rig.node).find(5)).getChild(1)
                .setRenderingEnable(false);

            ((Group)((Group)rig.node).find(5)).getChild(2)
                .setRenderingEnable(false);
        }

        if (swordTimer >= rig.sequences[15][1] - rig.sequences[15][0]) {
            swordTimer = 0;

            swordDrawn = false;
        }
    }

    /**
     * Updates camera position.
     */
    public final void updateCamera() {
        float dx = 0.0f;
        float dy = 0.0f;
        float dz = 0.0f;

        followDist = cameraDistance;

        // Free roam, with no lock, attackers, target or attack lock. lookAhead becomes 3 for
        // directions 1 and 3 and 0 for 0 and 2; other values keep the last one.
        if (lockedEnemy == -1 && attackerCount == 0 && BotController.targetIndex == -1
            && !rig.attackLocked) {
            if (rig.direction == 1 || rig.direction == 3) {
                rig.lookAhead = 3.0f;
            } else {
                if (rig.direction == 0 || rig.direction == 2) {
                    rig.lookAhead = 0.0f;
                }
            }

            // The view target is 5 above the player, moved lookAhead units against her forward
            // axis. The desired camera spot is 6 above, offset along world z by cameraMode ×
            // cameraDistance, so cameraMode's sign picks the side.
            cameraTarget[0] = matrix[3] - matrix[2] * rig.lookAhead;
            cameraTarget[1] = matrix[7] + 5.0f;
            cameraTarget[2] = matrix[11] - matrix[10] * rig.lookAhead;

            cameraOffset.x = matrix[3] - matrix[2] * rig.lookAhead;
            cameraOffset.y = matrix[7] + 6.0f;
            cameraOffset.z = matrix[11] - matrix[10] * rig.lookAhead
                + cameraMode * cameraDistance;

            // cameraHeight drops 0.4 per ms down to 5; in the death state 12 it is 12 and the z
            // offset becomes 10 × cameraMode.
            if (cameraState != 12) {
                cameraHeight -= GameState.frameDelta * 0.4f;

                if (cameraHeight < 5.0f) {
                    cameraHeight = 5.0f;
                }
            } else {
                cameraHeight = 12;
                cameraOffset.z = matrix[11] + cameraMode * 10;
            }
        }

        // Camera state 100 orbits a target: the view aims at the player's world point, and the
        // camera sits 7 units along the target's forward axis and 7 against its side axis,
        // reversed for mirrored targets, at 6 above her height.
        if (BotController.targetIndex != -1 || lockedEnemy != -1) {
            if (cameraState == 100) {
                cameraTarget[0] = playerPos[0];
                cameraTarget[1] = playerPos[1];
                cameraTarget[2] = playerPos[2];

                if (BotController.targetIndex != -1) {
                    targetX = enemies[rig.targetIndex].matrix[3];
                    targetZ = enemies[rig.targetIndex].matrix[11];
                    targetDirX = enemies[rig.targetIndex].matrix[2];
                    targetDirZ = enemies[rig.targetIndex].matrix[10];
                    targetMirrored = enemies[rig.targetIndex].mirrored;
                    targetRightX = enemies[rig.targetIndex].matrix[0];
                    targetRightZ = enemies[rig.targetIndex].matrix[8];
                }

                if (targetMirrored == true) {
                    cameraOffset.x = targetX - targetDirX * 7;
                    cameraOffset.y = matrix[7] + 6.0f;
                    cameraOffset.z = targetZ - targetDirZ * 7;

                    cameraOffset.x += targetRightX * 7;
                    cameraOffset.z += targetRightZ * 7;
                } else {
                    cameraOffset.x = targetX + targetDirX * 7;
                    cameraOffset.y = matrix[7] + 6.0f;
                    cameraOffset.z = targetZ + targetDirZ * 7;

                    cameraOffset.x -= targetRightX * 7;
                    cameraOffset.z -= targetRightZ * 7;
                }
            }
        }

        // Camera states 15 and 115 in free roam place the camera 10 up, with a z offset of 15 or
        // 26 × cameraMode. lookAhead changes only for directions 1 and 3, to 3 or 6.
        if (lockedEnemy == -1 && attackerCount == 0 && BotController.targetIndex == -1
            && (cameraState == 15 || cameraState == 115)) {
            if (rig.direction == 1 || rig.direction == 3) {
                if (cameraState == 15) {
                    rig.lookAhead = 3.0f;
                } else {
                    if (cameraState == 115) {
                        rig.lookAhead = 6.0f;
                    } else {
                        if (rig.direction == 0 || rig.direction == 2) {
                            rig.lookAhead = 0.0f;
                        }
                    }
                }
            }

            cameraTarget[0] = matrix[3] - matrix[2] * rig.lookAhead;
            cameraTarget[1] = matrix[7] + 5.0f;
            cameraTarget[2] = matrix[11] - matrix[10] * rig.lookAhead;

            cameraOffset.x = matrix[3] - matrix[2] * rig.lookAhead;
            cameraOffset.y = matrix[7] + 10.0f;

            if (cameraState == 15) {
                cameraOffset.z = matrix[11] - matrix[10] * rig.lookAhead
                    + cameraMode * 15;
            } else {
                if (cameraState == 115) {
                    cameraOffset.z = matrix[11] - matrix[10] * rig.lookAhead
                        + cameraMode * 26;
                }
            }
        } else if (BotController.targetIndex != -1 || lockedEnemy != -1) {
            // Outside state 100, a target or lock frames both fighters, and state 115 falls back
            // to 0. dirOffset runs from player to enemy: an enemy 8 units along +x puts the view
            // target 4 units along x, 3 above the enemy's height.
            if (cameraState != 100) {
                if (cameraState == 115) {
                    cameraState = 0;
                }

                float[] dirOffset = new float[3];

                if (BotController.targetIndex != -1) {
                    dirOffset[0] = enemies[rig.targetIndex].matrix[3] - matrix[3];

                    dirOffset[1] = enemies[rig.targetIndex].matrix[7] - matrix[7];

                    dirOffset[2] = enemies[rig.targetIndex].matrix[11] - matrix[11];
                } else {
                    if (lockedEnemy != -1) {
                        dirOffset[0] = enemies[lockedEnemy].matrix[3] - matrix[3];

                        dirOffset[1] = enemies[lockedEnemy].matrix[7] - matrix[7];

                        dirOffset[2] = enemies[lockedEnemy].matrix[11] - matrix[11];
                    }
                }

                cameraTarget[0] = matrix[3] + dirOffset[0] * 0.5f;
                cameraTarget[1] = matrix[7] + dirOffset[1] + 3.0f;
                cameraTarget[2] = matrix[11] + dirOffset[2] * 0.5f;

                // With only a lock on a defeated enemy, the view aims just past it (1.01 of the
                // offset) and followDist becomes 14.
                if (BotController.targetIndex == -1 && lockedEnemy != -1
                    && !rig.attackLocked && enemies[lockedEnemy].health <= 0) {
                    cameraTarget[0] = matrix[3] + dirOffset[0] * 1.01f;
                    cameraTarget[1] = matrix[7] + dirOffset[1] + 3.0f;
                    cameraTarget[2] = matrix[11] + dirOffset[2] * 1.01f;

                    followDist = 14;
                }

                // sceneRadius is the player-enemy distance; it scales dirOffset to unit length and
                // caps cameraHeight, which rises 0.4 per ms, at sceneRadius + 5.
                float sceneRadius = (float)Math.sqrt(dirOffset[0]
                    * dirOffset[0] + dirOffset[1] * dirOffset[1]
                    + dirOffset[2] * dirOffset[2]);

                dirOffset[0] /= sceneRadius;
                dirOffset[1] /= sceneRadius;
                dirOffset[2] /= sceneRadius;

                cameraHeight += GameState.frameDelta * 0.4f;

                if (cameraHeight > sceneRadius + 5.0f) {
                    cameraHeight = sceneRadius + 5.0f;
                }

                // Side vector perpendicular to the direction towards the target
                Vector3 k = new Vector3(-dirOffset[2], 0.0f, dirOffset[0]);

                // The camera sits 12 units to the side of the view target, along the horizontal
                // perpendicular (-z, 0, x), and 6 above the player; an enemy along +x puts it 12
                // units along +z. dy stays 0.
                dx = 12 * k.x;
                dy = 12 * k.y;
                dz = 12 * k.z;

                cameraOffset.x = dx + cameraTarget[0];
                cameraOffset.y = dy + matrix[7] + 6.0f;
                cameraOffset.z = dz + cameraTarget[2];

                // The lock is dropped once the locked enemy's distance exceeds 10.
                if (lockedEnemy != -1 && enemies[lockedEnemy].distance > 10) {
                    lockedEnemy = -1;
                }
            }
        }

        // cameraOffset becomes the vector from the camera's current position (elements 3, 7 and
        // 11) to the desired spot.
        cameraOffset.x -= GameState.camera.getElement(3);
        cameraOffset.y -= GameState.camera.getElement(7);
        cameraOffset.z -= GameState.camera.getElement(11);

        float lengthSquared = cameraOffset.x * cameraOffset.x + cameraOffset.y
            * cameraOffset.y + cameraOffset.z * cameraOffset.z;
        float length = (float)Math.sqrt(lengthSquared);
        float alpha = 0.0f;

        // The step is a third of the gap, capped at 3: 6 units away moves 2, 12 away moves 3.
        // Under about 0.1 units (squared below 0.0099) it is 0.0001; it does not scale with
        // frameDelta, and freezing forces 0.2.
        if (lengthSquared < 0.0099f) {
            alpha = 0.0001f;
        } else {
            alpha = (float)Math.sqrt(lengthSquared) / 3.0f;
        }

        if (alpha > 3.0f) {
            alpha = 3.0f;
        }

        if (freezeFlag) {
            alpha = 0.2f;
        }

        // Lengths at or below 0.00001 are left unscaled, keeping the division away from zero.
        if (length > 0.00001f) {
            cameraOffset.divideBy(length);
        }

        float newX = 0.0f;
        float newY = 0.0f;
        float newZ = 0.0f;

        newX = GameState.camera.getElement(3) + cameraOffset.x * alpha;
        newY = GameState.camera.getElement(7) + cameraOffset.y * alpha;
        newZ = GameState.camera.getElement(11) + cameraOffset.z * alpha;

        // The move is kept only where isInBounds accepts the new x/z; otherwise the camera stays
        // put but still re-aims below.
        if (isInBounds(newX, newZ)) {
            GameState.camera.setElement(3, newX);
            GameState.camera.setElement(7, newY);
            GameState.camera.setElement(11, newZ);
        }

        GameState.camera.setViewFrame(GameState.camera.getElement(3),
            GameState.camera.getElement(7), GameState.camera.getElement(11),

            cameraTarget[0], cameraTarget[1], cameraTarget[2], 0, 1, 0);

        // u runs from the goal point to the marker, scaled to unit length; its dot with the
        // marker's third column measures how far the marker is turned.
        Vector3 u = new Vector3(
            marker.matrix[3] - goalX,
            marker.matrix[7] - goalY,
            marker.matrix[11] - goalZ);

        u.normalize();

        Vector3 k = new Vector3(marker.matrix[2], marker.matrix[6],
            marker.matrix[10]);

        float tempCameraX = u.x * marker.matrix[2]
            + u.y * marker.matrix[6] + u.z * marker.matrix[10];

        // Turn the marker until it faces the goal point
        if (!(tempCameraX > 0.48f)) {
            // The turn is frameDelta × 0.09 per frame (4.5 at 50 ms), with the cross-term sign
            // picking the side.
            float tempCameraVal = GameState.frameDelta * 0.09f;

            if (k.z * u.x > k.x * u.z) {
                marker.rotate(tempCameraVal, 0, 1, 0);
            } else {
                marker.rotate(tempCameraVal * -1, 0, 1, 0);
            }
        }

        // The marker is placed 6 units against the camera's third axis and 1.5 against its first
        // axis, then 1.7 down and nudged 0.5 left or 0.4 right in world x depending on cameraMode.
        Vector3 i = new Vector3(GameState.camera.getElement(2),
            GameState.camera.getElement(6),
            GameState.camera.getElement(10));

        i.scale(-6.0f);

        Vector3 j = new Vector3(GameState.camera.getElement(0),
            GameState.camera.getElement(4),
            GameState.camera.getElement(8));

        j.scale(-1.5f);

        i.add(j);

        i.add(GameState.camera.getElement(3), GameState.camera.getElement(7),
            GameState.camera.getElement(11));

        if (cameraMode == 1) {
            marker.setPosition(i.x - 0.5f, i.y - 1.7f, i.z);
        } else {
            marker.setPosition(i.x + 0.4f, i.y - 1.7f, i.z);
        }
    }
}
