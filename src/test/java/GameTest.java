import org.junit.After;
import org.junit.Before;

/** Each test starts the MIDlet afresh and finds it on the main menu. */
abstract class GameTest {
    GameDriver phone;

    @Before
    public void startGame() throws Exception {
        phone = GameDriver.start();
    }

    @After
    public void stopGame() {
        phone.stop();
    }

    /** Holds a key for some frames, as scrolling reads the keys held. */
    void hold(int key, int frames) {
        phone.game.canvas.keyPressed(key);
        phone.frames(frames);
        phone.game.canvas.keyReleased(key);
        phone.frame();
    }

    /** Runs frames until the scene shows its message after the fade. */
    void waitForMessage() throws Exception {
        for (int i = 0; i < 200 && phone.scene("inMessage") == 0; i++) {
            phone.frame();
        }
    }
}
