import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class LoadingScreen implements Runnable {

    private Display2 canvas;
    public boolean running = false;
    private Image loadingSprite;
    private Thread thread = null;
    private boolean stagesPending;
    private int passes = 0;
    private int steps = 0;
    private long elapsedTime = 0;
    private int barSteps = 0;
    private int percent = 0;

    public LoadingScreen(Display2 canvas) {
        this.canvas = canvas;
    }

    public LoadingScreen() {
    }

    //Start loading screen
    public final void start() {
        Display2.music.release();
        GameState.background.setColor(0);
        try {
            loadingSprite = Image.createImage("/7s_loadingSprite.png");
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }

        GameState.currentTime = System.currentTimeMillis();

        running = true;
        if (GameState.ui.exitCode != 2) {
            stagesPending = true;
        }

        this.thread = new Thread(this);
        this.thread.start();
    }

    //Stop loading screen
    public final void stop() {
        running = false;
        MainMIDlet.loadingState = 0;
        GameState.currentTime = System.currentTimeMillis();
    }

    public final void run() {

        while (running) {

            if (!Display2.paused) {
                MainMIDlet.loadingState = 1;

                GameState.screenGraphics.setColor(3801395);


                GameState.screenGraphics.fillRect(0, 0, Display2.width, Display2.height);

                GameState.screenGraphics.drawImage(loadingSprite, (Display2.width >> 1) - 50, (Display2.height >> 3), 0);

                elapsedTime += 100;
                GameState.font.typeOut(12, (Display2.width >> 1) - (GameState.font.measureColorLine(12) >> 1) - 10, (Display2.height >> 3) + 96 + 15, elapsedTime);


                GameState.screenGraphics.setColor(0xFFFFFF);
                GameState.screenGraphics.drawRect((Display2.width >> 1) - (GameState.font.measureColorLine(12) >> 1) - 12 - (Display2.width >> 3), (Display2.height >> 3) + 96 + 15 + 40, 180, 18);

                GameState.screenGraphics.setColor(0xEECC57);
                GameState.screenGraphics.fillRect((Display2.width >> 1) - (GameState.font.measureColorLine(12) >> 1) - 12 + 1 - (Display2.width >> 3), (Display2.height >> 3) + 96 + 15 + 40 + 1, (barSteps * 9) - 1, 17);

                GameState.font.drawNumber(percent, (Display2.width >> 1) + 10, (Display2.height >> 3) + 96 + 15 + 40 + 32);

                GameState.font.drawIcon((byte) 5, (Display2.width >> 1) + 10, (Display2.height >> 3) + 96 + 15 + 40 + 32);

                GameState.canvasGraphics.drawRegion(Display2.buffer, 0, 0, ((Displayable) canvas).getHeight(), ((Displayable) canvas).getWidth(), Sprite.TRANS_ROT90, 0, 0, 0);


                if (steps < 10) {
                    if (elapsedTime > 1000) {
                        steps++;
                        barSteps++;
                        percent += 5;
                        elapsedTime = 0;
                    }
                } else if (elapsedTime > 1000) {//Reset time
                    steps = 0;
                    elapsedTime = 0;
                    BitmapFont.revealed = 0;
                    passes++;

                    if (stagesPending) {
                        if (GameState.ui.waterLayer != null) {
                            GameState.ui.releaseAssets();
                        }
                        switch (GameScreen2.level) {
                                        case 1: {
                                             NodeCache.loadStage(1);
                                             NodeCache.loadStage(2);
                                             NodeCache.loadStage(3);//Level1
                                         }
                                        break;

                                        case 2: {
                                                if(GameState.ui.reloadCommon)
                                                {    NodeCache.loadStage(1);
                                                     NodeCache.loadStage(2);
                                                }
                                                NodeCache.loadStage(4);
                                                NodeCache.loadStage(5);
                                               
                                        }
                                        break;


                                        case 3: {
                                             if(GameState.ui.reloadCommon)
                                                    NodeCache.loadStage(2);
                                             NodeCache.loadStage(6);
                                             NodeCache.loadStage(7);
                                         }
                                        break;

                                         case 4: {
                                             if(GameState.ui.reloadCommon)
                                                    NodeCache.loadStage(2);
                                             else
                                                  NodeCache.loadStage(-1);


                                             NodeCache.loadStage(8);
                                             NodeCache.loadStage(5);
                                             NodeCache.loadStage(1);
                                         }
                                        break;

                                        case 5: {
                                              if(GameState.ui.reloadCommon)
                                                    NodeCache.loadStage(2);
                                              NodeCache.loadStage(6);
                                              NodeCache.loadStage(9);
                                         }
                                        break;

                                         case 6: {
                                              if(GameState.ui.reloadCommon)
                                                    NodeCache.loadStage(2);
                                              else
                                                  NodeCache.loadStage(-1);

                                              NodeCache.loadStage(10);
                                              NodeCache.loadStage(1);
                                         }
                                        break;

                                        case 7: {
                                              if(GameState.ui.reloadCommon)
                                              {
                                                    NodeCache.loadStage(2);
                                                    NodeCache.loadStage(1);
                                              }

                                              NodeCache.loadStage(11);

                                         }
                                        break;

                         }

                         stagesPending = false;
                         GameState.ui.reloadCommon=false;

                    }
                }

                ((GameCanvas) canvas).flushGraphics();

                if (passes >= 2) {

                    passes = 0;
                    steps = 0;
                    barSteps = 0;
                    percent = 0;
                    BitmapFont.revealed = 0;

                    if (GameState.ui.exitCode != 2) {
                        if (Display2.soundOn) {
                            Display2.musicTrack = 1;
                            Display2.music.load();
                            Display2.soundOn = false;

                        }
                        Display2.setScreen(4);
                    } else {
                        GameState.ui.exitCode = 0;
                        if (GameScreen2.commonReleased) {
                            NodeCache.loadStage(-1);
                            GameScreen2.commonReleased = false;
                            GameScreen2.commonReloaded = true;
                        }

                        if (Display2.soundOn) {
                            if (Display2.musicTrack > 0) {
                                Display2.musicTrack = 0;
                                Display2.music.load();
                                Display2.soundOn = false;
                            }
                        }
                        Display2.setScreen(1);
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
