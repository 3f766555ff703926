/*
 * Shares one new game across its tests and walks the player over pickups at fixed spots of the
 * first level, checking counters, score and HUD codes. The tests change life, gems and gear
 * without resetting all of them, so each reads the values it compares against just before acting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PickupTest extends GameHarness {
    @BeforeClass
    public static void play() {
        newGame();
    }

    /** Job 5: walking over gem, coin, heart, key and weapon counts each, scores it and shows it in the HUD. */
    @Test(timeout = 30000)
    public void walkingOverPickupsCountsScoresAndShowsThem() {
        set("life", 2);
        int gems = num("gems"), coins = num("coins"), keys = num("keyCount"), score = num("score");
        teleport(24, 192);
        press(RIGHT);
        waitFor(() -> x() > 200, 5000);
        release(RIGHT);
        assertEquals(gems + 1, num("gems"));
        assertEquals(coins + 1, num("coins"));
        assertEquals(3, num("life"));
        assertEquals(keys + 1, num("keyCount"));
        assertEquals(1, num("weaponLevel"));
        // The five pickups on the run add 1 + 100 + 50 + 5 + 20 = 176 points in all.
        assertEquals(score + 1 + 100 + 50 + 5 + 20, num("score"));
        // The pause gives the HUD time to redraw the new counts before its glyphs are read.
        sleep(1700);
        byte[] hud = GameWorld.charGlyphs;
        assertArrayEquals(GameWorld.encodeNumber(coins + 1, 2), Arrays.copyOfRange(hud, 1, 3));
        assertArrayEquals(GameWorld.encodeNumber(gems + 1, 2), Arrays.copyOfRange(hud, 23, 25));
        assertEquals(16 + keys + 1, hud[14]);
        assertEquals(7, hud[19]);
    }

    @Test(timeout = 30000)
    public void hundredGemsGiveAContinueAndABigGemCountsTen() {
        set("gems", 95);
        int coins = num("coins"), gems = num("levelGems");
        teleport(476, 160);
        // Starting from 95, the big gem worth ten reaches 100; the count then drops to 0 and coins
        // gain one.
        waitFor(() -> num("gems") == 0, 2000);
        assertEquals(coins + 1, num("coins"));
        assertEquals(gems + 10, num("levelGems"));
    }

    @Test(timeout = 30000)
    public void lifeStaysAtMostThree() {
        set("life", 3);
        int score = num("score");
        teleport(1100, 192);
        waitFor(() -> ((byte[]) get("spriteType"))[28] == 0, 2000);
        assertEquals(3, num("life"));
        // Picking up the heart at full life still scores 50 but leaves life at 3.
        assertEquals(score + 50, num("score"));
    }

    @Test(timeout = 30000)
    public void gearSetsWeaponBootsAndHatLevels() {
        teleport(510, 192);
        press(RIGHT);
        waitFor(() -> x() > 535, 3000);
        assertEquals(2, num("weaponLevel"));
        waitFor(() -> x() > 566, 3000);
        assertEquals(1, num("bootsLevel"));
        waitFor(() -> x() > 598, 3000);
        assertEquals(2, num("bootsLevel"));
        waitFor(() -> x() > 630, 3000);
        assertEquals(1, num("hatLevel"));
        waitFor(() -> x() > 662, 3000);
        release(RIGHT);
        assertEquals(2, num("hatLevel"));
        sleep(1700);
        byte[] hud = GameWorld.charGlyphs;
        // Weapon 2, boots 2 and hat 2 show in the HUD as codes 6, 10 and 9 at positions 19 to 21.
        assertArrayEquals(new byte[] {6, 10, 9}, Arrays.copyOfRange(hud, 19, 22));
    }
}
