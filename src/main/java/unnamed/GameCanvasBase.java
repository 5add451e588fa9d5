/*
 * Runs the game loop on its own thread at a target of 60 ms per frame. While running, each pass
 * advances the ResourceLoader by one key, calls the subclass update, then repaints synchronously
 * and sleeps out the rest of the frame. paint draws the subclass frame with a fade overlay and an
 * optional frame-rate counter. Once the loop catches an exception, paint shows an error screen
 * instead. showNotify and hideNotify toggle running and mark the current load step to be redone.
 * Key events are folded into the keyState bit mask through keyMask. A subclass supplies update,
 * drawFrame and onHide, and must call startThread.
 */
package unnamed;

import GoldenAxe.GoldenAxe_2;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvasBase extends Canvas implements Runnable {
    /**
     * Bit mask of held keys built by keyMask, for example bits 1, 2, 4 and 8 alone or combined.
     */
    public static int keyState = 0;
    /**
     * Set to 1 on any handled press, and back to 0 when a release leaves keyState at 0.
     */
    public static int keyAction = 0;
    private static int gameAction = 0;
    public static int pauseState;
    private Thread loopThread;
    /**
     * While non-null, run feeds this loader one key per frame.
     */
    public static ResourceLoader resources;
    public static Random random;
    /**
     * paint draws a game frame only when this is set. It is cleared while drawFrame runs and set
     * again afterwards.
     */
    private static boolean repaintFlag;
    private static boolean startupDone;
    /**
     * Toggled by showNotify and hideNotify; while false the loop only sleeps.
     */
    private static boolean running;
    /**
     * Added to fadeLevel on each painted frame; 0 means no fade is in progress.
     */
    private static int fadeStep;
    private static int fadeLevel;
    /**
     * The low 24 bits are the colour and the top byte is replaced by fadeLevel before drawing.
     */
    private static int fadeColor;
    /**
     * paint fills canvasWidth entries, so it must be at least that long.
     */
    public static int[] pixelBuffer;
    /**
     * Tells the loader to redo its last step after a pause.
     */
    public static boolean loadInterrupted = false;
    public static int screenId;
    private static long frameStartTime;
    /**
     * Full frame duration including the sleep, which the frame-rate display uses.
     */
    private static long frameTime;
    private static long loopCount;
    public static int canvasHeight;
    public static int canvasWidth;
    public static String appName;
    public static String appVersion;
    public static String appVendor;
    public static String supportAddress = null;
    public static boolean showFps = false;
    public static boolean restricted;
    public static boolean upsellEnabled;
    public static boolean debugEnabled;
    public static String demoUrl;
    public static String upsellUrl;
    public static String upsellSplash;
    /**
     * Once set, the loop skips loading and update, and paint shows it; nothing in this class
     * clears it.
     */
    private String errorMessage;
    /**
     * Appended to the error text to show where the pass failed: loading, update or after update.
     */
    private String loopStage;
    private static boolean spareFlag = false;

    /**
     * Resets the shared statics so a new canvas starts with no keys held and nothing loaded.
     */
    public GameCanvasBase() {
        errorMessage = null;
        loopStage = " 0";
        loopThread = null;
        startupDone = false;
        repaintFlag = true;
        running = false;
        keyState = 0;
        keyAction = 0;
        gameAction = 0;
        screenId = 0;
        this.setFullScreenMode(true);
    }

    public void releaseResources() {
        if (resources != null)
            resources.release();
        resources = null;
        ByteUtil.gcAndPause();
    }

    public abstract void update();

    public abstract void drawFrame(Graphics g);

    /**
     * The outer loop restarts the inner loop after any exception, so the thread never ends.
     */
    public final void run() {
        while (true) {

            try {
                while (true) {
                    frameStartTime = System.currentTimeMillis();
                    if (!running) {
                        // Paused: idle until the canvas is shown again
                        System.out.println("sitting in pause");
                        GoldenAxe_2.sleepFor(100);
                    } else {
                        loopCount++;
                        // With an error set the loop still repaints, so the error screen stays
                        // visible.
                        if (errorMessage == null) {
                            loopStage = " 1";

                            if (resources != null) { // Load something?
                                ResourceLoader scene = resources;
                                int result = 0;
                                // While the scene's state is 6, one entry of keys is handled per
                                // frame. The game keeps updating and drawing while loading.
                                if (scene.state == 6) {
                                    int loadResult;
                                    // If the pause came after a real resource, that resource is
                                    // unloaded and the index steps back, so it loads again.
                                    // Entries whose high word is -1 are not unloaded.
                                    if (loadInterrupted) {
                                        if (scene.keyIndex > 0
                                                && (int) (scene.keys[scene.keyIndex - 1] >> 32) != -1) {
                                            --scene.keyIndex;
                                            scene.unload(scene.keys[scene.keyIndex]);
                                        }
                                        loadInterrupted = false;
                                    }
                                    long entry;
                                    // Skips zero entries but stops at the last index even if that
                                    // entry is zero.
                                    for (; (entry = scene.keys[scene.keyIndex]) == 0L && (scene.keyIndex < scene.keys.length - 1); scene.keyIndex++) {
                                    }
                                    load: {
                                        if (entry != 0L) {
                                            // Entries whose high word is -1 are commands rather
                                            // than resource ids; only the two values below do
                                            // anything.
                                            if ((int) (entry >> 32) == -1) {
                                                // special case
                                                if (entry == -4294967296L) {
                                                    // 0xFFFFFFFF00000000
                                                    scene.readChunk();
                                                } else if (entry == -4294967295L) {
                                                    // 0xFFFFFFFF00000001
                                                    scene.loadTexts();
                                                }
                                            } else {
                                                // The resource id is the low 32 bits; ids already in
                                                // the map are skipped.
                                                scene.lookupKey.value = (int) entry;
                                                if (!scene.resources.containsKey(scene.lookupKey)) {
                                                    // This actually loads the resource.
                                                    System.gc();
                                                    // Allows four attempts in all. Failures drop the
                                                    // count 3, 2, 1, 0 and -1, and only -1 ends loading
                                                    // with an error.
                                                    scene.retriesLeft = 3;
                                                    int loaded = 0; // keep trying loading
                                                    while (loaded == 0) {
                                                        scene.readResource(entry);
                                                        scene.lookupKey.value = (int) entry;
                                                        if (scene.resources.get(scene.lookupKey) != null) {
                                                            // success!
                                                            loaded = 1;
                                                        } else { // failure!
                                                            --scene.retriesLeft;
                                                            if (scene.retriesLeft < 0) {
                                                                System.out
                                                                        .println(new StringBuffer()
                                                                                .append("*** Error loading object. id=")
                                                                                .append(entry)
                                                                                .toString());
                                                                loadResult = -1;
                                                                // Leaving with -1 skips the step advance below. The
                                                                // scene is released and screenId becomes 12.
                                                                break load;
                                                            }
                                                            ByteUtil.gcAndPause();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (loadInterrupted) {
                                            // An interruption during this step unloads the entry
                                            // and steps back, so the increment below points at it
                                            // again.
                                            if (scene.keyIndex >= 0 && (int) (scene.keys[scene.keyIndex] >> 32) != -1) {
                                                scene.unload(scene.keys[scene.keyIndex]);
                                                ByteUtil.gcAndPause();
                                                --scene.keyIndex;
                                            }
                                            loadInterrupted = false;
                                        }
                                        ++scene.keyIndex;
                                        // All entries done: state 2 ends the loading phase.
                                        if (scene.keyIndex == scene.keys.length) {
                                            scene.state = 2;
                                            ByteUtil.gcAndPause();
                                        }
                                        loadResult = 0;
                                    }
                                    result = loadResult;
                                }
                                // Only the failed-load break gives -1.
                                if (result == -1) { // fail
                                    resources.release();
                                    ByteUtil.gcAndPause();
                                    screenId = 12;
                                }
                            }
                            loopStage = " 2";
                            // update runs every running frame, during loading too.
                            update();
                            loopStage = " 3";
                        }
                        // serviceRepaints makes paint finish before the frame time is measured.
                        this.repaint();
                        this.serviceRepaints();
                        long delay;
                        // Example: work that took 25 ms sleeps 35 ms; work over 60 ms only yields.
                        if ((delay = 60L - (System.currentTimeMillis() - frameStartTime)) > 0L) {
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                            }
                        } else {
                            Thread.yield();
                        }
                        frameTime = System.currentTimeMillis() - frameStartTime;
                    }
                }
            } catch (Exception e) {
                // Remember the error; paint() then shows it instead of the game
                System.out.println(new StringBuffer().append("Main cycle: ").append(e).toString());
                // A repeat failure waits 5 seconds before replacing the message, which slows an
                // error loop.
                if (errorMessage != null) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e1) {
                    }
                }

                this.errorMessage = new StringBuffer().append(e.toString()).append(loopStage).toString();
            }
        }
    }

    public void paint(Graphics g) {
        if (this.errorMessage != null) {
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(7340032);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(16776960);
            g.drawString(this.errorMessage, 0, 0, 0);
            // A second copy anchored bottom right shows the end of a message too wide for one
            // line.
            if (g.getFont().stringWidth(this.errorMessage) > GameState.screenWidth) {
                // Too wide: also show the end of the message, anchored bottom right
                g.drawString(this.errorMessage, GameState.screenWidth, GameState.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
            g.setColor(16777215);
            g.drawString("Please terminate application", GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            repaintFlag = true;
        } else if (repaintFlag) {
            try {
                repaintFlag = false;
                drawFrame(g);
                // A positive step raises the level to a cap of 255 and stops. A negative step
                // lowers it to 0, stops and clears the colour.
                if (fadeStep != 0) {

                    if (fadeStep > 0) {
                        fadeLevel += fadeStep;
                        if (fadeLevel >= 255) {
                            fadeLevel = 255;
                            fadeStep = 0;
                        }
                    } else {
                        fadeLevel += fadeStep;
                        if (fadeLevel <= 0) {
                            fadeLevel = 0;
                            fadeStep = 0;
                            fadeColor = 0;
                        }
                    }
                }
                fadeColor = (fadeColor & 16777215) | (fadeLevel << 24);
                // A zero colour with zero level skips the overlay.
                if (fadeColor != 0) {
                    // Blend the fade colour over the screen one row at a time
                    for (int x = 0; x < canvasWidth; ++x) {
                        pixelBuffer[x] = fadeColor;
                    }

                    int y = 0;
                    while (y < this.getHeight()) {
                        // drawRGB with alpha on blends the one-row buffer over every row up to the
                        // canvas height.
                        g.drawRGB(pixelBuffer, 0, canvasWidth, 0, y, canvasWidth, 1, true);
                        ++y;
                    }
                }
                if (showFps && frameTime > 0L) {
                    String s;
                    // frame rate
                    s = new StringBuffer().append("").append(1000L / frameTime).append(".").append(10000L / frameTime % 10)
                            .toString();
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, g.getFont().stringWidth(s) + 10, g.getFont().getHeight());
                    g.setColor(16777215);
                    g.drawString(s, 0, 0, 0);
                }
            } catch (Exception e) {
            }
            repaintFlag = true;
        }
    }

    public final void startThread() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    public abstract void onHide();

    /**
     * Resuming sets loadInterrupted, so the loader redoes its last step. Clearing keyState stops
     * keys held across the pause from sticking.
     */
    public final void showNotify() {
        // Only the change from paused to running marks the load step as interrupted.
        if (!running) {
            loadInterrupted = true;
            running = true;
        }
        repaintFlag = true;
        keyState = 0;
    }

    public final void hideNotify() {
        // onHide runs once per change to paused.
        if (running) {
            loadInterrupted = true;
            onHide();
            running = false;
        }
        repaintFlag = true;
        keyState = 0;
    }

    public static void resetFade() {
        fadeColor = fadeStep = 0;
        fadeLevel = 0;
    }

    public final void setFade(int step, int color) {
        fadeColor = color;
        // The starting level comes from the colour's top byte.
        fadeLevel = (fadeColor >> 24) & 255;
        fadeStep = step;
    }

    public static boolean isFading() {
        if (fadeStep == 0)
            return false;
        else
            return true;
    }

    public static void fadeOut(int duration, int color) {
        // Starts with all bits set at level 255. A step of -32 reaches 0 after 8 frames, since 255
        // minus 256 is -1.
        fadeColor = ~0;
        fadeLevel = 255;
        fadeStep = -32;
    }

    public static void fadeIn(int duration, int color) {
        // A step of 16 caps at 255 after 16 frames, since 16 times 16 is 256.
        fadeColor = color & 16777215;
        fadeLevel = 0;
        fadeStep = 16;
    }

    // Returns the keyState bits for a key; a press also clears conflicting bits
    private static final int keyMask(int keyCode, boolean pressed, int action) {
        // Diagonal codes return two bits and clear the opposite ones. For example, code 49 returns
        // 5, which is 4 or 1, and its mask 0xfff5 clears bits 8 and 2.
        switch (keyCode) {
        case -8:
        case -7:
        case 7:
            if (pressed)
                keyState = 0;
            // While MenuScreen reports screen 5, code -8 maps to 128 instead of 512.
            if ((MenuScreen.getScreenId() == 5) && (keyCode == -8)) {
                return 128;
            }
            return 512;
        case -6:
        case 6:
            if (pressed)
                keyState = 0;
            return 256;
        case -5:
        case 53:
            return 16;
        case 35:
            return 128;
        case 42:
            return 32;
        case 48:
            return 64;
        case 49:
            if (pressed)
                keyState &= 0xfff5;
            return 5;
        case 50:
            if (pressed)
                keyState &= 0xfffd;
            return 1;
        case 51:
            if (pressed)
                keyState &= 0xfff9;
            return 9;
        case 52:
            if (pressed)
                keyState &= 0xfff7;
            return 4;
        case 54:
            if (pressed)
                keyState &= 0xfffb;
            return 8;
        case 55:
            if (pressed)
                keyState &= 0xfff6;
            return 6;
        case 56:
            if (pressed)
                keyState &= 0xfffe;
            return 2;
        case 57:
            if (pressed)
                keyState &= 0xfffa;
            return 10;
        default:
            // Codes not listed fall back to the game action; action 8 gives the same bit 16 as
            // codes -5 and 53.
            switch (action) {
            case 1:
                if (pressed)
                    keyState &= 0xfffd;
                return 1;
            case 2:
                if (pressed)
                    keyState &= 0xfff7;
                return 4;
            case 5:
                if (pressed)
                    keyState &= 0xfffb;
                return 8;
            case 6:
                if (pressed)
                    keyState &= 0xfffe;
                return 2;
            case 8:
                return 16;
            default:
                return 0;
            }
        }
    }

    public void keyPressed(int keyCode) {
        // Code -22 pauses the game like hideNotify; codes -20 to -26 and -10 are otherwise
        // ignored.
        if (keyCode != -22) {
            if ((keyCode > -20) || (keyCode < -26)) { // If it's not one of the soft keys
                if (keyCode != -10) {
                    try {
                        // getGameAction throws for codes with no key, and 0 is then used.
                        gameAction = this.getGameAction(keyCode);
                    } catch (Exception e) {
                        gameAction = 0;
                    }
                    keyState = keyMask(keyCode, true, gameAction) | keyState;
                    keyAction = 1;
                }
            }
        } else {
            this.hideNotify();
        }
    }

    public void keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        if (keyCode != -10) {
            int action = 0;
            try {
                action = this.getGameAction(keyCode);
            } catch (Exception e) {
            }

            // Subtracting from 65535 clears only this key's bits. For example, releasing '1' gives
            // mask 65530. keyAction stays set while any other bit remains.
            keyState &= 65535 - keyMask(keyCode, false, action);
            // gameAction is cleared on any release, even while other keys are still held.
            gameAction = 0;
            if (keyState == 0) {
                keyAction = 0;
            }
        }
    }
}
