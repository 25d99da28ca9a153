/*
 * Stand-in for the Nokia UI FullCanvas, which no registry serves: a Canvas that puts itself in
 * full-screen mode, as on the phones it comes from, so that the soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
