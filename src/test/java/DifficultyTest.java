/*
 * Checks the difficulty screen (9): left, right and the keys 4 and 6 move the choice from Normal.
 * Entering the briefing sets the scene's meter step, time limit and press ticks for the level
 * chosen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DifficultyTest extends GameTest {
    @Test
    public void hardAndEasySetTheirMeterSpeedAndTimeLimit() throws Exception {
        phone.choose(GameDriver.SELECT);
        assertEquals(9, phone.game.menu.screen);
        assertEquals("Normal", phone.label());
        phone.press(GameDriver.RIGHT);
        // '6' acts like RIGHT; pressed again on Hard it stays there, so the choice does not wrap.
        phone.press('6');
        assertEquals("Hard", phone.label());
        phone.choose(GameDriver.SELECT);
        assertEquals(14, phone.game.menu.screen);
        assertEquals(5, phone.scene("stepSize"));
        assertEquals(345, phone.scene("totalTime"));
        assertEquals(3, phone.scene("maxPressTicks"));

        // Back from the briefing goes into play, so a quit is needed to reach the main menu again.
        phone.choose(GameDriver.BACK);
        phone.quit();
        phone.choose(GameDriver.SELECT);
        phone.press('4');
        phone.press(GameDriver.LEFT);
        assertEquals("Easy", phone.label());
        phone.press(GameDriver.SELECT);
        assertEquals(10, phone.scene("stepSize"));
        assertEquals(384, phone.scene("totalTime"));
        assertEquals(10, phone.scene("maxPressTicks"));
    }

    @Test
    public void backReturnsToTheMainMenu() {
        phone.choose(GameDriver.SELECT);
        phone.choose(GameDriver.BACK);
        assertEquals(1, phone.game.menu.screen);
        assertEquals("New game", phone.label());
    }
}
