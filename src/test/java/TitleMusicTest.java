import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class TitleMusicTest extends GameHarness {
    /** Issue 9: sound left on in "OPTIONS" at the last start plays the title's track at the next. */
    @Test(timeout = 60000)
    public void soundKeptOnStartsTheTitleTrack() throws Exception {
        // Headless.main's steps, with the record written after the host sets up its record stores
        // and before it starts the MIDlet; the record's layout is saveOptions's.
        new Headless();
        Common host = (Common) MIDletBridge.getMicroEmulator();
        host.initParams(new ArrayList<>(List.of("--rms", "memory", "--appclassloader", "system", "Game")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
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
