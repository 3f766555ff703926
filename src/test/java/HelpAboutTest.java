/*
 * Opens help and then about from the menu. It checks that each one replaces the game canvas with a
 * Form, and that the Form's first command returns to screen 0 with the GameView current again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HelpAboutTest extends GameHarness {
    /** Job 16: help and about are Italian forms whose "Uscita" command returns to the menu. */
    @Test(timeout = 60000)
    public void helpAndAboutFormsReturnToTheMenu() {
        startGame();
        menuPick(3);
        waitScreen(14, 5000);
        // Waiting on the display as well as on the screen state keeps the cast below from meeting
        // the game canvas.
        waitFor(() -> Game.instance.display.getCurrent() instanceof Form, 3000);
        Form help = (Form) Game.instance.display.getCurrent();
        assertEquals("Aiuto", help.getTitle());
        command();
        waitScreen(0, 3000);
        waitFor(() -> Game.instance.display.getCurrent() instanceof GameView, 3000);
        pick(4);
        waitScreen(15, 5000);
        waitFor(() -> Game.instance.display.getCurrent() instanceof Form, 3000);
        command();
        waitScreen(0, 3000);
        waitFor(() -> Game.instance.display.getCurrent() instanceof GameView, 3000);
    }
}
