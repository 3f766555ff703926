import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class KeySettingsTest extends GameHarness {
    /** Job 13: bind a line by pressing a key; a key bound twice leaves its old line; no leaving until all five are bound. */
    @Test(timeout = 90000)
    public void bindKeysAndUseThemInPlay() {
        startGame();
        menuPick(1);
        waitScreen(1, 3000);
        pick(3);
        waitScreen(2, 3000);
        pick(0);
        tap('4');
        assertEquals('4', GameWorld.keyCodes[0]);
        tap(DOWN);
        tap(OK);
        tap('4');
        assertEquals(0, GameWorld.keyCodes[0]);
        assertEquals('4', GameWorld.keyCodes[1]);
        for (int i = 0; i < 4; i++) tap(DOWN);
        tap(OK);
        sleep(1500);
        assertEquals(2, GameWorld.screenState);
        for (int i = 0; i < 5; i++) tap(UP);
        tap(OK);
        tap('6');
        assertEquals('6', GameWorld.keyCodes[0]);
        sleep(200);
        byte[] name = new byte[7];
        name[6] = GameWorld.encodeChar('6');
        // The line's value fills glyphs 12 to 18 right-aligned, so a one-character key leaves six
        // zero codes before it.
        assertArrayEquals(name, Arrays.copyOfRange(GameWorld.charGlyphs, 12, 19));
        for (int i = 0; i < 5; i++) tap(DOWN);
        tap(OK);
        waitScreen(1, 3000);
        pick(1);
        waitScreen(0, 3000);
        sleep(1500);
        tap(UP);
        tap(OK);
        introIntoPlay();
        teleport(440, 192);
        hold('4', 500);
        int right = x();
        assertEquals(true, right > 450);
        hold('6', 1000);
        assertEquals(true, x() < right - 20);
    }
}
