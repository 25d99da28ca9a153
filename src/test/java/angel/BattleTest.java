/*
 * Drives whole battles through Play's key and frame helpers, from a seeded encounter on map 0 to
 * the command round, the enemies' turn, victory, defeat and growth. Each test starts from the same
 * state: a new game with one herb, then Play.encounter(7), whose fixed seed gives the same battle
 * every run. The phases the tests wait on are 1 while a target is being picked, 2 once every hero
 * has chosen, 3 after the heroes' actions land, and 0 when the command menu is back.
 */
package angel;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {

    BattleCanvas battle;

    @Before
    public void inBattle() throws Exception {
        Play.newGame();
        GameMain.gameState.stats[114].value = 1;
        battle = Play.encounter(7);
    }

    @Test
    public void attackSpellItemAndBackMakeARoundThenEnemiesStrike() {
        // Column 1 of a slot is the enemy's HP and column 0 its kind.
        short enemyHp = battle.slots[0][1];
        // Hero 0 at HP 1 leaves room for both the heal and the herb to show.
        GameMain.gameState.stats[1].value = 1;
        Play.keys(Play.DOWN, Play.FIRE);
        assertEquals(1, battle.phase);
        Play.key(Play.FIRE);
        assertEquals(1, GameMain.currentHero);
        Play.keys(Play.UP, Play.FIRE); // 返回
        assertEquals(0, GameMain.currentHero);
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE); // 攻击 on the first enemy
        Play.keys(Play.DOWN, Play.FIRE); // 魔法
        assertEquals(2, GameMain.menus[GameMain.menuSpells].getItemCount());
        Play.pick(1); // the heal
        Play.pick(1); // on 托尔
        assertEquals(2, GameMain.currentHero);
        Play.keys(Play.DOWN, Play.FIRE); // 物品
        Play.pick(1); // 草药
        Play.pick(1); // on 托尔
        assertEquals(2, battle.phase);
        // The heroes' actions have landed by phase 3; HP is checked one frame later.
        Play.playUntil(3);
        assertTrue(battle.slots[0][1] < enemyHp);
        assertEquals(0, Play.stat(30));
        assertEquals(0, Play.stat(114));
        Play.frames(1);
        assertEquals(12, Play.stat(1));
        // HP of the three heroes, whose stats lie 27 apart.
        int party = Play.stat(1) + Play.stat(28) + Play.stat(55);
        Play.playUntil(0);
        assertTrue(Play.stat(1) + Play.stat(28) + Play.stat(55) < party);
        assertTrue(GameMain.menus[GameMain.menuBattle].isActive());
    }

    @Test
    public void backWithTheFirstHeroDownKeepsTheSecondActing() {
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE); // 托尔 attacks
        GameMain.gameState.stats[1].value = 0;
        Play.keys(Play.UP, Play.FIRE); // 返回 on 巴尔德
        assertEquals(1, GameMain.currentHero);
        assertTrue(GameMain.menus[GameMain.menuBattle].isActive());
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE); // 攻击 still works
        assertEquals(2, GameMain.currentHero);
    }

    @Test
    public void tenEnemiesAllStrikeThenTheMenuReopens() {
        Play.strongParty();
        // Copies of the first enemy's kind fill the battle to ten slots.
        while (battle.slotCount < 10) {
            battle.addEnemy((byte) battle.slots[0][0]);
        }
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE);
        Play.playUntil(0);
        assertEquals(0, battle.phase);
        assertTrue(GameMain.menus[GameMain.menuBattle].isActive());
    }

    @Test
    public void victorySharesExperienceAndReturnsToTheMap() {
        Play.strongParty();
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE);
        // No phase is -1, so this runs until a message shows or 200 frames pass.
        Play.playUntil(-1);
        assertTrue(Play.showing("战斗结束！"));
        short each = Play.stat(26);
        assertTrue(each > 0);
        // Each hero gets the same experience, at offset 26 of its 27-stat block.
        assertEquals(each, Play.stat(27 + 26));
        assertEquals(each, Play.stat(54 + 26));
        Play.closeMessage();
        assertEquals(GameMain.flagMap, GameMain.statusFlags);
        Play.frames(5);
        short x = GameMain.gameState.posX;
        Play.walk(Play.LEFT, 1);
        assertEquals(x - 1, GameMain.gameState.posX);
    }

    @Test
    public void allHeroesDeadIsGameOverThenMainMenu() {
        // Hero 0 at HP 1 with no defence and the others at 0 HP, so the enemies' turn ends the
        // party.
        GameMain.gameState.stats[1].value = 1;
        GameMain.gameState.stats[6].value = 0;
        GameMain.gameState.stats[28].value = 0;
        GameMain.gameState.stats[55].value = 0;
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE);
        Play.playUntil(-1);
        assertTrue(Play.showing("惨烈的死亡,所有人战死,请重新来过!"));
        // The map is already gone while the game-over text shows.
        assertNull(GameMain.currentMap);
        Play.closeMessage();
        assertEquals(GameMain.flagMainMenu, GameMain.statusFlags);
        // Back at the main menu, the party is new and hero 0 has HP 12 again.
        assertEquals(12, Play.stat(1));
    }

    @Test
    public void attacksRaiseProficiencyAndExperienceRaisesLevel() {
        Play.strongParty();
        // Stats 13 and 26 are set just short, so this one victory raises proficiency (stat 12) and
        // then the level (stat 0).
        GameMain.gameState.stats[13].value = 24;
        GameMain.gameState.stats[26].value = 19;
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE);
        Play.playUntil(-1);
        assertTrue(Play.showing("武器熟练度等级上升至：2。"));
        assertEquals(2, Play.stat(12));
        Play.closeMessage();
        // The level-up message follows only after the first one closes.
        Play.playUntil(-1);
        assertTrue(Play.showing("人物等级上升！"));
        assertEquals(2, Play.stat(0));
        assertEquals(20, Play.stat(2));
    }
}
