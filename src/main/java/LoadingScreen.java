import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class LoadingScreen implements Runnable {

    private KeyState canvas;
    public boolean running = false;
    private Image loadingSprite;
    private Thread thread = null;
    private boolean toActive;
    private int counter = 0;
    private int counter2 = 0;
    private long elapsedTime = 0;
    private int lDistance = 0;
    private int lCounter = 0;

    public LoadingScreen(KeyState canvas) {
        this.canvas = canvas;
    }

    public LoadingScreen() {
    }

    //Start loading screen
    public final void start() {
        Device.sound.stop();
        Globals.background.setColor(0);
        try {
            loadingSprite = Image.createImage("/7s_loadingSprite.png");
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }

        Globals.currentTime = System.currentTimeMillis();

        running = true;
        if (Globals.settings.loadMode != 2) {
            toActive = true;
        }

        this.thread = new Thread(this);
        this.thread.start();
    }

    //Stop loading screen
    public final void stop() {
        running = false;
        MainMIDlet.loadingState = 0;
        Globals.currentTime = System.currentTimeMillis();
    }

    public final void run() {

        while (running) {

            if (!KeyState.paused) {
                MainMIDlet.loadingState = 1;

                Globals.screenGraphics.setColor(3801395);


                Globals.screenGraphics.fillRect(0, 0, Device.width, Device.height);

                Globals.screenGraphics.drawImage(loadingSprite, (Device.width >> 1) - 50, (Device.height >> 3), 0);

                elapsedTime += 100;
                Globals.gameScreen.drawAnimatedText(12, (Device.width >> 1) - (Globals.gameScreen.textWidth(12) >> 1) - 10, (Device.height >> 3) + 96 + 15, elapsedTime);


                Globals.screenGraphics.setColor(0xFFFFFF);
                Globals.screenGraphics.drawRect((Device.width >> 1) - (Globals.gameScreen.textWidth(12) >> 1) - 12 - (Device.width >> 3), (Device.height >> 3) + 96 + 15 + 40, 180, 18);

                Globals.screenGraphics.setColor(0xEECC57);
                Globals.screenGraphics.fillRect((Device.width >> 1) - (Globals.gameScreen.textWidth(12) >> 1) - 12 + 1 - (Device.width >> 3), (Device.height >> 3) + 96 + 15 + 40 + 1, (lDistance * 9) - 1, 17);

                Globals.gameScreen.drawNumber(lCounter, (Device.width >> 1) + 10, (Device.height >> 3) + 96 + 15 + 40 + 32);

                Globals.gameScreen.drawSymbol((byte) 5, (Device.width >> 1) + 10, (Device.height >> 3) + 96 + 15 + 40 + 32);

                Globals.canvasGraphics.drawRegion(KeyState.buffer, 0, 0, ((Displayable) canvas).getHeight(), ((Displayable) canvas).getWidth(), 5, 0, 0, 0);


                if (counter2 < 10) {
                    if (elapsedTime > 1000) {
                        counter2++;
                        lDistance++;
                        lCounter += 5;
                        elapsedTime = 0;
                    }
                } else if (elapsedTime > 1000) {//Reset time
                    counter2 = 0;
                    elapsedTime = 0;
                    BitmapFont.revealed = 0;
                    counter++;

                    if (toActive) {
                        if (Globals.settings.data != null) {
                            Globals.settings.release();
                        }
                        switch (GameScreen2.mode) {
                                        case 1: {
                                             NodeCache.loadStage(1);
                                             NodeCache.loadStage(2);
                                             NodeCache.loadStage(3);//Level1
                                         }
                                        break;

                                        case 2: {
                                                if(Globals.settings.reloadCommon)
                                                {    NodeCache.loadStage(1);
                                                     NodeCache.loadStage(2);
                                                }
                                                NodeCache.loadStage(4);
                                                NodeCache.loadStage(5);
                                               
                                        }
                                        break;


                                        case 3: {
                                             if(Globals.settings.reloadCommon)
                                                    NodeCache.loadStage(2);
                                             NodeCache.loadStage(6);
                                             NodeCache.loadStage(7);
                                         }
                                        break;

                                         case 4: {
                                             if(Globals.settings.reloadCommon)
                                                    NodeCache.loadStage(2);
                                             else
                                                  NodeCache.loadStage(-1);


                                             NodeCache.loadStage(8);
                                             NodeCache.loadStage(5);
                                             NodeCache.loadStage(1);
                                         }
                                        break;

                                        case 5: {
                                              if(Globals.settings.reloadCommon)
                                                    NodeCache.loadStage(2);
                                              NodeCache.loadStage(6);
                                              NodeCache.loadStage(9);
                                         }
                                        break;

                                         case 6: {
                                              if(Globals.settings.reloadCommon)
                                                    NodeCache.loadStage(2);
                                              else
                                                  NodeCache.loadStage(-1);

                                              NodeCache.loadStage(10);
                                              NodeCache.loadStage(1);
                                         }
                                        break;

                                        case 7: {
                                              if(Globals.settings.reloadCommon)
                                              {
                                                    NodeCache.loadStage(2);
                                                    NodeCache.loadStage(1);
                                              }

                                              NodeCache.loadStage(11);

                                         }
                                        break;

                         }

                         toActive = false;
                         Globals.settings.reloadCommon=false;

                    }
                }

                ((GameCanvas) canvas).flushGraphics();

                if (counter >= 2) {

                    counter = 0;
                    counter2 = 0;
                    lDistance = 0;
                    lCounter = 0;
                    BitmapFont.revealed = 0;

                    if (Globals.settings.loadMode != 2) {
                        if (Device.soundPending) {
                            Device.soundTrack = 1;
                            Device.sound.play();
                            Device.soundPending = false;

                        }
                        KeyState.setScreen(4);
                    } else {
                        Globals.settings.loadMode = 0;
                        if (GameScreen2.loaded) {
                            NodeCache.loadStage(-1);
                            GameScreen2.loaded = false;
                            GameScreen2.skipUpdate = true;
                        }

                        if (Device.soundPending) {
                            if (Device.soundTrack > 0) {
                                Device.soundTrack = 0;
                                Device.sound.play();
                                Device.soundPending = false;
                            }
                        }
                        KeyState.setScreen(1);
                    }



                    stop();
                    return;
                }
            }

            try {
                thread.sleep(40);
            } catch (Exception e) {
            }

        }



    }
}
