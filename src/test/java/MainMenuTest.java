import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends GameHarness {
    /** Job 2: arrows move the selection, confirm picks the entry, idle the menu goes back to the title. */
    @Test(timeout = 60000)
    public void arrowsConfirmAndTimeout() {
        startGame();
        sleep(1500);
        tap(OK);
        waitScreen(0, 3000);
        sleep(1500);
        tap(DOWN);
        tap(DOWN);
        assertEquals(2, num("selectedIndex"));
        tap(UP);
        assertEquals(1, num("selectedIndex"));
        tap(OK);
        waitScreen(1, 3000);
        pick(4);
        waitScreen(0, 3000);
        waitScreen(9, 15000);
    }
}
