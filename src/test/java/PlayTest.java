/*
 * Checks movement and strikes in the scene. The controlled character stops at the wall at x 120
 * while the others trail behind. # and * cycle the controlled character and reorder the queue in
 * slot column 18. A strike at the wall from the due tick up to 10 ticks later breaks a part and
 * moves on to the next beat, while a later strike fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTest {
    @Test
    public void theControlledCharacterWalksToTheWallAndTheOthersFollow() throws Exception {
        phone.newGame(1);
        phone.walkTo(phone.wall());
        // Holding right at the wall for ten more frames must not carry character 0 past 120.
        hold(GameDriver.RIGHT, 10);
        assertEquals(120, phone.x(0));
        assertTrue(phone.x(1) > 48 && phone.x(1) < 120);
        assertTrue(phone.x(2) > 24 && phone.x(2) < phone.x(1));
        phone.walkTo(60);
        assertTrue(phone.x(0) <= 60);
    }

    @Test
    public void starAndPoundSwitchTheCharacterAndTheQueue() throws Exception {
        phone.newGame(1);
        phone.press('#');
        assertEquals(1, phone.scene("currentIndex"));
        assertEquals(1, phone.scene("mode"));
        int[][] slots = phone.slots();
        // After # selects character 1, column 18 gives each character's place in the queue: 1
        // first, then 2, then 0.
        assertEquals(0, slots[1][18]);
        assertEquals(1, slots[2][18]);
        assertEquals(2, slots[0][18]);
        phone.press('*');
        // Two * presses step back from 1 through 0 to 2, wrapping.
        phone.press('*');
        assertEquals(2, phone.scene("currentIndex"));
        phone.press('#');
        assertEquals(0, phone.scene("currentIndex"));
    }

    @Test
    public void aStrikeAtTheWallInsideTheWindowBreaksAPart() throws Exception {
        phone.newGame(1);
        assertEquals(1, phone.scene("attempts"));
        phone.walkTo(phone.wall());
        phone.frameBefore(80);
        phone.press(GameDriver.SELECT);
        assertEquals(3, phone.slots()[0][2]);
        phone.frames(12);
        int[][] parts = (int[][]) GameDriver.get(phone.game.scene, "slotCounts");
        assertEquals(1, parts[0][0]);
        assertEquals(1, phone.scene("segIndex"));
        // The beat struck on tick 80 becomes lastBeat, and the next beat is due 80 ticks later, on
        // 160.
        assertEquals(80, phone.scene("lastBeat"));
        assertEquals(160, phone.targetTime());
    }

    @Test
    public void theWindowEndsOneHoldBeforeTheDeadline() throws Exception {
        phone.newGame(1);
        phone.walkTo(phone.wall());
        // 80 + 11 is one tick past the window, so even a strike at the wall is too late.
        phone.frameBefore(80 + 11);
        phone.press(GameDriver.SELECT);
        waitForMessage();
        assertEquals("Too late!", phone.text());

        phone.press(GameDriver.CONFIRM);
        phone.walkTo(phone.wall());
        // After confirm restarts the scene, 80 + 10, the window's last tick, still succeeds.
        phone.frameBefore(80 + 10);
        phone.press(GameDriver.SELECT);
        phone.frames(12);
        assertEquals(1, phone.scene("segIndex"));
        assertEquals(0, phone.scene("phase"));
    }
}
