/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), a device API that no registry serves, with
 * only what GameScreen uses. Not part of the main version.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    /** The manipulation bit that mirrors an image left to right. */
    private static final int FLIP_HORIZONTAL = 8192;

    /** DirectGraphics that draws through g, flipping with MIDP 2.0's drawRegion. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
