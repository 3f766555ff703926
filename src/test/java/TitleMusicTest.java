import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Common;

public class TitleMusicTest extends GameHarness {
    /** Issue 9: sound left on in "OPTIONS" at the last start plays the title's track at the next. */
    @Test(timeout = 60000)
    public void soundKeptOnStartsTheTitleTrack() throws Exception {
        // The record is written after the host sets up its record stores and before it starts the
        // MIDlet; its layout is saveOptions's.
        Common host = prepareHost();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(bytes);
        record.writeByte(1);
        record.writeByte(1);
        record.writeByte(1);
        for (int key : new int[] {LEFT, RIGHT, JUMP, FIRE, PAUSE}) record.writeInt(key);
        RecordStore store = RecordStore.openRecordStore("OPTIONS", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        host.initMIDlet(true);
        waitForTitle();
        assertNotNull(MusicTest.player());
        assertEquals(Player.STARTED, MusicTest.player().getState());
    }
}
