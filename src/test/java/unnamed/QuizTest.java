/*
 * Plays the quiz canvas through Phone: the hero and name screens, the code prompt, five questions
 * per course, and leaving through the menu. It then checks fields read by reflection, painted
 * pixels, and the "Level" record store. Most tests wait on a boolean field of the game with
 * skipTo, which presses the right soft key at each waiting scene, so they stay in step with the
 * game's own thread. The parser tests build a QuizCanvas without starting its thread and feed it
 * text directly through the sourceText, questionCount and questionUsed fields.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.act;
import static unnamed.Phone.answer;
import static unnamed.Phone.get;
import static unnamed.Phone.pixel;
import static unnamed.Phone.press;
import static unnamed.Phone.set;
import static unnamed.Phone.skipTo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import killdekan.KillDekanMidlet;

/** Hero and name, the welcome code, a course, its result, the game menu, the save. */
public class QuizTest {

    @Test
    public void newGameChoosesHeroAndName() throws Exception {
        QuizCanvas quiz = Phone.newGame();
        skipTo(quiz, "inIntro");
        // RIGHT moves the hero choice from 0 to 1. The later LEFT and RIGHT return it to 1, which
        // the "/Boy_" prefix reflects at the end.
        act(quiz, Canvas.RIGHT);
        assertEquals(1, quiz.genderIndex);
        act(quiz, Canvas.LEFT);
        act(quiz, Canvas.RIGHT);
        press(quiz, Phone.RIGHT_SOFT);
        skipTo(quiz, "nameEntryActive");
        // UP on the first cell turns its space into the first capital letter. Two UPs on the
        // second cell step past the first small letter to the second, giving a two-letter name
        // once KEY_NUM5 confirms it.
        act(quiz, Canvas.UP);
        act(quiz, Canvas.RIGHT);
        act(quiz, Canvas.UP);
        act(quiz, Canvas.UP);
        press(quiz, Canvas.KEY_NUM5);
        // playerName stays empty until the game thread has taken the confirmed name, so the test
        // waits for it.
        Phone.until("the name", () -> !quiz.playerName.equals(""));
        assertEquals("Аб", quiz.playerName);
        assertEquals("/Boy_", quiz.genderPrefix);
    }

    @Test
    public void nameCellsWrapAndAllSpacesGiveAnonymous() throws Exception {
        Phone.boot();
        QuizCanvas quiz = new QuizCanvas(Phone.display(), (KillDekanMidlet) Phone.midlet());
        // handleNameKey is called directly on a canvas whose thread has not started. cursorPos
        // counts cells from 1: LEFT on cell 1 wraps to 7, and RIGHT on 7 wraps back to 1.
        quiz.handleNameKey(quiz.getKeyCode(Canvas.LEFT));
        assertEquals(7, quiz.cursorPos);
        quiz.handleNameKey(quiz.getKeyCode(Canvas.RIGHT));
        assertEquals(1, quiz.cursorPos);
        // The first cell cycles through capitals and the others through small letters, with a
        // space between the ends. DOWN from a space gives the last letter, UP from the last letter
        // gives a space, and UP from a space gives the first letter.
        quiz.handleNameKey(quiz.getKeyCode(Canvas.DOWN));
        assertEquals('Я', quiz.nameChars[0]);
        quiz.handleNameKey(quiz.getKeyCode(Canvas.UP));
        assertEquals(' ', quiz.nameChars[0]);
        quiz.handleNameKey(quiz.getKeyCode(Canvas.RIGHT));
        quiz.handleNameKey(quiz.getKeyCode(Canvas.DOWN));
        assertEquals('я', quiz.nameChars[1]);
        quiz.handleNameKey(quiz.getKeyCode(Canvas.UP));
        assertEquals(' ', quiz.nameChars[1]);
        quiz.handleNameKey(quiz.getKeyCode(Canvas.UP));
        assertEquals('а', quiz.nameChars[1]);
        quiz.handleNameKey(quiz.getKeyCode(Canvas.DOWN));
        assertEquals(' ', quiz.nameChars[1]);
        // Every cell is still a space, so confirming gives the default name.
        quiz.startThread();
        Phone.display().setCurrent(quiz);
        Phone.passIntro(quiz);
        Phone.until("the name", () -> !quiz.playerName.equals(""));
        assertEquals("Аноним", quiz.playerName);
    }

    @Test
    public void welcomeCodeMarksTheRightAnswer() throws Exception {
        QuizCanvas quiz = Phone.newGame();
        Phone.passIntro(quiz);
        skipTo(quiz, "hasInputFocus");
        // The eight key presses leave the code field at "922663". Acceptance is checked only once
        // the answers are on screen, after a short wait for the game thread.
        for (int key : new int[] {1, 0, 9, 2, 2, 6, 6, 3}) {
            press(quiz, Canvas.KEY_NUM0 + key);
        }
        assertEquals("922663", get(quiz, "codeInput"));
        skipTo(quiz, "answerActive");
        Thread.sleep(300);
        assertTrue(quiz.codeAccepted);
    }

    @Test
    public void welcomeCodeOfElevenDigitsIsRefusedAndTheCourseGoesOn() throws Exception {
        QuizCanvas quiz = Phone.newGame();
        Phone.passIntro(quiz);
        skipTo(quiz, "hasInputFocus");
        // Eleven presses of 9 give a code the game refuses, yet the first answer still counts and
        // the course moves on to question 2.
        for (int i = 0; i < 11; i++) {
            press(quiz, Canvas.KEY_NUM9);
        }
        answer(quiz, true);
        Phone.skipUntil(quiz, "question 2", () -> (Byte) get(quiz, "questionIndex") == 2);
        assertFalse(quiz.codeAccepted);
    }

    @Test
    public void courseAsksFiveDifferentQuestionsAndFillsTheBoxes() throws Exception {
        QuizCanvas quiz = Phone.newGame();
        Phone.passIntro(quiz);
        Set<String> questions = new HashSet<>();
        // Three of the five answers are right, which is the course score checked at the end.
        boolean[] right = {true, false, true, true, false};
        for (int i = 0; i < 5; i++) {
            skipTo(quiz, "answerActive");
            questions.add((String) get(quiz, "questionText"));
            if (i == 0) {
                // Course 1 stands on Stage_1_Up with End_Down along the bottom.
                Image stage = (Image) get(quiz, "savedBackground");
                // Two pixels of the saved background, one near the top and one near the bottom,
                // are read straight from the image rather than through paint.
                int[] rgb = new int[2];
                stage.getRGB(rgb, 0, 1, 64, 10, 1, 1);
                stage.getRGB(rgb, 1, 1, 64, 150, 1, 1);
                assertEquals(0x6AA59A, rgb[0] & 0xFFFFFF);
                assertEquals(0x5A4A3A, rgb[1] & 0xFFFFFF);
            }
            // The pause lets the game thread repaint the boxes after the last answer.
            Thread.sleep(300);
            if (i > 0) {
                // The boxes of the questions answered so far: green for right, red for wrong.
                for (int j = 0; j < i; j++) {
                    // Box j sits at x 12 + 10j on row 147. After two answers, for example, the
                    // boxes at 12 and 22 hold their colours and the one at 32 keeps the empty
                    // colour.
                    assertEquals(right[j] ? 0x00FF00 : 0xFF0000, pixel(quiz, 12 + j * 10, 147));
                }
                assertEquals(0xC8C8B4, pixel(quiz, 12 + i * 10, 147));
            }
            if (i == 1) {
                // The arrows move the cursor and FIRE chooses; DOWN from the last answer wraps.
                int correct = (Byte) get(quiz, "correctAnswer");
                int count = (Byte) get(quiz, "answerCount");
                act(quiz, Canvas.UP);
                assertEquals((byte) (count - 1), get(quiz, "answerCursor"));
                act(quiz, Canvas.DOWN);
                if (correct == 1) {
                    act(quiz, Canvas.DOWN);
                }
                act(quiz, Canvas.FIRE);
            } else {
                answer(quiz, right[i]);
            }
        }
        // Five distinct texts show that no question repeats within this course.
        assertEquals(5, questions.size());
        skipTo(quiz, "dialogActive");
        assertEquals(3, quiz.scores[1]);
    }

    @Test
    public void failedCourseRepeatsWipedAndPassedCourseAddsToTotal() throws Exception {
        QuizCanvas quiz = Phone.newGame();
        Phone.passIntro(quiz);
        // Two right answers fail the course: it starts over at level 1, with the course score and
        // the total both back at 0. Four right answers then pass it, so scores[1] and the total
        // scores[0] both become 4 and the level becomes 2.
        Phone.playCourse(quiz, 2);
        skipTo(quiz, "answerActive");
        assertEquals(1, quiz.courseLevel);
        assertEquals(0, quiz.scores[1]);
        assertEquals(0, quiz.scores[0]);
        Phone.playCourse(quiz, 4);
        Phone.skipUntil(quiz, "course 2", () -> quiz.courseLevel == 2);
        assertEquals(4, quiz.scores[1]);
        assertEquals(4, quiz.scores[0]);
    }

    @Test
    public void gameMenuResumesAndItsExitSaves() throws Exception {
        QuizCanvas quiz = Phone.newGame();
        MIDlet midlet = Phone.midlet();
        skipTo(quiz, "inIntro");
        press(quiz, Phone.RIGHT_SOFT);
        skipTo(quiz, "nameEntryActive");
        // One UP gives a one-letter name, which the save record holds at the end.
        act(quiz, Canvas.UP);
        press(quiz, Phone.RIGHT_SOFT);
        skipTo(quiz, "hasInputFocus");
        // The left soft key during the code prompt opens the main menu in resume mode. FIRE on its
        // first item returns to the same canvas with the input focus kept.
        press(quiz, Phone.LEFT_SOFT);
        MainMenuCanvas menu = Phone.menu(Phone.current(MainMenuCanvas.class));
        assertTrue(menu.resumeMode);
        act(menu, Canvas.FIRE);
        assertSame(quiz, Phone.current(QuizCanvas.class));
        assertTrue((Boolean) get(quiz, "hasInputFocus"));
        // The star key also opens the menu. UP wraps to the last item, and FIRE on it saves and
        // ends the MIDlet.
        press(quiz, Canvas.KEY_STAR);
        menu = Phone.menu(Phone.current(MainMenuCanvas.class));
        act(menu, Canvas.UP);
        act(menu, Canvas.FIRE);
        Phone.until("the MIDlet to end", () -> Phone.midlet() != midlet);
        RecordStore store = RecordStore.openRecordStore("Level", false);
        // Record 1 is laid out as Phone.startWithSave writes it: the name, then a level byte and a
        // gender byte, here both 0.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("А", in.readUTF());
        assertEquals(0, in.readByte());
        assertEquals(0, in.readByte());
    }

    @Test
    public void savedGameShowsProfileAndContinuesAtItsCourse() throws Exception {
        MainMenuCanvas menu = Phone.startWithSave("Петя", 3, 1, new int[] {9, 4, 5, 2, 0, 0});
        QuizCanvas quiz = (QuizCanvas) get(menu, "quizCanvas");
        // hasSave is set because startWithSave put a record into "Level" before the menu was
        // built.
        assertTrue(menu.hasSave);
        // FIRE on the first item shows the saved profile below the menu. UP and FIRE then leave
        // it, Phone.menu waits for the selected button on row 22 again, and two FIREs continue the
        // saved game.
        act(menu, Canvas.FIRE);
        // The profile panel stands below the menu.
        assertEquals(8530688, pixel(menu, 6, 101));
        act(menu, Canvas.UP);
        act(menu, Canvas.FIRE);
        Phone.menu(menu);
        act(menu, Canvas.FIRE);
        act(menu, Canvas.FIRE);
        assertSame(quiz, Phone.current(QuizCanvas.class));
        skipTo(quiz, "dialogActive");
        assertEquals(3, quiz.courseLevel);
        assertEquals("Петя", quiz.playerName);
        assertEquals("/Boy_", quiz.genderPrefix);
        // A loaded game skips the hero and name screens and resumes at the saved level with the
        // saved name and hero.
        assertFalse((Boolean) get(quiz, "inIntro"));
    }

    @Test
    public void loadGameReadsPassedCoursesAndNewGameDeletesTheSave() throws Exception {
        MainMenuCanvas menu = Phone.startWithSave("Петя", 3, 1, new int[] {9, 4, 5, 2, 0, 0});
        QuizCanvas quiz = (QuizCanvas) get(menu, "quizCanvas");
        assertEquals(3, quiz.courseLevel);
        assertEquals(1, quiz.genderIndex);
        // At level 3 only the total and the scores of courses 1 and 2 are loaded, so the stored 2
        // for course 3 is dropped. At level 6 all six come back.
        assertArrayEquals(new byte[] {9, 4, 5, 0, 0, 0}, quiz.scores);
        // A save from the closing scenes holds all six scores.
        menu = Phone.startWithSave("Петя", 6, 1, new int[] {24, 5, 5, 5, 4, 5});
        quiz = (QuizCanvas) get(menu, "quizCanvas");
        assertArrayEquals(new byte[] {24, 5, 5, 5, 4, 5}, quiz.scores);
        // FIRE, DOWN, FIRE picks the second item under the first main menu item. It starts a new
        // game on the same canvas, zeroes the level and scores, and deletes the record.
        act(menu, Canvas.FIRE);
        act(menu, Canvas.DOWN);
        act(menu, Canvas.FIRE);
        assertSame(quiz, Phone.current(QuizCanvas.class));
        skipTo(quiz, "inIntro");
        assertEquals(0, quiz.courseLevel);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0}, quiz.scores);
        assertEquals(0, RecordStore.openRecordStore("Level", true).getNumRecords());
    }

    @Test
    public void questionParserAcceptsGoodEntriesAndRejectsBrokenOnes() throws Exception {
        Phone.boot();
        QuizCanvas quiz = new QuizCanvas(Phone.display(), (KillDekanMidlet) Phone.midlet());
        // A line break inside the question becomes a space, and each brace mark opens an answer.
        // The answer marked {*} is the right one, counted from 1.
        assertTrue(parse(quiz, "<1>Вопрос\nдлинный?{ }да{*}нет{ }может быть\n", 1));
        assertEquals("Вопрос длинный?", get(quiz, "questionText"));
        assertEquals((byte) 3, get(quiz, "answerCount"));
        assertEquals((byte) 2, get(quiz, "correctAnswer"));
        assertArrayEquals(new String[] {"да", "нет", "может быть"},
                java.util.Arrays.copyOf((String[]) get(quiz, "answerTexts"), 3));
        // An entry with no {*} mark, or with a single answer, is rejected.
        assertFalse(parse(quiz, "<1>Вопрос?{ }да{ }нет", 1));
        assertFalse(parse(quiz, "<1>Вопрос?{*}да", 1));
        // Question 1 of 2 with no tag <2> after it.
        assertFalse(parse(quiz, "<1>Вопрос?{*}да{ }нет", 2));
        assertEquals(Boolean.TRUE, ((boolean[]) get(quiz, "questionUsed"))[0]);
    }

    /** Parses question 1 of the given text, as loadQuestions leaves it. */
    private static boolean parse(QuizCanvas quiz, String text, int count) throws Exception {
        set(quiz, "sourceText", text);
        set(quiz, "questionCount", count);
        set(quiz, "questionUsed", new boolean[count]);
        boolean[] used = (boolean[]) get(quiz, "questionUsed");
        // For a count above 1 the last question is marked used in advance. With a count of 2, the
        // random pick can therefore only parse question 1 or fall on the used one.
        used[count - 1] = count > 1;
        boolean parsed = false;
        // The loop repeats picks that fall on a used question and ends after the call that marks
        // question 1, so its result is the one returned.
        while (!used[0]) {
            parsed = quiz.loadRandomQuestion();
        }
        return parsed;
    }

    @Test
    public void courseFilesLoadAndBrokenOnesThrow() throws Exception {
        Phone.boot();
        QuizCanvas quiz = new QuizCanvas(Phone.display(), (KillDekanMidlet) Phone.midlet());
        for (int course = 1; course <= 5; course++) {
            quiz.loadQuestions(getClass().getResourceAsStream("/Res" + course + ".txt"));
            int count = (Integer) get(quiz, "questionCount");
            assertTrue(count >= 5);
            // Each call parses one unused question, or returns false on a used pick.
            boolean[] used = (boolean[]) get(quiz, "questionUsed");
            // A call that marks no new question is a used pick and is simply repeated. The loop
            // ends only after every question of the file was parsed once.
            for (int parsed = 0; parsed < count; ) {
                int before = countUsed(used);
                boolean ok = quiz.loadRandomQuestion();
                if (countUsed(used) > before) {
                    assertTrue("a question of /Res" + course + ".txt", ok);
                    parsed++;
                }
            }
        }
        // A null stream and a stream of eight zero bytes both make loadQuestions throw.
        assertThrows(RuntimeException.class, () -> quiz.loadQuestions(null));
        assertThrows(RuntimeException.class, () -> quiz.loadQuestions(new ByteArrayInputStream(new byte[8])));
    }

    private static int countUsed(boolean[] used) {
        int count = 0;
        for (boolean flag : used) {
            count += flag ? 1 : 0;
        }
        return count;
    }
}
