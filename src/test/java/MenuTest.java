/*
 * Drives the main menu and its Settings, Help and About screens by key presses in the one headless
 * emulator that Handset starts per JVM, and checks GameMenu's static state and, for the help
 * scrollbar, screen pixels. The tests run in name order and depend on each other: a and b expect
 * no save at first, c leaves the sound off for g to check, and g ends the MIDlet, so it must run
 * last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The main menu's items, in MicroEmulator's headless mode; "Новая игра" is PlayTest's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_withoutASaveTheListStartsAtNewGameAndWraps() throws Exception {
        // With no save, index 0 is not offered, so the list starts at 1. UP from there wraps to
        // the last item and DOWN from the last comes back to 1.
        Handset.startToMenu();
        assertEquals(1, GameMenu.selected);
        Handset.press(Handset.UP);
        assertEquals("Выход", Midlet.menuItems[GameMenu.selected]);
        Handset.press(Handset.DOWN);
        assertEquals("Новая игра", Midlet.menuItems[GameMenu.selected]);
    }

    @Test
    public void b_continueIsOfferedForASavedLevelAboveZeroAndResumesAGame() throws Exception {
        // A save of level 0, as a game over leaves it, offers nothing to continue.
        Handset.loadSave(0);
        // Still at index 1 after test a. UP lands on 5, so index 0 was skipped.
        Handset.press(Handset.UP);
        assertEquals(5, GameMenu.selected);
        Handset.press(Handset.DOWN);
        // Back at index 1, a save of level 2 makes index 0 reachable with one UP.
        Handset.loadSave(2);
        Handset.press(Handset.UP);
        assertEquals("Продолжить", Midlet.menuItems[GameMenu.selected]);

        // A running game is continued where it was left.
        Handset.newGame();
        // About 20 frames of walking move the player off his start, so the x compared after
        // continuing shows the game was resumed, not reloaded.
        Handset.display().keyPressed(Handset.RIGHT);
        Handset.frames(20);
        Handset.display().keyReleased(Handset.RIGHT);
        Handset.frames(5);
        int x = Handset.get("playerX");
        Handset.press(Handset.SOFT_RIGHT);
        assertEquals(0, GameView.screenState);
        // Item 0 now resumes the running game: the level stays 1, not the saved 2, and no opening
        // cutscene replays.
        Handset.choose(0);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameView.screenState == 1 && !GameView.transitioning;
            }
        }, 3000);
        assertEquals(1, GameView.levelIndex);
        assertEquals(x, Handset.get("playerX"));
        assertFalse(Handset.is("cutsceneActive"));
        Handset.press(Handset.SOFT_RIGHT);
    }

    @Test
    public void c_settingsToggleTheSound() throws Exception {
        // Sound starts on. The left soft key, SELECT and code 53 (MIDP's key 5) each flip it, so
        // three presses leave it off.
        Handset.choose(2);
        assertEquals(GameMenu.SETTINGS, GameMenu.screen);
        assertTrue(SoundPlayer.isSoundEnabled());
        Handset.press(Handset.SOFT_LEFT);
        assertFalse(SoundPlayer.isSoundEnabled());
        Handset.press(Handset.SELECT);
        assertTrue(SoundPlayer.isSoundEnabled());
        Handset.press(53);
        assertFalse(SoundPlayer.isSoundEnabled());
        Handset.press(Handset.SOFT_RIGHT);
        assertEquals(GameMenu.MAIN, GameMenu.screen);
    }

    @Test
    public void d_helpPagesStopAtBothEndsAndMoveTheThumb() throws Exception {
        Handset.choose(3);
        assertEquals(GameMenu.HELP, GameMenu.screen);
        assertEquals(0, GameMenu.pageIndex);
        Handset.press(Handset.UP);
        assertEquals(0, GameMenu.pageIndex);
        assertTrue(thumbAt(50) && !thumbAt(150));
        // 20 help lines: the second page is the last.
        Handset.press(Handset.DOWN);
        // The second DOWN finds no third page and leaves pageIndex at 1.
        Handset.press(Handset.DOWN);
        assertEquals(1, GameMenu.pageIndex);
        assertTrue(!thumbAt(50) && thumbAt(150));
        Handset.press(Handset.UP);
        assertEquals(0, GameMenu.pageIndex);
        Handset.press(Handset.SOFT_RIGHT);
        assertEquals(GameMenu.MAIN, GameMenu.screen);
    }

    @Test
    public void e_aboutShowsTheCredits() throws Exception {
        Handset.choose(4);
        assertEquals(GameMenu.CREDITS, GameMenu.screen);
        Handset.press(Handset.SOFT_RIGHT);
        assertEquals(GameMenu.MAIN, GameMenu.screen);
    }

    @Test
    public void f_hidingThePlayingScreenStopsSoundsAndShowingItGoesToTheMenu() throws Exception {
        // A current Form hides the game canvas, as a call would. Within 10 frames no sound is
        // current, and showing the canvas again lands on the main menu, not in play.
        Handset.newGame();
        Display display = Display.getDisplay(GameView.midlet);
        display.setCurrent(new Form("call"));
        Handset.frames(10);
        assertNull(SoundPlayer.current);
        display.setCurrent(GameView.midlet.gameView);
        Handset.waitForMenu();
        assertEquals(GameMenu.MAIN, GameMenu.screen);
    }

    @Test
    public void g_exitKeepsTheSoundSettingAndEndsTheMidlet() throws Exception {
        assertFalse(SoundPlayer.isSoundEnabled());
        Handset.select(5);
        // The MIDlet ends on this key, so no later event is handled.
        Handset.display().keyPressed(Handset.SELECT);
        // A null context from MIDletBridge is the sign that the MIDlet was destroyed.
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(GameView.midlet) == null;
            }
        }, 3000);
        RecordStore rs = RecordStore.openRecordStore("SET_STORE_NAME", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertFalse(in.readBoolean());
        // The next start reads it back.
        SoundPlayer.setSoundEnabled(true);
        // loadSettings is private and static, so it is invoked reflectively with a null target. It
        // must turn the flag just forced on back off.
        Method load = GameView.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(null);
        assertFalse(SoundPlayer.isSoundEnabled());
    }

    /**
     * Waits 5 frames for a repaint, then reads one pixel at x 168 and the given y and masks off
     * alpha before comparing.
     */
    private static boolean thumbAt(int y) throws Exception {
        Handset.frames(5);
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 168, y, 1, 1);
        return (pixel[0] & 0xffffff) == 0xeeaa44;
    }
}
