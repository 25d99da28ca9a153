/*
 * Checks main-menu rows that open text screens or fail to continue, and that each returns to the
 * main menu. Play.mainMenu deletes the save record, so continuing finds none.
 */
package angel;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {

    @Before
    public void atMainMenu() throws Exception {
        Play.mainMenu();
    }

    /** Pages a tall text through to its end, then the main menu is back. */
    private void readsTallText(int row, String first) {
        Play.pick(row);
        assertTrue(Play.showing(first));
        assertEquals(1, GameMain.tallMessage);
        Play.key(Play.FIRE);
        assertEquals(1, GameMain.messageIndex);
        Play.key(Play.UP);
        assertEquals(0, GameMain.messageIndex);
        Play.closeMessage();
        assertEquals(GameMain.flagMainMenu, GameMain.statusFlags);
        assertEquals(0, GameMain.tallMessage);
    }

    @Test
    public void helpIsPagedAndClosesToMainMenu() {
        readsTallText(2, "操作介绍");
    }

    @Test
    public void aboutIsPagedAndClosesToMainMenu() {
        readsTallText(4, "版权所有");
    }

    @Test
    public void profilesCycleAndRightSoftKeyGoesBack() {
        Play.pick(3);
        assertTrue(Play.showing("雷神托尔"));
        // LEFT wraps from the first profile to 巴尔德, then two RIGHTs go through index 0 to index 1,
        // 战神铁尔.
        Play.key(Play.LEFT);
        assertTrue(Play.showing("光明之神巴尔德"));
        Play.key(Play.RIGHT);
        Play.key(Play.RIGHT);
        assertTrue(Play.showing("战神铁尔"));
        assertEquals(1, Play.screen.storyIndex);
        Play.code(GameMain.rightSoftKey);
        assertEquals(GameMain.flagMainMenu, GameMain.statusFlags);
        // Going back clears the profile text.
        assertEquals("", GameMain.message);
    }

    @Test
    public void continueWithoutSaveSaysSoAndReturns() {
        Play.pick(1);
        assertTrue(Play.showing("没有进度！"));
        assertNull(GameMain.currentMap);
        Play.closeMessage();
        assertEquals(GameMain.flagMainMenu, GameMain.statusFlags);
        // The frame after closing draws the main menu again with its image.
        Play.frames(1);
        assertNotNull(GameMain.mainMenuImage);
    }
}
