import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest extends GameHarness {
    /** Job 11: # pauses play; a cheat typed there takes effect; options and back; resume where it was; quit to the menu. */
    @Test(timeout = 60000)
    public void pauseCheatOptionsResumeAndQuit() {
        newGame();
        teleport(440, 192);
        sleep(300);
        tap(PAUSE);
        waitScreen(4, 3000);
        int x = x();
        for (int key : new int[] {'5', '4', '3', '3'}) tap(key);
        assertEquals(99, num("coins"));
        pick(1);
        waitScreen(1, 3000);
        pick(4);
        waitScreen(4, 3000);
        pick(0);
        waitScreen(16, 5000);
        assertEquals(x, x());
        tap(PAUSE);
        waitScreen(4, 3000);
        pick(2);
        waitScreen(0, 5000);
    }
}
