import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BriefingTest extends GameTest {
    @Test
    public void selectStepsThroughTheBriefingWithTheScrollResetThenPlays() throws Exception {
        phone.choose(GameDriver.SELECT);
        phone.choose(GameDriver.SELECT);
        assertEquals(14, phone.game.frames.screen);
        phone.settle();
        assertTrue(phone.game.frames.wrappedLines[0].startsWith("Four walls"));
        hold(GameDriver.DOWN, 2);
        assertTrue(phone.game.frames.scrollTarget > 0);
        phone.press(GameDriver.SELECT);
        assertEquals(1, phone.game.frames.step);
        assertEquals(0, phone.game.frames.scrollTarget);
        assertEquals(0, phone.game.frames.scrollPos);
        assertTrue(phone.game.frames.wrappedLines[0].startsWith("And how"));
        for (int step = 2; step < 9; step++) {
            phone.press(GameDriver.SELECT);
            assertEquals(step, phone.game.frames.step);
        }
        assertEquals(OlsenBanden.eMENU, phone.game.state);
        phone.press(GameDriver.SELECT);
        assertEquals(OlsenBanden.ePLAYING, phone.game.state);
        assertEquals(0, phone.game.frames.step);
    }

    @Test
    public void backSkipsIntoAFreshScene() throws Exception {
        phone.newGame(1);
        assertEquals(OlsenBanden.ePLAYING, phone.game.state);
        phone.walkTo(phone.wall());
        assertEquals(120, phone.x(0));
        phone.quit();
        phone.newGame(1);
        assertEquals(72, phone.x(0));
        assertTrue(phone.scene("ticks") < 5);
        assertEquals(true, phone.game.loadDone);
    }
}
