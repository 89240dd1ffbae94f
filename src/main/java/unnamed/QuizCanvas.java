/*
 * Runs a five-course quiz game on a 128 by 160 back buffer, driven by a worker thread. run walks
 * through hero choice, name entry and a welcome scene, then repeats an intro, five randomly drawn
 * questions and a result screen for each course, and ends with a score menu that hands over to a
 * GameCanvas. Every screen loop draws through renderer and offscreen into backBuffer, calls
 * repaint and sleeps, while paint only copies that buffer. Key events arrive in keyPressed, which
 * picks a handler from the mode flags and ends the waiting loop by setting loopDone, the field
 * both threads share. Loops clear loopDone before they start, so a key pressed earlier cannot end
 * them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import killdekan.KillDekanMidlet;

/**
 * The instance is its own Runnable: the constructor builds gameThread on this, so startThread runs
 * run once on that thread.
 */
public final class QuizCanvas extends Canvas implements Runnable {
    /**
     * Static tables shared by every instance. Run overwrites FRAME_LENGTHS, FRAME_WIDTHS and
     * FRAME_HEIGHTS for the chosen gender before any course starts.
     */
    private static final int PROFESSOR_FRAME_LENGTHS[];
    private static final int DEAN_FRAME_LENGTHS[];
    private static final int FRAME_LENGTHS[];
    /**
     * Sized 5 like FRAME_HEIGHTS, but run writes only indices 0 to 3, which are the ones
     * playLevelStart reads through role - 1 with role in 1..4.
     */
    private static final int FRAME_WIDTHS[] = new int[5];
    private static final int FRAME_HEIGHTS[];
    private static final int GIRL_FRAME_LENGTHS[];
    private static final int BOY_FRAME_LENGTHS[];

    /**
     * Doubles as left margin and pitch of the progress boxes: box i sits at x = 10 + 10 * i, so
     * the fifth box starts at 50.
     */
    private static final short INDENT = 10;
    /**
     * Only the width is named; the height of 160 is written out wherever buffers, fills and
     * bottom-aligned images need it.
     */
    private static final short SCREEN_WIDTH = 128;
    private final Font bodyFont;


    /**
     * Reset to 5 before each question and lowered by loadRandomQuestion to the number of answers
     * parsed; answerTexts has five slots, so it must not grow past 5.
     */
    private byte answerCount;
    /**
     * Zero-based row of the marker in drawQuestion, unlike selectedAnswer and correctAnswer, which
     * count answers from 1.
     */
    private byte answerCursor;
    private String answerTexts[];
    /**
     * One entry per question of the current course, at questionIndex - 1; drawAnswerProgress reads
     * only entries below the current question, so entries left from a previous course are not
     * drawn.
     */
    private boolean[] answerResults;
    /**
     * While true, keyPressed sends keys to handleAnswerKey ahead of dialog and final-menu
     * handling.
     */
    private boolean answerActive;

    /**
     * Digits typed while hasInputFocus is set; drawQuestion compares the whole string, and key 0
     * empties it.
     */
    private String codeInput;
    /**
     * Nothing in this class clears it, so once drawQuestion sets it, later questions also draw the
     * correct answer in style 0.
     */
    public boolean codeAccepted;
 
    /**
     * 0 before the welcome scene, 1..5 while courses run and 6 for the closing scene;
     * showCourseResult and showLevelIntro can step it back by one, and it indexes scores directly.
     */
    public byte courseLevel;
    /**
     * One-based position in nameChars, kept in 1..nameLength by handleNameKey.
     */
    public byte cursorPos;

    private Display display;
    /**
     * Routes keys to handleDialogKey when no higher-priority mode flag is set; waitForContinue and
     * the animated scene loops set it, and a continue key clears it.
     */
    private boolean dialogActive;

    /**
     * Reused for every wrapped text: drawQuestion rebuilds it for the question and rewraps it per
     * answer, and showFinalResults uses it only to draw strings.
     */
    private WrappedText textBlock;

    /**
     * Image strips are loaded per scene and set to null afterwards, so only a few large images
     * stay referenced when System.gc is called.
     */
    private Image background, boySprite, deanSprite, girlSprite, characterSprite, professorSprite,
            savedBackground, backBuffer;
    public Image hintImage;

    /**
     * Graphics of backBuffer, shared with renderer, so renderer's drawing and direct setColor or
     * drawString calls land in the same buffer.
     */
    private Graphics offscreen;

    /**
     * Row 1..3 of the final menu; the marker is drawn at y = finalChoice * 30, matching the items
     * at 30, 60 and 90.
     */
    public byte finalChoice;
    public boolean finalMenuActive;
    public Thread gameThread;
    private Random random;
    public GameUi renderer;
    /**
     * Index 0 holds the total of passed courses and 1..5 the score of each course; a failed
     * course's entry is zeroed.
     */
    public byte scores[];
    public String playerName;
    private boolean inIntro;
    public byte nameLength;
    /**
     * Seven cells that must match nameLength; spaces are blank cells and run trims them off the
     * finished name.
     */
    public char nameChars[];
    public boolean nameEntryActive;
    private KillDekanMidlet midlet;
    private MainMenuCanvas menuScreen;
    /**
     * Written by key handlers on the UI thread and polled by loops on gameThread; true ends the
     * current loop.
     */
    public boolean loopDone;
    private String questionText;
    private byte questionIndex;
    private int questionCount;
    /**
     * When set, the animated scene loops restart their frame counter and the question loop
     * restarts the course music; each loop clears it after acting.
     */
    public boolean musicRestartFlag = false;
    private GameCanvas gameCanvas;
    /**
     * 0 for the girl and 1 for the boy; run turns it into genderPrefix and the frame tables.
     */
    public byte genderIndex;
    public String genderPrefix;

    /**
     * One flag per question id minus one, rebuilt for each course by loadQuestions.
     */
    private boolean[] questionUsed;
    /**
     * Set only around the welcome-scene wait in run, so handleDialogKey collects code digits just
     * there.
     */
    private boolean hasInputFocus;

    /**
     * One-based choice, or -1 while nothing is chosen; showAnswerFeedback resets it after scoring.
     */
    private byte selectedAnswer;
    /**
     * Whole decoded resource text of the current course; loadRandomQuestion cuts questions from
     * it.
     */
    private String sourceText;
    /**
     * One-based index of the starred answer, 0 until loadRandomQuestion finds one.
     */
    private byte correctAnswer;
    /**
     * Pixel x offsets into horizontal sprite strips; girlScrollX is also reused as the frame
     * offset of the animated dean scenes.
     */
    private int boyScrollX, girlScrollX;

    /**
     * Hero position in the room scene per course, indexed by courseLevel - 1.
     */
    private final int[] columnX;
    private final int[] rowY;
    /**
     * Speech-bubble tail direction per course, passed to drawSpeechBubble with the hint of the
     * same index.
     */
    private final int[] tailDirections;
    private final String[] hints;

    /**
     * Creates a new instance of QuizCanvas
     */
    public QuizCanvas(Display display, KillDekanMidlet midlet) {
        finalMenuActive = false;
        finalChoice = 1;
        nameChars = new char[]{' ', ' ', ' ', ' ', ' ', ' ', ' '};
        nameEntryActive = false;
        cursorPos = 1;
        nameLength = 7;
        codeAccepted = false;
        genderPrefix = "";
        courseLevel = 0;
        playerName = "";
        scores = new byte[]{0, 0, 0, 0, 0, 0};
        genderIndex = 0;
        answerCount = 5;
        correctAnswer = 0;
        questionIndex = 0;
        selectedAnswer = -1;
        loopDone = false;
        questionText = sourceText = "null";
        answerTexts = new String[answerCount];
        random = new Random();
        // Created unstarted; startThread must be called before anything runs.
        gameThread = new Thread(this);
        inIntro = false;
        dialogActive = false;
        answerActive = false;
        hasInputFocus = false;
        codeInput = "";
        answerCursor = 0;
        answerResults = new boolean[5];
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        columnX = new int[]{5, 10, 30, 60, 0};
        rowY = new int[]{45, 60, 50, 50, 90};
        tailDirections = new int[]{2, 4, 2, 4, 2};
        hints = new String[5];
        this.midlet = midlet;
        this.display = display;
        setFullScreenMode(true);
        
        // All drawing targets this 128 by 160 image; paint only copies it to the screen.
        backBuffer = Image.createImage(SCREEN_WIDTH, 160);
        offscreen = backBuffer.getGraphics();

        offscreen.setFont(bodyFont);
        renderer = new GameUi(this.display, offscreen);
        // Placeholder block wrapped to 123 pixels; drawQuestion replaces it before its text is
        // shown.
        textBlock = new WrappedText("Empty", offscreen.getFont(), SCREEN_WIDTH - 5);
    }

    /**
     * Shows the professor's reaction to the chosen answer until a continue key sets loopDone,
     * scoring first: a match with correctAnswer adds one to scores[courseLevel] and marks
     * answerResults for this question. Requires questionIndex in 1..5, plus professorSprite and
     * savedBackground from playLevelStart.
     */
    public final void showAnswerFeedback() {
        int i = 0;
        int h, w;
        int k;
        // Courses 1, 3 and 5 use the Prof_2 strip with 105 by 171 frames; the others use Prof_1
        // with 56 by 150 frames, matching what playLevelStart loaded.
        if (courseLevel == 1 || courseLevel == 3 || courseLevel == 5) {
            h = 171;
            w = 105;
            k = PROFESSOR_FRAME_LENGTHS[1];
        } else {
            h = 150;
            w = 56;
            k = PROFESSOR_FRAME_LENGTHS[0];
        }
        loopDone = false;
        dialogActive = true;
        if (selectedAnswer == correctAnswer) {
            scores[courseLevel]++;
            answerResults[questionIndex - 1] = true;
            int j = 0;
            while (!loopDone) {
                renderer.drawImage(savedBackground, 0, 0);
                renderer.drawSpeechBubble(15, 20, 100, 4, "Молодец - верно!");
                renderer.drawClipped(offscreen, professorSprite, 30, 40, i, w, h);
                // The strip offset restarts every k - 1 frames. With k = 9 and w = 105, offsets
                // run 0, 105 ... 840; at j = 8 it resets and adds w, so later cycles show 105 to
                // 840 and frame 0 only opens the first cycle.
                if (j % (k - 1) == 0) {
                    i = 0;
                }
                i += w;
                renderer.drawButtonRow("Дальше", 78, 146, (byte) 5);
                renderer.drawButtonRow(" Меню", 0, 146, (byte) 4);
                repaint();
                delay(150);
                j++;
            }
            System.gc();
        } else {
            answerResults[questionIndex - 1] = false;
            // Same loop as the correct branch, with the sprite drawn further left and the other
            // message; no score changes.
            for (int j = 0; !loopDone; j++) {
                renderer.drawImage(savedBackground, 0, 0);
                renderer.drawSpeechBubble(40, 20, 90, 2, "Не угадал!");
                renderer.drawClipped(offscreen, professorSprite, 10, 40, i, w, h);
                if (j % (k - 1) == 0) {
                    i = 0;
                }
                i += w;
                renderer.drawButtonRow("Дальше", 78, 146, (byte) 5);
                renderer.drawButtonRow(" Меню", 0, 146, (byte) 4);
                repaint();
                delay(150);
            }
            System.gc();
        }
        // Clearing the choice lets handleAnswerKey move the cursor again on the next question.
        selectedAnswer = -1;
        loopDone = false;
    }

    /**
     * Draws five outlined boxes and fills one per finished question, green if right and red if
     * wrong. On the third question questionIndex is 3, so boxes 0 and 1 are filled and the rest
     * stay outlined.
     */
    public final void drawAnswerProgress() {
        for (int i = 0; i < 5; i++) {
            offscreen.setColor(0x0000ff);
            offscreen.drawRect(INDENT + i * INDENT, 145, 5, 5);
        }

        for (int i = 0; i < questionIndex - 1; i++) {
            if (answerResults[i]) {
                offscreen.setColor(0x00ff00);
                offscreen.fillRect(INDENT + i * INDENT, 145, 5, 5);
            } else {
                offscreen.setColor(0xff0000);
                offscreen.fillRect(INDENT + i * INDENT, 145, 5, 5);
            }
        }
    }

    /**
     * Shows the course verdict over savedBackground and waits for a continue key. Three or more
     * right answers pass and add the course score to scores[0]; two or fewer zero the course score
     * and step courseLevel back, so run's courseLevel++ replays the same course. Example: a score
     * of 2 on course 3 leaves courseLevel at 2 here and 3 again in run.
     */
    public final void showCourseResult() {
        offscreen.setColor(0x93052D);
        final int indent = 120;
        final int h;
        final int w;
        if (courseLevel == 1 || courseLevel == 3 || courseLevel == 5) {
            h = 171;
            w = 105;
        } else {
            h = 150;
            w = 56;
        }
        renderer.drawImage(savedBackground, 0, 0);
        if (scores[courseLevel] <= 2) {
            // Offset w * 3 picks the fourth frame of the professor strip for failure; passing uses
            // w * 6.
            renderer.drawClipped(offscreen, professorSprite, 60, 30, w * 3, w, h);
            showMessage(5, 5, indent, 4, "Правильных ответов: " + scores[courseLevel]
                    + ". Вам следует еще подучиться.");
            scores[courseLevel] = 0;
            courseLevel--;
        } else {
            if (courseLevel != 5) {
                renderer.drawClipped(offscreen, professorSprite, -10, 30, w * 6, w, h);
                showMessage(5, 0, indent - 5, 2, "Поздравляю, правильных ответов: " + scores[courseLevel]
                        + " . Вы переведены на " + (courseLevel + 1) + " курс.");
            } else if (courseLevel == 5) {
                renderer.drawClipped(offscreen, professorSprite, -10, 30, w * 6, w, h);
                showMessage(5, 0, indent - 5, 2, "Поздравляю, правильных ответов: " + scores[courseLevel] + " .");
            }
            scores[0] += scores[courseLevel];
        }
        repaint();
        // Both are dropped here; playLevelStart loads them again for the next or repeated course.
        savedBackground = null;
        professorSprite = null;
        loopDone = false;
        waitForContinue();
    }

    /**
     * Redraws the name cells every 200 ms until handleNameKey sets loopDone; run sets
     * nameEntryActive first so keys reach that handler. Cells are 15 pixels wide, so seven of them
     * start at (128 - 105) / 2 = 11.
     */
    public final void runNameEntry() {
        background = renderer.loadImage("/Choice_pers.png");
        int i = (SCREEN_WIDTH - 15 * nameLength) / 2;
        while (!loopDone) {
            renderer.drawImage(background, 0, 0);
            renderer.drawNameEntry(nameChars, cursorPos, i, 80);
            renderer.drawButtonRow("Дальше", 78, 146, (byte) 5);
            renderer.drawButtonRow(" Меню", 0, 146, (byte) 4);
            repaint();
            delay(200);
        }
        System.gc();
    }

    /**
     * Draws one question frame: wrapped question lines from y = 30 every 10 pixels, a two-tone
     * divider, then numbered answers, with the marker at the answer under answerCursor. Example: a
     * two-line question puts its lines at 30 and 40, the divider at 60 and 61, and the first
     * answer at 70.
     */
    public final void drawQuestion() {
        renderer.drawImage(background, 0, 0);
        offscreen.setColor(0x2D0593);
        int[] answerRowY = new int[answerCount];
        textBlock = new WrappedText(questionText, offscreen.getFont(), SCREEN_WIDTH - 15);
        Graphics textBuffer = backBuffer.getGraphics();
        int linebreak;
        for (linebreak = 0; linebreak < textBlock.lineCount; linebreak++) {
            textBlock.draw(textBuffer, 1, textBlock.getLine(linebreak), 5, (linebreak + 3) * 10);
        }
        // Two blank rows after the question, then the divider at (linebreak + 2) * 10.
        linebreak += 2;
        offscreen.setColor(0x000000);
        offscreen.drawLine(5, (linebreak + 2) * 10, SCREEN_WIDTH - 5, (linebreak + 2) * 10);
        offscreen.setColor(0x848484);
        offscreen.drawLine(5, (linebreak + 2) * 10 + 1, SCREEN_WIDTH - 5, (linebreak + 2) * 10 + 1);
        linebreak++;
        // a code typed during the welcome dialog draws the correct answer in style 0
        if (codeInput.equals("922663")) {
            codeAccepted = true;
        }
        byte style = 1;
        // linebreak grows by the extra lines of each multi-line answer, so later answers move
        // down; answerRowY keeps each answer's first row for the marker.
        for (byte i = 0; i < answerCount; i++) {
            // A fresh Graphics of backBuffer draws the number label, while answer text goes
            // through the shared offscreen field.
            Graphics offscreen = backBuffer.getGraphics();
            textBlock.wrap(answerTexts[i], SCREEN_WIDTH - 20);
            // correctAnswer counts from 1, so it is compared with i + 1.
            if (codeAccepted && i + 1 == correctAnswer) {
                style = 0;
            } else {
                style = 1;
            }
            answerRowY[i] = (linebreak + 2 + i) * 10;
            textBlock.draw(offscreen, style, i + 1 + ".", 10, (linebreak + 2 + i) * 10);
            if (textBlock.lineCount >= 2) {
                for (byte j = 0; j < textBlock.lineCount; j++) {
                    textBlock.draw(this.offscreen, style, textBlock.getLine(j), 20,
                            (linebreak + 2 + i + j) * 10);
                }
                linebreak += textBlock.lineCount - 1;
            } else {
                textBlock.draw(this.offscreen, style, answerTexts[i], 20, (linebreak + 2 + i) * 10);
            }
        }

        // The marker is drawn at x = 0 on the first row of the answer under answerCursor.
        renderer.drawImage(renderer.loadImage("/Marker.png"), 0, answerRowY[answerCursor]);
    }

    /**
     * One frame of the hero choice screen: girl strip at x = 0 with 73 by 160 frames, boy strip at
     * x = 60 with 51 by 159 frames; only the selected hero advances, timed by run's frameCounter.
     */
    public final void animateCharacterChoice(int frameCounter) {
        renderer.drawImage(background, 0, 0);
        renderer.drawImage(hintImage, 2, 2);
        try {
            if (genderIndex == 0) {
                renderer.drawClipped(offscreen, boySprite, 60, 40, boyScrollX, 51, 159);

                renderer.drawClipped(offscreen, girlSprite, 0, 40,
                        girlScrollX, 73, 160);
                // With GIRL_FRAME_LENGTHS[2] = 8, the offset resets whenever frameCounter is a
                // multiple of 7.
                if (frameCounter % (GIRL_FRAME_LENGTHS[2] - 1) == 0) {
                    girlScrollX = 0;
                }
                girlScrollX += 73;
            } else if (genderIndex == 1) {
                renderer.drawClipped(offscreen, boySprite, 60, 40, boyScrollX, 51, 159);
                if (frameCounter % (BOY_FRAME_LENGTHS[2] - 1) == 0) {
                    boyScrollX = 0;
                }
                boyScrollX += 51;
                renderer.drawClipped(offscreen, girlSprite, 0, 40,
                        girlScrollX, 73, 160);
            }
            renderer.drawButtonRow("Дальше", 78, 146, (byte) 5);
            renderer.drawButtonRow(" Меню", 0, 146, (byte) 4);
        } catch (NullPointerException e) {
            offscreen.setColor(0x0000ff);
            offscreen.drawString("Sorry, file is not found!", 10, 90, 0);
            repaint();
            System.gc();
            delay(2000);
            return;
        }
    }

    /**
     * Plays the dean scene that opens a course, picked by courseLevel: 2 and 3 are still scenes
     * with a message, 4 and 5 animate the Dek_2 strip until continue, and 6 is the closing scene
     * after graduation. Course 1 shows nothing here, and any other level releases the scene images
     * and music at the end.
     */
    public final void showLevelIntro() {
        if (courseLevel != 1) {
            Image endUp = renderer.loadImage("/End_Up.png");
            Image endDown = renderer.loadImage("/End_Down.png");
            if (courseLevel == 2) {
                deanSprite = renderer.loadImage("/Dek_1.png");
                characterSprite = renderer.loadImage("/Pers_stat.png");
                renderer.drawImage(endUp, 0, 0);
                // Source x 180 picks one 45 by 102 frame from the Dek_1 strip.
                renderer.drawClipped(offscreen, deanSprite, 85, 40, 180, 45, 102);
                // The lower picture is bottom-aligned by subtracting its height from 160.
                renderer.drawImage(endDown, 0, 160 - endDown.getHeight());
                // In the Pers_stat strip the girl's 55-pixel frame starts at x 55 and the boy's at
                // 0.
                if (genderPrefix == "/Girl_") {
                    renderer.drawClipped(offscreen, characterSprite, 0,
                            50, 55, 55, 160);
                } else if (genderPrefix == "/Boy_") {
                    renderer.drawClipped(offscreen, characterSprite, 0, 50,
                            0, 55, 160);
                }
                showMessage(10, 5, 110, 4, "Что, все еще учитесь?"
                        + " Не обольщайтесь - это не надолго.");
                repaint();
                dialogActive = false;
                waitForContinue();
            } else if (courseLevel == 3) {
                deanSprite = renderer.loadImage("/Dek_1.png");
                characterSprite = renderer.loadImage("/Pers_stat.png");
                renderer.drawImage(endUp, 0, 0);
                renderer.drawClipped(offscreen, deanSprite, 0, 40, 180, 45, 102);
                renderer.drawImage(endDown, 0, 160 - endDown.getHeight());
                if (genderPrefix == "/Girl_") {
                    renderer.drawClipped(offscreen, characterSprite, 70, 80 - 20,
                            55, 55, 160);
                    showMessage(5, 5, 115, 2, "Что-то Вы чересчур умная!"
                            + " Может пора домой?");
                } else if (genderPrefix == "/Boy_") {
                    renderer.drawClipped(offscreen, characterSprite, 70, 80 - 20,
                            0, 55, 160);
                    showMessage(5, 5, 115, 2, "Что-то Вы чересчур умный!"
                            + " Может пора домой?");
                }
                repaint();
                dialogActive = false;
                waitForContinue();
            } else if (courseLevel == 4) {
                // Only the top 70 pixels of each Dek_2 frame are drawn.
                final int cropHeight = 70;
                loopDone = false;
                dialogActive = true;
                deanSprite = renderer.loadImage("/Dek_2.png");
                girlScrollX = 0;
                int l = 0;
                while (!loopDone) {
                    renderer.drawImage(endUp, 0, 0);
                    renderer.drawImage(endDown, 0, 160 - endDown.getHeight());
                    // The bubble appears from the fifth frame on, about 600 ms in at 150 ms per
                    // frame.
                    if (l > 3) {
                        renderer.drawSpeechBubble(15, 100, 100, 1, "Если так дело дальше пойдет"
                                + " - придется диплом отдавать, ужас.");
                    }
                    renderer.drawClipped(offscreen, deanSprite, 0, 10, girlScrollX, 73,
                            cropHeight);
                    // With DEAN_FRAME_LENGTHS[1] = 12 the offset resets every 11 frames, so it
                    // runs up to 11 * 73 = 803 before wrapping.
                    if (l % (DEAN_FRAME_LENGTHS[1] - 1) == 0) {
                        girlScrollX = 0;
                    }
                    girlScrollX += 73;
                    renderer.drawButtonRow("Дальше", 78, 146, (byte) 5);
                    renderer.drawButtonRow(" Меню", 0, 146, (byte) 4);
                    repaint();
                    delay(150);

                    l++;
                }
                System.gc();
            } else if (courseLevel == 5) {
                final int cropHeight = 70;
                loopDone = false;
                dialogActive = true;
                deanSprite = renderer.loadImage("/Dek_2.png");
                girlScrollX = 0;
                for (int l = 0; !loopDone; l++) {
                    // Restarting the counter hides the bubble again and lets the laugh at l == 5
                    // replay.
                    if (musicRestartFlag) {
                        l = 0;
                        girlScrollX = 0;
                        musicRestartFlag = false;
                    }
                    renderer.drawImage(endUp, 0, 0);
                    renderer.drawImage(endDown, 0, 160 - endDown.getHeight());
                    if (l > 3) {
                        renderer.drawSpeechBubble(10, 1, 100, 2, "Даже если сдаст последний экзамен,"
                                + " диплом не отдам.");
                    }
                    renderer.drawClipped(offscreen, deanSprite, 10, 70, girlScrollX, 73,
                            cropHeight);
                    if (l % (DEAN_FRAME_LENGTHS[1] - 1) == 0) {
                        girlScrollX = 0;
                    }
                    girlScrollX += 73;
                    renderer.drawButtonRow("Дальше", 78, 146, (byte) 5);
                    renderer.drawButtonRow(" Меню", 0, 146, (byte) 4);
                    // The laugh starts once when the counter reaches 5.
                    if (l == 5) {
                        renderer.playSound("/Laugh.amr", 2, 3);
                    }
                    repaint();
                    delay(150);
                }
                System.gc();
            } else if (courseLevel == 6) {
                deanSprite = renderer.loadImage("/Dek_1.png");
                characterSprite = renderer.loadImage("/Pers_stat.png");
                renderer.drawImage(endUp, 0, 0);
                renderer.drawClipped(offscreen, deanSprite, 0, 40, 180, 45, 102);
                renderer.drawImage(endDown, 0, 160 - endDown.getHeight());
                if (genderPrefix == "/Girl_") {
                    renderer.drawClipped(offscreen, characterSprite, 83, 70,
                            55, 55, 160);
                } else if (genderPrefix == "/Boy_") {
                    renderer.drawClipped(offscreen, characterSprite, 83, 70,
                            0, 55, 160);
                }
                loopDone = false;
                dialogActive = true;
                int l = 0;
                while (!loopDone) {
                    if (musicRestartFlag) {
                        l = 0;
                        musicRestartFlag = false;
                    }
                    if (l > 3) {
                        renderer.drawSpeechBubble(0, 90, 100, 1, "Я Вас недооценил,"
                                + " но Вы мне сразу не понравились, так что диплом я Вам не отдам.");
                    }
                    if (l == 5) {
                        renderer.playSound("/Laugh.amr", 2, 3);
                    }
                    renderer.drawButtonRow("Дальше", 78, 146, (byte) 5);
                    renderer.drawButtonRow(" Меню", 0, 146, (byte) 4);
                    repaint();
                    delay(150);

                    l++;
                }
                System.gc();
                // Brings courseLevel from 6 back to 5 after the closing scene.
                courseLevel--;
            }

            characterSprite = null;
            deanSprite = null;
            renderer.releaseMusic();
        }
    }

    /**
     * Shows each course's score, waits, then runs the reward menu until a choice the total allows
     * is confirmed, and starts gameCanvas with it. Requires gameCanvas to be created first, as run
     * does.
     */
    public final void showFinalResults() {
        offscreen.setColor(0x93052D);
        background = renderer.loadImage("/background.png");
        renderer.drawImage(background, 0, 0);
        offscreen.drawString("Вы набрали: ", 5, 30, 0);
        offscreen.drawString("I курс:   " + scores[1] + " баллов.", 5, 50, 0);
        offscreen.drawString("II курс:  " + scores[2] + " баллов.", 5, 62, 0);
        offscreen.drawString("III курс: " + scores[3] + " баллов.", 5, 74, 0);
        offscreen.drawString("IV курс: " + scores[4] + " баллов.", 5, 86, 0);
        offscreen.drawString("V курс:  " + scores[5] + " баллов.", 5, 98, 0);
        offscreen.drawString("Всего:   " + scores[0] + " баллов.", 5, 110, 0);
        repaint();
        waitForContinue();
        // Set after the wait, so keyPressed routes keys to handleFinalMenuKey once the continue
        // key has cleared dialogActive.
        finalMenuActive = true;
        loopDone = false;
        Image rogatka = renderer.loadImage("/rogatka.png");
        Image pistol = renderer.loadImage("/pistol.png");
        Image granade = renderer.loadImage("/granade.png");
        Image marker = renderer.loadImage("/Marker.png");
        // The inner loop redraws until FIRE; the outer loop checks the choice and, when it is
        // refused, shows a notice for two seconds and sets loopDone false so the menu opens again.
        while (!loopDone) {
            while (!loopDone) {
                renderer.drawImage(background, 0, 0);
                offscreen.setColor(0x93052D);
                offscreen.drawString("У Вас " + scores[0] + " баллов.", 5, 5, 0);
                renderer.drawImage(rogatka, 15, 30);
                textBlock.draw(offscreen, 1, "15 - 17 баллов", 50, 30);
                renderer.drawImage(pistol, 15, 60);
                textBlock.draw(offscreen, 1, "18 - 22 баллов", 50, 60);
                renderer.drawImage(granade, 15, 90);
                textBlock.draw(offscreen, 1, "23 - 25 баллов", 50, 90);
                renderer.drawImage(marker, 0, finalChoice * 30);
                repaint();
                delay(200);
            }
            System.gc();
            // Choice 1 needs no minimum; 2 needs 18 and 3 needs 23. A total of 20 refuses choice 3
            // and accepts choice 2.
            if ((finalChoice == 2 && scores[0] < 18) || (finalChoice == 3 && scores[0] < 23)) {
                textBlock.draw(offscreen, 0, "У Вас недостаточно баллов.", 2, 140);
                repaint();
                System.gc();
                delay(2000);
                loopDone = false;
                finalMenuActive = true;
            }
        }
        System.gc();

        // The reward index, name and midlet go to the next canvas, which then becomes current.
        gameCanvas.setup(this, display, finalChoice, playerName, midlet);
        gameCanvas.startGame();
        display.setCurrent(gameCanvas);
    }

    /**
     * Intro for the current course: the hero's animated room scene, then the professor's opening
     * line on the stage. Requires courseLevel 1..5, since hints, columnX, rowY and tailDirections
     * are indexed by courseLevel - 1.
     */
    public final void playLevelStart() {
        // Anything other than "/Girl_" becomes "/Boy_", so genderPrefix holds one of the two
        // literals the checks below compare against.
        if (genderPrefix.equals("/Girl_")) {
            genderPrefix = "/Girl_";
        } else {
            genderPrefix = "/Boy_";
        }
        // Hint lines per course, indexed by courseLevel - 1 like columnX, rowY and tailDirections.
        hints[0] = "Да, это сложно для 1 курса.";
        hints[1] = "Посмотрим, что нам тут задали.";
        hints[2] = "Пойти погулять, что ли!";
        hints[3] = "Не так уж и сложно учиться.";
        hints[4] = "Учеба? А ну ее!";
        byte role;
        int frameX;
        // The dean scene for this course runs first and blocks until continue.
        showLevelIntro();
        if (courseLevel == 1 || courseLevel == 3) {
            background = renderer.loadImage("/Room_1.png");
        } else {
            background = renderer.loadImage("/Room_2.png");
        }
        frameX = 0;
        // role picks the hero strip and the frame-table row: courses 1, 2, 3, 4, 5 map to roles 1,
        // 2, 3, 3, 4, so course 4 for the girl loads "/Girl_3.png" and reads FRAME_WIDTHS[2].
        role = courseLevel;
        if (courseLevel == 4) {
            role = 3;
        } else if (courseLevel == 5) {
            role = 4;
        }

        characterSprite = renderer.loadImage(genderPrefix + role + ".png");
        // Keyboard sound only on course 2 with the girl, Menu.mid on courses 3 and 4, nothing on 1
        // and 5.
        if (courseLevel == 2 && genderIndex == 0) {
            renderer.playSound("/Keyboard.amr", 2, -1);
        } else if (courseLevel == 3 || courseLevel == 4) {
            renderer.playSound("/Menu.mid", 1, -1);
        }
        loopDone = false;
        dialogActive = true;
        int idx = 0;
        while (!loopDone) {
            renderer.drawImage(background, 0, 0);
            if (idx > 3) {
                renderer.drawSpeechBubble(10, 5, 115,
                        tailDirections[courseLevel - 1], hints[courseLevel - 1]);
            }
            renderer.drawClipped(offscreen, characterSprite, columnX[courseLevel - 1],
                    rowY[courseLevel - 1], frameX, FRAME_WIDTHS[role - 1],
                    FRAME_HEIGHTS[role - 1]);
            // For the girl in role 1, FRAME_LENGTHS[0] = 10 and width 73: the offset resets at
            // multiples of 9, cycling 73 to 657 after the first pass.
            if (idx % (FRAME_LENGTHS[role - 1] - 1) == 0) {
                frameX = 0;
            }
            frameX += FRAME_WIDTHS[role - 1];
            renderer.drawButtonRow("Дальше", 78, 146, (byte) 5);
            renderer.drawButtonRow(" Меню", 0, 146, (byte) 4);
            repaint();
            delay(150);
            idx++;
        }
        System.gc();
        renderer.releaseMusic();
        loopDone = false;
        characterSprite = null;

        // Courses 1, 3 and 5 compose their stage into a new mutable image from an upper picture
        // and End_Down aligned to the bottom; courses 2 and 4 load Stage_2 whole.
        if (courseLevel == 1 || courseLevel == 3 || courseLevel == 5) {
            background = Image.createImage(SCREEN_WIDTH, 160);
            // This local Graphics draws into the new background, not into the back buffer.
            Graphics offscreen = background.getGraphics();
            offscreen.drawImage(renderer.loadImage("/Stage_1_Up.png"), 0, 0, 0);
            offscreen.drawImage(renderer.loadImage("/End_Down.png"), 0, 160, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            background = renderer.loadImage("/Stage_2.png");
        }
        characterSprite = renderer.loadImage("/Pers_stat.png");
        renderer.drawImage(background, 0, 0);

        if (courseLevel == 1) {
            professorSprite = renderer.loadImage("/Prof_2.png");
            if (genderPrefix == "/Girl_") {
                renderer.drawClipped(offscreen, characterSprite, -10, 50,
                        55, 55, 160);
            } else if (genderPrefix == "/Boy_") {
                renderer.drawClipped(offscreen, characterSprite, -10, 50,
                        0, 55, 160);
            }
            // Offset w * 7 = 735 selects the eighth 105-pixel frame of Prof_2.
            final int w = 105;
            renderer.drawClipped(offscreen, professorSprite,
                    60,
                    30, w * 7, w, 171);

            showMessage(25, 5, 100, 4, "Проверим, чему вы научились за год обучения.");
        } else if (courseLevel == 2) {
            professorSprite = renderer.loadImage("/Prof_1.png");
            if (genderPrefix == "/Girl_") {
                renderer.drawClipped(offscreen, characterSprite, 70, 50,
                        55, 55, 160);
            } else if (genderPrefix == "/Boy_") {
                renderer.drawClipped(offscreen, characterSprite, 70, 50,
                        0, 55, 160);
            }
            renderer.drawImage(renderer.loadImage("/Book.png"), 44, 67);
            renderer.drawClipped(offscreen, professorSprite,
                    -10,
                    40, 172 - 4, 56, 150);
            showMessage(10, 5, 90, 2, "Надеюсь, вы знаете, какого цвета учебник?");
        } else if (courseLevel == 3) {
            professorSprite = renderer.loadImage("/Prof_2.png");
            if (genderPrefix == "/Girl_") {
                renderer.drawClipped(offscreen, characterSprite, -10, 60,
                        55, 55, 160);
            } else if (genderPrefix == "/Boy_") {
                renderer.drawClipped(offscreen, characterSprite, -10, 60,
                        0, 55, 160);
            }
            final int w = 105;
            renderer.drawClipped(offscreen, professorSprite, 70, 40, w * 6, w, 171);
            showMessage(15, 5, 110, 4, "Вы пропустили много занятий. Как Вы собираетесь сдавать экзамен?");
        } else if (courseLevel == 4) {
            professorSprite = renderer.loadImage("/Prof_1.png");
            if (genderPrefix == "/Girl_") {
                renderer.drawClipped(offscreen, characterSprite, 80, 50,
                        55, 55, 160);
            } else if (genderPrefix == "/Boy_") {
                renderer.drawClipped(offscreen, characterSprite, 80, 50,
                        0, 55, 160);
            }
            renderer.drawClipped(offscreen, professorSprite,
                    -10,
                    40, 172 - 4, 56, 150);
            showMessage(10, 1, 90, 2, "Вы не ходили в университет!"
                    + " Для Вас специальные вопросы.");
        } else if (courseLevel == 5) {
            professorSprite = renderer.loadImage("/Prof_2.png");
            if (genderPrefix == "/Girl_") {
                renderer.drawClipped(offscreen, characterSprite, -5, 50,
                        55, 55, 160);
            } else if (genderPrefix == "/Boy_") {
                renderer.drawClipped(offscreen, characterSprite, -5, 50,
                        0, 55, 160);
            }
            final int w = 105;
            renderer.drawClipped(offscreen, professorSprite, 60,
                    30, w * 5, w, 171);
            showMessage(1, 1, 125, 4, "Вы так хорошо учитесь,"
                    + " может, останетесь у нас работать?");
        }
        repaint();
        characterSprite = null;
        // The composed stage is kept for showAnswerFeedback and showCourseResult; run then loads a
        // separate quiz background into background.
        savedBackground = background;
        background = null;
        System.gc();
        waitForContinue();
    }

    /**
     * Slides a grey panel off to the right over background in 26 steps of 5 pixels, 50 ms each: at
     * step i it covers x = 5i to 128, so step 25 leaves 3 pixels. Needs background set, as run
     * does just before.
     */
    public final void fadeTransition() {
        for (int i = 0; i <= 25; i++) {
            renderer.drawImage(background, 0, 0);
            offscreen.setColor(0xD5D5D3);
            offscreen.fillRect(i * 5, 0, SCREEN_WIDTH - i * 5, 160);
            delay(50);
            repaint();
        }
        System.gc();
    }

    /**
     * An interruption is reported on screen but not passed on, so the calling loop goes on.
     */
    public final void delay(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            offscreen.setColor(0xFA0606);
            offscreen.drawString("Sorry, restart please program!", 10, 80, 0);
            offscreen.drawString(e.toString(), 10, 90, 0);
            repaint();
        }
    }

    /**
     * Key 5 or code -7 ends the hero choice loop; code -6 opens a new MainMenuCanvas and leaves
     * loopDone alone, so the loop keeps running behind it. Left selects the girl and right the
     * boy, and both offsets restart so the selected strip begins at its first frame.
     */
    public final void handleIntroKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case Canvas.KEY_NUM5:
                inIntro = false;
                loopDone = true;
                break;
            case -6:
                menuScreen = new MainMenuCanvas(display, true, midlet, this);
                menuScreen.startThread();
                display.setCurrent(menuScreen);
                break;
        }
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.LEFT) {
            genderIndex = 0;
            boyScrollX = 0;
            girlScrollX = 0;
        }
        if (gameAction == Canvas.RIGHT) {
            genderIndex = 1;
            boyScrollX = 0;
            girlScrollX = 0;
        }
    }

    /**
     * Confirm keys end name entry, and -6 opens the menu and releases music. Left and right move
     * the cursor with wrap-around in 1..7. Up and down step the cell's character in a ring: the
     * first cell cycles space and 'А'..'Я', later cells space and 'а'..'я'.
     */
    public final void handleNameKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM5:
            case -7:
                nameEntryActive = false;
                loopDone = true;
                break;
            case -6:
                menuScreen = new MainMenuCanvas(display, true, midlet, this);
                menuScreen.startThread();
                display.setCurrent(menuScreen);
                renderer.releaseMusic();
                break;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                cursorPos--;
                if (cursorPos <= 0) {
                    cursorPos = nameLength;
                }
                break;
            case Canvas.RIGHT:
                cursorPos++;
                if (cursorPos >= nameLength + 1) {
                    cursorPos = 1;
                }
                break;
            case Canvas.UP:
                // Up on the first cell: space + 1 is '!' and becomes 'А', and 'Я' + 1 is 'а' and
                // becomes space. On later cells '!' becomes 'а', and 'я' + 1, which is U+0450,
                // becomes space.
                nameChars[cursorPos - 1]++;
                if (cursorPos == 1) {
                    if (nameChars[cursorPos - 1] == 'а') {
                        nameChars[cursorPos - 1] = ' ';
                    } else if (nameChars[cursorPos - 1] == '!') {
                        nameChars[cursorPos - 1] = 'А';
                    }
                } else if (nameChars[cursorPos - 1] == '\u0450') {
                    nameChars[cursorPos - 1] = ' ';
                } else if (nameChars[cursorPos - 1] == '!') {
                    nameChars[cursorPos - 1] = 'а';
                }
                break;
            case Canvas.DOWN:
                // Down mirrors it: the first cell turns 'А' - 1 into space and space - 1 (code 31)
                // into 'Я'; later cells turn 'а' - 1, which is 'Я', into space and code 31 into
                // 'я'.
                nameChars[cursorPos - 1]--;
                if (cursorPos == 1) {
                    if (nameChars[cursorPos - 1] == 'А' - 1) {
                        nameChars[cursorPos - 1] = ' ';
                    } else if (nameChars[cursorPos - 1] == (char) 31) {
                        nameChars[cursorPos - 1] = 'Я';
                    }
                } else if (nameChars[cursorPos - 1] == 'Я') {
                    nameChars[cursorPos - 1] = ' ';
                } else if (nameChars[cursorPos - 1] == (char) 31) {
                    nameChars[cursorPos - 1] = 'я';
                }
                break;
        }
    }

    /**
     * Only the first set flag in the order intro, name entry, answer, dialog, final menu receives
     * the key, so finalMenuActive is served only once dialogActive is false.
     */
    public final void keyPressed(int keyCode) {
        if (this.inIntro) {
            handleIntroKey(keyCode);
            return;
        }
        if (nameEntryActive) {
            handleNameKey(keyCode);
            return;
        }
        if (answerActive) {
            handleAnswerKey(keyCode);
            return;
        } else if (dialogActive) {
            handleDialogKey(keyCode);
            return;
        }
        if (finalMenuActive) {
            handleFinalMenuKey(keyCode);
        }
    }

    /**
     * Keys 1..5 choose directly. Arrows move the cursor and FIRE chooses it, but only while
     * nothing is chosen. A choice ends the question loop only if it lies in 1..answerCount and the
     * current question has a correct answer. A digit above answerCount is dropped, so the arrows
     * work again.
     */
    public final void handleAnswerKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                selectedAnswer = 1;
                break;
            case Canvas.KEY_NUM2:
                selectedAnswer = 2;
                break;
            case Canvas.KEY_NUM3:
                selectedAnswer = 3;
                break;
            case Canvas.KEY_NUM4:
                selectedAnswer = 4;
                break;
            case Canvas.KEY_NUM5:
                selectedAnswer = 5;
                break;
        }
        // Code -6 skips the game-action lookup, so it cannot move the cursor or choose.
        if (selectedAnswer == -1 && keyCode != -6) {
            int gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case Canvas.UP:
                    if (answerCursor == 0) {
                        answerCursor = (byte) (answerCount - 1);
                    } else {
                        answerCursor--;
                    }
                    break;
                case Canvas.DOWN:
                    if (answerCursor == answerCount - 1) {
                        answerCursor = 0;
                    } else {
                        answerCursor++;
                    }
                    break;
                case Canvas.FIRE:
                    selectedAnswer = (byte) (answerCursor + 1);
                    break;
            }
        }
        // A choice in range ends the wait only when correctAnswer is known; otherwise it stays
        // chosen and the arrows stay blocked.
        if (selectedAnswer <= answerCount && selectedAnswer > 0 && correctAnswer != 0) {
            answerActive = false;
            loopDone = true;
        } else if (selectedAnswer > answerCount) {
            selectedAnswer = -1;
        }
    }

    /**
     * Up and down wrap the choice within 1..3; FIRE ends the inner menu loop of showFinalResults
     * and clears finalMenuActive until the choice is checked.
     */
    public final void handleFinalMenuKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case Canvas.UP:
                finalChoice--;
                if (finalChoice == 0) {
                    finalChoice = 3;
                }
                break;
            case Canvas.DOWN:
                finalChoice++;
                if (finalChoice == 4) {
                    finalChoice = 1;
                }
                break;
            case Canvas.FIRE:
                loopDone = true;
                finalMenuActive = false;
                break;
        }
    }

    /**
     * Handles waits and animated scenes: # or -7 continues, * or -6 opens a new MainMenuCanvas,
     * and -6 also releases music. Neither menu key sets loopDone, so the waiting loop keeps
     * polling.
     */
    public final void handleDialogKey(int keyCode) {
        if (keyCode == Canvas.KEY_POUND) {
            dialogActive = false;
            loopDone = true;
        } else if (keyCode == Canvas.KEY_STAR) {
            menuScreen = new MainMenuCanvas(display, true, midlet, this);
            menuScreen.startThread();
            display.setCurrent(menuScreen);
        } else if (hasInputFocus) {
            switch (keyCode) {
                case Canvas.KEY_NUM1:
                    codeInput = codeInput + "1";
                    break;
                case Canvas.KEY_NUM2:
                    codeInput = codeInput + "2";
                    break;
                case Canvas.KEY_NUM3:
                    codeInput = codeInput + "3";
                    break;
                case Canvas.KEY_NUM4:
                    codeInput = codeInput + "4";
                    break;
                case Canvas.KEY_NUM6:
                    codeInput = codeInput + "6";
                    break;
                case Canvas.KEY_NUM7:
                    codeInput = codeInput + "7";
                    break;
                case Canvas.KEY_NUM8:
                    codeInput = codeInput + "8";
                    break;
                case Canvas.KEY_NUM9:
                    codeInput = codeInput + "9";
                    break;
                case Canvas.KEY_NUM0:
                    codeInput = "";
                    break;
            }
        }
        if (keyCode == -7) {
            dialogActive = false;
            loopDone = true;
        } else if (keyCode == -6) {
            renderer.releaseMusic();
            menuScreen = new MainMenuCanvas(display, true, midlet, this);
            menuScreen.startThread();
            display.setCurrent(menuScreen);
        }
    }

    /**
     * Reads the whole stream byte by byte, maps each byte to a char, keeps the text in sourceText
     * and resets questionUsed for questionCount questions; the stream is closed after parsing.
     */
    public final void loadQuestions(InputStream input) throws IOException {
        int code;
        // A missing resource gives a null stream from getResourceAsStream, and calling available()
        // on it throws NullPointerException, which run catches and reports.
        int availableBytes = input.available();
        // available() only sizes the buffer; the StringBuffer grows if more bytes arrive.
        StringBuffer buffer = new StringBuffer(availableBytes);
        // resources are XOR-encoded single-byte Cyrillic text
        while (-1 != (code = input.read())) {
            // Each byte is XORed with 'W' (0x57) first. Results below 128 pass through, results
            // above 191 are shifted up by 848 (192 becomes 1040), 184 and 168 map to 1105 and
            // 1025, and any other value from 128 to 191 becomes '?'.
            char ch = (char) ((char) code ^ 'W');
            code = ch;
            if (code > 191) {
                code += 848;
            } else if (code < 128) {
                buffer.append((char) code);
                continue;
            } else if (code == 184) {
                code = 1105;
            } else if (code == 168) {
                code = 1025;
            } else {
                code = '?';
            }
            buffer.append((char) code);
            continue;
        }
        sourceText = buffer.toString();
        // The count is the number between the last '<' and the last '>' in the text, so the
        // highest numbered tag must come last; a non-number throws NumberFormatException, which
        // run reports.
        questionCount = Integer.parseInt(sourceText.substring(sourceText.lastIndexOf('<') + 1,
                sourceText.lastIndexOf('>')));
        questionUsed = new boolean[questionCount];
        for (int i = 0; i < questionCount; i++) {
            questionUsed[i] = false;
        }
        input.close();
    }

    /**
     * Only copies backBuffer; all drawing happens on gameThread before repaint.
     */
    public final void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * >>> 1 already makes the value non-negative, so the result lies in 0..bound - 1; bound 0
     * would throw ArithmeticException. Example: nextInt() = -6 gives 2147483645, and modulo 25
     * that is 20.
     */
    public final int randomBelow(int bound) {
        return (Math.abs(random.nextInt() >>> 1)) % bound;
    }

    /**
     * Draws one unused question at random and fills questionText, answerTexts, answerCount and
     * correctAnswer. Returns false for an id already used or a malformed question, and run then
     * retries with the same question number, so a course needs at least five ids that parse.
     */
    public final boolean loadRandomQuestion() {
        String questionRemainder = null;
        answerCount = 5;
        correctAnswer = 0;
        int space;
        int questionId = randomBelow(questionCount) + 1;
        if (questionUsed[questionId - 1]) {
            return false;
        }
        // Marked before parsing, so an id that fails is skipped for the rest of the course.
        questionUsed[questionId - 1] = true;

        int currentPos = 0;
        // A question spans from "<id>" to "<id + 1>"; the last id runs to the end of the text.
        int questionBegin = sourceText.indexOf("<" + questionId + ">", currentPos);
        int nextQuestion = sourceText.indexOf("<" + (questionId + 1) + ">", currentPos);
        try {
            if (nextQuestion != -1) {
                questionRemainder = sourceText.substring(questionBegin, nextQuestion);
            } else if (questionId == questionCount) {
                questionRemainder = sourceText.substring(questionBegin);
            } else {
                // A missing next tag for any id below the count is reported for three seconds.
                offscreen.setColor(0xD5D5D3);
                offscreen.fillRect(0, 0, SCREEN_WIDTH, 160);
                offscreen.setColor(0xFA0606);
                offscreen.drawString("Sorry, dont find " + (questionId + 1) + " question or", 5, 80, 0);
                offscreen.drawString("incorrect format!", 5, 90, 0);
                repaint();
                System.gc();
                delay(3000);
                return false;
            }
        } catch (StringIndexOutOfBoundsException e) {
            // A missing "<id>" gives -1 as the start, and substring then throws, which lands here.
            offscreen.setColor(0xD5D5D3);
            offscreen.fillRect(0, 0, SCREEN_WIDTH, 160);
            offscreen.setColor(0xFA0606);
            offscreen.drawString("Sorry, dont find " + questionId + " question or", 5, 80, 0);
            offscreen.drawString("incorrect format!", 5, 90, 0);
            offscreen.drawString(e.toString(), 0, 100, 0);
            repaint();
            System.gc();
            delay(3000);
            return false;
        }
        // Newlines become spaces so question and answers can span lines in the file.
        String questionSource = questionRemainder.replace('\n', ' ');
        // Question text runs from the first '>' to the first '{'.
        questionText = questionSource.substring(questionSource.indexOf(">") + 1, questionSource.indexOf("{"));
        currentPos = questionText.length();
        // Up to five '{' are checked for a following '*'; the first hit sets correctAnswer, and
        // replacing every '*' with a space turns its "{*}" into the "{ }" delimiter the split
        // below looks for. Example: "<3>Sky?{ }Red{*}Blue{ }Green" gives correctAnswer 2.
        for (byte i = 0; i < answerCount; i++) {
            currentPos = questionSource.indexOf("{", currentPos) + 1;
            if (questionSource.charAt(currentPos) == '*') {
                correctAnswer = (byte) (i + 1);
                questionSource = questionSource.replace('*', ' ');
                break;
            }
        }
        if (correctAnswer == 0) {
            offscreen.setColor(0xD5D5D3);
            offscreen.fillRect(0, 0, SCREEN_WIDTH, 160);
            offscreen.setColor(0xFA0606);
            offscreen.drawString("Sorry, dont find correct answer", 5, 10, 0);
            offscreen.drawString("in " + questionId + " question!", 5, 20, 0);
            repaint();
            System.gc();
            delay(3000);
            return false;
        }
        // Each answer lies between two "{ }" markers; the last one takes the rest and fixes
        // answerCount. In the example above, i = 2 finds no further marker, so Green ends the list
        // and answerCount becomes 3.
        currentPos = questionText.length();
        for (byte i = 0; i < answerCount; i++) {
            currentPos = questionSource.indexOf("{ }", currentPos) + 3;
            space = questionSource.indexOf("{ }", currentPos);
            if (space == -1) {
                answerTexts[i] = questionSource.substring(currentPos);
                answerCount = (byte) (i + 1);
                break;
            } else {
                answerTexts[i] = questionSource.substring(currentPos, questionSource.indexOf("{ }", currentPos));
            }
        }
        // A single answer, found when the first marker has no successor, is rejected.
        if (answerCount < 2) {
            offscreen.setColor(0xD5D5D3);
            offscreen.fillRect(0, 0, SCREEN_WIDTH, 160);
            offscreen.setColor(0xFA0606);
            offscreen.drawString("Sorry, number of answer < 2", 5, 10, 0);
            offscreen.drawString("Question " + questionId + " is incorrect!", 5, 20, 0);
            repaint();
            System.gc();
            delay(3000);
            return false;
        }
        // Trimming drops the spaces left by the delimiters and by the newline replacement.
        questionText = questionText.trim();
        for (byte i = 0; i < answerCount; i++) {
            answerTexts[i] = answerTexts[i].trim();
        }
        return true;
    }

    /**
     * Whole game flow on gameThread: first-time hero choice and naming, gender tables, the welcome
     * scene, the course loop, then the graduation and reward screens. Each phase blocks in a loop
     * until a key handler sets loopDone.
     */
    public final void run() {
        try {
      
        // Hero choice and naming run only on a fresh start, with courseLevel 0 and no name yet.
        if (this.courseLevel == 0 && this.playerName.equals("")) {
            int idx = 0;
            this.boyScrollX = 0;
            this.girlScrollX = 0;
            this.loopDone = false;
            this.inIntro = true;
            // The role-3 strips of both heroes serve as the choice-screen animation.
            this.boySprite = this.renderer.loadImage("/Boy_3.png");
            this.girlSprite = this.renderer.loadImage("/Girl_3.png");
            this.hintImage = this.renderer.loadImage("/Viberete_geroja.png");
            this.background = this.renderer.loadImage("/Choice_pers.png");
            while (!this.loopDone) {
                this.animateCharacterChoice(idx);
                this.repaint();
                this.delay(150);
                idx++;
            }
            System.gc();
            this.loopDone = false;
            this.nameEntryActive = true;
            this.runNameEntry();
            this.nameEntryActive = false;
            // A name of seven spaces becomes "Аноним"; any other is trimmed, which keeps inner
            // spaces.
            this.playerName = String.valueOf(this.nameChars);
            if (this.nameChars[0] == ' ' && this.nameChars[1] == ' '
                    && this.nameChars[2] == ' ' && this.nameChars[3] == ' '
                    && this.nameChars[4] == ' ' && this.nameChars[5] == ' '
                    && this.nameChars[6] == ' ') {
                this.playerName = "Аноним";
            } else {
                this.playerName = this.playerName.trim();
            }
            this.boySprite = null;
            this.girlSprite = null;
            this.background = null;
            this.loopDone = false;
        } 
        // Copies the four frame counts and sets widths and heights for roles 1..4; boy role 3 is
        // 51 by 159, the same frame size as on the choice screen.
        if (this.genderIndex == 1) {
            this.genderPrefix = "/Boy_";
            for (byte i = 0; i < 4; i++) {
                FRAME_LENGTHS[i] = BOY_FRAME_LENGTHS[i];
            }
            FRAME_WIDTHS[0] = 93;
            FRAME_WIDTHS[1] = 109;
            FRAME_WIDTHS[2] = 51;
            FRAME_WIDTHS[3] = 116;
            FRAME_HEIGHTS[0] = 155;
            FRAME_HEIGHTS[1] = 155;
            FRAME_HEIGHTS[2] = 159;
            FRAME_HEIGHTS[3] = 140;
        } else if (this.genderIndex == 0) {
            this.genderPrefix = "/Girl_";
            for (byte i = 0; i < 4; i++) {
                FRAME_LENGTHS[i] = GIRL_FRAME_LENGTHS[i];
            }
            FRAME_WIDTHS[0] = 73;
            FRAME_WIDTHS[1] = 125;
            FRAME_WIDTHS[2] = 73;
            FRAME_WIDTHS[3] = 147;
            FRAME_HEIGHTS[0] = 140;
            FRAME_HEIGHTS[1] = 141;
            FRAME_HEIGHTS[2] = 160;
            FRAME_HEIGHTS[3] = 110;
        }
        // Welcome scene, only before the first course: a still dean with a message, then an
        // animated Dek_2 loop.
        if (this.courseLevel == 0) {
            final Image endUp = this.renderer.loadImage("/End_Up.png");
            final Image endDown = this.renderer.loadImage("/End_Down.png");
            this.deanSprite = this.renderer.loadImage("/Dek_1.png");
            this.characterSprite = this.renderer.loadImage("/Pers_stat.png");
            this.renderer.drawImage(endUp, 0, 0);
            this.renderer.drawClipped(this.offscreen, this.deanSprite, 85, 30,
                    180, 45, 102);
            this.renderer.drawImage(endDown, 0, 160 - endDown.getHeight());
            if (this.genderPrefix == "/Girl_") {
                this.renderer.drawClipped(this.offscreen, this.characterSprite, 0,
                        45, 55,
                        55, 160);
            } else if (this.genderPrefix == "/Boy_") {
                this.renderer.drawClipped(this.offscreen, this.characterSprite, 0,
                        45, 0,
                        55, 160);
            }
            this.showMessage(0, 80 + 10, 130, 3, "Добро пожаловать в университет."
                    + " Надеюсь, Вы получите массу удовольствия от учебы в нашем университете!");
            this.repaint();
            this.deanSprite = null;
            // Only this wait collects code digits in handleDialogKey.
            this.hasInputFocus = true;
            this.waitForContinue();
            this.hasInputFocus = false;
            this.loopDone = false;
            this.dialogActive = true;
            this.deanSprite = this.renderer.loadImage("/Dek_2.png");
            this.girlScrollX = 0;
            for (int idx = 0; !this.loopDone; idx++) {
                if (this.musicRestartFlag) {
                    idx = 0;
                    this.girlScrollX = 0;
                    this.musicRestartFlag = false;
                }
                this.renderer.drawImage(endUp, 0, 0);
                this.renderer.drawImage(endDown, 0, 160 - endDown.getHeight());
                if (idx > 3) {
                    this.renderer.drawSpeechBubble(10, 90,
                            110, 1, "Наехало умников!"
                            + " Ну, ничего, все равно вылетишь на первом же экзамене.");
                }
                this.renderer.drawClipped(this.offscreen, this.deanSprite, 0, 10,
                        this.girlScrollX, 73, 70);
                if (idx % (DEAN_FRAME_LENGTHS[1] - 1) == 0) {
                    this.girlScrollX = 0;
                }
                this.girlScrollX += 73;
                this.renderer.drawButtonRow("Дальше",
                        78, 146, (byte) 5);
                this.renderer.drawButtonRow(" Меню",
                        0, 146, (byte) 4);
                if (idx == 5) {
                    this.renderer.playSound("/Laugh.amr", 2,
                            3);
                }
                this.repaint();
                this.delay(150);
            }
            this.renderer.releaseMusic();
            this.deanSprite = null;
            System.gc();
            this.delay(20);
            // Starts the course loop at course 1.
            this.courseLevel = 1;
        }
        // Runs while courseLevel is 1..5; a failed course is stepped back by showCourseResult, so
        // courseLevel++ returns it to the same number.
        while (this.courseLevel <= 5)
        {
            this.playLevelStart();
            this.background = this.renderer.loadImage("/background.png");
            // Each course reads its own resource, such as "/Res3.txt" for course 3.
            final String coursePath = "/Res" + courseLevel + ".txt";     
            final InputStream input = getClass().getResourceAsStream(coursePath);
            try {
                this.loadQuestions(input);
            } catch (Exception e) {
                // A load failure is shown for five seconds, after which the flow continues.
                offscreen.setColor(0xFA0606);
                offscreen.drawString("Sorry, file " + coursePath + " is incorrect!", 5, 10, 0);
                offscreen.drawString("What to do:", 5, 25, 0);
                offscreen.drawString("1. Check the numbering of last", 5, 40, 0);
                offscreen.drawString("question.", 5, 50, 0);
                offscreen.drawString("2. Check the correctness and ", 5, 65, 0);
                offscreen.drawString("presence of this file.", 5, 75, 0);
                offscreen.drawString(e.getClass().getName(), 5, 90, 0);
                repaint();
                delay(5000);
            }
            fadeTransition();
            this.renderer.playSound("/Kurs.mid", 1, -1);
            // A failed draw decrements questionIndex before the increment, so the same question
            // number is tried again.
            questionIndex = 1;
            while (questionIndex <= 5) {
                if (musicRestartFlag) {
                    this.renderer.playSound("/Kurs.mid", 1, -1);
                    musicRestartFlag = false;
                }
                if (loadRandomQuestion()) {
                    this.loopDone = false;
                    this.answerActive = true;
                    this.answerCursor = 0;
                    // Redraws every 200 ms until handleAnswerKey accepts a choice.
                    while (!this.loopDone) {
                        drawQuestion();
                        offscreen.setColor(0x2D0593);
                        offscreen.drawString("" + courseLevel + " КУРС. " + questionIndex + " ВОПРОС.", 20, 10, 0);
                        this.drawAnswerProgress();
                        this.repaint();
                        this.delay(200);
                    }
                    System.gc();
                    this.showAnswerFeedback();
                } else {
                    questionIndex--;
                }
                questionIndex++;
            }
            this.background = null;
            this.characterSprite = null;
            System.gc();
            this.showCourseResult();
            this.renderer.releaseMusic();
            courseLevel++;
        }  
        // Graduation scene, reached once courseLevel passes 5.
        background = this.renderer.loadImage("/Stage_2.png");
        characterSprite = this.renderer.loadImage("/Pers_stat.png");
        this.renderer.drawImage(this.background, 0, 0);
        this.renderer.drawClipped(this.offscreen, 
                this.renderer.loadImage("/Prof_1.png"),
                78,
                50, 56 * 7, 56, 150);
        this.renderer.drawClipped(this.offscreen, this.renderer.loadImage("/Prof_2.png"),
                18, 50,
                0, 105, 171);
        if (this.genderPrefix == "/Girl_") {
            this.renderer.drawClipped(this.offscreen, this.characterSprite, 0,
                    55, 55,
                    55, 160);
        } else if (this.genderPrefix == "/Boy_") {
            this.renderer.drawClipped(this.offscreen, this.characterSprite, 0,
                    55, 0,
                    55, 160);
        }
        this.showMessage(10, 0, 130, 4, "Поздравляем, Вы успешно окончили курс обучения в нашем университете. Теперь можете забрать свой диплом.");
        this.repaint();
        this.waitForContinue();
        // With courseLevel now 6, this plays the closing dean scene and steps courseLevel back to
        // 5.
        this.showLevelIntro();
        
        // Created here because showFinalResults hands the player to it.
        gameCanvas = new GameCanvas();
        professorSprite = null;
        deanSprite = null;
        savedBackground = null;
        characterSprite = null;
        background = null;
        this.showFinalResults();
        } catch (Exception e) {
            System.out.println("Null");
        }
    }

    /**
     * Starts run; a second call throws IllegalThreadStateException, as Java threads start only
     * once.
     */
    public final void startThread() {
        this.gameThread.start();
    }

    /**
     * Blocks gameThread until a continue key: dialogActive routes keys to handleDialogKey, which
     * sets loopDone. It polls every 100 ms and clears loopDone on exit, so the next loop starts
     * fresh.
     */
    public final void waitForContinue() {
        this.dialogActive = true;
        this.loopDone = false;
        this.renderer.drawButtonRow("Дальше", 78, 146, (byte) 5);
        this.renderer.drawButtonRow(" Меню", 0, 146, (byte) 4);
        repaint();
        while (!this.loopDone) {
            this.delay(100);
        }
        System.gc();
        this.loopDone = false;
    }

    /**
     * Shows the scene drawn so far, pauses a second, then draws the bubble into the buffer; the
     * bubble becomes visible at the caller's next repaint.
     */
    public final void showMessage(int x, int y, int width, int tailDirection, String text) {
        repaint();
        delay(1000);
        System.gc();
        renderer.drawSpeechBubble(x, y, width, tailDirection, text);
    }

    static {
        // Girl and boy frame counts per role. DEAN_FRAME_LENGTHS[1] drives the Dek_2 dean
        // animation, and PROFESSOR_FRAME_LENGTHS[0] and [1] drive the Prof_1 and Prof_2 reactions.
        FRAME_HEIGHTS = new int[5];
        // Size 4 matches the four entries run copies from the girl or boy table.
        FRAME_LENGTHS = new int[4];
        GIRL_FRAME_LENGTHS = new int[]{10, 8, 8, 8};
        BOY_FRAME_LENGTHS = new int[]{8, 8, 13, 10};
        DEAN_FRAME_LENGTHS = new int[]{8, 12};
        PROFESSOR_FRAME_LENGTHS = new int[]{11, 9, 10, 8};
    }
}
