import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless mode, presses the
 * handset's keys through the emulator's display, as the device does, and reads the game's state.
 */
final class Handset {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21,
            SOFT_RIGHT = -22, KEY_3 = 51;

    interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean started;

    private Handset() {
    }

    static synchronized Midlet start() throws Exception {
        // GameView's static fonts need the emulator's device, so nothing touches it before this.
        if (!started) {
            started = true;
            // A fast handset: 100 frames a second, so that the tests can follow single frames.
            EventDispatcher.maxFps = 100;
            Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
        }
        waitFor(new Condition() {
            public boolean holds() {
                return GameView.midlet != null && Display.getDisplay(GameView.midlet).getCurrent() != null;
            }
        }, 10000);
        return GameView.midlet;
    }

    /** Starts the MIDlet and waits for the splash screens to give way to the main menu. */
    static Midlet startToMenu() throws Exception {
        Midlet midlet = start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameMenu.screen == GameMenu.MAIN;
            }
        }, 10000);
        return midlet;
    }

    /** From the main menu, or from play, chooses menu item index. */
    static void choose(int item) throws Exception {
        select(item);
        press(SELECT);
    }

    /** From the main menu, or from play, moves the menu selection to item index. */
    static void select(int item) throws Exception {
        startToMenu();
        if (GameView.screenState == 1) {
            press(SOFT_RIGHT);
        }
        for (int i = 0; GameMenu.selected != item; i++) {
            if (i > 6) {
                throw new AssertionError("menu item " + item + " is not offered");
            }
            press(GameMenu.selected < item ? DOWN : UP);
        }
    }

    /** New Game: level 1 loads, and its opening cutscene is skipped. */
    static void newGame() throws Exception {
        choose(1);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameView.levelIndex == 1 && !GameView.transitioning && is("cutsceneActive")
                        && get("cutsceneTick") > 21;
            }
        }, 5000);
        skipCutscene();
    }

    static void skipCutscene() throws Exception {
        press(SOFT_LEFT);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !is("cutsceneActive");
            }
        }, 5000);
    }

    /** Waits for the game to go back to its menu. */
    static void waitForMenu() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return GameView.screenState == 0;
            }
        }, 5000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameView.midlet).getDisplayAccess();
    }

    /** Presses and releases a key, and waits until the game has handled both events. */
    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        serially(new Runnable() {
            public void run() {
            }
        });
        Thread.sleep(30);
    }

    /**
     * Runs r on the emulator's event thread, after the key events and paints queued before it,
     * and waits for it.
     */
    static void serially(final Runnable r) throws Exception {
        final Object[] done = new Object[1];
        Display.getDisplay(GameView.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                    done[0] = Boolean.TRUE;
                } catch (RuntimeException e) {
                    done[0] = e;
                }
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return done[0] != null;
            }
        }, 3000);
        if (done[0] instanceof RuntimeException) {
            throw (RuntimeException) done[0];
        }
    }

    /** Holds a key until the condition holds, then releases it. */
    static void hold(int keyCode, Condition until, long millis) throws Exception {
        display().keyPressed(keyCode);
        try {
            waitFor(until, millis);
        } finally {
            display().keyReleased(keyCode);
        }
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(2);
        }
    }

    /** Lets a number of frames pass. */
    static void frames(int n) throws Exception {
        Thread.sleep(n * 10L);
    }

    /**
     * Writes a save of the level, with 5 lives and no coins, as the game writes it, and has the
     * game read it as it does at its start. The menu reads the store on every frame, so this
     * runs on the event thread between frames.
     */
    static void loadSave(final int level) throws Exception {
        serially(new Runnable() {
            public void run() {
                try {
                    try {
                        RecordStore.deleteRecordStore("GAME_SAVE_STORE_NAME");
                    } catch (Exception e) {
                        // no save yet
                    }
                    RecordStore rs = RecordStore.openRecordStore("GAME_SAVE_STORE_NAME", true);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeInt(level);
                    out.writeInt(5);
                    out.writeInt(0);
                    rs.addRecord(bytes.toByteArray(), 0, bytes.size());
                    rs.closeRecordStore();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                GameView.midlet.gameView.loadProgress();
            }
        });
        frames(5);
    }

    /** The level number in the game's save record store, read between frames. */
    static int savedLevel() throws Exception {
        final int[] level = new int[1];
        serially(new Runnable() {
            public void run() {
                try {
                    RecordStore rs = RecordStore.openRecordStore("GAME_SAVE_STORE_NAME", false);
                    level[0] = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
                    rs.closeRecordStore();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return level[0];
    }

    private static Object value(String name) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : GameView.midlet.gameView);
    }

    static void set(String name, int v) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(GameView.midlet.gameView, v);
    }

    static void set(String name, Object v) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(GameView.midlet.gameView, v);
    }

    static void set(String name, int index, int v) throws Exception {
        Array.setShort(value(name), index, (short) v);
    }

    /** Puts the player's feet on the floor of the shipped levels (y 240) at x. */
    static void placePlayer(int x) throws Exception {
        set("playerX", x);
        set("playerY", 240);
    }

    static int get(String name) throws Exception {
        return ((Number) value(name)).intValue();
    }

    static int get(String name, int index) throws Exception {
        return ((Number) Array.get(value(name), index)).intValue();
    }

    static boolean is(String name) throws Exception {
        return ((Boolean) value(name)).booleanValue();
    }
}
