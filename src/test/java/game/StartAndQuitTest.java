/*
 * Checks the title and the main menu, then that quitting ends the MIDlet; that test sorts last by
 * name, as no game is left after it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndQuitTest extends GameHarness {
    @Test
    public void mainMenuFollowsTheTitleAndMoves() {
        waitFor("the title", () -> game.engine.menuState == 8);
        assertNotNull(game.engine.titleImage);
        press(STAR);
        waitFor("the main menu", () -> game.engine.menuState == 3);
        // Five entries, wrapping: LEFT goes 0 → 1, and RIGHT twice goes 1 → 0 → 4.
        press(LEFT);
        assertEquals(1, game.engine.selectedIndex);
        press(RIGHT, RIGHT);
        assertEquals(4, game.engine.selectedIndex);
        // Back to entry 0, from which RIGHT in the quit test reaches entry 4.
        press(LEFT);
    }

    @Test
    public void quitEndsTheMidlet() {
        mainMenu();
        press(RIGHT, F2);
        waitFor("the loop to end", () -> !GameCanvas.running);
        waitFor("the MIDlet to go", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }
}
