import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    /** Job 1: title, then idle it runs the demo, the hiscore table and the menu, and comes back; a key opens the menu. */
    @Test(timeout = 90000)
    public void titleDemoHiscoresMenuAndBack() {
        startGame();
        waitFor(() -> GameWorld.pieceX != null && GameWorld.transitionPhase == 3, 5000);
        waitScreen(17, 15000);
        assertTrue(GameWorld.posX.length > 21);
        waitScreen(19, 20000);
        waitScreen(0, 15000);
        waitScreen(9, 15000);
        sleep(1500);
        tap(RIGHT);
        waitScreen(0, 3000);
        assertTrue(GameWorld.instance.isAlive());
    }
}
