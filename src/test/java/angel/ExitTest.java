package angel;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Play.mainMenu();
        javax.microedition.midlet.MIDlet game = angle.instance;
        assertSame(game, MIDletBridge.getCurrentMIDlet());
        Play.pick(5);
        assertFalse(GameMain.running);
        // the game loop sees it on its next pass and hands the MIDlet back to the emulator
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(10);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
