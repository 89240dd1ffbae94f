/*
 * Runs the start-up screens of the quiz game on its own thread: a logo splash, the start menu, a
 * player profile, options, sound toggles and scrolling help pages, all drawn into a 128x160 back
 * buffer that paint() copies to the screen. Each menu loop redraws its buttons every 100 ms until
 * menuDone is set by keyPressed on the UI thread, through handleMenuKey or handleScrollKey. So
 * selectedItem, itemCount, menuActive, awaitingKey, menuDone and scrollOffset are shared between
 * the two threads. Menus hand control to one another by direct calls, and the chain unwinds to
 * run() only after a choice that opens no further menu. Player progress lives in quizCanvas fields
 * and is kept in record 1 of the "Level" record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import killdekan.KillDekanMidlet;

// ================================================================
//  СТАРТОВЫЙ ЭКРАН
//  Загрузка игры, главное меню, помощь, настройки.
// ================================================================
public final class MainMenuCanvas extends Canvas implements Runnable {
	/**
	 * Decoded contents of /help.txt, filled by showHelp and searched by showHelpSection; set to
	 * null when leaving the help menu.
	 */
	private String helpText;
	/**
	 * While true, key presses go to handleMenuKey; FIRE clears it.
	 */
	private boolean menuActive;
	/**
	 * True while a help page waits for a key; handleScrollKey clears it so the page loop redraws.
	 */
	private boolean awaitingKey;
	private final Font boldFont;
	private Display display;
	private Image screenBackground;
	private Graphics backGraphics;
	private Image titleImage;
	/**
	 * Every screen is drawn here through backGraphics; paint() only copies it.
	 */
	private Image backBuffer;
	/**
	 * Set only by the exit item, so run() does not switch to the game screen afterwards.
	 */
	private boolean exitChosen = false;
	/**
	 * Keeps the splash to the first time the start menu is shown by this canvas.
	 */
	private boolean showLogo;
	private QuizCanvas quizCanvas;
	public KillDekanMidlet midlet;
	/**
	 * One-based index of the highlighted item, wrapped within 1..itemCount by handleMenuKey.
	 */
	private byte selectedItem;
	private GameUi renderer;
	private byte itemCount;
	/**
	 * Index of the first help line shown; UP and DOWN change it within the bounds checked in
	 * handleScrollKey.
	 */
	public int scrollOffset;
	private WrappedText textPage;
	/**
	 * Ends the current menu or help-page loop; FIRE, key code -6 and showProfile's new-game choice
	 * set it.
	 */
	private boolean menuDone;
	/**
	 * True when the menu is reopened over a running game: no save is loaded, no splash is shown,
	 * and the first item reads as continue.
	 */
	public boolean resumeMode;
	private final Font normalFont;
	private boolean soundOn = true;
	/**
	 * Set by loadGame when record 1 holds data; decides whether the first item opens the profile.
	 */
	public boolean hasSave;
	private Thread thread;
	private boolean vibrationOn = true;

	/**
	 * The back buffer and its Graphics are created before GameUi, which draws into backGraphics.
	 */
	public MainMenuCanvas(Display display, boolean resumeMode, KillDekanMidlet midlet, QuizCanvas quizCanvas) {
		this.scrollOffset = 0;
		this.thread = new Thread(this);
		this.menuDone = false;
		this.awaitingKey = false;
		this.menuActive = false;
		this.showLogo = true;
		this.normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.midlet = midlet;
		this.display = display;
		this.quizCanvas = quizCanvas;
		this.resumeMode = resumeMode;
		this.setFullScreenMode(true);
		this.backBuffer = Image.createImage(128, 160);
		this.backGraphics = this.backBuffer.getGraphics();
		this.backGraphics.setFont(this.normalFont);
		this.renderer = new GameUi(this.display, this.backGraphics);
		// Copies the quiz canvas's sound settings so both renderers start alike; soundOn and
		// vibrationOn then mirror them.
		this.renderer.setSoundOptions(this.quizCanvas.renderer.soundEnabled, this.quizCanvas.renderer.effectsEnabled);
		this.textPage = new WrappedText("Empty", this.backGraphics.getFont(), 123);
		this.hasSave = false;
		this.soundOn = this.renderer.soundEnabled;
		this.vibrationOn = this.renderer.effectsEnabled;
	}

	/**
	 * Removes the save record store; any record store error is ignored.
	 */
	public final void deleteSave() {
		try {
			// Opening with create set to true makes the store exist, so the delete below has a
			// store to remove.
			RecordStore store = RecordStore.openRecordStore("Level", true);

			try {
				if (store != null) {
					// The store must be closed first, because deleteRecordStore fails on a store
					// that this MIDlet still has open.
					store.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e) {
			}

			RecordStore.deleteRecordStore("Level");
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Reads and decodes the whole help file, then runs a three-item menu whose choice opens a help
	 * page or returns to the settings menu.
	 */
	public final void showHelp() {
		InputStream input = this.getClass().getResourceAsStream("/help.txt");

		try {
			// If the resource is missing the stream is null and this call throws, so the handler
			// shows the error and quits.
			StringBuffer buffer = new StringBuffer(input.available());
			int value;

			while (-1 != (value = input.read())) {
				// each byte is XORed with 87; Windows-1251 Cyrillic is mapped to Unicode
				int decoded = value ^ 87;
				// Example: a decoded value of 200 becomes 1048; values 128 to 191 other than 168
				// and 184 pass through unchanged.
				if (decoded > 191) {
					decoded += 848;
				} else if (decoded >= 128) {
					if (decoded == 184) {
						decoded = 1105;
					} else if (decoded == 168) {
						decoded = 1025;
					}
				}

				buffer.append((char) decoded);
			}

			this.helpText = buffer.toString();
			input.close();
		} catch (Exception e) {
			this.renderer.showMessage("Sorry, file \'help.txt\' is incorrect!");
			this.pause(5000);
			this.exitGame();
		}

		this.itemCount = 3;
		this.menuActive = true;
		this.menuDone = false;
		this.selectedItem = 1;
		// Background and title are drawn once; the loop only redraws the buttons over them.
		this.renderer.drawImage(this.screenBackground, 0, 0);
		this.renderer.drawImage(this.titleImage, 3, 115);

		for (; !this.menuDone; this.pause(100)) {
			if (this.selectedItem == 1) {
				this.renderer.drawCenteredButton("   Правила", 10, 10, true, (byte) 7);
				this.renderer.drawCenteredButton("Управление", 10, 30, false, (byte) 7);
				this.renderer.drawCenteredButton("    Назад", 10, 50, false, (byte) 7);
			} else if (this.selectedItem == 2) {
				this.renderer.drawCenteredButton("   Правила", 10, 10, false, (byte) 7);
				this.renderer.drawCenteredButton("Управление", 10, 30, true, (byte) 7);
				this.renderer.drawCenteredButton("    Назад", 10, 50, false, (byte) 7);
			} else if (this.selectedItem == 3) {
				this.renderer.drawCenteredButton("   Правила", 10, 10, false, (byte) 7);
				this.renderer.drawCenteredButton("Управление", 10, 30, false, (byte) 7);
				this.renderer.drawCenteredButton("    Назад", 10, 50, true, (byte) 7);
			}

			this.repaint();
		}

		// Each page returns here by calling showHelp again, so the help file is read anew after
		// every page.
		if (this.selectedItem == 1) {
			this.showHelpSection("ПРАВИЛА");
		} else if (this.selectedItem == 2) {
			this.showHelpSection("УПРАВЛЕНИЕ");
		} else if (this.selectedItem == 3) {
			this.helpText = null;
			this.menuActive = true;
			this.menuDone = false;
			this.showSettings();
		}
	}

	/**
	 * Shows the start menu; its play item leads to the profile, the game screen or, on exit,
	 * quitting the MIDlet.
	 */
	public final void showStartMenu() {
		this.titleImage = this.renderer.loadImage("/Ubej_dekana.png");
		this.screenBackground = this.renderer.loadImage("/Screen.png");

		// The save is loaded and the splash shown only outside resume mode; showLogo limits the
		// splash to once.
		if (!this.resumeMode) {
			this.loadGame();
			if (this.showLogo) {
				this.showLogo = false;
				Image logo = this.renderer.loadImage("/Logo_1.png");
				// Clears the whole buffer to white before drawing the logo.
				this.backGraphics.setColor(16777215);
				this.backGraphics.fillRect(0, 0, 128, 160);
				this.renderer.drawImage(logo, 0, 60);
				this.repaint();
				this.pause(3000);
				this.renderer.drawImage(this.screenBackground, 0, 0);
				this.renderer.drawImage(this.titleImage, 2, 5);
				this.repaint();
				this.pause(2000);
			}
		}

		// The first label depends on state: a save gives one label, no save gives another and
		// clears the profile fields, and resume mode gives a third.
		String playItem;
		this.selectedItem = 1;
		this.itemCount = 3;
		if (!this.resumeMode) {
			if (this.hasSave) {
				playItem = "     Игра";
			} else {
				playItem = " Новая игра";
				this.quizCanvas.playerName = "";
				this.quizCanvas.courseLevel = 0;
				this.quizCanvas.genderIndex = 0;
				this.quizCanvas.codeAccepted = false;
			}
		} else {
			playItem = "Продолжить";
		}

		String optionsItem = "    Опции";
		String exitItem = "    Выход";
		this.renderer.drawImage(this.screenBackground, 0, 0);
		this.renderer.drawImage(this.titleImage, 2, 115);

		for (; !this.menuDone; this.pause(100)) {
			if (this.selectedItem == 1) {
				this.renderer.drawCenteredButton(playItem, 10, 10, true, (byte) 7);
				this.renderer.drawCenteredButton(optionsItem, 10, 30, false, (byte) 7);
				this.renderer.drawCenteredButton(exitItem, 10, 50, false, (byte) 7);
			} else if (this.selectedItem == 2) {
				this.renderer.drawCenteredButton(playItem, 10, 10, false, (byte) 7);
				this.renderer.drawCenteredButton(optionsItem, 10, 30, true, (byte) 7);
				this.renderer.drawCenteredButton(exitItem, 10, 50, false, (byte) 7);
			} else if (this.selectedItem == 3) {
				this.renderer.drawCenteredButton(playItem, 10, 10, false, (byte) 7);
				this.renderer.drawCenteredButton(optionsItem, 10, 30, false, (byte) 7);
				this.renderer.drawCenteredButton(exitItem, 10, 50, true, (byte) 7);
			}

			this.repaint();
		}

		// The first item with a save opens the profile; without a save or in resume mode no branch
		// runs and the method returns, so run() enters the game.
		if (this.selectedItem == 1 && this.hasSave) {
			this.showProfile();
		} else if (this.selectedItem == 2) {
			this.showSettings();
		} else if (this.selectedItem == 3) {
			// In resume mode the current progress is written before quitting. exitChosen is set
			// so run() does not switch to the game screen.
			if (this.resumeMode) {
				this.saveGame();
			}

			this.exitChosen = true;
			this.quizCanvas.loopDone = true;
			this.renderer.releaseMusic();
			this.exitGame();
		}

		System.gc();
		this.pause(20);
	}

	/**
	 * Extracts the text between "[section]" and "[/section]" in helpText and shows it as a
	 * scrollable page until key code -6 is pressed.
	 */
	public final void showHelpSection(String section) {
		String sectionText = "Error";

		try {
			// The opening marker is section.length() + 2 characters long, so start lands on the
			// first character after it; with a seven-letter section name found at index 0, start
			// is 9.
			int start = this.helpText.indexOf("[" + section + "]") + 2 + section.length();
			int end = this.helpText.indexOf("[/" + section + "]");
			// Any exception from indexOf or substring, including a null helpText, reaches the
			// handler, which shows a message and quits.
			sectionText = this.helpText.substring(start, end);
		} catch (Exception e) {
			this.renderer.showMessage("Sorry, file \'help.txt\' have incorrect formatting!");
			this.pause(5000);
			this.exitGame();
		}

		// Wraps the text to 118 pixels; lineCount then bounds scrolling.
		this.textPage.setText(sectionText, this.normalFont, 118);
		this.menuDone = false;

		while (!this.menuDone) {
			this.renderer.drawImage(this.renderer.loadImage("/background.png"), 0, 0);
			this.backGraphics.setColor(9474192);
			this.backGraphics.drawLine(0, 15, 123, 15);
			this.backGraphics.setColor(0);
			this.backGraphics.setFont(this.boldFont);
			this.backGraphics.drawString(section, 35, 2, 0);
			this.backGraphics.setFont(this.normalFont);

			// Draws at most 13 lines, at y = 15 to 135, starting at scrollOffset and stopping
			// early at the last line.
			for (int line = 0; line <= 12 && this.scrollOffset + line < this.textPage.lineCount; ++line) {
				this.backGraphics.drawString(this.textPage.getLine(this.scrollOffset + line), 5, 15 + line * 10, 0);
			}

			// The up arrow appears only when the page is scrolled; each arrow is a light triangle
			// shifted one pixel under a darker one.
			if (this.scrollOffset != 0) {
				this.backGraphics.setColor(8618234);
				this.backGraphics.fillTriangle(61, 151, 67, 151, 64, 145);
				this.backGraphics.setColor(2828417);
				this.backGraphics.fillTriangle(60, 151, 66, 151, 63, 145);
			}

			// Same bound that handleScrollKey uses before scrolling down, so the arrow shows only
			// when DOWN would move.
			if (this.scrollOffset + 12 < this.textPage.lineCount - 1) {
				this.backGraphics.setColor(8618234);
				this.backGraphics.fillTriangle(61, 153, 67, 153, 64, 159);
				this.backGraphics.setColor(2828417);
				this.backGraphics.fillTriangle(60, 153, 66, 153, 63, 159);
			}

			String backLabel = "Назад";
			this.renderer.drawButtonRow(backLabel, 0, 146, (byte) 4);
			this.repaint();

			// Spins in 100 ms steps until a key handled by handleScrollKey clears awaitingKey; the
			// page is then redrawn.
			for (this.awaitingKey = true; this.awaitingKey; this.pause(100)) {
				;
			}
		}

		System.gc();
		this.showHelp();
	}

	/**
	 * Shows the sound and vibration toggles; choosing one flips it, pushes both flags to both
	 * renderers and reopens this menu.
	 */
	public final void showSoundOptions() {
		// selectedItem is left as it is, so after a toggle the cursor stays on the item just
		// changed; showSettings sets it to 1 before the first entry.
		this.itemCount = 3;
		this.menuActive = true;
		this.menuDone = false;
		String soundItem = "Звук    ";
		String vibrationItem = "Вибро  ";
		String backItem = "      Назад";
		if (this.soundOn) {
			soundItem = soundItem + "ВКЛ";
		} else {
			soundItem = soundItem + "ВЫКЛ";
		}

		if (this.vibrationOn) {
			vibrationItem = vibrationItem + "ВКЛ";
		} else {
			vibrationItem = vibrationItem + "ВЫКЛ";
		}

		this.renderer.drawImage(this.screenBackground, 0, 0);
		this.renderer.drawImage(this.titleImage, 2, 115);

		for (; !this.menuDone; this.pause(100)) {
			if (this.selectedItem == 1) {
				this.renderer.drawCenteredButton(soundItem, 10, 10, true, (byte) 8);
				this.renderer.drawCenteredButton(vibrationItem, 10, 30, false, (byte) 8);
				this.renderer.drawCenteredButton(backItem, 10, 50, false, (byte) 8);
			} else if (this.selectedItem == 2) {
				this.renderer.drawCenteredButton(soundItem, 10, 10, false, (byte) 8);
				this.renderer.drawCenteredButton(vibrationItem, 10, 30, true, (byte) 8);
				this.renderer.drawCenteredButton(backItem, 10, 50, false, (byte) 8);
			} else if (this.selectedItem == 3) {
				this.renderer.drawCenteredButton(soundItem, 10, 10, false, (byte) 8);
				this.renderer.drawCenteredButton(vibrationItem, 10, 30, false, (byte) 8);
				this.renderer.drawCenteredButton(backItem, 10, 50, true, (byte) 8);
			}

			this.repaint();
		}

		if (this.selectedItem == 1) {
			if (this.soundOn) {
				this.soundOn = false;
			} else {
				this.soundOn = true;
			}

			this.quizCanvas.renderer.setSoundOptions(this.soundOn, this.vibrationOn);
			this.renderer.setSoundOptions(this.soundOn, this.vibrationOn);
			this.showSoundOptions();
		} else if (this.selectedItem == 2) {
			if (this.vibrationOn) {
				this.vibrationOn = false;
			} else {
				this.vibrationOn = true;
			}

			this.quizCanvas.renderer.setSoundOptions(this.soundOn, this.vibrationOn);
			this.renderer.setSoundOptions(this.soundOn, this.vibrationOn);
			this.showSoundOptions();
		} else if (this.selectedItem == 3) {
			this.helpText = null;
			this.menuActive = true;
			this.menuDone = false;
			this.showSettings();
		}
	}

	/**
	 * Shows the saved profile with continue, new game and back; details are drawn only while the
	 * first item is highlighted.
	 */
	public final void showProfile() {
		this.menuActive = true;
		this.selectedItem = 1;
		this.itemCount = 3;
		this.menuDone = false;
		String gender = "Не определен";
		if (this.quizCanvas.genderIndex == 0) {
			gender = "Женский";
		} else if (this.quizCanvas.genderIndex == 1) {
			gender = "Мужской";
		}

		String continueItem = " Продолжить";
		String newGameItem = "  Новая игра";
		String backItem = "     Назад";
		Image panel = this.renderer.createBackground(114, 56);

		while (!this.menuDone) {
			this.renderer.drawImage(this.screenBackground, 0, 0);
			this.renderer.drawImage(this.titleImage, 2, 115);
			if (this.selectedItem == 1) {
				this.backGraphics.setColor(8530688);
				this.backGraphics.fillRect(5, 100, 118, 160);
				this.renderer.drawImage(panel, 7, 102);
				this.textPage.draw(this.backGraphics, 0, "Имя: " + this.quizCanvas.playerName, 10, 105);
				this.textPage.draw(this.backGraphics, 0, "Пол: " + gender, 10, 115);
				// Level n is shown as n - 1 exams passed; level 0 is shown as 0.
				if (this.quizCanvas.courseLevel != 0) {
					this.textPage.draw(this.backGraphics, 0, "Сдано экзаменов: " + (this.quizCanvas.courseLevel - 1), 10, 125);
				} else {
					this.textPage.draw(this.backGraphics, 0, "Сдано экзаменов: " + this.quizCanvas.courseLevel, 10, 125);
				}

				this.textPage.draw(this.backGraphics, 0, "За курсы: ", 10, 135);
				this.textPage.draw(this.backGraphics, 0, "Всего баллов: " + this.quizCanvas.scores[0], 10, 145);

				// Course scores 1 to 5 are drawn at x = 58, 66, 74, 82 and 90, the last followed
				// by a period; scores[0] is the total shown above.
				for (int course = 1; course < 6; course++) {
					if (course != 5) {
						this.textPage.draw(this.backGraphics, 0, "" + this.quizCanvas.scores[course] + ", ", 50 + course * 8, 135);
					} else {
						this.textPage.draw(this.backGraphics, 0, "" + this.quizCanvas.scores[course] + ". ", 50 + course * 8, 135);
					}
				}

				this.renderer.drawCenteredButton(continueItem, 10, 10, true, (byte) 8);
				this.renderer.drawCenteredButton(newGameItem, 10, 30, false, (byte) 8);
				this.renderer.drawCenteredButton(backItem, 10, 50, false, (byte) 8);
			} else if (this.selectedItem == 2) {
				this.renderer.drawCenteredButton(continueItem, 10, 10, false, (byte) 8);
				this.renderer.drawCenteredButton(newGameItem, 10, 30, true, (byte) 8);
				this.renderer.drawCenteredButton(backItem, 10, 50, false, (byte) 8);
			} else if (this.selectedItem == 3) {
				this.renderer.drawCenteredButton(continueItem, 10, 10, false, (byte) 8);
				this.renderer.drawCenteredButton(newGameItem, 10, 30, false, (byte) 8);
				this.renderer.drawCenteredButton(backItem, 10, 50, true, (byte) 8);
			}

			this.repaint();
			this.pause(100);
		}

		// New game clears the profile and all six scores, deletes the save and leaves menuDone
		// set, so the chain returns to run() and the game starts. Continue leaves everything as
		// loaded.
		if (this.selectedItem == 2) {
			this.quizCanvas.playerName = "";
			this.quizCanvas.courseLevel = 0;
			this.quizCanvas.genderIndex = 0;
			this.quizCanvas.codeAccepted = false;

			for (int course = 0; course < 6; course++) {
				this.quizCanvas.scores[course] = 0;
			}

			this.deleteSave();
			this.menuActive = false;
			this.menuDone = true;
		} else if (this.selectedItem == 3) {
			this.menuActive = true;
			this.menuDone = false;
			this.showStartMenu();
		}
	}

	/**
	 * Shows the options menu leading to sound toggles, help, or back to the start menu.
	 */
	public final void showSettings() {
		this.menuActive = true;
		this.menuDone = false;
		this.selectedItem = 1;
		this.itemCount = 3;
		String settingsItem = "Настройки";
		String helpItem = "  Помощь";
		String backItem = "   Назад";
		this.renderer.drawImage(this.screenBackground, 0, 0);
		this.renderer.drawImage(this.titleImage, 2, 115);

		while (!this.menuDone) {
			if (this.selectedItem == 1) {
				this.renderer.drawCenteredButton(settingsItem, 10, 10, true, (byte) 6);
				this.renderer.drawCenteredButton(helpItem, 10, 30, false, (byte) 6);
				this.renderer.drawCenteredButton(backItem, 10, 50, false, (byte) 6);
			} else if (this.selectedItem == 2) {
				this.renderer.drawCenteredButton(settingsItem, 10, 10, false, (byte) 6);
				this.renderer.drawCenteredButton(helpItem, 10, 30, true, (byte) 6);
				this.renderer.drawCenteredButton(backItem, 10, 50, false, (byte) 6);
			} else if (this.selectedItem == 3) {
				this.renderer.drawCenteredButton(settingsItem, 10, 10, false, (byte) 6);
				this.renderer.drawCenteredButton(helpItem, 10, 30, false, (byte) 6);
				this.renderer.drawCenteredButton(backItem, 10, 50, true, (byte) 6);
			}

			this.repaint();
			this.pause(100);
		}

		if (this.selectedItem == 1) {
			this.selectedItem = 1;
			this.showSoundOptions();
		} else if (this.selectedItem == 2) {
			this.showHelp();
		} else if (this.selectedItem == 3) {
			this.menuActive = true;
			this.menuDone = false;
			this.showStartMenu();
		}

		this.pause(20);
	}

	/**
	 * Sleeps on the menu thread; if interrupted it draws an error into the buffer and quits the
	 * MIDlet.
	 */
	public final void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			this.backGraphics.setColor(16385542);
			this.backGraphics.drawString("Sorry, restart please program!", 10, 80, 0);
			this.backGraphics.drawString(e.toString(), 10, 90, 0);
			this.repaint();
			this.exitGame();
		}
	}

	/**
	 * Key code -6 closes the page: it resets scrolling and ends both the wait and the page loop,
	 * and the key still passes through the switch below.
	 */
	public final void handleScrollKey(int keyCode) {
		if (keyCode == -6) {
			this.scrollOffset = 0;
			this.awaitingKey = false;
			this.menuDone = true;
		}

		switch (this.getGameAction(keyCode)) {
			case UP:
				if (this.scrollOffset != 0) {
					--this.scrollOffset;
				}

				this.awaitingKey = false;
				break;
			case DOWN:
				if (this.scrollOffset + 12 < this.textPage.lineCount - 1) {
					++this.scrollOffset;
				}

				this.awaitingKey = false;
		}
	}

	/**
	 * UP and DOWN wrap: UP from 1 gives 0 and then itemCount, and DOWN from 3 of 3 gives 4 and
	 * then 1. FIRE ends the menu loop.
	 */
	public final void handleMenuKey(int keyCode) {
		switch (this.getGameAction(keyCode)) {
			case UP:
				--this.selectedItem;
				if (this.selectedItem == 0) {
					this.selectedItem = this.itemCount;
				}
				break;
			case DOWN:
				++this.selectedItem;
				if (this.selectedItem == this.itemCount + 1) {
					this.selectedItem = 1;
				}
				break;
			case FIRE:
				this.menuDone = true;
				this.menuActive = false;
		}
	}

	/**
	 * Menu keys take precedence; scroll keys are handled only while a help page is waiting.
	 */
	public final void keyPressed(int keyCode) {
		if (this.menuActive) {
			this.handleMenuKey(keyCode);
		} else if (this.awaitingKey) {
			this.handleScrollKey(keyCode);
		}
	}

	/**
	 * Reads record 1 as a UTF name, a level byte, a gender byte, a boolean and score bytes into
	 * quizCanvas. Errors are printed and the store is always closed.
	 */
	public final void loadGame() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("Level", true);
			// An empty store clears hasSave; a record 1 of size zero leaves hasSave and the
			// profile fields unchanged.
			if (store.getNumRecords() != 0) {
				if (store.getRecordSize(1) > 0) {
					this.hasSave = true;
					ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
					DataInputStream in = new DataInputStream(bytes);
					this.quizCanvas.playerName = in.readUTF();
					this.quizCanvas.courseLevel = in.readByte();
					this.quizCanvas.genderIndex = in.readByte();
					this.quizCanvas.codeAccepted = in.readBoolean();
					// Level 6 reads all six score bytes; any other level reads as many bytes as the
					// level value. Level 0 therefore reads no scores.
					if (this.quizCanvas.courseLevel == 6) {
						for (int course = 0; course < 6; ++course) {
							this.quizCanvas.scores[course] = in.readByte();
						}
					} else {
						for (int course = 0; course < this.quizCanvas.courseLevel; ++course) {
							this.quizCanvas.scores[course] = in.readByte();
						}
					}

					in.close();
					bytes.close();
				}
			} else {
				this.hasSave = false;
			}
		} catch (IOException e) {
			System.out.println("IOException: " + e);
		} catch (RecordStoreException e) {
			System.out.println("RSException: " + e);
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Copies the back buffer to the screen at the top-left corner.
	 */
	public final void paint(Graphics graphics) {
		graphics.drawImage(this.backBuffer, 0, 0, 0);
	}

	/**
	 * Thread body: plays menu music, runs the menu chain, then either switches to the quiz canvas
	 * or, after exit, only releases the music.
	 */
	public final void run() {
		this.renderer.playSound("/Menu.mid", 1, -1);
		this.menuDone = false;
		this.menuActive = true;
		this.showStartMenu();
		// Any way out of the menus but the exit item shows the game screen.
		if (!this.exitChosen) {
			this.awaitingKey = false;
			this.menuActive = false;
			this.renderer.releaseMusic();
			this.quizCanvas.musicRestartFlag = true;
			// The quiz thread is started only on first entry; in resume mode only the shown screen
			// changes.
			if (!this.resumeMode) {
				this.quizCanvas.startThread();
			}

			this.display.setCurrent(this.quizCanvas);
		}

		// Releases the music again on every path, including after the exit item.
		this.renderer.releaseMusic();
	}

	/**
	 * Writes the profile and all six score bytes as record 1 of a freshly created "Level" store;
	 * returns false on an I/O or record store error.
	 */
	public final boolean saveGame() {
		RecordStore store = null;

		try {
			try {
				// Deleting first means the new store is empty, so setRecord(1) throws
				// InvalidRecordIDException and addRecord stores the data as record 1.
				RecordStore.deleteRecordStore("Level");
			} catch (RecordStoreNotFoundException e) {
			}

			store = RecordStore.openRecordStore("Level", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(this.quizCanvas.playerName);
			out.writeByte(this.quizCanvas.courseLevel);
			out.writeByte(this.quizCanvas.genderIndex);
			out.writeBoolean(this.quizCanvas.codeAccepted);

			for (int course = 0; course < 6; ++course) {
				out.writeByte(this.quizCanvas.scores[course]);
			}

			out.flush();
			byte[] data = bytes.toByteArray();

			try {
				store.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(data, 0, data.length);
			}

			out.close();
			bytes.close();
			return true;
		} catch (IOException e) {
			System.out.println("IOException: " + e);
			return false;
		} catch (RecordStoreException e) {
			System.out.println("RSException: " + e);
			return false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * A Thread can be started only once, so a second call throws IllegalThreadStateException.
	 */
	public final void startThread() {
		this.thread.start();
	}

	/**
	 * Asks the MIDlet to quit after a short pause; any exception is ignored.
	 */
	public final void exitGame() {
		try {
			System.gc();
			this.pause(50);
			this.midlet.quit();
		} catch (Exception e) {
		}
	}
}
