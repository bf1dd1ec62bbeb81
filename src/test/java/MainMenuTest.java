/*
 * Checks main-menu navigation: right steps through the five labels and wraps to New game, and left
 * goes back. Select on About opens screen 4, and a key pressed during a slide is dropped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends GameTest {
    @Test
    public void leftAndRightWrapThroughTheLabelsAndSelectOpensAbout() {
        String[] labels = { "Sound", "Help", "About", "Exit", "New game" };
        for (String label : labels) {
            phone.choose(GameDriver.RIGHT);
            assertEquals(label, phone.label());
        }
        phone.choose(GameDriver.LEFT);
        assertEquals("Exit", phone.label());
        phone.choose(GameDriver.LEFT);
        phone.choose(GameDriver.SELECT);
        assertEquals(4, phone.game.menu.screen);
    }

    @Test
    public void aKeyDuringTheSlideIsIgnored() {
        // press does not wait for the slide, so the second RIGHT lands mid-slide and only one step
        // is taken.
        phone.press(GameDriver.RIGHT);
        phone.press(GameDriver.RIGHT);
        phone.settle();
        assertEquals("Sound", phone.label());
    }
}
