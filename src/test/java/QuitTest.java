/*
 * Starts a MIDlet of its own through Host, changes the sound with LEFT on menu row five, sets 299
 * as level 2's top time, then chooses the next row down, which stops the canvas and ends the
 * MIDlet. It then reads the BestScores store's first record directly to find both values.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Quit ends the MIDlet, so it has a MIDlet of its own. */
public class QuitTest
{
    @Test
    public void quitSavesTheScoresAndTheSoundSettingAndEndsTheMidlet() throws Exception
    {
        App app = Host.start();
        Host.toMainMenu();
        for (int i = 0; i < 5; i++)
        {
            Host.pressAction(Canvas.DOWN);
        }
        Host.pressAction(Canvas.LEFT);
        boolean soundOn = app.soundOn;
        app.highScores.scores[2][0] = 299;
        Host.pressAction(Canvas.DOWN);
        Host.pressAction(Canvas.FIRE);
        assertTrue(app.canvas.stopped);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());

        // false opens only an existing store, so quitting must have written it.
        RecordStore store = RecordStore.openRecordStore("BestScores", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        record.readInt();
        // The second int of the record is the sound flag, 1 for on.
        assertEquals(soundOn ? 1 : 0, record.readInt());
        // Two levels of six entries, each an int and 12 bytes, come before level 2's first time.
        for (int i = 0; i < 2 * 6; i++)
        {
            record.readInt();
            record.skipBytes(12);
        }
        assertEquals(299, record.readInt());
    }
}
