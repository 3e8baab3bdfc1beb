import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/*
 Startup splash: shows the logo, asks whether sound should be on,
 plays a short animation and then hands over to the game canvas.
 */

public class SplashCanvas extends Canvas implements Runnable {
    int logoWidth;
    int logoHeight;
    int bgWidth;
    int bgHeight;
    int width;
    int height;
    public String mimeType = "";
    MIDlet midlet;
    Displayable nextScreen = null;
    Image logoImage;
    Image askImage;
    Player clip;
    GameCanvas gameCanvas;

    public static boolean soundOn = false;
    public static boolean splashAnimation = true;
    public static boolean showLogo = true;
    public static boolean showSoundAsk = true;

    Image logo51Image;
    Image logo52Image;

    private volatile Thread timerThread = null;

    Image bgImage = null;
    Image[] logo5nImage;
    public static int index = 0;
    /**
     * X centres of the three animation columns, relative to the background image.
     */
    int[] columnx = new int[] {35, 88, 140};
    int[] yOffsets = new int[] {16, 14, 5, 1, -3, -2, 2};
    int[] offSety = new int[] {16, 12, 2, -8, -12};
    /**
     * In drawFrame these values act as tags for image 5, not as offsets. 18 draws logo51, 15 draws
     * logo5nImage[5], -2 draws logo52 and 0 draws nothing. They must stay distinct.
     */
    int[] frameType = new int[] {18, 15, -2, 0};
    int oriy = 72;
    long lastTime = 0;
    /**
     * animationFrame copies this value when the canvas is built. A later change only affects the
     * minimum frame spacing in run.
     */
    public static int waitTime = 40;
    int leftSoftKey = -6;   // sound on
    int rightSoftKey = -7;  // sound off

    // each row: three (image, y offset) pairs, one per column, then the frame delay
    // an image of -1 means the column is not drawn

    int[][] animationFrame = new int[][] {
        {2, yOffsets[6], 0, yOffsets[6], 1, yOffsets[6], 500},
        {2, yOffsets[2], 0, yOffsets[2], 1, yOffsets[2], waitTime},
        {2, yOffsets[1], 0, yOffsets[1], 1, yOffsets[1], waitTime},
        {2, yOffsets[0], 0, yOffsets[0], 1, yOffsets[0], waitTime, 2},
        { -1, frameType[0], -1, frameType[0], -1, frameType[0], waitTime},
        { -1, frameType[0], 5, frameType[0], -1, frameType[0], waitTime},
        {
            -1, frameType[0], 5, frameType[1], -1, frameType[0], waitTime
        },
        {
            -1, frameType[0], 5, frameType[2], -1, frameType[0], waitTime
        },
        {
            -1, frameType[0], 5, frameType[3], -1, frameType[0], waitTime
        },
        { -1, frameType[0], 5, frameType[0], -1, frameType[0], waitTime},
        {
            -1, frameType[0], 5, frameType[1], 5, frameType[0], waitTime, 1
        },
        {
            -1, frameType[0], 5, frameType[2], 5, frameType[1], waitTime
        },
        {5, frameType[0], 5, frameType[3], 5, frameType[2], waitTime},
        {5, frameType[1], 5, frameType[0], 5, frameType[3], waitTime},
        {5, frameType[2], 5, frameType[1], 5, frameType[0], waitTime},
        {5, frameType[3], 5, frameType[2], 5, frameType[1], waitTime},
        {5, frameType[0], 5, frameType[3], 5, frameType[2], waitTime},
        {5, frameType[1], 5, frameType[0], 5, frameType[3], waitTime},
        {5, frameType[2], 2, yOffsets[0], 5, frameType[0], waitTime},
        {5, frameType[3], 2, yOffsets[1], 5, frameType[1], waitTime},
        {5, frameType[0], 2, yOffsets[2], 5, frameType[2], waitTime},
        {5, frameType[1], 2, yOffsets[3], 5, frameType[3], waitTime},
        {5, frameType[2], 2, yOffsets[4], 5, frameType[0], waitTime},
        {5, frameType[3], 2, yOffsets[5], 5, frameType[1], waitTime},
        {3, yOffsets[0], 2, yOffsets[6], 5, frameType[2], waitTime},
        {3, yOffsets[1], 2, yOffsets[6], 5, frameType[3], waitTime},
        {3, yOffsets[2], 2, yOffsets[6], 5, frameType[0], waitTime},
        {3, yOffsets[3], 2, yOffsets[6], 5, frameType[1], waitTime},
        {3, yOffsets[4], 2, yOffsets[6], 5, frameType[2], waitTime},
        {3, yOffsets[5], 2, yOffsets[6], 5, frameType[3], waitTime},
        {4, yOffsets[0], 2, yOffsets[6], 3, yOffsets[6], waitTime},
        {4, yOffsets[1], 2, yOffsets[6], 3, yOffsets[6], waitTime},
        {4, yOffsets[2], 2, yOffsets[6], 3, yOffsets[6], waitTime},
        {4, yOffsets[6], 2, yOffsets[6], 3, yOffsets[6], 1000}
    };


    public SplashCanvas(MIDlet mid, Displayable nextScreen, GameCanvas
                        gameCanvas, int leftSoftKey, int rightSoftKey, int width, int height,
                        String mimeType) {

        // The logo and background images must load. loadImg only prints on failure, so a missing
        // image shows up as an exception at the size reads below.
        this.setFullScreenMode(true);

        this.midlet = mid;
        this.nextScreen = nextScreen;
        this.mimeType = mimeType;

        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.width = width;
        this.height = height;
        this.gameCanvas = gameCanvas;
        loadImg();
        loadSound();

        Display.getDisplay(midlet).setCurrent(this);

        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        bgWidth = bgImage.getWidth();
        bgHeight = bgImage.getHeight();

    }

    private void start() {
        timerThread = new Thread(this);
        timerThread.start();

    }

    protected void showNotify() {
        // Starts the timer thread only while none is recorded. stopT clears the field when the
        // sequence ends.
        if (timerThread == null) {
            start();
        }
    }

    public void pointerPressed(int x, int y) {
        // Fixed touch zones: below y 290, x under 70 acts as the left soft key and x over 170 as
        // the right. Taps in between do nothing.
        if (y > 290) { //touch in the soft key area
            if ( (x < 70)) { ///on left
                keyPressed(leftSoftKey);
            } else if ( (x > 170)) { ///on right
                keyPressed(rightSoftKey);

            }
        }
    }

    public void pointerReleased(int x, int y) {
        if (y > 290) { //touch in the soft key area
            if ( (x < 70)) { ///on left
                keyReleased(leftSoftKey);
            } else if ( (x > 170)) { ///on right
                keyReleased(rightSoftKey);

            }
        }

    }

    public void keyPressed(int keyCode) {
        // Keys count only while the sound question is shown. Either soft key ends the polling loop
        // in run and lets the animation start.
        if (showSoundAsk) {
            if ( (keyCode == leftSoftKey)) {
                soundOn = true;
                splashAnimation = true;
                showSoundAsk = false;
            } else if (keyCode == rightSoftKey) {
                soundOn = false;
                splashAnimation = true;
                showSoundAsk = false;
            }
        }

    }

    public void keyReleased(int keyCode) {
    }

    public void paint(Graphics g) {

        // Screens are chosen in order: logo, then the sound question, then the animation, then
        // plain black.
        g.setClip(0, 0, width, height);
        g.setColor(0); // default color is black
        g.fillRect(0, 0, width, height);

        g.setClip(0, 0, width, height);
        if (showLogo) {

            g.setColor(0); // default color is black
            g.fillRect(0, 0, width, height);
            g.translate( (width - logoWidth) / 2, (height - logoHeight) / 2);
            g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        } else if (showSoundAsk) {
            g.setColor(0); // default color is black
            g.fillRect(0, 0, width, height);
            g.translate( (width - logoWidth) / 2, (height - logoHeight) / 2);
            g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // The centring is undone so askImage sits at the screen's bottom-left corner.
            g.translate( -(width - logoWidth) / 2, -(height - logoHeight) / 2);
            g.drawImage(askImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);

        } else if (splashAnimation && index < animationFrame.length) {  //after click a button in Sound ask ,paint animation
            drawFrame(g);

        } else {
            g.setColor(0); // default color is black
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    public synchronized void stopT() {
        if (timerThread != null) {
            timerThread = null;

        }

    }

    /**
     * Shows the logo for 2 seconds, polls every 200 ms until a sound choice is made, then plays
     * the frames. The finally block always hands over to the game, even after an exception.
     */
    public void run() {
        try {

            if (showLogo) {  //if not showed
                repaint();
                serviceRepaints();
                Thread.currentThread().sleep(2000);
                showLogo = false;

            }
            while (showSoundAsk) {
                repaint();
                serviceRepaints();
                Thread.currentThread().sleep(200);
            }

            while (splashAnimation) {

                // index is static and only grows, so the clip starts once, on the first frame.
                if (index == 0) {
                    startSound();
                }
                repaint();
                serviceRepaints();

                // Sleeps for the row's delay, then tops up so at least waitTime ms pass between
                // frame ends. The first pass only records the time.
                Thread.currentThread().sleep(animationFrame[index][6]);
                index++;
                if (lastTime == 0) {
                    lastTime = System.currentTimeMillis();
                } else {
                    long time = System.currentTimeMillis() - lastTime;
                    if (time < waitTime) {
                        Thread.currentThread().sleep(waitTime - time);
                    }
                    lastTime = System.currentTimeMillis();
                }

                if (index >= animationFrame.length) {
                    splashAnimation = false;
                }
            }

        } catch (Exception e) {}
        finally { //go to the next screen
            // Handover order: show the next screen, release the splash images and clip, start the
            // game and its timer, then apply the sound choice.
            stopT();
            if (nextScreen != null) {
                Display.getDisplay(midlet).setCurrent(nextScreen);

                releaseImg();
                gameCanvas.setFullScreenMode(true);
                gameCanvas.startGame();
                gameCanvas.startTimer(); //start game
                gameCanvas.setFullScreenMode(true);
                gameCanvas.setSoundEnabled(soundOn);
                System.out.println("backCanvas");
            }
        }
    }

    public void loadImg() {
        try {

            logoImage = Image.createImage("/gameLogo.png");
            askImage = Image.createImage("/soundAsk.png");
            bgImage = Image.createImage("/bg.png");
            logo5nImage = new Image[6];
            for (int i = 0; i < 6; i++) {
                // Loads /logo0.png to /logo5.png. The array index is the image id used in
                // animationFrame, so id 5 needs six entries.
                logo5nImage[i] = Image.createImage("/logo" + i + ".png");
            }
            logo51Image = Image.createImage("/logo51.png");
            logo52Image = Image.createImage("/logo52.png");

        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }

    public void loadSound() {
        try {

            // Only these three types are handled. Any other type leaves clip null; the exception
            // that follows is swallowed and the splash stays silent.
            if (mimeType.equals("audio/amr")) {
                clip = Manager.createPlayer( (midlet.getClass()).
                    getResourceAsStream(
                    "/sound1.amr"), mimeType);
            } else if (mimeType.equals("audio/midi")) {
                clip = Manager.createPlayer( (midlet.getClass()).
                    getResourceAsStream(
                    "/sound1.mid"), mimeType);
            } else if (mimeType.equals("audio/x-wav")) {
                clip = Manager.createPlayer( (midlet.getClass()).
                    getResourceAsStream(
                    "/sound1.wav"), mimeType);
            }
            // Realized and prefetched here at volume 60 so startSound can begin with little delay.
            clip.realize();
            VolumeControl vc = (VolumeControl) clip.getControl(
                "VolumeControl");
            if (vc != null) {
                vc.setLevel(60);
            }
            clip.prefetch();

        } catch (Exception e) {}
    }

    public void startSound() {
        try {
            if ( (soundOn)&&clip != null) { //for the sound
                clip.start();
            }
        } catch (Exception e) {}
    }

    /**
     * Expects loadImg to have created logo5nImage. Closing clip frees the audio device for the
     * game.
     */
    public void releaseImg() {
        logoImage = null;
        askImage = null;
        bgImage = null;
        for (int i = 0; i < logo5nImage.length; i++) {
            logo5nImage[i] = null;
        }
        logo51Image = null;
        logo52Image = null;
        if (clip != null) {
            clip.close();
        }
        clip = null;
    }

    /**
     * The translation to the centred background is kept, so all column positions are relative to
     * the background's top-left corner.
     */
    public void drawFrame(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0); // default color is black
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.translate( (width - bgWidth) / 2, (height - bgHeight) / 2);
        g.drawImage(bgImage, 0, 0, 0);
        //three columns
        for (int column = 0; column < 3; column++) {
            if (animationFrame[index][column * 2] != -1) {
                int locx = columnx[column];
                // Images 3 and 4 always move to the left and right columns, whatever column slot
                // they are listed in.
                if (animationFrame[index][column * 2] == 3) {
                    locx = columnx[0]; //left column
                }
                if (animationFrame[index][column * 2] == 4) {
                    locx = columnx[2]; //right column
                }

                if (animationFrame[index][column * 2] == 5) {
                    // logo51 and logo52 are shifted 1 pixel left in the middle and right columns.
                    // logo5nImage[5] is not shifted.
                    int[] offx = new int[] {0, -1, -1};
                    if (animationFrame[index][column * 2 + 1] == frameType[0]) {
                        g.drawImage(logo51Image, locx + offx[column], 73,
                                    Graphics.TOP | Graphics.HCENTER);
                    } else if (animationFrame[index][column * 2 + 1] == frameType[1]) {
                        g.drawImage(logo5nImage[animationFrame[index][column * 2]],
                                    locx, 100,
                                    Graphics.VCENTER | Graphics.HCENTER);
                    } else if (animationFrame[index][column * 2 + 1] == frameType[2]) {
                        g.drawImage(logo52Image, locx + offx[column], 72,
                                    Graphics.TOP | Graphics.HCENTER);
                    }

                } else {
                    // Other images are centred at y = offset + 100. For example, yOffsets[0] = 16
                    // places the image centre at y 116.
                    g.drawImage(logo5nImage[animationFrame[index][column * 2]], locx,
                                animationFrame[index][column * 2 + 1] + 100,
                                Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

}
