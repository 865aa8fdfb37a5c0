/*
 * Starts the midlet through Handset and checks that its game view is on the display, its text
 * tables loaded, and the splash screen is shown, then moves on to the menu and checks that the
 * new-game entry is selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletLoadsItsTablesAndReachesTheMainMenu() throws Exception {
        Midlet midlet = Handset.start();
        assertSame(midlet.gameView, Display.getDisplay(midlet).getCurrent());
        // Help in pages of 12, cutscene lines up to 183, phrases in 4 rows of 72.
        assertTrue(Midlet.texts.length > 12);
        assertTrue(Midlet.scripts.length >= 184);
        // Row 3, index 71 is the last slot of the fourth row, so a non-null value there means that
        // row loaded completely.
        assertTrue(Midlet.phrases.length >= 4 && Midlet.phrases[3][71] != null);
        assertEquals(GameMenu.SPLASH, GameMenu.screen);

        Handset.startToMenu();
        assertEquals("Новая игра", Midlet.menuItems[GameMenu.selected]);
    }
}
