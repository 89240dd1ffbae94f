package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

import killdekan.KillDekanMidlet;

/**
 * Runs the MIDlet on MicroEmulator's headless device for the tests: starts it, presses keys on the
 * canvases, and reads their fields and the pixels that paint draws.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /** The colour of a selected button in Buttons.png. */
    static final int PRESSED = 0xF0C060;

    /** The headless device, counting vibrations. */
    public static class CountingDevice extends J2SEDevice {
        static int vibrations;

        public boolean vibrate(int duration) {
            vibrations++;
            return true;
        }
    }

    /** Starts the MIDlet on a fresh device with an empty record store. */
    static MainMenuCanvas boot() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "-d", CountingDevice.class.getName(), KillDekanMidlet.class.getName()});
        return current(MainMenuCanvas.class);
    }

    /** A fresh device; returns the main menu once it shows. */
    static MainMenuCanvas start() throws Exception {
        return menu(boot());
    }

    /** Starts the MIDlet again on the same device, over a save record written like saveGame. */
    static MainMenuCanvas startWithSave(String name, int level, int gender, int[] scores) throws Exception {
        boot();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeByte(level);
        out.writeByte(gender);
        out.writeBoolean(false);
        for (int i = 0; i < 6; i++) {
            out.writeByte(scores[i]);
        }
        RecordStore store = RecordStore.openRecordStore("Level", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return menu(current(MainMenuCanvas.class));
    }

    static MainMenuCanvas menu(final MainMenuCanvas menu) throws Exception {
        until("the main menu", () -> rowHas(menu, 22, PRESSED));
        return menu;
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Display display() {
        return Display.getDisplay(midlet());
    }

    /** Waits until the display shows a screen of the given type. */
    static <T> T current(final Class<T> type) throws Exception {
        until(type.getSimpleName(), () -> type.isInstance(display().getCurrent()));
        return type.cast(display().getCurrent());
    }

    static Displayable shown() {
        return display().getCurrent();
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses a key and gives the game's loops, which poll every 100 to 200 ms, time to see it. */
    static void press(Canvas canvas, int keyCode) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        Thread.sleep(300);
    }

    static void act(Canvas canvas, int gameAction) throws Exception {
        press(canvas, canvas.getKeyCode(gameAction));
    }

    static int pixel(Canvas canvas, int x, int y) throws Exception {
        Image image = Image.createImage(128, 160);
        canvas.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class)
                .invoke(canvas, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static boolean rowHas(Canvas canvas, int y, int rgb) throws Exception {
        for (int x = 0; x < 128; x++) {
            if (pixel(canvas, x, y) == rgb) {
                return true;
            }
        }
        return false;
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Chooses the first main menu item and returns the game screen it hands over to. */
    static QuizCanvas newGame() throws Exception {
        MainMenuCanvas menu = start();
        act(menu, Canvas.FIRE);
        return current(QuizCanvas.class);
    }

    /**
     * Presses the right soft key at every scene that waits for it, until the named boolean field
     * of the game is set.
     */
    static void skipTo(QuizCanvas quiz, String flag) throws Exception {
        skipUntil(quiz, flag, () -> (Boolean) get(quiz, flag));
    }

    static void skipUntil(QuizCanvas quiz, String what, Callable<Boolean> done) throws Exception {
        until(what, () -> {
            if (done.call()) {
                return true;
            }
            if ((Boolean) get(quiz, "dialogActive") && !quiz.loopDone) {
                press(quiz, RIGHT_SOFT);
            }
            return false;
        });
    }

    /** Confirms the hero and the name as they stand. */
    static void passIntro(QuizCanvas quiz) throws Exception {
        skipTo(quiz, "inIntro");
        press(quiz, RIGHT_SOFT);
        skipTo(quiz, "nameEntryActive");
        press(quiz, RIGHT_SOFT);
    }

    /** Answers the question on screen, rightly or wrongly. */
    static void answer(QuizCanvas quiz, boolean right) throws Exception {
        skipTo(quiz, "answerActive");
        int correct = (Byte) get(quiz, "correctAnswer");
        press(quiz, Canvas.KEY_NUM0 + (right ? correct : (correct == 1 ? 2 : 1)));
    }

    /** Plays the five questions of the current course with the given number of right answers. */
    static void playCourse(QuizCanvas quiz, int right) throws Exception {
        for (int i = 0; i < 5; i++) {
            answer(quiz, i < right);
        }
    }

    /**
     * On a fresh device, runs a game from the closing scenes to the weapon menu, as a game resumed
     * after the fifth course does, with the given total.
     */
    static QuizCanvas graduate(int total) throws Exception {
        boot();
        QuizCanvas quiz = new QuizCanvas(display(), (KillDekanMidlet) midlet());
        quiz.playerName = "Тест";
        quiz.courseLevel = 6;
        quiz.scores[0] = (byte) total;
        quiz.startThread();
        display().setCurrent(quiz);
        skipTo(quiz, "finalMenuActive");
        return quiz;
    }

    /** Chooses weapon 1, 2 or 3 in the weapon menu. */
    static void chooseWeapon(QuizCanvas quiz, int weapon) throws Exception {
        for (int i = 1; i < weapon; i++) {
            act(quiz, Canvas.DOWN);
        }
        act(quiz, Canvas.FIRE);
    }
}
