import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Fullscreen game canvas that runs the game loop and tracks pressed keys.
 *
 * Pressed keys are kept as a bitfield. OlsenBanden reads it once per
 * frame through syncKeys().
 *
 * Key bits:
 *   0x0001:  LEFT
 *   0x0002:  RIGHT
 *   0x0004:  UP
 *   0x0008:  DOWN
 *   0x0200:  key code -1
 *   0x0400:  key code -4
 *   0x0800:  key code -26
 *   0x1000-0x200000: digits 0-9
 *   0x400000: POUND
 *   0x800000: STAR
 */
public class GameCanvas extends Canvas implements Runnable {

    // ---- '#' and '*' bits ----
    static final int POUND      = 0x400000;
    static final int STAR       = 0x800000;

    // ---- Digit bits (positions 12-21) ----
    static final int DIGIT_BASE = 0x1000;

    // ---- Button state (written by key callbacks, copied by syncKeys) ----
    int keysNow = 0;
    int digitDirection = -1;

    Object lock = new Object();  // wakes the game loop when a key changes

    OlsenBanden game;

    /**
     * Value reported as digitDirection while a digit key is held.
     * Key '4' gives 6 (left), key '6' gives 2 (right), all other digits give -1.
     */
    int[] DIGIT_DIRECTIONS = {
        -1, -1,                    // '0', '1'
        -1,                        // '2'
        -1,                        // '3'
        6,                         // '4'
        -1,                        // '5'
        2,                         // '6'
        -1, -1, -1                 // '7', '8', '9'
    };

    GameCanvas(OlsenBanden game) {
        this.game = game;
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        game.paintFrame(g);
    }

    /**
     * Single sync point called from OlsenBanden.update().
     * Copies the key state to the game once per frame; keysPressed holds
     * only the keys that went down since the previous frame.
     */
    final void syncKeys() {
        game.keysNow = keysNow;
        // Keeps the bits that are set now but were clear last frame. For example, keysPrev 0x01
        // and keysNow 0x05 give keysPressed 0x04.
        game.keysPressed = keysNow & ~game.keysPrev;
        game.keysPrev = keysNow;
        game.digitDirection = digitDirection;
    }
    /**
     * Clear all keys (call when switching canvas/dialog to prevent ghost keys).
     */
    final void clearKeys() {
        keysNow = 0;
        digitDirection = -1;
    }

    protected final void keyPressed(int key) {
        // Only codes below -58 go through getGameAction. All others, including digits 48-57 and
        // -1, -4, -26, are matched as raw codes.
        int ga = key < -58 ? getGameAction(key) : key;

        // Digit keys (0-9): set only the specific digit bit
        if (ga >= KEY_NUM0 && ga <= KEY_NUM9) {
            // Key '3' sets 0x1000 << 3 = 0x8000, and key '9' sets 0x200000, just below POUND.
            keysNow |= DIGIT_BASE << (ga - KEY_NUM0);
            // The range check above keeps this index within 0-9.
            digitDirection = DIGIT_DIRECTIONS[ga - KEY_NUM0];
            return;
        }

        switch (ga) {
            // --- Other key codes ---
            case -26:       keysNow |= 0x0800; break;
            case -4:        keysNow |= 0x0400; break;
            case -1:        keysNow |= 0x0200; break;

            // --- D-pad ---
            case UP:        keysNow = (keysNow & ~0x07) | 0x04; break;  // set UP, clear LEFT+RIGHT
            case LEFT:      keysNow = (keysNow & ~0x02) | 0x01; break;  // set LEFT, clear RIGHT
            case RIGHT:     keysNow = (keysNow & ~0x01) | 0x02; break;  // set RIGHT, clear LEFT
            case DOWN:      keysNow = (keysNow & ~0x04) | 0x08; break;  // set DOWN, clear UP

            case KEY_POUND: keysNow |= POUND; break;
            case KEY_STAR:  keysNow |= STAR;  break;
        }

        // Wakes the wait in run() so a key change starts the next frame at once. notifyAll must be
        // called while holding lock.
        synchronized (lock) { lock.notifyAll(); }
    }

    protected final void keyReleased(int key) {
        int ga = key < -58 ? getGameAction(key) : key;

        // Digit keys: clear only the specific digit bit
        if (ga >= KEY_NUM0 && ga <= KEY_NUM9) {
            keysNow &= ~(DIGIT_BASE << (ga - KEY_NUM0));
            // Releasing any digit resets digitDirection, even while another digit is still held.
            digitDirection = -1;
            return;
        }

        switch (ga) {
            case -26:       keysNow &= ~0x0800; break;
            case -4:        keysNow &= ~0x0400; break;
            case -1:        keysNow &= ~0x0200; break;
            case UP:        keysNow &= ~0x0004; break;
            case LEFT:      keysNow &= ~0x0001; break;
            case RIGHT:     keysNow &= ~0x0002; break;
            case DOWN:      keysNow &= ~0x0008; break;
            case KEY_POUND: keysNow &= ~POUND; break;
            case KEY_STAR:  keysNow &= ~STAR; break;
        }

        synchronized (lock) { lock.notifyAll(); }
    }

    final void stopGame() {
        stopLoop();
        System.gc();
    }

    protected final void hideNotify() {
        game.pause();
    }

    // ---- Game loop ----

    volatile boolean running = true;

    private final synchronized void stopLoop() { running = false; }

    public final void run() {
        // stopLoop() clears running, and the loop then ends after finishing its current frame.
        while (running) {
            long elapsed = System.currentTimeMillis();

            game.update();
            repaint();
            serviceRepaints();

            elapsed = System.currentTimeMillis() - elapsed;
            // Wait out the rest of the 50 ms frame, or until a key changes
            if (elapsed < 50) {
                try {
                    // Waits only when time is left. With 30 ms elapsed it waits up to 20 ms, and a
                    // frame of 50 ms or more never calls wait(0), which would block until a key
                    // changes.
                    synchronized (lock) { lock.wait(50 - elapsed); }
                } catch (Exception e) { }
            }
        }
    }
}
