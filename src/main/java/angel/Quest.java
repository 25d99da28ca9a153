/*
 * A map event: optional text, follow-up ids queued into GameMain.battle, stat changes, tile
 * changes and a move to another map, all configured through the add and set methods and then
 * played by execute. Progress is a state machine kept in questState, so one event can span several
 * calls to execute; at the end it resets itself and chains into the next step trigger at the
 * hero's position.
 */
package angel;

public class Quest {

    int useTallMessage;
    byte effectCount;
    Unit[] effects;
    byte[] battleEnemyIds;
    byte battleEnemyCount;
    byte changeCount;
    byte[] changeIndices;
    byte[] changeValues;
    byte conditionCount;
    byte[] conditionIndices;
    // Step reached by execute(), kept across calls
    byte questState;
    /**
     * Matched by Map.findTrigger: talkEvent events fire from the tile the hero faces,
     * stepEvent events from the tile the hero steps onto.
     */
    public byte kind = GameMain.talkEvent;
    Unit reward;
    String text;

    public Quest() {
        this.text = null;
        this.useTallMessage = 0;
        // Fixed capacities: ten changes, five conditions, and nine next ids and five effects once
        // allocated; one more add of a kind throws ArrayIndexOutOfBoundsException.
        this.changeIndices = new byte[10];
        this.changeValues = new byte[10];
        this.changeCount = (byte) 0;
        this.effects = null;
        this.effectCount = (byte) 0;
        this.battleEnemyIds = null;
        this.battleEnemyCount = (byte) 0;
        this.reward = null;
        this.conditionIndices = new byte[5];
        this.conditionCount = (byte) 0;
        this.questState = (byte) 0;
    }

    public void addCondition(byte index) {
        this.conditionIndices[this.conditionCount] = index;
        this.conditionCount = (byte) (this.conditionCount + 1);
    }

    /**
     * The array is created on the first add only.
     */
    public void addBattleEnemy(byte id) {
        if (this.battleEnemyCount == 0) {
            this.battleEnemyIds = new byte[9];
        }
        this.battleEnemyIds[this.battleEnemyCount] = id;
        this.battleEnemyCount = (byte) (this.battleEnemyCount + 1);
    }

    public void addChange(byte index, byte value) {
        this.changeIndices[this.changeCount] = index;
        this.changeValues[this.changeCount] = value;
        this.changeCount = (byte) (this.changeCount + 1);
    }

    /**
     * Unit fields serve as storage: kind holds the target map id, timer and delay the target x and
     * y.
     */
    public void setReward(byte mapId, short x, short y) {
        Unit u = new Unit();
        u.kind = mapId;
        u.timer = x;
        u.delay = y;
        this.reward = u;
    }

    /**
     * Only special == 100 selects GameMain.showTallMessage, and the flag stays set afterwards.
     */
    public void setText(String text, byte special) {
        this.text = text;
        if (special == (byte) 100) {
            this.useTallMessage = 1;
        }
    }

    /**
     * Applied later through Map.setTile on the current map, which ignores coordinates outside it.
     */
    public void addEffect(int tileX, int tileY, int newBlock, int newEvent) {
        if (this.effectCount == 0) {
            this.effects = new Unit[5];
        }
        Unit u = new Unit();
        u.timer = (short) tileX;
        u.delay = (short) tileY;
        u.state = (byte) newBlock;
        u.flag = (byte) newEvent;
        this.effects[this.effectCount] = u;
        this.effectCount = (byte) (this.effectCount + 1);
    }

    /**
     * Returns 1 when every listed stat slot has a value above zero, including when none are
     * listed.
     */
    public byte conditionsMet(Hero hero) {
        if (this.conditionCount == 0) {
            return (byte) 1;
        }
        for (byte i = (byte) 0; i < this.conditionCount; i++) {
            if (hero.stats[this.conditionIndices[i]].value <= 0) {
                return (byte) 0;
            }
        }
        return (byte) 1;
    }

    /**
     * Each call advances as far as it can and returns at the first stage that must wait.
     */
    public void execute(Hero hero) {
        GameMain.defaultMenuIndex = GameMain.menuFirst;
        hero.state = GameMain.heroBusy;
        hero.walkHeld = (byte) 0;
        // Blank text skips straight to the follow-up stage in this same call.
        if (this.questState == GameMain.questStart) {
            if (this.text == null || this.text.trim().equals("")) {
                this.questState = GameMain.questBattle;
            } else {
                if (this.useTallMessage == 1) {
                    GameMain.showTallMessage(this.text);
                } else {
                    GameMain.showMessage(this.text);
                }
                this.questState = GameMain.questShowingText;
            }
        }
        // After showing text, the event does nothing more until questState holds questBattle.
        if (this.questState == GameMain.questShowingText) {
            return;
        }
        if (this.questState == GameMain.questBattle) {
            // Waits while the menu bit is set in GameMain.statusFlags.
            if ((GameMain.statusFlags & GameMain.flagBattle) != 0) {
                return;
            }
            // Queuing follow-ups leaves the state at questBattle; only an event without them
            // falls through to the effects in this call.
            if (this.battleEnemyCount > 0) {
                for (byte i = (byte) 0; i < this.battleEnemyCount; i++) {
                    GameMain.battle.addEnemy(this.battleEnemyIds[i]);
                }
                GameMain.battle.reset();
            } else {
                this.questState = GameMain.questApply;
            }
        }
        if (this.questState == GameMain.questApply) {
            if (this.changeCount > 0) {
                for (byte i = (byte) 0; i < this.changeCount; i++) {
                    // Values are signed bytes, so a change can also lower a stat.
                    hero.stats[this.changeIndices[i]].value = (short) (hero.stats[this.changeIndices[i]].value + this.changeValues[i]);
                }
            }
            if (this.effectCount > 0) {
                try {
                    for (byte i = (byte) 0; i < this.effectCount; i++) {
                        System.out.println(this.effects[i].kind);
                        GameMain.currentMap.setTile(this.effects[i].timer, this.effects[i].delay, this.effects[i].state, this.effects[i].flag);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Loading the reward map here means currentMap is the new map for the trigger search
            // below.
            if (this.reward != null) {
                hero.mapId = this.reward.kind;
                hero.posX = this.reward.timer;
                hero.posY = this.reward.delay;
                GameMain.curtain = GameMain.curtainOn;
                GameMain.curtainHeight = (byte) (GameMain.screenHeight / 2);
                GameMain.loadMap(this.reward.kind);
            }
            this.questState = GameMain.questDone;
        }
        // Clears the globals set by Map.triggerEvent, frees the hero and resets questState so the
        // event can run again.
        if (this.questState == GameMain.questDone) {
            GameMain.defaultMenuIndex = GameMain.menuSecond;
            GameMain.runningEvent = (byte) -1;
            GameMain.runningEventMap = null;
            hero.state = GameMain.heroIdle;
            this.questState = GameMain.questStart;
            // Searches for a further step trigger at the hero's position, trying later event
            // indexes after one whose conditions fail, and runs the first that passes.
            byte next = (byte) 0;
            while (true) {
                byte found = (byte) GameMain.currentMap.findTrigger(hero.posX, hero.posY, GameMain.stepEvent, next);
                if (found < (byte) 0) {
                    return;
                }
                next = (byte) (found + 1);
                if (GameMain.currentMap.events[found].conditionsMet(hero) == (byte) 1) {
                    GameMain.currentMap.triggerEvent(found, hero);
                    return;
                }
            }
        }
    }
}
