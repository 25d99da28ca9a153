/*
 * Saves and loads from the system menu, which the left soft key opens after one step down, and
 * checks what the save brings back.
 */
package angel;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SystemMenuTest {

    @Before
    public void onTheMap() throws Exception {
        Play.newGame();
    }

    private void systemMenu() {
        Play.walk(Play.DOWN, 1);
        Play.code(GameMain.leftSoftKey);
        assertTrue(GameMain.menus[GameMain.menuSystem].isActive());
    }

    @Test
    public void saveThenLoadBringsBackMapPositionStatsAndOpenedBossTiles() {
        // The two tiles a boss win clears are cleared here directly, so only the save can bring
        // them back.
        Play.at(4, 3, 2, 1);
        GameMain.currentMap.encounterEnabled = 0;
        GameMain.currentMap.setTile((short) 1, (short) 1, (byte) 0, (byte) -1);
        GameMain.currentMap.setTile((short) 2, (short) 1, (byte) 0, (byte) -1);
        GameMain.gameState.stats[1].value = 7;
        // The step down inside systemMenu makes the saved position (3,3).
        systemMenu();
        Play.pick(1);
        assertTrue(Play.showing("进度保存成功。"));
        Play.closeMessage();
        Play.keys(Play.UP, Play.FIRE); // 返回
        assertFalse(GameMain.menus[GameMain.menuSystem].isActive());
        // Moving and changing HP after the save shows that loading restores them.
        Play.walk(Play.UP, 2);
        GameMain.gameState.stats[1].value = 2;
        Play.code(GameMain.leftSoftKey);
        Play.pick(2);
        assertFalse(GameMain.menus[GameMain.menuSystem].isActive());
        assertEquals(4, GameMain.gameState.mapId);
        assertEquals(3, GameMain.gameState.posX);
        assertEquals(3, GameMain.gameState.posY);
        assertEquals(7, Play.stat(1));
        assertEquals(0, GameMain.currentMap.tileData[2][1][1]);
        assertEquals(0, GameMain.currentMap.tileData[1][1][1]);
    }

    @Test
    public void quitGivesANewPartyAndContinueLoadsTheSave() {
        // Experience 9 is saved; quitting resets it to 0 and continuing brings it back.
        GameMain.gameState.stats[26].value = 9;
        systemMenu();
        Play.pick(1);
        Play.closeMessage();
        Play.pick(2); // 退出游戏
        assertEquals(GameMain.flagMainMenu, GameMain.statusFlags);
        assertNull(GameMain.currentMap);
        assertEquals(0, Play.stat(26));
        Play.pick(1); // 继续游戏
        assertEquals(GameMain.flagMap, GameMain.statusFlags);
        assertEquals(2, GameMain.gameState.mapId);
        // The save was made after the step down from (4,4).
        assertEquals(5, GameMain.gameState.posY);
        assertEquals(9, Play.stat(26));
    }
}
