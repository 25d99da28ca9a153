/*
 * Walks the hero on the maps through Play's key helpers and checks moves, doors, talk, chests, the
 * well, encounters and the old man's task. The at helper asserts map id and position together;
 * tests that need a start point use Play.at, which loads a map as a door would.
 */
package angel;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MapTest {

    @Before
    public void newGame() throws Exception {
        Play.newGame();
    }

    private void at(int map, int x, int y) {
        assertEquals(map, GameMain.gameState.mapId);
        assertEquals(x, GameMain.gameState.posX);
        assertEquals(y, GameMain.gameState.posY);
    }

    @Test
    public void newGameStandsOnMapTwoAndTheCurtainOpens() {
        at(2, 4, 4);
        assertEquals(GameMain.flagMap, GameMain.statusFlags);
        assertEquals(10, GameMain.currentMap.mapWidth);
        // The eleven frames in Play.newGame open the curtain fully.
        assertTrue(GameMain.curtainHeight <= 0);
        assertFalse(GameMain.curtain == GameMain.curtainOn);
    }

    @Test
    public void openTileMovesHeldKeyKeepsWalkingBlockedTileOnlyTurns() {
        // One press starts a walk; the key's own frame and four more finish the step.
        Play.key(Play.LEFT);
        assertEquals(GameMain.heroWalking, GameMain.gameState.state);
        Play.frames(4);
        at(2, 3, 4);
        Play.walk(Play.UP, 3);
        at(2, 3, 1);
        Play.walk(Play.UP, 1); // the wall
        at(2, 3, 1);
        // A blocked step still turns the hero, here to 1, up.
        assertEquals(1, GameMain.gameState.moveDirection);
        Play.walk(Play.RIGHT, 1);
        // The first step down reaches (4,2), and the person at (4,3) blocks the second.
        Play.walk(Play.DOWN, 2); // the person at (4,3)
        at(2, 4, 2);
        assertEquals(2, GameMain.gameState.moveDirection);
        assertEquals(GameMain.heroIdle, GameMain.gameState.state);
        // held: no key released, the hero walks on
        GameScreen.lastKeyTime = 0;
        Play.screen.keyPressed(Play.screen.getKeyCode(Play.RIGHT));
        Play.frames(9);
        at(2, 6, 2);
        Play.screen.keyReleased(Play.screen.getKeyCode(Play.RIGHT));
        Play.frames(8);
        at(2, 7, 2);
    }

    @Test
    public void doorsLeadToTheMapsTheyName() {
        // The bottom exit of map 2 leads to map 1, and stepping back up returns to map 2 one row
        // below the start.
        Play.walk(Play.DOWN, 4);
        at(1, 4, 6);
        Play.walk(Play.UP, 1);
        at(2, 4, 7);
        // Map 0 doors are reached by placing the party beside them facing the door.
        Play.at(0, 20, 23, 4);
        Play.walk(Play.RIGHT, 1);
        at(1, 12, 28);
        Play.at(0, 3, 5, 1);
        Play.walk(Play.UP, 1);
        at(3, 11, 8);
        Play.walk(Play.DOWN, 1);
        at(0, 3, 5);
        Play.at(0, 18, 5, 3);
        Play.walk(Play.LEFT, 1);
        at(4, 13, 14);
        Play.walk(Play.DOWN, 1);
        at(0, 18, 5);
    }

    @Test
    public void talkPagesAndCloses() {
        // From the start the hero faces the person above.
        Play.key(Play.FIRE);
        assertTrue(Play.showing("邪神洛奇"));
        assertEquals(GameMain.heroBusy, GameMain.gameState.state);
        // DOWN and FIRE both page forward, so the index reaches 2.
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals(2, GameMain.messageIndex);
        Play.key(Play.UP);
        assertEquals(1, GameMain.messageIndex);
        // The right soft key ends the talk mid-text, and no event is left running.
        Play.code(GameMain.rightSoftKey);
        assertEquals(GameMain.flagMap, GameMain.statusFlags);
        assertEquals(GameMain.heroIdle, GameMain.gameState.state);
        assertEquals(-1, GameMain.runningEvent);
        Play.walk(Play.DOWN, 1);
        at(2, 4, 5);
    }

    @Test
    public void chestGivesItsItemsOnce() {
        // At (7,2) the hero faces up toward the chest.
        Play.walk(Play.RIGHT, 3);
        Play.walk(Play.UP, 3);
        at(2, 7, 2);
        Play.key(Play.FIRE);
        assertTrue(Play.showing("获得五个草药，五个灵芝"));
        Play.closeMessage();
        assertEquals(5, Play.stat(114));
        assertEquals(5, Play.stat(117));
        // An opened chest gives nothing, so FIRE opens the field menu and the counts stay at 5.
        Play.key(Play.FIRE);
        assertFalse(Play.showing("获得"));
        assertEquals(5, Play.stat(114));
        assertTrue(GameMain.menus[GameMain.menuField].isActive());
    }

    @Test
    public void wellOnMapOneRefillsHpAndMp() {
        Play.walk(Play.DOWN, 4);
        Play.walk(Play.DOWN, 19);
        Play.walk(Play.RIGHT, 19);
        at(1, 22, 25);
        // HP and MP are drained first; afterwards each matches its max at the next stat index.
        GameMain.gameState.stats[1].value = 2;
        GameMain.gameState.stats[30].value = 0;
        Play.key(Play.FIRE);
        assertTrue(Play.showing("所有人的HP，MP恢复！"));
        Play.closeMessage();
        assertEquals(Play.stat(2), Play.stat(1));
        assertEquals(Play.stat(31), Play.stat(30));
        assertEquals(Play.stat(56), Play.stat(55));
    }

    @Test
    public void walkingOnMapZeroMeetsEnemiesFromItsTable() {
        BattleCanvas battle = Play.encounter(7);
        assertEquals(GameMain.flagBattle, GameMain.statusFlags);
        // Map 0's table gives one to three enemies of kind 0 or 1.
        assertTrue(battle.slotCount >= 1 && battle.slotCount <= 3);
        for (int i = 0; i < battle.slotCount; i++) {
            assertTrue(battle.slots[i][0] == 0 || battle.slots[i][0] == 1);
            assertTrue(battle.slots[i][1] > 0);
        }
        assertTrue(GameMain.menus[GameMain.menuBattle].isActive());
        assertEquals(0, GameMain.currentHero);
    }

    @Test
    public void oldMansTaskBossMagicStoneAndLastWords() {
        Play.at(3, 10, 6, 1);
        Play.key(Play.FIRE);
        assertTrue(Play.showing("尽快找到“魔法石”"));
        Play.closeMessage();
        Play.at(4, 3, 1, 3);
        // Random battles are turned off so only the boss fight starts.
        GameMain.currentMap.encounterEnabled = 0;
        Play.strongParty();
        Play.key(Play.FIRE);
        assertTrue(Play.showing("你们别想从我这里把魔法石拿走。"));
        Play.closeMessage();
        assertEquals(GameMain.flagBattle, GameMain.statusFlags);
        // The boss fills slot 0 with kind 4.
        assertEquals(4, GameMain.battle.slots[0][0]);
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE);
        for (int i = 0; i < 50 && !Play.showing("战斗结束！"); i++) {
            Play.frames(1);
        }
        assertTrue(Play.showing("战斗结束！"));
        Play.closeMessage();
        assertEquals(GameMain.flagMap, GameMain.statusFlags);
        assertEquals(0, Play.stat(98));
        // Winning clears the boss's tile, opening the way to the stone at (1,2).
        assertEquals(0, GameMain.currentMap.tileData[2][1][1]);
        Play.walk(Play.LEFT, 2);
        Play.walk(Play.DOWN, 1);
        Play.walk(Play.LEFT, 1);
        at(4, 1, 2);
        Play.key(Play.FIRE);
        assertTrue(Play.showing("找到魔法石！"));
        Play.closeMessage();
        assertEquals(1, Play.stat(120));
        Play.at(3, 10, 6, 1);
        Play.key(Play.FIRE);
        // Once stat 120 shows the stone is found, the old man says something new.
        assertTrue(Play.showing("你们的勇气得到了我的尊敬"));
    }
}
