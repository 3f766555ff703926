/*
 * Reads the values shown for vibration, sound and background, then toggles each of the three
 * through the menu. It checks both the shown values and the fields, then overwrites the fields and
 * reloads them with loadOptions to prove the values were kept in the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest extends GameHarness {
    /** The value on the last three glyphs of a line, read while the blinking selection shows it. */
    static byte[] shown(int from) {
        // The selected line blinks, so the read waits for a moment when the line's first glyph is
        // non-zero.
        waitFor(() -> GameWorld.charGlyphs[from] != 0, 2000);
        return Arrays.copyOfRange(GameWorld.charGlyphs, from, from + 3);
    }

    /** Job 12: vibration, sound and background toggle and show their value, and are kept in "OPTIONS". */
    @Test(timeout = 60000)
    public void togglesShowTheirValueAndAreKept() {
        startGame();
        menuPick(1);
        waitScreen(1, 3000);
        sleep(1500);
        assertArrayEquals(GameWorld.stringTable[25], shown(16));
        assertArrayEquals(GameWorld.stringTable[26], shown(28));
        assertArrayEquals(GameWorld.stringTable[52], shown(40));
        tap(OK);
        tap(DOWN);
        tap(OK);
        sleep(2000);
        tap(DOWN);
        tap(OK);
        sleep(200);
        assertArrayEquals(GameWorld.stringTable[26], shown(16));
        assertArrayEquals(GameWorld.stringTable[25], shown(28));
        assertArrayEquals(GameWorld.stringTable[51], shown(40));
        assertFalse((Boolean) get("vibrationEnabled"));
        assertTrue((Boolean) get("soundEnabled"));
        assertFalse(GameView.drawBackground);
        tap(DOWN);
        tap(DOWN);
        tap(OK);
        waitScreen(0, 3000);
        set("vibrationEnabled", true);
        set("soundEnabled", false);
        GameView.drawBackground = true;
        // The fields were just set opposite to the saved values, so only a load from the store can
        // bring them back.
        call("loadOptions");
        assertFalse((Boolean) get("vibrationEnabled"));
        assertTrue((Boolean) get("soundEnabled"));
        assertFalse(GameView.drawBackground);
        assertEquals(51, GameWorld.keyCodes[1]);
    }
}
