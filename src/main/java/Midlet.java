/*
 * MIDlet entry point. The constructor reads three string tables from bundled resources into static
 * arrays, then creates the GameView, which startApp makes current. startThread runs
 * loadLevelAssets for GameView.levelIndex on a new thread. Each table resource holds an unsigned
 * 16-bit count followed by that many strings read with readUTF.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet implements Runnable {

    /**
     * Filled by loadTexts; GameMenu uses it as its help page lines.
     */
    public static String[] texts;

	public static String[] scripts;

    public static final String [] menuItems = {
        "Продолжить", "Новая игра", "Настройки", "Помощь", "Об игре", "Выход"};

	public static String [][] phrases = new String[0][];
	/**
	 * Each loader overwrites this value, so after construction it holds the phrase count.
	 */
	public static int count;

    private final Display display;

    public final GameView gameView;

    public Midlet() {
		// The loaders run in order. An IOException skips the loaders after it, and phrases then
		// stays the empty array.
		try {
			loadTexts(this, "/text.png");
			loadScripts(this, "/textScripts.png");
			loadPhrases(this, "/textFraz.png");
		} catch (IOException e) { }
        display = Display.getDisplay(this);
        gameView = new GameView(this);
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void startApp() {
        display.setCurrent(gameView);
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        gameView.shutdown();
        notifyDestroyed();
    }

    /**
     * Synchronized, so overlapping startThread calls load level assets one after another.
     */
    public final synchronized void run() {
        gameView.loadLevelAssets(GameView.levelIndex);
    }

	public final void loadTexts(Object resourceHolder, String resource) throws IOException {
        DataInputStream textStream =
                new DataInputStream(resourceHolder.getClass().getResourceAsStream(resource));
        try {
            count = textStream.readUnsignedShort();
            texts = new String[count];
            for (int k = 0; k < count; k++) {
                texts[k] = textStream.readUTF();
            }
        } finally {
            textStream.close();
        }
    }
	
	public final void loadScripts(Object resourceHolder, String resource) throws IOException {
        final DataInputStream textStream =
                new DataInputStream(resourceHolder.getClass().getResourceAsStream(resource));
        try {
            count = textStream.readUnsignedShort();
            scripts = new String[count];
            for (int k = 0; k < count; k++) {
                scripts[k] = textStream.readUTF();
            }
        } finally {
            textStream.close();
        }
    }
	
	public final void loadPhrases(Object resourceHolder, String resource) throws IOException {
        final DataInputStream textStream =
                new DataInputStream(resourceHolder.getClass().getResourceAsStream(resource));
        try {
            count = textStream.readUnsignedShort();
            // 72 strings per row. A count of 150 gives 3 rows, and string 100 lands at
            // phrases[1][28]. A count that is a multiple of 72 leaves a final row of nulls.
            phrases = new String[1 + count / 72][72];
            for (int k = 0; k < count; k++) {
                phrases[k / 72][k % 72] = textStream.readUTF();
            }
        } finally {
            textStream.close();
        }
		
    }
}
