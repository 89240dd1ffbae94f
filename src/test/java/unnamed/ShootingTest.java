/*
 * Takes a game from the closing scenes into the weapon menu and through the shooting round on
 * GameCanvas. It gets there by playing the last course from a save, by Phone.graduate with a
 * chosen total, or by building a round with aimed and calling fire directly. The total in
 * scores[0] gates the weapons: 17 refuses the pistol, 18 allows it, and 23 gives the grenade.
 * Tests read the round's private fields through reflection, place the crosshair and target by
 * setting them, and tell splashes apart by the width of splatImage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.act;
import static unnamed.Phone.get;
import static unnamed.Phone.set;
import static unnamed.Phone.skipTo;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import killdekan.KillDekanMidlet;

/** Graduation, the shooting round, its win and loss, and broken data. */
public class ShootingTest {

    @Test
    public void graduationAfterCourseFiveGatesWeaponsByTotal() throws Exception {
        // Saved at level 5 with 15 points, three right answers in course 5 raise the total to 18.
        MainMenuCanvas menu = Phone.startWithSave("Тест", 5, 0, new int[] {15, 3, 3, 3, 3, 0});
        QuizCanvas quiz = (QuizCanvas) get(menu, "quizCanvas");
        act(menu, Canvas.FIRE);
        act(menu, Canvas.FIRE);
        Phone.current(QuizCanvas.class);
        Phone.playCourse(quiz, 3);
        skipTo(quiz, "finalMenuActive");
        assertEquals(18, quiz.scores[0]);
        Phone.chooseWeapon(quiz, 3);
        // The 2.5 second wait gives a refused choice time to pass. The same canvas still shows its
        // weapon menu afterwards.
        Thread.sleep(2500);
        assertTrue(quiz.finalMenuActive);
        assertSame(quiz, Phone.shown());
        // UP from weapon 3 selects weapon 2, which 18 points allow, and its round has weaponType
        // 2.
        act(quiz, Canvas.UP);
        act(quiz, Canvas.FIRE);
        GameCanvas game = Phone.current(GameCanvas.class);
        assertEquals((byte) 2, get(game, "weaponType"));
    }

    @Test
    public void weaponMenuRefusesPistolBelow18AndGivesGrenadeFrom23() throws Exception {
        QuizCanvas quiz = Phone.graduate(17);
        Phone.chooseWeapon(quiz, 2);
        // A refused pistol leaves the weapon menu open.
        Thread.sleep(2500);
        assertTrue(quiz.finalMenuActive);
        quiz = Phone.graduate(23);
        Phone.chooseWeapon(quiz, 3);
        assertEquals((byte) 3, get(Phone.current(GameCanvas.class), "weaponType"));
    }

    @Test
    public void shootingRoundMovesCrosshairAndPlaysSplashes() throws Exception {
        GameCanvas game = round(Phone.graduate(0), 1);
        // Weapon 1 gives 30 shots and needs 10 hits.
        assertEquals((byte) 30, get(game, "maxShots"));
        assertEquals((byte) 10, get(game, "targetHits"));
        act(game, Canvas.RIGHT);
        // RIGHT sets a horizontal step of 5 rather than moving the crosshair once. DOWN likewise
        // keeps it moving until it reaches y 113.
        assertEquals((byte) 5, get(game, "crosshairDx"));
        assertTrue((Integer) get(game, "crosshairX") > 0);
        act(game, Canvas.DOWN);
        Phone.until("the bottom", () -> (Integer) get(game, "crosshairY") == 113);
        // From the bottom no shot hits, and a miss plays the small splash.
        act(game, Canvas.FIRE);
        assertEquals((byte) 1, get(game, "shotsUsed"));
        assertEquals((byte) 0, get(game, "hits"));
        assertEquals(168, ((Image) get(game, "splatImage")).getWidth());
        for (int shot = 0; shot < 5 && (Byte) get(game, "hits") == 0; shot++) {
            // Each try waits for the cooldown to end and for the target to be above y 70. It then
            // puts the crosshair 15 right of and 2 below the target position, the offset that the
            // direct fire test hits with.
            Phone.until("the aim", () -> !(Boolean) get(game, "fireCooldown")
                    && (Integer) get(game, "targetY") < 70);
            set(game, "crosshairX", (Integer) get(game, "targetX") + 15);
            set(game, "crosshairY", (Integer) get(game, "targetY") + 2);
            act(game, Canvas.FIRE);
        }
        assertEquals((byte) 1, get(game, "hits"));
        // A hit switches the splash to the 432-pixel-wide image once the game thread plays it.
        Phone.until("the splash", () -> ((Image) get(game, "splatImage")).getWidth() == 432);
    }

    @Test
    public void grenadeWinShowsDiplomaThenFreshMenu() throws Exception {
        GameCanvas game = round(Phone.graduate(25), 3);
        // A single grenade shot wins the round.
        act(game, Canvas.FIRE);
        // The result keeps End_Down along the bottom.
        Phone.until("the result", () -> !(Boolean) get(game, "playing"));
        assertEquals(0x5A4A3A, Phone.pixel(game, 64, 125));
        // The diploma is drawn after the result, with the splash changed to the 300-pixel image.
        // Its key works only once menuOpen is set.
        Phone.until("the diploma", () -> Phone.pixel(game, 10, 150) == 0xF0E8C8);
        assertEquals(300, ((Image) get(game, "splatImage")).getWidth());
        Phone.until("the diploma's key", () -> (Boolean) get(game, "menuOpen"));
        Phone.press(game, Phone.RIGHT_SOFT);
        MainMenuCanvas menu = Phone.current(MainMenuCanvas.class);
        // Leaving the diploma opens a main menu that is not in resume mode.
        assertFalse(menu.resumeMode);
    }

    @Test
    public void lossReturnsToScoresAndWeaponMenu() throws Exception {
        QuizCanvas quiz = Phone.graduate(18);
        GameCanvas game = round(quiz, 2);
        act(game, Canvas.DOWN);
        // From the bottom no shot hits.
        Phone.until("the bottom", () -> (Integer) get(game, "crosshairY") == 113);
        // After sixteen missed pistol shots from the bottom, the round is lost. The quiz canvas
        // returns with its weapon menu and the total unchanged.
        for (int shot = 0; shot < 16; shot++) {
            Phone.until("the shot", () -> !(Boolean) get(game, "fireCooldown"));
            act(game, Canvas.FIRE);
        }
        assertSame(quiz, Phone.current(QuizCanvas.class));
        skipTo(quiz, "finalMenuActive");
        assertEquals(18, quiz.scores[0]);
    }

    /** Chooses the weapon and returns the round once it runs. */
    private static GameCanvas round(QuizCanvas quiz, int weapon) throws Exception {
        Phone.chooseWeapon(quiz, weapon);
        GameCanvas game = Phone.current(GameCanvas.class);
        Phone.until("the round", () -> (Boolean) get(game, "playing"));
        return game;
    }

    @Test
    public void fireHitsOnlyTheTargetAboveTheLineAndGrenadeAlways() throws Exception {
        Phone.boot();
        QuizCanvas quiz = new QuizCanvas(Phone.display(), (KillDekanMidlet) Phone.midlet());
        // With the target at 40,50, a crosshair at 55,52 hits and sets hitFlash. Moved down to y
        // 78, or left to x 0, it misses. A grenade hits even from 0,100.
        GameCanvas game = aimed(quiz, 1, 40 + 15, 50 + 2);
        game.fire();
        assertEquals((byte) 1, get(game, "hits"));
        assertTrue((Boolean) get(game, "hitFlash"));
        game = aimed(quiz, 1, 40 + 15, 78);
        game.fire();
        assertEquals((byte) 0, get(game, "hits"));
        game = aimed(quiz, 1, 0, 50 + 2);
        game.fire();
        assertEquals((byte) 0, get(game, "hits"));
        game = aimed(quiz, 3, 0, 100);
        game.fire();
        assertEquals((byte) 1, get(game, "hits"));
    }

    @Test
    public void shotsVibrateOnlyWithVibrationOn() throws Exception {
        Phone.boot();
        QuizCanvas quiz = new QuizCanvas(Phone.display(), (KillDekanMidlet) Phone.midlet());
        // The second argument of setSoundOptions turns vibration on. The counting device adds one
        // for each vibrate call.
        quiz.renderer.setSoundOptions(true, false);
        int before = Phone.CountingDevice.vibrations;
        aimed(quiz, 1, 0, 0).fire();
        assertEquals(before, Phone.CountingDevice.vibrations);
        quiz.renderer.setSoundOptions(true, true);
        aimed(quiz, 1, 0, 0).fire();
        assertEquals(before + 1, Phone.CountingDevice.vibrations);
    }

    /** A round set up as showFinalResults does, not started, with the target at 40,50. */
    private static GameCanvas aimed(QuizCanvas quiz, int weapon, int x, int y) throws Exception {
        // setup prepares the round without starting its thread, so fire can be called directly and
        // the fields stay where the test put them.
        GameCanvas game = new GameCanvas();
        game.setup(quiz, Phone.display(), (byte) weapon, "Тест", (KillDekanMidlet) Phone.midlet());
        set(game, "targetX", 40);
        set(game, "targetY", 50);
        set(game, "crosshairX", x);
        set(game, "crosshairY", y);
        return game;
    }

    @Test
    public void missingImageAlerts() throws Exception {
        MainMenuCanvas menu = Phone.boot();
        // A missing resource yields a 1-pixel-wide image and an alert naming the path, and no
        // exception reaches the caller.
        Image image = ((GameUi) get(menu, "renderer")).loadImage("/Nope.png");
        assertEquals(1, image.getWidth());
        assertEquals("Sorry, /Nope.png is not found or incorrect format!",
                Phone.current(Alert.class).getString());
    }
}
