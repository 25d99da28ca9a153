/*
 * Checks the field menu's status, spell, item and equipment rows against hero stats. Each test
 * first takes one step down, so FIRE faces no one and opens the field menu instead of talking.
 */
package angel;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class FieldMenuTest {

    @Before
    public void fieldMenuOpen() throws Exception {
        Play.newGame();
        Play.walk(Play.DOWN, 1);
        Play.key(Play.FIRE);
        assertTrue(GameMain.menus[GameMain.menuField].isActive());
    }

    @Test
    public void statusShowsTheChosenHeroThenBacksOut() {
        Play.pick(1);
        Play.pick(2);
        ListPanel status = GameMain.menus[GameMain.menuStatus];
        assertTrue(status.isActive());
        assertEquals(9, status.getItemCount()); // level, HP, MP, attack, defense, arms, armour, two proficiencies
        Play.key(Play.FIRE);
        assertFalse(status.isActive());
        // The first right soft key leaves the hero choice and the second leaves the field menu; a
        // step down to y 6 then shows the map has control again.
        Play.code(GameMain.rightSoftKey);
        Play.code(GameMain.rightSoftKey);
        assertFalse(GameMain.menus[GameMain.menuField].isActive());
        Play.walk(Play.DOWN, 1);
        assertEquals(6, GameMain.gameState.posY);
    }

    @Test
    public void healOnTheMapHealsByItsAmountOtherSpellsAndLowMpSaySo() {
        // Max HP 100 keeps the heal from being capped, and stat 43 gives hero 1 a third spell.
        GameMain.gameState.stats[2].value = 100;
        GameMain.gameState.stats[1].value = 1;
        GameMain.gameState.stats[27 + 16].value = 1; // as a fire book gives
        Play.pick(2);
        Play.pick(2);
        assertEquals(3, GameMain.menus[GameMain.menuSpells].getItemCount());
        // Row 1 is a spell that only works in battle.
        Play.pick(1);
        assertTrue(Play.showing("该魔法只能在战斗中使用!"));
        Play.closeMessage();
        Play.pick(1); // the heal, one row below
        Play.pick(1); // on 托尔
        // 1 + 1 * 20 * 10 / 10 = 21.
        assertEquals(1 + 1 * 20 * 10 / 10, Play.stat(1));
        assertEquals(0, Play.stat(30));
        // FIRE casts the heal again, now with no MP left.
        Play.key(Play.FIRE);
        assertTrue(Play.showing("对不起，你的魔法值不够使用该种魔法！"));
    }

    @Test
    public void herbOnAHeroRaisesHpAndIsUsedUp() {
        // Two herbs, one used: HP goes from 1 to 11 and the count from 2 to 1.
        GameMain.gameState.stats[114].value = 2;
        GameMain.gameState.stats[1].value = 1;
        Play.pick(3);
        Play.pick(1);
        Play.pick(1);
        assertEquals(11, Play.stat(1));
        assertEquals(1, Play.stat(114));
        assertFalse(GameMain.menus[GameMain.menuItems].isActive());
    }

    @Test
    public void swordGoesOnAndTheWornOneComesOffFirst() {
        // One each of items 100 and 101; wearing 101 returns the worn 100 to the bag and moves
        // attack from 20 to 60.
        GameMain.gameState.stats[100].value = 1;
        GameMain.gameState.stats[101].value = 1;
        Play.pick(4);
        Play.pick(1);
        Play.pick(1);
        assertEquals(20, Play.stat(5));
        assertEquals(100, Play.stat(10));
        assertEquals(0, Play.stat(100));
        Play.key(Play.FIRE); // the hero choice is still open on 托尔
        Play.pick(1);
        assertEquals(60, Play.stat(5));
        assertEquals(101, Play.stat(10));
        assertEquals(1, Play.stat(100));
        assertEquals(0, Play.stat(101));
    }
}
