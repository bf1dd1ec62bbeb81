import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does (MicroEmulator, headless, the device descriptor from
 * stubs/), waits for the main menu, then ends the frame thread and runs the frames itself, one
 * update and one paint each, with key presses through GameCanvas as the phone sends them.
 */
class GameDriver {
    // Key codes of stubs/org/microemu/device/default/keypad.xml
    static final int CONFIRM = -1;
    static final int BACK = -4;
    static final int SELECT = -26;
    static final int UP = -59;
    static final int DOWN = -60;
    static final int LEFT = -61;
    static final int RIGHT = -62;

    OlsenBanden game;
    Graphics screen;

    static GameDriver start() throws Exception {
        Headless.main(new String[] { "--device", "org/microemu/device/default/keypad.xml", "--rms", "memory",
                "--appclassloader", "system", "OlsenBanden" });
        return new GameDriver((OlsenBanden) MIDletBridge.getCurrentMIDlet());
    }

    /** The host starts the MIDlet class once more, with the record stores it already has. */
    GameDriver restart() throws Exception {
        Object host = MIDletBridge.getMicroEmulator();
        Method startMidlet = host.getClass().getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(host, OlsenBanden.class, null);
        return new GameDriver((OlsenBanden) MIDletBridge.getCurrentMIDlet());
    }

    private GameDriver(OlsenBanden game) throws Exception {
        this.game = game;
        long end = System.currentTimeMillis() + 60000;
        while (!(game.state == OlsenBanden.eMENU && game.menu.slideTimer == 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no main menu; state " + game.state + ", load phase " + game.loadPhase);
            }
            Thread.sleep(20);
        }
        game.canvas.stopGame();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    t.join(5000);
                }
            }
        }
        screen = Image.createImage(132, 176).getGraphics();
    }

    void stop() {
        game.canvas.stopGame();
        if (game.sound != null) {
            game.sound.releaseAll();
        }
    }

    void frame() {
        game.update();
        game.paintFrame(screen);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key down for one frame and up for the next, as a press must be to count again. */
    void press(int key) {
        game.canvas.keyPressed(key);
        frame();
        game.canvas.keyReleased(key);
        frame();
    }

    /** Presses a key on a menu, then lets its slide, if any, run out. */
    void choose(int key) {
        press(key);
        settle();
    }

    void settle() {
        for (int i = 0; i < 20 && game.menu.slideTimer != 0; i++) {
            frame();
        }
    }

    /** From the main menu through the difficulty (0 to 2) and a skipped briefing into play. */
    void newGame(int difficulty) {
        choose(SELECT);
        while (game.menu.selection > difficulty) {
            press(LEFT);
        }
        while (game.menu.selection < difficulty) {
            press(RIGHT);
        }
        choose(SELECT);
        choose(BACK);
    }

    /** Back pauses the game; the pause menu's label at the given index is then opened. */
    void openFromPause(int label) {
        choose(BACK);
        for (int i = 0; i < label; i++) {
            choose(RIGHT);
        }
        choose(SELECT);
    }

    /** From play: pause, Quit, and confirm, which ends the game on the main menu. */
    void quit() {
        openFromPause(3);
        choose(CONFIRM);
    }

    String label() {
        return game.menu.labels[game.menu.selection];
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** An int or boolean (as 0 or 1) field of the scene. */
    int scene(String name) throws Exception {
        Object v = get(game.scene, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    int[][] slots() throws Exception {
        return (int[][]) get(game.scene, "slotData");
    }

    /** The x of a character in whole pixels. */
    int x(int character) throws Exception {
        return slots()[character][5] >> 8;
    }

    String text() throws Exception {
        return ((String[]) get(game.scene, "texts"))[scene("textIndex")];
    }

    /** The scene's own due tick of the current beat. */
    int targetTime() throws Exception {
        Method m = ElevatorScene.class.getDeclaredMethod("targetTime");
        m.setAccessible(true);
        return (Integer) m.invoke(game.scene);
    }

    /** {type, part, duration} of the current beat; type is the character whose tool it needs. */
    int[] beat() throws Exception {
        Field f = ElevatorScene.class.getDeclaredField("frameTable");
        f.setAccessible(true);
        return ((int[][][]) f.get(null))[scene("cycleIdx")][scene("segIndex")];
    }

    /** The right bound, where a strike at the wall is taken. */
    int wall() throws Exception {
        return (scene("rightBound") >> 8) - 8;
    }

    void control(int character) throws Exception {
        for (int i = 0; i < 3 && scene("currentIndex") != character; i++) {
            press('#');
        }
    }

    /** Walks the controlled character right to x, or left to x or less, and lets it stop. */
    void walkTo(int x) throws Exception {
        int key = x > this.x(scene("currentIndex")) ? RIGHT : LEFT;
        game.canvas.keyPressed(key);
        for (int i = 0; i < 200 && (key == RIGHT ? this.x(scene("currentIndex")) < x : this.x(scene("currentIndex")) > x); i++) {
            frame();
        }
        game.canvas.keyReleased(key);
        frames(3);
    }

    /** Runs frames until the next frame is the given tick. */
    void frameBefore(int tick) throws Exception {
        for (int i = 0; i < 4000 && scene("ticks") < tick - 1; i++) {
            frame();
        }
    }

    /**
     * Plays the current beat: its character at the wall, select on the due tick. For Keld's bomb
     * the strike comes early, the meter stops mid-range, Keld steps back 20 pixels and the blast
     * comes on the due tick.
     */
    void playBeat() throws Exception {
        int type = beat()[0];
        control(type);
        walkTo(wall());
        if (type == 2) {
            press(SELECT);
            while (scene("bombMeterRunning") == 0) {
                frame();
            }
            stopMeter(50, 60);
            walkTo(wall() - 20);
        }
        frameBefore(targetTime());
        press(SELECT);
        for (int i = 0; i < 40 && (slots()[type][2] == 3 || scene("shaking") == 1); i++) {
            frame();
        }
    }

    /** Stops the bomb meter once the cursor, after its last move, lands within low..high. */
    void stopMeter(int low, int high) throws Exception {
        for (int i = 0; i < 100; i++) {
            int next = scene("pressAmount") + (scene("pressDir") == 1 ? 1 : -1) * scene("stepSize");
            if (next >= low && next <= high) {
                press(SELECT);
                return;
            }
            frame();
        }
    }

    /** Plays the beats of all four walls, up to the walk to the lift. */
    void playWalls() throws Exception {
        while (scene("cycleIdx") != -1) {
            playBeat();
            if (scene("phase") == 1) {
                throw new AssertionError("the stage failed: " + text());
            }
        }
    }

    /** Keeps the winch meter moving between 32 and 224 until the lift has gone the whole way. */
    void steerWinch() throws Exception {
        while (scene("meterActive") == 0) {
            frame();
        }
        for (int i = 0; i < 1000 && scene("meterActive") == 1; i++) {
            int value = scene("meterValue");
            int mode = scene("meterMode");
            if (mode == 1 || (mode == 0 && value <= 32)) {
                press(DOWN);
            } else if (mode == 2 && value >= 224) {
                press(UP);
            } else {
                frame();
            }
        }
    }
}
