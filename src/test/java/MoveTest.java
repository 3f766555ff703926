/*
 * Shares one new game across its tests and checks movement on fixed spots of the first level,
 * where landing puts the player at y 192. Positions are compared in whole pixels, taken from
 * worldX and worldY shifted right by eight bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MoveTest extends GameHarness {
    @BeforeClass
    public static void play() {
        newGame();
    }

    /**
     * Topping life up and waiting for playerState 0 keeps each damage check independent of
     * whatever hit the player before.
     */
    static void restoreLife() {
        set("life", 3);
        sleep(700);
        waitFor(() -> num("playerState") == 0, 5000);
    }

    /** Job 4: walking and jumping move the player over the floor, and the camera follows. */
    @Test(timeout = 30000)
    public void walkJumpAndCameraFollows() {
        teleport(456, 192);
        sleep(1000);
        int scroll = GameView.scrollX;
        press(LEFT);
        waitFor(() -> x() < 430, 2000);
        release(LEFT);
        sleep(500);
        assertTrue(GameView.scrollX < scroll);
        press(JUMP);
        waitFor(() -> y() < 170, 1000);
        release(JUMP);
        sleep(1200);
        assertEquals(192, y());
        assertTrue((Boolean) get("onGround"));
    }

    @Test(timeout = 30000)
    public void edgeOfTheMapIsAWall() {
        teleport(8, 192);
        hold(LEFT, 800);
        assertTrue(x() >= 0 && x() < 8);
        assertEquals(192, y());
    }

    @Test(timeout = 30000)
    public void oneWayPlatformIsPassedFromBelowAndStoodOnFromAbove() {
        teleport(480, 192);
        press(JUMP);
        sleep(700);
        release(JUMP);
        sleep(1000);
        assertEquals(160, y());
        hold(RIGHT, 800);
        sleep(1000);
        assertEquals(192, y());
    }

    @Test(timeout = 30000)
    public void bouncyFloorThrowsBackUpAndSlipperyFloorSlides() {
        teleport(888, 120);
        // Dropped from y 120, the player must be moving up again below y 150, which shows the
        // bounce.
        waitFor(() -> num("velocityY") < 0 && y() > 150, 3000);
        teleport(440, 192);
        assertEquals(192, y());
        teleport(380, 192);
        int slideOnFloor = slideAfterRunning();
        teleport(912, 192);
        int slideOnIce = slideAfterRunning();
        // Ice must carry the player more than 8 pixels further than plain floor after the same
        // run.
        assertTrue(slideOnFloor + " vs " + slideOnIce, slideOnIce > slideOnFloor + 8);
    }

    /** Runs right for twelve frames of the game loop, lets go and returns how far the player slides to a stop. */
    static int slideAfterRunning() {
        int start = num("stateTimer");
        press(RIGHT);
        // The run is measured by stateTimer rather than wall time, so its length does not depend
        // on how the test thread is scheduled.
        waitFor(() -> num("stateTimer") >= start + 12, 3000);
        int before = x();
        release(RIGHT);
        waitFor(() -> num("velocityX") == 0, 3000);
        return x() - before;
    }

    @Test(timeout = 30000)
    public void spikesAndLiquidHurtAndTheLiquidIsSwum() {
        restoreLife();
        teleport(1012, 192);
        waitFor(() -> num("life") == 2, 2000);
        restoreLife();
        teleport(1056, 200);
        sleep(300);
        assertTrue((Boolean) call("isSubmerged"));
        assertEquals(2, num("life"));
        hold(JUMP, 200);
        assertTrue(num("velocityY") < 0);
        restoreLife();
        set("bootsLevel", (byte) 2);
        // With boots level 2, the same dip into the liquid leaves life at 3; the level is set back
        // to 0 afterwards for the other tests.
        teleport(1056, 200);
        sleep(300);
        assertEquals(3, num("life"));
        set("bootsLevel", (byte) 0);
    }

    /** Job 7: a sprite on a path moves along it, and an animation group cycles its frames. */
    @Test(timeout = 30000)
    public void pathsMoveAndAnimationGroupsCycle() {
        java.util.Set<Integer> xs = new java.util.HashSet<>(), frames = new java.util.HashSet<>();
        for (int i = 0; i < 40; i++) {
            xs.add((int) GameWorld.posX[18]);
            frames.add((int) GameWorld.spriteFrame[20]);
            sleep(65);
        }
        assertTrue(xs.toString(), xs.size() > 10);
        // Slot 18 must visit more than ten x values, all between 500 and 564, while slot 20 shows
        // exactly two frames over 40 samples taken 65 ms apart.
        for (int x : xs) assertTrue(x >= 500 && x <= 564);
        assertEquals(2, frames.size());
    }
}
