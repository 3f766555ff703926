import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldEndTest extends GameHarness {
    /** Job 10: the last level of a world shows the world-complete cutscene, then, without keys, the next world. */
    @Test(timeout = 60000)
    public void lastLevelWithoutKeysGoesToTheNextWorld() {
        continueFrom(0, 4, 0);
        assertEquals(2, GameWorld.levelMode);
        finishLevel();
        waitScreen(18, 5000);
        waitScreen(10, 15000);
        assertEquals(1, GameWorld.worldIndex);
        assertEquals(0, GameWorld.levelIndex);
        waitScreen(16, 10000);
    }
}
