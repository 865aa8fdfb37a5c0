/*
 * Plays level 1 by key presses and by reflective reads and writes of GameView fields, one
 * behaviour per test, in name order. Each test after the first calls Handset.newGame, which starts
 * level 1 from the menu or from play and skips its cutscene. Fixtures are reached by moving the
 * player with placePlayer and then polling fields on each condition check. In these tests -100 in
 * an x or timer field means no shot, spark, pickup or phrase. Some tests also overwrite level data
 * through Handset.set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play in level 1 of the shipped data: each test starts a new game from the menu and skips the
 * opening cutscene. Level 1, left to right: a step (x 64-95), pickups (coins 112, shield 140,
 * lives 168, speed 196), a plateau with slopes (224-335), a spark emitter (360), a press (540),
 * a lamp (620), a laser (690-740), a beam (820), a cat (900-980), a guard (1060-1140), a switch
 * (1200) with its lock (1280) and the exit (1472).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Cells that the anonymous Condition classes can write, which a local can't be. Tests keep a
     * minimum, maximum, count or previous value here between polls, and reset it before use.
     */
    private static final int[] seen = new int[4];

    @Test
    public void a_newGameOpensLevel1WithItsCutsceneThatAKeySkips() throws Exception {
        // Uses choose rather than newGame so that the cutscene is still running. phraseTimer
        // leaving -100 shows that the first phrase is up.
        Handset.choose(1);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return GameView.levelIndex == 1 && Handset.get("phraseTimer") != -100;
            }
        }, 5000);
        assertTrue(Handset.is("cutsceneActive"));
        // The first phrase of cutscene 0 shows script lines 0 and 1.
        assertEquals(0, Handset.get("phraseLine"));
        assertNotNull(Midlet.scripts[1]);
        // After one DOWN press the cutscene tick is at 280 or more. The cutscene then ends, and
        // screenState 1 is play.
        Handset.press(Handset.DOWN);
        assertTrue(Handset.get("cutsceneTick") >= 280);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return !Handset.is("cutsceneActive");
            }
        }, 3000);
        assertEquals(1, GameView.screenState);
    }

    @Test
    public void b_walkJumpFallAndSlopesScrollTheView() throws Exception {
        Handset.newGame();
        assertEquals(0, Handset.get("mapX"));
        // The step is solid: walking right stops short of it.
        Handset.display().keyPressed(Handset.RIGHT);
        Handset.frames(30);
        Handset.display().keyReleased(Handset.RIGHT);
        int x = Handset.get("playerX");
        assertTrue("stopped at " + x, x > 40 && x < 64 - 9);
        // Key 3 jumps right over it, and the player falls back to the floor.
        seen[0] = 240;
        // seen[0] keeps the smallest y, and y grows downward, so it is the top of the jump. The
        // hold ends past the step's right edge at 95 once bodyState reads 4.
        Handset.hold(Handset.KEY_3, new Handset.Condition() {
            public boolean holds() throws Exception {
                seen[0] = Math.min(seen[0], Handset.get("playerY"));
                return Handset.get("playerX") > 96 && Handset.get("bodyState") == 4;
            }
        }, 3000);
        assertTrue(seen[0] <= 240 - 16);
        assertEquals(240, Handset.get("playerY"));
        // Up the plateau, then down its right slope.
        Handset.hold(Handset.RIGHT, new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("playerX") >= 220;
            }
        }, 3000);
        // The plateau top is y 224, 16 above the floor.
        Handset.hold(Handset.KEY_3, new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("playerY") == 224 && Handset.get("bodyState") == 4;
            }
        }, 3000);
        seen[1] = 0;
        // Counts the polls that find onSlope set while walking past 350, beyond the plateau's end
        // at 335. Ending below 224 shows that the slope carried him down.
        Handset.hold(Handset.RIGHT, new Handset.Condition() {
            public boolean holds() throws Exception {
                if (Handset.is("onSlope")) {
                    seen[1]++;
                }
                return Handset.get("playerX") > 350;
            }
        }, 3000);
        assertTrue("the slope holds the player", seen[1] > 0);
        assertTrue(Handset.get("playerY") > 224);
        assertTrue("the view follows", Handset.get("mapX") > 10);
    }

    @Test
    public void c_shotsFlyStopAtWallsAndCoinsPowerThem() throws Exception {
        Handset.newGame();
        // Past 110 the player is beside the coins at 112 but hasn't taken them, as shotPower 0
        // shows. The LEFT tap faces him toward the wall.
        Handset.hold(Handset.KEY_3, new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("playerX") > 110 && Handset.get("bodyState") == 4;
            }
        }, 3000);
        Handset.press(Handset.LEFT);
        int x = Handset.get("playerX");
        Handset.press(Handset.SELECT);
        seen[0] = x;
        seen[1] = 0;
        // seen[0] keeps the shot's last x and seen[1] counts the polls that saw it. Requiring
        // seen[1] > 0 stops the wait from ending before slot 0's shot appears.
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                int shot = Handset.get("shotX", 0);
                if (shot != -100) {
                    seen[0] = shot;
                    seen[1]++;
                }
                return shot == -100 && seen[1] > 0;
            }
        }, 3000);
        // It flew left over the step and stopped at the wall (column 0, x < 16).
        assertTrue("last seen at " + seen[0], seen[0] >= 0 && seen[0] < 40);
        assertEquals(0, Handset.get("shotPower", 0));

        // Five coins, then a powered shot spends one.
        Handset.placePlayer(120);
        Handset.press(Handset.DOWN);
        assertEquals(5, Handset.get("coins"));
        Handset.frames(10);
        Handset.press(Handset.SELECT);
        assertEquals(4, Handset.get("coins"));
        assertEquals(1, Handset.get("shotPower", 0));
    }

    @Test
    public void d_walkersHurtGuardsDieToShotsAndCatsDoNot() throws Exception {
        Handset.newGame();
        // Each poll fires again until walker 1's health is gone. Walker 0, the cat, keeps all 4.
        catWalksBesideThePlayer();
        // Shots pass the cat and hit the guard: 4 health, one per plain shot.
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                Handset.press(Handset.SELECT);
                return Handset.get("walkerHealth", 1) <= 0;
            }
        }, 10000);
        assertEquals(4, Handset.get("walkerHealth", 0));
        // Touching the cat takes a life.
        int lives = Handset.get("lives");
        // The hold ends when contact is flagged or a life is lost. 5 frames later exactly one life
        // has gone.
        Handset.hold(Handset.RIGHT, new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("walkerContact", 0) == 1 || Handset.get("lives") < 5;
            }
        }, 5000);
        Handset.frames(5);
        assertEquals(lives - 1, Handset.get("lives"));
    }

    @Test
    public void e_sparksPressesLasersAndBeamsHurtOrPush() throws Exception {
        Handset.newGame();
        // Sparks fall from the emitter and hurt where they land.
        Handset.placePlayer(470);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("lives") == 4;
            }
        }, 5000);
        // The press pushes a player walking into it back by 10.
        Handset.placePlayer(515);
        // After the rope offset drops under 20, seen[0] holds the previous x, so the hold ends on
        // the first poll where x fell.
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("ropeOffsets", 0) < 20;
            }
        }, 5000);
        seen[0] = 0;
        Handset.hold(Handset.RIGHT, new Handset.Condition() {
            public boolean holds() throws Exception {
                int x = Handset.get("playerX");
                boolean pushed = x < seen[0];
                seen[0] = x;
                return pushed;
            }
        }, 5000);
        // The laser hurts while lit, once the 30 ticks of immunity after a hit are over.
        recover();
        Handset.placePlayer(715);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("lives") < 4;
            }
        }, 3000);
        assertEquals(1, Handset.get("laserOn", 0));
        // The beam pushes back and hurts while lit.
        recover();
        final int lives = Handset.get("lives");
        Handset.placePlayer(800);
        // Waits for beam 0's timer to be between 31 and 39 before walking into the beam. An x
        // under 820 after the lost life shows that he didn't get through.
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("beamTimer", 0) > 30 && Handset.get("beamTimer", 0) < 40;
            }
        }, 5000);
        Handset.hold(Handset.RIGHT, new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("lives") < lives;
            }
        }, 5000);
        assertTrue(Handset.get("playerX") < 820);
    }

    /** Puts the player before the cat (900-980) and waits for the cat to take a step. */
    private static void catWalksBesideThePlayer() throws Exception {
        Handset.placePlayer(850);
        // The cat's x is read once into a final local. Any change shows that the walkers are
        // moving.
        final int cat = Handset.get("walkerX", 0);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("walkerX", 0) != cat;
            }
        }, 3000);
    }

    private static void recover() throws Exception {
        // A hitTimer of 30 or more means the immunity after the last hit is over.
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("hitTimer") >= 30;
            }
        }, 3000);
    }

    @Test
    public void f_switchOpensItsLockWithACameraPan() throws Exception {
        Handset.newGame();
        // Past 1260 and then 20 more frames of walking, the player is still short of the lock at
        // 1280.
        Handset.placePlayer(1240);
        Handset.hold(Handset.RIGHT, new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("playerX") > 1260;
            }
        }, 3000);
        Handset.display().keyPressed(Handset.RIGHT);
        Handset.frames(20);
        Handset.display().keyReleased(Handset.RIGHT);
        assertTrue("the lock blocks", Handset.get("playerX") < 1280);
        // On the switch, 30 frames let the camera settle before mapX is read. seen[0] then keeps
        // the largest mapX until lockPan reaches -1.
        Handset.placePlayer(1208);
        Handset.frames(30);
        final int mapX = Handset.get("mapX");
        Handset.press(Handset.DOWN);
        assertEquals(0, Handset.get("lockPan"));
        seen[0] = mapX;
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                seen[0] = Math.max(seen[0], Handset.get("mapX"));
                return Handset.get("lockPan") == -1;
            }
        }, 5000);
        assertTrue("the camera panned to the lock", seen[0] > mapX);
        assertEquals(2, Handset.get("switchState", 0));
        assertEquals(0, Handset.get("lockHeight", 0));
        // Switch 0 is in state 2 and lock 0 has height 0, so walking past 1300 shows that the way
        // is open.
        Handset.hold(Handset.RIGHT, new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("playerX") > 1300;
            }
        }, 3000);
    }

    @Test
    public void g_pickupsGiveCoinsShieldLivesAndSpeed() throws Exception {
        Handset.newGame();
        // Each pickup is taken with DOWN from 8 to its right: shield 140 from 148, lives 168 from
        // 176, speed 196 from 204.
        Handset.placePlayer(148);
        Handset.press(Handset.DOWN);
        assertTrue(Handset.get("shieldTimer") > 80);
        // At full lives the life pickup stays.
        Handset.placePlayer(176);
        Handset.press(Handset.DOWN);
        assertEquals(168, Handset.get("pickupX", 2));
        Handset.set("lives", 4);
        Handset.press(Handset.DOWN);
        assertEquals(-100, Handset.get("pickupX", 2));
        assertEquals(5, Handset.get("lives"));
        Handset.placePlayer(204);
        Handset.press(Handset.DOWN);
        assertTrue(Handset.get("boostTimer") > 200);
        // The speed pickup raises scrollStep one above baseScrollStep while its timer runs.
        assertEquals(GameView.baseScrollStep + 1, GameView.scrollStep);
    }

    @Test
    public void h_hintBubblesShowPhrasesOfTheStage() throws Exception {
        Handset.newGame();
        // Walking into the lock prompts the lock's phrases, 24 to 31 of stage 0.
        Handset.placePlayer(1250);
        // Walking into the lock raises a phrase of two lines that starts at an even line, so 24,
        // 26, 28 or 30, with line + 1 present.
        Handset.hold(Handset.RIGHT, new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("phraseTimer") != -100;
            }
        }, 5000);
        int line = Handset.get("phraseLine");
        assertTrue("line " + line, line >= 24 && line <= 30 && line % 2 == 0);
        assertNotNull(Midlet.phrases[GameView.stageGroup][line + 1]);
    }

    @Test
    public void i_losingTheLastLifeEndsTheGameAtTheMenu() throws Exception {
        Handset.newGame();
        // With one life, the cat's range is fatal. After that, level 0 is saved, Continue is not
        // offered and New Game is selected.
        Handset.set("lives", 1);
        Handset.placePlayer(940);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.is("dead");
            }
        }, 5000);
        assertEquals(0, Handset.get("lives"));
        Handset.waitForMenu();
        assertEquals(0, GameView.levelIndex);
        assertEquals(0, Handset.savedLevel());
        assertEquals("Новая игра", Midlet.menuItems[GameMenu.selected]);
    }

    @Test
    public void j_rightSoftKeyLeavesPlayForTheMenu() throws Exception {
        Handset.newGame();
        // newGame has saved level 1. The right soft key goes straight to the menu, with no
        // transition running.
        assertEquals(1, Handset.savedLevel());
        Handset.press(Handset.SOFT_RIGHT);
        assertEquals(0, GameView.screenState);
        assertEquals(GameMenu.MAIN, GameMenu.screen);
        assertFalse(GameView.transitioning);
    }

    @Test
    public void k_sparksReleasedLeftStopAtTheWallTheyMeet() throws Exception {
        Handset.newGame();
        Handset.placePlayer(400);
        // The emitter, moved in front of the left wall (x < 16), releases its sparks leftward.
        Handset.set("emitterX", 0, 52);
        Handset.set("emitterY", 0, 150);
        Handset.set("emitterDir", 0, 0);
        // For one second, seen[0] keeps the smallest x of any live leftward spark. Its start of 52
        // means the minimum can't exceed it. At 6 a tick a spark goes 46, 40, 34, 28, 22, 16, and
        // the next step, 10, would be in the wall.
        final long end = System.currentTimeMillis() + 1000;
        seen[0] = 52;
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                for (int i = 0; i < 30; i++) {
                    if (Handset.get("sparkX", i) != -100 && Handset.get("sparkDir", i) == 0) {
                        seen[0] = Math.min(seen[0], Handset.get("sparkX", i));
                    }
                }
                return System.currentTimeMillis() > end;
            }
        }, 3000);
        // 6 left a tick from 52: the last place before the wall is 16.
        assertEquals(16, seen[0]);
    }

    @Test
    public void l_aLevelWithoutEmittersGoesOnWithItsSwitch() throws Exception {
        Handset.newGame();
        // The four arrays are emptied on the event thread between frames, so no frame sees only
        // some of them empty. The cat still moving shows that frames go on.
        Handset.serially(new Runnable() {
            public void run() {
                try {
                    for (String name : new String[] {"emitterX", "emitterY", "emitterDir", "emitterTimer"}) {
                        Handset.set(name, new short[0]);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        catWalksBesideThePlayer();
    }

    @Test
    public void m_hidingTheScreenWhileTheCameraPansBackFromAnOpenLock() throws Exception {
        Handset.newGame();
        Handset.placePlayer(1208);
        Handset.press(Handset.DOWN);
        // Far from the lock, so that the pan back lasts about a second.
        Handset.placePlayer(100);
        // lockPan -2 is the pan back. Hiding the canvas during it and showing it again returns to
        // the menu.
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("lockPan") == -2;
            }
        }, 5000);
        Display display = Display.getDisplay(GameView.midlet);
        display.setCurrent(new Form("call"));
        Handset.frames(10);
        display.setCurrent(GameView.midlet.gameView);
        Handset.waitForMenu();
        // Even so, the pan settles at -1 and switch 0 stays at 2. Continue then resumes play, and
        // walking past 130 shows that the player moves freely.
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("lockPan") == -1;
            }
        }, 3000);
        assertEquals(2, Handset.get("switchState", 0));
        Handset.choose(0);
        Handset.hold(Handset.RIGHT, new Handset.Condition() {
            public boolean holds() throws Exception {
                return Handset.get("playerX") > 130;
            }
        }, 3000);
    }
}
