/*
 * Draws the game's menu screens (timed splash, main menu, sound setting, paged help text and
 * credits) into a 128x116 area, and changes their state on key presses. The static field screen
 * picks both the painter that paintScreen runs and the branch that handleKey takes, so a key
 * handler moves between screens by assigning it. paintScreen is meant to be called once per frame:
 * it advances the splash timer and the menu animation before drawing. Menu entries can also start
 * the game through game or close the midlet.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Отрисовка меню и обработка клавиш в меню
 */
public final class MenuScreens {
    /**
     * Must be assigned from outside before a menu entry 0 or 1 is chosen, because handleKey calls
     * startGame on it.
     */
    public static GameScreen game;
    /**
     * 0 splash, 1 menu, 2 sound, 3 help, 4 credits; any other value paints nothing and ignores
     * keys.
     */
    public static int screen = 0; /* номер основного экрана */
    /**
     * Lowest selectable menu row: 0 when the continue entry is shown, else 1. paintMenu recomputes
     * it every frame, and handleKey uses it for wraparound.
     */
    private static int firstMenuIndex = 1;
    /**
     * номер текущей опции
     */
    public static int selectedIndex = firstMenuIndex;
    /**
     * текущий отступ анимации
     */
    public static int animOffset = 0;
    /**
     * шаг анимации
     */
    public static int animStep = 4;
    /**
     * 0 while the first splash image is shown, 1 while the second is shown; updateSplash advances
     * it.
     */
    public static int splashPhase = 0;
    /**
     * Set at class load, so the first 3 s splash phase is counted from class initialisation, not
     * from the first paint.
     */
    public static long phaseStartTime = System.currentTimeMillis();
    /**
     * Not changed in this class; 0 makes the sound key go through SoundPlayer.toggleSound, any
     * other value flips GameScreen.soundOn directly.
     */
    private static int optionMode = 0;
    /**
     * Captured once at class initialisation. Midlet.texts must already be loaded and
     * non-null, or pageCount fails.
     */
    public static String[] textStrings = Midlet.texts;
    /**
     * переменная номер страницы для вывода Help
     */
    public static int pageIndex = 0;
    /**
     * количество страниц для вывода Help
     */
    public static int pageCount = (textStrings.length / 9);

    /**
     * The TextRenderer is not stored, so only the work done in its constructor has any effect.
     */
    public MenuScreens() {
        new TextRenderer(true);
    }

    /**
     * отрисовка в соответствии с номером экрана
     *
     * @param g
     */
    public static final void paintScreen(Graphics g) {
        switch (screen) {
            case 0: // заставка
                // Updating before painting lets a phase or screen change show up in the same
                // frame.
                updateSplash();
                paintSplash(g);
                break;
            case 1: // меню
                updateAnimation();
                paintMenu(g);
                paintSoftKeys(g, "", "Ок");
                break;
            case 2: // настройки
                paintSound(g);
                paintSoftKeys(g, "Изменить", "Меню");
                break;
            case 3: // помощь
                paintPageList(g);
                paintSoftKeys(g, "", "Меню");
                break;
            case 4: // об игре
                paintCredits(g);
                paintSoftKeys(g, "", "Меню");
                break;
            default:
                break;
        }
    }

    public static final void handleKey(int key) {
// Check hardware keys: negative codes are device keys, positive ones are digit keys
        switch (key) {
            // On the menu this confirms the selected entry. On screens 2-4 it returns to the menu.
            case -22:
                switch (screen) {
                    case 1:
                        // Entry 0 calls startGame(false), entry 1 startGame(true), entries 2-4
                        // open the screen with the same number, and entry 5 destroys the midlet.
                        switch (selectedIndex) {
                            case 0:
                                game.startGame(false);
                                break;
                            case 1:
                                game.startGame(true);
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
                                GameScreen.midlet.destroyApp(true);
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
            // Only the sound screen reacts to this key.
            case -21:
                switch (screen) {
                    case 2:
                        if (optionMode == 0)
                            SoundPlayer.toggleSound();
                        else
                            GameScreen.soundOn = !GameScreen.soundOn;
                        break;
                }
                break;
            // 53 is the digit 5 key code. It confirms menu entries like -22 and toggles sound on
            // screen 2, but it does not leave the help or credits screens.
            case -20:
            case 53:
                switch (screen) {
                    case 1:
                        switch (selectedIndex) {
                            case 0:
                                game.startGame(false);
                                break;
                            case 1:
                                game.startGame(true);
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
                                GameScreen.midlet.destroyApp(true);
                                break;
                        }
                        break;
                    case 2:
                        if (optionMode == 0)
                            SoundPlayer.toggleSound();
                        else
                            GameScreen.soundOn = !GameScreen.soundOn;
                        break;
                }
                break;
            // 56 is the digit 8 key code. It moves the menu selection forward, wrapping from 5
            // back to firstMenuIndex (5 -> 1 when there is no save), and turns help pages forward.
            case -6:
            case 56:
                switch (screen) {
                    case 1:
                        if (selectedIndex < 5) {
                            selectedIndex += 1;
                        } else {
                            selectedIndex = firstMenuIndex;
                        }
                        break;
                    case 3:
                        // pageCount holds the index of the last page, so pageIndex may equal it:
                        // with 13 strings pageCount is 2 and pages 0, 1 and 2 exist.
                        if (pageIndex < pageCount)
                            pageIndex += 1;
                        break;
                }
                break;
            // These codes and 49, 51 are accepted but change nothing.
            case -5:
            case 54:
                break;
            case -2:
            case 52:
                break;
            // 50 is the digit 2 key code. It moves the selection back, wrapping from
            // firstMenuIndex to 5, and turns help pages back, stopping at 0.
            case -1:
            case 50:
                switch (screen) {
                    case 1:
                        if (selectedIndex > firstMenuIndex) {
                            selectedIndex -= 1;
                        } else {
                            selectedIndex = 5;
                        }
                        break;
                    case 3:
                        if (pageIndex > 0)
                            pageIndex -= 1;
                        break;
                }
                break;
            case 49:
                break;
            case 51:
                break;
            default:
                break;
        }
    }

    /**
     * Bounces animOffset between -4 and 80. From 76 it steps to 80, where the test reverses the
     * step. Going down, it passes 0 to -4 before turning back.
     */
    private static void updateAnimation() {
        if (animOffset > 76 || animOffset < 0) {
            animStep = -animStep;
        }
        animOffset += animStep;
    }

    private static void paintMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 116);
// "Continue" is shown only when there is a game to continue
        if (GameScreen.recordStoreExists("GAME_SAVE_STORE_NAME") && GameScreen.currentLevel > 0 || GameScreen.gameRunning)
            firstMenuIndex = 0;
        else
            firstMenuIndex = 1;
        g.drawImage(GameScreen.azSheet, 64, 0, Graphics.TOP | Graphics.HCENTER);
        // The cursor sits on row selectedIndex - firstMenuIndex, 13 px per row. With a 40 px
        // header, selection 3 and first index 1, it lands at y 40 + 26 + 1 = 67, one pixel above
        // that row's text.
        GameScreen.drawImage(g, GameScreen.rSheet, 64, GameScreen.azSheet.getHeight() + (selectedIndex - firstMenuIndex) * 13 + 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 128, 116);
        // Draws entries firstMenuIndex..5, so Midlet.menuItems needs at least six elements.
        for (int i = firstMenuIndex; i < 6; ++i) {
            GameScreen.font.draw(g,
                    Midlet.menuItems[i],
                    61,
                    GameScreen.azSheet.getHeight() + ((i - firstMenuIndex) * 13 + 2),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void updateSplash() {
        switch (splashPhase) {
            case 0: {
                // After more than 3000 ms it swaps in the second splash image, plays the bonus
                // sound and restarts the timer for phase 1.
                if (System.currentTimeMillis()
                        - phaseStartTime > 3000L) {
                    GameScreen.cachedImage = GameScreen.gLSheet;
                    splashPhase = 1;
                    phaseStartTime = System.currentTimeMillis();
                    GameScreen.soundBonus.play();
                    return;
                }
                break;
            }
            case 1: {
                if (System.currentTimeMillis()
                        - phaseStartTime > 3000L) {
                    // After another 3 s it opens the menu and clears the splash image references
                    // so System.gc can reclaim them.
                    screen = 1;
                    GameScreen.cachedImage = null;
                    GameScreen.imageCache = null;
                    GameScreen.gLSheet = null;
                    System.gc();
                }
                break;
            }
            default:
                break;
        }
    }

    private static void paintSplash(Graphics g) {
        // While no image is cached, nothing is drawn and the previous frame stays on screen.
        if (GameScreen.cachedImage == null)
            return;
        g.setClip(0, 0, 128, 116);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 116);
        // y 58 is half of the 116 px height, so the image is vertically centred.
        GameScreen.drawImage(g, GameScreen.cachedImage, 0, 58, Graphics.VCENTER | Graphics.LEFT);
    }

    private static void paintSound(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 116);
        // Anchor 0 is treated as TOP|LEFT by MIDP Graphics.
        g.drawImage(GameScreen.azSheet, 0, 0, 0);
        GameScreen.font.draw(g, "Звук ", 26, 58, 0);
        g.setClip(0, 0, 128, 116);
        if (SoundPlayer
                .isSoundEnabled()) {
            // Both values are right-anchored at x 113, so "Вкл." and "Выкл." end at the same edge.
            GameScreen.font.draw(g, "Вкл.", 113, 58, Graphics.RIGHT);
        } else {
            GameScreen.font.draw(g, "Выкл.", 113, 58, Graphics.RIGHT);
        }
    }

    private static void paintPageList(Graphics g) {
        // Six lines per page, so this gives the last page index: 13 strings -> 12 / 6 = 2. It
        // overwrites the length / 9 value set at class load.
        pageCount = ((textStrings.length - 1) / 6);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 116);
        g.drawImage(GameScreen.azSheet, 0, 0, 0);
        for (int i = 0; i < 6; i = i + 1) {
            // Stops early on a partly filled last page instead of indexing past the array.
            if (i + pageIndex * 6 < textStrings.length) {
                GameScreen.font.draw(g, textStrings[i + pageIndex * 6], 5, 30 + i * 12, 0);
            } else {
                break;
            }
        }
        g.setColor(0xFF0000);
        // Scrollbar frame. The thumb is 69 / (pageCount + 1) px per page plus 2 px tall. With
        // pageCount 2 that is 23, so the thumb starts at y 30, 53 or 76 and is 25 px high.
        g.drawRect(118, 29, 5, 67);
        g.setColor(0xEEAA44);
        g.fillRect(119, 30 + (69 / (pageCount + 1)) * pageIndex, 4, 2 + (69 / (pageCount + 1)));
    }

    private static void paintCredits(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 116);
        g.drawImage(GameScreen.azSheet, 0, 0, 0);
        // The credit lines are stacked below the header image in steps of 11-12 px.
        int curY = GameScreen.azSheet.getHeight();
        GameScreen.font.draw(g, "Разработчик:", 57, curY,
                Graphics.TOP | Graphics.HCENTER);
        GameScreen.font.draw(g, "Pixel Forge:", 57, curY + 11,
                Graphics.TOP | Graphics.HCENTER);
        GameScreen.font.draw(g, "www.pixelforge.example",
                57, curY + 22,
                Graphics.TOP | Graphics.HCENTER);
        GameScreen.font.draw(g, "Издатель:", 57, curY + 34, Graphics.TOP | Graphics.HCENTER);
        GameScreen.font.draw(g, "Северсофт", 57, curY + 45, Graphics.TOP | Graphics.HCENTER);
        GameScreen.font.draw(g, "www.seversoft.example",
                57, curY + 56,
                Graphics.TOP | Graphics.HCENTER);
        GameScreen.font.draw(g, "(с)Азирис-Нуна 2006", 57, curY + 68, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * отрисовка подписей софт-клавиш
     *
     * @param g
     * @param leftLabel  подпись левой клавиши
     * @param rightLabel подпись правой клавиши
     */
    public static final void paintSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        // Both labels are bottom-anchored, the left one from x 8 and the right one ending at x
        // 119, so an empty string leaves that corner blank.
        GameScreen.font.draw(g, leftLabel, 8, 114,
                Graphics.BOTTOM | Graphics.LEFT);
        GameScreen.font.draw(g, rightLabel, 119, 116,
                Graphics.BOTTOM | Graphics.RIGHT);
    }
}
