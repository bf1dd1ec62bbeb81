/*
 * Checks that Exit writes the sound setting and the scene's startTime to record 1 of the store
 * "ob2". It also expects the overture player to be released and the canvas loop to stop. A restart
 * on the same stores must read both values back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends GameTest {
    @Test
    public void exitSavesTheRecordAndTheNextStartLoadsIt() throws Exception {
        // Opens the Sound page, turns sound off with select and goes back, so settings[0] becomes
        // 1.
        phone.choose(GameDriver.RIGHT);
        phone.choose(GameDriver.SELECT);
        phone.press(GameDriver.SELECT);
        phone.choose(GameDriver.BACK);
        // A set startTime lets the saved long be told apart from a default.
        phone.game.scene.startTime = 77L;
        phone.choose(GameDriver.RIGHT);
        phone.choose(GameDriver.RIGHT);
        phone.choose(GameDriver.RIGHT);
        assertEquals("Exit", phone.label());
        Player overture = ((Player[]) GameDriver.get(phone.game.sound, "players"))[1];
        phone.press(GameDriver.SELECT);
        // A plain stop leaves a player PREFETCHED, so a lower state shows it was deallocated or
        // closed.
        assertTrue(overture.getState() < Player.PREFETCHED);
        assertEquals(false, phone.game.canvas.running);

        RecordStore store = RecordStore.openRecordStore("ob2", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The record holds the setting as an int, then the start time as a long, in that order.
        assertEquals(1, record.readInt());
        assertEquals(77L, record.readLong());

        phone = phone.restart();
        assertEquals(1, phone.game.settings[0]);
        assertEquals(false, phone.game.sound.soundOn);
        assertEquals(77L, phone.game.scene.startTime);
    }
}
