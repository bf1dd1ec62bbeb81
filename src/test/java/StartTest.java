/*
 * Checks that after the splash and loading, progress stands full at 256 and the main menu shows
 * New game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void splashAndLoadingReachTheMainMenu() throws Exception {
        assertEquals(256, phone.game.loadProgress);
        assertEquals(OlsenBanden.eMENU, phone.game.state);
        assertEquals(1, phone.game.menu.screen);
        assertEquals("New game", phone.label());
    }
}
