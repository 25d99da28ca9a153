package angel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts angel.angle once in the headless MicroEmulator, then takes the canvas off the display so
 * that the game loop's repaints no longer reach it, and drives paint and keyPressed itself, one
 * frame at a time, as the emulator calls them.
 */
class Play {

    static GameScreen screen;
    static Graphics g;
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE;

    static synchronized GameScreen start() throws Exception {
        if (screen == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "angel.angle"});
            // startApp runs on the emulator's own thread: wait until it has shown the canvas
            Display display = Display.getDisplay(angle.instance);
            for (int i = 0; i < 2000 && !(display.getCurrent() instanceof GameScreen); i++) {
                Thread.sleep(10);
            }
            screen = (GameScreen) display.getCurrent();
            display.setCurrent(new Form(""));
            final CountDownLatch drained = new CountDownLatch(1);
            display.callSerially(new Runnable() {
                public void run() {
                    drained.countDown();
                }
            });
            drained.await(10, TimeUnit.SECONDS);
            g = Image.createImage(GameMain.screenWidth, GameMain.screenHeight).getGraphics();
            // splash, loading frames, then the main menu
            for (int i = 0; i < 20 && screen.introActive; i++) {
                frames(1);
            }
            frames(1);
        }
        return screen;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.paint(g);
        }
    }

    /** A key as the emulator hands it on: a key code, then the next frame. */
    static void code(int keyCode) {
        GameScreen.lastKeyTime = 0;
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        frames(1);
    }

    static void key(int action) {
        code(screen.getKeyCode(action));
    }

    static void keys(int... actions) {
        for (int a : actions) {
            key(a);
        }
    }

    /** Moves a fresh panel's highlight down to row n and confirms it. */
    static void pick(int n) {
        for (int i = 0; i < n; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** A step onto an open tile takes four frames and is committed on the fifth. */
    static void walk(int action, int steps) {
        for (int i = 0; i < steps; i++) {
            key(action);
            frames(5);
        }
    }

    /** Puts the party on a map as a door does, facing the given way (1 up, 2 down, 3 left, 4 right). */
    static void at(int map, int x, int y, int facing) {
        GameMain.gameState.mapId = (byte) map;
        GameMain.gameState.posX = (short) x;
        GameMain.gameState.posY = (short) y;
        GameMain.gameState.moveDirection = (short) facing;
        GameMain.loadMap(map);
        frames(1);
    }

    /** The main menu of a fresh start: new menus, a new party, no save and no map. */
    static void mainMenu() throws Exception {
        start();
        try {
            RecordStore.deleteRecordStore("zhangsan");
        } catch (Exception none) {
        }
        new GameMain();
        GameMain.currentMap = null;
        GameMain.message = "";
        GameMain.tallMessage = 0;
        GameMain.curtain = 0;
        GameMain.battle.slotCount = 0;
        new Hero();
        GameMain.statusFlags = GameMain.flagMainMenu;
        frames(1);
    }

    /** 开始游戏, with the curtain fully open. */
    static void newGame() throws Exception {
        mainMenu();
        pick(0);
        frames(11);
    }

    /** Walks to and fro on map 0 until a seeded encounter opens a battle. */
    static BattleCanvas encounter(long seed) {
        GameMain.random = new java.util.Random(seed);
        at(0, 5, 10, 4);
        for (int i = 0; i < 200 && GameMain.statusFlags == GameMain.flagMap; i++) {
            walk(i / 10 % 2 == 0 ? RIGHT : LEFT, 1);
        }
        return GameMain.battle;
    }

    /** Frames until the battle is in the given phase or a message shows. */
    static void playUntil(int phase) {
        for (int i = 0; i < 200 && GameMain.battle.phase != phase
                && (GameMain.statusFlags & GameMain.flagMessage) == 0; i++) {
            frames(1);
        }
    }

    /** Attack and defense for all three heroes that no enemy here stands against. */
    static void strongParty() {
        for (int hero = 0; hero < 81; hero += 27) {
            GameMain.gameState.stats[hero + 5].value = 500;
            GameMain.gameState.stats[hero + 6].value = 500;
        }
    }

    static short stat(int index) {
        return GameMain.gameState.stats[index].value;
    }

    static boolean showing(String text) {
        return (GameMain.statusFlags & GameMain.flagMessage) != 0 && GameMain.message.indexOf(text) >= 0;
    }

    /** Pages through and closes the message that is showing, then draws the next frame. */
    static void closeMessage() {
        for (int i = 0; i < 30 && (GameMain.statusFlags & GameMain.flagMessage) != 0; i++) {
            key(FIRE);
        }
        frames(1);
    }
}
