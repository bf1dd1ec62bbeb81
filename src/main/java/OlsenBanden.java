/*
 * Acts as the MIDlet that owns the canvas and a state machine with three stages: loading, menu and
 * playing. On first start it creates the GameCanvas and starts that canvas's thread, which calls
 * update() and then paints through paintFrame() on every frame. update() first copies key state
 * from the canvas, then hands the frame to the loader, the menu or the scene depending on state,
 * then ticks sound. Loading is spread over many frames: splash images, then menu images filling
 * the first half of the progress bar, then sprite images filling the second half, after which the
 * menu takes over.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Olsen Banden - MIDlet entry point.
 * Drives the loading sequence, the menu and the game scene.
 */
public class OlsenBanden extends MIDlet
{

    // ---- Game states ----
    static final int eSTARTUP        = 0;
    static final int eLOADING        = 1;
    static final int eMENU           = 2;
    static final int ePLAYING        = 3;

    static final int CMD_NONE = 0;

    // ---- Current state ----
    int state = eSTARTUP;

    // ---- Canvas ----
    GameCanvas canvas;
    MenuScreen menu;
    ElevatorScene scene;
    PageSoundController sound;

    // Loading progress
    int loadStep = 0;
    int loadPhase = 0;
    int loadIndex;
    Image splashImage = null;
    int loadProgress;

    int[] settings = new int[1];

    boolean inGame = false;

    // ---- Key state (copied by GameCanvas.syncKeys once per frame) ----
    int keysNow = 0;
    int keysPressed = 0;
    int keysPrev = 0;
    int digitDirection = 0;

    int heroX = 0;
    int heroY = 0;
    int heroDirection = 0;
    int viewX = 0;
    int viewY = 0;

    // ---- Error text ----
    String errorMessage = "No Errors";
    String errorText = "";

    // ---- Fonts ----
    Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public OlsenBanden() {}

    protected final void startApp() {
        // Only the first start builds the canvas and starts the loop thread. Later calls, for
        // example after pauseApp, just show the existing canvas again, so only one loop thread is
        // ever started.
        if (state == eSTARTUP) {
            canvas = new GameCanvas(this);

            // Start with the splash screens
            loadPhase = 1;
            loadIndex = 0;
            state = eLOADING;
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected final void destroyApp(boolean unconditional) {
        canvas.stopGame();
    }

    final void exit() {
        // Requires menu, which is created only near the end of loading phase 1.
        menu.saveRecords();
        destroyApp(false);
        notifyDestroyed();
    }

    protected final void pauseApp() { pause(); }


    // ---- Game loop ----

    public final void update()
    {
        // Keys are synced before any state handler runs, so keysPressed holds only the keys that
        // went down since the previous frame.
        canvas.syncKeys();

        switch (state)
        {
            case eLOADING:
                advanceLoading();
                break;
            case eMENU:
                menu.update();
                break;
            case ePLAYING:
                scene.update();
                break;
        }

        // sound stays null until the splash phase has finished, so sound is not ticked during
        // splash frames.
        if (sound != null)
            sound.update();
    }

    // ---- Rendering ----

    final void paintFrame(Graphics g) {
        switch (state)
        {
            case eLOADING:
                drawLoading(g);
                break;
            case eMENU:
                menu.render(g);
                break;
            case ePLAYING:
                scene.paint(g);
                break;
        }
    }

    // ---- Pause/Resume ----

    public final void pause() {
        // Only a running game is interrupted. It switches to menu screen 7 and gives the scene the
        // time at which play stopped.
        if (state == ePLAYING) {
            menu.setScreen(7, CMD_NONE);
            state = eMENU;
            scene.stopMillis = System.currentTimeMillis();
        }
        if (sound != null)
            sound.suspendPlayback(); // Always pause music
    }

    // ---- Loading ----

    private void advanceLoading()
    {
        switch (loadPhase)
        {
            case 1: // Show splash screens
                try {
                    // If this throws, loadStep is left unchanged and the same splash is tried
                    // again on the next frame.
                    splashImage = Image.createImage("/s" + loadStep + ".png");
                    canvas.repaint();
                    canvas.serviceRepaints();
                    // Hold each splash for 2 seconds, then advance
                    if (loadStep++ < 2) {
                        Thread.sleep(2000);
                        break;
                    }

                    menu = new MenuScreen(this);
                    scene = new ElevatorScene(this);
                    sound = new PageSoundController(this);

                    // The arrays are sized here so the two loaders can fill one slot per frame at
                    // loadIndex.
                    menu.images = new Image[MenuScreen.imageCount];
                    scene.sprites = new Image[ElevatorScene.spriteCount];

                    loadProgress = 0;
                    loadPhase = 2;
                } catch (Exception e) {}
                break;

            case 2: // loading menu images → 50%
                // loadMenuImage returns 0-256, and halving it fills the first half of the bar.
                // With 10 images, 5 loaded gives (5<<8)/10 = 128, which halves to 64. It reaches
                // exactly 128 only after the last image.
                loadProgress = loadMenuImage() >> 1;
                if (loadProgress == 128) {
                    loadPhase = 3;
                    // loadIndex is reset so that phase 3 reuses it for sprites.
                    loadIndex = 0;
                    System.gc();

                    // prepare sound
                    sound.preparePlayers();
                    System.gc();

                    scene.loadLevelData();
                    scene.loadSegments();

                    // load menu text
                    menu.loadMenuText();

                    // load saved records
                    menu.loadRecords();
                    menu.setScreen(1, CMD_NONE);
                }
                break;

            case 3: // loading sprite images → 100%
                // Maps sprite progress from 0-256 onto 128-256. With 4 sprites and 2 loaded:
                // (2<<8)/4 = 128, 128>>1 = 64, 64 + 128 = 192.
                loadProgress = (loadSpriteImage() >> 1) + 128;
                if (loadProgress == 256) {
                    scene.initResources();
                    state = eMENU;
                }
                break;
        }
    }

    public final void drawLoading(Graphics g)
    {
        if (loadPhase == 1) {
            // phase 1: show splash screen
            if (splashImage != null) {
                // Uses a fixed 132x176 area with the image centred at (66,88), whatever the canvas
                // size.
                g.setClip(0, 0, 132, 176);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 132, 176);
                g.drawImage(splashImage, 66, 88, Graphics.VCENTER|Graphics.HCENTER);
                // Any repaint after this one draws nothing until advanceLoading loads the next
                // splash.
                splashImage = null; // Free immediately after drawing
            }
        } else {
            // phases 2-3: progress bar
            g.setColor(0x008844);
            g.fillRect(2, 170, 128, 4);
            g.setColor(0xfff8a4);
            // Scales progress 0-256 to a width of 0-128 pixels. For example, 192*128>>8 = 96.
            g.fillRect(2, 170, (loadProgress)*128 >> 8, 4);
            g.setColor(0x6b4a);
            g.drawRect(2, 170, 127, 3);
        }
    }

    public final int loadMenuImage()
    {
        try
        {
            menu.images[loadIndex] = Image.createImage(MenuScreen.imageNames[loadIndex]);
        }
        catch (Exception e)
        {
            // advanceLoading does not catch this, so it leaves update() and reaches the canvas
            // loop.
            throw new IllegalStateException(e.toString());
        }
        // The pre-increment makes the result count loaded images. Loading index 9 of 10 returns
        // (10<<8)/10 = 256.
        return (++loadIndex << 8) / MenuScreen.imageCount;
    }

    public final int loadSpriteImage()
    {
        try
        {
            scene.sprites[loadIndex] = Image.createImage(ElevatorScene.spriteNames[loadIndex]);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.toString());
        }
        // Same scale as the menu loader. The last sprite always returns exactly 256.
        return (++loadIndex << 8) / ElevatorScene.spriteCount;
    }


}
