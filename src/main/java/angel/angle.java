/*
 * Entry point of the MIDlet. startApp creates a GameScreen and makes it the current display. The
 * static instance lets other code call shutdown, which ends the MIDlet and then clears the
 * reference.
 */
package angel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class angle extends MIDlet {

    static angle instance;

    public angle() {
        instance = this;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {
        instance = this;
        Display.getDisplay(this).setCurrent(new GameScreen(this));
    }



}
