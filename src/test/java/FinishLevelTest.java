/*
 * Plays the first level to its end. Walking right from x 260 sets powerFlags to 8 and turns the
 * exit slot into type 9. Entering the portal then adds 10 to the score, moves on to level 1 and
 * writes a save that loadRecord reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinishLevelTest extends GameHarness {
    /** Job 8: the three stones open the portal, entering it tallies the gems, shows the next card and saves. */
    @Test(timeout = 60000)
    public void stonesOpenThePortalWhichCompletesAndSaves() {
        newGame();
        teleport(260, 192);
        sleep(700);
        press(RIGHT);
        waitFor(() -> num("powerFlags") == 8, 5000);
        int exit = num("exitIndex"), pointer = num("particleBase");
        assertEquals(9, ((byte[]) get("spriteType"))[exit]);
        release(RIGHT);
        teleport(600, 192);
        // Waits for the slot held in particleBase to clear its flags before the player walks into
        // the portal.
        waitFor(() -> GameWorld.spriteFlags[pointer] == 0, 3000);
        teleport(380, 192);
        press(RIGHT);
        waitFor(() -> num("playerState") == 4, 5000);
        release(RIGHT);
        int score = num("score");
        waitScreen(3, 5000);
        waitScreen(10, 10000);
        assertEquals(score + 10, num("score"));
        assertEquals(0, GameWorld.worldIndex);
        assertEquals(1, GameWorld.levelIndex);
        assertTrue((Boolean) call("hasRecord"));
        set("score", 0);
        call("loadRecord");
        assertEquals(1, ((Number) get("savedLevel")).intValue());
        assertEquals(score + 10, num("score"));
        waitScreen(16, 10000);
    }
}
