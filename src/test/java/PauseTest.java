/*
 * Checks pausing: back during play opens the pause menu (7) and saves the playing track. The
 * paused time is added to pauseMillis, so ticks do not jump on resume. Quit asks first on screen
 * 12, and hiding the canvas or pausing the MIDlet pauses the game the same way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameTest {
    @Test
    public void backPausesAndResumeAddsThePauseTime() throws Exception {
        phone.newGame(1);
        phone.frames(5);
        int ticks = phone.scene("ticks");
        phone.choose(GameDriver.BACK);
        assertEquals(OlsenBanden.eMENU, phone.game.state);
        assertEquals(7, phone.game.menu.screen);
        assertEquals(1, GameDriver.get(phone.game.sound, "savedTrack"));
        // The sleep gives pauseMillis a known floor of 30 ms, and the tick check shows that time
        // is not counted as play.
        Thread.sleep(30);
        phone.press(GameDriver.SELECT);
        assertEquals(OlsenBanden.ePLAYING, phone.game.state);
        assertTrue(phone.game.scene.pauseMillis >= 30);
        // The extra 2 ticks allow for the two frames of the resume press.
        assertTrue(phone.scene("ticks") <= ticks + 2);
    }

    @Test
    public void quitAsksAndConfirmEndsTheGame() throws Exception {
        phone.newGame(1);
        phone.choose(GameDriver.BACK);
        // Left from the first label wraps to Quit at index 3, the last of four labels.
        phone.choose(GameDriver.LEFT);
        assertEquals("Quit", phone.label());
        phone.choose(GameDriver.SELECT);
        assertEquals(12, phone.game.menu.screen);
        phone.choose(GameDriver.BACK);
        assertEquals(7, phone.game.menu.screen);
        assertEquals("Quit", phone.label());
        phone.choose(GameDriver.SELECT);
        phone.choose(GameDriver.CONFIRM);
        assertEquals(1, phone.game.menu.screen);
        assertEquals(false, phone.game.inGame);
    }

    @Test
    public void theHostHidingTheCanvasOrPausingTheMidletPausesTheGame() throws Exception {
        phone.newGame(1);
        phone.game.canvas.hideNotify();
        assertEquals(7, phone.game.menu.screen);
        assertEquals(OlsenBanden.eMENU, phone.game.state);
        phone.settle();
        // Back on the pause menu resumes the game, as select on Resume does.
        phone.press(GameDriver.BACK);
        assertEquals(OlsenBanden.ePLAYING, phone.game.state);
        phone.game.pauseApp();
        assertEquals(OlsenBanden.eMENU, phone.game.state);
    }
}
