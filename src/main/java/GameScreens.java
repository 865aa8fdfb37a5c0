/*
 * Drives the game's front-end screens: a two-phase timed splash, the main menu, a sound options
 * screen, a paged text list and a credits page. The static screen field picks which screen
 * renderScreen updates and draws each frame, and which branch handleKey takes for a key code. Menu
 * selection, list page and splash timing live in static fields shared by both methods. Key
 * handling only changes state, and the next renderScreen call shows the result; the static game
 * reference must be set before either method runs.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreens
{
	public static GameMain game;
	/**
	 * Screen codes are 0 splash, 1 main menu, 2 sound options, 3 list and 4 credits.
	 */
	public static int screen = 0;
	/**
	 * drawTitle sets this to 0 or 1 on every frame; handleKey keeps selected between it and 5.
	 */
	private static int firstItem = 1;
	public static int selected = 1;
	public static int bounceX = 0;
	public static int bounceStep = 4;
	public static int splashPhase = 0;
	/**
	 * Set when the class loads; each splash phase measures its 3000 ms from this value.
	 */
	public static long splashStart = System.currentTimeMillis();
	private static int optionsMode = 0;

	public static String listItems[] = Midlet.listItems;
	public static int listPage = 0;
	/**
	 * Seven items per page, and the value is the last page index: 7 items give 0, 8 give 1.
	 */
	public static int listPageCount = (listItems.length - 1) / 7;
	/**
	 * Thumb height is the slot size plus the leftover pixels, minus one. Example: 14 items give 2
	 * pages, so 84/2 + 0 - 1 = 41.
	 */
	public static final int listBarHeight = 84 / (listPageCount + 1) + 84 % (listPageCount + 1) - 1;



	public static final void renderScreen(Graphics g)
	{
		switch(screen)
		{
		default:
			break;

		// The splash draws straight to g; the other screens draw through game.canvasGraphics.
		case 0: // '\0'
			updateSplash();
			drawSplash(g);
			break;

		case 1: // '\001'
			updateBounce();
			drawTitle(game.canvasGraphics);
			break;

		case 2: // '\002'
			drawSoundOptions(game.canvasGraphics);
			drawSoftKeys(game.canvasGraphics, "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c", "\u041c\u0435\u043d\u044e");
			break;

		case 3: // '\003'
			drawList(game.canvasGraphics);
			drawSoftKeys(game.canvasGraphics, "", "\u041c\u0435\u043d\u044e");
			break;

		case 4: // '\004'
			drawCredits(game.canvasGraphics);
			drawSoftKeys(game.canvasGraphics, "", "\u041c\u0435\u043d\u044e");
			break;
		}
		// The overlay image goes over every screen except the splash.
		if(screen != 0)
			g.drawImage(game.overlayImage, 0, 0, 0);
	}

	/**
	 * Handles both negative navigation codes and keypad character codes. '#' and FIRE both
	 * activate the highlighted menu item, and '#' on screens 2 to 4 also returns to the menu.
	 */
	public static final void handleKey(int key)
	{
		switch(key)
		{
		default:
			break;

		case 35: // '#'
			switch(screen)
			{
			case 1: // '\001'
				// Items 0 and 1 both call startGame, with false and true; items 2 to 4 open the
				// sub-screens and item 5 ends the midlet.
				switch(selected)
				{
				case 0: // '\0'
					game.startGame(false);
					return;

				case 1: // '\001'
					game.startGame(true);
					return;

				case 2: // '\002'
					screen = 2;
					break;

				case 3: // '\003'
					screen = 3;
					break;

				case 4: // '\004'
					screen = 4;
					break;

				case 5: // '\005'
					game.midlet.destroyApp(true);
					break;
				}
				return;

			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
				screen = 1;
				return;
			}
			return;

		case -4: // RIGHT
		case 54: // '6'
			return;

		case -3: // LEFT
		case 52: // '4'
			return;

		case -2: // DOWN
		case 56: // '8'
			switch(screen)
			{
			case 1: // '\001'
				// Down wraps from 5 back to firstItem, and up wraps the other way, so with
				// firstItem 1, pressing up on item 1 selects 5.
				if(selected < 5)
					selected++;
				else
					selected = firstItem;
				break;

			case 3: // '\003'
				// List paging stops at 0 and at listPageCount, with no wrap.
				if(listPage < listPageCount)
					listPage++;
				break;
			}
			return;

		case -1: // UP
		case 50: // '2'
			switch(screen)
			{
			case 1: // '\001'
				if(selected > firstItem)
					selected--;
				else
					selected = 5;
				break;

			case 3: // '\003'
				if(listPage > 0)
					listPage--;
				break;
			}
			return;

		case 42: // '*'
			switch(screen)
			{
			case 2: // '\002'
				// '*' and FIRE on the options screen run the same toggle.
				if(optionsMode == 0)
					SoundSettings.toggle();
				else
					game.soundFlag = !game.soundFlag;
				break;
			}
			return;

		case 49: // '1'
			return;

		case 51: // '3'
			return;

		case -5: // FIRE
		case 53: // '5'
			switch(screen)
			{
			case 1: // '\001'
				switch(selected)
				{
				case 0: // '\0'
					game.startGame(false);
					return;

				case 1: // '\001'
					game.startGame(true);
					return;

				case 2: // '\002'
					screen = 2;
					break;

				case 3: // '\003'
					screen = 3;
					break;

				case 4: // '\004'
					screen = 4;
					break;

				case 5: // '\005'
					game.midlet.destroyApp(true);
					break;
				}
				return;

			case 2: // '\002'
				if(optionsMode == 0)
					SoundSettings.toggle();
				else
					game.soundFlag = !game.soundFlag;
				break;
			}
			return;
		}
	}

	private static void updateBounce()
	{
		// The bounds check runs before the step, so the value overshoots by one step: with a step
		// of 4 it climbs to 92 before turning and dips to -4, covering -4 to 92.
		if(bounceX > 88 || bounceX < 0)
			bounceStep = -bounceStep;
		bounceX += bounceStep;
	}

	private static void drawTitle(Graphics g)
	{
		// The first menu item is only offered when there is a saved game
		if(game.hasRecordStore("GAME_SAVE_STORE_NAME") && game.savedCount > 0 || game.hasSave)
			firstItem = 0;
		else
			firstItem = 1;
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(game.backgroundImage, 0, 0, 0);
		drawSoftKeys(g, "", "\u041E\u043A");
		// The cursor row follows the visible position, not the item index: with firstItem 1 and
		// selected 3, y = 29 + 2*14 = 57, and anchor 17 centres the cursor horizontally at its top
		// edge.
		g.drawImage(game.cursorImage, 64, 29 + (selected - firstItem) * 14, 17);
		g.setClip(0, 0, 128, 128);
		for(int item = firstItem; item < 6; item++)
			game.textRenderer.draw(g, Midlet.menuItems[item], 61, 30 + (item - firstItem) * 14, 17);

	}

	/**
	 * Phase 0 lasts just over 3000 ms, then starts game.loader and restarts the timer. Phase 1
	 * waits another 3000 ms, then switches to the menu and drops all three splash images before
	 * asking for garbage collection.
	 */
	private static void updateSplash()
	{
		switch(splashPhase)
		{
		default:
			break;

		case 0: // '\0'
			if(System.currentTimeMillis() - splashStart > 3000L)
			{
				splashPhase = 1;
				splashStart = System.currentTimeMillis();
				game.loader.start();
			}
			break;

		case 1: // '\001'
			if(System.currentTimeMillis() - splashStart > 3000L)
			{
				screen = 1;
				game.splashBase = null;
				game.splashImage0 = null;
				game.splashImage1 = null;
				System.gc();
			}
			break;
		}
	}

	private static void drawSplash(Graphics g)
	{
		// Once updateSplash has released the images, splashBase is null and nothing is drawn.
		if(game.splashBase == null)
			return;
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		if(splashPhase == 0)
			game.drawImage(g, game.splashImage0, 0, 64, 6);
		else
			game.drawImage(g, game.splashImage1, 0, 64, 6);
	}

	private static void drawSoundOptions(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(game.backgroundImage, 0, 0, 0);
		game.textRenderer.draw(g, "\u0417\u0432\u0443\u043A ", 20, 64, 0);
		g.setClip(0, 0, 128, 128);
		if(SoundSettings.isOn())
			game.textRenderer.draw(g, "\u0412\u043A\u043B.", 108, 64, 8);
		else
			game.textRenderer.draw(g, "\u0412\u044B\u043A\u043B.", 108, 64, 8);
	}

	private static void drawList(Graphics g)
	{
		// The page count is recomputed here from listItems, while listBarHeight keeps the value
		// computed at class load.
		listPageCount = (listItems.length - 1) / 7;
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(game.backgroundImage, 0, 0, 0);
		// Stops after 7 lines or at the end of listItems, so the last page may be short.
		for(int line = 0; line < 7 && line + listPage * 7 < listItems.length; line++)
			game.textRenderer.draw(g, listItems[line + listPage * 7], 10, 29 + line * 12, 0);

		g.setColor(0xff0000);
		g.drawRect(122, 29, 5, 84);
		g.setColor(0xeeaa44);
		// The thumb offset is the slot height times the page: 14 items give 42-pixel slots, so
		// page 1 puts the thumb at y = 72.
		g.fillRect(123, 30 + (84 / (listPageCount + 1)) * listPage, 4, listBarHeight);
	}

	private static void drawCredits(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(game.backgroundImage, 0, 0, 0);
		game.textRenderer.draw(g, "\u0420\u0430\u0437\u0440\u0430\u0431\u043E\u0442\u0447\u0438\u043A:", 59, 40, 33);
		game.textRenderer.draw(g, "Pixel Forge:", 59, 52, 33);
		game.textRenderer.draw(g, "www.pixelforge.example", 57, 64, 33);
		game.textRenderer.draw(g, "\u0418\u0437\u0434\u0430\u0442\u0435\u043B\u044C:", 59, 76, 33);
		game.textRenderer.draw(g, "\u0421\u0435\u0432\u0435\u0440", 59, 88, 33);
		game.textRenderer.draw(g, "www.sever.example", 59, 100, 33);
		game.textRenderer.draw(g, "(\u0441) \u0410\u0437\u0438\u0440\u0438\u0441-\u041D\u0443\u043D\u0430 2006", 57, 112, 33);
	}

	/**
	 * Passing the literal "" hides that soft key's icon and label; the left key is drawn at the
	 * bottom-left corner and the right key at the bottom-right.
	 */
	public static final void drawSoftKeys(Graphics g, String leftLabel, String rightLabel)
	{
		if(leftLabel != "")
		{
			game.drawSoftKeyIcon(g, game.softKeyImage, game.softKeyPositions[0], 0, 128, 36);
			game.textRenderer.draw(g, leftLabel, 18, 126, 36);
		}
		if(rightLabel != "")
		{
			game.drawSoftKeyIcon(g, game.softKeyImage, game.softKeyPositions[1], 128, 128, 40);
			game.textRenderer.draw(g, rightLabel, 110, 126, 40);
		}
	}
}
