/*
 * Picks the sixth menu entry and checks that the MIDlet clears its static instance and is no
 * longer the host's current MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ExitTest extends GameHarness {
    /** Job 17: the menu's exit ends the MIDlet. */
    @Test(timeout = 60000)
    public void exitEndsTheMidlet() {
        startGame();
        Game game = Game.instance;
        menuPick(5);
        waitFor(() -> Game.instance == null, 5000);
        assertNotSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
