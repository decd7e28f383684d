package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API: a Canvas that takes the whole screen, through MIDP 2.0
 * full-screen mode, so the soft keys reach keyPressed as key codes (-6, -7).
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
