import javax.microedition.lcdui.Image;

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
   private boolean exitRequested = false;
   private int cursorY;
   public static boolean dialogOpen = false;
   private boolean hasScrollableItems = false;
   private int selectedItem = 0;
   private int soundMode = 0;
   private int vibrateMode = 0;
   private boolean confirmed = false;
   private int sliderValue = 0;
   public static int subState = 0;
   private int stage = 0;
   private int maxValue = 0;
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

      resources.setPerspective(60.0F, 1.0F, 100000.0F);
      resources.update();
      if(Display2.soundOn) {
         this.soundMode = 1;
         settings.musicSetting = 1;
      } else {
         this.soundMode = 2;
      }

      this.vibrateMode = 2;

      if(Display2.soundOn) {
         Display2.music.play();
      }

      if(settings.musicSetting == 1 && !Display2.soundOn) {
         Display2.soundOn = true;
         Display2.musicTrack = 0;
         Display2.music.load();
         Display2.music.play();
         settings.musicSetting = 1;
      }

      if(inputHandler == null) {
         inputHandler = new CutsceneDirector();
         inputHandler.setState(0);
      }

      NodeCache.game = new SaveManager();
      KeyState.activeScreen = 1;
      currentTime = System.currentTimeMillis();
   }

   public final void onEnter() {
      if(phase == 0) {
         if(Display2.pointerX > (Display2.width >> 1) - 62 && Display2.pointerX < (Display2.width >> 1) + 62 && Display2.pointerY > Display2.height - 60 && Display2.pointerY < Display2.height && KeyState.hoverTarget == 0) {
            KeyState.hoverTarget = 3;
         }

         if(Display2.pressX >= (Display2.width >> 1) - 40 && Display2.pressX <= (Display2.width >> 1) + 40 && Display2.pressY >= Display2.height - 60 && Display2.pressY <= Display2.height && KeyState.centerReleased) {
            if(phase == 0) {
               phase = 1;
               if(KeyState.hoverTarget > 0) {
                  KeyState.hoverTarget = 0;
               }

               if(subScreen == 0) {
                  NodeCache.game.load();
                  if(settings.continueFlag == 1) {
                     settings.continueMode = true;
                  }

                  if(!settings.continueMode) {
                     if(!this.entered) {
                        this.entered = true;
                        settings.started = true;
                        if(GameScreen2.mode > 1) {
                           subState = 1;
                           if(Display2.height > 220) {
                              setLargeLayout();
                           } else {
                              setSmallLayout();
                           }

                           if(settings.newGamePending) {
                              settings.newGamePending = false;
                              settings.introShown = false;
                              settings.hudVisible = true;
                              settings.inputEnabled = true;
                              if(settings.monsterImages == null) {
                                 settings.loadRequest = 1;
                                 settings.loadResources();
                              }
                           }
                        }
                     }

                     Display2.pressX = -1;
                     Display2.pressY = -1;
                  } else {
                     this.entered = true;
                     if(GameScreen2.mode == 1) {
                        GameScreen2.mode = 2;
                     }

                     if(Display2.height > 220) {
                        setLargeLayout();
                     } else {
                        setSmallLayout();
                     }

                     Display2.pressX = -1;
                     Display2.pressY = -1;
                  }
               }

               Display2.pressX = -1;
               Display2.pressY = -1;
            }

            if(subState == 0 && settings.pendingEvent != 0) {
               settings.fadeAlpha = 100;
               settings.pendingEvent = 0;
               Display2.pressX = -1;
               Display2.pressY = -1;
            }

            Display2.pressX = -1;
            Display2.pressY = -1;
            KeyState.centerReleased = false;
            if(KeyState.hoverTarget > 0) {
               KeyState.hoverTarget = 0;
            }
         }

         if(Display2.pressX >= 0 && Display2.pressX <= (Display2.width >> 1) - 40 && Display2.pressY >= Display2.height - 60 && Display2.pressY <= Display2.height) {
            this.slideDirection = 1;
            Display2.pressX = -1;
            Display2.pressY = -1;
         }

         if(Display2.pressX >= (Display2.width >> 1) + 50 && Display2.pressX <= Display2.width && Display2.pressY >= Display2.height - 60 && Display2.pressY <= Display2.height) {
            this.slideDirection = 2;
            Display2.pressX = -1;
            Display2.pressY = -1;
         }
      } else if(phase == 1) {
         if(Display2.pointerX > 0 && Display2.pointerX < 50 && Display2.pointerY > Display2.height - 52 && Display2.pointerY < Display2.height && KeyState.hoverTarget == 0) {
            KeyState.hoverTarget = 1;
         }

         if(Display2.pointerX > Display2.width - 50 && Display2.pointerX < Display2.width && Display2.pointerY > Display2.height - 52 && Display2.pointerY < Display2.height && KeyState.hoverTarget == 0) {
            KeyState.hoverTarget = 2;
         }

         if(Display2.pointerX > Display2.width >> 2 && Display2.pointerX < Display2.width - (Display2.width >> 2) && Display2.pointerY > 0 && Display2.pointerY < 60 && KeyState.hoverTarget == 0) {
            KeyState.hoverTarget = 4;
         }

         if(subScreen == 4) {
            if(Display2.pointerX > (Display2.width >> 1) - (gameScreen.textWidth(17) >> 1) + 10 && Display2.pointerX < (Display2.width >> 1) + (gameScreen.textWidth(17) >> 1) + 10 && Display2.pointerY > (Display2.width >> 1) - 22 && Display2.pointerY < (Display2.width >> 1) - 22 + 45 && KeyState.hoverTarget == 0) {
               KeyState.hoverTarget = 3;
            }

         }

         if(Display2.pressX >= Display2.width - 50 && Display2.pressX <= Display2.width && Display2.pressY >= Display2.height - 52 && Display2.pressY <= Display2.height && KeyState.rightReleased) {
            this.handleSelect();
            if(KeyState.hoverTarget > 0) {
               KeyState.hoverTarget = 0;
            }

            Display2.pressX = -1;
            Display2.pressY = -1;
            KeyState.rightReleased = false;
         }

         if(Display2.pressX >= 0 && Display2.pressX <= 50 && Display2.pressY >= Display2.height - 52 && Display2.pressY <= Display2.height && KeyState.leftReleased) {
            if(subScreen == 0) {
               if(!settings.continueMode) {
                  if(subState == 0 || subState == 1) {
                     phase = 0;
                     this.entered = false;
                  } else if(subState == 2) {
                     if(settings.musicSetting == 1 && Display2.musicTrack == 3) {
                        Display2.music.stop();
                        Display2.musicTrack = 0;
                        Display2.music.load();
                        Display2.music.play();
                        settings.musicSetting = 1;
                     }

                     subState = 1;
                  } else if(subState == 3) {
                     subState = 1;
                  } else if(subState == 5) {
                     subState = 2;
                  }

                  this.cursorY = 0;
               } else if(this.stage == 0) {
                  phase = 0;
                  this.entered = false;
               } else if(this.stage == 1) {
                  if(settings.musicSetting == 1 && Display2.musicTrack == 3) {
                     Display2.music.stop();
                     Display2.musicTrack = 0;
                     Display2.music.load();
                     Display2.music.play();
                     settings.musicSetting = 1;
                  }

                  this.stage = 0;
               } else if(this.stage == 2) {
                  this.stage = 0;
               } else if(this.stage == 3) {
                  this.stage = 1;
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

            if(KeyState.hoverTarget > 0) {
               KeyState.hoverTarget = 0;
            }

            Display2.pressX = -1;
            Display2.pressY = -1;
            KeyState.leftReleased = false;
         }

         if(subScreen == 0) {
            if(Display2.pressX >= (Display2.width >> 1) - 4 - 24 && Display2.pressX <= (Display2.width >> 1) - 4 - 24 + 40 && Display2.pressY >= Display2.height - 40 && Display2.pressY <= Display2.height) {
               if(subScreen == 0 && settings.continueMode && this.stage == 1) {
                  if(settings.level > 0) {
                     --settings.level;
                  }

                  if(Display2.height > 220) {
                     setLargeLayout();
                  } else {
                     setSmallLayout();
                  }
               }

               Display2.pressX = -1;
               Display2.pressY = -1;
            }

            if(Display2.pressX >= (Display2.width >> 1) + (Display2.width >> 5) + 12 && Display2.pressX <= (Display2.width >> 1) + (Display2.width >> 5) + 12 + 40 && Display2.pressY >= Display2.height - 40 && Display2.pressY <= Display2.height) {
               if(subScreen == 0 && settings.continueMode && this.stage == 1) {
                  if(settings.level < 5) {
                     ++settings.level;
                  }

                  if(Display2.height > 220) {
                     setLargeLayout();
                  } else {
                     setSmallLayout();
                  }
               }

               Display2.pressX = -1;
               Display2.pressY = -1;
            }

            if(subState == 1) {
               if(Display2.pressX >= Display2.width >> 2 && Display2.pressX <= Display2.width - (Display2.width >> 2) && Display2.pressY >= (Display2.height >> 1) - 16 - 6 && Display2.pressY <= (Display2.height >> 1) - 16 - 6 + 20) {
                  if(this.selectedItem == 0) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 0;
                     if(KeyState.hoverTarget == 0) {
                        KeyState.hoverTarget = 3;
                     }
                  }

                  Display2.pressX = -1;
                  Display2.pressY = -1;
               }

               if(Display2.pressX >= Display2.width >> 2 && Display2.pressX <= Display2.width - (Display2.width >> 2) && Display2.pressY >= (Display2.height >> 1) + 27 - 16 && Display2.pressY <= (Display2.height >> 1) + 27 - 16 + 20) {
                  if(this.selectedItem == 1) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 1;
                     if(KeyState.hoverTarget == 0) {
                        KeyState.hoverTarget = 3;
                     }
                  }

                  Display2.pressX = -1;
                  Display2.pressY = -1;
               }
            }

            if(settings.continueMode && this.stage == 0) {
               if(Display2.pressX >= Display2.width >> 2 && Display2.pressX <= Display2.width - (Display2.width >> 2) && Display2.pressY >= (Display2.height >> 1) - 16 - 6 && Display2.pressY <= (Display2.height >> 1) - 16 - 6 + 20) {
                  if(this.selectedItem == 0) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 0;
                     if(KeyState.hoverTarget == 0) {
                        KeyState.hoverTarget = 3;
                     }
                  }

                  Display2.pressX = -1;
                  Display2.pressY = -1;
               }

               if(Display2.pressX >= Display2.width >> 2 && Display2.pressX <= Display2.width - (Display2.width >> 2) && Display2.pressY >= (Display2.height >> 1) + 27 - 16 && Display2.pressY <= (Display2.height >> 1) + 27 - 16 + 20) {
                  if(this.selectedItem == 1) {
                     this.handleSelect();
                  } else {
                     this.selectedItem = 1;
                     if(KeyState.hoverTarget == 0) {
                        KeyState.hoverTarget = 3;
                     }
                  }

                  Display2.pressX = -1;
                  Display2.pressY = -1;
               }
            }
         } else if(subScreen == 2 || subScreen == 3) {
            if(subScreen == 2 && !selectionMade) {
               for(int i = 0; i < 3; ++i) {
                  if(Display2.pressX >= Display2.width >> 2 && Display2.pressX <= Display2.width - (Display2.width >> 2) && Display2.pressY >= (Display2.height >> 1) - 17 - 16 && Display2.pressY <= (Display2.height >> 1) - 17 - 16 + 36 + i * 36) {
                     if(this.rowIndex != i) {
                        this.rowIndex = i;
                        if(KeyState.hoverTarget == 0) {
                           KeyState.hoverTarget = 3;
                        }
                     }

                     selectionMade = true;
                     Display2.pressX = -1;
                     Display2.pressY = -1;
                  }
               }
            }

            if(Display2.pressX >= (Display2.width >> 1) - 4 - 24 && Display2.pressX <= (Display2.width >> 1) - 4 - 24 + 40 && Display2.pressY >= (Display2.height >> 1) + 45 + 6 && Display2.pressY <= (Display2.height >> 1) + 45 + 6 + 40) {
               if(subScreen == 2 && this.sliderValue > 0 && selectionMade && this.sliderValue > 0) {
                  this.sliderValue -= 5;
               }

               if(subScreen == 3 && this.sliderValue > 0) {
                  --this.sliderValue;
               }

               Display2.pressX = -1;
               Display2.pressY = -1;
            }

            if(Display2.pressX >= (Display2.width >> 1) + (Display2.width >> 5) + 12 && Display2.pressX <= (Display2.width >> 1) + (Display2.width >> 5) + 12 + 40 && Display2.pressY >= (Display2.height >> 1) + 45 + 6 && Display2.pressY <= (Display2.height >> 1) + 45 + 6 + 40) {
               if(subScreen == 2 && !this.hasScrollableItems && selectionMade && !this.hasScrollableItems) {
                  this.sliderValue += 5;
               }

               if(subScreen == 3 && this.sliderValue < 1) {
                  ++this.sliderValue;
               }

               Display2.pressX = -1;
               Display2.pressY = -1;
            }
         } else if(subScreen == 1) {
            if(Display2.pressX >= (Display2.width >> 1) - gameScreen.textWidth(6) && Display2.pressX <= Display2.width >> 1 && Display2.pressY >= (Display2.height >> 1) - 17 && Display2.pressY <= (Display2.height >> 1) - 17 + 32) {
               this.selectedItem = 0;
               if(this.selectedItem == 0) {
                  if(this.soundMode == 1) {
                     this.soundMode = 2;
                     if(Display2.soundOn) {
                        Display2.music.stop();
                        Display2.soundOn = false;
                        settings.musicSetting = 2;
                     }
                  } else {
                     this.soundMode = 1;
                     if(!Display2.soundOn) {
                        Display2.soundOn = true;
                        Display2.music.load();
                        Display2.music.play();
                        settings.musicSetting = 1;
                     }
                  }
               }

               if(KeyState.hoverTarget == 0) {
                  KeyState.hoverTarget = 3;
               }

               Display2.pressX = -1;
               Display2.pressY = -1;
            }

            if(Display2.pressX >= (Display2.width >> 1) - gameScreen.measureText(13) + (gameScreen.measureText(6) >> 2) && Display2.pressX <= (Display2.width >> 1) - gameScreen.measureText(13) + (gameScreen.measureText(6) >> 2) + gameScreen.measureText(13) && Display2.pressY >= (Display2.height >> 1) - 17 + 32 && Display2.pressY <= (Display2.height >> 1) - 17 + 32 + 32) {
               this.selectedItem = 1;
               if(this.selectedItem == 1) {
                  if(this.vibrateMode == 2) {
                     if(!MainMIDlet.vibrationOn) {
                        this.vibrateMode = 1;
                        MainMIDlet.vibrationOn = true;
                        MainMIDlet.vibrate();
                        settings.vibrationSetting = 1;
                     }
                  } else if(MainMIDlet.vibrationOn) {
                     this.vibrateMode = 2;
                     MainMIDlet.vibrationOn = false;
                     settings.vibrationSetting = 2;
                  }
               }

               if(KeyState.hoverTarget == 0) {
                  KeyState.hoverTarget = 3;
               }

               Display2.pressX = -1;
               Display2.pressY = -1;
            }
         }
      }

      if(!this.entered) {
         inputHandler.updateCutscene(1);
      }

      switch(KeyState.pressedKey) {
      case 1:
         if(phase == 1) {
            if(subScreen == 0 && subState == 1) {
               this.selectedItem = 0;
            } else if(subScreen == 1) {
               this.selectedItem = 0;
            }

            if(settings.continueMode && this.stage == 0) {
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

            if(settings.continueMode && this.stage == 0) {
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
            if(subScreen == 0 && settings.continueMode && this.stage == 1) {
               if(settings.level > 0) {
                  --settings.level;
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
            if(subScreen == 0 && settings.continueMode && this.stage == 1) {
               if(settings.level < 5) {
                  ++settings.level;
               }

               if(Display2.height > 220) {
                  setLargeLayout();
               } else {
                  setSmallLayout();
               }
            }

            if(subScreen == 2 && !this.hasScrollableItems && selectionMade && !this.hasScrollableItems) {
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
               if(subState == 0 && settings.pendingEvent != 0) {
                  settings.fadeAlpha = 100;
                  settings.pendingEvent = 0;
               }

               NodeCache.game.load();
               if(settings.continueFlag == 1) {
                  settings.continueMode = true;
               }

               if(!settings.continueMode) {
                  if(!this.entered) {
                     this.entered = true;
                     settings.started = true;
                     if(GameScreen2.mode > 1) {
                        subState = 1;
                        if(Display2.height > 220) {
                           setLargeLayout();
                        } else {
                           setSmallLayout();
                        }

                        if(settings.newGamePending) {
                           settings.newGamePending = false;
                           settings.introShown = false;
                           settings.hudVisible = true;
                           settings.inputEnabled = true;
                           if(settings.monsterImages == null) {
                              settings.loadRequest = 1;
                              settings.loadResources();
                           }
                        }
                     }
                  }
               } else {
                  this.entered = true;
                  if(GameScreen2.mode == 1) {
                     GameScreen2.mode = 2;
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
                     Display2.music.stop();
                     Display2.soundOn = false;
                     settings.musicSetting = 2;
                  }
               } else {
                  this.soundMode = 1;
                  if(!Display2.soundOn) {
                     Display2.soundOn = true;
                     Display2.music.load();
                     Display2.music.play();
                     settings.musicSetting = 1;
                  }
               }
            } else if(this.vibrateMode == 2) {
               if(!MainMIDlet.vibrationOn) {
                  this.vibrateMode = 1;
                  MainMIDlet.vibrationOn = true;
                  MainMIDlet.vibrate();
                  settings.vibrationSetting = 1;
               }
            } else if(MainMIDlet.vibrationOn) {
               this.vibrateMode = 2;
               MainMIDlet.vibrationOn = false;
               settings.vibrationSetting = 2;
            }
         }
         break;
      case 32:
         if(subScreen == 0) {
            if(!settings.continueMode) {
               if(subState == 0 || subState == 1) {
                  phase = 0;
                  this.entered = false;
               } else if(subState == 2) {
                  if(settings.musicSetting == 1 && Display2.musicTrack == 3) {
                     Display2.music.stop();
                     Display2.musicTrack = 0;
                     Display2.music.load();
                     Display2.music.play();
                     settings.musicSetting = 1;
                  }

                  subState = 1;
               } else if(subState == 3) {
                  subState = 1;
               } else if(subState == 5) {
                  subState = 2;
                  dialogOpen = false;
               }

               this.cursorY = 0;
            } else if(this.stage == 0) {
               phase = 0;
               this.entered = false;
            } else if(this.stage == 1) {
               if(settings.musicSetting == 1 && Display2.musicTrack == 3) {
                  Display2.music.stop();
                  Display2.musicTrack = 0;
                  Display2.music.load();
                  Display2.music.play();
                  settings.musicSetting = 1;
               }

               this.stage = 0;
            } else if(this.stage == 2) {
               this.stage = 0;
            } else if(this.stage == 3) {
               this.stage = 1;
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

      KeyState.pressedKey = 0;
   }

   public final void onExit() {
      try {
         graphics3D.bindTarget(screenGraphics);
         graphics3D.clear(background);
         if(!this.entered) {
            inputHandler.render();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         graphics3D.releaseTarget();
      }

   }

   public final void onPaint() {
      if(phase == 0) {
         screenGraphics.drawImage(settings.barImage, (Display2.width >> 1) - 88, Display2.height - 30, 0);
         gameScreen.drawText(subScreen, (Display2.width >> 1) - (gameScreen.textWidth(subScreen) >> 1) - 3, Display2.height - 23);
         screenGraphics.drawRegion(this.buttonImage, 0, 0, 42, 19, 2, (Display2.width >> 1) - 42 - this.slideOffset, Display2.height - 19 - 6, 0);
         screenGraphics.drawImage(this.buttonImage, (Display2.width >> 1) + this.slideOffset, Display2.height - 19 - 6, 0);
         screenGraphics.drawRegion(this.panelImage, 0, 0, 79, 67, 2, (Display2.width >> 1) - 79, Display2.height - 67, 0);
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
            if(!settings.continueMode) {
               if(subState == 0) {
                  drawTitle();
               } else if(subState == 1) {
                  GameScreen.drawPanel(settings.panelTop, settings.panelMiddle, settings.panelBottom, (Display2.height >> 1) - 17 - 16, 2);
                  if(this.selectedItem == 0) {
                     settings.drawBar((Display2.height >> 1) - 16 - 6 - 12);
                     gameScreen.drawText(10, (Display2.width >> 1) - (gameScreen.measureText(10) >> 1), (Display2.height >> 1) - 16 - 6);
                     gameScreen.drawGrayText(11, (Display2.width >> 1) - (gameScreen.measureText(11) >> 1), (Display2.height >> 1) + 27 - 16);
                  } else {
                     gameScreen.drawGrayText(10, (Display2.width >> 1) - (gameScreen.measureText(10) >> 1), (Display2.height >> 1) - 16 - 6);
                     settings.drawBar((Display2.height >> 1) + 27 - 16 - 12);
                     gameScreen.drawText(11, (Display2.width >> 1) - (gameScreen.measureText(11) >> 1), (Display2.height >> 1) + 27 - 16);
                  }

                  if(settings.touchEnabled) {
                     if(KeyState.hoverTarget == 0) {
                        if(Display2.pointerY < (Display2.height >> 1) - 16 - 6 - 12 - 10 && KeyState.dragDirection == 1) {
                           this.repeatCounter += 10;
                           if(this.repeatCounter > 50) {
                              --this.selectedItem;
                              if(this.selectedItem < 0) {
                                 this.selectedItem = 1;
                              }

                              this.repeatCounter = 0;
                           }
                        }

                        if(Display2.pointerY > (Display2.height >> 1) + 27 - 16 - 12 + 10 && KeyState.dragDirection == 2) {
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

                     if(KeyState.hoverTarget == 3) {
                        if(this.selectedItem == 0) {
                           screenGraphics.setColor(16771656);
                           screenGraphics.drawRoundRect((Display2.width >> 1) - (gameScreen.textWidth(10) >> 1) - 4, Display2.pointerY - 50 - 2, gameScreen.textWidth(10) + 6 + 3, 20, 20, 20);
                           screenGraphics.setColor(12585992);
                           screenGraphics.fillRoundRect((Display2.width >> 1) - (gameScreen.textWidth(10) >> 1) - 3 + 1, Display2.pointerY - 50 - 2 + 1, gameScreen.textWidth(10) + 4 + 2, 19, 20, 20);
                           gameScreen.drawText(10, (Display2.width >> 1) - (gameScreen.measureText(10) >> 1), Display2.pointerY - 50);
                        } else {
                           screenGraphics.setColor(16771656);
                           screenGraphics.drawRoundRect((Display2.width >> 1) - (gameScreen.textWidth(11) >> 1) - 4, Display2.pointerY - 50 - 2, gameScreen.textWidth(11) + 6 + 3, 20, 20, 20);
                           screenGraphics.setColor(12585992);
                           screenGraphics.fillRoundRect((Display2.width >> 1) - (gameScreen.textWidth(11) >> 1) - 3 + 1, Display2.pointerY - 50 - 2 + 1, gameScreen.textWidth(11) + 4 + 2, 19, 20, 20);
                           gameScreen.drawText(11, (Display2.width >> 1) - (gameScreen.measureText(11) >> 1), Display2.pointerY - 50);
                        }
                     }
                  }
               } else if(subState == 2) {
                  if(settings.musicSetting == 1 && Display2.musicTrack == 0) {
                     Display2.music.stop();
                     Display2.musicTrack = 3;
                     Display2.music.load();
                     Display2.music.play();
                     settings.musicSetting = 1;
                  }

                  settings.renderPreview();
               } else if(subState == 3) {
                  screenGraphics.setClip(0, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, Display2.width, this.cursorY * 17 + 30);
                  GameScreen.drawPanel(settings.dialogTop, settings.dialogMiddle, settings.dialogBottom, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, 10);
                  screenGraphics.setClip(0, 0, Display2.width, Display2.height);

                  for(int i = 0; i < Display2.width / 41 + 1; ++i) {
                     screenGraphics.drawImage(settings.borderImage, i * 41, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, 0);
                     screenGraphics.drawImage(settings.borderImage, i * 41, (Display2.height >> 1) + (this.cursorY * 17 >> 1) + 15, 0);
                  }

                  gameScreen.drawWrappedText(27, 20, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 4);
               } else if(subState == 4) {
                  drawTitle();
               } else if(subState == 5) {
                  if(settings.musicSetting == 1 && Display2.musicTrack == 0) {
                     Display2.music.stop();
                     Display2.musicTrack = 3;
                     Display2.music.load();
                     Display2.music.play();
                     settings.musicSetting = 1;
                  }

                  settings.renderPreview();
                  if(GameScreen2.mode == 5) {
                     screenGraphics.setClip(0, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, Display2.width, this.cursorY * 17 + 40);
                  } else {
                     screenGraphics.setClip(0, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, Display2.width, this.cursorY * 17 + 30);
                  }

                  GameScreen.drawPanel(settings.dialogTop, settings.dialogMiddle, settings.dialogBottom, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, 10);
                  screenGraphics.setClip(0, 0, Display2.width, Display2.height);

                  for(int i = 0; i < Display2.width / 41 + 1; ++i) {
                     screenGraphics.drawImage(settings.borderImage, i * 41, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, 0);
                     if(GameScreen2.mode == 5) {
                        screenGraphics.drawImage(settings.borderImage, i * 41, (Display2.height >> 1) + (this.cursorY * 17 >> 1) + 15 + 10, 0);
                     } else {
                        screenGraphics.drawImage(settings.borderImage, i * 41, (Display2.height >> 1) + (this.cursorY * 17 >> 1) + 15, 0);
                     }
                  }

                  if(GameScreen2.mode == 5) {
                     gameScreen.drawWrappedText(62 + settings.level, 20, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 4 - 5);
                  } else {
                     gameScreen.drawWrappedText(62 + settings.level, 20, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 4);
                  }
               }
            } else if(this.stage == 0) {
               GameScreen.drawPanel(settings.panelTop, settings.panelMiddle, settings.panelBottom, (Display2.height >> 1) - 17 - 16, 2);
               if(this.selectedItem == 0) {
                  settings.drawBar((Display2.height >> 1) - 16 - 6 - 12);
                  gameScreen.drawText(44, (Display2.width >> 1) - (gameScreen.measureText(44) >> 1), (Display2.height >> 1) - 16 - 6);
                  gameScreen.drawGrayText(11, (Display2.width >> 1) - (gameScreen.measureText(11) >> 1), (Display2.height >> 1) + 27 - 16);
               } else {
                  gameScreen.drawGrayText(44, (Display2.width >> 1) - (gameScreen.measureText(44) >> 1), (Display2.height >> 1) - 16 - 6);
                  settings.drawBar((Display2.height >> 1) + 27 - 16 - 12);
                  gameScreen.drawText(11, (Display2.width >> 1) - (gameScreen.measureText(11) >> 1), (Display2.height >> 1) + 27 - 16);
               }

               if(settings.touchEnabled && KeyState.hoverTarget == 0) {
                  if(Display2.pointerY < (Display2.height >> 1) - 16 - 6 - 12 - 10 && KeyState.dragDirection == 1) {
                     this.repeatCounter += 10;
                     if(this.repeatCounter > 50) {
                        --this.selectedItem;
                        if(this.selectedItem < 0) {
                           this.selectedItem = 1;
                        }

                        this.repeatCounter = 0;
                     }
                  }

                  if(Display2.pointerY > (Display2.height >> 1) + 27 - 16 - 12 + 10 && KeyState.dragDirection == 2) {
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
            } else if(this.stage == 1) {
               if(settings.musicSetting == 1 && Display2.musicTrack == 0) {
                  Display2.music.stop();
                  Display2.musicTrack = 3;
                  Display2.music.load();
                  Display2.music.play();
                  settings.musicSetting = 1;
               }

               settings.renderPreview();
               if(settings.level == 5) {
                  screenGraphics.drawRegion(settings.iconSheet, 72, 0, 18, 18, 5, (Display2.width >> 1) - 4 - 24, Display2.height - 18, 0);
               } else if(settings.level == 0) {
                  screenGraphics.drawRegion(settings.iconSheet, 72, 0, 18, 18, 4, (Display2.width >> 1) + (Display2.width >> 5) + 12, Display2.height - 18, 0);
               } else if(settings.level != 0 || settings.level != 5) {
                  screenGraphics.drawRegion(settings.iconSheet, 72, 0, 18, 18, 5, (Display2.width >> 1) - 4 - 24, Display2.height - 18, 0);
                  screenGraphics.drawRegion(settings.iconSheet, 72, 0, 18, 18, 4, (Display2.width >> 1) + (Display2.width >> 5) + 12, Display2.height - 18, 0);
               }
            } else if(this.stage == 2) {
               screenGraphics.setClip(0, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, Display2.width, this.cursorY * 17 + 30);
               GameScreen.drawPanel(settings.dialogTop, settings.dialogMiddle, settings.dialogBottom, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, 10);
               screenGraphics.setClip(0, 0, Display2.width, Display2.height);

               for(int i = 0; i < Display2.width / 41 + 1; ++i) {
                  screenGraphics.drawImage(settings.borderImage, i * 41, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, 0);
                  screenGraphics.drawImage(settings.borderImage, i * 41, (Display2.height >> 1) + (this.cursorY * 17 >> 1) + 15, 0);
               }

               gameScreen.drawWrappedText(27, 20, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 4);
            } else if(this.stage == 3) {
               if(settings.musicSetting == 1 && Display2.musicTrack == 0) {
                  Display2.music.stop();
                  Display2.musicTrack = 3;
                  Display2.music.load();
                  Display2.music.play();
                  settings.musicSetting = 1;
               }

               settings.renderPreview();
               screenGraphics.setClip(0, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, Display2.width, this.cursorY * 17 + 30);
               GameScreen.drawPanel(settings.dialogTop, settings.dialogMiddle, settings.dialogBottom, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, 10);
               screenGraphics.setClip(0, 0, Display2.width, Display2.height);

               for(int i = 0; i < Display2.width / 41 + 1; ++i) {
                  screenGraphics.drawImage(settings.borderImage, i * 41, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 15, 0);
                  screenGraphics.drawImage(settings.borderImage, i * 41, (Display2.height >> 1) + (this.cursorY * 17 >> 1) + 15, 0);
               }

               gameScreen.drawWrappedText(62 + settings.level, 20, (Display2.height >> 1) - (this.cursorY * 17 >> 1) - 4);
            }
            break;
         case 1:
            settings.drawBar(0);
            gameScreen.drawText(1, (Display2.width >> 1) - (gameScreen.textWidth(1) >> 1), 9);
            GameScreen.drawPanel(settings.panelTop, settings.panelMiddle, settings.panelBottom, (Display2.height >> 1) - 17, 2);
            if(this.selectedItem == 0) {
               settings.drawBar((Display2.height >> 1) - 6 - 12);
               gameScreen.drawText(6, (Display2.width >> 1) - gameScreen.textWidth(6), (Display2.height >> 1) - 6);
               gameScreen.drawGrayText(13, (Display2.width >> 1) - gameScreen.measureText(13) + (gameScreen.measureText(6) >> 2), (Display2.height >> 1) + 27);
               if(this.soundMode == 1) {
                  gameScreen.drawText(7, (Display2.width >> 1) + (gameScreen.textWidth(6) >> 1), (Display2.height >> 1) - 6);
               } else if(this.soundMode == 2) {
                  gameScreen.drawText(8, (Display2.width >> 1) + (gameScreen.textWidth(6) >> 1), (Display2.height >> 1) - 6);
               }

               if(this.vibrateMode == 1) {
                  gameScreen.drawGrayText(7, (Display2.width >> 1) + (gameScreen.measureText(6) >> 1), (Display2.height >> 1) + 27);
               } else if(this.vibrateMode == 2) {
                  gameScreen.drawGrayText(8, (Display2.width >> 1) + (gameScreen.measureText(6) >> 1), (Display2.height >> 1) + 27);
               }
            } else {
               gameScreen.drawGrayText(6, (Display2.width >> 1) - gameScreen.measureText(6), (Display2.height >> 1) - 6);
               settings.drawBar((Display2.height >> 1) + 27 - 12);
               gameScreen.drawText(13, (Display2.width >> 1) - gameScreen.textWidth(13) + (gameScreen.measureText(6) >> 2), (Display2.height >> 1) + 27);
               if(this.vibrateMode == 1) {
                  gameScreen.drawText(7, (Display2.width >> 1) + (gameScreen.textWidth(6) >> 1), (Display2.height >> 1) + 27);
               } else if(this.vibrateMode == 2) {
                  gameScreen.drawText(8, (Display2.width >> 1) + (gameScreen.textWidth(6) >> 1), (Display2.height >> 1) + 27);
               }

               if(this.soundMode == 1) {
                  gameScreen.drawGrayText(7, (Display2.width >> 1) + (gameScreen.measureText(6) >> 1), (Display2.height >> 1) - 6);
               } else if(this.soundMode == 2) {
                  gameScreen.drawGrayText(8, (Display2.width >> 1) + (gameScreen.measureText(6) >> 1), (Display2.height >> 1) - 6);
               }
            }

            if(settings.touchEnabled && KeyState.hoverTarget == 0) {
               if(Display2.pointerY < (Display2.height >> 1) - 17 - 10 && KeyState.dragDirection == 1) {
                  --this.selectedItem;
                  if(this.selectedItem < 0) {
                     this.selectedItem = 1;
                  }
               }

               if(Display2.pointerY > (Display2.height >> 1) + 27 - 12 + 10 && KeyState.dragDirection == 2) {
                  ++this.selectedItem;
                  if(this.selectedItem > 1) {
                     this.selectedItem = 0;
                  }
               }
            }
            break;
         case 2:
            settings.drawBar(2);
            gameScreen.drawText(2, (Display2.width >> 1) - (gameScreen.textWidth(2) >> 1), 12);
            if(!selectionMade) {
               GameScreen.drawPanel(settings.panelTop, settings.panelMiddle, settings.panelBottom, (Display2.height >> 1) - 17 - 16, 3);
               if(this.rowIndex == 0) {
                  settings.drawBar((Display2.height >> 1) - 16 - 6 - 12);
                  gameScreen.drawText(22, (Display2.width >> 1) - (gameScreen.measureText(22) >> 1) - 4, (Display2.height >> 1) - 16 - 6);
                  gameScreen.drawGrayText(23, (Display2.width >> 1) - (gameScreen.measureText(23) >> 1), (Display2.height >> 1) + 27 - 16);
                  gameScreen.drawGrayText(52, (Display2.width >> 1) - (gameScreen.measureText(52) >> 1), (Display2.height >> 1) + 27 - 16 + 32);
               } else if(this.rowIndex == 1) {
                  gameScreen.drawGrayText(22, (Display2.width >> 1) - (gameScreen.measureText(22) >> 1), (Display2.height >> 1) - 16 - 6);
                  settings.drawBar((Display2.height >> 1) + 27 - 16 - 12);
                  gameScreen.drawText(23, (Display2.width >> 1) - (gameScreen.measureText(23) >> 1) - 4, (Display2.height >> 1) + 27 - 16);
                  gameScreen.drawGrayText(52, (Display2.width >> 1) - (gameScreen.measureText(52) >> 1), (Display2.height >> 1) + 27 - 16 + 32);
               } else if(this.rowIndex == 2) {
                  gameScreen.drawGrayText(22, (Display2.width >> 1) - (gameScreen.measureText(22) >> 1), (Display2.height >> 1) - 16 - 6);
                  gameScreen.drawGrayText(23, (Display2.width >> 1) - (gameScreen.measureText(23) >> 1), (Display2.height >> 1) + 27 - 16);
                  settings.drawBar((Display2.height >> 1) + 27 - 16 + 32 - 12);
                  gameScreen.drawText(52, (Display2.width >> 1) - (gameScreen.measureText(52) >> 1) - 4, (Display2.height >> 1) + 27 - 16 + 32);
               }

               if(settings.touchEnabled && KeyState.hoverTarget == 0) {
                  if(Display2.pointerY < (Display2.height >> 1) - 17 - 26 && KeyState.dragDirection == 1) {
                     --this.rowIndex;
                     if(this.rowIndex < 0) {
                        this.rowIndex = 2;
                     }
                  }

                  if(Display2.pointerY > (Display2.height >> 1) - 17 - 16 + 32 + 32 + 32 + 10 && KeyState.dragDirection == 2) {
                     ++this.rowIndex;
                     if(this.rowIndex > 2) {
                        this.rowIndex = 0;
                     }
                  }
               }
            } else {
               settings.drawFrame(settings.barImage, (Display2.height >> 1) - 45, 90);
               if(this.rowIndex == 1) {
                  screenGraphics.drawImage(settings.firstHelpIcon, 10, (Display2.height >> 1) - 45 + 6, 0);
                  gameScreen.drawWrappedText(21, 35, (Display2.height >> 1) - 45 + 6 + 2);
                  screenGraphics.drawImage(settings.secondHelpIcon, 10, (Display2.height >> 1) - 45 + 6 + 31, 0);
                  gameScreen.drawWrappedText(50, 35, (Display2.height >> 1) - 45 + 6 + 31 + 2);
                  screenGraphics.drawImage(settings.thirdHelpIcon, 10, (Display2.height >> 1) - 45 + 6 + 61, 0);
                  gameScreen.drawWrappedText(51, 35, (Display2.height >> 1) - 45 + 6 + 61 + 2);
               } else {
                  int pageNumber;
                  if(Display2.width > 200) {
                     this.hasScrollableItems = gameScreen.drawScrollText(47 + this.rowIndex, (Display2.width >> 1) - 88 - 40, (Display2.height >> 1) - 45 + 6, (Display2.height >> 1) - 45 + 6 + 68, this.sliderValue, (Display2.width >> 1) - 30);
                     this.maxValue = gameScreen.scrollLineCount(47 + this.rowIndex, (Display2.width >> 1) - 88 - 40, (Display2.height >> 1) - 45 + 6);
                  } else {
                     this.hasScrollableItems = gameScreen.drawScrollText(47 + this.rowIndex, 18, (Display2.height >> 1) - 45 + 6, (Display2.height >> 1) - 45 + 6 + 68, this.sliderValue, (Display2.width >> 1) - 30);
                     this.maxValue = gameScreen.scrollLineCount(47 + this.rowIndex, 18, (Display2.height >> 1) - 45 + 6);
                  }

                  if(this.sliderValue < 1) {
                     screenGraphics.drawRegion(settings.iconSheet, 72, 0, 18, 18, 4, (Display2.width >> 1) + (Display2.width >> 4) + 22, (Display2.height >> 1) + 45 + 6, 0);
                  } else if(this.hasScrollableItems) {
                     screenGraphics.drawRegion(settings.iconSheet, 72, 0, 18, 18, 5, (Display2.width >> 1) - 4 - 34, (Display2.height >> 1) + 45 + 6, 0);
                  } else {
                     screenGraphics.drawRegion(settings.iconSheet, 72, 0, 18, 18, 5, (Display2.width >> 1) - 4 - 34, (Display2.height >> 1) + 45 + 6, 0);
                     screenGraphics.drawRegion(settings.iconSheet, 72, 0, 18, 18, 4, (Display2.width >> 1) + (Display2.width >> 4) + 22, (Display2.height >> 1) + 45 + 6, 0);
                  }

                  // pages of five lines: current page, separator, page count
                  pageNumber = 1 + this.sliderValue / 5;
                  gameScreen.drawNumber(pageNumber, Display2.width >> 1, (Display2.height >> 1) + 45 + 7);
                  gameScreen.drawText(26, Display2.width >> 1, (Display2.height >> 1) + 45 + 7);
                  pageNumber = this.maxValue / 5 + 1;
                  gameScreen.drawNumber(pageNumber, (Display2.width >> 1) + (Display2.width >> 4) + 20, (Display2.height >> 1) + 45 + 7);
               }
            }
            break;
         case 3:
            settings.drawBar(2);
            gameScreen.drawText(3, (Display2.width >> 1) - (gameScreen.textWidth(2) >> 1), 12);
            settings.drawFrame(settings.barImage, (Display2.height >> 1) - 45, 90);
            if(Display2.width > 200) {
               this.rowOffset = 7;
            } else {
               this.rowOffset = 0;
            }

            if(this.sliderValue == 1) {
               screenGraphics.drawRegion(settings.iconSheet, 72, 0, 18, 18, 5, (Display2.width >> 1) - 4 - 24, (Display2.height >> 1) + 45 + 6, 0);
               gameScreen.drawGrayText(72, (Display2.width >> 1) - (gameScreen.measureText(72) >> 1), (Display2.height >> 1) - 45 + 6 + 15);
               gameScreen.drawGrayText(73, (Display2.width >> 1) - (gameScreen.measureText(73) >> 1), (Display2.height >> 1) - 45 + 6 + 15 + 17);
               gameScreen.drawGrayText(74, (Display2.width >> 1) - (gameScreen.measureText(74) >> 1), (Display2.height >> 1) - 45 + 6 + 15 + 17 + 17);
            } else {
               screenGraphics.drawRegion(settings.iconSheet, 72, 0, 18, 18, 4, (Display2.width >> 1) + (Display2.width >> 5) + 12, (Display2.height >> 1) + 45 + 6, 0);
               gameScreen.drawGrayText(68, (Display2.width >> 1) - (gameScreen.measureText(68) >> 1), this.rowOffset + ((Display2.height >> 1) - 45 + 6));
               gameScreen.drawGrayText(69, (Display2.width >> 1) - (gameScreen.measureText(69) >> 1), this.rowOffset + ((Display2.height >> 1) - 45 + 6) + 17);
               gameScreen.drawGrayText(70, (Display2.width >> 1) - (gameScreen.measureText(70) >> 1), this.rowOffset + ((Display2.height >> 1) - 45 + 6) + 17 + 17);
               if(Display2.width > 200) {
                  gameScreen.drawGrayText(71, (Display2.width >> 1) - (gameScreen.measureText(71) >> 1), this.rowOffset + ((Display2.height >> 1) - 45 + 6) + 17 + 17 + 17);
               } else {
                  gameScreen.drawWrappedText(71, 7, this.rowOffset + ((Display2.height >> 1) - 45 + 6) + 17 + 17 + 17);
               }
            }

            int pageNumber = 1 + this.sliderValue;
            gameScreen.drawNumber(pageNumber, Display2.width >> 1, (Display2.height >> 1) + 45 + 7);
            gameScreen.drawText(26, Display2.width >> 1, (Display2.height >> 1) + 45 + 7);
            pageNumber = 2;
            gameScreen.drawNumber(pageNumber, (Display2.width >> 1) + (Display2.width >> 5) + 10, (Display2.height >> 1) + 45 + 7);
            break;
         case 4:
            GameScreen.drawPanel(settings.panelTop, settings.panelMiddle, settings.panelBottom, (Display2.height >> 1) - 17, 1);
            gameScreen.drawText(17, (Display2.width >> 1) - (gameScreen.textWidth(17) >> 1), (Display2.height >> 1) - 7);
         }

         if(subScreen == 0 || subScreen == 1 || subScreen == 4) {
            screenGraphics.drawRegion(settings.iconSheet, 18, 0, 18, 18, 0, Display2.width - 22, Display2.height - 22, 0);
            if(settings.touchEnabled && Display2.pressX >= Display2.width - 50 && Display2.pressX <= Display2.width && Display2.pressY >= Display2.height - 60 && Display2.pressY <= Display2.height) {
               screenGraphics.drawImage(settings.highlightImage, Display2.width - 38, Display2.height - 38, 0);
            }
         }

         if(subScreen == 2) {
            if(!selectionMade) {
               screenGraphics.drawRegion(settings.iconSheet, 18, 0, 18, 18, 0, Display2.width - 22, Display2.height - 22, 0);
               if(settings.touchEnabled && Display2.pressX >= Display2.width - 50 && Display2.pressX <= Display2.width && Display2.pressY >= Display2.height - 60 && Display2.pressY <= Display2.height) {
                  screenGraphics.drawImage(settings.highlightImage, Display2.width - 38, Display2.height - 38, 0);
               }
            } else if(this.rowIndex != 1) {
               if(this.sliderValue >= 1 && Display2.pressX >= (Display2.width >> 1) - 4 - 24 && Display2.pressX <= (Display2.width >> 1) - 4 - 24 + 40 && Display2.pressY >= (Display2.height >> 1) + 45 + 6 && Display2.pressY <= (Display2.height >> 1) + 45 + 6 + 40) {
                  screenGraphics.drawImage(settings.highlightImage, (Display2.width >> 1) - 4 - 34, (Display2.height >> 1) + 45 + 6, 0);
               }

               if(!this.hasScrollableItems && Display2.pressX >= (Display2.width >> 1) + (Display2.width >> 5) + 12 && Display2.pressX <= (Display2.width >> 1) + (Display2.width >> 5) + 12 + 40 && Display2.pressY >= (Display2.height >> 1) + 45 + 6 && Display2.pressY <= (Display2.height >> 1) + 45 + 6 + 40) {
                  screenGraphics.drawImage(settings.highlightImage, (Display2.width >> 1) + (Display2.width >> 4) + 22, (Display2.height >> 1) + 45 + 6, 0);
               }
            }
         }

         if(subState != 4) {
            screenGraphics.drawRegion(settings.iconSheet, 36, 0, 18, 18, 0, 2, Display2.height - 22, 0);
            if(settings.touchEnabled && Display2.pressX >= 0 && Display2.pressX <= 50 && Display2.pressY >= Display2.height - 52 && Display2.pressY <= Display2.height) {
               screenGraphics.drawImage(settings.highlightImage, 0, Display2.height - 38, 0);
            }
         }
      }

      screenGraphics.setColor(0);
      screenGraphics.drawString("FPS", 200, 0, 0);
      gameScreen.drawDigits(fps, 230, 23);
      if(this.exitRequested) {
         this.resume();
         KeyState.switchScreen(2);
      }

   }

   public final void onKey(int keyCode) {
   }

   // camera placement for the level preview on tall screens
   private static void setLargeLayout() {
      if(settings.continueMode) {
         if(settings.level == 0) {
            settings.cameraDistance = 100;
            settings.cameraHeight = 0;
            GameScreen2.mode = 2;
         } else if(settings.level == 1) {
            settings.cameraDistance = 100;
            settings.cameraHeight = 0;
            GameScreen2.mode = 3;
         } else if(settings.level == 2) {
            settings.cameraDistance = 300;
            settings.cameraHeight = 0;
            GameScreen2.mode = 4;
         } else if(settings.level == 3) {
            settings.cameraDistance = 370;
            settings.cameraHeight = 0;
            GameScreen2.mode = 5;
         } else if(settings.level == 4) {
            settings.cameraDistance = 370;
            settings.cameraHeight = -70;
            settings.cameraYaw = 61;
            settings.cameraPitch = -179;
            GameScreen2.mode = 6;
         } else if(settings.level == 5) {
            settings.cameraDistance = 370;
            settings.cameraHeight = -70;
            settings.cameraYaw = 85;
            settings.cameraPitch = -187;
            GameScreen2.mode = 7;
         }
      } else if(GameScreen2.mode == 2) {
         settings.level = 0;
         settings.cameraYaw = 0;
         settings.cameraPitch = 0;
         settings.cameraDistance = 0;
         settings.cameraHeight = 0;
      } else if(GameScreen2.mode == 3) {
         settings.level = 1;
         settings.cameraYaw = 14;
         settings.cameraPitch = 1;
         settings.cameraDistance = 100;
         settings.cameraHeight = 0;
      } else if(GameScreen2.mode == 4) {
         settings.level = 2;
         settings.cameraYaw = 98;
         settings.cameraPitch = -109;
         settings.cameraDistance = 100;
         settings.cameraHeight = 0;
      } else if(GameScreen2.mode == 5) {
         settings.level = 3;
         settings.cameraYaw = -11;
         settings.cameraPitch = -134;
         settings.cameraDistance = 300;
         settings.cameraHeight = 0;
      } else if(GameScreen2.mode == 6) {
         settings.level = 4;
         settings.cameraYaw = 76;
         settings.cameraPitch = -14;
         settings.cameraDistance = 370;
         settings.cameraHeight = 0;
      } else if(GameScreen2.mode == 7) {
         settings.level = 5;
         settings.cameraYaw = 61;
         settings.cameraPitch = -179;
         settings.cameraDistance = 370;
         settings.cameraHeight = -70;
      }

   }

   // camera placement for the level preview on short screens
   private static void setSmallLayout() {
      if(settings.continueMode) {
         if(settings.level == 0) {
            settings.cameraDistance = 50;
            settings.cameraHeight = 0;
            GameScreen2.mode = 2;
         } else if(settings.level == 1) {
            settings.cameraDistance = 100;
            settings.cameraHeight = 0;
            GameScreen2.mode = 3;
         } else if(settings.level == 2) {
            settings.cameraDistance = 160;
            settings.cameraHeight = 0;
            GameScreen2.mode = 4;
         } else if(settings.level == 3) {
            settings.cameraDistance = 160;
            settings.cameraHeight = 0;
            GameScreen2.mode = 5;
         } else if(settings.level == 4) {
            settings.cameraDistance = 160;
            settings.cameraHeight = 0;
            settings.cameraYaw = 93;
            settings.cameraPitch = -103;
            GameScreen2.mode = 6;
         } else if(settings.level == 5) {
            settings.cameraDistance = 160;
            settings.cameraHeight = 0;
            settings.cameraYaw = 102;
            settings.cameraPitch = -112;
            GameScreen2.mode = 7;
         }
      } else if(GameScreen2.mode == 2) {
         settings.level = 0;
         settings.cameraYaw = 0;
         settings.cameraPitch = 0;
         settings.cameraDistance = 0;
         settings.cameraHeight = 0;
      } else if(GameScreen2.mode == 3) {
         settings.level = 1;
         settings.cameraYaw = 20;
         settings.cameraPitch = -7;
         settings.cameraDistance = 50;
         settings.cameraHeight = 0;
      } else if(GameScreen2.mode == 4) {
         settings.level = 2;
         settings.cameraYaw = 2;
         settings.cameraPitch = -67;
         settings.cameraDistance = 100;
         settings.cameraHeight = 0;
      } else if(GameScreen2.mode == 5) {
         settings.level = 3;
         settings.cameraYaw = 0;
         settings.cameraPitch = -67;
         settings.cameraDistance = 160;
         settings.cameraHeight = 0;
      } else if(GameScreen2.mode == 6) {
         settings.level = 4;
         settings.cameraYaw = 87;
         settings.cameraPitch = -18;
         settings.cameraDistance = 160;
         settings.cameraHeight = 0;
      } else if(GameScreen2.mode == 7) {
         settings.level = 5;
         settings.cameraYaw = 93;
         settings.cameraPitch = -103;
         settings.cameraDistance = 160;
         settings.cameraHeight = 0;
      }

   }

   private void handleSelect() {
      if(phase == 1) {
         if(subScreen == 0) {
            if(!settings.continueMode) {
               if(subState != 0 && subState != 4 && subState != 5) {
                  if(subState == 1) {
                     if(this.selectedItem == 0) {
                        subState = 2;
                        if(settings.levelImages == null) {
                           settings.loadRequest = 3;
                           settings.loadResources();
                        }
                     } else {
                        subState = 3;
                        this.cursorY = gameScreen.wrappedLineCount(27, 20, (Display2.height >> 1) - gameScreen.wrappedLineCount(27, 20, (Display2.height >> 1) - 55) * 17 >> 1);
                        settings.fadeAlpha = 75;
                     }
                  } else if(subState == 2 && settings.levelLoaded) {
                     subState = 5;
                     dialogOpen = true;
                     this.cursorY = gameScreen.wrappedLineCount(27, 20, (Display2.height >> 1) - gameScreen.wrappedLineCount(27, 20, (Display2.height >> 1) - 55) * 17 >> 1);
                     settings.fadeAlpha = 75;
                  } else if(subState == 3) {
                     subState = 4;
                     NodeCache.game.deleteSave();
                     settings.newGamePending = true;
                     settings.hudVisible = false;
                     settings.inputEnabled = false;
                     GameScreen2.mode = 1;
                     settings.pendingEvent = 0;
                     settings.level = 0;
                     if(Display2.height > 220) {
                        setLargeLayout();
                     } else {
                        setSmallLayout();
                     }

                     settings.fadeAlpha = 100;
                  }
               } else {
                  this.exitRequested = true;
               }
            } else if(this.stage == 3) {
               this.exitRequested = true;
               settings.newGamePending = false;
               settings.introShown = false;
               settings.hudVisible = true;
               settings.inputEnabled = true;
               if(settings.monsterImages == null) {
                  settings.loadRequest = 1;
                  settings.loadResources();
               }

               settings.started = true;
            } else if(this.stage == 2) {
               subState = 0;
               settings.started = false;
               GameScreen2.mode = 1;
               settings.continueMode = false;
               settings.continueFlag = 0;
               NodeCache.game.deleteSave();
               if(settings.monsterImages == null) {
                  settings.loadRequest = 1;
                  settings.loadResources();
               }

               settings.cameraYaw = 0;
               settings.cameraPitch = 0;
               settings.cameraDistance = 0;
               settings.cameraHeight = 0;
               settings.pendingEvent = 0;
               settings.newGamePending = true;
               settings.hudVisible = false;
               settings.inputEnabled = false;
               GameScreen2.mode = 1;
               settings.level = 0;
               if(Display2.height > 220) {
                  setLargeLayout();
               } else {
                  setSmallLayout();
               }

               settings.fadeAlpha = 100;
            } else if(this.stage == 1) {
               this.stage = 3;
               this.cursorY = gameScreen.wrappedLineCount(62 + settings.level, 20, (Display2.height >> 1) - gameScreen.wrappedLineCount(27, 20, (Display2.height >> 1) - 55) * 17 >> 1);
            } else if(this.stage == 0) {
               if(this.selectedItem == 0) {
                  this.stage = 1;
                  if(settings.levelImages == null) {
                     settings.loadRequest = 3;
                     settings.loadResources();
                  }
               } else {
                  this.stage = 2;
                  this.cursorY = gameScreen.wrappedLineCount(27, 20, (Display2.height >> 1) - gameScreen.wrappedLineCount(27, 20, (Display2.height >> 1) - 55) * 17 >> 1);
               }
            }
         }

         if(subScreen == 1) {
            if(this.selectedItem == 0) {
               if(this.soundMode == 1) {
                  this.soundMode = 2;
                  if(Display2.soundOn) {
                     Display2.music.stop();
                     Display2.soundOn = false;
                     settings.musicSetting = 2;
                  }
               } else {
                  this.soundMode = 1;
                  if(!Display2.soundOn) {
                     Display2.soundOn = true;
                     Display2.music.load();
                     Display2.music.play();
                     settings.musicSetting = 1;
                  }
               }
            } else if(this.vibrateMode == 2) {
               if(!MainMIDlet.vibrationOn) {
                  this.vibrateMode = 1;
                  MainMIDlet.vibrationOn = true;
                  MainMIDlet.vibrate();
                  settings.vibrationSetting = 1;
               }
            } else if(MainMIDlet.vibrationOn) {
               this.vibrateMode = 2;
               MainMIDlet.vibrationOn = false;
               settings.vibrationSetting = 2;
            }
         } else if(subScreen == 4) {
            this.confirmed = true;
            if(this.confirmed) {
               KeyState.owner.quit();
            }
         } else if(subScreen == 2) {
            selectionMade = true;
         }

      }
   }

   public final void render() {
   }

   public final void resume() {
      this.panelImage = null;
      this.buttonImage = null;
      this.tileImage = null;
      inputHandler.world = null;
      inputHandler.camera = null;
      inputHandler.light = null;
      inputHandler.sceneBackground = null;
      inputHandler.model = null;
      inputHandler.animation = null;
      inputHandler.texture = null;
      CutsceneDirector.globalTime = 0;
      inputHandler.frameIndex = 0;
      inputHandler.nodes = null;
      inputHandler = null;
      NodeCache.removeNode(3);
      NodeCache.removeNode(4);
      System.gc();
   }

   public final void pause() {
   }

   private static void drawTitle() {
      if(Display2.height > 250) {
         settings.drawLogo(61, (Display2.height >> 2) + (Display2.height >> 4), 100, 1, 1);
      } else {
         settings.drawLogo(61, (Display2.height >> 2) + (Display2.height >> 4), 82, 1, 1);
      }

      settings.drawBar(0);
      gameScreen.drawText(55, (Display2.width >> 1) - (gameScreen.measureText(55) >> 1), 12);
      gameScreen.drawNumber(1, (Display2.width >> 1) + (gameScreen.measureText(55) >> 1) + 15, 12);
   }
}
