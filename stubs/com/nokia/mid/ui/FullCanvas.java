/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves:
 * a Canvas that takes the whole screen, so the soft keys reach keyPressed as -6 and -7 and the
 * game draws its own soft-key bar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        // The device class is full screen by itself; here the MIDP 2 call gives that.
        setFullScreenMode(true);
    }
}
