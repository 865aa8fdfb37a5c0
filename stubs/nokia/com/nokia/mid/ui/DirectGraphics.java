/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), a device API that no registry serves, with
 * only what GameScreen uses. Not part of the main version.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Drawing beyond MIDP's Graphics, obtained from DirectUtils. */
public interface DirectGraphics {

    /** Draws the image at the anchor point; manipulation 8192 mirrors it left to right. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
