/*
 * Draws a loading screen on its own thread and loads the current level's models partway through.
 * start launches the thread. On each loop iteration it paints a background, a sprite, typed text,
 * a progress bar and a percentage, then sleeps 40 ms. Progress is counted in iterations, not real
 * time: elapsedTime grows by 100 per unpaused iteration. Two passes of ten steps fill the bar. The
 * models load when the first pass closes, and after the second the thread picks the next screen
 * and calls stop.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class LoadingScreen implements Runnable {

    private MainCanvas canvas;
    public boolean running = false;
    private Image loadingSprite;
    private Thread thread = null;
    /**
     * Set by start unless exitCode is 2, and cleared after the one load, so models load at most
     * once per start.
     */
    private boolean stagesPending;
    /**
     * Count of closed ten-step passes; the screen ends when this reaches 2.
     */
    private int passes = 0;
    private int steps = 0;
    private long elapsedTime = 0;
    /**
     * Bar segments drawn, 9 pixels each. Unlike steps it is not reset between passes, so it
     * reaches 20, and the fill width 20 × 9 − 1 = 179 just fits inside the 180-pixel outline.
     */
    private int barSteps = 0;
    private int percent = 0;

    public LoadingScreen(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public LoadingScreen() {
    }

    //Start loading screen
    public final void start() {
        // Music is released before loading; run loads a track again at the end if soundOn is set.
        MainCanvas.music.release();
        GameState.background.setColor(0);
        try {
            // On failure loadingSprite stays null and the error is only printed.
            loadingSprite = Image.createImage("/7s_loadingSprite.png");
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }

        GameState.currentTime = System.currentTimeMillis();

        running = true;
        // Coming back with exitCode 2 skips model loading, and run then opens screen 1 instead of
        // 4.
        if (GameState.ui.exitCode != 2) {
            stagesPending = true;
        }

        this.thread = new Thread(this);
        this.thread.start();
    }

    //Stop loading screen
    public final void stop() {
        // Clearing running ends the loop in run at its next check; loadingState returns to 0 and
        // the game clock is restarted.
        running = false;
        MainMIDlet.loadingState = 0;
        GameState.currentTime = System.currentTimeMillis();
    }

    public final void run() {

        // While paused nothing is drawn or counted; the loop only sleeps and polls.
        while (running) {

            if (!MainCanvas.paused) {
                MainMIDlet.loadingState = 1;

                GameState.screenGraphics.setColor(3801395);


                GameState.screenGraphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);

                GameState.screenGraphics.drawImage(loadingSprite, (MainCanvas.width >> 1) - 50, (MainCanvas.height >> 3), 0);

                // A step needs elapsedTime above 1000, that is 11 iterations of 100; with the 40
                // ms sleep plus drawing, a step takes a little over 440 ms.
                elapsedTime += 100;
                GameState.font.typeOut(12, (MainCanvas.width >> 1) - (GameState.font.measureColorLine(12) >> 1) - 10, (MainCanvas.height >> 3) + 96 + 15, elapsedTime);


                GameState.screenGraphics.setColor(0xFFFFFF);
                GameState.screenGraphics.drawRect((MainCanvas.width >> 1) - (GameState.font.measureColorLine(12) >> 1) - 12 - (MainCanvas.width >> 3), (MainCanvas.height >> 3) + 96 + 15 + 40, 180, 18);

                GameState.screenGraphics.setColor(0xEECC57);
                // The fill sits one pixel inside the outline; at 0 steps its width is -1, so
                // fillRect draws nothing.
                GameState.screenGraphics.fillRect((MainCanvas.width >> 1) - (GameState.font.measureColorLine(12) >> 1) - 12 + 1 - (MainCanvas.width >> 3), (MainCanvas.height >> 3) + 96 + 15 + 40 + 1, (barSteps * 9) - 1, 17);

                // percent rises 5 per step, so two passes of 10 steps end at 100.
                GameState.font.drawNumber(percent, (MainCanvas.width >> 1) + 10, (MainCanvas.height >> 3) + 96 + 15 + 40 + 32);

                GameState.font.drawIcon((byte) 5, (MainCanvas.width >> 1) + 10, (MainCanvas.height >> 3) + 96 + 15 + 40 + 32);

                // The off-screen buffer is copied to the canvas rotated by 90 degrees, so the
                // canvas height is given as the region width and its width as the region height.
                GameState.canvasGraphics.drawRegion(MainCanvas.buffer, 0, 0, ((Displayable) canvas).getHeight(), ((Displayable) canvas).getWidth(), Sprite.TRANS_ROT90, 0, 0, 0);


                // Each time elapsedTime passes 1000, a segment and 5 percent are added; the
                // eleventh time in a pass closes the pass instead.
                if (steps < 10) {
                    if (elapsedTime > 1000) {
                        steps++;
                        barSteps++;
                        percent += 5;
                        elapsedTime = 0;
                    }
                } else if (elapsedTime > 1000) {//Reset time
                    // The step counter, elapsed time and BitmapFont.revealed are cleared together
                    // when a pass closes.
                    steps = 0;
                    elapsedTime = 0;
                    BitmapFont.revealed = 0;
                    passes++;

                    // Only the first pass to close loads models; loading blocks this thread, so
                    // the screen is not redrawn until it returns.
                    if (stagesPending) {
                        if (GameState.ui.waterLayer != null) {
                            GameState.ui.releaseAssets();
                        }
                        // Level 1 always loads stages 1, 2 and 3. The other levels load the shared
                        // stage 2, plus stage 1 for levels 2 and 7, only when reloadCommon is set.
                        // Levels 4 and 6 load stage -1 when it is not. Any other level value loads
                        // nothing.
                        switch (PlayScreen.level) {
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
                         // Cleared so the next loading screen skips the shared stages unless
                         // something sets it again.
                         GameState.ui.reloadCommon=false;

                    }
                }

                ((GameCanvas) canvas).flushGraphics();

                // After the second pass every counter is cleared so the next start begins from an
                // empty bar.
                if (passes >= 2) {

                    passes = 0;
                    steps = 0;
                    barSteps = 0;
                    percent = 0;
                    BitmapFont.revealed = 0;

                    // A normal load plays track 1 and opens screen 4. Coming back with exitCode 2
                    // instead clears exitCode, reloads stage -1 if PlayScreen released it,
                    // switches to track 0 if another track was set, and opens screen 1.
                    if (GameState.ui.exitCode != 2) {
                        if (MainCanvas.soundOn) {
                            MainCanvas.musicTrack = 1;
                            MainCanvas.music.load();
                            MainCanvas.soundOn = false;

                        }
                        MainCanvas.setScreen(4);
                    } else {
                        GameState.ui.exitCode = 0;
                        if (PlayScreen.commonReleased) {
                            NodeCache.loadStage(-1);
                            PlayScreen.commonReleased = false;
                            PlayScreen.commonReloaded = true;
                        }

                        if (MainCanvas.soundOn) {
                            if (MainCanvas.musicTrack > 0) {
                                MainCanvas.musicTrack = 0;
                                MainCanvas.music.load();
                                MainCanvas.soundOn = false;
                            }
                        }
                        MainCanvas.setScreen(1);
                    }



                    // stop clears running, and the return leaves run at once, so this thread ends
                    // here.
                    stop();
                    return;
                }
            }

            try {
                // Thread.sleep is static and sleeps the calling thread, which is this loading
                // thread.
                thread.sleep(40);
            } catch (Exception e) {
            }

        }



    }
}
