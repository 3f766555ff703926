/*
 * Shrinks the emulated display to 128x160 before starting the MIDlet, then checks the game view's
 * column and row counts once the title shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class SmallScreenTest extends GameHarness {
    /** Job 1 on a 128x160 screen: the view fills it, 16 tiles wide and 20 high. */
    @Test(timeout = 60000)
    public void viewFillsA128x160Screen() {
        Common host = prepareHost();
        Rectangle screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayRectangle();
        // The display rectangle is changed in place before initMIDlet, so the MIDlet starts on the
        // smaller screen.
        screen.width = 128;
        screen.height = 160;
        host.initMIDlet(true);
        waitForTitle();
        assertEquals(16, GameView.viewColumns);
        assertEquals(20, GameView.viewRows);
    }
}
