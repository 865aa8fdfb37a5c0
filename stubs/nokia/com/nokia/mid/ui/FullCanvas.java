/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), a device API that no registry serves, with
 * only what GameScreen uses. Not part of the main version.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that always covers the whole screen. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
