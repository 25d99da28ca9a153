/*
 * Runs Play.start, which plays the splash and loading frames, and checks that the images loaded
 * and the six-row main menu is showing.
 */
package angel;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsSplashLoadingThenMainMenu() throws Exception {
        GameScreen screen = Play.start();
        assertFalse(screen.introActive);
        for (int i = 0; i < GameMain.tileImages.length; i++) {
            assertNotNull("tile " + i, GameMain.tileImages[i]);
        }
        assertNotNull(GameMain.enemyImages[9]);
        assertNotNull(GameMain.daoImage);
        assertEquals(GameMain.flagMainMenu, GameMain.statusFlags);
        assertEquals(0, GameScreen.firstRun);
        assertNotNull(GameMain.mainMenuImage);
        assertEquals(6, GameMain.menus[GameMain.menuMain].getItemCount());
    }
}
