/*
 * Covers three ways a beat fails: a strike too early, no strike by the deadline, and a strike by
 * the wrong character. A failure fades out and ends play, and the message follows the fade.
 * Confirm then restarts the scene from the beginning, while back returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FailureTest extends GameTest {
    @Test
    public void anEarlyStrikeFadesToItsMessageAndConfirmRestarts() throws Exception {
        phone.newGame(1);
        phone.walkTo(phone.wall());
        // The first beat is due on tick 80, so this press lands on tick 79, one tick early.
        phone.frameBefore(79);
        phone.press(GameDriver.SELECT);
        phone.frames(12);
        // During the fade, play has already ended and no message shows yet.
        assertTrue(phone.scene("fadeTicks") > 0);
        assertEquals(false, phone.game.inGame);
        phone.frames(20);
        assertEquals(0, phone.scene("inMessage"));
        waitForMessage();
        assertEquals("Too early!", phone.text());
        phone.press(GameDriver.CONFIRM);
        assertEquals(0, phone.scene("inMessage"));
        assertEquals(true, phone.game.inGame);
        assertEquals(72, phone.x(0));
        assertTrue(phone.scene("ticks") < 3);
    }

    @Test
    public void noStrikeByTheDeadlineFailsAndBackOpensTheMenu() throws Exception {
        phone.newGame(1);
        // This sum runs past 80 + 10, the last tick a strike still counts, so the deadline passes
        // unmet.
        phone.frameBefore(80 + 12 + 10 + 2);
        waitForMessage();
        assertEquals("Too late!", phone.text());
        // No track is left playing once the failure message shows.
        assertEquals(-1, GameDriver.get(phone.game.sound, "currentTrack"));
        phone.choose(GameDriver.BACK);
        assertEquals(OlsenBanden.eMENU, phone.game.state);
        assertEquals(1, phone.game.menu.screen);
    }

    @Test
    public void theWrongToolFails() throws Exception {
        phone.newGame(1);
        // Character 1 strikes a beat that needs character 0's tool; the failed phase 1 and an
        // unchanged segIndex show the failure.
        phone.control(1);
        phone.walkTo(phone.wall());
        phone.frameBefore(80);
        phone.press(GameDriver.SELECT);
        phone.frames(20);
        assertEquals(1, phone.game.scene.phase);
        assertEquals(0, phone.scene("segIndex"));
    }
}
