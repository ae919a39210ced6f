/*
 * Drives battles through the harness key path and checks what each outcome leaves behind.
 * fieldBattle starts a fresh game and puts the hero on cell (249, 18), where a battle with two
 * enemies opens; each field test goes on from that command prompt. The name order puts the three
 * tests starting with "field" before the scripted one.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Field and scripted battles; the scripted one comes last, as its loss rule stays in force after it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
    /**
     * newGame goes through mainMenu and leave, so whatever battle the previous test left is closed
     * first.
     */
    static void fieldBattle() {
        newGame();
        place(249, 18);
        waitFor("the battle", () -> battleCommand());
        assertEquals(2, GameCanvas.actorCounts[1]);
    }

    @Test
    public void fieldBattleFledAfterTheStatusPage() {
        fieldBattle();
        // This key path reaches the status page, menuMode 5, and the flee goes from there.
        press(DOWN, F2, F2);
        waitFor("the battle status", () -> number("menuMode") == 5);
        press(F2, DOWN, F2, DOWN, F2);
        waitFor("the field", () -> free());
        // A flight gives no reward: the enemy group is empty and the gold is still the 100 of a
        // new game.
        assertEquals(0, GameCanvas.actorCounts[1]);
        assertEquals(2, GameCanvas.actorCounts[2]);
        assertEquals(100, number("gold"));
    }

    @Test
    public void fieldBattleLostEndsTheGame() {
        fieldBattle();
        // With both party members' state[2] at 1 and both enemies' at 999, the attacks that fight
        // sends end in 战斗失败.
        player().state[2] = 1;
        GameCanvas.actors[0][1].state[2] = 1;
        GameCanvas.actors[1][0].state[2] = 999;
        GameCanvas.actors[1][1].state[2] = 999;
        fight("战斗失败");
        press(F2);
        waitFor("the main menu", () -> game.engine.menuState == 3);
        // A lost battle goes to the main menu with the party group emptied.
        assertEquals(0, GameCanvas.actorCounts[0]);
    }

    @Test
    public void fieldBattleWonWithSpellsGivesExpGoldLootAndALevel() {
        fieldBattle();
        // state[12] is set before the fight; with the 2 experience points of the win, the hero's
        // state[13] ends at 2 and 阿明 升级到 2 shows.
        player().state[12] = 14;
        press(LEFT, F2);
        waitFor("the spells", () -> number("menuMode") == 3);
        press(DOWN, F2);
        // sceneMode 0x2001 is the target prompt, which battleCommand does not match because its
        // low 12 bits are not zero.
        waitFor("the target", () -> GameCanvas.sceneMode == 0x2001);
        press(LEFT);
        assertEquals(1, number("selectedEnemy"));
        press(F2);
        waitFor("小青's turn", () -> battleCommand() && number("selectedActor") == 1);
        // The spell lowered the hero's state[4] to 6 and hit both enemies, each now below its
        // state[3].
        assertEquals(6, player().state[4]);
        assertTrue(GameCanvas.actors[1][0].state[2] < GameCanvas.actors[1][0].state[3]);
        assertTrue(GameCanvas.actors[1][1].state[2] < GameCanvas.actors[1][1].state[3]);
        press(F2, F2);
        waitFor("the hero's next turn", () -> battleCommand() && number("selectedActor") == 0);
        // The same spell is chosen again and refused with 魔法值不够; after F2, fight attacks until the
        // win.
        press(LEFT, F2, DOWN, F2, F2);
        waitFor("too little MP", () -> showing("魔法值不够"));
        press(F2);
        fight("战斗胜利 每人获得2经验值");
        press(F2);
        waitFor("the level up", () -> showing("阿明 升级到 2"));
        press(F2);
        waitFor("the gold", () -> showing("获得金钱 4"));
        press(F2);
        waitFor("the loot", () -> showing("获得物品"));
        press(F2);
        waitFor("the field", () -> free());
        // The gold goes from 100 to 104 by the 4 that the win gave.
        assertEquals(104, number("gold"));
        assertEquals(2, GameCanvas.actorCounts[2]);
        assertEquals(2, player().state[13]);
    }

    @Test
    public void scriptedBattleResumesItsScript() {
        newGame();
        place(246, 14);
        holdUntil(DOWN, "the event near 小青", () -> number("gameState") == 1);
        // Script dialogs (menuState 2) are paged until the script's battle opens.
        waitFor("the scripted battle", () -> { if (game.engine.menuState == 2) press(F2); return battleCommand(); });
        // gameState is 2 in this scripted battle and 3 in free field play, as free() checks.
        assertEquals(2, number("gameState"));
        assertEquals(1, GameCanvas.actorCounts[1]);
        fight("战斗胜利");
        pressUntil("山贼逃走了");
        press(F2);
        waitFor("the field", () -> free());
        assertEquals(0, GameCanvas.actorCounts[1]);
        // After the battle the script sets state[1] of the second party member to 1 and gives free
        // mode back.
        assertEquals(1, GameCanvas.actors[0][1].state[1]);
        assertTrue(((Boolean) field("freeMode")).booleanValue());
    }
}
