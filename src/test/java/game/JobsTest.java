package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JobsTest extends GameHarness {
    @Test
    public void newGameHandsControlToThePlayer() {
        newGame();
        assertEquals(2, GameCanvas.actorCounts[0]);
        assertEquals(0, game.mapId);
    }
}
