import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest extends GameHarness {
    /** Job 1, start: the MIDlet starts in the host with its splash canvas, then shows the game. */
    @Test(timeout = 30000)
    public void splashThenGameView() {
        launch();
        waitFor(() -> Game.instance != null && Game.instance.display != null && Game.instance.display.getCurrent() != null, 10000);
        assertSame(Game.splashCanvas, Game.instance.display.getCurrent());
        long shown = System.currentTimeMillis();
        waitFor(() -> Game.instance.started, 10000);
        assertTrue(System.currentTimeMillis() - shown > 2000);
        // started is set just before the game view is made current
        waitFor(() -> Game.instance.gameView == Game.instance.display.getCurrent(), 2000);
    }
}
