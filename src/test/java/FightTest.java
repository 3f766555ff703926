/*
 * Shares one new game across its tests and checks combat on fixed sprite slots of the first level:
 * what each weapon level does to each enemy, what a beaten enemy turns into, and the cost,
 * knockback and guard of an enemy's touch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class FightTest extends GameHarness {
    @BeforeClass
    public static void play() {
        newGame();
    }

    static byte[] types() {
        return get("spriteType");
    }

    static byte health(int sprite) {
        byte[] slots = get("healthIndex");
        // healthIndex maps a sprite slot to its place in healthValues, so health is read through
        // that indirection.
        return ((byte[]) get("healthValues"))[slots[sprite]];
    }

    static void faceAndFire(int x, int facing) {
        waitFor(() -> num("playerState") == 0, 5000);
        teleport(x, 192);
        set("facing", facing);
        sleep(700);
        tap(FIRE);
        sleep(500);
    }

    /** Job 6: a weapon-1 hit beats the first enemy, which turns into a gem and scores. */
    @Test(timeout = 30000)
    public void weaponHitTurnsTheEnemyIntoAGem() {
        set("weaponLevel", (byte) 1);
        int score = num("score");
        faceAndFire(222, 0);
        assertTrue(health(5) <= 0);
        waitFor(() -> types()[5] == 4, 3000);
        assertEquals(score + 15, num("score"));
    }

    @Test(timeout = 30000)
    public void touchingHurtsByTheTypesDamagePushesBackAndBlinkGuards() {
        set("life", 3);
        waitFor(() -> num("playerState") == 0, 5000);
        teleport(800, 192);
        // Life dropping from three to one shows that this enemy's touch costs two.
        waitFor(() -> num("life") == 1, 2000);
        assertEquals(1, num("playerState"));
        assertTrue(num("velocityX") < 0 || x() < 795);
        teleport(800, 192);
        sleep(100);
        assertEquals(1, num("life"));
        waitFor(() -> num("playerState") == 0, 5000);
        teleport(800, 192);
        waitFor(() -> num("playerState") == 2, 2000);
        // A third touch at one heart sends playerState to 2, and after screens 12 and 16 the level
        // restarts with life back at 3.
        waitScreen(12, 10000);
        waitScreen(16, 10000);
        assertEquals(3, num("life"));
    }

    @Test(timeout = 30000)
    public void armouredEnemyOnlyYieldsToWeaponOne() {
        set("weaponLevel", (byte) 2);
        faceAndFire(838, 0);
        // A weapon-2 shot leaves slot 23's health at 3, while three weapon-1 shots take it to zero
        // or below.
        assertEquals(3, health(23));
        set("weaponLevel", (byte) 1);
        for (int i = 0; i < 3; i++) faceAndFire(838, 0);
        assertTrue(health(23) <= 0);
        waitFor(() -> types()[23] == 0, 3000);
    }

    @Test(timeout = 30000)
    public void weaponTwoThrowsAndBeatenEnemiesTurnIntoStones() {
        set("weaponLevel", (byte) 2);
        faceAndFire(700, 0);
        faceAndFire(700, 0);
        waitFor(() -> types()[20] == 10, 3000);
        for (int i = 0; i < 8 && types()[21] == 21; i++) faceAndFire(786, 8192);
        waitFor(() -> types()[21] == 11, 3000);
    }
}
