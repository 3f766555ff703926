import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MenuWithSaveTest extends GameHarness {
    /** Issue 6: with a save the menu stays open while nothing is picked, and each pick opens its entry. */
    @Test(timeout = 90000)
    public void menuWithSaveStaysOpenAndPicksShift() {
        startGame();
        call("saveRecord");
        sleep(1500);
        tap(OK);
        waitScreen(0, 3000);
        assertEquals(true, get("hasSave"));
        for (int i = 0; i < 8; i++) {
            sleep(2600);
            tap(UP);
            assertEquals(0, GameWorld.screenState);
        }
        assertNotNull(Game.instance);
        pick(2);
        waitScreen(1, 3000);
        pick(4);
        waitScreen(0, 3000);
        pick(5);
        waitScreen(15, 3000);
        command();
        waitScreen(0, 3000);
        pick(0);
        waitScreen(13, 3000);
    }
}
