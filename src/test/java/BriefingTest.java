/*
 * Checks the briefing screen (14) reached after the difficulty choice. Each select steps it on,
 * resetting the scroll and rewrapping the text, until step 8; the next select starts play. A
 * second test checks that back from the briefing skips into a fresh scene rather than the last
 * game's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BriefingTest extends GameTest {
    @Test
    public void selectStepsThroughTheBriefingWithTheScrollResetThenPlays() throws Exception {
        phone.choose(GameDriver.SELECT);
        phone.choose(GameDriver.SELECT);
        assertEquals(14, phone.game.menu.screen);
        phone.settle();
        assertTrue(phone.game.menu.wrappedLines[0].startsWith("Four walls"));
        // Holding down moves the scroll target off zero, so the checks after the next select show
        // a real reset.
        hold(GameDriver.DOWN, 2);
        assertTrue(phone.game.menu.scrollTarget > 0);
        phone.press(GameDriver.SELECT);
        assertEquals(1, phone.game.menu.step);
        assertEquals(0, phone.game.menu.scrollTarget);
        assertEquals(0, phone.game.menu.scrollPos);
        assertTrue(phone.game.menu.wrappedLines[0].startsWith("And how"));
        for (int step = 2; step < 9; step++) {
            phone.press(GameDriver.SELECT);
            assertEquals(step, phone.game.menu.step);
        }
        // After step 8 the game is still on the menu; only one more select starts play and puts
        // step back to 0.
        assertEquals(OlsenBanden.eMENU, phone.game.state);
        phone.press(GameDriver.SELECT);
        assertEquals(OlsenBanden.ePLAYING, phone.game.state);
        assertEquals(0, phone.game.menu.step);
    }

    @Test
    public void backSkipsIntoAFreshScene() throws Exception {
        phone.newGame(1);
        assertEquals(OlsenBanden.ePLAYING, phone.game.state);
        phone.walkTo(phone.wall());
        // 120 is where walking to the wall leaves character 0; the new game must put it back at 72
        // with ticks near zero.
        assertEquals(120, phone.x(0));
        phone.quit();
        phone.newGame(1);
        assertEquals(72, phone.x(0));
        assertTrue(phone.scene("ticks") < 5);
        assertEquals(true, phone.game.inGame);
    }
}
