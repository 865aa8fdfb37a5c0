/*
 * Runs the front-end screens as a static state machine. drawScreen is called to paint a frame and
 * dispatches on screen: 0 is the timed splash, 1 the main menu, 2 the sound toggle, 3 a paged text
 * list and 4 the credits. handleKey changes screen, selection and page according to the key code.
 * All state is static and shared by both paths, so the firstItem value that drawMenu recomputes
 * each frame decides where later up and down keys wrap. Drawing assumes a 132x176 canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * Must be assigned before a menu item 0 or 1 is activated, because activation calls
     * setSuspended on it.
     */
    public static GameEngine game;
    private static int firstItem = 1;
    /**
     * selection stays within firstItem..5 on the menu; animate moves animOffset by animStep.
     */
    public static int selection = 1, animOffset = 0, animStep = 4, splashStage = 0;
    /**
     * Set when the class initializes, so the first splash stage is timed from class loading, not
     * from the first frame.
     */
    public static long splashTime = System.currentTimeMillis();
    public static String[] lines = Midlet.texts;
    /**
     * pageCount is the last page index; with 25 lines, (25 - 1) / 10 = 2, giving pages 0 to 2.
     */
    public static int screen = 0, page = 0, pageCount = (lines.length - 1) / 10;
    /**
     * Computed once from the initial pageCount; with pageCount 2 it is 120 / 3 + 120 % 3 - 1 = 40
     * + 0 - 1 = 39 pixels.
     */
    public static final int thumbHeight = (120 / (pageCount + 1)) + (120 % (pageCount + 1)) - 1;

    public MenuScreen() {
        new TextRenderer(true);
    }

    public final static void drawScreen(Graphics g) {
        switch (screen) {
            case 0:
                updateSplash();
                drawSplash(g);
                break;
            case 1:
                animate();
                drawMenu(g);
                drawSoftKeys(g, "", "Ok");
                break;
            case 2:
                drawSound(g);
                drawSoftKeys(g, "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c", "\u041c\u0435\u043d\u044e");
                break;
            case 3:
                drawList(g);
                drawSoftKeys(g, "", "\u041c\u0435\u043d\u044e");
                break;
            case 4:
                drawCredits(g);
                drawSoftKeys(g, "", "\u041c\u0435\u043d\u044e");
                break;
        }
    }

    /**
     * Up keys (NUM2 or -59) step the menu selection up or the list page back, and down keys (NUM8
     * or -60) step them forward. Codes 53 and -26 activate the current menu item or toggle sound
     * on screen 2. -4 activates on the menu and returns to the menu from screens 2 to 4. -1
     * toggles sound on screen 2.
     */
    public final static void handleKey(int kc) {
        switch (kc) {
            case Canvas.KEY_NUM2:
            case -59:
                switch (screen) {
                    case 1:
                        // Wraps at the top: with firstItem 1, pressing up on item 1 jumps to item
                        // 5.
                        if (selection > firstItem) {
                            selection--;
                        } else {
                            selection = 5;
                        }
                        break;
                    case 3:
                        // Paging stops at page 0 rather than wrapping.
                        if (page > 0) {
                            page--;
                        }
                        break;
                }
                break;
            case Canvas.KEY_NUM8:
            case -60:
                switch (screen) {
                    case 1:
                        if (selection < 5) {
                            selection++;
                        } else {
                            selection = firstItem;
                        }
                        break;
                    case 3:
                        if (page < pageCount) {
                            page++;
                        }
                        break;
                }
                break;
            case 53:
            case -26:
                switch (screen) {
                    case 1:
                        switch (selection) {
                            // Item 0 is only drawn when firstItem is 0; it passes false to
                            // setSuspended, while item 1 passes true.
                            case 0:
                                game.setSuspended(false);
                                break;
                            case 1:
                                game.setSuspended(true);
                                break;
                            case 2:
                                screen = 2;
                                break;
                            case 3:
                                screen = 3;
                                break;
                            case 4:
                                screen = 4;
                                break;
                            case 5:
                                GameEngine.midlet.destroyApp(true);
                                break;
                        }
                        break;
                    case 2:
                        SoundPlayer.toggleSound();
                        break;
                }
                break;
            // These codes are matched but trigger no action on any screen.
            case -61:
            case 52:
                break;
            case -62:
            case 54:
                break;
            case Canvas.KEY_NUM3:
                break;
            case Canvas.KEY_NUM1:
                break;
            case -4:
                switch (screen) {
                    case 1:
                        switch (selection) {
                            case 0:
                                game.setSuspended(false);
                                break;
                            case 1:
                                game.setSuspended(true);
                                break;
                            case 2:
                                screen = 2;
                                break;
                            case 3:
                                screen = 3;
                                break;
                            case 4:
                                screen = 4;
                                break;
                            case 5:
                                GameEngine.midlet.destroyApp(true);
                                break;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        screen = 1;
                        break;
                }
                break;
            case -1:
                switch (screen) {
                    case 2:
                        SoundPlayer.toggleSound();
                        break;
                }
                break;
        }
    }

    /**
     * The step is reversed only after the offset has left 0..136, so it overshoots by one step.
     * With a step of 4, the offset climbs 132, 136, 140, then flips and drops to 136; at the
     * bottom it reaches -4 before rising again.
     */
    private static void animate() {
        if (animOffset > 136 || animOffset < 0) {
            animStep = -animStep;
        }
        animOffset += animStep;
    }

    private static void drawMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 132, 176);
        GameEngine.drawImage(g, GameEngine.backgroundImage, 0, 0, 0);

        // Item 0 is shown (firstItem 0) when the save store exists with a positive levelNumber, or
        // when a level is active; otherwise the menu starts at item 1.
        if (!GameEngine.recordStoreExists("GAME_SAVE_STORE_NAME") || GameEngine.levelNumber <= 0) {
            if (!GameEngine.levelActive) {
                firstItem = 1;
            } else {
                firstItem = 0;
            }
        } else {
            firstItem = 0;
        }


        // The frame's row is counted from the first visible item: selection 3 with firstItem 1
        // gives y = 39 + 2 * 20 = 79, one pixel above that row's text at y = 80.
        GameEngine.drawImage(g, GameEngine.ramkaImage, 66, 39 + (selection - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);

        g.setClip(0, 0, 132, 176);
        // Draws items firstItem through 5, so the menu shows five or six rows.
        for (int i = firstItem; i < 6; i++) {
            GameEngine.textYellow10.draw(g, Midlet.menuItems[i], 63, 40 + (i - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Two stages of 3000 ms each. Stage 0 shows the initial logo, then switches currentLogo to
     * gLImage, restarts the timer and plays the logo sound. Stage 1 waits again, then moves to the
     * menu and drops the logo images before calling System.gc.
     */
    private static void updateSplash() {
        switch (splashStage) {
            case 0:
                if (System.currentTimeMillis() - splashTime > 3000) {
                    GameEngine.currentLogo = GameEngine.gLImage;
                    splashStage = 1;
                    splashTime = System.currentTimeMillis();
                    GameEngine.soundLogo.play();
                }
                break;
            case 1:
                if (System.currentTimeMillis() - splashTime > 3000) {
                    screen = 1;
                    GameEngine.currentLogo = null;
                    GameEngine.logoImage = null;
                    GameEngine.gLImage = null;
                    System.gc();
                }
                break;
        }
    }

    private static void drawSplash(Graphics g) {
        // After stage 1 clears currentLogo, nothing is painted.
        if (GameEngine.currentLogo == null) {
            return;
        }
        g.setClip(0, 0, 132, 176);
        g.setColor(0x000000);
        g.fillRect(0, 0, 132, 176);
        GameEngine.drawImage(g, GameEngine.currentLogo, 0, 88, Graphics.LEFT | Graphics.VCENTER);

    }

    private static void drawSound(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(GameEngine.backgroundImage, 0, 0, 0);
        // The label is drawn at the left, and the current state is right-aligned at x 110 on the
        // same line.
        GameEngine.textBlack14.draw(g, "\u0417\u0432\u0443\u043a ", 18, 88, 0);
        g.setClip(0, 0, 132, 176);
        if (SoundPlayer.isSoundEnabled()) {
            GameEngine.textBlack14.draw(g, "\u0412\u043a\u043b.", 110, 88, Graphics.RIGHT);
        } else {
            GameEngine.textBlack14.draw(g, "\u0412\u044b\u043a\u043b.", 110, 88, Graphics.RIGHT);
        }
    }

    private static void drawList(Graphics g) {
        int i = 0;
        // pageCount is refreshed from the current lines length each time the list is drawn, while
        // thumbHeight keeps its initial value.
        pageCount = (lines.length - 1) / 10;
        g.setColor(0x000000);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(GameEngine.backgroundImage, 0, 0, 0);
        for (i = 0; i < 10; i++) {
            // Page p shows lines p * 10 through p * 10 + 9, and indices past the end are skipped,
            // so the last page may be partly empty.
            if (i + page * 10 < lines.length) {
                GameEngine.textYellow10.draw(g, lines[i + page * 10], 10, 30 + i * 12, 0);
            }
        }
        g.setColor(0xff0000);
        g.drawRect(126, 30, 5, 120);
        g.setColor(0xeeaa44);
        // The thumb's top is 31 + (120 / (pageCount + 1)) * page; with pageCount 2 and page 1 that
        // is 31 + 40 = 71, inside the 120-pixel track drawn at x 126.
        g.fillRect(127, 31 + (120 / (pageCount + 1) * page), 4, thumbHeight);
    }

    /**
     * Fixed credit lines, each anchored by its bottom centre at hard-coded positions.
     */
    private static void drawCredits(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(GameEngine.backgroundImage, 0, 0, 0);
        GameEngine.textYellow10.draw(g, "\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a:", 56, 48, Graphics.HCENTER | Graphics.BOTTOM);
        GameEngine.textYellow10.draw(g, "Pixel Forge:", 56, 63, Graphics.HCENTER | Graphics.BOTTOM);
        GameEngine.textYellow10.draw(g, "www.pixelforge.example", 56, 78, Graphics.HCENTER | Graphics.BOTTOM);
        GameEngine.textYellow10.draw(g, "\u0418\u0437\u0434\u0430\u0442\u0435\u043b\u044c:", 61, 98, Graphics.HCENTER | Graphics.BOTTOM);
        GameEngine.textYellow10.draw(g, "\u0421\u0435\u0432\u0435\u0440\u0441\u043e\u0444\u0442", 61, 113, Graphics.HCENTER | Graphics.BOTTOM);
        GameEngine.textYellow10.draw(g, "www.seversoft.example", 61, 128, Graphics.HCENTER | Graphics.BOTTOM);
        GameEngine.textYellow10.draw(g, "(c)\u0410\u0437\u0438\u0440\u0438\u0441-\u041d\u0443\u043d\u0430 2006", 59, 148, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Anchors 32 | 4 and 32 | 8 are Graphics BOTTOM|LEFT and BOTTOM|RIGHT, so the labels hug the
     * bottom corners at y 174. An empty string leaves that corner blank.
     */
    public final static void drawSoftKeys(Graphics g, String left, String right) {
        GameEngine.textYellow10.draw(g, left, 8, 174, 32 | 4);
        GameEngine.textYellow10.draw(g, right, 123, 174, 32 | 8);
    }
}
