/*
 * Plays all four walls on Easy, then the lift. Steering keeps the winch meter between 32 and 224
 * while liftAmount rises to 256, then again while it falls back to 0 or less, and play then ends
 * on the win screen (20). Pushing the meter out of range instead loses with the high text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest extends GameTest {
    @Test
    public void theWinchRaisesAndLowersTheLiftAndTheGameIsWon() throws Exception {
        phone.newGame(0);
        phone.playWalls();
        assertEquals(3, phone.game.scene.phase);
        phone.steerWinch();
        // The first steering run raises the lift the whole way, and the second brings it back
        // down.
        assertEquals(256, phone.scene("liftAmount"));
        phone.steerWinch();
        assertTrue(phone.scene("liftAmount") <= 0);
        // Allows up to 200 frames for the win to leave play.
        for (int i = 0; i < 200 && phone.game.state == OlsenBanden.ePLAYING; i++) {
            phone.frame();
        }
        assertEquals(20, phone.game.menu.screen);
        assertEquals(false, phone.game.inGame);
        phone.settle();
        phone.choose(GameDriver.SELECT);
        assertEquals(1, phone.game.menu.screen);
    }

    @Test
    public void theWinchMeterLeavingItsRangeLosesTheWinch() throws Exception {
        phone.newGame(0);
        phone.playWalls();
        while (phone.scene("meterActive") == 0) {
            phone.frame();
        }
        // A single down press with no steering after it sends the meter out of range within 12
        // frames.
        phone.press(GameDriver.DOWN);
        phone.frames(12);
        assertEquals(0, phone.scene("meterActive"));
        waitForMessage();
        assertEquals("Too much! It all went wrong.", phone.text());
    }
}
