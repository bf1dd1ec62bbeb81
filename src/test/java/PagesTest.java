/*
 * Checks the Help and About pages. Holding up or 2 never scrolls above 0, and holding down or 8
 * moves the scroll target toward scrollMax. Back returns to whichever label or pause menu opened
 * the page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PagesTest extends GameTest {
    @Test
    public void helpScrollsDownButNotAboveTheTopAndBackReturnsToHelp() {
        phone.choose(GameDriver.RIGHT);
        phone.choose(GameDriver.RIGHT);
        phone.choose(GameDriver.SELECT);
        assertEquals(3, phone.game.menu.screen);
        // More than nine wrapped lines, so the page can scroll at all.
        assertTrue(phone.game.menu.wrappedLines.length > 9);
        hold(GameDriver.UP, 3);
        assertEquals(0, phone.game.menu.scrollTarget);
        hold(GameDriver.DOWN, 3);
        // Three held frames move the target by 24; the later check allows an overshoot of
        // scrollMax by less than 8.
        assertEquals(24, phone.game.menu.scrollTarget);
        hold('8', 100);
        assertTrue(phone.game.menu.scrollTarget < phone.game.menu.scrollMax + 8);
        hold('2', 100);
        assertEquals(0, phone.game.menu.scrollTarget);
        phone.choose(GameDriver.BACK);
        assertEquals(1, phone.game.menu.screen);
        assertEquals("Help", phone.label());
    }

    @Test
    public void backReturnsToTheLabelThatLedToThePage() {
        // Two lefts from New game wrap round to About.
        phone.choose(GameDriver.LEFT);
        phone.choose(GameDriver.LEFT);
        phone.choose(GameDriver.SELECT);
        assertEquals(4, phone.game.menu.screen);
        phone.choose(GameDriver.BACK);
        assertEquals("About", phone.label());

        phone.choose(GameDriver.RIGHT);
        phone.choose(GameDriver.RIGHT);
        phone.newGame(1);
        // Index 1 of the pause menu opens Help; back returns to the pause menu (7) with Help
        // selected.
        phone.openFromPause(1);
        assertEquals(3, phone.game.menu.screen);
        phone.choose(GameDriver.BACK);
        assertEquals(7, phone.game.menu.screen);
        assertEquals("Help", phone.label());
    }
}
