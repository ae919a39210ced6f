/*
 * Runs each job of the game end to end as a user would. Every test starts from the main menu or a
 * fresh game, sends keys through the harness, waits on menuState, the shown text or the map, and
 * then reads canvas fields. Under name order, aSaveThenLoadRestoresTheGame sorts first because of
 * its leading "a". The record store is in memory for this JVM only, so no other test has saved
 * before it. The main menu has five entries: LEFT steps forward and RIGHT back, so index 1 is
 * load, 2 help, 3 music and 4 quit.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of ../shared/JOBS.md, each from a new game (the save test first finds no save). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameHarness {
    @Test
    public void newGameRunsScriptZero() {
        // F2 on entry 0 starts a game, and script 0 opens with the hero, actor (0, 0), as the
        // speaker's picture.
        mainMenu();
        press(F2);
        waitFor("the first dialog", () -> showing("今天天气"));
        assertSame(GameCanvas.actors[0][0], game.engine.overlayIcon);
        press(-8); // cancel offers to quit; 返回游戏 shows the page again
        waitFor("the quit offer", () -> game.engine.menuState == 1);
        press(F2);
        waitFor("the same page", () -> showing("今天天气"));
        pageToField();
        // A new game sets the figures later tests start from: two party members, three group-2
        // actors, 100 gold and a hero state[3] of 40.
        assertEquals(0, game.mapId);
        assertEquals(2, GameCanvas.actorCounts[0]);
        assertEquals(3, GameCanvas.actorCounts[2]);
        assertEquals(1, GameScreen.currentBank);
        assertEquals(100, number("gold"));
        assertEquals(2, player().spellCount);
        assertEquals(40, player().state[3]);
    }

    @Test
    public void walkingMovesWhileHeldStopsOnReleaseAndRefusesBlockedCells() {
        newGame();
        int cameraX = number("cameraX");
        // The hero walks cell by cell while the key is down and the camera follows, so cameraX
        // grows.
        hold(RIGHT, 600);
        assertEquals(244, player().position[0]);
        assertEquals(15, player().position[1]); // (244, 16) is the tree's cell
        assertTrue(number("cameraX") > cameraX);
        hold(UP, 100);
        // center is cloned, so the check compares against the place at release and not against the
        // live array.
        int[] stopped = (int[]) player().center.clone();
        GameScreen.sleepMillis(200);
        assertEquals(stopped[0], player().center[0]);
        assertEquals(stopped[1], player().center[1]);
    }

    @Test
    public void exitsLoadTheNextMapBothWaysAndTheTrapEndsTheGame() {
        newGame();
        // Holding UP from (241, 14) goes through the exit to map 1 at (193, 8), and UP from there
        // comes back to (241, 14).
        place(241, 14);
        holdUntil(UP, "map 1", () -> game.mapId == 1);
        waitFor("the arrival", () -> player().position[0] == 193 && player().position[1] == 8);
        holdUntil(UP, "map 0", () -> game.mapId == 0);
        waitFor("the arrival", () -> player().position[0] == 241 && player().position[1] == 14);
        // After the return, map 0 again has three group-2 actors, as on a new game.
        assertEquals(3, GameCanvas.actorCounts[2]);
        place(241, 14);
        holdUntil(UP, "map 1", () -> game.mapId == 1);
        // gameState 1 means a script is running; on map 1, walking down starts the trap's script,
        // whose pages end in 游戏结束.
        holdUntil(DOWN, "the trap", () -> number("gameState") == 1);
        pressUntil("游戏结束");
        press(F2);
        waitFor("the main menu", () -> game.engine.menuState == 3);
        assertEquals(0, GameCanvas.actorCounts[0]);
    }

    @Test
    public void talkShowsTheTextWithTheSpeakersPicture() {
        newGame();
        // STAR (key 42) next to the talker opens its text, with group 2's actor 0 as the picture.
        place(243, 19);
        holdUntil(STAR, "the talker's text", () -> showing("你好，旅行的人"));
        assertSame(GameCanvas.actors[2][0], game.engine.overlayIcon);
        pageToField();
    }

    @Test
    public void shopBuysWithGoldCheckedAndSellsAtHalfPrice() {
        newGame();
        place(245, 19);
        press(STAR);
        waitFor("buy or sell", () -> game.engine.menuState == 1);
        // F2 picks buy and two DOWNs pick an item dearer than the 100 gold, which is refused; the
        // next F2 presses close the notice and buy 草药 for 10.
        press(F2, DOWN, DOWN, F2);
        waitFor("short of gold", () -> showing("对不起，钱不够！"));
        press(F2, F2);
        waitFor("the bought item", () -> showing("获得物品 草药"));
        press(F2, F1);
        assertEquals(90, number("gold"));
        assertEquals(3, count(0));
        waitFor("the field", () -> free());
        press(STAR);
        waitFor("buy or sell", () -> game.engine.menuState == 1);
        // DOWN and F2 pick sell; one 草药 goes for half its price of 10, so the gold goes from 90 to
        // 95 and the stack from 3 to 2.
        press(DOWN, F2, F2, F1);
        waitFor("the field", () -> free());
        assertEquals(95, number("gold"));
        assertEquals(2, count(0));
    }

    @Test
    public void pickupFindsTheItem() {
        newGame();
        place(241, 12);
        press(STAR);
        waitFor("the find", () -> showing("找到物品:力量丹"));
        press(F2);
        assertEquals(2, count(1));
        // itemPickupCount at 0 shows the pickup at (241, 12) is gone from the map's list.
        assertEquals(0, number("itemPickupCount"));
    }

    @Test
    public void eventsRunTheirScriptsAndBlockedExitsPushBack() {
        newGame();
        place(244, 11);
        // Walking left from (244, 11) onto the event at (244, 10) starts a script that runs IF,
        // goto and item, gold and actor ops.
        holdUntil(LEFT, "the event at (244, 10)", () -> number("gameState") == 1);
        waitFor("the IF == dialog", () -> showing("旧木盔"));
        press(F2);
        waitFor("the goto's dialog", () -> showing("该出发了"));
        press(F2);
        waitFor("the field", () -> free());
        assertEquals(7, ((int[]) field("scriptVars"))[0]);
        assertEquals(1, count(3)); // IF > added it
        assertEquals(100, number("gold")); // IF < skipped
        assertEquals(1, count(0));
        // The script also removed a map object, set the hero's state[2] to 40 and cleared entry 1
        // of the first event in eventTable.
        assertEquals(1, number("mapObjectCount"));
        assertEquals(0, GameCanvas.actorCounts[1]);
        assertEquals(40, player().state[2]);
        assertEquals(0, ((int[][]) field("eventTable"))[0][1]);

        place(241, 14);
        // Now the exit at (241, 14) shows a message instead: the hero stays in column 241 and the
        // map stays 0.
        holdUntil(UP, "the blocked exit's message", () -> showing("小青还在等你"));
        assertEquals(241, player().position[0]);
        pageToField();
        assertEquals(0, game.mapId);

        place(246, 14);
        holdUntil(DOWN, "the event near 小青", () -> number("gameState") == 1);
        waitFor("her words", () -> showing("你来了"));
        // This event speaks with 小青, actor (0, 1), as its picture, and its eventTable entry is
        // cleared like the first.
        assertSame(GameCanvas.actors[0][1], game.engine.overlayIcon);
        assertEquals(0, ((int[][]) field("eventTable"))[1][1]);
    }

    @Test
    public void scriptAnimationShowsItsLaterStepsBeforeTheScriptGoesOn() {
        newGame();
        place(246, 14);
        holdUntil(DOWN, "the event near 小青", () -> showing("你来了"));
        long interval = GameCanvas.frameInterval;
        // At 100 ms a frame, each animation step lasts long enough for the 10 ms polls of waitFor
        // to see it; the old value is put back before the assert.
        GameCanvas.frameInterval = 100; // frames slow enough to watch each step
        // An array, so the lambda can set it.
        boolean[] secondStep = {false};
        waitFor("the words after op 24", () -> {
            if (game.engine.menuState == 2 && !showing("站住")) press(F2);
            Sprite her = GameCanvas.actors[0][1];
            // The flag records whether her animation was ever seen at index 2, frame step 1 while
            // gameState was 4.
            secondStep[0] |= number("gameState") == 4 && her.animIndex == 2 && her.frameStep == 1;
            return showing("站住");
        });
        GameCanvas.frameInterval = interval;
        assertTrue(secondStep[0]);
    }

    @Test
    public void gameMenuShowsStatusSpellsAndUsesAndEquipsItems() {
        newGame();
        // state[2] at 10 makes the herb's +20 show as 30.
        player().state[2] = 10;
        press(F2);
        waitFor("the game menu", () -> showing("金钱 100"));
        press(F2);
        waitFor("the status page", () -> number("menuMode") == 1);
        press(RIGHT);
        waitFor("the equip page", () -> number("menuMode") == 2);
        press(DOWN);
        waitFor("the next actor", () -> number("selectedActor") == 1);
        press(F2, DOWN, F2, F2);
        waitFor("the spells", () -> number("menuMode") == 3);
        press(F1, DOWN, DOWN, F2, F2, F2, F2);
        waitFor("the herb used", () -> showing("体力增加20"));
        assertEquals(30, player().state[2]);
        // Equipping the sword sets the hero's state[16] to 2 and empties item 2's stack; the herb
        // stack, 2 on a new game, is down to 1.
        press(F2, F1, DOWN, DOWN, F2, DOWN, F2, DOWN, DOWN, F2, F2);
        waitFor("the sword equipped", () -> showing("装备成功"));
        press(F2, F1, F1);
        waitFor("the field", () -> free());
        assertEquals(2, player().state[16]);
        assertEquals(0, count(2));
        assertEquals(1, count(0));
    }

    @Test
    public void aSaveThenLoadRestoresTheGame() {
        mainMenu();
        // Load finds nothing in this JVM's memory store and says 存档为空.
        press(LEFT, F2);
        waitFor("no save yet", () -> showing("存档为空."));
        press(F2);
        newGame();
        // The game menu's fourth entry is save; its confirm box (menuState 7) is cancelled once to
        // check that nothing is saved, then confirmed.
        press(F2, DOWN, DOWN, DOWN, F2, F2);
        waitFor("the save's confirm", () -> game.engine.menuState == 7);
        press(F1); // 取消
        waitFor("the game menu, unsaved", () -> showing("金钱 100"));
        press(DOWN, DOWN, DOWN, F2, F2, F2);
        waitFor("the save", () -> showing("存储成功!"));
        press(F2, F1);
        waitFor("the field", () -> free());
        // After saving at row 14, the hero is moved to (244, 12), and a load from the game menu
        // must put him back on row 14.
        place(244, 12);
        press(F2, DOWN, DOWN, DOWN, F2, DOWN, F2, F2);
        waitFor("the saved place", () -> free() && player().position[1] == 14);
        assertEquals(2, GameCanvas.actorCounts[0]);
        leave();
        // Loading from the main menu lands on the same saved place.
        press(LEFT, F2);
        waitFor("the saved game", () -> free() && player().position[1] == 14);
        assertEquals(0, game.mapId);
        assertEquals(100, number("gold"));
    }

    @Test
    public void helpScrollsAndReturns() {
        mainMenu();
        // Entry 2 is help (menuState 6), where DOWN scrolls one step.
        press(LEFT, LEFT, F2);
        waitFor("the help text", () -> game.engine.menuState == 6);
        press(DOWN);
        assertEquals(1, game.engine.selectedIndex);
        press(F1);
        waitFor("the main menu", () -> game.engine.menuState == 3);
    }

    @Test
    public void musicTogglesOffAndOn() {
        mainMenu();
        // Entry 3 is the music switch, and each F2 flips musicOn.
        press(LEFT, LEFT, LEFT, F2);
        waitFor("the music switch", () -> game.engine.menuState == 1);
        press(F2);
        waitFor("music off", () -> !GameCanvas.musicOn);
        press(F2);
        waitFor("music on", () -> GameCanvas.musicOn);
        press(F1);
        waitFor("the main menu", () -> game.engine.menuState == 3);
    }

    @Test
    public void leavingClearsTheGameFromFieldBattleAndSystemMenu() {
        newGame();
        // This path through the game menu restarts the game, so script 0 shows again; the longer
        // path after it leaves to the main menu and clears the party and the gold.
        press(F2, DOWN, DOWN, DOWN, F2, DOWN, DOWN, F2, F2);
        waitFor("script 0 again", () -> showing("今天天气"));
        pageToField();
        press(F2, DOWN, DOWN, DOWN, F2, DOWN, DOWN, DOWN, F2, F2);
        waitFor("the main menu", () -> game.engine.menuState == 3);
        assertEquals(0, GameCanvas.actorCounts[0]);
        assertEquals(0, number("gold"));
        newGame();
        place(249, 18);
        waitFor("the battle", () -> battleCommand());
        // Leaving from a field battle empties the enemy group too.
        leave();
        assertEquals(0, GameCanvas.actorCounts[1]);
    }

    @Test
    public void cheatRaisesThePartyStats() {
        newGame();
        // On the field, the two raw key codes raise both party members' stats, with one alert
        // each.
        press(-35, -42);
        waitFor("the first alert", () -> showing("阿明 提升属性！"));
        press(F2);
        waitFor("the second alert", () -> showing("小青 提升属性！"));
        press(F2);
        // The hero's state[3] goes from the new game's 40 to 60.
        assertEquals(15, player().state[6]);
        assertEquals(60, player().state[3]);
    }

    @Test
    public void bankSwitchRunsScript101OnMap20FromThePacks() {
        newGame();
        // Key code -35 and then F1 load map 20 from the packs and run script 101; the party and
        // group 2 show image 8, and the hero's state[3] is no longer the new game's 40.
        press(-35, F1);
        waitFor("script 101's words", () -> showing("来到了新的地方"));
        press(F2);
        waitFor("the field", () -> free());
        assertEquals(20, game.mapId);
        assertEquals(1, GameCanvas.actorCounts[0]);
        assertEquals(8, player().imageId);
        assertEquals(8, GameCanvas.actors[2][0].imageId);
        assertNotNull(((Image[][]) field("mapImages"))[0][61]);
        assertFalse(player().state[3] == 40);
    }
}
