/*
 * Drives the main menu canvas through Phone, which boots the MIDlet headless, presses keys and
 * paints the canvas into a 128 by 160 image so single pixels can be read. Each test starts from a
 * fresh boot and finds the selected button by scanning a row for the PRESSED colour. Private
 * state, such as the help text or the current help page, is read and written through reflection.
 * The help tests rely on a page showing 13 lines at a time, and the settings test relies on one
 * switch reaching both the menu renderer and the game renderer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.act;
import static unnamed.Phone.get;
import static unnamed.Phone.pixel;
import static unnamed.Phone.press;
import static unnamed.Phone.rowHas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The start, the options, the help pages and the exit. */
public class MenuTest {
    /** The arrow colour of the help page. */
    private static final int ARROW = 0x2B2881;

    @Test
    public void startShowsLogoThenMenuWhoseSelectionWraps() throws Exception {
        MainMenuCanvas menu = Phone.boot();
        // The half-second wait lets the first screen paint before the pixel is read; only
        // afterwards does Phone.menu wait for a selected button on row 22.
        Thread.sleep(500);
        assertEquals(0x303080, pixel(menu, 64, 80));
        Phone.menu(menu);
        assertTrue(rowHas(menu, 22, Phone.PRESSED));
        // UP from the first button, on row 22, wraps to the last one, on row 62. DOWN from there
        // wraps back, and a second DOWN reaches row 42.
        act(menu, Canvas.UP);
        assertTrue(rowHas(menu, 62, Phone.PRESSED));
        assertFalse(rowHas(menu, 22, Phone.PRESSED));
        act(menu, Canvas.DOWN);
        assertTrue(rowHas(menu, 22, Phone.PRESSED));
        act(menu, Canvas.DOWN);
        assertTrue(rowHas(menu, 42, Phone.PRESSED));
    }

    @Test
    public void settingsToggleSoundAndVibrationForBothRenderers() throws Exception {
        MainMenuCanvas menu = Phone.start();
        QuizCanvas quiz = (QuizCanvas) get(menu, "quizCanvas");
        // These three FIREs lead to the sound switch and turn it off, and both renderers see the
        // change.
        act(menu, Canvas.DOWN);
        act(menu, Canvas.FIRE);
        act(menu, Canvas.FIRE);
        act(menu, Canvas.FIRE);
        assertFalse(quiz.renderer.soundEnabled);
        assertFalse(((GameUi) get(menu, "renderer")).soundEnabled);
        act(menu, Canvas.DOWN);
        act(menu, Canvas.FIRE);
        assertFalse(quiz.renderer.effectsEnabled);
        assertFalse(((GameUi) get(menu, "renderer")).effectsEnabled);
        // Another track releases the one playing.
        GameUi renderer = (GameUi) get(menu, "renderer");
        // The player field is read before playSound, so the closed state can be checked on the
        // very object that was playing.
        Player music = (Player) get(renderer, "player");
        renderer.playSound("/Kurs.mid", 1, -1);
        assertEquals(Player.CLOSED, music.getState());
        // A menu opened later shows the settings chosen.
        MainMenuCanvas reopened = new MainMenuCanvas(Phone.display(), true, menu.midlet, quiz);
        assertEquals(Boolean.FALSE, get(reopened, "soundOn"));
        assertEquals(Boolean.FALSE, get(reopened, "vibrationOn"));
        act(menu, Canvas.DOWN);
        act(menu, Canvas.FIRE);
        // Back in the settings menu, whose buttons are narrower than the sound options'.
        assertTrue(rowHas(menu, 22, Phone.PRESSED));
        assertEquals(0x4A6FA5, pixel(menu, 25, 22));
    }

    @Test
    public void helpSectionsScrollAndGoBack() throws Exception {
        MainMenuCanvas menu = Phone.start();
        act(menu, Canvas.DOWN);
        act(menu, Canvas.FIRE);
        act(menu, Canvas.DOWN);
        act(menu, Canvas.FIRE);
        act(menu, Canvas.FIRE);
        WrappedText page = (WrappedText) get(menu, "textPage");
        // At least 13 lines means the page overflows. The arrow at y 156 shows, and the one at y
        // 149 shows only once the page has scrolled.
        assertTrue(page.lineCount >= 13);
        assertEquals(ARROW, pixel(menu, 63, 156));
        assertFalse(pixel(menu, 63, 149) == ARROW);
        act(menu, Canvas.DOWN);
        assertEquals(1, menu.scrollOffset);
        assertEquals(ARROW, pixel(menu, 63, 149));
        for (int i = 1; i < page.lineCount; i++) {
            act(menu, Canvas.DOWN);
        }
        // After lineCount presses the offset stops at lineCount - 13, the last offset that still
        // fills 13 rows; for example, 20 lines stop at 7. The arrow at y 156 is then gone.
        assertEquals(page.lineCount - 13, menu.scrollOffset);
        assertFalse(pixel(menu, 63, 156) == ARROW);
        // The left soft key leaves the page for the help menu and resets scrollOffset to 0.
        press(menu, Phone.LEFT_SOFT);
        assertEquals(0, menu.scrollOffset);
        act(menu, Canvas.DOWN);
        act(menu, Canvas.FIRE);
        page = (WrappedText) get(menu, "textPage");
        assertTrue(page.lineCount >= 13);
        assertTrue(page.getLine(0).startsWith("Меню"));
        // A section shorter than a page is drawn too.
        press(menu, Phone.LEFT_SOFT);
        // The help text is swapped only once the help menu is active again, so the next FIRE
        // parses the single short section.
        Phone.until("the help menu", () -> (Boolean) get(menu, "menuActive"));
        Phone.set(menu, "helpText", "[ПРАВИЛА]Коротко[/ПРАВИЛА]");
        act(menu, Canvas.FIRE);
        boolean drawn = false;
        // Rows 17 to 26 are scanned for any black pixel, because a one-line page has no scrolling
        // to check.
        for (int y = 17; y < 27; y++) {
            drawn |= rowHas(menu, y, 0);
        }
        assertTrue(drawn);
    }

    @Test
    public void helpWithoutSectionTagsAlertsAndEnds() throws Exception {
        final MainMenuCanvas menu = Phone.start();
        MIDlet midlet = Phone.midlet();
        Phone.set(menu, "helpText", "Правила без тегов");
        // showHelpSection runs on its own thread so this thread can keep polling the display for
        // the alert while the call is under way.
        new Thread() {
            public void run() {
                menu.showHelpSection("ПРАВИЛА");
            }
        }.start();
        Alert alert = Phone.current(Alert.class);
        assertEquals("Sorry, file 'help.txt' have incorrect formatting!", alert.getString());
        // Phone.midlet changes once the emulator has ended the MIDlet, which follows the alert.
        Phone.until("the MIDlet to end", () -> Phone.midlet() != midlet);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MainMenuCanvas menu = Phone.start();
        MIDlet midlet = Phone.midlet();
        // UP wraps the selection to the last main menu item, and FIRE on it ends the MIDlet.
        act(menu, Canvas.UP);
        act(menu, Canvas.FIRE);
        Thread.sleep(500);
        assertNotSame(midlet, Phone.midlet());
    }
}
