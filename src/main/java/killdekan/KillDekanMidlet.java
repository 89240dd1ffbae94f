package killdekan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainMenuCanvas;
import unnamed.QuizCanvas;

/**
 * The start that the phone calls: builds the game canvas and the main menu, and runs the menu.
 */
public final class KillDekanMidlet extends MIDlet {

    public final void startApp() {
        Display display = Display.getDisplay(this);
        QuizCanvas quizCanvas = new QuizCanvas(display, this);
        MainMenuCanvas menuCanvas = new MainMenuCanvas(display, false, this, quizCanvas);
        menuCanvas.startThread();
        display.setCurrent(menuCanvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
