/*
 * Writes a save with the game's own saveRecord, zeroes the live counters, and checks that picking
 * the first menu entry restores the world, the level and every counter from that save.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameHarness {
    /** Job 14: continue resumes the saved world and level with score, gems, continues, lives and keys. */
    @Test(timeout = 60000)
    public void continueResumesTheSavedGame() {
        startGame();
        GameWorld.worldIndex = 2;
        GameWorld.levelIndex = 3;
        set("score", 1234);
        set("gems", 42);
        set("coins", 7);
        set("life", 2);
        set("keyCount", 4);
        call("saveRecord");
        // Because the counters are zeroed after saving, the later asserts can only pass if the
        // values come back from the record.
        for (String name : new String[] {"score", "gems", "coins", "life", "keyCount"}) set(name, 0);
        menuPick(0);
        waitScreen(13, 5000);
        waitScreen(16, 10000);
        assertEquals(2, GameWorld.worldIndex);
        assertEquals(3, GameWorld.levelIndex);
        assertEquals(1234, num("score"));
        assertEquals(42, num("gems"));
        assertEquals(7, num("coins"));
        assertEquals(2, num("life"));
        assertEquals(4, num("keyCount"));
    }
}
