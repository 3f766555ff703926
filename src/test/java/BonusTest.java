/*
 * Continues a save at world 0, level 4 with 25 keys, finishes the level and follows the bonus
 * sequence that the keys unlock, through to world 1, level 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BonusTest extends GameHarness {
    /** Job 10 with keys: bonus intro (5 s a key, at most 99), a timed bonus level, "time is up", then the next world. */
    @Test(timeout = 90000)
    public void keysGiveATimedBonusLevelCappedAtNinetyNineSeconds() {
        continueFrom(0, 4, 25);
        finishLevel();
        waitScreen(18, 5000);
        waitScreen(11, 15000);
        assertEquals(1584, GameWorld.levelTimeLimit);
        // At 5 s a key, 25 keys would make 125 s, so the cap leaves 99 beside the key count.
        assertArrayEquals(GameWorld.encodeNumber(25, 2), Arrays.copyOfRange(GameWorld.charGlyphs, 37, 39));
        assertArrayEquals(GameWorld.encodeNumber(99, 2), Arrays.copyOfRange(GameWorld.charGlyphs, 39, 41));
        waitScreen(16, 10000);
        assertEquals(1, GameWorld.levelMode);
        assertEquals(5, GameWorld.levelIndex);
        // Cutting the remaining time short lets the bonus level run out well within the
        // five-second wait.
        GameWorld.levelTimeLimit = 40;
        waitFor(() -> GameWorld.levelTimeLimit <= 0, 5000);
        waitScreen(3, 10000);
        assertEquals(0, num("keyCount"));
        waitScreen(10, 10000);
        assertEquals(1, GameWorld.worldIndex);
        assertEquals(0, GameWorld.levelIndex);
    }
}
