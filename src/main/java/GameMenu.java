/*
 * Static menu state machine shared with GameView. render draws the screen named by screen and
 * advances its timers, and handleKey changes screen, selected or pageIndex. The splash runs two
 * 3-second phases, then switches to MAIN. The main menu offers menuItems[0] only when a save store
 * exists with levelIndex above 0, or a game is running. view must be set before a MAIN selection
 * of 0 or 1. Constructing a GameMenu starts the TextRenderer thread that restarts
 * SoundPlayer.current.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {

	public static final int SPLASH = 0;
	public static final int MAIN = 1;
	public static final int SETTINGS = 2;
	public static final int HELP = 3;
	public static final int CREDITS = 4;
	
	public static GameView view;
	
	/**
	 * Holds one of the five screen constants; any other value makes render draw nothing.
	 */
	public static int screen = 0;
	/**
	 * Set to 0 when menuItems[0] is offered, otherwise 1; drawMainMenu recomputes it every frame.
	 */
	private static int firstItem = 1;
    /**
     * Index into Midlet.menuItems, kept between firstItem and 5 by the wrap-around in handleKey.
     */
    public static int selected = 1;
    //анимация главного меню
    public static int pulse = 0;
    /**
     * updateAnimation reverses the step when pulse leaves 0..164. Starting from 0 with step 4,
     * pulse climbs to 168, turns back, and dips to -4 before rising again.
     */
    public static int pulseStep = 4;
    //инициализация заглавия
    public static int phase = 0;
    /**
     * Set when the class initializes, so splash phase 0 is timed from the first use of GameMenu.
     */
    public static long phaseStartTime = System.currentTimeMillis();

    //sub-view mode
    private static final int VIEW_FOR_TEXT = 0;
    /**
     * Only VIEW_FOR_TEXT is declared, so the settings toggles take the SoundPlayer.toggleSound
     * branch.
     */
    private static int subMode = VIEW_FOR_TEXT;

    /**
     * Midlet.texts must already be loaded when this class initializes, because pageCount reads its
     * length.
     */
    public static String[] pageItems = Midlet.texts;
    public static int pageIndex = 0;
    /**
     * drawPagedList overwrites this with (length - 1) / 12 on every HELP frame; this starting
     * value only matters before that.
     */
    public static int pageCount = pageItems.length / 9;

	public GameMenu(){
		new TextRenderer(true);
	}

    public static final void render(Graphics g) {
        switch (screen) {
            case SPLASH: {
                updatePhase();
                drawSplash(g);
                break;
            }
            case MAIN: {
                updateAnimation();
                drawMainMenu(g);
				drawSoftKeys(g, "", "Ок");
                break;
            }
            case CREDITS: {
                drawCredits(g);
				drawSoftKeys(g, "", "Меню");
                break;
            }
            case HELP: {
                drawPagedList(g);
				drawSoftKeys(g, "", "Меню");
                break;
            }
            case SETTINGS: {  
                drawSound(g);
				drawSoftKeys(g, "Изменить", "Меню");
                break;
            }
        }
    }
	
	/**
	 * Both labels sit on baseline y 202; the left one starts at x 8 and the right one ends at x
	 * 167.
	 */
	public static final void drawSoftKeys( Graphics g, String left, String right){
		GameView.smallFont.draw(g, left, 8, 202, Graphics.BOTTOM + Graphics.LEFT);
        GameView.smallFont.draw(g, right, 167, 202, Graphics.BOTTOM + Graphics.RIGHT);	
	}

    //коды софт-клавиш и цифровых клавиш телефона
    public static final void handleKey(int keyCode) {

        switch (keyCode) {
            // In MAIN this key acts on selected the same way as -20/53; on SETTINGS, HELP and
            // CREDITS it returns to MAIN.
            case -22:
                switch (screen) {
                    case MAIN:
                        switch (selected) {
                            case 0:
                                // Index 0 is the continue item and index 1 is the new-game item,
                                // matching Midlet.menuItems.
                                view.startGame(false);
                                break;
                            case 1:
                                view.startGame(true);
                                break;
                            case 2:
                                screen = SETTINGS;
                                break;
                            case 3:
                                screen = HELP;
                                break;
                            case 4:
                                screen = CREDITS;
                                break;
                            case 5:
                                // Index 5 is the exit item; destroyApp shuts the view down and
                                // ends the MIDlet.
                                GameView.midlet.destroyApp(true);
                                break;
                        }

                        break;
                    case SETTINGS:
                    case HELP:
                    case CREDITS:
                        screen = MAIN;
                        break;
                }
                break;
            // Acts only on SETTINGS, where it flips the sound flag.
            case -21:
                switch (screen) {
                    case SETTINGS:
                        if (subMode == VIEW_FOR_TEXT) {
                            SoundPlayer.toggleSound();
                        } else {
                            GameView.soundOn = !GameView.soundOn;
                        }
                        break;
                }
                break;
            // Selects in MAIN and toggles sound in SETTINGS, but unlike -22 it does not leave
            // SETTINGS, HELP or CREDITS.
            case -20:
            case 53:
                switch (screen) {
                    case MAIN:
                        switch (selected) {
                            case 0:
                                view.startGame(false);
                                break;
                            case 1:
                                view.startGame(true);
                                break;
                            case 2:
                                screen = SETTINGS;
                                break;
                            case 3:
                                screen = HELP;
                                break;
                            case 4:
                                screen = CREDITS;
                                break;
                            case 5:
                                GameView.midlet.destroyApp(true);
                                break;
                        }

                        break;
                    case SETTINGS:
                        if (subMode == VIEW_FOR_TEXT) {
                            SoundPlayer.toggleSound();
                        } else {
                            GameView.soundOn = !GameView.soundOn;
                        }
                        break;
                }
                break;
            case -6:
            case 56:
                switch (screen) {
                    case MAIN:
                        // Moving down past item 5 wraps to firstItem, so the continue item is
                        // reachable only while it is shown.
                        if (selected < 5) {
                            selected++;
                        } else {
                            selected = firstItem;
                        }
                        break;

                    case HELP:
                        // pageIndex can reach pageCount itself, which is the last page's index.
                        if (pageIndex < pageCount)
                            pageIndex++;
                        break;
                }
                break;
            // These keys, along with 49 and 51, are accepted but do nothing.
            case -5:
            case 54:
                break;
            case -2:
            case 52:
                break;
            case -1:
            case 50:
                switch (screen) {
                    case MAIN:
                        // Moving up from firstItem wraps to the last item, 5.
                        if (selected > firstItem)
                            selected--;
                        else
                            selected = 5;
                        break;

                    case HELP:
                        if (pageIndex > 0)
                            pageIndex--;
                        break;
                }
                break;
            case 49:
                break;
            case 51:
                break;
        }
    }

    //Главное меню
    private static void updateAnimation() {
        if (pulse > 164 || pulse < 0) pulseStep = -pulseStep;
        pulse += pulseStep;
    }

    private static void drawMainMenu(Graphics g) {
		if ((  GameView.recordStoreExists("GAME_SAVE_STORE_NAME") && (GameView.levelIndex > 0)) || GameView.gameStarted ) {
			firstItem = 0;
		} else {
			firstItem = 1;
		}
		
		g.drawImage(GameView.menuBackground, 0, 0, Graphics.LEFT + Graphics.TOP);
		
        final int selectorX = 88;
        // Items are 16 px apart because the subtraction binds before the shift. With firstItem 1
        // and selected 3, selectorY is 58 + 32 = 90, two pixels above the item text drawn at y 92.
        int selectorY = 58 + (selected - firstItem << 4);
		
        //рисуем курсор
		GameView.drawFrame(g, GameView.frameImage, new int[]{0, 0, 110, 20},
			selectorX, selectorY, 0x11);
		// Full 176x204 screen clip; TextRenderer.draw narrows it for each glyph and resets it to
		// this size afterwards.
		g.setClip(0, 0, 176, 204);
        for (int i = firstItem; i < 6; i++) {
            GameView.titleFont.draw(g, Midlet.menuItems[i],
			85,
			60 + (i - firstItem << 4),
			Graphics.TOP + Graphics.HCENTER);
        }
    }
	//инициализация заглавия
    private static void updatePhase() {
        // Phase 0 waits more than 3000 ms, swaps in glowImage and plays the logo sound. Phase 1
        // waits another 3000 ms and then opens the main menu.
        switch (phase) {
            case 0: {
                if ((System.currentTimeMillis() - phaseStartTime) > 3000) {
                    GameView.lightImageRef = GameView.glowImage;
                    phase = 1;
                    phaseStartTime = System.currentTimeMillis();
					GameView.logoSound.play();
                }
                break;
            }
            case 1: {
                if ((System.currentTimeMillis() - phaseStartTime) > 3000) {
                    screen = MAIN;

                    //освобождаем текстуру заглавия
                    GameView.lightImageRef = null;
                    GameView.lightImage = null;
                    GameView.glowImage = null;
                    System.gc();
                }
                break;
            }
        }
    }

    private static void drawSplash(Graphics g) {
        if (GameView.lightImageRef == null)
            return;
        g.setClip(0, 0, 176, 204);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 204);
        // y 102 is the vertical middle of the 204 px area.
        GameView.drawImageAt(g, GameView.lightImageRef, 0, 102, Graphics.LEFT + Graphics.VCENTER);
    }


    //набор опций звука
    private static void drawSound(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 204);
        
	
		g.drawImage(GameView.groundBand, 0, 0, Graphics.LEFT + Graphics.TOP);
	
        //кнопка звука
        GameView.smallFont.draw(g, "Звук ",
                40,
                100 + 7,
                0);
		g.setClip(0, 0, 176, 204);
		
		// The value label is right-anchored at x 136, on the same row as the label drawn at x 40.
		if ( SoundPlayer.isSoundEnabled() ) {
			GameView.smallFont.draw(g, "Вкл." ,
                 136,
                100 + 7,
                Graphics.RIGHT);
		} else {
		GameView.smallFont.draw(g, "Выкл." ,
                 136,
                100 + 7,
                Graphics.RIGHT);
		}
	
    }

    //список всех текстов для просмотра
    private static void drawPagedList(Graphics g) {
        //пейджер
        pageCount = (pageItems.length - 1) / 12;
        //фон
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 204);
		g.drawImage(GameView.groundBand, 0, 0, Graphics.LEFT + Graphics.TOP);
		
       
        
        //вывод страниц
        int linesPerPage = 12;
        // Page p shows items p*12 through p*12+11 and stops at the array end. With 30 items,
        // pageCount is 2 and page 2 shows items 24 to 29.
        for (int i = 0; i < linesPerPage && (i + pageIndex * linesPerPage) < pageItems.length; i++) {
			String s = pageItems[i + pageIndex * linesPerPage];
			int  textX = 5;	//края экрана
			// Rows are 12 px apart starting at y 44, so a full page ends at y 176.
			int textY = 44 + i * 12;
            GameView.smallFont.draw(g, s, 
				textX,
				textY,
				0
				);
			
        }

        //скроллбар
        g.setColor(0xff0000);
        // The bar outline covers x 166 to 171 and y 43 to 186.
        int barX = 166;
		int barY = 43;
		int barWidth = 5;
		int barHeight = 143;
        g.drawRect(barX, barY,barWidth , barHeight);
        g.setColor(0xeeaa44);
        // The thumb moves barHeight / (pageCount + 1) per page. Example: pageCount 2 gives 47 px,
        // so page 1 puts the thumb at y 91, 49 px tall.
        g.fillRect(barX + 1, 
		barY + 1 + barHeight / ( pageCount + 1) * pageIndex,
		barWidth - 1, 
		2 + barHeight / (pageCount + 1));
    }

    //авторы
    private static void drawCredits(Graphics g) {

		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 204);
		// Every line below is bottom-anchored and centred on x 83.
		g.drawImage(GameView.groundBand, 0, 0, Graphics.LEFT + Graphics.TOP);

		int textX = 83;
        GameView.smallFont.draw(g, "Разработчик:",
			textX,
			52,
			Graphics.HCENTER + Graphics.BOTTOM);
		GameView.smallFont.draw(g, "Northwind Works:",
			textX,
			72,
			Graphics.HCENTER + Graphics.BOTTOM);
		GameView.smallFont.draw(g, "www.devteam.example",
			textX,
			92,
			Graphics.HCENTER + Graphics.BOTTOM);
		GameView.smallFont.draw(g, "Издатель:", textX, 123, Graphics.HCENTER + Graphics.BOTTOM);
		GameView.smallFont.draw(g, "Полярис", textX, 142, Graphics.HCENTER + Graphics.BOTTOM);
		GameView.smallFont.draw(g, "www.publisher.example", textX, 161, Graphics.HCENTER + Graphics.BOTTOM);
    
        GameView.smallFont.draw(g, "(c) Азирис-Нуна 2006",
		textX, 180, 
		Graphics.HCENTER + Graphics.BOTTOM);
    
    }
	
}
