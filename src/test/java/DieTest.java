import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class DieTest extends GameHarness {
    /** Job 9: falling off the map kills, a continue restarts the level with 3 hearts; with none left, game over. */
    @Test(timeout = 60000)
    public void deathSpendsAContinueThenGameOverErasesTheSave() {
        newGame();
        call("saveRecord");
        set("life", 1);
        teleport(1100, 192);
        press(RIGHT);
        waitFor(() -> num("playerState") == 2, 5000);
        release(RIGHT);
        // the death fall turns the player by 90, 180 and 270 degrees, each with a transform of its own
        assertEquals(Sprite.TRANS_ROT180, Game.instance.gameView.getTransform(180));
        assertEquals(Sprite.TRANS_ROT90, Game.instance.gameView.getTransform(270));
        waitScreen(12, 5000);
        assertEquals(2, num("coins"));
        waitScreen(16, 10000);
        assertEquals(3, num("life"));
        set("coins", 0);
        set("life", 0);
        waitFor(() -> num("playerState") == 0, 5000);
        teleport(1012, 192);
        waitScreen(6, 5000);
        assertEquals(-1, num("coins"));
        assertFalse((Boolean) call("hasRecord"));
        waitScreen(0, 10000);
    }
}
