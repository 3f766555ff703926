/*
 * Starts a new game, skips the intro, and checks that the title card's glyphs contain the encoded
 * world title and level subtitle. Play must then begin at world 0, level 0 with a HUD of 25 codes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest extends GameHarness {
    /** Job 3: intro (a key skips it), title card with world title and level subtitle, then play with the HUD. */
    @Test(timeout = 60000)
    public void introTitleCardAndPlayWithHud() {
        startGame();
        menuPick(0);
        waitScreen(20, 5000);
        tapUntil(OK, 5, 10000);
        String card = glyphs(GameWorld.charGlyphs);
        assertTrue(card, card.contains(glyphs(encode("BOSCO INCANTATO"))));
        assertTrue(card, card.contains(glyphs(encode("LIVELLO 1"))));
        waitScreen(16, 10000);
        sleep(300);
        assertEquals(0, GameWorld.worldIndex);
        assertEquals(0, GameWorld.levelIndex);
        byte[] hud = GameWorld.charGlyphs;
        assertEquals(25, hud.length);
        // The HUD holds coins as two digits at 1–2, three hearts coded 2 at 3–5, a seven-digit
        // score at 6–12, and 16 plus the key count at 14.
        assertArrayEquals(GameWorld.encodeNumber(3, 2), Arrays.copyOfRange(hud, 1, 3));
        assertArrayEquals(new byte[] {2, 2, 2}, Arrays.copyOfRange(hud, 3, 6));
        assertArrayEquals(GameWorld.encodeNumber(0, 7), Arrays.copyOfRange(hud, 6, 13));
        assertEquals(16, hud[14]);
    }

    static byte[] encode(String text) {
        byte[] out = new byte[text.length()];
        for (int i = 0; i < out.length; i++) out[i] = GameWorld.encodeChar(text.charAt(i));
        return out;
    }

    static String glyphs(byte[] codes) {
        // Joining the codes as comma-separated text lets contains find one code sequence inside
        // another.
        return Arrays.toString(codes).replace("[", "").replace("]", "");
    }
}
