/*
 * Turns sound on from the options and follows the music player through the title, a new game and
 * the pause menu. The track starts at volume 40 and fades when a transition sets the target to 0.
 * Play swaps in a different Player, and that one stops once sound is switched off again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class MusicTest extends GameHarness {
    static Player player() {
        return get("musicPlayer");
    }

    /** Job 18: sound on starts the screen's track with its volume, transitions fade it, each screen plays its own, sound off stops it. */
    @Test(timeout = 90000)
    public void tracksPlayFadeAndStopWithSound() {
        startGame();
        menuPick(1);
        waitScreen(1, 3000);
        pick(1);
        waitFor(() -> player() != null && player().getState() == Player.STARTED, 10000);
        assertTrue(get("volumeControl") instanceof VolumeControl);
        assertEquals(40, num("musicVolume"));
        Player title = player();
        pick(3);
        waitScreen(0, 3000);
        pick(0);
        waitFor(() -> num("volumeTarget") == 0 && num("musicVolume") < 40, 3000);
        introIntoPlay();
        assertEquals('s', GameWorld.musicName);
        // The level track must be a new Player, so the wait compares its reference with the
        // title's.
        waitFor(() -> player() != title && player().getState() == Player.STARTED, 5000);
        Player level = player();
        tap(PAUSE);
        waitScreen(4, 3000);
        pick(1);
        waitScreen(1, 3000);
        pick(1);
        sleep(500);
        assertTrue(player().getState() != Player.STARTED);
        assertNotSame(title, level);
    }
}
