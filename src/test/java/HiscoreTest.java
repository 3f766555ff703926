/*
 * Ends a new game at score 4500 with no lives or continues, enters a name whose first letter is
 * changed, and checks two things: the stored table comes back sorted with the new row second, and
 * the table screen shows 4500.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

public class HiscoreTest extends GameHarness {
    /**
     * A row keeps its score big-endian in bytes 3 to 6; masking with 0xff stops bytes above 127
     * from sign-extending.
     */
    static int score(byte[] record) {
        return (record[3] & 0xff) << 24 | (record[4] & 0xff) << 16 | (record[5] & 0xff) << 8 | record[6] & 0xff;
    }

    /** Job 15: a qualifying score at game over asks for three letters and is kept sorted in "HISCORE". */
    @Test(timeout = 90000)
    public void nameEntryIsKeptSortedAndShownInTheTable() {
        newGame();
        set("score", 4500);
        set("coins", 0);
        set("life", 0);
        teleport(1012, 192);
        waitScreen(6, 5000);
        waitScreen(7, 15000);
        sleep(1500);
        hold(DOWN, 300);
        sleep(200);
        // The code at position 24 is read after DOWN, so it is the changed first letter, which the
        // row must hold in place of A.
        byte first = ((byte[]) get("charCodes"))[24];
        tap(OK);
        tap(OK);
        tap(OK);
        tap(OK);
        waitScreen(19, 5000);
        set("hiscoreRecords", null);
        byte[][] table = (byte[][]) call("readHiscores", true);
        int[] scores = new int[6];
        for (int i = 0; i < 6; i++) scores[i] = score(table[i]);
        assertArrayEquals(new int[] {5000, 4500, 4000, 3000, 2000, 1000}, scores);
        assertNotEquals(GameWorld.encodeChar('A'), table[1][0]);
        assertEquals(first, table[1][0]);
        assertEquals(GameWorld.encodeChar('A'), table[1][1]);
        waitScreen(0, 15000);
        pick(2);
        waitScreen(19, 5000);
        assertArrayEquals(GameWorld.encodeNumber(4500, 8), Arrays.copyOfRange(GameWorld.charGlyphs, 27 + 12 + 4, 27 + 12 + 12));
    }
}
