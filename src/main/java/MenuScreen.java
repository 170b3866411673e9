import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen extends GameState {

   private Image panelImage = null;
   private Image buttonImage = null;
   private Image tileImage = null;
   public static int subScreen = 0;
   // 0 = entry carousel at the bottom of the screen, 1 = inside the selected entry
   public static int phase = 0;
   private int slideOffset = 0;
   private int slideDirection = 0;
   private boolean entered = false;
   private boolean startRequested = false;
   private int dialogRows;
   public static boolean dialogOpen = false;
   private boolean sliderDone = false;
   private int selectedItem = 0;
   private int soundMode = 0;
   private int vibrateMode = 0;
   private boolean confirmed = false;
   private int sliderValue = 0;
   public static int subState = 0;
   private int levelSelectState = 0;
   private int lineCount = 0;
   private int rowOffset = 0;
   private int rowIndex = 0;
   private int repeatCounter = 0;
   public static boolean selectionMade = false;

   public MenuScreen() {
      background.setColor(7255295);
      try {
         panelImage = Image.createImage("/menu1.png");
         buttonImage = Image.createImage("/menu2.png");
         tileImage = Image.createImage("/menu3.png");
      } catch (Exception e) {
         System.out.println(new StringBuffer("Error: ").append(e).toString());
      }

      camera.setPerspective(60.0F, 1.0F, 100000.0F);
      camera.reset();
      if(Display2.soundOn) {
         this.soundMode = 1;
         ui.soundState = 1;
      } else {
         this.soundMode = 2;
      }

      this.vibrateMode = MainMIDlet.vibrationOn ? 1 : 2;

      if(Display2.soundOn) {
         Display2.music.start();
      }

      if(ui.soundState == 1 && !Display2.soundOn) {
         Display2.soundOn = true;
         Display2.musicTrack = 0;
         Display2.music.load();
         Display2.music.start();
         ui.soundState = 1;
      }

      if(director == null) {
         director = new CutsceneDirector();
         director.setUpScene(0);
      }

      NodeCache.game = new SaveManager();
      Display2.activeScreen = 1;
      currentTime = System.currentTimeMillis();
   }

   public final void update() {
      if(phase == 0) {
         if(Display2.dragX > (Display2.width >> 1) - 62 && Display2.dragX < (Display2.width >> 1) + 62 && Display2.dragY > Display2.height - 60 && Display2.dragY < Display2.height && Display2.hoverTarget == 0) {
            Display2.hoverTarget = 3;
         }

         if(Display2.pointerX >= (Display2.width >> 1) - 40 && Display2.pointerX <= (Display2.width >> 1) + 40 && Display2.pointerY >= Display2.height - 60 && Display2.pointerY <= Display2.height && Display2.centerReleased) {
            if(phase == 0) {
               phase = 1;
               if(Display2.hoverTarget > 0) {
                  Display2.hoverTarget = 0;
               }

               if(subScreen == 0) {
                  NodeCache.game.load();
                  if(ui.gameCompleted == 1) {
                     ui.levelSelect = true;
                  }

                  if(!ui.levelSelect) {
                     if(!this.entered) {
                        this.entered = true;
                        ui.reloadCommon = true;
                        if(GameScreen2.level > 1) {
                           subState = 1;
                           if(Display2.height > 220) {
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

                     Display2.pointerX = -1;
                     Display2.pointerY = -1;
                  } else {
                     this.entered = true;
                     if(GameScreen2.level == 1) {
                        GameScreen2.level = 2;
                     }

                     if(Display2.height > 220) {
                        setLargeLayout();
                     } else {
                        setSmallLayout();
                     }

                     Display2.pointerX = -1;
                     Display2.pointerY = -1;
                  }
               }

               Display2.pointerX = -1;
               Display2.pointerY = -1;
            }

            if(subState == 0 && ui.scrollStarted != 0) {
               ui.closeStep = 100;
               ui.scrollStarted = 0;
               Display2.pointerX = -1;
               Display2.pointerY = -1;
            }

            Display2.pointerX = -1;
            Display2.pointerY = -1;
            Display2.centerReleased = false;
            if(Display2.hoverTarget > 0) {
               Display2.hoverTarget = 0;
            }
         }

         if(Display2.pointerX >= 0 && Display2.pointerX <= (Display2.width >> 1) - 40 && Display2.pointerY >= Display2.height - 60 && Display2.pointerY <= Display2.height) {
            this.slideDirection = 1;
            Display2.pointerX = -1;
            Display2.pointerY = -1;
         }

         if(Display2.pointerX >= (Display2.width >> 1) + 50 && Display2.pointerX <= Display2.width && Display2.pointerY >= Display2.height - 60 && Display2.pointerY <= Display2.height) {
            this.slideDirection = 2;
            Display2.pointerX = -1;
            Display2.pointerY = -1;
         }
      } else if(phase == 1) {
         if(Display2.dragX > 0 && Display2.dragX < 50 && Display2.dragY > Display2.height - 52 && Display2.dragY < Display2.height && Display2.hoverTarget == 0) {
            Display2.hoverTarget = 1;
         }

         if(Display2.dragX > Display2.width - 50 && Display2.dragX < Display2.width && Display2.dragY > Display2.height - 52 && Display2.dragY < Display2.height && Display2.hoverTarget == 0) {
            Display2.hoverTarget = 2;
         }

         if(Display2.dragX > Display2.width >> 2 && Display2.dragX < Display2.width - (Display2.width >> 2) && Display2.dragY > 0 && Display2.dragY < 60 && Display2.hoverTarget == 0) {
            Display2.hoverTarget = 4;
         }

         if(subScreen == 4) {
            if(Display2.dragX > (Display2.width >> 1) - (font.measureColorLine(17) >> 1) + 10 && Display2.dragX < (Display2.width >> 1) + (font.measureColorLine(17) >> 1) + 10 && Display2.dragY > (Display2.height >> 1) - 22 && Display2.dragY < (Display2.height >> 1) - 22 + 45 && Display2.hoverTarget == 0) {
               Display2.hoverTarget = 3;
            }

         }

         if(Display2.pointerX >= Display2.width - 50 && Display2.pointerX <= Display2.width && Display2.pointerY >= Display2.height - 52 && Display2.pointerY <= Display2.height && Display2.rightReleased) {
            this.handleSelect();
            if(Display2.hoverTarget > 0) {
               Display2.hoverTarget = 0;
            }

            Display2.pointerX = -1;
            Display2.pointerY = -1;
            Display2.rightReleased = false;
         }

         if(Display2.pointerX >= 0 && Display2.pointerX <= 50 && Display2.pointerY >= Display2.height - 52 && Display2.pointerY <= Display2.height && Display2.leftReleased) {
            if(subScreen == 0) {
               if(!ui.levelSelect) {
                  if(subState == 0 || subState == 1) {
                     phase = 0;
                     this.entered = false;
                  } else if(subState == 2) {
                     if(ui.soundState == 1 && Display2.musicTrack == 3) {
                        Display2.music.release();
                        Display2.musicTrack = 0;
                        Display2.music.load();
                        Display2.music.start();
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
                  if(ui.soundState == 1 && Display2.musicTrack == 3) {
                     Display2.music.release();
                     Display2.musicTrack = 0;
                     Display2.music.load();
                     Display2.music.start();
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

            if(Display2.hoverTarget > 0) {
               Display2.hoverTarget = 0;
            }

            Display2.pointerX = -1;
            Display2.pointerY = -1;
            Display2.leftReleased = false;
         }

         if(subScreen == 0) {
            if(Display2.pointerX >= (Display2.width >> 1) - 4 - 24 && Display2.pointerX <= (Display2.width >> 1) - 4 - 24 + 40 && Display2.pointerY >= Display2.height - 40 && Display2.pointerY <= Display2.height) {
               if(subScreen == 0 && ui.levelSelect && this.levelSelectState == 1) {
                  if(ui.mapLevel > 0) {
                     --ui.mapLevel;
                  }

                  if(Display2.height > 220) {
                     setLargeLayout();
                  } else {
                     setSmallLayout();
                  }
               }

               Display2.pointerX = -1;
               Display2.pointerY = -1;
            }

            if(Display2.pointerX >= (Display2.width >> 1) + (Display2.width >> 5) + 12 && Display2.pointerX <= (Display2.width >> 1) + (Display2.width >> 5) + 12 + 40 && Display2.pointerY >= Display2.height - 40 && Display2.pointerY <= Display2.height) {
               if(subScreen == 0 && ui.levelSelect && this.levelSelectState == 1) {
                  if(ui.mapLevel < 5) {
                     ++ui.mapLevel;
                  }

                  if(Display2.height > 220) {
                     setLargeLayout();
                  } else {
                     setSmallLayout();
                  }
               }

               Display2.pointerX = -1;
               Display2.pointerY = -1;
            }

            if(subState == 1) {
               if(Display2.pointerX >= Display2.width >> 2 && Display2.pointerX <= Display2.width - (Display2.width >> 2) && Display2.pointerY >= (Display2.height >> 1) - 16 - 6 && Display2.pointerY <= (Display2.height >> 1) - 16 - 6 + 20) {
                  if(this.selectedItem == 0) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 0;
                     if(Display2.hoverTarget == 0) {
                        Display2.hoverTarget = 3;
                     }
                  }

                  Display2.pointerX = -1;
                  Display2.pointerY = -1;
               }

               if(Display2.pointerX >= Display2.width >> 2 && Display2.pointerX <= Display2.width - (Display2.width >> 2) && Display2.pointerY >= (Display2.height >> 1) + 27 - 16 && Display2.pointerY <= (Display2.height >> 1) + 27 - 16 + 20) {
                  if(this.selectedItem == 1) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 1;
                     if(Display2.hoverTarget == 0) {
                        Display2.hoverTarget = 3;
                     }
                  }

                  Display2.pointerX = -1;
                  Display2.pointerY = -1;
               }
            }

            if(ui.levelSelect && this.levelSelectState == 0) {
               if(Display2.pointerX >= Display2.width >> 2 && Display2.pointerX <= Display2.width - (Display2.width >> 2) && Display2.pointerY >= (Display2.height >> 1) - 16 - 6 && Display2.pointerY <= (Display2.height >> 1) - 16 - 6 + 20) {
                  if(this.selectedItem == 0) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 0;
                     if(Display2.hoverTarget == 0) {
                        Display2.hoverTarget = 3;
                     }
                  }

                  Display2.pointerX = -1;
                  Display2.pointerY = -1;
               }

               if(Display2.pointerX >= Display2.width >> 2 && Display2.pointerX <= Display2.width - (Display2.width >> 2) && Display2.pointerY >= (Display2.height >> 1) + 27 - 16 && Display2.pointerY <= (Display2.height >> 1) + 27 - 16 + 20) {
                  if(this.selectedItem == 1) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 1;
                     if(Display2.hoverTarget == 0) {
                        Display2.hoverTarget = 3;
                     }
                  }

                  Display2.pointerX = -1;
                  Display2.pointerY = -1;
               }
            }
         } else if(subScreen == 2 || subScreen == 3) {
            if(subScreen == 2 && !selectionMade) {
               for(int i = 0; i < 3; ++i) {
                  if(Display2.pointerX >= Display2.width >> 2 && Display2.pointerX <= Display2.width - (Display2.width >> 2) && Display2.pointerY >= (Display2.height >> 1) - 17 - 16 && Display2.pointerY <= (Display2.height >> 1) - 17 - 16 + 36 + i * 36) {
                     if(this.rowIndex != i) {
                        this.rowIndex = i;
                        if(Display2.hoverTarget == 0) {
                           Display2.hoverTarget = 3;
                        }
                     }

                     selectionMade = true;
                     Display2.pointerX = -1;
                     Display2.pointerY = -1;
                  }
               }
            }

            if(Display2.pointerX >= (Display2.width >> 1) - 4 - 24 && Display2.pointerX <= (Display2.width >> 1) - 4 - 24 + 40 && Display2.pointerY >= (Display2.height >> 1) + 45 + 6 && Display2.pointerY <= (Display2.height >> 1) + 45 + 6 + 40) {
               if(subScreen == 2 && this.sliderValue > 0 && selectionMade && this.sliderValue > 0) {
                  this.sliderValue -= 5;
               }

               if(subScreen == 3 && this.sliderValue > 0) {
                  --this.sliderValue;
               }

               Display2.pointerX = -1;
               Display2.pointerY = -1;
            }

            if(Display2.pointerX >= (Display2.width >> 1) + (Display2.width >> 5) + 12 && Display2.pointerX <= (Display2.width >> 1) + (Display2.width >> 5) + 12 + 40 && Display2.pointerY >= (Display2.height >> 1) + 45 + 6 && Display2.pointerY <= (Display2.height >> 1) + 45 + 6 + 40) {
               if(subScreen == 2 && !this.sliderDone && selectionMade && !this.sliderDone) {
                  this.sliderValue += 5;
               }

               if(subScreen == 3 && this.sliderValue < 1) {
                  ++this.sliderValue;
               }

               Display2.pointerX = -1;
               Display2.pointerY = -1;
            }
         } else if(subScreen == 1) {
            if(Display2.pointerX >= (Display2.width >> 1) - font.measureColorLine(6) && Display2.pointerX <= Display2.width >> 1 && Display2.pointerY >= (Display2.height >> 1) - 17 && Display2.pointerY <= (Display2.height >> 1) - 17 + 32) {
               this.selectedItem = 0;
               if(this.selectedItem == 0) {
                  if(this.soundMode == 1) {
                     this.soundMode = 2;
                     if(Display2.soundOn) {
                        Display2.music.release();
                        Display2.soundOn = false;
                        ui.soundState = 2;
                     }
                  } else {
                     this.soundMode = 1;
                     if(!Display2.soundOn) {
                        Display2.soundOn = true;
                        Display2.music.load();
                        Display2.music.start();
                        ui.soundState = 1;
                     }
                  }
               }

               if(Display2.hoverTarget == 0) {
                  Display2.hoverTarget = 3;
               }

               Display2.pointerX = -1;
               Display2.pointerY = -1;
            }

            if(Display2.pointerX >= (Display2.width >> 1) - font.measureLine(13) + (font.measureLine(6) >> 2) && Display2.pointerX <= (Display2.width >> 1) - font.measureLine(13) + (font.measureLine(6) >> 2) + font.measureLine(13) && Display2.pointerY >= (Display2.height >> 1) - 17 + 32 && Display2.pointerY <= (Display2.height >> 1) - 17 + 32 + 32) {
               this.selectedItem = 1;
               if(this.selectedItem == 1) {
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

               if(Display2.hoverTarget == 0) {
                  Display2.hoverTarget = 3;
               }

               Display2.pointerX = -1;
               Display2.pointerY = -1;
            }
         }
      }

      if(!this.entered) {
         director.updateCutscene(1);
      }

      switch(Display2.pressedKeys) {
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

            if(subScreen == 2 && !selectionMade) {
               ++this.rowIndex;
               if(this.rowIndex > 2) {
                  this.rowIndex = 0;
               }
            }
         }
         break;
      case 4:
         if(phase == 0) {
            this.slideDirection = 1;
         }

         if(phase == 1) {
            if(subScreen == 0 && ui.levelSelect && this.levelSelectState == 1) {
               if(ui.mapLevel > 0) {
                  --ui.mapLevel;
               }

               if(Display2.height > 220) {
                  setLargeLayout();
               } else {
                  setSmallLayout();
               }
            }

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

               if(Display2.height > 220) {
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
                     if(GameScreen2.level > 1) {
                        subState = 1;
                        if(Display2.height > 220) {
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
                  if(GameScreen2.level == 1) {
                     GameScreen2.level = 2;
                  }

                  if(Display2.height > 220) {
                     setLargeLayout();
                  } else {
                     setSmallLayout();
                  }
               }
            }
            break;
         }

         if(subScreen == 2) {
            selectionMade = true;
         }

         if(subScreen == 1) {
            if(this.selectedItem == 0) {
               if(this.soundMode == 1) {
                  this.soundMode = 2;
                  if(Display2.soundOn) {
                     Display2.music.release();
                     Display2.soundOn = false;
                     ui.soundState = 2;
                  }
               } else {
                  this.soundMode = 1;
                  if(!Display2.soundOn) {
                     Display2.soundOn = true;
                     Display2.music.load();
                     Display2.music.start();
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
      case 32:
         if(subScreen == 0) {
            if(!ui.levelSelect) {
               if(subState == 0 || subState == 1) {
                  phase = 0;
                  this.entered = false;
               } else if(subState == 2) {
                  if(ui.soundState == 1 && Display2.musicTrack == 3) {
                     Display2.music.release();
                     Display2.musicTrack = 0;
                     Display2.music.load();
                     Display2.music.start();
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
               if(ui.soundState == 1 && Display2.musicTrack == 3) {
                  Display2.music.release();
                  Display2.musicTrack = 0;
                  Display2.music.load();
                  Display2.music.start();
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
      case 64:
         this.handleSelect();
      }

      Display2.pressedKeys = 0;
   }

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

   public final void onPaint() {
      if(phase == 0) {
         screenGraphics.drawImage(ui.transImage, (Display2.width >> 1) - 88, Display2.height - 30, 0);
         font.drawColorLine(subScreen, (Display2.width >> 1) - (font.measureColorLine(subScreen) >> 1) - 3, Display2.height - 23);
         screenGraphics.drawRegion(this.buttonImage, 0, 0, 42, 19, Sprite.TRANS_MIRROR, (Display2.width >> 1) - 42 - this.slideOffset, Display2.height - 19 - 6, 0);
         screenGraphics.drawImage(this.buttonImage, (Display2.width >> 1) + this.slideOffset, Display2.height - 19 - 6, 0);
         screenGraphics.drawRegion(this.panelImage, 0, 0, 79, 67, Sprite.TRANS_MIRROR, (Display2.width >> 1) - 79, Display2.height - 67, 0);
         screenGraphics.drawImage(this.panelImage, Display2.width >> 1, Display2.height - 67, 0);

         for(int i = 0; i < Display2.width / 12; ++i) {
            screenGraphics.drawImage(this.tileImage, (Display2.width >> 1) - 79 - 12 - i * 12, Display2.height - 36, 0);
            screenGraphics.drawImage(this.tileImage, (Display2.width >> 1) + 79 + i * 12, Display2.height - 36, 0);
         }

         // the buttons slide in, and slide out before switching to the neighbouring entry
         if(this.slideDirection == 0) {
            if(this.slideOffset < 35) {
               this.slideOffset += 20;
            }
         } else if(this.slideDirection == 1) {
            if(this.slideOffset > 0) {
               this.slideOffset -= 20;
            } else {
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
               ++subScreen;
               if(subScreen > 4) {
                  subScreen = 0;
               }

               this.slideDirection = 0;
            }
         }
      } else if(phase == 1) {
         switch(subScreen) {
         case 0:
            screenGraphics.setColor(3540229);
            screenGraphics.fillRect(0, 0, Display2.width, Display2.height);
            if(!ui.levelSelect) {
               if(subState == 0) {
                  drawTitle();
               } else if(subState == 1) {
                  GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (Display2.height >> 1) - 17 - 16, 2);
                  if(this.selectedItem == 0) {
                     ui.drawSelectionBar((Display2.height >> 1) - 16 - 6 - 12);
                     font.drawColorLine(10, (Display2.width >> 1) - (font.measureLine(10) >> 1), (Display2.height >> 1) - 16 - 6);
                     font.drawLine(11, (Display2.width >> 1) - (font.measureLine(11) >> 1), (Display2.height >> 1) + 27 - 16);
                  } else {
                     font.drawLine(10, (Display2.width >> 1) - (font.measureLine(10) >> 1), (Display2.height >> 1) - 16 - 6);
                     ui.drawSelectionBar((Display2.height >> 1) + 27 - 16 - 12);
                     font.drawColorLine(11, (Display2.width >> 1) - (font.measureLine(11) >> 1), (Display2.height >> 1) + 27 - 16);
                  }

                  if(ui.touchActive) {
                     if(Display2.hoverTarget == 0) {
                        if(Display2.dragY < (Display2.height >> 1) - 16 - 6 - 12 - 10 && Display2.dragDirection == 1) {
                           this.repeatCounter += 10;
                           if(this.repeatCounter > 50) {
                              --this.selectedItem;
                              if(this.selectedItem < 0) {
                                 this.selectedItem = 1;
                              }

                              this.repeatCounter = 0;
                           }
                        }

                        if(Display2.dragY > (Display2.height >> 1) + 27 - 16 - 12 + 10 && Display2.dragDirection == 2) {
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

                     if(Display2.hoverTarget == 3) {
                        if(this.selectedItem == 0) {
                           screenGraphics.setColor(16771656);
                           screenGraphics.drawRoundRect((Display2.width >> 1) - (font.measureColorLine(10) >> 1) - 4, Display2.dragY - 50 - 2, font.measureColorLine(10) + 6 + 3, 20, 20, 20);
                           screenGraphics.setColor(12585992);
                           screenGraphics.fillRoundRect((Display2.width >> 1) - (font.measureColorLine(10) >> 1) - 3 + 1, Display2.dragY - 50 - 2 + 1, font.measureColorLine(10) + 4 + 2, 19, 20, 20);
                           font.drawColorLine(10, (Display2.width >> 1) - (font.measureLine(10) >> 1), Display2.dragY - 50);
                        } else {
                           screenGraphics.setColor(16771656);
                           screenGraphics.drawRoundRect((Display2.width >> 1) - (font.measureColorLine(11) >> 1) - 4, Display2.dragY - 50 - 2, font.measureColorLine(11) + 6 + 3, 20, 20, 20);
                           screenGraphics.setColor(12585992);
                           screenGraphics.fillRoundRect((Display2.width >> 1) - (font.measureColorLine(11) >> 1) - 3 + 1, Display2.dragY - 50 - 2 + 1, font.measureColorLine(11) + 4 + 2, 19, 20, 20);
                           font.drawColorLine(11, (Display2.width >> 1) - (font.measureLine(11) >> 1), Display2.dragY - 50);
                        }
                     }
                  }
               } else if(subState == 2) {
                  if(ui.soundState == 1 && Display2.musicTrack == 0) {
                     Display2.music.release();
                     Display2.musicTrack = 3;
                     Display2.music.load();
                     Display2.music.start();
                     ui.soundState = 1;
                  }

                  ui.drawMap();
               } else if(subState == 3) {
                  screenGraphics.setClip(0, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, Display2.width, this.dialogRows * 17 + 30);
                  GameScreen.drawPanel(ui.barCenter, ui.barLeft, ui.barRight, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 10);
                  screenGraphics.setClip(0, 0, Display2.width, Display2.height);

                  for(int i = 0; i < Display2.width / 41 + 1; ++i) {
                     screenGraphics.drawImage(ui.tileBar, i * 41, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 0);
                     screenGraphics.drawImage(ui.tileBar, i * 41, (Display2.height >> 1) + (this.dialogRows * 17 >> 1) + 15, 0);
                  }

                  font.drawWrapped(27, 20, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 4);
               } else if(subState == 4) {
                  drawTitle();
               } else if(subState == 5) {
                  if(ui.soundState == 1 && Display2.musicTrack == 0) {
                     Display2.music.release();
                     Display2.musicTrack = 3;
                     Display2.music.load();
                     Display2.music.start();
                     ui.soundState = 1;
                  }

                  ui.drawMap();
                  if(GameScreen2.level == 5) {
                     screenGraphics.setClip(0, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, Display2.width, this.dialogRows * 17 + 40);
                  } else {
                     screenGraphics.setClip(0, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, Display2.width, this.dialogRows * 17 + 30);
                  }

                  GameScreen.drawPanel(ui.barCenter, ui.barLeft, ui.barRight, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 10);
                  screenGraphics.setClip(0, 0, Display2.width, Display2.height);

                  for(int i = 0; i < Display2.width / 41 + 1; ++i) {
                     screenGraphics.drawImage(ui.tileBar, i * 41, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 0);
                     if(GameScreen2.level == 5) {
                        screenGraphics.drawImage(ui.tileBar, i * 41, (Display2.height >> 1) + (this.dialogRows * 17 >> 1) + 15 + 10, 0);
                     } else {
                        screenGraphics.drawImage(ui.tileBar, i * 41, (Display2.height >> 1) + (this.dialogRows * 17 >> 1) + 15, 0);
                     }
                  }

                  if(GameScreen2.level == 5) {
                     font.drawWrapped(62 + ui.mapLevel, 20, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 4 - 5);
                  } else {
                     font.drawWrapped(62 + ui.mapLevel, 20, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 4);
                  }
               }
            } else if(this.levelSelectState == 0) {
               GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (Display2.height >> 1) - 17 - 16, 2);
               if(this.selectedItem == 0) {
                  ui.drawSelectionBar((Display2.height >> 1) - 16 - 6 - 12);
                  font.drawColorLine(44, (Display2.width >> 1) - (font.measureLine(44) >> 1), (Display2.height >> 1) - 16 - 6);
                  font.drawLine(11, (Display2.width >> 1) - (font.measureLine(11) >> 1), (Display2.height >> 1) + 27 - 16);
               } else {
                  font.drawLine(44, (Display2.width >> 1) - (font.measureLine(44) >> 1), (Display2.height >> 1) - 16 - 6);
                  ui.drawSelectionBar((Display2.height >> 1) + 27 - 16 - 12);
                  font.drawColorLine(11, (Display2.width >> 1) - (font.measureLine(11) >> 1), (Display2.height >> 1) + 27 - 16);
               }

               if(ui.touchActive && Display2.hoverTarget == 0) {
                  if(Display2.dragY < (Display2.height >> 1) - 16 - 6 - 12 - 10 && Display2.dragDirection == 1) {
                     this.repeatCounter += 10;
                     if(this.repeatCounter > 50) {
                        --this.selectedItem;
                        if(this.selectedItem < 0) {
                           this.selectedItem = 1;
                        }

                        this.repeatCounter = 0;
                     }
                  }

                  if(Display2.dragY > (Display2.height >> 1) + 27 - 16 - 12 + 10 && Display2.dragDirection == 2) {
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
               if(ui.soundState == 1 && Display2.musicTrack == 0) {
                  Display2.music.release();
                  Display2.musicTrack = 3;
                  Display2.music.load();
                  Display2.music.start();
                  ui.soundState = 1;
               }

               ui.drawMap();
               if(ui.mapLevel == 5) {
                  screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (Display2.width >> 1) - 4 - 24, Display2.height - 18, 0);
               } else if(ui.mapLevel == 0) {
                  screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (Display2.width >> 1) + (Display2.width >> 5) + 12, Display2.height - 18, 0);
               } else if(ui.mapLevel != 0 || ui.mapLevel != 5) {
                  screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (Display2.width >> 1) - 4 - 24, Display2.height - 18, 0);
                  screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (Display2.width >> 1) + (Display2.width >> 5) + 12, Display2.height - 18, 0);
               }
            } else if(this.levelSelectState == 2) {
               screenGraphics.setClip(0, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, Display2.width, this.dialogRows * 17 + 30);
               GameScreen.drawPanel(ui.barCenter, ui.barLeft, ui.barRight, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 10);
               screenGraphics.setClip(0, 0, Display2.width, Display2.height);

               for(int i = 0; i < Display2.width / 41 + 1; ++i) {
                  screenGraphics.drawImage(ui.tileBar, i * 41, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 0);
                  screenGraphics.drawImage(ui.tileBar, i * 41, (Display2.height >> 1) + (this.dialogRows * 17 >> 1) + 15, 0);
               }

               font.drawWrapped(27, 20, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 4);
            } else if(this.levelSelectState == 3) {
               if(ui.soundState == 1 && Display2.musicTrack == 0) {
                  Display2.music.release();
                  Display2.musicTrack = 3;
                  Display2.music.load();
                  Display2.music.start();
                  ui.soundState = 1;
               }

               ui.drawMap();
               screenGraphics.setClip(0, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, Display2.width, this.dialogRows * 17 + 30);
               GameScreen.drawPanel(ui.barCenter, ui.barLeft, ui.barRight, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 10);
               screenGraphics.setClip(0, 0, Display2.width, Display2.height);

               for(int i = 0; i < Display2.width / 41 + 1; ++i) {
                  screenGraphics.drawImage(ui.tileBar, i * 41, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 15, 0);
                  screenGraphics.drawImage(ui.tileBar, i * 41, (Display2.height >> 1) + (this.dialogRows * 17 >> 1) + 15, 0);
               }

               font.drawWrapped(62 + ui.mapLevel, 20, (Display2.height >> 1) - (this.dialogRows * 17 >> 1) - 4);
            }
            break;
         case 1:
            ui.drawSelectionBar(0);
            font.drawColorLine(1, (Display2.width >> 1) - (font.measureColorLine(1) >> 1), 9);
            GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (Display2.height >> 1) - 17, 2);
            if(this.selectedItem == 0) {
               ui.drawSelectionBar((Display2.height >> 1) - 6 - 12);
               font.drawColorLine(6, (Display2.width >> 1) - font.measureColorLine(6), (Display2.height >> 1) - 6);
               font.drawLine(13, (Display2.width >> 1) - font.measureLine(13) + (font.measureLine(6) >> 2), (Display2.height >> 1) + 27);
               if(this.soundMode == 1) {
                  font.drawColorLine(7, (Display2.width >> 1) + (font.measureColorLine(6) >> 1), (Display2.height >> 1) - 6);
               } else if(this.soundMode == 2) {
                  font.drawColorLine(8, (Display2.width >> 1) + (font.measureColorLine(6) >> 1), (Display2.height >> 1) - 6);
               }

               if(this.vibrateMode == 1) {
                  font.drawLine(7, (Display2.width >> 1) + (font.measureLine(6) >> 1), (Display2.height >> 1) + 27);
               } else if(this.vibrateMode == 2) {
                  font.drawLine(8, (Display2.width >> 1) + (font.measureLine(6) >> 1), (Display2.height >> 1) + 27);
               }
            } else {
               font.drawLine(6, (Display2.width >> 1) - font.measureLine(6), (Display2.height >> 1) - 6);
               ui.drawSelectionBar((Display2.height >> 1) + 27 - 12);
               font.drawColorLine(13, (Display2.width >> 1) - font.measureColorLine(13) + (font.measureLine(6) >> 2), (Display2.height >> 1) + 27);
               if(this.vibrateMode == 1) {
                  font.drawColorLine(7, (Display2.width >> 1) + (font.measureColorLine(6) >> 1), (Display2.height >> 1) + 27);
               } else if(this.vibrateMode == 2) {
                  font.drawColorLine(8, (Display2.width >> 1) + (font.measureColorLine(6) >> 1), (Display2.height >> 1) + 27);
               }

               if(this.soundMode == 1) {
                  font.drawLine(7, (Display2.width >> 1) + (font.measureLine(6) >> 1), (Display2.height >> 1) - 6);
               } else if(this.soundMode == 2) {
                  font.drawLine(8, (Display2.width >> 1) + (font.measureLine(6) >> 1), (Display2.height >> 1) - 6);
               }
            }

            if(ui.touchActive && Display2.hoverTarget == 0) {
               if(Display2.dragY < (Display2.height >> 1) - 17 - 10 && Display2.dragDirection == 1) {
                  --this.selectedItem;
                  if(this.selectedItem < 0) {
                     this.selectedItem = 1;
                  }
               }

               if(Display2.dragY > (Display2.height >> 1) + 27 - 12 + 10 && Display2.dragDirection == 2) {
                  ++this.selectedItem;
                  if(this.selectedItem > 1) {
                     this.selectedItem = 0;
                  }
               }
            }
            break;
         case 2:
            ui.drawSelectionBar(2);
            font.drawColorLine(2, (Display2.width >> 1) - (font.measureColorLine(2) >> 1), 12);
            if(!selectionMade) {
               GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (Display2.height >> 1) - 17 - 16, 3);
               if(this.rowIndex == 0) {
                  ui.drawSelectionBar((Display2.height >> 1) - 16 - 6 - 12);
                  font.drawColorLine(22, (Display2.width >> 1) - (font.measureLine(22) >> 1) - 4, (Display2.height >> 1) - 16 - 6);
                  font.drawLine(23, (Display2.width >> 1) - (font.measureLine(23) >> 1), (Display2.height >> 1) + 27 - 16);
                  font.drawLine(52, (Display2.width >> 1) - (font.measureLine(52) >> 1), (Display2.height >> 1) + 27 - 16 + 32);
               } else if(this.rowIndex == 1) {
                  font.drawLine(22, (Display2.width >> 1) - (font.measureLine(22) >> 1), (Display2.height >> 1) - 16 - 6);
                  ui.drawSelectionBar((Display2.height >> 1) + 27 - 16 - 12);
                  font.drawColorLine(23, (Display2.width >> 1) - (font.measureLine(23) >> 1) - 4, (Display2.height >> 1) + 27 - 16);
                  font.drawLine(52, (Display2.width >> 1) - (font.measureLine(52) >> 1), (Display2.height >> 1) + 27 - 16 + 32);
               } else if(this.rowIndex == 2) {
                  font.drawLine(22, (Display2.width >> 1) - (font.measureLine(22) >> 1), (Display2.height >> 1) - 16 - 6);
                  font.drawLine(23, (Display2.width >> 1) - (font.measureLine(23) >> 1), (Display2.height >> 1) + 27 - 16);
                  ui.drawSelectionBar((Display2.height >> 1) + 27 - 16 + 32 - 12);
                  font.drawColorLine(52, (Display2.width >> 1) - (font.measureLine(52) >> 1) - 4, (Display2.height >> 1) + 27 - 16 + 32);
               }

               if(ui.touchActive && Display2.hoverTarget == 0) {
                  if(Display2.dragY < (Display2.height >> 1) - 17 - 26 && Display2.dragDirection == 1) {
                     --this.rowIndex;
                     if(this.rowIndex < 0) {
                        this.rowIndex = 2;
                     }
                  }

                  if(Display2.dragY > (Display2.height >> 1) - 17 - 16 + 32 + 32 + 32 + 10 && Display2.dragDirection == 2) {
                     ++this.rowIndex;
                     if(this.rowIndex > 2) {
                        this.rowIndex = 0;
                     }
                  }
               }
            } else {
               ui.drawFrame(ui.transImage, (Display2.height >> 1) - 45, 90);
               if(this.rowIndex == 1) {
                  screenGraphics.drawImage(ui.helpImage1, 10, (Display2.height >> 1) - 45 + 6, 0);
                  font.drawWrapped(21, 35, (Display2.height >> 1) - 45 + 6 + 2);
                  screenGraphics.drawImage(ui.helpImage2, 10, (Display2.height >> 1) - 45 + 6 + 31, 0);
                  font.drawWrapped(50, 35, (Display2.height >> 1) - 45 + 6 + 31 + 2);
                  screenGraphics.drawImage(ui.helpImage3, 10, (Display2.height >> 1) - 45 + 6 + 61, 0);
                  font.drawWrapped(51, 35, (Display2.height >> 1) - 45 + 6 + 61 + 2);
               } else {
                  if(Display2.width > 200) {
                     this.sliderDone = font.drawColumns(47 + this.rowIndex, (Display2.width >> 1) - 88 - 40, (Display2.height >> 1) - 45 + 6, (Display2.height >> 1) - 45 + 6 + 68, this.sliderValue, (Display2.width >> 1) - 30);
                     this.lineCount = font.countLines(47 + this.rowIndex, (Display2.width >> 1) - 88 - 40, (Display2.height >> 1) - 45 + 6);
                  } else {
                     this.sliderDone = font.drawColumns(47 + this.rowIndex, 18, (Display2.height >> 1) - 45 + 6, (Display2.height >> 1) - 45 + 6 + 68, this.sliderValue, (Display2.width >> 1) - 30);
                     this.lineCount = font.countLines(47 + this.rowIndex, 18, (Display2.height >> 1) - 45 + 6);
                  }

                  if(this.sliderValue < 1) {
                     screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (Display2.width >> 1) + (Display2.width >> 4) + 22, (Display2.height >> 1) + 45 + 6, 0);
                  } else if(this.sliderDone) {
                     screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (Display2.width >> 1) - 4 - 34, (Display2.height >> 1) + 45 + 6, 0);
                  } else {
                     screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (Display2.width >> 1) - 4 - 34, (Display2.height >> 1) + 45 + 6, 0);
                     screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (Display2.width >> 1) + (Display2.width >> 4) + 22, (Display2.height >> 1) + 45 + 6, 0);
                  }

                  // pages of five lines: current page, separator, page count
                  font.drawNumber(1 + this.sliderValue / 5, Display2.width >> 1, (Display2.height >> 1) + 45 + 7);
                  font.drawColorLine(26, Display2.width >> 1, (Display2.height >> 1) + 45 + 7);
                  font.drawNumber(this.lineCount / 5 + 1, (Display2.width >> 1) + (Display2.width >> 4) + 20, (Display2.height >> 1) + 45 + 7);
               }
            }
            break;
         case 3:
            ui.drawSelectionBar(2);
            font.drawColorLine(3, (Display2.width >> 1) - (font.measureColorLine(3) >> 1), 12);
            ui.drawFrame(ui.transImage, (Display2.height >> 1) - 45, 90);
            if(Display2.width > 200) {
               this.rowOffset = 7;
            } else {
               this.rowOffset = 0;
            }

            if(this.sliderValue == 1) {
               screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_ROT90, (Display2.width >> 1) - 4 - 24, (Display2.height >> 1) + 45 + 6, 0);
               font.drawLine(72, (Display2.width >> 1) - (font.measureLine(72) >> 1), (Display2.height >> 1) - 45 + 6 + 15);
               font.drawLine(73, (Display2.width >> 1) - (font.measureLine(73) >> 1), (Display2.height >> 1) - 45 + 6 + 15 + 17);
               font.drawLine(74, (Display2.width >> 1) - (font.measureLine(74) >> 1), (Display2.height >> 1) - 45 + 6 + 15 + 17 + 17);
            } else {
               screenGraphics.drawRegion(ui.selectIcons, 72, 0, 18, 18, Sprite.TRANS_MIRROR_ROT270, (Display2.width >> 1) + (Display2.width >> 5) + 12, (Display2.height >> 1) + 45 + 6, 0);
               font.drawLine(68, (Display2.width >> 1) - (font.measureLine(68) >> 1), this.rowOffset + ((Display2.height >> 1) - 45 + 6));
               font.drawLine(69, (Display2.width >> 1) - (font.measureLine(69) >> 1), this.rowOffset + ((Display2.height >> 1) - 45 + 6) + 17);
               font.drawLine(70, (Display2.width >> 1) - (font.measureLine(70) >> 1), this.rowOffset + ((Display2.height >> 1) - 45 + 6) + 17 + 17);
               if(Display2.width > 200) {
                  font.drawLine(71, (Display2.width >> 1) - (font.measureLine(71) >> 1), this.rowOffset + ((Display2.height >> 1) - 45 + 6) + 17 + 17 + 17);
               } else {
                  font.drawWrapped(71, 7, this.rowOffset + ((Display2.height >> 1) - 45 + 6) + 17 + 17 + 17);
               }
            }

            font.drawNumber(1 + this.sliderValue, Display2.width >> 1, (Display2.height >> 1) + 45 + 7);
            font.drawColorLine(26, Display2.width >> 1, (Display2.height >> 1) + 45 + 7);
            font.drawNumber(2, (Display2.width >> 1) + (Display2.width >> 5) + 10, (Display2.height >> 1) + 45 + 7);
            break;
         case 4:
            GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (Display2.height >> 1) - 17, 1);
            font.drawColorLine(17, (Display2.width >> 1) - (font.measureColorLine(17) >> 1), (Display2.height >> 1) - 7);
         }

         if(subScreen == 0 || subScreen == 1 || subScreen == 4) {
            screenGraphics.drawRegion(ui.selectIcons, 18, 0, 18, 18, Sprite.TRANS_NONE, Display2.width - 22, Display2.height - 22, 0);
            if(ui.touchActive && Display2.pointerX >= Display2.width - 50 && Display2.pointerX <= Display2.width && Display2.pointerY >= Display2.height - 60 && Display2.pointerY <= Display2.height) {
               screenGraphics.drawImage(ui.highlightImage, Display2.width - 38, Display2.height - 38, 0);
            }
         }

         if(subScreen == 2) {
            if(!selectionMade) {
               screenGraphics.drawRegion(ui.selectIcons, 18, 0, 18, 18, Sprite.TRANS_NONE, Display2.width - 22, Display2.height - 22, 0);
               if(ui.touchActive && Display2.pointerX >= Display2.width - 50 && Display2.pointerX <= Display2.width && Display2.pointerY >= Display2.height - 60 && Display2.pointerY <= Display2.height) {
                  screenGraphics.drawImage(ui.highlightImage, Display2.width - 38, Display2.height - 38, 0);
               }
            } else if(this.rowIndex != 1) {
               if(this.sliderValue >= 1 && Display2.pointerX >= (Display2.width >> 1) - 4 - 24 && Display2.pointerX <= (Display2.width >> 1) - 4 - 24 + 40 && Display2.pointerY >= (Display2.height >> 1) + 45 + 6 && Display2.pointerY <= (Display2.height >> 1) + 45 + 6 + 40) {
                  screenGraphics.drawImage(ui.highlightImage, (Display2.width >> 1) - 4 - 34, (Display2.height >> 1) + 45 + 6, 0);
               }

               if(!this.sliderDone && Display2.pointerX >= (Display2.width >> 1) + (Display2.width >> 5) + 12 && Display2.pointerX <= (Display2.width >> 1) + (Display2.width >> 5) + 12 + 40 && Display2.pointerY >= (Display2.height >> 1) + 45 + 6 && Display2.pointerY <= (Display2.height >> 1) + 45 + 6 + 40) {
                  screenGraphics.drawImage(ui.highlightImage, (Display2.width >> 1) + (Display2.width >> 4) + 22, (Display2.height >> 1) + 45 + 6, 0);
               }
            }
         }

         if(subState != 4) {
            screenGraphics.drawRegion(ui.selectIcons, 36, 0, 18, 18, Sprite.TRANS_NONE, 2, Display2.height - 22, 0);
            if(ui.touchActive && Display2.pointerX >= 0 && Display2.pointerX <= 50 && Display2.pointerY >= Display2.height - 52 && Display2.pointerY <= Display2.height) {
               screenGraphics.drawImage(ui.highlightImage, 0, Display2.height - 38, 0);
            }
         }
      }

      screenGraphics.setColor(0);
      screenGraphics.drawString("FPS", 200, 0, 0);
      font.drawNumber(fps, 230, 23);
      if(this.startRequested) {
         this.release();
         Display2.setScreen(2);
      }

   }

   public final void onKey(int keyCode) {
   }

   // camera placement for the level preview on tall screens
   private static void setLargeLayout() {
      if(ui.levelSelect) {
         if(ui.mapLevel == 0) {
            ui.viewX = 100;
            ui.viewY = 0;
            GameScreen2.level = 2;
         } else if(ui.mapLevel == 1) {
            ui.viewX = 100;
            ui.viewY = 0;
            GameScreen2.level = 3;
         } else if(ui.mapLevel == 2) {
            ui.viewX = 300;
            ui.viewY = 0;
            GameScreen2.level = 4;
         } else if(ui.mapLevel == 3) {
            ui.viewX = 370;
            ui.viewY = 0;
            GameScreen2.level = 5;
         } else if(ui.mapLevel == 4) {
            ui.viewX = 370;
            ui.viewY = -70;
            ui.mapPointerX = 61;
            ui.mapPointerY = -179;
            GameScreen2.level = 6;
         } else if(ui.mapLevel == 5) {
            ui.viewX = 370;
            ui.viewY = -70;
            ui.mapPointerX = 85;
            ui.mapPointerY = -187;
            GameScreen2.level = 7;
         }
      } else if(GameScreen2.level == 2) {
         ui.mapLevel = 0;
         ui.mapPointerX = 0;
         ui.mapPointerY = 0;
         ui.viewX = 0;
         ui.viewY = 0;
      } else if(GameScreen2.level == 3) {
         ui.mapLevel = 1;
         ui.mapPointerX = 14;
         ui.mapPointerY = 1;
         ui.viewX = 100;
         ui.viewY = 0;
      } else if(GameScreen2.level == 4) {
         ui.mapLevel = 2;
         ui.mapPointerX = 98;
         ui.mapPointerY = -109;
         ui.viewX = 100;
         ui.viewY = 0;
      } else if(GameScreen2.level == 5) {
         ui.mapLevel = 3;
         ui.mapPointerX = -11;
         ui.mapPointerY = -134;
         ui.viewX = 300;
         ui.viewY = 0;
      } else if(GameScreen2.level == 6) {
         ui.mapLevel = 4;
         ui.mapPointerX = 76;
         ui.mapPointerY = -14;
         ui.viewX = 370;
         ui.viewY = 0;
      } else if(GameScreen2.level == 7) {
         ui.mapLevel = 5;
         ui.mapPointerX = 61;
         ui.mapPointerY = -179;
         ui.viewX = 370;
         ui.viewY = -70;
      }

   }

   // camera placement for the level preview on short screens
   private static void setSmallLayout() {
      if(ui.levelSelect) {
         if(ui.mapLevel == 0) {
            ui.viewX = 50;
            ui.viewY = 0;
            GameScreen2.level = 2;
         } else if(ui.mapLevel == 1) {
            ui.viewX = 100;
            ui.viewY = 0;
            GameScreen2.level = 3;
         } else if(ui.mapLevel == 2) {
            ui.viewX = 160;
            ui.viewY = 0;
            GameScreen2.level = 4;
         } else if(ui.mapLevel == 3) {
            ui.viewX = 160;
            ui.viewY = 0;
            GameScreen2.level = 5;
         } else if(ui.mapLevel == 4) {
            ui.viewX = 160;
            ui.viewY = 0;
            ui.mapPointerX = 93;
            ui.mapPointerY = -103;
            GameScreen2.level = 6;
         } else if(ui.mapLevel == 5) {
            ui.viewX = 160;
            ui.viewY = 0;
            ui.mapPointerX = 102;
            ui.mapPointerY = -112;
            GameScreen2.level = 7;
         }
      } else if(GameScreen2.level == 2) {
         ui.mapLevel = 0;
         ui.mapPointerX = 0;
         ui.mapPointerY = 0;
         ui.viewX = 0;
         ui.viewY = 0;
      } else if(GameScreen2.level == 3) {
         ui.mapLevel = 1;
         ui.mapPointerX = 20;
         ui.mapPointerY = -7;
         ui.viewX = 50;
         ui.viewY = 0;
      } else if(GameScreen2.level == 4) {
         ui.mapLevel = 2;
         ui.mapPointerX = 2;
         ui.mapPointerY = -67;
         ui.viewX = 100;
         ui.viewY = 0;
      } else if(GameScreen2.level == 5) {
         ui.mapLevel = 3;
         ui.mapPointerX = 0;
         ui.mapPointerY = -67;
         ui.viewX = 160;
         ui.viewY = 0;
      } else if(GameScreen2.level == 6) {
         ui.mapLevel = 4;
         ui.mapPointerX = 87;
         ui.mapPointerY = -18;
         ui.viewX = 160;
         ui.viewY = 0;
      } else if(GameScreen2.level == 7) {
         ui.mapLevel = 5;
         ui.mapPointerX = 93;
         ui.mapPointerY = -103;
         ui.viewX = 160;
         ui.viewY = 0;
      }

   }

   private void handleSelect() {
      if(phase == 1) {
         if(subScreen == 0) {
            if(!ui.levelSelect) {
               if(subState != 0 && subState != 4 && subState != 5) {
                  if(subState == 1) {
                     if(this.selectedItem == 0) {
                        subState = 2;
                        if(ui.waterLayer == null) {
                           ui.assetState = 3;
                           ui.loadStageAssets();
                        }
                     } else {
                        subState = 3;
                        this.dialogRows = font.countWrappedLines(27, 20, (Display2.height >> 1) - font.countWrappedLines(27, 20, (Display2.height >> 1) - 55) * 17 >> 1);
                        ui.closeStep = 75;
                     }
                  } else if(subState == 2 && ui.animDone) {
                     subState = 5;
                     dialogOpen = true;
                     this.dialogRows = font.countWrappedLines(27, 20, (Display2.height >> 1) - font.countWrappedLines(27, 20, (Display2.height >> 1) - 55) * 17 >> 1);
                     ui.closeStep = 75;
                  } else if(subState == 3) {
                     subState = 4;
                     NodeCache.game.deleteSave();
                     ui.controlsShown = true;
                     ui.needsInit = false;
                     ui.cutsceneStarted = false;
                     GameScreen2.level = 1;
                     ui.scrollStarted = 0;
                     ui.mapLevel = 0;
                     if(Display2.height > 220) {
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
               GameScreen2.level = 1;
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
               GameScreen2.level = 1;
               ui.mapLevel = 0;
               if(Display2.height > 220) {
                  setLargeLayout();
               } else {
                  setSmallLayout();
               }

               ui.closeStep = 100;
            } else if(this.levelSelectState == 1) {
               this.levelSelectState = 3;
               this.dialogRows = font.countWrappedLines(62 + ui.mapLevel, 20, (Display2.height >> 1) - font.countWrappedLines(27, 20, (Display2.height >> 1) - 55) * 17 >> 1);
            } else if(this.levelSelectState == 0) {
               if(this.selectedItem == 0) {
                  this.levelSelectState = 1;
                  if(ui.waterLayer == null) {
                     ui.assetState = 3;
                     ui.loadStageAssets();
                  }
               } else {
                  this.levelSelectState = 2;
                  this.dialogRows = font.countWrappedLines(27, 20, (Display2.height >> 1) - font.countWrappedLines(27, 20, (Display2.height >> 1) - 55) * 17 >> 1);
               }
            }
         }

         if(subScreen == 1) {
            if(this.selectedItem == 0) {
               if(this.soundMode == 1) {
                  this.soundMode = 2;
                  if(Display2.soundOn) {
                     Display2.music.release();
                     Display2.soundOn = false;
                     ui.soundState = 2;
                  }
               } else {
                  this.soundMode = 1;
                  if(!Display2.soundOn) {
                     Display2.soundOn = true;
                     Display2.music.load();
                     Display2.music.start();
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
            this.confirmed = true;
            if(this.confirmed) {
               Display2.owner.exitMIDlet();
            }
         } else if(subScreen == 2) {
            selectionMade = true;
         }

      }
   }

   public final void init() {
   }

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
      if(Display2.height > 250) {
         ui.drawScrollPanel(61, (Display2.height >> 2) + (Display2.height >> 4), 100, 1, 1);
      } else {
         ui.drawScrollPanel(61, (Display2.height >> 2) + (Display2.height >> 4), 82, 1, 1);
      }

      ui.drawSelectionBar(0);
      font.drawColorLine(55, (Display2.width >> 1) - (font.measureLine(55) >> 1), 12);
      font.drawNumber(1, (Display2.width >> 1) + (font.measureLine(55) >> 1) + 15, 12);
   }
}
