/*
 * Holds the game record in one array of Settings slots and applies the two growth rules that
 * change it. Slots 0–26, 27–53 and 54–80 are three characters laid out the same way, so a
 * character's stat sits at characterIndex * 27 plus the stat's offset; slots 100–118 are named
 * equipment, books and medicines, and other slots hold single values. The constructor fills in
 * names and starting values and registers the instance as GameMain.gameState, which Map.findTrigger
 * uses to test event conditions. gainExperience raises a character's level from experience, and
 * checkLevelUp raises one proficiency from repeated use.
 */
package angel;

public class Hero {

    /**
     * Quest conditions and changes address entries here by raw index, so moving a slot changes the
     * meaning of every event that refers to it.
     */
    public Settings[] stats;
    /**
     * Set from an event's reward by Quest.execute.
     */
    public byte mapId = 0;
    public byte walkHeld;
    /**
     * Map.canMove allows a step only while this equals GameMain.heroIdle; Quest.execute sets
     * GameMain.heroBusy while an event runs and restores heroIdle when it finishes.
     */
    public byte state = GameMain.heroIdle;
    public short posX;
    public short posY;
    /**
     * Direction code read by Map: 1 targets y - 1, 2 targets y + 1, 3 targets x - 1 and 4 targets
     * x + 1; any other value targets the hero's own tile.
     */
    public short moveDirection;
    public short steps;
    public short stepFrame;

    public Hero() {
        this.moveDirection = 1;
        this.walkHeld = 0;
        this.posX = (short) 0;
        this.posY = (short) 0;
        this.steps = (short) 0;
        this.stepFrame = (short) 0;
        // Needs at least 125 entries, because slot 124 is written below.
        this.stats = new Settings[GameMain.statCount];
        // Map.findTrigger reads this global, so the most recently constructed Hero is the one
        // whose stats decide event conditions.
        GameMain.gameState = this;
        // Every slot gets its own Settings, so any index can be written later without a null
        // check.
        for (byte i = 0; i < GameMain.statCount; i++) {
            this.stats[i] = new Settings();
        }
        // In each character's block, offset 26 is experience, and each proficiency at an even
        // offset from 12 to 24 is followed by its level-up counter.
        this.stats[0].name = "等级";
        this.stats[1].name = "当前hp";
        this.stats[2].name = "最大hp";
        this.stats[3].name = "当前mp";
        this.stats[4].name = "最大mp";
        this.stats[5].name = "攻击力";
        this.stats[6].name = "防御力";
        this.stats[7].name = "魔法潜质";
        this.stats[8].name = "强壮度";
        this.stats[9].name = "武器潜质";
        this.stats[10].name = "武器装备";
        this.stats[11].name = "防具装备";
        this.stats[12].name = "武器熟练度";
        this.stats[13].name = "武器熟练度升级累计";
        this.stats[14].name = "防御熟练度";
        this.stats[15].name = "防御熟练度升级累计";
        this.stats[16].name = "火焰术熟练度";
        this.stats[17].name = "火焰术熟练度升级累计";
        this.stats[18].name = "闪电术熟练度";
        this.stats[19].name = "闪电术熟练度升级累计";
        this.stats[20].name = "治疗术熟练度";
        this.stats[21].name = "治疗术熟练度升级累计";
        this.stats[22].name = "圣光术熟练度";
        this.stats[23].name = "圣光术熟练度升级累计";
        this.stats[24].name = "必杀术熟练度";
        this.stats[25].name = "必杀术熟练度升级累计";
        this.stats[26].name = "经验值";
        // The second and third characters reuse the same 27 names, which is what lets
        // gainExperience and checkLevelUp reach any character through an offset.
        for (byte i = 0; i <= 26; i++) {
            this.stats[27 + i].name = this.stats[i].name;
            this.stats[54 + i].name = this.stats[i].name;
        }
        this.stats[100].name = "大地之剑";
        this.stats[101].name = "天空之剑";
        this.stats[102].name = "光明之剑";
        this.stats[103].name = "霜之哀伤";
        this.stats[104].name = "大铁锤";
        this.stats[105].name = "布衣";
        this.stats[106].name = "钢铁铠甲";
        this.stats[107].name = "金钻铠甲";
        this.stats[108].name = "光明铠甲";
        this.stats[109].name = "火焰之书";
        this.stats[110].name = "闪电之书";
        this.stats[111].name = "治疗之书";
        this.stats[112].name = "神圣之书";
        this.stats[113].name = "必杀之书";
        this.stats[114].name = "草药";
        this.stats[115].name = "鹿茸";
        this.stats[116].name = "人参";
        this.stats[117].name = "灵芝";
        this.stats[118].name = "十全大补丸";
        // First character: level 1, 12 of 12 HP and 6 of 6 MP, plus the growth values at offsets
        // 7, 8 and 9 that gainExperience reads. Slots not set here keep whatever a new Settings
        // holds.
        this.stats[0].value = (short) 1;
        this.stats[1].value = (short) 12;
        this.stats[2].value = (short) 12;
        this.stats[3].value = (short) 6;
        this.stats[4].value = (short) 6;
        this.stats[5].value = (short) 10;
        this.stats[6].value = (short) 10;
        this.stats[7].value = (short) 6;
        this.stats[8].value = (short) 8;
        this.stats[9].value = (short) 10;
        this.stats[10].value = (short) 0;
        this.stats[11].value = (short) 0;
        this.stats[12].value = (short) 1;
        this.stats[13].value = (short) 1;
        this.stats[14].value = (short) 1;
        // Second character, same offsets shifted by 27.
        this.stats[27].value = (short) 1;
        this.stats[28].value = (short) 12;
        this.stats[29].value = (short) 12;
        this.stats[30].value = (short) 10;
        this.stats[31].value = (short) 10;
        this.stats[32].value = (short) 10;
        this.stats[33].value = (short) 9;
        this.stats[34].value = (short) 10;
        this.stats[35].value = (short) 7;
        this.stats[36].value = (short) 7;
        this.stats[37].value = (short) 0;
        this.stats[38].value = (short) 0;
        this.stats[39].value = (short) 1;
        this.stats[41].value = (short) 1;
        this.stats[47].value = (short) 1;
        // Third character, shifted by 54.
        this.stats[54].value = (short) 1;
        this.stats[55].value = (short) 15;
        this.stats[56].value = (short) 15;
        this.stats[57].value = (short) 4;
        this.stats[58].value = (short) 4;
        this.stats[59].value = (short) 13;
        this.stats[60].value = (short) 8;
        this.stats[61].value = (short) 3;
        this.stats[62].value = (short) 10;
        this.stats[63].value = (short) 8;
        this.stats[64].value = (short) 0;
        this.stats[65].value = (short) 0;
        this.stats[66].value = (short) 1;
        this.stats[68].value = (short) 1;
        // These slots lie outside the character blocks and the named range and only get a starting
        // level here.
        this.stats[99].value = (short) 1;
        this.stats[98].value = (short) 1;
        this.stats[97].value = (short) 1;
        this.stats[96].value = (short) 1;
        this.stats[95].value = (short) 1;
        this.stats[94].value = (short) 1;
        this.stats[93].value = (short) 1;
        this.stats[92].value = (short) 1;
        this.stats[91].value = (short) 1;
        this.stats[90].value = (short) 1;
        this.stats[89].value = (short) 1;
        this.stats[88].value = (short) 1;
        this.stats[87].value = (short) 0;
        this.stats[86].value = (short) 0;
        this.stats[120].value = (short) 0;
        this.stats[122].value = (short) 1;
        this.stats[123].value = (short) 1;
        this.stats[124].value = (short) 1;
        // Each named slot gets modifierCount, kind and modifier pairs; entries 102–104 have modifierCount 2 and fill a
        // second modifier row, while the rest have modifierCount 1 and fill one.
        this.stats[100].modifierCount = (byte) 1;
        this.stats[100].kind = (byte) 2;
        this.stats[100].modifiers[0][0] = (byte) 5;
        this.stats[100].modifiers[0][1] = (byte) 10;
        this.stats[101].modifierCount = (byte) 1;
        this.stats[101].kind = (byte) 2;
        this.stats[101].modifiers[0][0] = (byte) 5;
        this.stats[101].modifiers[0][1] = (byte) 50;
        this.stats[102].modifierCount = (byte) 2;
        this.stats[102].kind = (byte) 2;
        this.stats[102].modifiers[0][0] = (byte) 5;
        this.stats[102].modifiers[0][1] = (short) 150;
        this.stats[102].modifiers[1][0] = (byte) 12;
        this.stats[102].modifiers[1][1] = (byte) 2;
        this.stats[103].modifierCount = (byte) 2;
        this.stats[103].kind = (byte) 2;
        this.stats[103].modifiers[0][0] = (byte) 5;
        this.stats[103].modifiers[0][1] = (byte) 100;
        this.stats[103].modifiers[1][0] = (byte) 12;
        this.stats[103].modifiers[1][1] = (byte) 4;
        this.stats[104].modifierCount = (byte) 2;
        this.stats[104].kind = (byte) 2;
        this.stats[104].modifiers[0][0] = (byte) 5;
        this.stats[104].modifiers[0][1] = (short) 200;
        this.stats[104].modifiers[1][0] = (byte) 12;
        this.stats[104].modifiers[1][1] = (byte) 4;
        this.stats[105].modifierCount = (byte) 1;
        this.stats[105].kind = (byte) 2;
        this.stats[105].modifiers[0][0] = (byte) 6;
        this.stats[105].modifiers[0][1] = (byte) 5;
        this.stats[106].modifierCount = (byte) 1;
        this.stats[106].kind = (byte) 2;
        this.stats[106].modifiers[0][0] = (byte) 6;
        this.stats[106].modifiers[0][1] = (byte) 20;
        this.stats[107].modifierCount = (byte) 1;
        this.stats[107].kind = (byte) 2;
        this.stats[107].modifiers[0][0] = (byte) 6;
        this.stats[107].modifiers[0][1] = (byte) 80;
        this.stats[108].modifierCount = (byte) 1;
        this.stats[108].kind = (byte) 2;
        this.stats[108].modifiers[0][0] = (byte) 6;
        this.stats[108].modifiers[0][1] = (short) 150;
        this.stats[109].modifierCount = (byte) 1;
        this.stats[109].kind = (byte) 1;
        this.stats[109].modifiers[0][0] = (byte) 16;
        this.stats[109].modifiers[0][1] = (byte) 1;
        this.stats[110].modifierCount = (byte) 1;
        this.stats[110].kind = (byte) 1;
        this.stats[110].modifiers[0][0] = (byte) 18;
        this.stats[110].modifiers[0][1] = (byte) 1;
        this.stats[111].modifierCount = (byte) 1;
        this.stats[111].kind = (byte) 1;
        this.stats[111].modifiers[0][0] = (byte) 20;
        this.stats[111].modifiers[0][1] = (byte) 1;
        this.stats[112].modifierCount = (byte) 1;
        this.stats[112].kind = (byte) 1;
        this.stats[112].modifiers[0][0] = (byte) 22;
        this.stats[112].modifiers[0][1] = (byte) 1;
        this.stats[113].modifierCount = (byte) 1;
        this.stats[113].kind = (byte) 1;
        this.stats[113].modifiers[0][0] = (byte) 24;
        this.stats[113].modifiers[0][1] = (byte) 1;
        this.stats[114].modifierCount = (byte) 1;
        this.stats[114].kind = (byte) 1;
        this.stats[114].modifiers[0][0] = (byte) 1;
        this.stats[114].modifiers[0][1] = (byte) 10;
        this.stats[115].modifierCount = (byte) 1;
        this.stats[115].kind = (byte) 1;
        this.stats[115].modifiers[0][0] = (byte) 1;
        this.stats[115].modifiers[0][1] = (byte) 50;
        this.stats[116].modifierCount = (byte) 1;
        this.stats[116].kind = (byte) 1;
        this.stats[116].modifiers[0][0] = (byte) 1;
        this.stats[116].modifiers[0][1] = (short) 200;
        this.stats[117].modifierCount = (byte) 1;
        this.stats[117].kind = (byte) 1;
        this.stats[117].modifiers[0][0] = (byte) 3;
        this.stats[117].modifiers[0][1] = (byte) 20;
        this.stats[118].modifierCount = (byte) 1;
        this.stats[118].kind = (byte) 1;
        this.stats[118].modifiers[0][0] = (byte) 3;
        this.stats[118].modifiers[0][1] = (byte) 100;
        // Only the first character's five skill proficiencies get kind 4 and a modifier pair; their
        // counters and the other characters' copies are left unset.
        this.stats[16].kind = (byte) 4;
        this.stats[16].modifiers[0][0] = (byte) 17;
        this.stats[16].modifiers[0][1] = (byte) 7;
        this.stats[18].kind = (byte) 4;
        this.stats[18].modifiers[0][0] = (byte) 50;
        this.stats[18].modifiers[0][1] = (byte) 20;
        this.stats[20].kind = (byte) 4;
        this.stats[20].modifiers[0][0] = (byte) 20;
        this.stats[20].modifiers[0][1] = (byte) 10;
        this.stats[22].kind = (byte) 4;
        this.stats[22].modifiers[0][0] = (short) 250;
        this.stats[22].modifiers[0][1] = (byte) 40;
        this.stats[24].kind = (byte) 4;
        this.stats[24].modifiers[0][0] = (byte) 1;
        this.stats[24].modifiers[0][1] = (byte) 1;
    }

    /**
     * Adds experience to one character and performs at most one level-up per call, returning the
     * level-up message or an empty string. characterIndex 0, 1 or 2 selects the block;
     * GameMain.expTable is indexed by level - 1, so level must be at least 1.
     */
    public String gainExperience(byte characterIndex, short amount) {
        byte offset = (byte) (characterIndex * 27);
        // The new total is compared with the threshold for the current level; surplus experience
        // is dropped when the total is reset, so a gain worth several levels still grants only
        // one.
        this.stats[offset + 26].value += amount;
        if (this.stats[offset + 26].value >= GameMain.expTable[this.stats[offset].value - 1]) {
            // All increases use the level from before the increment at the end. Example for the
            // first character at start: max HP 12 + 1 * 8 = 20, max MP 6 + (1 * 6) / 2 = 9, attack
            // 10 + 10 = 20, defense 10 + 8 = 18, then level 2.
            this.stats[offset + 2].value = (short) (this.stats[offset + 2].value + (this.stats[offset].value * this.stats[offset + 8].value));
            // Current HP is refilled to the new maximum; current MP is refilled the same way
            // below.
            this.stats[offset + 1].value = this.stats[offset + 2].value;
            // Integer division drops the half point of an odd product: level 3 with a value of 7
            // adds 10.
            this.stats[offset + 4].value = (short) (this.stats[offset + 4].value + ((this.stats[offset].value * this.stats[offset + 7].value) / 2));
            this.stats[offset + 3].value = this.stats[offset + 4].value;
            this.stats[offset + 5].value = (short) (this.stats[offset + 5].value + this.stats[offset + 9].value);
            // The value at offset 8 feeds both max HP and defense.
            this.stats[offset + 6].value = (short) (this.stats[offset + 6].value + this.stats[offset + 8].value);
            this.stats[offset].value = (short) (this.stats[offset].value + 1);
            // Experience restarts from zero toward the next level's threshold.
            this.stats[offset + 26].value = (short) 0;
            return "人物等级上升！";
        }
        return "";
    }

    /**
     * Counts one use of the proficiency at index, which must be a level slot (even offset 12–24)
     * so that index + 1 is its counter. At offsets 16 and above the counter must reach level * 8,
     * otherwise level * 25; then it resets and the level rises by one with a message.
     */
    public void checkLevelUp(byte index) {
        // Example: weapon proficiency at level 2 needs 50 uses and fire at level 2 needs 16; a
        // counter that starts at 1, like the first character's weapon counter, needs one fewer.
        if (index % 27 >= 16) {
            this.stats[index + 1].value = (short) (this.stats[index + 1].value + 1);
            if (this.stats[index + 1].value >= this.stats[index].value * 8) {
                this.stats[index + 1].value = (short) 0;
                this.stats[index].value = (short) (this.stats[index].value + 1);
                GameMain.showMessage(this.stats[index].name + "等级上升至：" + this.stats[index].value + "。");
            }
        } else {
            this.stats[index + 1].value = (short) (this.stats[index + 1].value + 1);
            if (this.stats[index + 1].value >= this.stats[index].value * 25) {
                this.stats[index + 1].value = (short) 0;
                this.stats[index].value = (short) (this.stats[index].value + 1);
                GameMain.showMessage(this.stats[index].name + "等级上升至：" + this.stats[index].value + "。");
            }
        }
    }
}
