/*
 * Runs one arena level: the constructor loads textures and models and places two fighters, a ring
 * model in the third enemy slot, orbs, a beacon, a pickup and hidden effect nodes. update()
 * advances the level each frame by GameState.frameDelta. It steers fighter sub-states, runs the
 * pickup and orb cycles, and drives a cameraState number that selects free play, the intro shot,
 * the boss cutscene shots, victory and the ending orbit. onEnemyDefeated counts defeats: it brings
 * fighters back for the next wave, swaps in a boss at the fourteenth defeat and starts victory at
 * the fifteenth. drawHud, render, handleKey and restart all read the same shared state:
 * defeatedCount, cameraState, finished and the enemies array. release() drops every reference and
 * must come last.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * Fields used here but not declared, such as cameraState, controlsEnabled, rig, matrix, enemies,
 * doneFlag and moveFlag, are inherited from ActorController, and super.update() runs that class's
 * per-frame logic.
 */
public final class LevelScreen extends ActorController {

   /**
    * Slots 0 and 1 of the enemy array hold independent copies of one cached fighter model,
    * numbered 1 and 2. Slot 2 holds a ring model, which onEnemyDefeated replaces with the boss.
    */
   public LevelScreen(PlayerCharacter player, byte startLevel) {
      // Loops that run to enemyCount - 1 cover only the two regular fighters, and the last slot is
      // handled on its own.
      this.enemyCount = 3;
      this.enemyParts = new MatrixNode[2];
      this.spriteParts = new MatrixNode[5];
      this.defeatedCount = 0;
      this.gridX = 47.0F;
      this.mapColumns = 47.0F;
      this.breakFlag = 14;

      // A load failure is only printed, and the setBlending calls below assume both textures were
      // created.
      try {
         Image blackImage = Image.createImage("/sol_black.png");
         Image2D blackImage2D = new Image2D(Image2D.RGB, blackImage);
         this.blackTexture = new Texture2D(blackImage2D);
         Image brownImage = Image.createImage("/sol_brown.png");
         Image2D brownImage2D = new Image2D(Image2D.RGB, brownImage);
         this.brownTexture = new Texture2D(brownImage2D);
      } catch (Exception e) {
         System.out.println(new StringBuffer("Images   ").append(e).toString());
      }

      // FUNC_REPLACE makes the texture colour replace the lit surface colour, so the black and
      // brown skins show their image colours unchanged.
      this.brownTexture.setBlending(Texture2D.FUNC_REPLACE);
      this.blackTexture.setBlending(Texture2D.FUNC_REPLACE);
      // Each fighter gets duplicate() of the cached node, so the two have separate transforms and
      // animation times.
      MatrixNode fighterModel = new MatrixNode(NodeCache.getNode(6));
      this.enemies = new Fighter[3];

      int i;
      for(i = 0; i < 2; ++i) {
         this.enemies[i] = new Fighter((Node)((Object3D)fighterModel.node).duplicate());
         this.enemies[i].setNumber((byte)(i + 1));
      }

      // Both fighters start with the black texture applied with argument 2; the sixth defeat
      // switches them to the brown texture with argument 3.
      applyTexture(this.enemies[0], this.blackTexture, 2);
      applyTexture(this.enemies[1], this.blackTexture, 2);
      this.enemies[2] = new Fighter(ModelLoader.load("/common/ring.m3g"));
      this.enemies[2].mirrored = true;
      this.enemies[2].setRoute((byte)0, (byte)3);
      // CameraRig.routePoints and patrolRoute refer to the same array, and release() clears both.
      CameraRig.routePoints = this.patrolRoute;
      this.rig = player;
      // matrix is the player's own transform array, not a copy, so writes to this.matrix, such as
      // the heading change in the pickup code, move or turn the player directly.
      this.matrix = this.rig.matrix;
      player.reset();
      // The bot controller gets the same enemies array, so the boss placed into the last slot
      // later is seen by it too.
      this.bots = new BotController(this.enemies, this.rig);
      // These grid values replace the 47.0 ones set at the top of the constructor; after
      // construction gridX and mapColumns are 20.
      this.cellRow = 40;
      this.cellCol = 40;
      this.mapColumns = 20.0F;
      this.gridX = 20.0F;

      // One ring per regular fighter, indexed by fighter number minus one when that fighter is
      // defeated.
      for(i = 0; i < 2; ++i) {
         this.enemyParts[i] = new MatrixNode(ModelLoader.load("/common/ring.m3g"));
      }

      // The five orbs wrap the same orbModel.node with no duplicate(), unlike the fighters.
      MatrixNode orbModel = new MatrixNode(NodeCache.getNode(18));

      for(i = 0; i < 5; ++i) {
         this.spriteParts[i] = new MatrixNode(orbModel.node);
         this.spriteParts[i].setScale(2.5F, 2.5F, 2.5F);
      }

      // Opening orb layout; update restores this same layout in its boss-phase cycle, while
      // restart uses slightly different z values for the first two orbs.
      this.spriteParts[0].setPosition(-10.0F, 3.0F, -30.0F);
      this.spriteParts[1].setPosition(20.0F, 3.0F, -20.0F);
      this.spriteParts[2].setPosition(-25.0F, 3.0F, -5.0F);
      this.spriteParts[3].setPosition(1.0F, 3.0F, 10.0F);
      this.spriteParts[4].setPosition(18.0F, 3.0F, 25.0F);
      // drop and pulseSprite start parked far from the arena.
      this.drop = new MatrixNode(NodeCache.getNode(10));
      this.drop.setPosition(1000.0F, 1000.0F, 1000.0F);
      this.pulseSprite = new MatrixNode(NodeCache.getNode(17));
      this.pulseSprite.setPosition(500.0F, 500.0F, 500.0F);
      // Beacon and pickup use the same cached node at opposite points, (-20, 29) and (20, -29).
      this.beaconSprite = new MatrixNode(NodeCache.getNode(20));
      this.beaconSprite.setPosition(-20.0F, 3.0F, 29.0F);
      this.pickup = new MatrixNode(NodeCache.getNode(20));
      this.pickup.setPosition(20.0F, 3.0F, -29.0F);
      this.marker = new MatrixNode(NodeCache.getNode(11));
      this.marker.setScale(0.5F, 0.5F, 0.5F);
      this.sparkleEffect = new MatrixNode(ModelLoader.load("/SparkleEffect.m3g"));
      this.sparkleEffect.scale(0.4F, 0.4F, 0.4F);
      // The hit and win effects start parked at (500, 500, 500) and are moved in only when needed.
      this.bloodScatter = new MatrixNode(NodeCache.getNode(13));
      this.bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
      this.strikeEffect = new MatrixNode(NodeCache.getNode(16));
      this.strikeEffect.setPosition(500.0F, 500.0F, 500.0F);
      this.winningEffect = new MatrixNode(NodeCache.getNode(14));
      this.winningEffect.setPosition(500.0F, 500.0F, 500.0F);
   }

   /**
    * The order of steps matters: the delta is clamped and possibly scaled first, then timers run,
    * then super.update(), then sub-states and camera states, and pointer input comes last.
    */
   public final void update() {
      // The clamped value is written back to GameState, so every later reader this frame sees at
      // most 100, and a long stall cannot push timers or movement far ahead.
      if (GameState.frameDelta > 100) {
         GameState.frameDelta = 100;
      }

      if (!this.finished) {
         // While the player is attack-locked in sequence 11, the delta is cut to 30%, so a clamped
         // 100 becomes 30 and everything that reads it runs in slow motion this frame.
         if (this.rig.attackLocked && this.rig.sequenceIndex == 11) {
            GameState.frameDelta = (int)(GameState.frameDelta * 0.3F);
         } else if (this.cameraState == 100) {
            this.cameraState = 0;
         }

         // Once the freeze time passes 100, the camera is forced back to state 0 on every frame;
         // after 1000 the flag and its timer clear.
         if (this.freezeFlag) {
            this.freezeTime += (float)GameState.frameDelta;
            if (this.freezeTime > 100.0F) {
               this.cameraState = 0;
            }

            if (this.freezeTime > 1000.0F) {
               this.freezeFlag = false;
               this.freezeTime = 0.0F;
            }
         }

         // Boss regeneration runs only in the boss phase (14 defeats), with the camera free, the
         // ring slot mirrored and the player not attack-locked. Every 2000 of accumulated delta
         // adds 2 health, and drawHud caps health at 100. The heal key and the heal pointer area
         // set the timer back to 0, which delays the next tick.
         if (this.cameraState == 0 && this.enemies[2].mirrored && this.defeatedCount == 14 && !this.rig.attackLocked) {
            this.healTimer += (float)GameState.frameDelta;
            if (this.healTimer > 2000.0F) {
               this.healTimer = 0.0F;
               this.enemies[2].health += 2;
            }
         }

         // super.update() runs after the clamp and slow-motion scaling, so the inherited logic
         // sees the adjusted delta.
         super.update();
         float heightDiff;
         // matrix[2] and matrix[10] are the x and z parts of a transform's z axis, and indices 3,
         // 7 and 11 are its position. The sparkle is placed 3 units behind the target enemy along
         // that axis during player sequence 12, or 2 units from the player when the target is in
         // sequence 1, always at height 5.
         if (this.sparklePending) {
            if (this.rig.sequenceIndex == 12) {
               this.sparkleEffect.setPosition(
                  this.enemies[this.rig.targetIndex].matrix[3] - this.enemies[this.rig.targetIndex].matrix[2] * 3.0F,
                  5.0F,
                  this.enemies[this.rig.targetIndex].matrix[11] - this.enemies[this.rig.targetIndex].matrix[10] * 3.0F
               );
            } else if (this.enemies[this.rig.targetIndex].sequenceIndex == 1) {
               this.sparkleEffect.setPosition(this.matrix[3] - this.matrix[2] * 2.0F, 5.0F, this.matrix[11] - this.matrix[10] * 2.0F);
            }

            // The sparkle runs for about 400 of delta; at a clamped 100 per frame it ends on the
            // fifth frame, and its counter goes back to 0 for the next trigger.
            this.sparkleEffect.counter += GameState.frameDelta;
            if (this.sparkleEffect.counter > 400) {
               this.sparkleEffect.counter = 0;
               this.sparklePending = false;
            }

            ((Object3D)this.sparkleEffect.node).animate(this.sparkleEffect.counter);
         }

         int i;
         // Before the boss phase only the two regular fighters are steered; from 14 defeats the
         // loop also covers the boss in slot 2. Otherwise the two loops are the same.
         if (this.defeatedCount < 14) {
            for(i = 0; i < this.enemyCount - 1; ++i) {
               // A close, living fighter with the camera free is switched to sub-state 1 only at
               // exactly the player's height, since the float compare is exact. It is also left
               // alone when it is in sub-state 10.
               if (this.enemies[i].distance < 20.0F && this.enemies[i].health > 0 && this.cameraState == 0) {
                  if ((heightDiff = this.matrix[7] - this.enemies[i].matrix[7]) < 0.0F) {
                     heightDiff = -heightDiff;
                  }

                  if (heightDiff == 0.0F && this.enemies[i].subState != 10) {
                     this.enemies[i].subState = 1;
                  }
               } else if (this.enemies[i].matrix[3] >= -46.0F
                  && this.enemies[i].matrix[3] <= 46.0F
                  && this.enemies[i].matrix[11] >= -47.0F
                  && this.enemies[i].matrix[11] <= 47.0F
                  && this.enemies[i].health > 0
                  && (this.cameraState == 0 || this.cameraState == 1)) {
                  this.enemies[i].subState = 1;
               } else if (this.cameraState == 0 && this.enemies[i].health > 0) {
                  this.enemies[i].subState = 0;
               } else if (this.cameraState == 22 && this.enemies[2].health > 0) {
                  this.enemies[2].subState = 8;
               }
            }
         } else {
            for(i = 0; i < this.enemyCount; ++i) {
               if (this.enemies[i].distance < 20.0F && this.enemies[i].health > 0 && this.cameraState == 0) {
                  if ((heightDiff = this.matrix[7] - this.enemies[i].matrix[7]) < 0.0F) {
                     heightDiff = -heightDiff;
                  }

                  if (heightDiff == 0.0F && this.enemies[i].subState != 10) {
                     this.enemies[i].subState = 1;
                  }
               } else if (this.enemies[i].matrix[3] >= -46.0F
                  && this.enemies[i].matrix[3] <= 46.0F
                  && this.enemies[i].matrix[11] >= -47.0F
                  && this.enemies[i].matrix[11] <= 47.0F
                  && this.enemies[i].health > 0
                  && (this.cameraState == 0 || this.cameraState == 1)) {
                  this.enemies[i].subState = 1;
               } else if (this.cameraState == 0 && this.enemies[i].health > 0) {
                  this.enemies[i].subState = 0;
               } else if (this.cameraState == 22 && this.enemies[2].health > 0) {
                  this.enemies[2].subState = 8;
               }
            }
         }

         // leaderDistance starts at 3, so this block runs from the first frame. It recomputes the
         // distance from the player to enemies[0] each time and keeps running while that value,
         // truncated to an int, stays above 1.
         if (this.leaderDistance > 1) {
            Actor leader = this.enemies[0];
            LevelScreen level = this;
            Vector3 direction = new Vector3(leader.matrix[3] - level.matrix[3], leader.matrix[7], leader.matrix[11] - level.matrix[11]);
            level.leaderDistance = (int)direction.length();
            direction.x /= (float)level.leaderDistance;
            direction.y /= (float)level.leaderDistance;
            direction.z /= (float)level.leaderDistance;
            direction.normalize();
            leader.translate(
               direction.x * (GameState.frameDelta >> 8), direction.y * (GameState.frameDelta >> 8), direction.z * (GameState.frameDelta >> 8)
            );
         }

         // State 0 is free play: the inherited follow camera runs and the level stays active.
         if (this.cameraState == 0) {
            this.updateCamera();
            this.active = true;
         }

         // State 1 is the intro shot after restart. While fighter 2 is north of z = -4, the camera
         // trails 25 units behind it and looks toward z = -52 with controls off. Once fighter 2
         // passes, play resumes with a follow distance of 12. For example, fighter 2 starts at z =
         // -50, which puts the camera at z = -25.
         if (this.cameraState == 1) {
            if (this.enemies[1].matrix[11] < -4.0F) {
               this.active = false;
               this.controlsEnabled = false;
               GameState.ui.levelWon = false;
               GameState.director.cameraLocked = true;
               GameState.camera.setOrigin(0.0F, 7.0F, this.enemies[1].matrix[11] + 25.0F);
               GameState.camera.lookAt(0.0F, 6.0F, -52.0F);
            } else {
               this.cameraState = 0;
               this.active = true;
               this.controlsEnabled = true;
               GameState.camera.applyMatrix(this.matrix);
               this.cameraDistance = 12.0F;
            }
         } else if (this.cameraState == 12) {
            GameState.camera.lookAt(this.playerPos[0], this.playerPos[1], this.playerPos[2]);
         }

         // States 20 to 22 are the boss entrance that the fourteenth defeat starts, with the
         // player parked at (0, 0, -5) in each shot. State 20 trails the boss until it passes z =
         // -34, and state 21 films it from 12.4 units to the side until it passes z = -15.5. State
         // 22 is a fixed shot that sets the UI flags.
         if (this.cameraState == 20) {
            this.rig.resetTransform();
            this.rig.setPosition(0.0F, 0.0F, -5.0F);
            this.active = false;
            GameState.camera.setOrigin(-0.6F, 7.0F, this.enemies[2].matrix[11] + 17.0F);
            GameState.camera.lookAt(0.0F, 6.0F, -52.0F);
            this.controlsEnabled = false;
            if (this.enemies[2].matrix[11] > -34.0F) {
               this.cameraState = 21;
            }
         } else if (this.cameraState == 21) {
            this.rig.resetTransform();
            this.rig.setPosition(0.0F, 0.0F, -5.0F);
            GameState.camera.setOrigin(this.enemies[2].matrix[3] + 12.4F, 6.0F, this.enemies[2].matrix[11] + 2.0F);
            GameState.camera.lookAt(this.enemies[2].matrix[3], 6.0F, this.enemies[2].matrix[11] + 2.0F);
            if (this.enemies[2].matrix[11] > -15.5F) {
               this.enemies[2].subState = 8;
               this.cameraState = 22;
            }
         } else if (this.cameraState == 22) {
            this.rig.resetTransform();
            this.rig.setPosition(0.0F, 0.0F, -5.0F);
            GameState.camera.setOrigin(15.0F, 6.0F, -8.7F);
            GameState.camera.lookAt(0.0F, 6.0F, -9.5F);
            GameState.director.cameraLocked = true;
            GameState.ui.levelWon = false;
            GameState.ui.needsInit = true;
         } else if (this.cameraState == 23) {
            this.rig.resetTransform();
            this.rig.setPosition(0.0F, 0.0F, -5.0F);
            GameState.camera.setOrigin(0.0F, 5.5F, -11.0F);
            GameState.camera.lookAt(this.enemies[2].matrix[3], 5.0F, this.enemies[2].matrix[11]);
         } else if (this.cameraState == 24 || this.cameraState == 30 || this.cameraState == 32) {
            this.rig.resetTransform();
            this.rig.setPosition(0.0F, 0.0F, -5.0F);
            if (this.cameraState == 30) {
               this.monk.setPosition(0.0F, 0.0F, -15.0F);
            }

            GameState.camera.setOrigin(0.0F, 5.5F, -9.0F);
            GameState.camera.lookAt(this.matrix[3], 5.0F, this.matrix[11]);
            if (this.cameraState == 30) {
               GameState.director.cameraLocked = true;
               GameState.ui.levelWon = false;
               GameState.ui.needsInit = true;
            }
         } else if (this.cameraState == 25 || this.cameraState == 26) {
            this.rig.resetTransform();
            this.rig.setPosition(0.0F, 0.0F, -5.0F);
            GameState.camera.setOrigin(3.0F, 5.5F, -8.0F);
            GameState.camera.lookAt(this.enemies[2].matrix[3], 5.0F, this.enemies[2].matrix[11]);
         } else if (this.cameraState == 27) {
            this.rig.resetTransform();
            this.rig.setPosition(0.0F, 0.0F, -5.0F);
            GameState.camera.setOrigin(2.0F, 5.5F, -11.0F);
            GameState.camera.lookAt(this.matrix[3], 5.0F, this.matrix[11]);
         } else if (this.cameraState == 28) {
            this.cameraState = 0;
            this.cameraDistance = 12.0F;
            GameState.director.cameraLocked = false;
            GameState.ui.levelWon = false;
            GameState.camera.applyMatrix(this.matrix);
            this.enemies[2].subState = 1;
            this.controlsEnabled = true;
            this.active = true;
         } else if (this.cameraState == 31) {
            GameState.camera.setOrigin(3.0F, 5.5F, -8.0F);
            GameState.camera.lookAt(this.monk.matrix[3], 5.0F, this.monk.matrix[11]);
            this.monk.counter += GameState.frameDelta;
            if (this.monk.counter < 6501 || this.monk.counter > 7300) {
               this.monk.counter = 6501;
            }

            ((Object3D)this.monk.node).animate(this.monk.counter);
         } else if (this.cameraState == 33) {
            ((Group)((Object3D)this.rig.node).find(3)).getChild(1).setRenderingEnable(false);
            ((Group)((Object3D)this.rig.node).find(5)).getChild(1).setRenderingEnable(true);
            ((Group)((Object3D)this.rig.node).find(5)).getChild(2).setRenderingEnable(true);
            if (!this.finished) {
               PlayScreen.stage.doneFlag = false;
            }

            this.finished = true;
            this.active = false;
            this.controlsEnabled = false;
         }

         // State 40 is the victory chase view: 8 units behind the player along its z axis and 4
         // up, looking at a point 3 above the player.
         if (this.cameraState == 40) {
            GameState.camera
               .setOrigin(
                  this.matrix[3] - this.matrix[2] * 8.0F,
                  this.matrix[7] + 4.0F,
                  this.matrix[11] - this.matrix[10] * 8.0F
               );
            GameState.camera.lookAt(this.matrix[3], this.matrix[7] + 3.0F, this.matrix[11]);
         }

         // The timer grows by a hundredth of the delta, so 1 per frame at a clamped 100. At 500
         // the opening orb layout comes back and the timer jumps to 700. Past 1200 the boss-phase
         // layout returns and the timer restarts, so each layout lasts about 500 units.
         if (this.defeatedCount == 14 && this.cameraState == 0) {
            this.phaseTimer += GameState.frameDelta * 0.01F;
            if (this.phaseTimer > 500.0F && this.phaseTimer < 600.0F) {
               this.spriteParts[0].setPosition(-10.0F, 3.0F, -30.0F);
               this.spriteParts[1].setPosition(20.0F, 3.0F, -20.0F);
               this.spriteParts[2].setPosition(-25.0F, 3.0F, -5.0F);
               this.spriteParts[3].setPosition(1.0F, 3.0F, 10.0F);
               this.spriteParts[4].setPosition(18.0F, 3.0F, 25.0F);
               this.phaseTimer = 700.0F;
            } else if (this.phaseTimer > 1200.0F) {
               this.spriteParts[0].setPosition(-19.0F, 3.0F, 12.0F);
               this.spriteParts[1].setPosition(19.0F, 3.0F, 34.0F);
               this.spriteParts[2].setPosition(40.0F, 3.0F, -2.0F);
               this.spriteParts[3].setPosition(-26.0F, 3.0F, -39.0F);
               this.spriteParts[4].setPosition(19.0F, 3.0F, -40.0F);
               this.phaseTimer = 0.0F;
            }
         }

         // Victory needs 15 defeats, and input is cut off for its whole run. For the first 2000 of
         // turnTimer, the first frame starts player sequence 18, creates the monk off-stage and
         // switches to the chase camera. Until 3000 the player holds sequence 20. After that,
         // while still in state 40, the scene moves to state 30 and the win effect is parked.
         if (this.defeatedCount == 15) {
            this.controlsEnabled = false;
            MainCanvas.pressedKeys = 0;
            if (this.turnTimer < 3000.0F) {
               this.doneFlag = false;
               this.turnTimer += (float)GameState.frameDelta;
               if (this.turnTimer < 2000.0F) {
                  if (this.rig.sequenceIndex != 18) {
                     if (GameState.ui.soundState == 1) {
                        PlayScreen.handleEvent(15);
                     }

                     this.rig.setSequence((byte)18);
                     this.monk = new MatrixNode(NodeCache.getNode(9));
                     this.monk.setPosition(500.0F, 500.0F, 500.0F);
                     this.cameraState = 40;
                  }
               } else {
                  this.rig.setSequence((byte)20);
                  if (GameState.ui.gameCompleted > 0) {
                     GameState.ui.exitCode = 2;
                     GameState.ui.mapLevel = 0;
                  }
               }

               // The win effect follows the player, turns 3 about the y axis each frame, and loops
               // its animation once the counter passes 1000.
               this.winningEffect.setPosition(this.matrix[3], this.matrix[7], this.matrix[11]);
               if (this.winningEffect.counter > 1000) {
                  this.winningEffect.counter = 0;
               }

               this.winningEffect.rotate(3.0F, 0.0F, 1.0F, 0.0F);
               this.winningEffect.counter += GameState.frameDelta;
               ((Object3D)this.winningEffect.node).animate(this.winningEffect.counter);
            } else if (this.cameraState == 40) {
               this.cameraState = 30;
               this.active = false;
               this.doneFlag = true;
               this.winningEffect.setPosition(500.0F, 500.0F, 500.0F);
            }
         }

         if (!this.finished) {
            this.updateSprites(5);
            this.updateBeacon();
            LevelScreen level = this;
            // the pickup turns the player toward it and triggers once close enough
            if (this.pickup.getX() != 500.0F && level.matrix[7] < 1.0F) {
               float distanceSq = (level.pickup.getX() - level.matrix[3]) * (level.pickup.getX() - level.matrix[3]) + (level.pickup.getZ() - level.matrix[11]) * (level.pickup.getZ() - level.matrix[11]);
               level.pickup.counter += GameState.frameDelta;
               // While the player is farther than √10 (about 3.16) and not in sequence 16, the
               // pickup animation keeps looping below 1000.
               if (level.pickup.counter >= 1000 && distanceSq > 10.0F && level.rig.sequenceIndex != 16) {
                  level.pickup.counter = 0;
               }

               // Collecting needs both nearness and an animation counter of at least 1548; it
               // parks the pickup, turns the pulse on and sets player health to 59.
               if (distanceSq <= 10.0F && level.pickup.counter >= 1548) {
                  level.pickup.setPosition(500.0F, 500.0F, 500.0F);
                  level.pulseActive = true;
                  PlayScreen.playerHealth = 59;
               }

               if (level.pickup.counter > 1000) {
                  level.pickup.lookAt(level.matrix[3], level.matrix[7], level.matrix[11]);
                  if (level.rig.sequenceIndex != 16) {
                     // The player's z axis becomes the opposite of the pickup's, and its x axis is
                     // set to (-z.z, z.x), which keeps the two axes perpendicular in the ground
                     // plane.
                     level.matrix[2] = -level.pickup.matrix[2];
                     level.matrix[10] = -level.pickup.matrix[10];
                     level.matrix[0] = -level.pickup.matrix[10];
                     level.matrix[8] = level.pickup.matrix[2];
                     level.rig.setSequence((byte)16);
                  }
               }

               ((Object3D)level.pickup.node).animate(level.pickup.counter);
               // Within √3 the player is pushed back to its restored position, so it cannot walk
               // through the pickup.
               if (distanceSq <= 3.0F) {
                  level.rig.restorePosition();
               }
            }

            this.updatePulse();
            if (this.enemies[2].health <= 0) {
               this.cameraState = 50;
            }
         }

         // attackerCount starts from zero on every frame.
         this.attackerCount = 0;
         if (this.cameraState == 50) {
            ((Group)((Mesh)this.enemies[2].node).find(1)).getTranslation(this.tempPoint);
            this.tempPoint[3] = 1.0F;
            this.bossTransform.set(this.enemies[2].matrix);
            this.bossTransform.transform(this.tempPoint);
            GameState.camera
               .setOrigin(
                  this.enemies[2].matrix[3] + this.enemies[2].matrix[0] * 10.0F,
                  8.0F,
                  this.enemies[2].matrix[11] + this.enemies[2].matrix[8] * 10.0F
               );
            GameState.camera.lookAt(this.tempPoint[0], this.tempPoint[1], this.tempPoint[2]);
         }
      } else {
         // After the level ends, the player is held at the origin in one fixed pose frame, and the
         // camera circles it at radius 7. orbitAngle grows 0.2 per frame and the circle uses
         // orbitAngle / 5, so one lap takes about 157 frames.
         LevelScreen level = this;
         this.rig.resetTransform();
         level.rig.setPosition(0.0F, 0.0F, 0.0F);
         this.controlsEnabled = false;
         GameState.camera.lookAt(level.matrix[3], 3.0F, level.matrix[11]);
         level.orbitAngle = (float)(level.orbitAngle + 0.2);
         double offsetZ = 7.0 * Math.sin(level.orbitAngle / 5.0F);
         double offsetX = 7.0 * Math.cos(level.orbitAngle / 5.0F);
         GameState.camera.setOrigin(level.matrix[3] + (float)offsetX, 5.0F, level.matrix[11] + (float)offsetZ);
         level.active = true;
         ((Object3D)level.rig.node).animate(level.endPoseFrame);
         if (!level.fading) {
            level.fadeTimer += GameState.frameDelta;
         }

         // The ints are 0 or 1, so the & is true only when the timer is past 10000 and no fade is
         // running. drawHud then runs the fade and resets the timer.
         if (((level.fadeTimer > 10000 ? 1 : 0) & (level.fading ? 0 : 1)) != 0) {
            level.fading = true;
            level.fadeTimer = 0;
         }
      }

      LevelScreen level = this;
      // A 40 by 40 area at the bottom-left corner advances cameraState, the same as the advance
      // keys in handleKey, once turnTimer reaches 15 or the state is already 22 or more.
      if (MainCanvas.pointerX >= 0 && MainCanvas.pointerX <= 40 && MainCanvas.pointerY >= MainCanvas.height - 40 && MainCanvas.pointerY <= MainCanvas.height && (level.turnTimer >= 15.0F || this.cameraState >= 22)) {
         this.cameraState++;
      }

      // A 55 by 40 area at the bottom-right corner on the finished screen exits to the map exactly
      // as the exit keys in handleKey do, including the save.
      if (MainCanvas.pointerX >= MainCanvas.width - 55 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 40 && MainCanvas.pointerY <= MainCanvas.height && level.finished) {
         GameState.ui.exitCode = 2;
         level.fading = false;
         level.active = true;
         level.finished = false;
         GameState.ui.exitRequested = true;
         GameState.ui.gameCompleted = 1;
         NodeCache.game.save();
         GameState.ui.mapLevel = 0;
      }

      // The area spans 50 by 50 pixels around (width - 40, height / 2 - 10). On a 240 by 320
      // screen that is x from 185 to 235 and y from 135 to 185. A touch there resets the heal
      // timer in the boss phase, and the pointer is cleared whatever the phase.
      if (MainCanvas.pointerX >= MainCanvas.width - 40 - 15
         && MainCanvas.pointerX <= MainCanvas.width - 40 + 35
         && MainCanvas.pointerY >= MainCanvas.height - (MainCanvas.height >> 1) - 10 - 15
         && MainCanvas.pointerY <= MainCanvas.height - (MainCanvas.height >> 1) - 10 + 35) {
         if (level.defeatedCount == 14 && this.cameraState == 0 && level.rig.sequenceIndex != 2 && level.rig.sequenceIndex != 12) {
            level.healTimer = 0.0F;
         }

         MainCanvas.pointerX = -1;
         MainCanvas.pointerY = -1;
      }
   }

   /**
    * Processes one beaten fighter. The running defeat count picks what happens next: waves of
    * fighters brought back at set counts, the boss at 14 and victory at 15.
    */
   protected final void onEnemyDefeated(Fighter e) {
      e.subState = 0;
      e.resetState();
      Fighter.retarget = true;
      ++this.defeatedCount;
      e.damage = 0;
      e.hit = true;
      // Parked fighters sit at height 500, above the 450 limit that render checks, so they are not
      // drawn.
      e.setPosition(500.0F, 500.0F, 500.0F);
      // The fourteenth defeat starts the boss entrance cutscene and loads a fresh boss model into
      // the last enemy slot. The boss starts far off-stage; the count-14 case below then moves it
      // to (0, 0, -55) and overrides its sub-state 8 with 0.
      if (this.defeatedCount == 14) {
         placeDrop = true;
         moveFlag = true;
         this.cameraState = 20;
         this.controlsEnabled = false;
         this.enemies[this.enemyCount - 1] = new Fighter(ModelLoader.load("/Level7/Ringba.m3g"));
         this.enemies[this.enemyCount - 1].setNumber((byte)3);
         this.enemies[this.enemyCount - 1].setRoute((byte)0, (byte)3);
         this.enemies[this.enemyCount - 1].setPosition(50000.0F, 500000.0F, 500000.0F);
         this.enemies[this.enemyCount - 1].subState = 8;
         Actor ring = this.enemies[this.enemyCount - 1];
         // frame ranges of each animation sequence
         int[][] sequences = new int[][]{
            {2601, 3500, 0, 0},
            {8601, 9600, 0, 0},
            {8601, 9600, 0, 0},
            {11401, 12400, 0, 0},
            {11401, 12400, 0, 0},
            {4801, 5800, 0, 0},
            {12401, 13600, 0, 0},
            {12401, 13600, 0, 0},
            {12401, 13600, 0, 0},
            {0, 1300, 630, 780},
            {5801, 7200, 6580, 6730},
            {7201, 8600, 8000, 8150},
            {1301, 2600, 1870, 2030},
            {3501, 4800, 4200, 4400},
            {12110, 12800, 0, 0},
            {13600, 13600, 0, 0},
            {13600, 13600, 0, 0},
            {13600, 13600, 0, 0},
            {16201, 1700, 0, 0},
            {13600, 13600, 0, 0},
            {16601, 17500, 0, 0}
         };
         // The table has 21 rows, covering sequence indices 0 to 20.
         ring.sequences = sequences;
         this.enemies[this.enemyCount - 1].mirrored = true;
         this.enemies[this.enemyCount - 1].health = 100;
         // The boss phase starts on the second orb layout, the one the update cycle returns to
         // every 1200 units.
         this.spriteParts[0].setPosition(-19.0F, 3.0F, 12.0F);
         this.spriteParts[1].setPosition(19.0F, 3.0F, 34.0F);
         this.spriteParts[2].setPosition(40.0F, 3.0F, -2.0F);
         this.spriteParts[3].setPosition(-26.0F, 3.0F, -39.0F);
         this.spriteParts[4].setPosition(19.0F, 3.0F, -40.0F);
      }

      // Only the two regular fighters have rings, so the boss, number 3 and the fifteenth defeat,
      // must not index this two-element array.
      if (this.defeatedCount <= 14) {
         this.enemyParts[e.getNumber() - 1].setPosition(500.0F, 500.0F, 500.0F);
      }

      // Returning to state 0 lets the victory sequence in update start from the free camera.
      if (this.defeatedCount == 15) {
         this.cameraState = 0;
      }

      this.drop.setPosition(500.0F, 500.0F, 500.0F);
      placeDrop = true;
      this.bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
      this.bloodScatter.setIdentity();
      hitCounter = 0;
      e.active = false;
      e.animTime = 0;
      e.effectActive = false;
      Actor sprite = e;
      // The steps below bring back the defeated fighter, or both fighters, for the next wave. For
      // example, the first defeat moves the beaten fighter to (0, 0, 85), and the third places
      // both at z = 60 and 80. Counts with no matching case leave the fighter parked.
      byte defeatedCount = this.defeatedCount;
      LevelScreen level = this;
      if (defeatedCount == 1) {
         sprite.setPosition(0.0F, 0.0F, 85.0F);
      }

      if (defeatedCount == 3) {
         this.enemies[0].setPosition(-2.0F, 0.0F, 60.0F);
         this.enemies[1].setPosition(3.0F, 0.0F, 80.0F);
         this.enemies[0].subState = 0;
         this.enemies[1].subState = 0;
      }

      if (defeatedCount == 5) {
         sprite.setPosition(0.0F, 0.0F, -65.0F);
      }

      // From the sixth defeat both fighters switch to the brown skin with mesh 2 shown and are set
      // to attack.
      if (defeatedCount == 6) {
         level.applyTexture(level.enemies[0], level.brownTexture, 3);
         ((Mesh)((Object3D)level.enemies[0].node).find(2)).setRenderingEnable(true);
         level.applyTexture(level.enemies[1], level.brownTexture, 3);
         ((Mesh)((Object3D)level.enemies[1].node).find(2)).setRenderingEnable(true);
         level.enemies[0].attacking = true;
         level.enemies[1].attacking = true;
         sprite.setPosition(-3.0F, 0.0F, 80.0F);
      }

      if (defeatedCount == 7) {
         this.enemies[0].setPosition(3.0F, 0.0F, -80.0F);
         this.enemies[1].setPosition(-2.0F, 0.0F, -65.0F);
         this.enemies[0].subState = 0;
         this.enemies[1].subState = 0;
      }

      if (defeatedCount == 8) {
         sprite.setPosition(2.0F, 0.0F, 85.0F);
      }

      if (defeatedCount == 10) {
         this.enemies[0].setPosition(-2.0F, 0.0F, -65.0F);
         this.enemies[1].setPosition(3.0F, 0.0F, -95.0F);
         this.enemies[0].subState = 0;
         this.enemies[1].subState = 0;
      }

      if (defeatedCount == 11) {
         sprite.setPosition(3.0F, 0.0F, 90.0F);
      }

      if (defeatedCount == 12) {
         sprite.setPosition(0.0F, 0.0F, -90.0F);
      }

      if (defeatedCount == 14) {
         this.enemies[2].setPosition(0.0F, 0.0F, -55.0F);
         this.enemies[2].subState = 0;
      }

      // Every defeated actor ends in sub-state 0 with its open direction cleared.
      sprite.subState = 0;

      for(int i = 0; i < 3; ++i) {
         e.openDirection[i] = 0.0F;
      }
   }

   /**
    * Also records the player's grid cell, 4 units wide and offset by 46, with the int cast
    * truncating. For example, x = -46 gives cell 0 and x = 45 gives cell 22 (from 22.75). The
    * player is blocked beyond ±45 on x or z.
    */
   protected final boolean isPlayerBlocked() {
      this.playerCellX = (int)((this.matrix[3] + 46.0F) / 4.0F);
      this.playerCellZ = (int)((this.matrix[11] + 46.0F) / 4.0F);
      return this.matrix[3] < -45.0F || this.matrix[3] > 45.0F || this.matrix[11] < -45.0F || this.matrix[11] > 45.0F;
   }

   /**
    * The grid is 22 columns by 24 rows; any cell outside that range counts as blocked, and any
    * cell inside is open.
    */
   protected final boolean isBlocked(int column, int row, float height) {
      return column < 0 || column >= 22 || row < 0 || row >= 24;
   }

   /**
    * Any x and z count as inside, and with no walls between cells only the range checks around it
    * limit movement.
    */
   protected final boolean isInBounds(float x, float z) {
      return true;
   }

   protected final boolean isWallBetween(int column, int row) {
      return false;
   }

   /**
    * The patrol route array is shared with CameraRig.routePoints.
    */
   private float[] patrolRoute = new float[]{0.0F, 0.0F, 0.0F, 0.0F};

   private Texture2D blackTexture = null;
   private Texture2D brownTexture = null;
   /**
    * Scratch transform and point that the boss death camera refills every frame.
    */
   private Transform bossTransform = new Transform();
   private float[] tempPoint = new float[4];

   private MatrixNode sparkleEffect = null;
   private float healTimer;
   private float phaseTimer;
   private boolean finished = false;
   private MatrixNode pickup;
   /**
    * Player animation time shown during the ending orbit; drawHud steps it from 14385 up to 14393
    * and wraps it back.
    */
   private int endPoseFrame = 14385;
   /**
    * fadeTimer has two uses: update counts it up to 10000 between fades, and drawHud counts it up
    * to 500 while the screen is black.
    */
   private int fadeTimer = 0;
   private float orbitAngle = 0.0F;
   private int[] tileIndices;
   private boolean fading = false;
   /**
    * Horizontal offset of the scrolling text on the finished screen.
    */
   private int scrollX = 0;
   /**
    * Starts above 1 so the enemies[0] block in update runs.
    */
   private int leaderDistance = 3;

   /**
    * During play with moveFlag set, draws the boss health bar, and on the finished screen draws
    * the ending overlay. The bar is 100 pixels wide on screens wider than 230 and 50 wide
    * otherwise, where health is halved.
    */
   protected final void drawHud() {
      int tile;
      if (doneFlag) {
         if (moveFlag) {
            if (MainCanvas.width > 230) {
               GameState.screenGraphics.setColor(0);
               GameState.screenGraphics.drawRect(MainCanvas.width - 105, 9, 102, 10);
               // Drawing also clamps boss health to 0 to 100, which caps regeneration. A full bar
               // is green (0x00FF00) and any lower value red (0xFF0000).
               if (this.enemies[2].health >= 100) {
                  this.enemies[2].health = 100;
                  GameState.screenGraphics.setColor(65280);
               } else {
                  GameState.screenGraphics.setColor(16711680);
               }

               if (this.enemies[2].health <= 0) {
                  this.enemies[2].health = 0;
               }

               GameState.screenGraphics.fillRect(MainCanvas.width - 104, 10, this.enemies[2].health, 8);
            } else {
               GameState.screenGraphics.setColor(0);
               GameState.screenGraphics.drawRect(MainCanvas.width - 61, 9, 52, 10);
               if (this.enemies[2].health >= 100) {
                  this.enemies[2].health = 100;
                  GameState.screenGraphics.setColor(65280);
               } else {
                  GameState.screenGraphics.setColor(16711680);
               }

               if (this.enemies[2].health <= 0) {
                  this.enemies[2].health = 0;
               }

               GameState.screenGraphics.fillRect(MainCanvas.width - 60, 10, this.enemies[2].health / 2, 8);
            }
         }
      } else if (this.finished) {
         this.active = false;
         if (MainCanvas.width > 230) {
            // One 120 by 162 region of the filter image fills all four corners, mirrored or
            // rotated so each copy faces inward. On narrow screens the copies are shifted 20
            // pixels off the edges.
            GameState.screenGraphics.drawRegion(PlayScreen.filterImage, 0, 0, 120, 162, Sprite.TRANS_NONE, 0, 0, 0);
            GameState.screenGraphics.drawRegion(PlayScreen.filterImage, 0, 0, 120, 162, Sprite.TRANS_MIRROR, MainCanvas.width - 120, 0, 0);
            GameState.screenGraphics.drawRegion(PlayScreen.filterImage, 0, 0, 120, 162, Sprite.TRANS_MIRROR_ROT180, 0, MainCanvas.height - 162, 0);
            GameState.screenGraphics.drawRegion(PlayScreen.filterImage, 0, 0, 120, 162, Sprite.TRANS_ROT180, MainCanvas.width - 120, MainCanvas.height - 162, 0);
         } else {
            GameState.screenGraphics.drawRegion(PlayScreen.filterImage, 0, 0, 120, 162, Sprite.TRANS_NONE, -20, -20, 0);
            GameState.screenGraphics.drawRegion(PlayScreen.filterImage, 0, 0, 120, 162, Sprite.TRANS_MIRROR, MainCanvas.width - 100, -20, 0);
            GameState.screenGraphics.drawRegion(PlayScreen.filterImage, 0, 0, 120, 162, Sprite.TRANS_MIRROR_ROT180, -20, MainCanvas.height - 142, 0);
            GameState.screenGraphics.drawRegion(PlayScreen.filterImage, 0, 0, 120, 162, Sprite.TRANS_ROT180, MainCanvas.width - 100, MainCanvas.height - 142, 0);
         }

         GameScreen.drawPanel(GameState.ui.barCenter, GameState.ui.barLeft, GameState.ui.barRight, MainCanvas.height - 60, 1);

         for(tile = 0; tile < 12; ++tile) {
            GameState.screenGraphics.drawImage(GameState.ui.tileBar, tile * 41, MainCanvas.height - 60, 0);
            GameState.screenGraphics.drawImage(GameState.ui.tileBar, tile * 41, MainCanvas.height - 25, 0);
         }

         // The text starts at the right edge and moves left 5 pixels per call. It restarts once
         // scrollX reaches its measured width plus the screen width, so it leaves the screen fully
         // before it wraps.
         GameState.font.drawLine(124, MainCanvas.width - this.scrollX, MainCanvas.height - 48);
         if (this.scrollX < GameState.font.measureLine(124) + MainCanvas.width) {
            this.scrollX += 5;
         } else {
            this.scrollX = 0;
         }

         GameState.font.drawLine(34, MainCanvas.width - 88, MainCanvas.height - 17);
         // A fade blacks out the whole screen for 500 of delta, then advances the orbit pose by
         // one frame and lets update count the next 10000.
         if (this.fading) {
            GameState.screenGraphics.setColor(0);
            GameState.screenGraphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            if (this.fadeTimer > 500) {
               this.fading = false;
               this.fadeTimer = 0;
               if (this.endPoseFrame < 14393) {
                  ++this.endPoseFrame;
               } else {
                  this.endPoseFrame = 14385;
               }
            } else {
               this.fadeTimer += GameState.frameDelta;
            }
         }
      }
   }

   /**
    * Fighters at height 100 or more, which includes parked ones, are skipped. Otherwise the
    * fighter's cell is recorded and its height is adjusted.
    */
   protected final boolean canSee(Fighter e) {
      if (e.matrix[7] < 100.0F) {
         this.enemyCellX = e.cellX = (int)((e.matrix[3] + 46.0F) / 4.0F);
         this.enemyCellZ = e.cellZ = (int)((e.matrix[11] + 46.0F) / 4.0F);
         // Returns true only for a fighter on the ground (height exactly 0) inside the band just
         // outside the arena edge: x in [-50, -46) or (47, 50], or z in [-51, -47) or (47, 51].
         // For example, (48, 0, 0) gives true and (0, 0, 0) gives false.
         if (((!(e.matrix[3] < -46.0F) || !(e.matrix[3] >= -50.0F))
               && (!(e.matrix[3] <= 50.0F) || !(e.matrix[3] > 47.0F))
               && (!(e.matrix[11] < -47.0F) || !(e.matrix[11] >= -51.0F))
               && (!(e.matrix[11] <= 51.0F) || !(e.matrix[11] > 47.0F)))
            || !(e.matrix[7] == 0.0F)) {
            // Beyond x ±50 or z ±51 the fighter is raised to height 2.
            if (e.matrix[3] < -50.0F || e.matrix[3] > 50.0F || e.matrix[11] < -51.0F || e.matrix[11] > 51.0F) {
               e.matrix[7] = 2.0F;
            }

            // Inside the band while above the ground, which here uses z limits of ±49, the fighter
            // is held at height 1. Back inside x ±46 and z ±48 it drops to 0. Each of these cases
            // returns false.
            if (((!(e.matrix[3] < -46.0F) || !(e.matrix[3] >= -50.0F))
                  && (!(e.matrix[3] <= 50.0F) || !(e.matrix[3] > 47.0F))
                  && (!(e.matrix[11] < -49.0F) || !(e.matrix[11] >= -51.0F))
                  && (!(e.matrix[11] <= 51.0F) || !(e.matrix[11] > 49.0F)))
               || !(e.matrix[7] != 0.0F)) {
               if (e.matrix[3] >= -46.0F
                  && e.matrix[3] <= 46.0F
                  && e.matrix[11] >= -48.0F
                  && e.matrix[11] <= 48.0F) {
                  e.matrix[7] = 0.0F;
                  return false;
               }

               return false;
            }

            e.matrix[7] = 1.0F;
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Handles three pairs of key codes: heal reset, exit from the finished screen, and cutscene
    * advance.
    */
   protected final void handleKey(int keyCode) {
      switch (keyCode) {
         // Resets the heal timer only in the boss phase with the camera free, and only when the
         // player is not in sequence 2 or 12.
         case -53:
         case -5:
            if (this.defeatedCount == 14 && this.cameraState == 0 && this.rig.sequenceIndex != 2 && this.rig.sequenceIndex != 12) {
               this.healTimer = 0.0F;
            }
            break;
         // Exit from the finished screen: marks the game completed, saves, and asks the UI to
         // leave to the map.
         case -22:
         case -7:
            if (this.finished) {
               GameState.ui.exitCode = 2;
               this.fading = false;
               this.active = true;
               this.finished = false;
               GameState.ui.exitRequested = true;
               GameState.ui.gameCompleted = 1;
               NodeCache.game.save();
               GameState.ui.mapLevel = 0;
               return;
            }
            break;
         // The advance keys step cameraState by one, which is how the fixed shots from 23 on move
         // forward. They work only once turnTimer reaches 15 or the state is 22 or more.
         case -21:
         case -6:
            if (this.turnTimer >= 15.0F || this.cameraState >= 22) {
               this.cameraState++;
               return;
            }
      }
   }

   /**
    * Drops references and evicts the cached nodes this level used, then asks for garbage
    * collection. update and render dereference these fields, so neither may run after this.
    */
   protected final void release() {
      this.patrolRoute = null;
      this.blackTexture = null;
      this.brownTexture = null;
      this.sparkleEffect = null;
      CameraRig.routePoints = null;
      this.monk = null;
      this.rig = null;
      this.matrix = null;
      this.tileIndices = null;
      this.bots = null;
      this.drop = null;
      this.pulseSprite = null;
      this.enemies = null;
      this.beaconSprite = null;
      this.pickup = null;
      this.marker = null;
      this.bloodScatter = null;
      this.enemyParts[0] = null;
      this.enemyParts[1] = null;
      this.spriteParts = null;
      this.winningEffect = null;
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
      NodeCache.removeNode(55);
      NodeCache.removeNode(56);
      System.gc();
   }

   /**
    * While the director runs, only the two regular fighters are drawn animated. Otherwise actors
    * parked at height 450 or more are skipped, and the boss is drawn only in the boss phase.
    */
   protected final void render() {
      if (GameState.director.running) {
         for(int i = 0; i < this.enemyCount - 1; ++i) {
            this.enemies[i].renderAnimated();
         }
      } else if (!this.finished) {
         for(int i = 0; i < this.enemyCount - 1; ++i) {
            if (this.enemies[i].matrix[7] < 450.0F) {
               this.enemies[i].render();
               this.enemyParts[i].render();
            }
         }

         if (this.defeatedCount == 14 && this.enemies[this.enemyCount - 1].matrix[7] < 450.0F) {
            this.enemies[this.enemyCount - 1].render();
         }

         // monk is assigned only in the victory sequence, which is also what moves the camera to
         // state 30.
         if (this.cameraState == 30 || this.cameraState == 31) {
            this.monk.render();
         }

         for(int i = 0; i < 5; ++i) {
            this.spriteParts[i].render();
         }

         this.beaconSprite.render();
         this.pickup.render();
         this.pulseSprite.render();
         this.drop.render();
         this.sparkleEffect.render();
         this.bloodScatter.render();
         this.strikeEffect.render();
      }

      // The win effect is drawn after 15 defeats even once the level has finished.
      if (this.defeatedCount == 15) {
         this.winningEffect.render();
      }
   }

   /**
    * A completed game keeps fixed health and power instead of loading the save, and it skips the
    * intro shot by starting in state 0. Otherwise state 1 runs the intro, which trails fighter 2.
    */
   protected final void restart() {
      if (GameState.ui.gameCompleted != 1) {
         NodeCache.game.load();
      } else {
         PlayScreen.playerHealth = 59;
         PlayScreen.power = 59;
      }

      GameState.ui.needsInit = true;
      spawnFlag = true;
      this.doneFlag = true;
      this.rig.attackLocked = false;
      moveFlag = false;
      this.freezeTime = 0.0F;
      this.winningEffect.setIdentity();
      this.winningEffect.setPosition(500.0F, 500.0F, 500.0F);
      if (GameState.ui.gameCompleted > 0) {
         this.cameraState = 0;
      } else {
         this.cameraState = 1;
      }

      this.controlsEnabled = true;

      for(int p = 0; p < 3; ++p) {
         heading[p] = 0.0F;
      }

      this.sparkleEffect.setPosition(100.0F, -1000.0F, 10000.0F);
      this.rig.resetTransform();
      // The player restarts at (0, 0, 40) at animation time 0 and sequence 0. The visibility of
      // groups 3 and 5 is set back to the reverse of cutscene state 33.
      this.rig.setPosition(0.0F, 0.0F, 40.0F);
      ((Object3D)this.rig.node).animate(0);
      this.rig.setSequence((byte)0);
      this.rig.frame = 0;
      this.defeatedCount = 0;
      this.active = true;
      this.swordDrawn = false;
      ((Group)((Object3D)this.rig.node).find(3)).getChild(1).setRenderingEnable(true);
      ((Group)((Object3D)this.rig.node).find(5)).getChild(1).setRenderingEnable(false);
      ((Group)((Object3D)this.rig.node).find(5)).getChild(2).setRenderingEnable(false);
      this.bloodScatter.setPosition(500.0F, 500.0F, 500.0F);
      this.enemies[0].setPosition(-2.0F, 0.0F, -60.0F);
      this.enemies[1].setPosition(3.0F, 0.0F, -50.0F);
      // The boss slot is parked at 5000 until the boss phase.
      this.enemies[2].setPosition(5000.0F, 5000.0F, 5000.0F);

      // Each regular fighter gets 120 health, a cleared sub-state, the starting route, a parked
      // ring and its attack flag off.
      for(int p = 0; p < this.enemyCount - 1; ++p) {
         this.enemies[p].health = 120;
         this.enemies[p].damage = 0;
         this.enemies[p].frame = 0;
         this.enemyParts[p].setPosition(500.0F, 500.0F, 500.0F);
         this.enemies[p].subState = 0;
         this.enemies[p].setRoute((byte)0, (byte)3);
         this.enemies[p].attacking = false;
         this.enemies[p].hit = true;
      }

      this.applyTexture(this.enemies[0], this.blackTexture, 2);
      this.applyTexture(this.enemies[1], this.blackTexture, 2);
      this.spriteParts[0].setPosition(-10.0F, 3.0F, -32.0F);
      this.spriteParts[1].setPosition(20.0F, 3.0F, 0.0F);
      this.spriteParts[2].setPosition(-25.0F, 3.0F, -5.0F);
      this.spriteParts[3].setPosition(1.0F, 3.0F, 10.0F);
      this.spriteParts[4].setPosition(18.0F, 3.0F, 25.0F);
      this.beaconSprite.setIdentity();
      this.pickup.setIdentity();
      this.beaconSprite.setPosition(-20.0F, 3.0F, 29.0F);
      // The pickup restarts at z = -19, 10 units closer to the centre than in the constructor.
      this.pickup.setPosition(20.0F, 3.0F, -19.0F);
      GameState.camera.applyMatrix(this.matrix);
      // The camera starts 11 units behind and 6 above the player. The view frame puts the eye at z
      // + 12 looking at a point 5 above the player, with +y as up.
      GameState.camera.setOrigin(this.matrix[3], this.matrix[7] + 6.0F, this.matrix[11] + 11.0F);
      GameState.camera
         .setViewFrame(
            this.matrix[3],
            this.matrix[7] + 6.0F,
            this.matrix[11] + 12.0F,
            this.matrix[3],
            this.matrix[7] + 5.0F,
            this.matrix[11],
            0.0F,
            1.0F,
            0.0F
         );
   }
}
