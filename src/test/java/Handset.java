import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless mode and presses
 * the handset's keys through the emulator's display, as the device does.
 */
final class Handset {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21,
            SOFT_RIGHT = -22;

    interface Condition {
        boolean holds();
    }

    private static boolean started;

    private Handset() {
    }

    static synchronized Midlet start() throws InterruptedException {
        // GameView's static fonts need the emulator's device, so nothing touches it before this.
        if (!started) {
            started = true;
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
    static Midlet startToMenu() throws InterruptedException {
        Midlet midlet = start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameMenu.screen == GameMenu.MAIN;
            }
        }, 10000);
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameView.midlet).getDisplayAccess();
    }

    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(50);
    }

    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
