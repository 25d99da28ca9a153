/*
 * Serves as the shared hub of a MIDP role-playing game: static fields hold the game-wide state and
 * constants, and the static methods load images from two packed archives, build maps, save
 * progress and queue messages. Every packed or map read goes through midlet's class loader, so
 * midlet must be set before any loading method runs. The constructor loads the core images, then
 * the menus, then the experience table, and loadTileSet is then called once per step to fill the
 * tile images. loadMap replaces currentMap with a grid read from a resource file, then attaches
 * hard-coded encounters, events and triggers for that map id. saveProgress and loadProgress
 * write and read one record store entry with gameState's stats, position and one per-map tile
 * flag. showMessage adds text to the message buffer and raises a bit in statusFlags.
 */
package angel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMain {
    public static byte talkEvent;
    public static byte stateIdle;
    public static byte stateActive;
    public static Image splashImage;
    public static Image loadingImage;
    public static Image[] enemyImages;
    public static int tallMessage;
    /**
     * Bit field tested against the single-bit flag constants below, such as flagMessage (4), which
     * showMessage sets with OR.
     */
    public static int statusFlags;
    public static byte flagBattle;
    public static byte flagMainMenu;
    public static byte flagMap;
    public static byte flagDialog;
    public static byte flagStory;
    public static byte flagMessage;
    public static byte defaultMenuIndex;
    public static byte menuFirst;
    public static byte menuSecond;
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Number of stat shorts written and read per save, so a save always starts with 125 × 2 = 250
     * bytes of stats.
     */
    public static byte statCount;
    public static short healAmount;
    public static Image[] tileImages;
    public static byte menuEquip;
    public static byte menuSystem;
    public static byte stateFive;
    public static byte menuItems;
    public static byte menuSpells;
    public static byte menuHealTarget;
    public static byte menuBattle;
    public static byte menuMain;
    public static byte menuField;
    public static byte menuHeroes;
    public static byte menuStatus;
    public static byte menuChoice;
    public static byte choiceEquip;
    public static byte choiceItems;
    public static byte choiceMagic;
    public static byte choiceStatus;
    public static byte stepEvent;
    public static Image[] npcImages;
    public static byte heroWalking;
    public static byte heroIdle;
    public static byte heroBusy;
    public static int mapTileRows;
    public static int mapTileCols;
    public static int screenHeight;
    public static int screenWidth;
    public static int messageLineLength;
    public static byte questBattle;
    public static byte questApply;
    public static byte questStart;
    public static byte questShowingText;
    public static byte questDone;
    public static byte runningEvent;
    public static Map runningEventMap;
    public static Image userImage;
    public static byte chosenItem;
    public static byte currentHero;
    public static Hero gameState;
    public static Map currentMap;
    public static Image daoImage;
    public static BattleCanvas battle;
    public static boolean running;
    /**
     * Ascending thresholds filled by initExpTable; stays null until the constructor runs.
     */
    public static short[] expTable;
    public static MIDlet midlet = null;
    public static Image mainMenuImage;
    public static ListPanel[] menus;
    public static String message;
    /**
     * Reset to 0 only when showMessage starts a new message, not when text is appended to a
     * pending one.
     */
    public static byte messageIndex;
    public static Image[] effectImages;
    /**
     * Shared generator that rollChance draws from.
     */
    public static Random random;
    public static byte curtain;
    public static byte curtainHeight;
    public static byte curtainOff;
    public static byte curtainOn;
    public static byte[] panelEntries;

    // 初始化静态字段
    static {
        running = true;
        currentMap = null;
        tileImages = null;
        userImage = null;
        npcImages = null;
        enemyImages = null;
        menus = null;
        mainMenuImage = null;
        gameState = null;
        battle = null;
        panelEntries = new byte[20];
        expTable = null;
        currentHero = -1;
        healAmount = 0;
        chosenItem = 0;
        menuChoice = 0;
        choiceStatus = 1;
        choiceMagic = 2;
        choiceItems = 3;
        choiceEquip = 4;
        curtain = 0;
        curtainOff = 0;
        curtainOn = 1;
        message = null;
        messageIndex = 0;
        statusFlags = 0;
        // Each status flag is a distinct power of two, so several can be held in statusFlags at
        // once and tested with a mask.
        flagMap = 1;
        flagBattle = 2;
        flagMessage = 4;
        flagMainMenu = 8;
        flagStory = 16;
        flagDialog = 32;
        runningEvent = -1;
        runningEventMap = null;
        menuFirst = 1;
        menuSecond = 2;
        defaultMenuIndex = menuSecond;
        questStart = 0;
        questShowingText = 1;
        questBattle = 2;
        questApply = 3;
        questDone = 4;
        talkEvent = 0;
        stepEvent = 1;
        heroIdle = 0;
        heroWalking = 1;
        heroBusy = 2;
        stateIdle = 0;
        stateActive = 1;
        // 125 matches the number of stat entries that saveProgress and loadProgress walk, so it
        // must not exceed the length of gameState.stats.
        statCount = 125;
        menuField = 0;
        menuBattle = 1;
        menuItems = 2;
        menuHeroes = 3;
        menuStatus = 4;
        stateFive = 5;
        menuEquip = 6;
        menuSpells = 7;
        menuSystem = 8;
        menuMain = 9;
        menuHealTarget = 10;
        splashImage = null;
        loadingImage = null;
        effectImages = new Image[4];
        daoImage = null;
        random = new Random();
        tallMessage = 0;
        screenWidth = 128;
        screenHeight = 128;
        curtainHeight = (byte)(screenHeight/2);
        // 128 / 16 + 1 = 9, which is one more than the 8 whole 16-pixel tiles that span the width;
        // the row count works out the same way.
        mapTileCols = (screenWidth/16) + 1;
        mapTileRows = (screenHeight/16) + 1;
        messageLineLength = 9;
        leftSoftKey = -6;
        rightSoftKey = -7;
    }

    public GameMain(){
        // Steps run in this order, and one exception skips every later step: a failure in
        // initMenus leaves expTable null.
        try {
            loadCoreImages();
            initMenus();
            initExpTable();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    // 初始化经验表
    private void initExpTable(){
        // The 21 values rise strictly from 20 to 32001, which still fits in a short (maximum
        // 32767).
        expTable = new short[21];
        expTable[0] = 20;
        expTable[1] = 40;
        expTable[2] = 100;
        expTable[3] = 250;
        expTable[4] = 400;
        expTable[5] = 700;
        expTable[6] = 1000;
        expTable[7] = 1448;
        expTable[8] = 1888;
        expTable[9] = 2222;
        expTable[10] = 2700;
        expTable[11] = 3500;
        expTable[12] = 4500;
        expTable[13] = 6000;
        expTable[14] = 7600;
        expTable[15] = 8500;
        expTable[16] = 9999;
        expTable[17] = 11000;
        expTable[18] = 15000;
        expTable[19] = 23000;
        expTable[20] = 32001;
    }

    // 分步加载地图图块，每次调用加载一部分
    public void loadTileSet(Graphics g, int i, int index){
        if (--i == 0) {
            // 27 slots match the highest index written below (26).
            tileImages = new Image[27];
        }
        index += 12;
        
        try {
            // Each step loads about three tiles, plus a portrait in the first four steps, so
            // loading can be spread over several calls; an exception inside a step skips the rest
            // of that step's loads.
            switch (i)
            {
                case 0:
                    tileImages[0] = loadMapImage("fire.png");
                    tileImages[1] = loadMapImage("ground_river.png");
                    tileImages[2] = loadMapImage("wall.png");
                    effectImages[0] = Image.createImage("/angel/1.png");
                    break;

                case 1:
                    tileImages[3] = loadMapImage("wall02.png");
                    tileImages[4] = loadMapImage("house_roof.png");
                    tileImages[5] = loadMapImage("house_window.png");
                    effectImages[1] = Image.createImage("/angel/2.png");
                    break;

                case 2:
                    tileImages[6] = loadMapImage("ground_grass.png");
                    tileImages[7] = loadMapImage("house_door.png");
                    tileImages[8] = loadMapImage("ground_rock.png");
                    effectImages[2] = Image.createImage("/angel/3.png");
                    break;

                case 3:
                    tileImages[9] = loadMapImage("hole_down.png");
                    tileImages[10] = loadMapImage("ground_flower.png");
                    tileImages[11] = loadMapImage("pool.png");
                    effectImages[3] = Image.createImage("/angel/4.png");
                    break;

                case 4:
                    tileImages[12] = loadMapImage("worldmap_bridge.png");
                    tileImages[13] = loadMapImage("worldmap_grass.png");
                    // Shares the image already loaded into slot 6 in step 3 instead of reading it
                    // again, so step 3 must have run first.
                    tileImages[14] = tileImages[6];
                    tileImages[15] = loadMapImage("worldmap_house.png");
                    break;

                case 5:
                    tileImages[16] = loadMapImage("worldmap_tree.png");
                    tileImages[17] = loadMapImage("house_floor.png");
                    tileImages[18] = loadMapImage("ground_floor2.png");
                    break;

                case 6:
                    tileImages[19] = loadMapImage("hole_ground.png");
                    tileImages[20] = loadMapImage("hole_wall.png");
                    tileImages[21] = loadMapImage("chesk.png");
                    break;

                case 7:
                    tileImages[22] = loadMapImage("ground_grass_shadow.png");
                    tileImages[23] = loadMapImage("ground_rockshadow.png");
                    daoImage = Image.createImage("/angel/dao1.png");
                    break;

                case 8:
                    tileImages[24] = loadMapImage("house_door2.png");
                    tileImages[25] = loadMapImage("wall03.png");
                    tileImages[26] = loadMapImage("wall03shadow.png");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMenus(){
        // Twelve slots are indexed by the menu constants, but only 0, 1, 3, 8, 9 and 10 are
        // filled; the other slots stay null.
        menus = new ListPanel[12];

        ListPanel menu0 = new ListPanel(5, 5, 35, 77);
        // Items are added in display order, so an item's selection index is its add order; in four
        // of these menus index 0 is "返回".
        menu0.addItem("返回");
        menu0.addItem("状态");
        menu0.addItem("魔法");
        menu0.addItem("物品");
        menu0.addItem("装备");
        menus[menuField] = menu0;

        ListPanel menu1 = new ListPanel(35, 72, 58, 48);
        menu1.addItem("开始游戏");
        menu1.addItem("继续游戏");
        menu1.addItem("游戏帮助");
        menu1.addItem("人物介绍");
        menu1.addItem("关于游戏");
        menu1.addItem("退出游戏");
        menus[menuMain] = menu1;

        ListPanel menu2 = new ListPanel(36, 36, 55, 62);
        menu2.addItem("返回");
        menu2.addItem("保存进度");
        menu2.addItem("读入进度");
        menu2.addItem("退出游戏");
        menus[menuSystem] = menu2;

        ListPanel menu3 = new ListPanel(36, 36, 46, 60);
        menu3.addItem("返回");
        menu3.addItem("托尔");
        menu3.addItem("巴尔德");
        menu3.addItem("铁尔");
        menus[menuHeroes] = menu3;

        ListPanel menu4 = new ListPanel(56, 56, 46, 60);
        menu4.addItem("返回");
        menu4.addItem("托尔");
        menu4.addItem("巴尔德");
        menu4.addItem("铁尔");
        menus[menuHealTarget] = menu4;

        ListPanel menu5 = new ListPanel(40, 20, 36, 65);
        menu5.addItem("返回");
        menu5.addItem("攻击");
        menu5.addItem("魔法");
        menu5.addItem("物品");
        menus[menuBattle] = menu5;
    }
    
    public void loadNpcImages(){
        npcImages = new Image[4];
        // Eleven slots are allocated while the loop below fills indexes 0 to 9, built as
        // "enimy_0.png" through "enimy_9.png".
        enemyImages = new Image[11];
        npcImages[0] = loadPackedImage("old_man.png");
        // Slot 1 is left empty on purpose; indexes 0, 2 and 3 come from the same packed archive.
        npcImages[1] = null;
        npcImages[2] = loadPackedImage("man.png");
        npcImages[3] = loadPackedImage("girl.png");
        
        for(byte index = 0; index < 10; index++){
            enemyImages[index] = loadPackedImage("enimy_" + index + ".png");
        }
    }

    /**
     * Catches its own exceptions, so one missing image leaves that field and every later field in
     * the try block null without stopping the constructor.
     */
    private void loadCoreImages(){
        try {
            splashImage = Image.createImage("/angel/a.png");
            loadingImage = Image.createImage("/angel/b.png");
            userImage = loadPackedImage("user.png");
            mainMenuImage = loadPackedImage("mainmenu.png");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rolls against a per-mille chance: nextInt() % 1000 lies in -999..999 and abs brings it into
     * 0..999, so a chance of 60 succeeds for 60 of the 1000 values, about 6%, and a chance of 0 or
     * less never succeeds.
     */
    public static boolean rollChance(short chance){
        if(Math.abs(random.nextInt() % 1000) < chance){
            return true;
        }
        return false;
    }

    // 打包文件格式：4字节文件头、条目数，每个条目为名称长度、名称、数据长度、数据
    public static byte[] readPackedFile(String fileName, String path){
        InputStream input = null;
        DataInputStream dataInput = null;
        byte[] result = null;
        
        try {
            input = midlet.getClass().getResourceAsStream(path);
            dataInput = new DataInputStream(input);
            // Skips the 4-byte header without checking it.
            dataInput.skipBytes(4);
            // The entry count is a signed byte, so the loop handles at most 127 entries.
            byte fileCount = dataInput.readByte();
            
            for(int index = 0; index < fileCount; index++){
                byte nameLen = dataInput.readByte();
                byte[] nameBytes = new byte[nameLen];
                dataInput.readFully(nameBytes, 0, nameLen);
                // Names are decoded as ISO8859_1, one char per byte, so the lookup compares raw
                // byte values.
                String currentName = new String(nameBytes, "ISO8859_1");
                // The 4-byte length must be read even for entries that do not match, because
                // skipBytes needs it to reach the next entry.
                int fileLen = dataInput.readInt();
                
                if(currentName.equals(fileName)){
                    result = new byte[fileLen];
                    dataInput.readFully(result, 0, fileLen);
                    break;
                } else {
                    dataInput.skipBytes(fileLen);
                }
            }
        } catch (Exception e){
            result = null;
            e.printStackTrace();
        } finally {
            try { if(input != null) input.close(); } catch (Exception e){ }
        }
        return result;
    }

    /**
     * Drops the old map before reading the new one, so currentMap refers to the new map only after
     * this call returns; the per-map setup after the grid read runs even if the read threw.
     */
    public static void loadMap(int mapId){
        InputStream input = null;
        DataInputStream dataInput = null;
        
        try {
            // The old tile array is released and System.gc() is called before the new grid is
            // allocated, so the old and new maps are not both held while the new array is built.
            if(currentMap != null){
                currentMap.tileData = null;
                currentMap = null;
            }
            
            System.gc();
            
            // Ids below 10 get a leading zero: id 3 opens "map03.dat" and id 12 opens "map12.dat";
            // ids of 100 or more would need three digits and get no padding.
            if(mapId < 10){
                input = midlet.getClass().getResourceAsStream("map0" + mapId + ".dat");
            } else {
                input = midlet.getClass().getResourceAsStream("map" + mapId + ".dat");
            }
            
            dataInput = new DataInputStream(input);
            // The width and height are signed bytes, so a map has at most 127 columns and 127
            // rows.
            byte width = dataInput.readByte();
            byte height = dataInput.readByte();
            currentMap = new Map((short)width, (short)height);
            
            try {
                System.gc();
            } catch (Exception e){
            }
            
            // Tiles are stored column by column, x outer and y inner, three bytes per cell, so a
            // 10×8 map holds 2 + 10 × 8 × 3 = 242 bytes.
            for(int i = 0; i < width; i++){
                for(int j = 0; j < height; j++){
                    currentMap.tileData[i][j][0] = dataInput.readByte();
                    currentMap.tileData[i][j][1] = dataInput.readByte();
                    currentMap.tileData[i][j][2] = dataInput.readByte();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try { if(input != null) input.close(); } catch (Exception e){ }
        }
        
        // Ids with no case here keep only the grid read from the file, with no encounters, events
        // or triggers added.
        switch(mapId){
            case 0:
                // Map 0 turns on random encounters with chance 60 and adds two encounters; maps 0 and 4
                // are the only ones set up this way.
                currentMap.setEncounterGroup((byte)3);
                currentMap.encounterEnabled = 1;
                currentMap.encounterChance = 60;
                currentMap.addEncounter((short)0, (short)800);
                currentMap.addEncounter((short)1, (short)500);
                
                Quest quest1 = new Quest();
                quest1.kind = stepEvent;
                quest1.setReward((byte)1, (short)12, (short)28);
                currentMap.addEvent(quest1);
                // The last argument of addTrigger counts up from 0 with each addEvent call, so
                // each trigger matches the event added just before it; the order of the addEvent
                // calls must therefore not change.
                currentMap.addTrigger((short)21, (short)23, (byte)0);
                
                Quest quest2 = new Quest();
                quest2.kind = stepEvent;
                quest2.setReward((byte)3, (short)11, (short)8);
                currentMap.addEvent(quest2);
                currentMap.addTrigger((short)3, (short)4, (byte)1);
                
                Quest quest3 = new Quest();
                quest3.kind = stepEvent;
                quest3.setReward((byte)4, (short)13, (short)14);
                currentMap.addEvent(quest3);
                currentMap.addTrigger((short)17, (short)5, (byte)2);
                break;
            case 1:
                Quest mapQuest1 = new Quest();
                mapQuest1.kind = stepEvent;
                mapQuest1.setReward((byte)2, (short)4, (short)7);
                currentMap.addEvent(mapQuest1);
                currentMap.addTrigger((short)4, (short)5, (byte)0);
                
                Quest mapQuest2 = new Quest();
                mapQuest2.kind = talkEvent;
                // Six changes of 120 are added to the stat indexes listed here, and then a text is
                // set for the event.
                mapQuest2.addChange((byte)1, (byte)120);
                mapQuest2.addChange((byte)3, (byte)120);
                mapQuest2.addChange((byte)28, (byte)120);
                mapQuest2.addChange((byte)30, (byte)120);
                mapQuest2.addChange((byte)55, (byte)120);
                mapQuest2.addChange((byte)57, (byte)120);
                mapQuest2.setText("所有人的HP，MP恢复！", (byte)0);
                currentMap.addEvent(mapQuest2);
                currentMap.addTrigger((short)23, (short)25, (byte)1);
                
                Quest mapQuest3 = new Quest();
                mapQuest3.kind = stepEvent;
                mapQuest3.setReward((byte)0, (short)20, (short)23);
                currentMap.addEvent(mapQuest3);
                currentMap.addTrigger((short)12, (short)29, (byte)2);
                
                Quest mapQuest4 = new Quest();
                mapQuest4.kind = talkEvent;
                mapQuest4.setText("我们霍华格兹城镇有一口神奇的水井，据说是战争时期，奥丁为了治疗受伤的士兵和人民而使用魔法建立的。", (byte)0);
                currentMap.addEvent(mapQuest4);
                currentMap.addTrigger((short)6, (short)21, (byte)3);
                
                Quest mapQuest5 = new Quest();
                mapQuest5.kind = talkEvent;
                mapQuest5.setText("听说西北方大森林里有一位神秘的老人，传说他能用魔法发动魔法阵，魔法阵可以通往诸神国度。", (byte)0);
                currentMap.addEvent(mapQuest5);
                currentMap.addTrigger((short)16, (short)5, (byte)4);
                
                Quest mapQuest6 = new Quest();
                mapQuest6.kind = talkEvent;
                mapQuest6.setText("北方对岸是怪物出没的森林，如果能找到“魔法石”的入口，就能获得“魔法石”，但去的人都没回来过。", (byte)0);
                currentMap.addEvent(mapQuest6);
                currentMap.addTrigger((short)11, (short)17, (byte)5);
                break;
            case 2:
                Quest mapQuest7 = new Quest();
                mapQuest7.kind = talkEvent;
                mapQuest7.setText("邪神洛奇挣脱了永罚的锁链，加入与诸神为敌的阵营，怪狼弗里尔跟在他的后面，一起奔向诸神国度。奥丁命令你们在最短的时间内赶回诸神国度，加入诸神阵营对抗巨人族和邪神洛奇。", (byte)0);
                currentMap.addEvent(mapQuest7);
                currentMap.addTrigger((short)4, (short)3, (byte)0);
                
                Quest mapQuest8 = new Quest();
                mapQuest8.kind = stepEvent;
                mapQuest8.setReward((byte)1, (short)4, (short)6);
                currentMap.addEvent(mapQuest8);
                currentMap.addTrigger((short)4, (short)8, (byte)1);
                
                Quest mapQuest9 = new Quest();
                mapQuest9.kind = talkEvent;
                mapQuest9.setText("获得五个草药，五个灵芝", (byte)0);
                // This event is conditioned on index 99 and later changes that index by -1, so it
                // pays out five each of indexes 114 and 117 and also lowers the value it checks.
                mapQuest9.addCondition((byte)99);
                mapQuest9.addChange((byte)114, (byte)5);
                mapQuest9.addChange((byte)117, (byte)5);
                mapQuest9.addChange((byte)99, (byte)-1);
                currentMap.addEvent(mapQuest9);
                currentMap.addTrigger((short)7, (short)1, (byte)2);
                break;
            case 3:
                Quest mapQuest10 = new Quest();
                mapQuest10.kind = stepEvent;
                mapQuest10.setReward((byte)0, (short)3, (short)5);
                currentMap.addEvent(mapQuest10);
                currentMap.addTrigger((short)11, (short)9, (byte)0);
                
                Quest mapQuest11 = new Quest();
                mapQuest11.kind = talkEvent;
                mapQuest11.addCondition((byte)98);
                mapQuest11.setText("勇士们，这个世界的末日既将来临，送你们去诸神国度是我应尽的一份责任，但是魔法阵需要“魔法石”才能发动，在末日来临之前，你们尽快找到“魔法石”。然后我送你们去诸神国度。", (byte)0);
                currentMap.addEvent(mapQuest11);
                // Triggers 1 and 2 sit on the same cell (10, 5); their events have different
                // conditions (98 and 120).
                currentMap.addTrigger((short)10, (short)5, (byte)1);
                
                Quest mapQuest12 = new Quest();
                mapQuest12.kind = talkEvent;
                mapQuest12.addCondition((byte)120);
                mapQuest12.setText("勇士们，你们的勇气得到了我的尊敬，本来我要发动“魔法阵”，让你们前往“诸神国度”。但这只是内部测试版，没办法了，问zhangsan要正式版吧！", (byte)0);
                // Raises index 98 by 1, which is the condition used by event 1 on this map and by
                // event 0 on map 4.
                mapQuest12.addChange((byte)98, (byte)1);
                currentMap.addEvent(mapQuest12);
                currentMap.addTrigger((short)10, (short)5, (byte)2);
                
                Quest mapQuest13 = new Quest();
                mapQuest13.kind = talkEvent;
                mapQuest13.addCondition((byte)97);
                mapQuest13.setText("获得1火焰魔法书，2大地之剑和2布衣！", (byte)0);
                mapQuest13.addChange((byte)97, (byte)-1);
                mapQuest13.addChange((byte)109, (byte)1);
                mapQuest13.addChange((byte)100, (byte)2);
                mapQuest13.addChange((byte)105, (byte)2);
                currentMap.addEvent(mapQuest13);
                currentMap.addTrigger((short)1, (short)2, (byte)3);
                break;
            case 4:
                currentMap.setEncounterGroup((byte)3);
                currentMap.encounterEnabled = 1;
                currentMap.encounterChance = 100;
                currentMap.addEncounter((short)1, (short)500);
                currentMap.addEncounter((short)2, (short)600);
                
                Quest mapQuest14 = new Quest();
                mapQuest14.kind = talkEvent;
                mapQuest14.addCondition((byte)98);
                mapQuest14.setText("你们别想从我这里把魔法石拿走。", (byte)0);
                // Two effects and a follow-up value of 4 are attached before the change that
                // lowers index 98, which is the same index this event is conditioned on.
                mapQuest14.addEffect(1, 1, 0, -1);
                mapQuest14.addEffect(2, 1, 0, -1);
                mapQuest14.addBattleEnemy((byte)4);
                mapQuest14.addChange((byte)98, (byte)-1);
                currentMap.addEvent(mapQuest14);
                currentMap.addTrigger((short)2, (short)1, (byte)0);
                
                Quest mapQuest15 = new Quest();
                mapQuest15.kind = stepEvent;
                mapQuest15.setReward((byte)0, (short)18, (short)5);
                currentMap.addEvent(mapQuest15);
                currentMap.addTrigger((short)13, (short)15, (byte)1);
                
                Quest mapQuest16 = new Quest();
                mapQuest16.kind = talkEvent;
                mapQuest16.addCondition((byte)96);
                mapQuest16.setText("获得1火焰魔法书，2鹿茸", (byte)0);
                mapQuest16.addChange((byte)96, (byte)-1);
                mapQuest16.addChange((byte)109, (byte)1);
                mapQuest16.addChange((byte)115, (byte)2);
                currentMap.addEvent(mapQuest16);
                currentMap.addTrigger((short)3, (short)12, (byte)2);
                
                Quest mapQuest17 = new Quest();
                mapQuest17.kind = talkEvent;
                mapQuest17.addCondition((byte)95);
                mapQuest17.setText("找到魔法石！获得1鹿茸，1大地之剑！", (byte)0);
                mapQuest17.addChange((byte)95, (byte)-1);
                mapQuest17.addChange((byte)120, (byte)1);
                mapQuest17.addChange((byte)109, (byte)1);
                mapQuest17.addChange((byte)100, (byte)1);
                currentMap.addEvent(mapQuest17);
                currentMap.addTrigger((short)0, (short)2, (byte)3);
                break;
        }
    }

    /**
     * Reads the entry from the map tile archive and decodes it as an image; the entry must be
     * present, since the byte array's length is read directly.
     */
    public static Image loadMapImage(String fileName){
        byte[] data = readPackedFile(fileName, "/angel/datamap.dat");
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Same as loadMapImage but reads from the archive that holds the sprites and menu images.
     */
    public static Image loadPackedImage(String fileName){
        byte[] data = readPackedFile(fileName, "/angel/datap.dat");
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Restores the fields in the same order saveProgress writes them; any failure, including a
     * gameState that is still null, is caught and ignored silently.
     */
    public static void loadProgress(){
        try {
            RecordStore recordStore = RecordStore.openRecordStore("zhangsan", true);
            if(recordStore.getNumRecords() > 0){
                // Record id 1 is the first id a new RMS store gives out, which is the id
                // saveProgress wrote.
                byte[] data = recordStore.getRecord(1);
                recordStore.closeRecordStore();
                ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
                DataInputStream dataInput = new DataInputStream(byteInput);
                
                // Reads 125 shorts into the stats, so gameState.stats must already hold that many
                // objects.
                for(byte i = 0; i < statCount; i++){
                    gameState.stats[i].value = dataInput.readShort();
                }
                
                gameState.mapId = dataInput.readByte();
                // Direction and position are read as signed bytes and widened to short, so values
                // that were larger than a byte when saved come back changed.
                gameState.moveDirection = dataInput.readByte();
                gameState.state = dataInput.readByte();
                gameState.posX = dataInput.readByte();
                gameState.posY = dataInput.readByte();
                
                // 地图上已打开的门或机关状态
                byte mapStateFlag = dataInput.readByte();
                dataInput.close();
                byteInput.close();
                data = null;
                dataInput = null;
                byteInput = null;
                recordStore = null;
                System.gc();
                
                // Replaces all status bits with flagMap alone, which clears any pending message
                // bit.
                statusFlags = flagMap;
                curtain = curtainOn;
                curtainHeight = (byte)(screenHeight/2);
                // The map must be rebuilt from its file before the saved flag is reapplied below,
                // because loadMap resets every tile.
                loadMap(gameState.mapId);
                
                switch (gameState.mapId) {
                    case 4:
                        // A flag of 1 reapplies the setTile calls for this map: on map 4, cells
                        // (1, 1) and (2, 1) are set to -1 in layer 0.
                        if(mapStateFlag == 1){
                            currentMap.setTile((short)1, (short)1, (byte)0, (byte)-1);
                            currentMap.setTile((short)2, (short)1, (byte)0, (byte)-1);
                        }
                        break;
                    case 7:
                        if(mapStateFlag == 1){
                            currentMap.setTile((short)13, (short)10, (byte)0, (byte)-1);
                        }
                        break;
                    case 9:
                        if(mapStateFlag == 1){
                            currentMap.setTile((short)12, (short)2, (byte)0, (byte)-1);
                            currentMap.setTile((short)11, (short)2, (byte)0, (byte)-1);
                        }
                        break;
                    case 10:
                        if(mapStateFlag == 1){
                            currentMap.setTile((short)11, (short)8, (byte)0, (byte)-1);
                            currentMap.setTile((short)10, (short)8, (byte)0, (byte)-1);
                        }
                        break;
                    case 11:
                        if(mapStateFlag == 1){
                            currentMap.setTile((short)13, (short)5, (byte)0, (byte)-1);
                        }
                        break;
                    case 14:
                        if(mapStateFlag == 1){
                            currentMap.setTile((short)24, (short)2, (byte)0, (byte)-1);
                        }
                        break;
                }
            } else {
                recordStore.closeRecordStore();
                // The text goes through showMessage, so it is appended to any message already
                // pending.
                showMessage("没有进度！");
            }
        } catch (Exception e){
        }
    }

    /**
     * Writes 250 bytes of stats, 5 bytes of map and position, one flag byte for maps 4, 7, 9, 10,
     * 11 and 14, then a trailing 0: 257 bytes on those maps and 256 on any other.
     */
    public static void saveProgress(){
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            
            for(byte i = 0; i < statCount; i++){
                dataOutput.writeShort(gameState.stats[i].value);
            }
            
            // writeByte keeps only the low 8 bits, so map id, direction, status and position must
            // each fit in a byte to load back unchanged.
            dataOutput.writeByte(gameState.mapId);
            dataOutput.writeByte(gameState.moveDirection);
            dataOutput.writeByte(gameState.state);
            dataOutput.writeByte(gameState.posX);
            dataOutput.writeByte(gameState.posY);
            
            switch (gameState.mapId) {
                case 4:
                    // The flag is 1 when the byte at index 1 of cell (2, 1) is 0; loadProgress
                    // reads this flag right after posY.
                    if(currentMap.tileData[2][1][1] == 0){
                        dataOutput.writeByte(1);
                    } else {
                        dataOutput.writeByte(0);
                    }
                    break;
                case 7:
                    if(currentMap.tileData[13][10][1] == 0){
                        dataOutput.writeByte(1);
                    } else {
                        dataOutput.writeByte(0);
                    }
                    break;
                case 9:
                    if(currentMap.tileData[12][2][1] == 0){
                        dataOutput.writeByte(1);
                    } else {
                        dataOutput.writeByte(0);
                    }
                    break;
                case 10:
                    if(currentMap.tileData[11][8][1] == 0){
                        dataOutput.writeByte(1);
                    } else {
                        dataOutput.writeByte(0);
                    }
                    break;
                case 11:
                    if(currentMap.tileData[13][5][1] == 0){
                        dataOutput.writeByte(1);
                    } else {
                        dataOutput.writeByte(0);
                    }
                    break;
                case 14:
                    if(currentMap.tileData[24][2][1] == 0){
                        dataOutput.writeByte(1);
                    } else {
                        dataOutput.writeByte(0);
                    }
                    break;
            }
            
            // Always written, so loadProgress can read one byte after posY on every map, including
            // maps with no flag case.
            dataOutput.writeByte(0);
            byte[] data = byteOutput.toByteArray();
            dataOutput.close();
            byteOutput.close();
            dataOutput = null;
            byteOutput = null;
            
            RecordStore recordStore = RecordStore.openRecordStore("zhangsan", true);
            // An empty store gets its first record through addRecord, which makes it id 1; after
            // that the same record is overwritten, so only one save slot exists.
            if(recordStore.getNumRecords() <= 0){
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            
            recordStore.closeRecordStore();
            data = null;
            recordStore = null;
            System.gc();
            // Shown only when every step succeeds; a failure is caught and says so, and the
            // earlier save stays in place.
            showMessage("进度保存成功。");
        } catch (Exception e){
            showMessage("进度保存失败！");
        }
    }

    // 将消息追加到待显示的消息之后
    public static void showMessage(String msg){
        // When nothing is pending, the new text starts a fresh message and messageIndex goes back
        // to 0; otherwise it is joined on with no separator, so "A" followed by "B" becomes "AB".
        if(message == null || message.equals("")){
            messageIndex = 0;
        } else {
            msg = message + msg;
        }
        message = msg;
        statusFlags |= flagMessage;
    }

    /**
     * Queues the text just like showMessage and also sets tallMessage to 1.
     */
    public static void showTallMessage(String msg){
        showMessage(msg);
        tallMessage = 1;
    }
}
