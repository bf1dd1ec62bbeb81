/*
 * Tests the bomb beat, where a select at the wall starts a running meter instead of striking. A
 * second select stops the meter, and a third select on the due tick sets the blast off from
 * wherever the character stands. Every test first calls startTheMeter, which plays two beats
 * through the driver and leaves the meter running. blast then steps back and fires, so each test
 * sets the meter as it wants before calling it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BombTest extends GameTest {
    /** Plays the first two beats and brings Keld to the wall with the meter running. */
    void startTheMeter() throws Exception {
        phone.newGame(1);
        phone.playBeat();
        phone.playBeat();
        // The third beat must need character 2's tool, which is why control(2) picks that
        // character next.
        assertEquals(2, phone.beat()[0]);
        phone.control(2);
        phone.walkTo(phone.wall());
        phone.press(GameDriver.SELECT);
        phone.frames(3);
        assertEquals(1, phone.scene("bombMeterRunning"));
        assertEquals(3, phone.scene("mode"));
    }

    /** Steps Keld back from the wall by the given pixels and sets the bomb off on the due tick. */
    void blast(int back) throws Exception {
        phone.walkTo(phone.wall() - back);
        // frameBefore stops one frame short, so the frame of the press below is the due tick
        // itself.
        phone.frameBefore(phone.targetTime());
        phone.press(GameDriver.SELECT);
    }

    @Test
    public void selectStopsTheMeterAndABlastInRangeBreaksTheWall() throws Exception {
        startTheMeter();
        // stopMeter presses once the cursor's next step lands in 50..60, so the stopped
        // pressAmount must fall in that range.
        phone.stopMeter(50, 60);
        assertEquals(0, phone.scene("bombMeterRunning"));
        int stopped = phone.scene("pressAmount");
        assertTrue(stopped >= 50 && stopped <= 60);
        blast(20);
        phone.frames(12);
        // A blast in range from 20 pixels back succeeds: the next meterIndex and cycle, attempts
        // up to 2, and phase 0 rather than the failed phase 1.
        assertEquals(1, phone.scene("meterIndex"));
        assertEquals(1, phone.scene("cycleIdx"));
        assertEquals(2, phone.scene("attempts"));
        assertEquals(0, phone.scene("phase"));
    }

    @Test
    public void aBlastBelowTheRangeFailsWithTheLowText() throws Exception {
        startTheMeter();
        phone.stopMeter(0, 9);
        blast(20);
        waitForMessage();
        assertEquals("Too little! The wall held.", phone.text());
    }

    @Test
    public void aBlastAboveTheRangeFailsWithTheHighText() throws Exception {
        startTheMeter();
        phone.stopMeter(91, 100);
        blast(20);
        waitForMessage();
        assertEquals("Too much! It all went wrong.", phone.text());
    }

    @Test
    public void aBlastWithKeldAtTheWallCatchesHim() throws Exception {
        startTheMeter();
        phone.stopMeter(50, 60);
        // With no step back the character blasts from the wall itself and is caught.
        blast(0);
        waitForMessage();
        assertEquals("Caught in the blast!", phone.text());
    }

    @Test
    public void theMeterStillRunningAtTheDeadlineFails() throws Exception {
        startTheMeter();
        // Sixteen ticks past the due tick with the meter never stopped, the scene is already in
        // the failed phase 1 before the message shows.
        phone.frameBefore(phone.targetTime() + 16);
        assertEquals(1, phone.game.scene.phase);
        waitForMessage();
        assertEquals("Too late!", phone.text());
    }
}
