/*
 * Tests the sound object through its private players array and its currentTrack, requestedTrack
 * and savedTrack fields. A new game starts track 1, and the due tick switches to track 2 with
 * track 1 stopped. A strike then asks for track 3, and a player stopped from outside is started
 * again. Pause and sound off each keep the players silent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameTest {
    Player player(int track) throws Exception {
        return ((Player[]) GameDriver.get(phone.game.sound, "players"))[track];
    }

    Object track(String name) throws Exception {
        return GameDriver.get(phone.game.sound, name);
    }

    @Test
    public void theSoftOvertureStartsThenTheLoudOneOnTheDueTickThenTheToolsCue() throws Exception {
        phone.newGame(1);
        assertEquals(1, track("currentTrack"));
        assertEquals(Player.STARTED, player(1).getState());
        phone.walkTo(phone.wall());
        // frameBefore(80) stops short of the due tick, so one more frame plays tick 80 itself.
        phone.frameBefore(80);
        phone.frame();
        assertEquals(2, track("currentTrack"));
        assertEquals(Player.STARTED, player(2).getState());
        assertNotEquals(Player.STARTED, player(1).getState());
        phone.frameBefore(80 + 10);
        phone.press(GameDriver.SELECT);
        // Past the strike on tick 90, track 3 shows as requested rather than current.
        phone.frameBefore(80 + 22);
        phone.frame();
        assertEquals(3, track("requestedTrack"));
    }

    @Test
    public void aPlayerNotStartedFiveTicksAfterItsStartIsStartedAgain() throws Exception {
        phone.newGame(1);
        // A stop from outside survives three frames; the fourth starts the player again.
        player(1).stop();
        phone.frames(3);
        assertNotEquals(Player.STARTED, player(1).getState());
        phone.frame();
        assertEquals(Player.STARTED, player(1).getState());
    }

    @Test
    public void aTrackWithoutAPlayerAskedForSoonAfterAStartIsLeftUnchecked() throws Exception {
        phone.newGame(1);
        ((Player[]) GameDriver.get(phone.game.sound, "players"))[2] = null;
        phone.walkTo(phone.wall());
        phone.frameBefore(78);
        phone.choose(GameDriver.BACK);
        phone.press(GameDriver.SELECT);
        phone.frames(10);
        assertEquals(2, track("currentTrack"));
        assertNotEquals(Player.STARTED, player(1).getState());
    }

    @Test
    public void pauseStopsTheTrackResumeRestoresItAndSoundOffKeepsItSilent() throws Exception {
        phone.newGame(1);
        phone.choose(GameDriver.BACK);
        assertEquals(-1, track("currentTrack"));
        assertNotEquals(Player.STARTED, player(1).getState());
        phone.press(GameDriver.SELECT);
        assertEquals(1, track("currentTrack"));
        assertEquals(Player.STARTED, player(1).getState());

        // Opens Sound from the pause menu, turns sound off, goes back to the pause menu and
        // resumes; at the due tick track 2 is current yet no player runs.
        phone.openFromPause(2);
        phone.press(GameDriver.SELECT);
        phone.choose(GameDriver.BACK);
        phone.press(GameDriver.BACK);
        phone.frameBefore(81);
        assertEquals(2, track("currentTrack"));
        assertNotEquals(Player.STARTED, player(2).getState());
        assertNotEquals(Player.STARTED, player(1).getState());
    }
}
