/*
 * A tile map with three bytes per cell, of which layer 1 blocks movement when non-zero and layer 2
 * is written by setTile, plus event, trigger and random-encounter tables. Triggers bind a tile to
 * an event index; findTrigger picks matching events and triggerEvent runs them through
 * Quest.execute. canMove checks the faced tile, stepAndCheck moves onto it and fires a step
 * trigger or an encounter, and talk fires NPC triggers on the faced tile without moving. An
 * event must be added before any trigger that refers to it.
 */
package angel;

public class Map {

    byte[][][] tileData;
    /**
     * Encounter table of up to five rows, each an id and a chance passed to GameMain.rollChance.
     */
    public short[][] encounters;
    public byte encounterCount;
    byte eventCount;
    short[][] triggers;
    byte triggerCount;
    Quest[] events;
    public byte encounterEnabled;
    public short encounterChance;
    public byte encounterSize;
    public short mapHeight;
    public short mapWidth;

    public Map(short width, short height) {
        // Encounters start disabled, with chance 100 and groups of up to 3.
        this.encounterEnabled = (byte) 0;
        this.encounterChance = (short) 100;
        this.encounterSize = (byte) 3;
        this.encounters = new short[5][2];
        this.encounterCount = (byte) 0;
        this.events = null;
        this.eventCount = (byte) 0;
        this.triggers = null;
        this.triggerCount = (byte) 0;
        // Indexed [x][y][layer]; coordinates given to canMove and stepAndCheck must lie inside the
        // map, since only setTile checks bounds.
        this.tileData = new byte[width][height][3];
        // At most 30 events and 60 triggers; one more add throws.
        this.events = new Quest[30];
        this.triggers = new short[60][3];
        this.mapWidth = width;
        this.mapHeight = height;
    }

    public void addEvent(Quest quest) {
        this.events[this.eventCount] = quest;
        this.eventCount = (byte) (this.eventCount + 1);
    }

    /**
     * Fires the first talkEvent event on the faced tile whose conditions pass; the hero stays
     * where it is.
     */
    public void talk(Hero hero) {
        short nextX = hero.posX;
        short nextY = hero.posY;
        switch (hero.moveDirection) {
            case 1:
                nextY = (short) (nextY - 1);
                break;
            case 2:
                nextY = (short) (nextY + 1);
                break;
            case 3:
                nextX = (short) (nextX - 1);
                break;
            case 4:
                nextX = (short) (nextX + 1);
                break;
        }
        byte query = (byte) 0;
        // Continues from the event index after one whose conditions fail, until findTrigger
        // returns -1.
        while (true) {
            byte currentEvent = (byte) findTrigger(nextX, nextY, GameMain.talkEvent, query);
            if (currentEvent >= (byte) 0) {
                query = (byte) (currentEvent + 1);
                if (this.events[currentEvent].conditionsMet(hero) == (byte) 1) {
                    triggerEvent(currentEvent, hero);
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Returns 1 only when the hero is idle and layer 1 of the faced tile is 0.
     */
    public byte canMove(Hero hero) {
        if (hero.state != GameMain.heroIdle) {
            return (byte) 0;
        }
        short targetX = hero.posX;
        short targetY = hero.posY;
        switch (hero.moveDirection) {
            case 1:
                targetY = (short) (targetY - 1);
                break;
            case 2:
                targetY = (short) (targetY + 1);
                break;
            case 3:
                targetX = (short) (targetX - 1);
                break;
            case 4:
                targetX = (short) (targetX + 1);
                break;
        }
        if (this.tileData[targetX][targetY][1] == (byte) 0) {
            return (byte) 1;
        }
        return (byte) 0;
    }

    /**
     * Scans triggers in insertion order and returns the event index of the first one at (tx, ty)
     * whose event kind equals matchKind, whose index is at least minEvent and whose conditions
     * pass for GameMain.gameState, or -1. Callers continue from found + 1, so with triggers on one
     * tile for events 5 then 2, a search from 0 returns 5 and the next search, from 6, never
     * reaches 2.
     */
    short findTrigger(short tx, short ty, byte matchKind, byte minEvent) {
        short i = (short) 0;
        while (i < this.triggerCount) {
            if (this.triggers[i][0] == tx
                    && this.triggers[i][1] == ty
                    && this.events[this.triggers[i][2]].kind == matchKind
                    && this.triggers[i][2] >= minEvent
                    && this.events[this.triggers[i][2]].conditionsMet(GameMain.gameState) == (byte) 1) {
                return this.triggers[i][2];
            }
            i = (short) (i + 1);
        }
        return (short) -1;
    }

    /**
     * Records the running event and this map in GameMain globals, which Quest.execute clears when the
     * event finishes.
     */
    void triggerEvent(short eventIndex, Hero hero) {
        GameMain.runningEvent = (byte) eventIndex;
        GameMain.runningEventMap = this;
        this.events[eventIndex].execute(hero);
    }

    /**
     * Moves the hero onto the faced tile when it is open or when GameMain.statusFlags equals
     * flagDialog exactly; a blocked step changes nothing and fires nothing.
     */
    void stepAndCheck(Hero hero) {
        short nextX = hero.posX;
        short nextY = hero.posY;
        switch (hero.moveDirection) {
            case 1:
                nextY = (short) (nextY - 1);
                break;
            case 2:
                nextY = (short) (nextY + 1);
                break;
            case 3:
                nextX = (short) (nextX - 1);
                break;
            case 4:
                nextX = (short) (nextX + 1);
                break;
        }
        if (this.tileData[nextX][nextY][1] == (byte) 0 || GameMain.statusFlags == GameMain.flagDialog) {
            hero.posX = nextX;
            hero.posY = nextY;
            byte query = (byte) 0;
            while (true) {
                byte currentEvent = (byte) findTrigger(nextX, nextY, GameMain.stepEvent, query);
                if (currentEvent < (byte) 0) {
                    // No event here: maybe start a random encounter
                    if (this.encounterEnabled == (byte) 1 && GameMain.rollChance(this.encounterChance)) {
                        // Gives 1 to encounterSize enemies, and encounterSize must be at least 1:
                        // for size 3, remainders 1, 2 and 0 give 1, 2 and 3.
                        byte enemyCount = (byte) (Math.abs(GameMain.random.nextInt()) % this.encounterSize);
                        if (enemyCount == (byte) 0) {
                            enemyCount = this.encounterSize;
                        }
                        byte j = enemyCount;
                        while (j > (byte) 0) {
                            // Rows are tried from last to first and each success overwrites the
                            // choice, so the lowest row whose roll succeeds wins; when all fail,
                            // row 0's id is used.
                            byte chosenEnemy = (byte) -1;
                            enemyCount = (byte) (this.encounterCount - 1);
                            while (enemyCount >= (byte) 0) {
                                if (GameMain.rollChance(this.encounters[enemyCount][1])) {
                                    chosenEnemy = (byte) this.encounters[enemyCount][0];
                                }
                                enemyCount = (byte) (enemyCount + -1);
                            }
                            if (chosenEnemy >= (byte) 0) {
                                GameMain.battle.addEnemy(chosenEnemy);
                            } else {
                                GameMain.battle.addEnemy((byte) this.encounters[0][0]);
                            }
                            j = (byte) (j + -1);
                        }
                        // The scene switch and reset come only after every enemy id is queued.
                        GameMain.curtain = GameMain.curtainOn;
                        GameMain.curtainHeight = (byte) (GameMain.screenHeight / 2);
                        GameMain.battle.reset();
                        return;
                    }
                    return;
                }
                query = (byte) (currentEvent + 1);
                if (this.events[currentEvent].conditionsMet(hero) == (byte) 1) {
                    triggerEvent(currentEvent, hero);
                    return;
                }
            }
        }
    }

    /**
     * Coordinates outside the map are ignored without error.
     */
    public void setTile(short x, short y, byte blocked, byte eventId) {
        if (x < (short) 0 || x >= this.mapWidth || y < (short) 0 || y >= this.mapHeight) {
            return;
        }
        this.tileData[x][y][1] = blocked;
        this.tileData[x][y][2] = eventId;
    }

    public void addTrigger(short tx, short ty, byte eventIndex) {
        this.triggers[this.triggerCount][0] = tx;
        this.triggers[this.triggerCount][1] = ty;
        this.triggers[this.triggerCount][2] = eventIndex;
        this.triggerCount = (byte) (this.triggerCount + 1);
    }

    public void addEncounter(short enemyId, short chance) {
        this.encounters[this.encounterCount][0] = enemyId;
        this.encounters[this.encounterCount][1] = chance;
        this.encounterCount = (byte) (this.encounterCount + 1);
    }

    /**
     * Begins a new encounter table: later addEncounter calls overwrite rows from 0.
     */
    public void setEncounterGroup(byte size) {
        this.encounterSize = size;
        this.encounterCount = (byte) 0;
    }
}
