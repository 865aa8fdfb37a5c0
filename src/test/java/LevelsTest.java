import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Levels 2 to 12 of the shipped data in order, from a saved game: exit tiles, trigger squares
 * with their cutscenes, the boss and the ending.
 */
public class LevelsTest {

    private static final int[] seen = new int[1];

    @Test
    public void levelsTwoToTwelveEndAtTheMenu() throws Exception {
        Handset.startToMenu();
        // A save of level 2, read back minus one, as the game reads it at its start.
        Handset.loadSave(2);
        assertEquals(1, GameView.levelIndex);
        Handset.choose(0);

        for (int level = 2; level <= 11; level++) {
            enter(level);
            if (level == 3) {
                flyerFallsToTheFloor();
            }
            // Levels 2, 6 and 10 end on a trigger square and its cutscene, the others on the exit.
            final int next = level + 1;
            Handset.hold(Handset.RIGHT, new Handset.Condition() {
                public boolean holds() throws Exception {
                    return GameView.levelIndex == next || Handset.is("cutsceneActive");
                }
            }, 5000);
            assertEquals(level == 2 || level == 6 || level == 10, GameView.levelIndex == level);
            if (GameView.levelIndex == level) {
                assertEquals(level / 2, Handset.get("cutsceneIndex"));
                Handset.waitFor(new Handset.Condition() {
                    public boolean holds() throws Exception {
                        return Handset.get("cutsceneTick") > 21;
                    }
                }, 3000);
                Handset.skipCutscene();
            }
        }
        enter(12);
        // The boss, the last walker, takes 20 plain shots; its death plays cutscene 6.
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                Handset.press(Handset.SELECT);
                return Handset.is("cutsceneActive");
            }
        }, 20000);
        assertEquals(6, Handset.get("cutsceneIndex"));
        assertTrue(Handset.get("walkerHealth", 0) <= 0);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("cutsceneTick") > 21;
            }
        }, 3000);
        Handset.press(Handset.SOFT_LEFT);
        Handset.waitForMenu();
        assertEquals(0, GameView.levelIndex);
        assertEquals(0, Handset.savedLevel());
    }

    /** Waits for the level to load, checks its save and skips an opening cutscene. */
    private static void enter(final int level) throws Exception {
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameView.levelIndex == level && !GameView.transitioning;
            }
        }, 5000);
        assertEquals(level, Handset.savedLevel());
        if (Handset.is("cutsceneActive")) {
            Handset.waitFor(new Handset.Condition() {
                public boolean holds() throws Exception {
                    return Handset.get("cutsceneTick") > 21;
                }
            }, 3000);
            Handset.skipCutscene();
        }
    }

    /**
     * Level 3's sixth flyer, shot down, falls until the floor (y 240) stops it. Its fall is tested
     * with the height of its own frame, not of frame 5.
     */
    private static void flyerFallsToTheFloor() throws Exception {
        Handset.press(Handset.LEFT);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                Handset.press(Handset.SELECT);
                return Handset.get("flyerHealth", 5) <= 0;
            }
        }, 10000);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("flyerFrame", 5) == 5;
            }
        }, 5000);
        Handset.frames(10);
        int y = Handset.get("flyerY", 5);
        assertTrue("the flyer rests at " + y, y > 224 && y < 240);
    }
}
