/*
 * Checks the Sound page (2). Select and the key 5 each flip soundOn, setting settings[0] to 1 for
 * off and 0 for on. Back or confirm returns to whichever menu opened the page, with Sound
 * selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest extends GameTest {
    @Test
    public void aKeyTogglesSoundAndTheSavedSettingTogether() {
        phone.choose(GameDriver.RIGHT);
        phone.choose(GameDriver.SELECT);
        assertEquals(2, phone.game.menu.screen);
        phone.press(GameDriver.SELECT);
        assertEquals(false, phone.game.sound.soundOn);
        assertEquals(1, phone.game.settings[0]);
        phone.press('5');
        assertEquals(true, phone.game.sound.soundOn);
        assertEquals(0, phone.game.settings[0]);
        phone.choose(GameDriver.BACK);
        assertEquals(1, phone.game.menu.screen);
        assertEquals("Sound", phone.label());
    }

    @Test
    public void backFromTheSoundPageDuringAGameReturnsToThePauseMenu() {
        phone.newGame(1);
        phone.openFromPause(2);
        assertEquals(2, phone.game.menu.screen);
        phone.choose(GameDriver.CONFIRM);
        assertEquals(7, phone.game.menu.screen);
        assertEquals("Sound", phone.label());
    }
}
