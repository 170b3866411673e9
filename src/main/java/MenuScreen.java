/*
 * Runs the main menu as a game state: a carousel of five entries along the bottom edge, drawn over
 * an animated 3D scene, and a detail view for the chosen entry. Each frame, update() reads the
 * touch fields and the key bitmask on MainCanvas and changes the static phase, subScreen and
 * subState as well as the instance state. onPaint() draws from that same state and also steps the
 * carousel slide animation. render3D() draws the cutscene models behind the menu until an entry
 * sets entered. handleSelect() holds the confirm actions used by the right soft button, key value
 * 64 and a second tap on a highlighted row. Setting startRequested makes the next paint release
 * resources and switch to screen 2.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Names used here without a declaration, such as ui, font, director, camera, background,
 * screenGraphics and graphics3D, are inherited from GameState.
 */
public final class MenuScreen extends GameState {

   /**
    * Loaded from /menu1.png and drawn in the carousel as two 79x67 halves that meet at the screen
    * centre; the left half is the mirrored copy.
    */
   private Image panelImage = null;
   /**
    * Holds the 42x19 arrow buttons beside the carousel title, pushed outward by slideOffset.
    */
   private Image buttonImage = null;
   /**
    * A 12-pixel tile repeated from each panel edge out toward the screen sides.
    */
   private Image tileImage = null;
   /**
    * Index of the carousel entry, 0 to 4, wrapping in both directions. Phase 1 draws and handles
    * the entry with this index, and the value is also the font line id of that entry's name.
    */
   public static int subScreen = 0;
   // 0 = entry carousel at the bottom of the screen, 1 = inside the selected entry
   public static int phase = 0;
   /**
    * Horizontal push of the two arrow buttons away from the centre, in pixels, moved in steps of
    * 20. From 0 it goes to 20 and then 40, and rests there because growth stops once the value is
    * 35 or more.
    */
   private int slideOffset = 0;
   /**
    * 0 slides the buttons out to rest, 1 moves to the previous entry and 2 to the next one. The
    * entry changes only after the offset has shrunk back to 0.
    */
   private int slideDirection = 0;
   /**
    * While false, the cutscene director is updated and its models are rendered behind the menu.
    * Entering entry 0 sets it, and backing out of entry 0 to the carousel clears it.
    */
   private boolean entered = false;
   /**
    * Set by handleSelect() to start play; checked at the end of onPaint().
    */
   private boolean startRequested = false;
   /**
    * Row count of the open text dialog. Each row is 17 pixels, and the box adds 30 pixels (40 on
    * level 5 in subState 5).
    */
   private int dialogRows;
   /**
    * True while entry 0 shows the level dialog over the map (subState 5); cleared when backing out
    * of it.
    */
   public static boolean dialogOpen = false;
   /**
    * Holds the result of font.drawColumns for the open help page. While it is true, the forward
    * arrow is hidden and forward paging is ignored.
    */
   private boolean sliderDone = false;
   /**
    * Highlighted row, 0 or 1. It is shared by the two-row menus of entry 0 and the settings rows
    * of entry 1.
    */
   private int selectedItem = 0;
   /**
    * 1 means sound on and 2 means off. It picks the value label that is drawn and the direction of
    * the next toggle.
    */
   private int soundMode = 0;
   /**
    * 1 means vibration on and 2 means off, with the same role as soundMode.
    */
   private int vibrateMode = 0;
   /**
    * Set just before the application exits from entry 4.
    */
   private boolean confirmed = false;
   /**
    * In entry 2 this is the first shown line of the open help text, stepped by 5 so that one step
    * is one page. In entry 3 it is the page index, 0 or 1. It is reset to 0 when backing out of an
    * entry 2 text.
    */
   private int sliderValue = 0;
   /**
    * Step inside entry 0 while level select is off: 0 and 4 show the title, 1 the two-row menu, 2
    * the map, 3 the text dialog and 5 the map with the level dialog. It is static and is not reset
    * when the carousel moves.
    */
   public static int subState = 0;
   /**
    * Step inside entry 0 once ui.levelSelect is on: 0 is the two-row menu, 1 the map with level
    * arrows, 2 the text dialog and 3 the map with the level dialog.
    */
   private int levelSelectState = 0;
   /**
    * Total lines of the open help text, as counted by font.countLines. It gives the page total of
    * lineCount / 5 + 1.
    */
   private int lineCount = 0;
   /**
    * Extra downward shift of the entry 3 text: 7 when the screen is wider than 200, otherwise 0.
    */
   private int rowOffset = 0;
   /**
    * Highlighted row of the entry 2 list, 0 to 2; it wraps with keys and drags.
    */
   private int rowIndex = 0;
   /**
    * Grows by 10 each painted frame while a drag is held past a menu edge. Once it is above 50, on
    * the sixth frame, the selection moves and the counter restarts at 0.
    */
   private int repeatCounter = 0;
   /**
    * True while entry 2 shows the text of rowIndex instead of the list.
    */
   public static boolean selectionMade = false;

   /**
    * Loads the images, sets the camera, brings the sound and vibration modes in line with the
    * global flags, creates the director on first use and marks screen 1 as active.
    */
   public MenuScreen() {
      // Clear colour used by the 3D pass in render3D().
      background.setColor(7255295);
      // All three images load in one try block, so a failure also skips the later loads and leaves
      // those fields null. The error is printed and construction continues.
      try {
         panelImage = Image.createImage("/menu1.png");
         buttonImage = Image.createImage("/menu2.png");
         tileImage = Image.createImage("/menu3.png");
      } catch (Exception e) {
         System.out.println(new StringBuffer("Error: ").append(e).toString());
      }

      // Field of view 60 degrees, aspect ratio 1, near plane 1 and far plane 100000.
      camera.setPerspective(60.0F, 1.0F, 100000.0F);
      camera.reset();
      // soundMode follows the global sound flag. ui.soundState is marked on when sound is on and
      // left unchanged otherwise.
      if(MainCanvas.soundOn) {
         this.soundMode = 1;
         ui.soundState = 1;
      } else {
         this.soundMode = 2;
      }

      // vibrateMode mirrors MainMIDlet.vibrationOn using the same 1/2 coding.
      this.vibrateMode = MainMIDlet.vibrationOn ? 1 : 2;

      if(MainCanvas.soundOn) {
         MainCanvas.music.start();
      }

      // If ui.soundState still says on while the global flag is off, sound is turned back on with
      // track 0. The branch above sets soundState only when soundOn is already true, so this runs
      // only when soundState was 1 beforehand while sound was off.
      if(ui.soundState == 1 && !MainCanvas.soundOn) {
         MainCanvas.soundOn = true;
         MainCanvas.musicTrack = 0;
         MainCanvas.music.load();
         MainCanvas.music.start();
         ui.soundState = 1;
      }

      // The director lives on until release() nulls it, so the scene is set up only when no
      // director exists.
      if(director == null) {
         director = new CutsceneDirector();
         director.setUpScene(0);
      }

      // A new save manager is created on each construction; entry 0 loads from it when opened.
      NodeCache.game = new SaveManager();
      MainCanvas.activeScreen = 1;
      currentTime = System.currentTimeMillis();
   }

   /**
    * Handles one frame of input in this order: touch for the current phase (drag hover first, then
    * taps), the cutscene tick, then the key bitmask. Each consumed tap resets pointerX and
    * pointerY to -1, so later zone checks in the same frame cannot match that tap. Keys go through
    * a switch on the whole value, so a frame with two bits set matches no case; pressedKeys is
    * cleared at the end either way.
    */
   public final void update() {
      if(phase == 0) {
         // Dragging over the centre title (width/2 ± 62, bottom 60 pixels) marks hover target 3.
         // Hover is set only when none is active, so the first zone touched wins.
         if(MainCanvas.dragX > (MainCanvas.width >> 1) - 62 && MainCanvas.dragX < (MainCanvas.width >> 1) + 62 && MainCanvas.dragY > MainCanvas.height - 60 && MainCanvas.dragY < MainCanvas.height && MainCanvas.hoverTarget == 0) {
            MainCanvas.hoverTarget = 3;
         }

         // A release inside the centre zone (width/2 ± 40, bottom 60 pixels) opens the current
         // entry. For example, width 240 gives x from 80 to 160.
         if(MainCanvas.pointerX >= (MainCanvas.width >> 1) - 40 && MainCanvas.pointerX <= (MainCanvas.width >> 1) + 40 && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height && MainCanvas.centerReleased) {
            if(phase == 0) {
               phase = 1;
               if(MainCanvas.hoverTarget > 0) {
                  MainCanvas.hoverTarget = 0;
               }

               // Entry 0 reads the save first, because ui.gameCompleted decides between the story
               // menu and level select.
               if(subScreen == 0) {
                  NodeCache.game.load();
                  if(ui.gameCompleted == 1) {
                     ui.levelSelect = true;
                  }

                  if(!ui.levelSelect) {
                     // This setup runs only on the first entry; entered then stays true until the
                     // player backs out to the carousel.
                     if(!this.entered) {
                        this.entered = true;
                        ui.reloadCommon = true;
                        // A saved level above 1 shows the two-row menu (subState 1), with the map
                        // positioned for that level. Level 1 stays on the title.
                        if(PlayScreen.level > 1) {
                           subState = 1;
                           // Screens taller than 220 use the large-layout map coordinates; the
                           // rest use the small layout.
                           if(MainCanvas.height > 220) {
                              setLargeLayout();
                           } else {
                              setSmallLayout();
                           }

                           // When ui.controlsShown is set, it is cleared together with the map
                           // flags. Stage assets are then loaded with assetState 1 if ui.portraits
                           // is still null.
                           if(ui.controlsShown) {
                              ui.controlsShown = false;
                              ui.enteredMap = false;
                              ui.needsInit = true;
                              ui.cutsceneStarted = true;
                              if(ui.portraits == null) {
                                 ui.assetState = 1;
                                 ui.loadStageAssets();
                              }
                           }
                        }
                     }

                     // The pointer is reset so the side zones checked below cannot also take this
                     // tap. The left zone's edge at x = width/2 - 40 is shared with the centre
                     // zone.
                     MainCanvas.pointerX = -1;
                     MainCanvas.pointerY = -1;
                  } else {
                     // In level select, level 1 is raised to 2, because the layouts map mapLevel 0
                     // to level 2.
                     this.entered = true;
                     if(PlayScreen.level == 1) {
                        PlayScreen.level = 2;
                     }

                     if(MainCanvas.height > 220) {
                        setLargeLayout();
                     } else {
                        setSmallLayout();
                     }

                     MainCanvas.pointerX = -1;
                     MainCanvas.pointerY = -1;
                  }
               }

               MainCanvas.pointerX = -1;
               MainCanvas.pointerY = -1;
            }

            // If the title scroll had started in subState 0, closeStep is set to 100 and the
            // scroll flag is cleared.
            if(subState == 0 && ui.scrollStarted != 0) {
               ui.closeStep = 100;
               ui.scrollStarted = 0;
               MainCanvas.pointerX = -1;
               MainCanvas.pointerY = -1;
            }

            MainCanvas.pointerX = -1;
            MainCanvas.pointerY = -1;
            // Clearing centerReleased stops the same release from opening an entry again next
            // frame, and dropping hover ends the centre highlight.
            MainCanvas.centerReleased = false;
            if(MainCanvas.hoverTarget > 0) {
               MainCanvas.hoverTarget = 0;
            }
         }

         // Taps left of the centre zone (x from 0 to width/2 - 40) start a slide to the previous
         // entry. The x >= 0 test skips the reset value -1.
         if(MainCanvas.pointerX >= 0 && MainCanvas.pointerX <= (MainCanvas.width >> 1) - 40 && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height) {
            this.slideDirection = 1;
            MainCanvas.pointerX = -1;
            MainCanvas.pointerY = -1;
         }

         // Taps from width/2 + 50 to the right edge slide to the next entry. Taps between width/2
         // + 40 and width/2 + 50 match no zone.
         if(MainCanvas.pointerX >= (MainCanvas.width >> 1) + 50 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height) {
            this.slideDirection = 2;
            MainCanvas.pointerX = -1;
            MainCanvas.pointerY = -1;
         }
      } else if(phase == 1) {
         // Phase 1 hover zones: 1 is the 50x52 back corner, 2 the select corner, and 4 the top
         // band across the middle half of the width.
         if(MainCanvas.dragX > 0 && MainCanvas.dragX < 50 && MainCanvas.dragY > MainCanvas.height - 52 && MainCanvas.dragY < MainCanvas.height && MainCanvas.hoverTarget == 0) {
            MainCanvas.hoverTarget = 1;
         }

         if(MainCanvas.dragX > MainCanvas.width - 50 && MainCanvas.dragX < MainCanvas.width && MainCanvas.dragY > MainCanvas.height - 52 && MainCanvas.dragY < MainCanvas.height && MainCanvas.hoverTarget == 0) {
            MainCanvas.hoverTarget = 2;
         }

         if(MainCanvas.dragX > MainCanvas.width >> 2 && MainCanvas.dragX < MainCanvas.width - (MainCanvas.width >> 2) && MainCanvas.dragY > 0 && MainCanvas.dragY < 60 && MainCanvas.hoverTarget == 0) {
            MainCanvas.hoverTarget = 4;
         }

         if(subScreen == 4) {
            if(MainCanvas.dragX > (MainCanvas.width >> 1) - (font.measureColorLine(17) >> 1) + 10 && MainCanvas.dragX < (MainCanvas.width >> 1) + (font.measureColorLine(17) >> 1) + 10 && MainCanvas.dragY > (MainCanvas.height >> 1) - 22 && MainCanvas.dragY < (MainCanvas.height >> 1) - 22 + 45 && MainCanvas.hoverTarget == 0) {
               MainCanvas.hoverTarget = 3;
            }

         }

         // A release in the right soft corner confirms through handleSelect().
         if(MainCanvas.pointerX >= MainCanvas.width - 50 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 52 && MainCanvas.pointerY <= MainCanvas.height && MainCanvas.rightReleased) {
            this.handleSelect();
            if(MainCanvas.hoverTarget > 0) {
               MainCanvas.hoverTarget = 0;
            }

            MainCanvas.pointerX = -1;
            MainCanvas.pointerY = -1;
            MainCanvas.rightReleased = false;
         }

         // A release in the left soft corner steps back one level. This chain repeats the key 32
         // handler below, and the two must be changed together.
         if(MainCanvas.pointerX >= 0 && MainCanvas.pointerX <= 50 && MainCanvas.pointerY >= MainCanvas.height - 52 && MainCanvas.pointerY <= MainCanvas.height && MainCanvas.leftReleased) {
            if(subScreen == 0) {
               if(!ui.levelSelect) {
                  // subStates 0 and 1 return to the carousel and let the scene run again. subState
                  // 4 matches no branch and keeps its step.
                  if(subState == 0 || subState == 1) {
                     phase = 0;
                     this.entered = false;
                  } else if(subState == 2) {
                     // Leaving the map restores music track 0 when the map had switched to track 3
                     // while sound is on.
                     if(ui.soundState == 1 && MainCanvas.musicTrack == 3) {
                        MainCanvas.music.release();
                        MainCanvas.musicTrack = 0;
                        MainCanvas.music.load();
                        MainCanvas.music.start();
                        ui.soundState = 1;
                     }

                     subState = 1;
                  } else if(subState == 3) {
                     subState = 1;
                  } else if(subState == 5) {
                     // Steps back from the level dialog to the plain map.
                     subState = 2;
                     dialogOpen = false;
                  }

                  // dialogRows is zeroed on every story-mode back step; handleSelect() recomputes
                  // it when a dialog opens.
                  this.dialogRows = 0;
               } else if(this.levelSelectState == 0) {
                  phase = 0;
                  this.entered = false;
               } else if(this.levelSelectState == 1) {
                  if(ui.soundState == 1 && MainCanvas.musicTrack == 3) {
                     MainCanvas.music.release();
                     MainCanvas.musicTrack = 0;
                     MainCanvas.music.load();
                     MainCanvas.music.start();
                     ui.soundState = 1;
                  }

                  this.levelSelectState = 0;
               } else if(this.levelSelectState == 2) {
                  this.levelSelectState = 0;
               } else if(this.levelSelectState == 3) {
                  this.levelSelectState = 1;
               }
            } else if(subScreen == 2) {
               if(selectionMade) {
                  selectionMade = false;
               } else {
                  phase = 0;
               }

               this.sliderValue = 0;
            } else {
               phase = 0;
            }

            if(MainCanvas.hoverTarget > 0) {
               MainCanvas.hoverTarget = 0;
            }

            MainCanvas.pointerX = -1;
            MainCanvas.pointerY = -1;
            MainCanvas.leftReleased = false;
         }

         // Level arrows for entry 0. The left zone starts at width/2 - 28 and the right zone at
         // width/2 + width/32 + 12; each is 40 pixels wide in the bottom 40 pixels. With width 240
         // these are x 92 to 132 and 139 to 179. Taps here are consumed in any state but act only
         // on the level-select map.
         if(subScreen == 0) {
            if(MainCanvas.pointerX >= (MainCanvas.width >> 1) - 4 - 24 && MainCanvas.pointerX <= (MainCanvas.width >> 1) - 4 - 24 + 40 && MainCanvas.pointerY >= MainCanvas.height - 40 && MainCanvas.pointerY <= MainCanvas.height) {
               if(subScreen == 0 && ui.levelSelect && this.levelSelectState == 1) {
                  // mapLevel stays within 0 to 5. The layout call then moves the map view and sets
                  // PlayScreen.level to mapLevel + 2.
                  if(ui.mapLevel > 0) {
                     --ui.mapLevel;
                  }

                  if(MainCanvas.height > 220) {
                     setLargeLayout();
                  } else {
                     setSmallLayout();
                  }
               }

               MainCanvas.pointerX = -1;
               MainCanvas.pointerY = -1;
            }

            if(MainCanvas.pointerX >= (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12 && MainCanvas.pointerX <= (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12 + 40 && MainCanvas.pointerY >= MainCanvas.height - 40 && MainCanvas.pointerY <= MainCanvas.height) {
               if(subScreen == 0 && ui.levelSelect && this.levelSelectState == 1) {
                  if(ui.mapLevel < 5) {
                     ++ui.mapLevel;
                  }

                  if(MainCanvas.height > 220) {
                     setLargeLayout();
                  } else {
                     setSmallLayout();
                  }
               }

               MainCanvas.pointerX = -1;
               MainCanvas.pointerY = -1;
            }

            // Two-row menu: row 0 spans height/2 - 22 to height/2 - 2 and row 1 spans height/2 +
            // 11 to height/2 + 31, both across the middle half of the width. A first tap on a row
            // highlights it; a tap on the row already highlighted confirms it through
            // handleSelect().
            if(subState == 1) {
               if(MainCanvas.pointerX >= MainCanvas.width >> 2 && MainCanvas.pointerX <= MainCanvas.width - (MainCanvas.width >> 2) && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 16 - 6 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 16 - 6 + 20) {
                  if(this.selectedItem == 0) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 0;
                     if(MainCanvas.hoverTarget == 0) {
                        MainCanvas.hoverTarget = 3;
                     }
                  }

                  MainCanvas.pointerX = -1;
                  MainCanvas.pointerY = -1;
               }

               if(MainCanvas.pointerX >= MainCanvas.width >> 2 && MainCanvas.pointerX <= MainCanvas.width - (MainCanvas.width >> 2) && MainCanvas.pointerY >= (MainCanvas.height >> 1) + 27 - 16 && MainCanvas.pointerY <= (MainCanvas.height >> 1) + 27 - 16 + 20) {
                  if(this.selectedItem == 1) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 1;
                     if(MainCanvas.hoverTarget == 0) {
                        MainCanvas.hoverTarget = 3;
                     }
                  }

                  MainCanvas.pointerX = -1;
                  MainCanvas.pointerY = -1;
               }
            }

            // The level-select menu uses the same two-row tap handling.
            if(ui.levelSelect && this.levelSelectState == 0) {
               if(MainCanvas.pointerX >= MainCanvas.width >> 2 && MainCanvas.pointerX <= MainCanvas.width - (MainCanvas.width >> 2) && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 16 - 6 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 16 - 6 + 20) {
                  if(this.selectedItem == 0) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 0;
                     if(MainCanvas.hoverTarget == 0) {
                        MainCanvas.hoverTarget = 3;
                     }
                  }

                  MainCanvas.pointerX = -1;
                  MainCanvas.pointerY = -1;
               }

               if(MainCanvas.pointerX >= MainCanvas.width >> 2 && MainCanvas.pointerX <= MainCanvas.width - (MainCanvas.width >> 2) && MainCanvas.pointerY >= (MainCanvas.height >> 1) + 27 - 16 && MainCanvas.pointerY <= (MainCanvas.height >> 1) + 27 - 16 + 20) {
                  if(this.selectedItem == 1) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 1;
                     if(MainCanvas.hoverTarget == 0) {
                        MainCanvas.hoverTarget = 3;
                     }
                  }

                  MainCanvas.pointerX = -1;
                  MainCanvas.pointerY = -1;
               }
            }
         } else if(subScreen == 2 || subScreen == 3) {
            // The three list rows share one top edge at height/2 - 33, and row i reaches down to
            // height/2 + 3 + 36i. The loop tries row 0 first, and a match resets pointerX, so the
            // lowest matching row wins. With height 320, a tap at y 150 opens row 0, y 180 opens
            // row 1 and y 220 opens row 2. A single tap opens the row.
            if(subScreen == 2 && !selectionMade) {
               for(int i = 0; i < 3; ++i) {
                  if(MainCanvas.pointerX >= MainCanvas.width >> 2 && MainCanvas.pointerX <= MainCanvas.width - (MainCanvas.width >> 2) && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 17 - 16 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 17 - 16 + 36 + i * 36) {
                     if(this.rowIndex != i) {
                        this.rowIndex = i;
                        if(MainCanvas.hoverTarget == 0) {
                           MainCanvas.hoverTarget = 3;
                        }
                     }

                     selectionMade = true;
                     MainCanvas.pointerX = -1;
                     MainCanvas.pointerY = -1;
                  }
               }
            }

            // Page arrows below the help frame span 40 pixels from height/2 + 51, at the same x as
            // the level arrows. In entry 2 one step is 5 lines and needs an open text; in entry 3
            // the page stays between 0 and 1.
            if(MainCanvas.pointerX >= (MainCanvas.width >> 1) - 4 - 24 && MainCanvas.pointerX <= (MainCanvas.width >> 1) - 4 - 24 + 40 && MainCanvas.pointerY >= (MainCanvas.height >> 1) + 45 + 6 && MainCanvas.pointerY <= (MainCanvas.height >> 1) + 45 + 6 + 40) {
               if(subScreen == 2 && this.sliderValue > 0 && selectionMade && this.sliderValue > 0) {
                  this.sliderValue -= 5;
               }

               if(subScreen == 3 && this.sliderValue > 0) {
                  --this.sliderValue;
               }

               MainCanvas.pointerX = -1;
               MainCanvas.pointerY = -1;
            }

            if(MainCanvas.pointerX >= (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12 && MainCanvas.pointerX <= (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12 + 40 && MainCanvas.pointerY >= (MainCanvas.height >> 1) + 45 + 6 && MainCanvas.pointerY <= (MainCanvas.height >> 1) + 45 + 6 + 40) {
               // Forward paging in entry 2 stops once the last paint reported sliderDone.
               if(subScreen == 2 && !this.sliderDone && selectionMade && !this.sliderDone) {
                  this.sliderValue += 5;
               }

               if(subScreen == 3 && this.sliderValue < 1) {
                  ++this.sliderValue;
               }

               MainCanvas.pointerX = -1;
               MainCanvas.pointerY = -1;
            }
         } else if(subScreen == 1) {
            if(MainCanvas.pointerX >= (MainCanvas.width >> 1) - font.measureColorLine(6) && MainCanvas.pointerX <= MainCanvas.width >> 1 && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 17 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 17 + 32) {
               this.selectedItem = 0;
               if(this.selectedItem == 0) {
                  // soundMode flips in both branches, but music is released or loaded only when
                  // MainCanvas.soundOn disagrees with the new mode.
                  if(this.soundMode == 1) {
                     this.soundMode = 2;
                     if(MainCanvas.soundOn) {
                        MainCanvas.music.release();
                        MainCanvas.soundOn = false;
                        ui.soundState = 2;
                     }
                  } else {
                     this.soundMode = 1;
                     if(!MainCanvas.soundOn) {
                        MainCanvas.soundOn = true;
                        MainCanvas.music.load();
                        MainCanvas.music.start();
                        ui.soundState = 1;
                     }
                  }
               }

               if(MainCanvas.hoverTarget == 0) {
                  MainCanvas.hoverTarget = 3;
               }

               MainCanvas.pointerX = -1;
               MainCanvas.pointerY = -1;
            }

            if(MainCanvas.pointerX >= (MainCanvas.width >> 1) - font.measureLine(13) + (font.measureLine(6) >> 2) && MainCanvas.pointerX <= (MainCanvas.width >> 1) - font.measureLine(13) + (font.measureLine(6) >> 2) + font.measureLine(13) && MainCanvas.pointerY >= (MainCanvas.height >> 1) - 17 + 32 && MainCanvas.pointerY <= (MainCanvas.height >> 1) - 17 + 32 + 32) {
               this.selectedItem = 1;
               if(this.selectedItem == 1) {
                  // Unlike sound, vibrateMode changes only together with MainMIDlet.vibrationOn;
                  // if the flag already matches the requested state, nothing changes. Turning
                  // vibration on calls MainMIDlet.vibrate() once.
                  if(this.vibrateMode == 2) {
                     if(!MainMIDlet.vibrationOn) {
                        this.vibrateMode = 1;
                        MainMIDlet.vibrationOn = true;
                        MainMIDlet.vibrate();
                        ui.vibrationState = 1;
                     }
                  } else if(MainMIDlet.vibrationOn) {
                     this.vibrateMode = 2;
                     MainMIDlet.vibrationOn = false;
                     ui.vibrationState = 2;
                  }
               }

               if(MainCanvas.hoverTarget == 0) {
                  MainCanvas.hoverTarget = 3;
               }

               MainCanvas.pointerX = -1;
               MainCanvas.pointerY = -1;
            }
         }
      }

      // The background cutscene advances only while no entry has taken over the screen.
      if(!this.entered) {
         director.updateCutscene(1);
      }

      // Each case is one bit value of MainCanvas.pressedKeys. 1 and 2 move the highlight to the
      // earlier and later row, 4 and 8 step left and right, 16 opens or toggles, 32 goes back and
      // 64 confirms.
      switch(MainCanvas.pressedKeys) {
      case 1:
         if(phase == 1) {
            if(subScreen == 0 && subState == 1) {
               this.selectedItem = 0;
            } else if(subScreen == 1) {
               this.selectedItem = 0;
            }

            if(ui.levelSelect && this.levelSelectState == 0) {
               this.selectedItem = 0;
            }

            // The entry 2 highlight wraps, so moving up from row 0 goes to row 2.
            if(subScreen == 2 && !selectionMade) {
               --this.rowIndex;
               if(this.rowIndex < 0) {
                  this.rowIndex = 2;
               }
            }
         }
         break;
      case 2:
         if(phase == 1) {
            if(subScreen == 0 && subState == 1) {
               this.selectedItem = 1;
            } else if(subScreen == 1) {
               this.selectedItem = 1;
            }

            if(ui.levelSelect && this.levelSelectState == 0) {
               this.selectedItem = 1;
            }

            // Moving down from row 2 wraps to row 0.
            if(subScreen == 2 && !selectionMade) {
               ++this.rowIndex;
               if(this.rowIndex > 2) {
                  this.rowIndex = 0;
               }
            }
         }
         break;
      case 4:
         // In the carousel, 4 and 8 start the same slides as the side taps.
         if(phase == 0) {
            this.slideDirection = 1;
         }

         if(phase == 1) {
            if(subScreen == 0 && ui.levelSelect && this.levelSelectState == 1) {
               if(ui.mapLevel > 0) {
                  --ui.mapLevel;
               }

               if(MainCanvas.height > 220) {
                  setLargeLayout();
               } else {
                  setSmallLayout();
               }
            }

            // Pages back 5 lines in an open entry 2 text; in entry 3 it goes to page 0.
            if(subScreen == 2 && this.sliderValue > 0 && selectionMade && this.sliderValue > 0) {
               this.sliderValue -= 5;
            }

            if(subScreen == 3 && this.sliderValue > 0) {
               --this.sliderValue;
            }
         }
         break;
      case 8:
         if(phase == 0) {
            this.slideDirection = 2;
         }

         if(phase == 1) {
            if(subScreen == 0 && ui.levelSelect && this.levelSelectState == 1) {
               if(ui.mapLevel < 5) {
                  ++ui.mapLevel;
               }

               if(MainCanvas.height > 220) {
                  setLargeLayout();
               } else {
                  setSmallLayout();
               }
            }

            if(subScreen == 2 && !this.sliderDone && selectionMade && !this.sliderDone) {
               this.sliderValue += 5;
            }

            if(subScreen == 3 && this.sliderValue < 1) {
               ++this.sliderValue;
            }
         }
         break;
      case 16:
         // In the carousel, 16 opens the entry like a centre tap, except that the title-scroll
         // reset runs before the save is loaded. The break skips the phase 1 handling below in the
         // same frame.
         if(phase == 0) {
            phase = 1;
            if(subScreen == 0) {
               if(subState == 0 && ui.scrollStarted != 0) {
                  ui.closeStep = 100;
                  ui.scrollStarted = 0;
               }

               NodeCache.game.load();
               if(ui.gameCompleted == 1) {
                  ui.levelSelect = true;
               }

               if(!ui.levelSelect) {
                  if(!this.entered) {
                     this.entered = true;
                     ui.reloadCommon = true;
                     if(PlayScreen.level > 1) {
                        subState = 1;
                        if(MainCanvas.height > 220) {
                           setLargeLayout();
                        } else {
                           setSmallLayout();
                        }

                        if(ui.controlsShown) {
                           ui.controlsShown = false;
                           ui.enteredMap = false;
                           ui.needsInit = true;
                           ui.cutsceneStarted = true;
                           if(ui.portraits == null) {
                              ui.assetState = 1;
                              ui.loadStageAssets();
                           }
                        }
                     }
                  }
               } else {
                  this.entered = true;
                  if(PlayScreen.level == 1) {
                     PlayScreen.level = 2;
                  }

                  if(MainCanvas.height > 220) {
                     setLargeLayout();
                  } else {
                     setSmallLayout();
                  }
               }
            }
            break;
         }

         // Inside an entry, 16 opens the highlighted help row or toggles the highlighted setting.
         // In entries 0, 3 and 4 it does nothing.
         if(subScreen == 2) {
            selectionMade = true;
         }

         if(subScreen == 1) {
            if(this.selectedItem == 0) {
               if(this.soundMode == 1) {
                  this.soundMode = 2;
                  if(MainCanvas.soundOn) {
                     MainCanvas.music.release();
                     MainCanvas.soundOn = false;
                     ui.soundState = 2;
                  }
               } else {
                  this.soundMode = 1;
                  if(!MainCanvas.soundOn) {
                     MainCanvas.soundOn = true;
                     MainCanvas.music.load();
                     MainCanvas.music.start();
                     ui.soundState = 1;
                  }
               }
            } else if(this.vibrateMode == 2) {
               if(!MainMIDlet.vibrationOn) {
                  this.vibrateMode = 1;
                  MainMIDlet.vibrationOn = true;
                  MainMIDlet.vibrate();
                  ui.vibrationState = 1;
               }
            } else if(MainMIDlet.vibrationOn) {
               this.vibrateMode = 2;
               MainMIDlet.vibrationOn = false;
               ui.vibrationState = 2;
            }
         }
         break;
      // The back key runs the same steps as the left soft corner.
      case 32:
         if(subScreen == 0) {
            if(!ui.levelSelect) {
               if(subState == 0 || subState == 1) {
                  phase = 0;
                  this.entered = false;
               } else if(subState == 2) {
                  if(ui.soundState == 1 && MainCanvas.musicTrack == 3) {
                     MainCanvas.music.release();
                     MainCanvas.musicTrack = 0;
                     MainCanvas.music.load();
                     MainCanvas.music.start();
                     ui.soundState = 1;
                  }

                  subState = 1;
               } else if(subState == 3) {
                  subState = 1;
               } else if(subState == 5) {
                  subState = 2;
                  dialogOpen = false;
               }

               this.dialogRows = 0;
            } else if(this.levelSelectState == 0) {
               phase = 0;
               this.entered = false;
            } else if(this.levelSelectState == 1) {
               if(ui.soundState == 1 && MainCanvas.musicTrack == 3) {
                  MainCanvas.music.release();
                  MainCanvas.musicTrack = 0;
                  MainCanvas.music.load();
                  MainCanvas.music.start();
                  ui.soundState = 1;
               }

               this.levelSelectState = 0;
            } else if(this.levelSelectState == 2) {
               this.levelSelectState = 0;
            } else if(this.levelSelectState == 3) {
               this.levelSelectState = 1;
            }
         } else if(subScreen == 2) {
            if(selectionMade) {
               selectionMade = false;
            } else {
               phase = 0;
            }

            this.sliderValue = 0;
         } else {
            phase = 0;
         }
         break;
      // 64 confirms through handleSelect(), like the right soft corner.
      case 64:
         this.handleSelect();
      }

      // Each key value acts in one frame only; it is cleared whether or not a case matched.
      MainCanvas.pressedKeys = 0;
   }

   /**
    * Clears the 3D target with the background colour and draws the cutscene models until an entry
    * sets entered. releaseTarget() sits in finally, so the target is released even when rendering
    * throws; the exception is printed and not rethrown.
    */
   public final void render3D() {
      try {
         graphics3D.bindTarget(screenGraphics);
         graphics3D.clear(background);
         if(!this.entered) {
            director.renderModels();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         graphics3D.releaseTarget();
      }

   }

   /**
    * Draws the 2D layer from the current state. It also moves the carousel slide, the drag-repeat
    * selection and the music track changes, and performs the switch to screen 2 when
    * startRequested is set, so these advance per painted frame rather than per update().
    */
   public final void onPaint() {
      if(phase == 0) {
         // Title strip at width/2 - 88, with the entry name drawn on it from font line id
         // subScreen.
         screenGraphics.drawImage(ui.transImage, (MainCanvas.width >> 1) - 88, MainCanvas.height - 30, 0);
         // The name is centred by half its measured width and shifted 3 pixels left.
         font.drawColorLine(subScreen, (MainCanvas.width >> 1) - (font.measureColorLine(subScreen) >> 1) - 3, MainCanvas.height - 23);
         // The left button is the mirrored copy, and the pair moves apart as slideOffset grows.
         screenGraphics.drawRegion(this.buttonImage, 0, 0, 42, 19, Sprite.TRANS_MIRROR, (MainCanvas.width >> 1) - 42 - this.slideOffset, MainCanvas.height - 19 - 6, 0);
         screenGraphics.drawImage(this.buttonImage, (MainCanvas.width >> 1) + this.slideOffset, MainCanvas.height - 19 - 6, 0);
         screenGraphics.drawRegion(this.panelImage, 0, 0, 79, 67, Sprite.TRANS_MIRROR, (MainCanvas.width >> 1) - 79, MainCanvas.height - 67, 0);
         screenGraphics.drawImage(this.panelImage, MainCanvas.width >> 1, MainCanvas.height - 67, 0);

         // width/12 tiles per side fill outward from each panel edge. With width 240 there are 20
         // per side, and the left row starts at x 29 and runs left past the screen edge.
         for(int i = 0; i < MainCanvas.width / 12; ++i) {
            screenGraphics.drawImage(this.tileImage, (MainCanvas.width >> 1) - 79 - 12 - i * 12, MainCanvas.height - 36, 0);
            screenGraphics.drawImage(this.tileImage, (MainCanvas.width >> 1) + 79 + i * 12, MainCanvas.height - 36, 0);
         }

         // the buttons slide in, and slide out before switching to the neighbouring entry
         if(this.slideDirection == 0) {
            // Settling goes 0, 20, 40 and then stops, since 40 is not below 35.
            if(this.slideOffset < 35) {
               this.slideOffset += 20;
            }
         } else if(this.slideDirection == 1) {
            if(this.slideOffset > 0) {
               this.slideOffset -= 20;
            } else {
               // Wraps from 0 to 4, so the carousel has no end.
               --subScreen;
               if(subScreen < 0) {
                  subScreen = 4;
               }

               this.slideDirection = 0;
            }
         } else if(this.slideDirection == 2) {
            if(this.slideOffset > 0) {
               this.slideOffset -= 20;
            } else {
               // Wraps from 4 back to 0.
               ++subScreen;
               if(subScreen > 4) {
                  subScreen = 0;
               }

               this.slideDirection = 0;
            }
         }
      } else if(phase == 1) {
         // Phase 1 draws the view of the current entry.
         switch(subScreen) {
         case 0:
            // Entry 0 covers the whole screen with a solid colour before drawing its own view.
            screenGraphics.setColor(3540229);
            screenGraphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            if(!ui.levelSelect) {
               // subStates 0 and 4 both show the title.
               if(subState == 0) {
                  drawTitle();
               } else if(subState == 1) {
                  // Two-row panel. The highlighted row gets the selection bar 12 pixels above its
                  // text y and is drawn in the coloured text style.
                  GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (MainCanvas.height >> 1) - 17 - 16, 2);
                  if(this.selectedItem == 0) {
                     ui.drawSelectionBar((MainCanvas.height >> 1) - 16 - 6 - 12);
                     font.drawColorLine(10, (MainCanvas.width >> 1) - (font.measureLine(10) >> 1), (MainCanvas.height >> 1) - 16 - 6);
                     font.drawLine(11, (MainCanvas.width >> 1) - (font.measureLine(11) >> 1), (MainCanvas.height >> 1) + 27 - 16);
                  } else {
                     font.drawLine(10, (MainCanvas.width >> 1) - (font.measureLine(10) >> 1), (MainCanvas.height >> 1) - 16 - 6);
                     ui.drawSelectionBar((MainCanvas.height >> 1) + 27 - 16 - 12);
                     font.drawColorLine(11, (MainCanvas.width >> 1) - (font.measureLine(11) >> 1), (MainCanvas.height >> 1) + 27 - 16);
                  }

                  // Drag repeat: a drag held more than 10 pixels above the top bar with
                  // dragDirection 1, or more than 10 below the lower bar with dragDirection 2,
                  // steps the row every sixth frame through repeatCounter, wrapping between 0 and
                  // 1.
                  if(ui.touchActive) {
                     if(MainCanvas.hoverTarget == 0) {
                        if(MainCanvas.dragY < (MainCanvas.height >> 1) - 16 - 6 - 12 - 10 && MainCanvas.dragDirection == 1) {
                           this.repeatCounter += 10;
                           if(this.repeatCounter > 50) {
                              --this.selectedItem;
                              if(this.selectedItem < 0) {
                                 this.selectedItem = 1;
                              }

                              this.repeatCounter = 0;
                           }
                        }

                        if(MainCanvas.dragY > (MainCanvas.height >> 1) + 27 - 16 - 12 + 10 && MainCanvas.dragDirection == 2) {
                           this.repeatCounter += 10;
                           if(this.repeatCounter > 50) {
                              ++this.selectedItem;
                              if(this.selectedItem > 1) {
                                 this.selectedItem = 0;
                              }

                              this.repeatCounter = 0;
                           }
                        }
                     }

                     // With hover target 3 active, set by a first tap on a row, a floating copy of
                     // the highlighted label is drawn 50 pixels above the drag point, inside a
                     // rounded frame sized from the label width.
                     if(MainCanvas.hoverTarget == 3) {
                        if(this.selectedItem == 0) {
                           screenGraphics.setColor(16771656);
                           screenGraphics.drawRoundRect((MainCanvas.width >> 1) - (font.measureColorLine(10) >> 1) - 4, MainCanvas.dragY - 50 - 2, font.measureColorLine(10) + 6 + 3, 20, 20, 20);
                           screenGraphics.setColor(12585992);
                           screenGraphics.fillRoundRect((MainCanvas.width >> 1) - (font.measureColorLine(10) >> 1) - 3 + 1, MainCanvas.dragY - 50 - 2 + 1, font.measureColorLine(10) + 4 + 2, 19, 20, 20);
                           font.drawColorLine(10, (MainCanvas.width >> 1) - (font.measureLine(10) >> 1), MainCanvas.dragY - 50);
                        } else {
                           screenGraphics.setColor(16771656);
                           screenGraphics.drawRoundRect((MainCanvas.width >> 1) - (font.measureColorLine(11) >> 1) - 4, MainCanvas.dragY - 50 - 2, font.measureColorLine(11) + 6 + 3, 20, 20, 20);
                           screenGraphics.setColor(12585992);
                           screenGraphics.fillRoundRect((MainCanvas.width >> 1) - (font.measureColorLine(11) >> 1) - 3 + 1, MainCanvas.dragY - 50 - 2 + 1, font.measureColorLine(11) + 4 + 2, 19, 20, 20);
                           font.drawColorLine(11, (MainCanvas.width >> 1) - (font.measureLine(11) >> 1), MainCanvas.dragY - 50);
                        }
                     }
                  }
               } else if(subState == 2) {
                  // Entering the map switches music from track 0 to track 3 while sound is on, and
                  // the back handlers switch it back. Because the track is checked first, the
                  // reload happens once.
                  if(ui.soundState == 1 && MainCanvas.musicTrack == 0) {
                     MainCanvas.music.release();
                     MainCanvas.musicTrack = 3;
                     MainCanvas.music.load();
                     MainCanvas.music.start();
                     ui.soundState = 1;
                  }

                  ui.drawMap();
               } else if(subState == 3) {
                  // The dialog box is centred vertically: its top is height/2 - (dialogRows*17 >>
                  // 1) - 15 and its height is dialogRows*17 + 30. With height 320 and 3 rows, 51
                  // >> 1 = 25, so the top is 120, the height 81 and the lower tile strip at y 200.
                  // The clip confines the panel to the box and is reset to the full screen
                  // afterwards.
                  screenGraphics.setClip(0, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, MainCanvas.width, this.dialogRows * 17 + 30);
                  GameScreen.drawPanel(ui.barCenter, ui.barLeft, ui.barRight, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 10);
                  screenGraphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);

                  // width/41 + 1 tiles of 41 pixels span the full width along the top and bottom
                  // edges of the box.
                  for(int i = 0; i < MainCanvas.width / 41 + 1; ++i) {
                     screenGraphics.drawImage(ui.tileBar, i * 41, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 0);
                     screenGraphics.drawImage(ui.tileBar, i * 41, (MainCanvas.height >> 1) + (this.dialogRows * 17 >> 1) + 15, 0);
                  }

                  // Text 27 is wrapped from x 20, starting 11 pixels below the box top.
                  font.drawWrapped(27, 20, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 4);
               } else if(subState == 4) {
                  drawTitle();
               } else if(subState == 5) {
                  if(ui.soundState == 1 && MainCanvas.musicTrack == 0) {
                     MainCanvas.music.release();
                     MainCanvas.musicTrack = 3;
                     MainCanvas.music.load();
                     MainCanvas.music.start();
                     ui.soundState = 1;
                  }

                  ui.drawMap();
                  // On level 5 the box is 10 pixels taller, the lower strip 10 pixels lower and
                  // the text 5 pixels higher.
                  if(PlayScreen.level == 5) {
                     screenGraphics.setClip(0, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, MainCanvas.width, this.dialogRows * 17 + 40);
                  } else {
                     screenGraphics.setClip(0, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, MainCanvas.width, this.dialogRows * 17 + 30);
                  }

                  GameScreen.drawPanel(ui.barCenter, ui.barLeft, ui.barRight, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 10);
                  screenGraphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);

                  for(int i = 0; i < MainCanvas.width / 41 + 1; ++i) {
                     screenGraphics.drawImage(ui.tileBar, i * 41, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 0);
                     if(PlayScreen.level == 5) {
                        screenGraphics.drawImage(ui.tileBar, i * 41, (MainCanvas.height >> 1) + (this.dialogRows * 17 >> 1) + 15 + 10, 0);
                     } else {
                        screenGraphics.drawImage(ui.tileBar, i * 41, (MainCanvas.height >> 1) + (this.dialogRows * 17 >> 1) + 15, 0);
                     }
                  }

                  if(PlayScreen.level == 5) {
                     // Text id 62 + mapLevel picks the text for the current map level.
                     font.drawWrapped(62 + ui.mapLevel, 20, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 4 - 5);
                  } else {
                     font.drawWrapped(62 + ui.mapLevel, 20, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 4);
                  }
               }
            } else if(this.levelSelectState == 0) {
               GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (MainCanvas.height >> 1) - 17 - 16, 2);
               if(this.selectedItem == 0) {
                  ui.drawSelectionBar((MainCanvas.height >> 1) - 16 - 6 - 12);
                  font.drawColorLine(44, (MainCanvas.width >> 1) - (font.measureLine(44) >> 1), (MainCanvas.height >> 1) - 16 - 6);
                  font.drawLine(11, (MainCanvas.width >> 1) - (font.measureLine(11) >> 1), (MainCanvas.height >> 1) + 27 - 16);
               } else {
                  font.drawLine(44, (MainCanvas.width >> 1) - (font.measureLine(44) >> 1), (MainCanvas.height >> 1) - 16 - 6);
                  ui.drawSelectionBar((MainCanvas.height >> 1) + 27 - 16 - 12);
                  font.drawColorLine(11, (MainCanvas.width >> 1) - (font.measureLine(11) >> 1), (MainCanvas.height >> 1) + 27 - 16);
               }

               if(ui.touchActive && MainCanvas.hoverTarget == 0) {
                  if(MainCanvas.dragY < (MainCanvas.height >> 1) - 16 - 6 - 12 - 10 && MainCanvas.dragDirection == 1) {
                     this.repeatCounter += 10;
                     if(this.repeatCounter > 50) {
                        --this.selectedItem;
                        if(this.selectedItem < 0) {
                           this.selectedItem = 1;
                        }

                        this.repeatCounter = 0;
                     }
                  }

                  if(MainCanvas.dragY > (MainCanvas.height >> 1) + 27 - 16 - 12 + 10 && MainCanvas.dragDirection == 2) {
                     this.repeatCounter += 10;
                     if(this.repeatCounter > 50) {
                        ++this.selectedItem;
                        if(this.selectedItem > 1) {
                           this.selectedItem = 0;
                        }

                        this.repeatCounter = 0;
                     }
                  }
               }
            } else if(this.levelSelectState == 1) {
               if(ui.soundState == 1 && MainCanvas.musicTrack == 0) {
                  MainCanvas.music.release();
                  MainCanvas.musicTrack = 3;
                  MainCanvas.music.load();
                  MainCanvas.music.start();
                  ui.soundState = 1;
               }

               ui.drawMap();
               // Arrow icons: at mapLevel 5 only the left one, at 0 only the right one, otherwise
               // both. This matches the 0 to 5 limits the arrows enforce.
               if(ui.mapLevel == 5) {
                  screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (MainCanvas.width >> 1) - 4 - 24, MainCanvas.height - 18, 0);
               } else if(ui.mapLevel == 0) {
                  screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12, MainCanvas.height - 18, 0);
               } else if(ui.mapLevel != 0 || ui.mapLevel != 5) {
                  screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (MainCanvas.width >> 1) - 4 - 24, MainCanvas.height - 18, 0);
                  screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12, MainCanvas.height - 18, 0);
               }
            } else if(this.levelSelectState == 2) {
               // The same text-27 dialog box as story subState 3.
               screenGraphics.setClip(0, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, MainCanvas.width, this.dialogRows * 17 + 30);
               GameScreen.drawPanel(ui.barCenter, ui.barLeft, ui.barRight, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 10);
               screenGraphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);

               for(int i = 0; i < MainCanvas.width / 41 + 1; ++i) {
                  screenGraphics.drawImage(ui.tileBar, i * 41, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 0);
                  screenGraphics.drawImage(ui.tileBar, i * 41, (MainCanvas.height >> 1) + (this.dialogRows * 17 >> 1) + 15, 0);
               }

               font.drawWrapped(27, 20, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 4);
            } else if(this.levelSelectState == 3) {
               // The map with the dialog for the selected level; unlike subState 5, level 5 gets
               // no adjustment here.
               if(ui.soundState == 1 && MainCanvas.musicTrack == 0) {
                  MainCanvas.music.release();
                  MainCanvas.musicTrack = 3;
                  MainCanvas.music.load();
                  MainCanvas.music.start();
                  ui.soundState = 1;
               }

               ui.drawMap();
               screenGraphics.setClip(0, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, MainCanvas.width, this.dialogRows * 17 + 30);
               GameScreen.drawPanel(ui.barCenter, ui.barLeft, ui.barRight, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 10);
               screenGraphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);

               for(int i = 0; i < MainCanvas.width / 41 + 1; ++i) {
                  screenGraphics.drawImage(ui.tileBar, i * 41, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 0);
                  screenGraphics.drawImage(ui.tileBar, i * 41, (MainCanvas.height >> 1) + (this.dialogRows * 17 >> 1) + 15, 0);
               }

               font.drawWrapped(62 + ui.mapLevel, 20, (MainCanvas.height >> 1) - (this.dialogRows * 17 >> 1) - 4);
            }
            break;
         case 1:
            ui.drawSelectionBar(0);
            font.drawColorLine(1, (MainCanvas.width >> 1) - (font.measureColorLine(1) >> 1), 9);
            GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (MainCanvas.height >> 1) - 17, 2);
            if(this.selectedItem == 0) {
               ui.drawSelectionBar((MainCanvas.height >> 1) - 6 - 12);
               font.drawColorLine(6, (MainCanvas.width >> 1) - font.measureColorLine(6), (MainCanvas.height >> 1) - 6);
               font.drawLine(13, (MainCanvas.width >> 1) - font.measureLine(13) + (font.measureLine(6) >> 2), (MainCanvas.height >> 1) + 27);
               if(this.soundMode == 1) {
                  font.drawColorLine(7, (MainCanvas.width >> 1) + (font.measureColorLine(6) >> 1), (MainCanvas.height >> 1) - 6);
               } else if(this.soundMode == 2) {
                  font.drawColorLine(8, (MainCanvas.width >> 1) + (font.measureColorLine(6) >> 1), (MainCanvas.height >> 1) - 6);
               }

               if(this.vibrateMode == 1) {
                  font.drawLine(7, (MainCanvas.width >> 1) + (font.measureLine(6) >> 1), (MainCanvas.height >> 1) + 27);
               } else if(this.vibrateMode == 2) {
                  font.drawLine(8, (MainCanvas.width >> 1) + (font.measureLine(6) >> 1), (MainCanvas.height >> 1) + 27);
               }
            } else {
               font.drawLine(6, (MainCanvas.width >> 1) - font.measureLine(6), (MainCanvas.height >> 1) - 6);
               ui.drawSelectionBar((MainCanvas.height >> 1) + 27 - 12);
               font.drawColorLine(13, (MainCanvas.width >> 1) - font.measureColorLine(13) + (font.measureLine(6) >> 2), (MainCanvas.height >> 1) + 27);
               if(this.vibrateMode == 1) {
                  font.drawColorLine(7, (MainCanvas.width >> 1) + (font.measureColorLine(6) >> 1), (MainCanvas.height >> 1) + 27);
               } else if(this.vibrateMode == 2) {
                  font.drawColorLine(8, (MainCanvas.width >> 1) + (font.measureColorLine(6) >> 1), (MainCanvas.height >> 1) + 27);
               }

               if(this.soundMode == 1) {
                  font.drawLine(7, (MainCanvas.width >> 1) + (font.measureLine(6) >> 1), (MainCanvas.height >> 1) - 6);
               } else if(this.soundMode == 2) {
                  font.drawLine(8, (MainCanvas.width >> 1) + (font.measureLine(6) >> 1), (MainCanvas.height >> 1) - 6);
               }
            }

            // Here a held drag past either row steps the highlight on every painted frame, without
            // repeatCounter.
            if(ui.touchActive && MainCanvas.hoverTarget == 0) {
               if(MainCanvas.dragY < (MainCanvas.height >> 1) - 17 - 10 && MainCanvas.dragDirection == 1) {
                  --this.selectedItem;
                  if(this.selectedItem < 0) {
                     this.selectedItem = 1;
                  }
               }

               if(MainCanvas.dragY > (MainCanvas.height >> 1) + 27 - 12 + 10 && MainCanvas.dragDirection == 2) {
                  ++this.selectedItem;
                  if(this.selectedItem > 1) {
                     this.selectedItem = 0;
                  }
               }
            }
            break;
         case 2:
            ui.drawSelectionBar(2);
            font.drawColorLine(2, (MainCanvas.width >> 1) - (font.measureColorLine(2) >> 1), 12);
            if(!selectionMade) {
               GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (MainCanvas.height >> 1) - 17 - 16, 3);
               if(this.rowIndex == 0) {
                  ui.drawSelectionBar((MainCanvas.height >> 1) - 16 - 6 - 12);
                  font.drawColorLine(22, (MainCanvas.width >> 1) - (font.measureLine(22) >> 1) - 4, (MainCanvas.height >> 1) - 16 - 6);
                  font.drawLine(23, (MainCanvas.width >> 1) - (font.measureLine(23) >> 1), (MainCanvas.height >> 1) + 27 - 16);
                  font.drawLine(52, (MainCanvas.width >> 1) - (font.measureLine(52) >> 1), (MainCanvas.height >> 1) + 27 - 16 + 32);
               } else if(this.rowIndex == 1) {
                  font.drawLine(22, (MainCanvas.width >> 1) - (font.measureLine(22) >> 1), (MainCanvas.height >> 1) - 16 - 6);
                  ui.drawSelectionBar((MainCanvas.height >> 1) + 27 - 16 - 12);
                  font.drawColorLine(23, (MainCanvas.width >> 1) - (font.measureLine(23) >> 1) - 4, (MainCanvas.height >> 1) + 27 - 16);
                  font.drawLine(52, (MainCanvas.width >> 1) - (font.measureLine(52) >> 1), (MainCanvas.height >> 1) + 27 - 16 + 32);
               } else if(this.rowIndex == 2) {
                  font.drawLine(22, (MainCanvas.width >> 1) - (font.measureLine(22) >> 1), (MainCanvas.height >> 1) - 16 - 6);
                  font.drawLine(23, (MainCanvas.width >> 1) - (font.measureLine(23) >> 1), (MainCanvas.height >> 1) + 27 - 16);
                  ui.drawSelectionBar((MainCanvas.height >> 1) + 27 - 16 + 32 - 12);
                  font.drawColorLine(52, (MainCanvas.width >> 1) - (font.measureLine(52) >> 1) - 4, (MainCanvas.height >> 1) + 27 - 16 + 32);
               }

               // Drags above height/2 - 43 or below height/2 + 73 step the row on every painted
               // frame, wrapping over 0 to 2.
               if(ui.touchActive && MainCanvas.hoverTarget == 0) {
                  if(MainCanvas.dragY < (MainCanvas.height >> 1) - 17 - 26 && MainCanvas.dragDirection == 1) {
                     --this.rowIndex;
                     if(this.rowIndex < 0) {
                        this.rowIndex = 2;
                     }
                  }

                  if(MainCanvas.dragY > (MainCanvas.height >> 1) - 17 - 16 + 32 + 32 + 32 + 10 && MainCanvas.dragDirection == 2) {
                     ++this.rowIndex;
                     if(this.rowIndex > 2) {
                        this.rowIndex = 0;
                     }
                  }
               }
            } else {
               // An open row is shown in a 90-pixel frame whose top is 45 pixels above the screen
               // middle.
               ui.drawFrame(ui.transImage, (MainCanvas.height >> 1) - 45, 90);
               // Row 1 shows three images with wrapped texts 21, 50 and 51 beside them, spaced 31
               // and 61 pixels apart. It has no pages, so no page arrows or counter are drawn for
               // it.
               if(this.rowIndex == 1) {
                  screenGraphics.drawImage(ui.helpImage1, 10, (MainCanvas.height >> 1) - 45 + 6, 0);
                  font.drawWrapped(21, 35, (MainCanvas.height >> 1) - 45 + 6 + 2);
                  screenGraphics.drawImage(ui.helpImage2, 10, (MainCanvas.height >> 1) - 45 + 6 + 31, 0);
                  font.drawWrapped(50, 35, (MainCanvas.height >> 1) - 45 + 6 + 31 + 2);
                  screenGraphics.drawImage(ui.helpImage3, 10, (MainCanvas.height >> 1) - 45 + 6 + 61, 0);
                  font.drawWrapped(51, 35, (MainCanvas.height >> 1) - 45 + 6 + 61 + 2);
               } else {
                  // Rows 0 and 2 show paged text 47 + rowIndex. drawColumns receives the start x,
                  // the top and bottom y of a 68-pixel band, the first line sliderValue and
                  // width/2 - 30, and its result goes to sliderDone. On screens wider than 200 the
                  // text starts at width/2 - 128, otherwise at x 18.
                  if(MainCanvas.width > 200) {
                     this.sliderDone = font.drawColumns(47 + this.rowIndex, (MainCanvas.width >> 1) - 88 - 40, (MainCanvas.height >> 1) - 45 + 6, (MainCanvas.height >> 1) - 45 + 6 + 68, this.sliderValue, (MainCanvas.width >> 1) - 30);
                     this.lineCount = font.countLines(47 + this.rowIndex, (MainCanvas.width >> 1) - 88 - 40, (MainCanvas.height >> 1) - 45 + 6);
                  } else {
                     this.sliderDone = font.drawColumns(47 + this.rowIndex, 18, (MainCanvas.height >> 1) - 45 + 6, (MainCanvas.height >> 1) - 45 + 6 + 68, this.sliderValue, (MainCanvas.width >> 1) - 30);
                     this.lineCount = font.countLines(47 + this.rowIndex, 18, (MainCanvas.height >> 1) - 45 + 6);
                  }

                  // On the first page only the forward arrow shows, once sliderDone is set only
                  // the back arrow, otherwise both.
                  if(this.sliderValue < 1) {
                     screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (MainCanvas.width >> 1) + (MainCanvas.width >> 4) + 22, (MainCanvas.height >> 1) + 45 + 6, 0);
                  } else if(this.sliderDone) {
                     screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (MainCanvas.width >> 1) - 4 - 34, (MainCanvas.height >> 1) + 45 + 6, 0);
                  } else {
                     screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (MainCanvas.width >> 1) - 4 - 34, (MainCanvas.height >> 1) + 45 + 6, 0);
                     screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (MainCanvas.width >> 1) + (MainCanvas.width >> 4) + 22, (MainCanvas.height >> 1) + 45 + 6, 0);
                  }

                  // pages of five lines: current page, separator, page count
                  font.drawNumber(1 + this.sliderValue / 5, MainCanvas.width >> 1, (MainCanvas.height >> 1) + 45 + 7);
                  font.drawColorLine(26, MainCanvas.width >> 1, (MainCanvas.height >> 1) + 45 + 7);
                  // For example, sliderValue 10 shows page 3, and lineCount 12 gives 12/5 + 1 = 3
                  // pages. A count that is an exact multiple of 5, such as 10, still adds one,
                  // giving 3.
                  font.drawNumber(this.lineCount / 5 + 1, (MainCanvas.width >> 1) + (MainCanvas.width >> 4) + 20, (MainCanvas.height >> 1) + 45 + 7);
               }
            }
            break;
         case 3:
            ui.drawSelectionBar(2);
            font.drawColorLine(3, (MainCanvas.width >> 1) - (font.measureColorLine(3) >> 1), 12);
            ui.drawFrame(ui.transImage, (MainCanvas.height >> 1) - 45, 90);
            if(MainCanvas.width > 200) {
               this.rowOffset = 7;
            } else {
               this.rowOffset = 0;
            }

            if(this.sliderValue == 1) {
               screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (MainCanvas.width >> 1) - 4 - 24, (MainCanvas.height >> 1) + 45 + 6, 0);
               font.drawLine(72, (MainCanvas.width >> 1) - (font.measureLine(72) >> 1), (MainCanvas.height >> 1) - 45 + 6 + 15);
               font.drawLine(73, (MainCanvas.width >> 1) - (font.measureLine(73) >> 1), (MainCanvas.height >> 1) - 45 + 6 + 15 + 17);
               font.drawLine(74, (MainCanvas.width >> 1) - (font.measureLine(74) >> 1), (MainCanvas.height >> 1) - 45 + 6 + 15 + 17 + 17);
            } else {
               screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12, (MainCanvas.height >> 1) + 45 + 6, 0);
               font.drawLine(68, (MainCanvas.width >> 1) - (font.measureLine(68) >> 1), this.rowOffset + ((MainCanvas.height >> 1) - 45 + 6));
               font.drawLine(69, (MainCanvas.width >> 1) - (font.measureLine(69) >> 1), this.rowOffset + ((MainCanvas.height >> 1) - 45 + 6) + 17);
               font.drawLine(70, (MainCanvas.width >> 1) - (font.measureLine(70) >> 1), this.rowOffset + ((MainCanvas.height >> 1) - 45 + 6) + 17 + 17);
               if(MainCanvas.width > 200) {
                  font.drawLine(71, (MainCanvas.width >> 1) - (font.measureLine(71) >> 1), this.rowOffset + ((MainCanvas.height >> 1) - 45 + 6) + 17 + 17 + 17);
               } else {
                  font.drawWrapped(71, 7, this.rowOffset + ((MainCanvas.height >> 1) - 45 + 6) + 17 + 17 + 17);
               }
            }

            font.drawNumber(1 + this.sliderValue, MainCanvas.width >> 1, (MainCanvas.height >> 1) + 45 + 7);
            font.drawColorLine(26, MainCanvas.width >> 1, (MainCanvas.height >> 1) + 45 + 7);
            font.drawNumber(2, (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 10, (MainCanvas.height >> 1) + 45 + 7);
            break;
         case 4:
            GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (MainCanvas.height >> 1) - 17, 1);
            font.drawColorLine(17, (MainCanvas.width >> 1) - (font.measureColorLine(17) >> 1), (MainCanvas.height >> 1) - 7);
         }

         // The select icon (18x18 from selectIcons at x 18) sits in the bottom-right corner and is
         // highlighted while the touch pointer lies in the 50x60 corner.
         if(subScreen == 0 || subScreen == 1 || subScreen == 4) {
            screenGraphics.drawRegion(ui.selectIcons, 18, 0, 18, 18, Sprite.TRANS_NONE, MainCanvas.width - 22, MainCanvas.height - 22, 0);
            if(ui.touchActive && MainCanvas.pointerX >= MainCanvas.width - 50 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height) {
               screenGraphics.drawImage(ui.highlightImage, MainCanvas.width - 38, MainCanvas.height - 38, 0);
            }
         }

         // Entry 2 shows the select icon only over the list. On an open paged row it instead
         // highlights the page arrow under the pointer when that direction is allowed.
         if(subScreen == 2) {
            if(!selectionMade) {
               screenGraphics.drawRegion(ui.selectIcons, 18, 0, 18, 18, Sprite.TRANS_NONE, MainCanvas.width - 22, MainCanvas.height - 22, 0);
               if(ui.touchActive && MainCanvas.pointerX >= MainCanvas.width - 50 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height) {
                  screenGraphics.drawImage(ui.highlightImage, MainCanvas.width - 38, MainCanvas.height - 38, 0);
               }
            } else if(this.rowIndex != 1) {
               if(this.sliderValue >= 1 && MainCanvas.pointerX >= (MainCanvas.width >> 1) - 4 - 24 && MainCanvas.pointerX <= (MainCanvas.width >> 1) - 4 - 24 + 40 && MainCanvas.pointerY >= (MainCanvas.height >> 1) + 45 + 6 && MainCanvas.pointerY <= (MainCanvas.height >> 1) + 45 + 6 + 40) {
                  screenGraphics.drawImage(ui.highlightImage, (MainCanvas.width >> 1) - 4 - 34, (MainCanvas.height >> 1) + 45 + 6, 0);
               }

               if(!this.sliderDone && MainCanvas.pointerX >= (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12 && MainCanvas.pointerX <= (MainCanvas.width >> 1) + (MainCanvas.width >> 5) + 12 + 40 && MainCanvas.pointerY >= (MainCanvas.height >> 1) + 45 + 6 && MainCanvas.pointerY <= (MainCanvas.height >> 1) + 45 + 6 + 40) {
                  screenGraphics.drawImage(ui.highlightImage, (MainCanvas.width >> 1) + (MainCanvas.width >> 4) + 22, (MainCanvas.height >> 1) + 45 + 6, 0);
               }
            }
         }

         // The back icon sits at the bottom left and is hidden whenever subState is 4. Since the
         // carousel does not reset subState, this also applies in the other entries.
         if(subState != 4) {
            screenGraphics.drawRegion(ui.selectIcons, 36, 0, 18, 18, Sprite.TRANS_NONE, 2, MainCanvas.height - 22, 0);
            if(ui.touchActive && MainCanvas.pointerX >= 0 && MainCanvas.pointerX <= 50 && MainCanvas.pointerY >= MainCanvas.height - 52 && MainCanvas.pointerY <= MainCanvas.height) {
               screenGraphics.drawImage(ui.highlightImage, 0, MainCanvas.height - 38, 0);
            }
         }
      }

      // Frame rate readout drawn on top of every screen.
      screenGraphics.setColor(0);
      screenGraphics.drawString("FPS", 200, 0, 0);
      font.drawNumber(fps, 230, 23);
      // Leaving happens after the frame is drawn: release() drops this screen's images and the
      // director before MainCanvas switches to screen 2.
      if(this.startRequested) {
         this.release();
         MainCanvas.setScreen(2);
      }

   }

   /**
    * Raw key codes are not used here; input comes from the MainCanvas fields read in update().
    */
   public final void onKey(int keyCode) {
   }

   // camera placement for the level preview on tall screens
   private static void setLargeLayout() {
      // Works in two directions. In level select, mapLevel 0 to 5 sets PlayScreen.level to
      // mapLevel + 2 and the map view; otherwise PlayScreen.level 2 to 7 sets mapLevel to level -
      // 2 along with the pointer and view, and any other level changes nothing. For example,
      // mapLevel 4 gives level 6, view (370, -70) and pointer (61, -179). In level select,
      // mapLevel 0 to 3 keep the current map pointer.
      if(ui.levelSelect) {
         if(ui.mapLevel == 0) {
            ui.viewX = 100;
            ui.viewY = 0;
            PlayScreen.level = 2;
         } else if(ui.mapLevel == 1) {
            ui.viewX = 100;
            ui.viewY = 0;
            PlayScreen.level = 3;
         } else if(ui.mapLevel == 2) {
            ui.viewX = 300;
            ui.viewY = 0;
            PlayScreen.level = 4;
         } else if(ui.mapLevel == 3) {
            ui.viewX = 370;
            ui.viewY = 0;
            PlayScreen.level = 5;
         } else if(ui.mapLevel == 4) {
            ui.viewX = 370;
            ui.viewY = -70;
            ui.mapPointerX = 61;
            ui.mapPointerY = -179;
            PlayScreen.level = 6;
         } else if(ui.mapLevel == 5) {
            ui.viewX = 370;
            ui.viewY = -70;
            ui.mapPointerX = 85;
            ui.mapPointerY = -187;
            PlayScreen.level = 7;
         }
      } else if(PlayScreen.level == 2) {
         ui.mapLevel = 0;
         ui.mapPointerX = 0;
         ui.mapPointerY = 0;
         ui.viewX = 0;
         ui.viewY = 0;
      } else if(PlayScreen.level == 3) {
         ui.mapLevel = 1;
         ui.mapPointerX = 14;
         ui.mapPointerY = 1;
         ui.viewX = 100;
         ui.viewY = 0;
      } else if(PlayScreen.level == 4) {
         ui.mapLevel = 2;
         ui.mapPointerX = 98;
         ui.mapPointerY = -109;
         ui.viewX = 100;
         ui.viewY = 0;
      } else if(PlayScreen.level == 5) {
         ui.mapLevel = 3;
         ui.mapPointerX = -11;
         ui.mapPointerY = -134;
         ui.viewX = 300;
         ui.viewY = 0;
      } else if(PlayScreen.level == 6) {
         ui.mapLevel = 4;
         ui.mapPointerX = 76;
         ui.mapPointerY = -14;
         ui.viewX = 370;
         ui.viewY = 0;
      } else if(PlayScreen.level == 7) {
         ui.mapLevel = 5;
         ui.mapPointerX = 61;
         ui.mapPointerY = -179;
         ui.viewX = 370;
         ui.viewY = -70;
      }

   }

   // camera placement for the level preview on short screens
   private static void setSmallLayout() {
      // Same mapping as setLargeLayout but with smaller view offsets, and the view y is 0 in every
      // case. For example, level 4 gives mapLevel 2, pointer (2, -67) and view x 100.
      if(ui.levelSelect) {
         if(ui.mapLevel == 0) {
            ui.viewX = 50;
            ui.viewY = 0;
            PlayScreen.level = 2;
         } else if(ui.mapLevel == 1) {
            ui.viewX = 100;
            ui.viewY = 0;
            PlayScreen.level = 3;
         } else if(ui.mapLevel == 2) {
            ui.viewX = 160;
            ui.viewY = 0;
            PlayScreen.level = 4;
         } else if(ui.mapLevel == 3) {
            ui.viewX = 160;
            ui.viewY = 0;
            PlayScreen.level = 5;
         } else if(ui.mapLevel == 4) {
            ui.viewX = 160;
            ui.viewY = 0;
            ui.mapPointerX = 93;
            ui.mapPointerY = -103;
            PlayScreen.level = 6;
         } else if(ui.mapLevel == 5) {
            ui.viewX = 160;
            ui.viewY = 0;
            ui.mapPointerX = 102;
            ui.mapPointerY = -112;
            PlayScreen.level = 7;
         }
      } else if(PlayScreen.level == 2) {
         ui.mapLevel = 0;
         ui.mapPointerX = 0;
         ui.mapPointerY = 0;
         ui.viewX = 0;
         ui.viewY = 0;
      } else if(PlayScreen.level == 3) {
         ui.mapLevel = 1;
         ui.mapPointerX = 20;
         ui.mapPointerY = -7;
         ui.viewX = 50;
         ui.viewY = 0;
      } else if(PlayScreen.level == 4) {
         ui.mapLevel = 2;
         ui.mapPointerX = 2;
         ui.mapPointerY = -67;
         ui.viewX = 100;
         ui.viewY = 0;
      } else if(PlayScreen.level == 5) {
         ui.mapLevel = 3;
         ui.mapPointerX = 0;
         ui.mapPointerY = -67;
         ui.viewX = 160;
         ui.viewY = 0;
      } else if(PlayScreen.level == 6) {
         ui.mapLevel = 4;
         ui.mapPointerX = 87;
         ui.mapPointerY = -18;
         ui.viewX = 160;
         ui.viewY = 0;
      } else if(PlayScreen.level == 7) {
         ui.mapLevel = 5;
         ui.mapPointerX = 93;
         ui.mapPointerY = -103;
         ui.viewX = 160;
         ui.viewY = 0;
      }

   }

   /**
    * Confirms the current highlight, and does nothing in phase 0. Entry 0 advances its step
    * machine, entry 1 toggles a setting, entry 2 opens the highlighted row and entry 4 exits;
    * entry 3 has no confirm action.
    */
   private void handleSelect() {
      if(phase == 1) {
         if(subScreen == 0) {
            if(!ui.levelSelect) {
               // In subStates 0, 4 and 5, confirming starts play.
               if(subState != 0 && subState != 4 && subState != 5) {
                  if(subState == 1) {
                     if(this.selectedItem == 0) {
                        subState = 2;
                        // The map needs stage assets loaded with assetState 3; they are loaded
                        // only while ui.waterLayer is null.
                        if(ui.waterLayer == null) {
                           ui.assetState = 3;
                           ui.loadStageAssets();
                        }
                     } else {
                        subState = 3;
                        // Shift binds looser than minus, so the argument is (height/2 - n*17) >>
                        // 1, where n is the row count of text 27 at height/2 - 55. With height 320
                        // and n = 3 this is (160 - 51) >> 1 = 54, and dialogRows becomes the row
                        // count of text 27 with 54 as the third argument.
                        this.dialogRows = font.countWrappedLines(27, 20, (MainCanvas.height >> 1) - font.countWrappedLines(27, 20, (MainCanvas.height >> 1) - 55) * 17 >> 1);
                        ui.closeStep = 75;
                     }
                  } else if(subState == 2 && ui.animDone) {
                     subState = 5;
                     dialogOpen = true;
                     this.dialogRows = font.countWrappedLines(27, 20, (MainCanvas.height >> 1) - font.countWrappedLines(27, 20, (MainCanvas.height >> 1) - 55) * 17 >> 1);
                     ui.closeStep = 75;
                  } else if(subState == 3) {
                     subState = 4;
                     NodeCache.game.deleteSave();
                     ui.controlsShown = true;
                     ui.needsInit = false;
                     ui.cutsceneStarted = false;
                     PlayScreen.level = 1;
                     ui.scrollStarted = 0;
                     ui.mapLevel = 0;
                     if(MainCanvas.height > 220) {
                        setLargeLayout();
                     } else {
                        setSmallLayout();
                     }

                     ui.closeStep = 100;
                  }
               } else {
                  this.startRequested = true;
               }
            } else if(this.levelSelectState == 3) {
               this.startRequested = true;
               ui.controlsShown = false;
               ui.enteredMap = false;
               ui.needsInit = true;
               ui.cutsceneStarted = true;
               if(ui.portraits == null) {
                  ui.assetState = 1;
                  ui.loadStageAssets();
               }

               ui.reloadCommon = true;
            } else if(this.levelSelectState == 2) {
               subState = 0;
               ui.reloadCommon = false;
               PlayScreen.level = 1;
               ui.levelSelect = false;
               ui.gameCompleted = 0;
               NodeCache.game.deleteSave();
               if(ui.portraits == null) {
                  ui.assetState = 1;
                  ui.loadStageAssets();
               }

               ui.mapPointerX = 0;
               ui.mapPointerY = 0;
               ui.viewX = 0;
               ui.viewY = 0;
               ui.scrollStarted = 0;
               ui.controlsShown = true;
               ui.needsInit = false;
               ui.cutsceneStarted = false;
               PlayScreen.level = 1;
               ui.mapLevel = 0;
               if(MainCanvas.height > 220) {
                  setLargeLayout();
               } else {
                  setSmallLayout();
               }

               ui.closeStep = 100;
            } else if(this.levelSelectState == 1) {
               this.levelSelectState = 3;
               this.dialogRows = font.countWrappedLines(62 + ui.mapLevel, 20, (MainCanvas.height >> 1) - font.countWrappedLines(27, 20, (MainCanvas.height >> 1) - 55) * 17 >> 1);
            } else if(this.levelSelectState == 0) {
               // Row 0 opens the level map, and row 1 opens the text dialog.
               if(this.selectedItem == 0) {
                  this.levelSelectState = 1;
                  if(ui.waterLayer == null) {
                     ui.assetState = 3;
                     ui.loadStageAssets();
                  }
               } else {
                  this.levelSelectState = 2;
                  this.dialogRows = font.countWrappedLines(27, 20, (MainCanvas.height >> 1) - font.countWrappedLines(27, 20, (MainCanvas.height >> 1) - 55) * 17 >> 1);
               }
            }
         }

         // Entry 1 toggles the highlighted setting by the same rules as the tap handler.
         if(subScreen == 1) {
            if(this.selectedItem == 0) {
               if(this.soundMode == 1) {
                  this.soundMode = 2;
                  if(MainCanvas.soundOn) {
                     MainCanvas.music.release();
                     MainCanvas.soundOn = false;
                     ui.soundState = 2;
                  }
               } else {
                  this.soundMode = 1;
                  if(!MainCanvas.soundOn) {
                     MainCanvas.soundOn = true;
                     MainCanvas.music.load();
                     MainCanvas.music.start();
                     ui.soundState = 1;
                  }
               }
            } else if(this.vibrateMode == 2) {
               if(!MainMIDlet.vibrationOn) {
                  this.vibrateMode = 1;
                  MainMIDlet.vibrationOn = true;
                  MainMIDlet.vibrate();
                  ui.vibrationState = 1;
               }
            } else if(MainMIDlet.vibrationOn) {
               this.vibrateMode = 2;
               MainMIDlet.vibrationOn = false;
               ui.vibrationState = 2;
            }
         } else if(subScreen == 4) {
            // Entry 4 ends the application through MainCanvas.owner.
            this.confirmed = true;
            if(this.confirmed) {
               MainCanvas.owner.exitMIDlet();
            }
         } else if(subScreen == 2) {
            selectionMade = true;
         }

      }
   }

   public final void init() {
   }

   /**
    * Drops the menu images and the director's models, resets the cutscene clock and stage, and
    * nulls director so the next MenuScreen builds a new one. NodeCache nodes 3 and 4 are removed
    * before System.gc() is requested.
    */
   public final void release() {
      this.panelImage = null;
      this.buttonImage = null;
      this.tileImage = null;
      director.rightModel = null;
      director.camera = null;
      director.leftModel = null;
      director.groundModel = null;
      director.alexiaModel = null;
      director.skyModel = null;
      director.wallModel = null;
      CutsceneDirector.globalTime = 0;
      director.stage = 0;
      director.treeModels = null;
      director = null;
      NodeCache.removeNode(3);
      NodeCache.removeNode(4);
      System.gc();
   }

   public final void buildLevel() {
   }

   private static void drawTitle() {
      if(MainCanvas.height > 250) {
         ui.drawScrollPanel(61, (MainCanvas.height >> 2) + (MainCanvas.height >> 4), 100, 1, 1);
      } else {
         ui.drawScrollPanel(61, (MainCanvas.height >> 2) + (MainCanvas.height >> 4), 82, 1, 1);
      }

      ui.drawSelectionBar(0);
      font.drawColorLine(55, (MainCanvas.width >> 1) - (font.measureLine(55) >> 1), 12);
      font.drawNumber(1, (MainCanvas.width >> 1) + (font.measureLine(55) >> 1) + 15, 12);
   }
}
