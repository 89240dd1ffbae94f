/*
 * A shooting minigame on a fixed 128x160 canvas. setup loads the images, counters and sound for
 * the chosen weapon, and startGame then runs run() on its own thread. run() redraws every frame
 * into an off-screen buffer that paint only copies, while keyPressed feeds crosshair steps and
 * shots in from the UI thread. fire judges a shot and sets fireCooldown, and run() answers with
 * the death or miss animation before clearing it. The game ends when hits reach targetHits
 * (result, diploma, then a new main menu) or when the hits still needed exceed the shots left
 * (result, then back to the quiz canvas).
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import killdekan.KillDekanMidlet;

public final class GameCanvas extends Canvas implements Runnable {

    // Screen dimensions and UI management
    private int messageY;  // Position for message display
    public KillDekanMidlet midlet;         // Reference to main MIDlet
    private Display display;                // MIDP display instance
    private GameUi ui;                      // UI rendering helper
    private QuizCanvas quizCanvas;          // Reference to quiz canvas
    /**
     * While set and not playing, keyPressed sends keys to handleKey; waitForContinue sets it.
     */
    private boolean menuOpen = false;

    // Graphics resources and buffers
    private Image statusBar;                
    private Image messageBar;               
    private Image hudBackground;
    /**
     * Off-screen 128x160 frame behind gameGraphics, which GameUi also draws on; paint only copies
     * this image.
     */
    private Image screenBuffer;             
    private Image crosshairImage;              
    /**
     * Scene backdrop drawn first in every frame. addHitMarker replaces it with a marked copy, so
     * shot marks stay for the rest of the game.
     */
    private Image backgroundImage;          
    private Image endDownImage;             
    private Image weaponImage;              
    private Image targetImage;              
    private Image splatImage;               

    // Graphics contexts
    private Graphics gameGraphics;         
    private Graphics statusGraphics;        
    private Graphics overlayGraphics;       
    private Graphics messageGraphics;                     
    // State flags
    private boolean stopped = false;          
    private boolean playing = false;         
    private boolean hitFlash = false;
    private boolean fireCooldown = false;
    private boolean menuDismissed = false;

    // Game mechanics
    private byte weaponType;                
    /**
     * Shot limit and hits needed, both chosen per weapon in setup.
     */
    private byte maxShots;
    private byte targetHits;

    private Random random;                  
    private Thread gameThread;              
    /**
     * One-element buffer that fire uses to read a single target pixel.
     */
    private int[] pixelBuffer = new int[1]; 

    // User data
    private String playerName;              

    // Movement and collision
    private int crosshairX, crosshairY;             
    /**
     * Per-frame crosshair step, set to -5 or 5 by keys; in this class only an edge in
     * moveCrosshair or a reset clears it, so the crosshair keeps gliding after a key press.
     */
    private byte crosshairDx, crosshairDy;
    private int targetX, targetY;              
    /**
     * Target step per frame, -3 or 3 on each axis, picked again by run every 10 frames.
     */
    private byte targetDx, targetDy;         
    /**
     * Top-left corner for the splat sprites; fire sets it 16 px up and left of the crosshair
     * centre.
     */
    private int explosionX, explosionY;           

    // Sound system
    private Player fightMusic;              
    private Player screamSound;             

    // Initialize game with default values
    public GameCanvas() {
    // These match the values setup resets; images, buffers and ui exist only after setup, so it
    // must run before startGame.
    shotsUsed = 0;       // Initialize shots
    hits = 0;            // Initialize hits
    targetDx = 0;        // Initial target X movement
    targetDy = 0;        // Initial target Y movement
    crosshairDx = 0;     // Initial crosshair X movement
    crosshairDy = 0;     // Initial crosshair Y movement
    weaponType = 1;      // Default weapon
    targetY = 50;       // Initial Y position
    targetX = 0;         // Initial X position
    crosshairY = 0;     // Initial crosshair Y
    crosshairX = 0;     // Initial crosshair X
    random = new Random();
}
/**
 * Drops every image, graphics context, player, the display and the quiz canvas. run calls it after
 * a win, once the new main menu is current; the canvas then needs setup again before it can draw.
 */
private final void releaseResources() {
    gameGraphics = null;
    overlayGraphics = null;
    statusGraphics = null;
    messageGraphics = null;
    crosshairImage = null;
    backgroundImage = null;
    endDownImage = null;
    targetImage = null;
    weaponImage = null;
    screenBuffer = null;
    splatImage = null;
    statusBar = null;
    messageBar = null;
    ui = null;
    hudBackground = null;
    playerName = null;
    fightMusic = null;
    screamSound = null;
    display = null;
    quizCanvas = null;
}
    /**
     * Resets counters and positions so one canvas can be played again, then builds the buffers and
     * loads weapon, scene and sound resources.
     */
    public final void setup(QuizCanvas quizCanvas, Display display, byte weaponType, String playerName,  KillDekanMidlet midlet) {
        hits = 0;
    shotsUsed = 0;
    targetDx = 0;
    targetDy = 0;
    crosshairDx = 0;
    crosshairDy = 0;
    targetY = 50;
    targetX = 0;
    crosshairY = 0;
    crosshairX = 0;
        this.midlet = midlet;
        this.display = display;
        setFullScreenMode(true);
        this.quizCanvas = quizCanvas;

        // All coordinates in this class assume this 128x160 screen size.
        screenBuffer = Image.createImage(128, 160);
        gameGraphics = screenBuffer.getGraphics();
        ui = new GameUi(display, gameGraphics);
        // The music and effects settings come from the quiz renderer.
        ui.setSoundOptions(quizCanvas.renderer.soundEnabled, quizCanvas.renderer.effectsEnabled);

        statusBar = Image.createImage(128, 32);
        statusGraphics = statusBar.getGraphics();
        statusGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));

        messageBar = Image.createImage(128, 32);
        messageGraphics = messageBar.getGraphics();
        // From 0 this gives -32, which hides the bar above the screen until drawMessage slides it
        // in.
        messageY -= messageBar.getHeight();


        // A 124x28 strip of background.png, shifted up 10 px; the status and message bars draw it
        // inside a 2 px border of fill colour.
        hudBackground = Image.createImage(124, messageBar.getHeight() - 4);
        Graphics hudGraphics = hudBackground.getGraphics();
        hudGraphics.drawImage(ui.loadImage("/background.png"), 0, -10, 0);

        /* Init player stats */
        this.weaponType = weaponType;
        this.playerName = playerName;
            /* Load weapon graphics */
            if (weaponType == 1) {
                maxShots = 30;
                targetHits = 10;
                weaponImage = ui.loadImage("/rogatka.png");
            } else if (weaponType == 2) {
                maxShots = 20;
                targetHits = 5;
                weaponImage = ui.loadImage("/pistol.png");
            } else if (weaponType == 3) {
                maxShots = 1;
                targetHits = 1;
                weaponImage = ui.loadImage("/granade.png");
            }
        /* Load game graphics */
        endDownImage = ui.loadImage("/End_Down.png");
        backgroundImage = ui.loadImage("/End_Up.png");

        targetImage = ui.loadImage("/Dek_1.png");
        crosshairImage = ui.loadImage("/cel.png");
        /* Initialize music */
        try {
            // The fight music loops until stopped and is prefetched so run can start it at once.
            // Errors are swallowed, and the GameUi helpers skip a null player.
            fightMusic = Manager.createPlayer(getClass().getResourceAsStream("/Fight.mid"), "audio/midi");
            fightMusic.realize();
            fightMusic.prefetch();
            fightMusic.setLoopCount(-1);
        } catch (Exception e) {
            // Ignore audio errors
        }
        try {
            // Played once per hit in playDeathAnimation and once on a win in showResult.
            screamSound = Manager.createPlayer(getClass().getResourceAsStream("/Scream.amr"), "audio/amr");
            screamSound.realize();
            screamSound.prefetch();
        } catch (Exception e) {
            // Ignore audio errors
        }
    }

    
    /**
     * Plays the end sequence for a win or a loss, then either returns to the quiz canvas on a loss
     * or returns to run for the diploma on a win.
     */
    public final void showResult() {
    explosionX = 52;
    explosionY = 53;
    int frameOffset = 0;
    int bottomY = 160 - endDownImage.getHeight();
    ui.stopPlayer(fightMusic);
    // stopPlayer may return before the player leaves STARTED, so this polls every 10 ms until it
    // does.
    while (fightMusic != null && fightMusic.getState() == Player.STARTED) {
        this.pause(10);
    }
    for (int i = 0; i < 20; ++i) {
        // Loss test, repeated on every frame: with 10 hits needed, 4 made and 25 of 30 shots used,
        // 6 > 5, so the laugh branch runs. Otherwise the target sinks 3 px per frame and the
        // scream plays at frame 2.
        if (targetHits - hits > maxShots - shotsUsed) {
            if (i == 5) {
                ui.playSound("/Laugh.amr", 2, 2);
            }
            ui.drawImage(backgroundImage, 0, 0);
            ui.drawClipped(gameGraphics, targetImage, targetX, 50, frameOffset, 45, 102);
            ui.drawImage(endDownImage, 0, bottomY);
            if (i % 7 == 0) {
                frameOffset = 0;
            }
            frameOffset += 45;
            drawMessage("Вы проиграли");
        } else {
            if (i == 2) {
                ui.replayPlayer(screamSound);
            }
            ui.drawImage(backgroundImage, 0, 0);
            ui.drawClipped(gameGraphics, targetImage, targetX, 50 + i * 3, frameOffset, 45, 102);
            ui.drawImage(endDownImage, 0, bottomY);
            if (i % 7 == 0) {
                frameOffset = 0;
            }
            frameOffset += 45;
            drawMessage("Вы выиграли!!!");
        }
        // Slides the status bar down out of view: y runs from 128 at i = 0 to 128 + 19 * 160 / 50
        // = 188 at i = 19.
        drawStatusBar(128 + i * 160 / 50);
        this.repaint();
        this.pause(100);
    }
    ui.stopPlayer(screamSound);
    ui.replayPlayer(fightMusic);
    // Only a win reaches here; the explosion strip is stepped in 50 px frames from source x 0 up
    // to its width, at 150 ms each.
    if (hits == targetHits) {
        splatImage = ui.loadImage("/vzriv.png");
        for (int i = 0; i <= splatImage.getWidth(); i += 50) {
            ui.drawImage(backgroundImage, 0, 0);
            ui.drawImage(endDownImage, 0, bottomY);
            drawMessage("Вы выиграли!!!");
            ui.drawClipped(gameGraphics, splatImage, targetX, 43, i, 50, 60);
                        this.repaint();
                        this.pause(150);
        }
    }
    // Clearing playing makes keyPressed drop game keys from here on.
    this.playing = false;
    this.pause(2000);
    // On a loss, both players are closed and the quiz canvas takes over its final results; on a
    // win, run goes on to the diploma.
    if (targetHits - hits > maxShots - shotsUsed) {
        ui.closePlayer(fightMusic);
        ui.closePlayer(screamSound);
        display.setCurrent( quizCanvas);
                        quizCanvas.showFinalResults();
                    }
                    ui.releaseMusic();
                    System.gc();
                }
    /**
     * Counts stay within byte range because the largest shot limit is 30.
     */
    private byte shotsUsed;
    private byte hits;
    /**
     * Redraws the whole status bar on each call: hits over hits needed on the first line, shots
     * used over the limit on the second, and the weapon icon 10 px from the right edge. y = 128
     * places the 32 px bar at the bottom of the screen.
     */
    public final void drawStatusBar(int y) {
                        statusGraphics.setColor(11849468);
                        statusGraphics.fillRect(0, 0, 128, statusBar.getHeight());
                        statusGraphics.drawImage(hudBackground, 2, 2, 0);
                        statusGraphics.setColor(135358);
                        statusGraphics.drawString("" + hits + "/" + targetHits, 10, 0, 0);
                        statusGraphics.drawString("" + shotsUsed + "/" + maxShots, 10, 15, 0);
                        statusGraphics.drawImage(weaponImage, statusBar.getWidth() - weaponImage.getWidth() - 10, 5, 0);
                        gameGraphics.drawImage(statusBar, 0, y, 0);
                    }
                    
    /**
     * Builds a new 128x160 copy of the backdrop with a mark at the crosshair, offset 2 px. A hit
     * draws a 5 px coloured disc with a 3 px black centre, and a miss draws a plain 5 px black
     * disc.
     */
    public final void addHitMarker() {
        Image image = Image.createImage(128, 160);
        overlayGraphics = image.getGraphics();
                        overlayGraphics.drawImage(backgroundImage, 0, 0, 0);
                        if(hitFlash) {
                            overlayGraphics.setColor(11144961);
                            overlayGraphics.fillArc(crosshairX + 2, crosshairY + 2, 5, 5, 0, 360);
                            overlayGraphics.setColor(0);
                            overlayGraphics.fillArc(crosshairX + 3, crosshairY + 3, 3, 3, 0, 360);
                        }
                        else {
                            overlayGraphics.setColor(0);
                            overlayGraphics.fillArc(crosshairX + 2, crosshairY + 2, 5, 5, 0, 360);
                        }
                        backgroundImage = image;
                    }
                    
    /**
     * Redraws the message bar and composites it at messageY.
     */
    public final void drawMessage(String msg) {
                        messageGraphics.setColor(11849468);
                        messageGraphics.fillRect(0, 0, 128, messageBar.getHeight());
                        messageGraphics.drawImage(hudBackground, 2, 2, 0);
                        messageGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                        messageGraphics.setColor(135358);
                        messageGraphics.drawString(msg, 15, 7, 0);
                        // Moves the bar 3 px per call while above 0: from -32 it reaches 1 after
                        // 11 calls, and the next call sets it to 0.
                        if(messageY < 0) messageY += 3; else  messageY = 0;
                        gameGraphics.drawImage(messageBar, 0, messageY, 0);
                    }
                    
    /**
     * On interruption, the sleep is cut short and an error text is drawn into the frame instead.
     */
    public final void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException e) {
            this.gameGraphics.setColor(16385542);
                        this.gameGraphics.drawString("Sorry, restart please program!", 10, 80, 0);
                        this.gameGraphics.drawString(e.toString(), 10, 90, 0);
                        this.repaint();
        }
    }
    
    /**
     * Hit animation: stops the music, waits for it to halt, then plays the scream over 20 frames
     * of 100 ms, with the animated target, the crosshair and 24x24 blood frames at the explosion
     * point. Afterwards the scream is stopped and the music resumed.
     */
    public final void playDeathAnimation() {
        splatImage = ui.loadImage("/blood.png");
                        int bottomY = 160 - endDownImage.getHeight();
                        int frameOffset = 0;
                        int splatOffset = 0;
                        ui.stopPlayer(fightMusic);
                        // Wait for music to stop
                        while(fightMusic != null && fightMusic.getState() == Player.STARTED) {
                            pause(10);
                        }
                        ui.replayPlayer(screamSound);
        for(int i = 0; i < 20; i++) {
                            ui.drawImage(backgroundImage, 0, 0);
                            ui.drawClipped(gameGraphics, targetImage, targetX, targetY, frameOffset, 45, 102);
                            ui.drawImage(endDownImage, 0, bottomY);
                            // The target frame used is the one left by the previous step. i = 0
                            // draws source x 0, i = 1 to 7 draw 45 to 315, and then every i
                            // divisible by 7 resets the offset, so later cycles run 45 to 315.
                            if(i % 7 == 0) frameOffset = 0;
                            frameOffset += 45;
                            ui.drawImage(crosshairImage, crosshairX, crosshairY);
                            // Blood frames are skipped at i = 0 and 16; the others advance 24 px
                            // through the strip.
                            if(i % 16 != 0) {
                                ui.drawClipped(gameGraphics, splatImage, explosionX, explosionY, splatOffset, 24, 24);
                                splatOffset += 24;
                            }
                            drawStatusBar(128);
                            repaint();
                            pause(100);
                        }
                        ui.stopPlayer(screamSound);
                        ui.replayPlayer(fightMusic);
                    }
    
    /**
     * Bounces the target inside its box and draws frame 0 of its strip.
     */
    public final void moveTarget() {
                        if(targetImage != null) {
                            // 83 is 128 minus the 45 px frame width. A step that would leave 0..83
                            // has its sign flipped, and the flipped step is applied in the same
                            // call.
                            if((targetX + targetDx < 0) || (targetX + targetDx > 83))
                                targetDx = (byte)(-1 * targetDx);
                            // Keeps targetY within 45..83. For example, at 47 with dy -3, 44 - 45
                            // < 0 flips dy, and the target moves to 50.
                            if((targetY + targetDy - 45<0 ) || (targetY + targetDy - 25 > 58))
                                targetDy = (byte)(-1 * targetDy);
                            targetX += targetDx;
                            targetY += targetDy;
                            ui.drawClipped(gameGraphics, targetImage, targetX, targetY, 0, 45, 102);
                        }
                        gameGraphics.setColor(0);
                        
                    }
                    
    /**
     * Miss animation: 9 frames of 100 ms with the target animating and arrow frames from pil.png
     * drawn for i = 1 to 7, since 0 and 8 are skipped. The music is left untouched.
     */
    public final void playMissAnimation() {
                        splatImage = ui.loadImage("/pil.png");
                        int y = 160 - endDownImage.getHeight();
                        int frameOffset = 0;
                        int splatXOffset = 0;
        for(int i = 0; i < 9; i++) {
                            ui.drawImage(backgroundImage, 0, 0);
        
                            ui.drawClipped(gameGraphics, targetImage, targetX, targetY, frameOffset, 45, 102);
                            ui.drawImage(endDownImage, 0, y);
                            if(i % 7 == 0) frameOffset = 0;
                            frameOffset += 45;
                            ui.drawImage(crosshairImage, crosshairX, crosshairY);
                            
                            if(i % 8 != 0) {
                                ui.drawClipped(gameGraphics, splatImage, explosionX, explosionY, splatXOffset, 24, 24);
                                splatXOffset += 24;
                            }
                            drawStatusBar(128);
                            repaint();
                            pause(100);
                        }
                    }
                    
    public final void fire() {
        // A shot counts even on a miss. fireCooldown blocks all input until run() has played the
        // shot animation. It is set once the shot is judged, so run() never takes a hit for a miss.
        shotsUsed++;
                        // Vibration follows the effects setting.
                        if (ui.effectsEnabled) display.vibrate( 300 );
                        
                        // With either image missing, the shot is still counted, but no hit and no
                        // mark follow.
                        if((crosshairImage != null) && (targetImage != null)) {
                            // The centre of the crosshair; both coordinates add half its height.
                            int centerX = crosshairX + crosshairImage.getHeight() / 2;
                            int centerY = crosshairY + crosshairImage.getHeight() / 2;
                            // Hit detection
                            if(weaponType == 3) {
                                // Grenade - always hits
                                hits++;
                                hitFlash = true;
                            } else {
                                // Bounding test first: the centre must lie strictly inside the 45
                                // px frame and the image height, and above y 85. Only then is the
                                // exact pixel read at the same offset into the sprite.
                                if((centerX > targetX) && (centerX < targetX + 45) && 
                                   (centerY > targetY) && (centerY < targetY + targetImage.getHeight()) &&
                                    centerY < 85) {
                                    // Precise collision detection
                                    targetImage.getRGB(pixelBuffer, 0, 1, centerX - targetX, centerY - targetY, 1, 1);
                                    // The pixel counts as a hit unless its value is one of these
                                    // two.
                                    if((pixelBuffer[0] != 16777215) && (pixelBuffer[0] != 0)) {
                                        hits++;
                                        hitFlash = true;
                                    }
                                }
                            }
                                        // Runs for every judged shot, so the mark shows the
                                        // hitFlash value just set.
                                        addHitMarker();
                            explosionX = centerX - 16;
                            explosionY = centerY - 16;
                            
                        }
        // Set even when the images are missing, so run always animates the shot and reopens input.
        fireCooldown = true;
                    }

    /**
     * Keeps the crosshair on screen and above the 32 px status bar, then draws it.
     */
    public final void moveCrosshair() {
    // A step that would overshoot is dropped: the crosshair snaps to the edge and its step becomes
    // 0. For a 10 px wide crosshair at x 115 with dx 5, 120 > 118, so x becomes 118.
    if (crosshairImage != null) {
        // Horizontal movement check
        if (crosshairX < 0 || crosshairX + crosshairDx > 128 - crosshairImage.getWidth()) {
            crosshairDx = 0;
            if (crosshairX < 0) {
                crosshairX = 0;
            } else {
                crosshairX = 128 - crosshairImage.getWidth();
            }
        } else {
            crosshairX += crosshairDx;
        }

        // Vertical movement check
        int maxY = 160 - crosshairImage.getHeight() - 32;
        // The same clamping on y, with the limit 160 minus the crosshair height minus 32.
        if (crosshairY < 0 || crosshairY + crosshairDy > maxY) {
            crosshairDy = 0;
            if (crosshairY < 0) {
                crosshairY = 0;
            } else {
                crosshairY = maxY;
            }
        } else {
            crosshairY += crosshairDy;
        }

        // Draw crosshair
        ui.drawImage(crosshairImage, crosshairX, crosshairY);
    }
}
    /**
     * Each direction key sets the step on one axis only and leaves the other axis as it was, so
     * steps on both axes can combine into diagonal motion.
     */
    public final void handleGameAction(int keyCode) {
    int action = getGameAction(keyCode);
    // While a shot is being animated, all game keys are dropped, including fire.
    if (!fireCooldown) {
        switch (action) {
            case UP:
                crosshairDy = -5;
                break;
            case DOWN:
                crosshairDy = 5;
                break;
            case LEFT:
                crosshairDx = -5;
                break;
            case RIGHT:
                crosshairDx = 5;
                break;
            case FIRE:
                fire();
                break;
        }
    }
}
                    
    /**
     * Keys go to the game while playing, to the continue prompt while menuOpen, and are otherwise
     * ignored.
     */
    public final void keyPressed(int keycode) {
        if(playing) {
            handleGameAction(keycode);
            return;
        }
        if(menuOpen) {
            handleKey(keycode);
        }
    }
    /**
     * Clears menuOpen so later keys are ignored, and releases waitForContinue through
     * menuDismissed.
     */
    public final void handleKey(int keyCode) {
    if (keyCode == KEY_NUM5 || keyCode == -7) {  // Key 5 or the right soft key
        menuOpen = false;
        menuDismissed = true;
                    }
            }
    
        /**
         * All drawing happens on the game thread into screenBuffer; repaint only schedules this
         * copy.
         */
        public final void paint(Graphics g) {
            g.drawImage(screenBuffer, 0, 0, 0);
                    }
                    
    /**
     * Game loop. Every 10 frames a new diagonal direction is picked; each frame either animates a
     * pending shot or moves the target and crosshair, and then the win and loss tests run.
     */
    public final void run() {
        // Prepare screen for game start
                    int bottomY = 160 - endDownImage.getHeight();
                    // Frees any player GameUi still holds before the fight music starts.
                    ui.releaseMusic();
                    ui.replayPlayer(fightMusic);
        // Start game loop
        playing = true;
        // Cleared so a later run starts its loop again.
        stopped = false;
        while (!stopped) {
            int frame = 0;

                        /* Randomize target movement */
            targetDx = (byte) random.nextInt();
            targetDy = (byte) random.nextInt();
            if (targetDx >= 0) {
                targetDx = 3;
            } else {
                targetDx = -3;
            }
            if (targetDy >= 0) {
                targetDy = 3;
            } else {
                targetDy = -3;
            }

            // Each frame runs one of three paths. A hit plays the death animation, a miss plays
            // the miss animation, and otherwise a normal frame is drawn. Clearing fireCooldown
            // afterwards lets key input through again.
            for (; frame < 10 && !stopped; frame++) {
                // A pending hit is checked before a pending miss, because fire sets fireCooldown
                // for hits too.
                if (hits != targetHits) {
                    if (hitFlash) {
                        playDeathAnimation();
                        hitFlash = false;
                        fireCooldown = false;
                    } else if (fireCooldown) {
                        playMissAnimation();
                        hitFlash = false;
                        fireCooldown = false;
                    } else {
                        ui.drawImage(backgroundImage, 0, 0);
                        moveTarget();
                        ui.drawImage(endDownImage, 0, bottomY);
                        moveCrosshair();
                    }
                    // The status bar is redrawn after every path so counts show the latest shot.
                    drawStatusBar(128);
                } else {
                    // Win: plays the result, then draws the diploma with the player name and six
                    // quiz scores, waits for the continue key, and hands over to a new main menu.
                    showResult();
                    // Diploma screen with player name and scores
                    backgroundImage = ui.loadImage("/background.png");
            ui.drawImage(backgroundImage, 0, 0);
                    ui.drawImage(ui.loadImage("/Diplom.png"), 2, 1);
                    ui.drawImage(ui.loadImage("/Stamp.png"), 90, 115);
                    ui.drawImage(ui.loadImage("/Podpisi.png"), 0, 5);
            // Name and scores are placed at fixed pixel spots on the diploma image.
            gameGraphics.setColor(5717109);
            gameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    gameGraphics.drawString("" + playerName, 50, 31, 0);
                    gameGraphics.drawString("" + quizCanvas.scores[0], 103, 45, 0);
                    gameGraphics.drawString("" + quizCanvas.scores[1], 60, 58, 0);
                    gameGraphics.drawString("" + quizCanvas.scores[2], 55, 68, 0);
                    gameGraphics.drawString("" + quizCanvas.scores[3], 60, 80, 0);
                    gameGraphics.drawString(""+quizCanvas.scores[4], 55, 93, 0);
                    gameGraphics.drawString("" + quizCanvas.scores[5], 60, 105, 0);
                    repaint();
                    ui.closePlayer(fightMusic);
                    ui.closePlayer(screamSound);
                    // Menu music loops through GameUi's own player while the diploma waits.
                    ui.playSound("/Menu.mid", 1, -1);
                    waitForContinue();
                    ui.releaseMusic();
                    
                    // A fresh quiz canvas and main menu replace this game. After releaseResources,
                    // setting stopped ends the loops.
                    quizCanvas = new QuizCanvas(display, midlet);
                    MainMenuCanvas menuCanvas = new MainMenuCanvas(display, false, midlet, quizCanvas);
                    menuCanvas.startThread();
                                        this.display.setCurrent(menuCanvas);
                    this.releaseResources();
                    stopped = true;
                }
                // After a win, targetHits - hits is 0, so this test cannot pass then. A loss also
                // stops the loop, and the result is shown below.
                if ((targetHits - hits) > (maxShots - shotsUsed)) {
                    playing = false;
                    stopped = true;
                    break;
                }
                this.repaint();
                this.pause(20);
            }
        }
                    // The only way to reach this with the test true is a loss, so showResult plays
                    // the loss sequence and returns to the quiz.
                    if ((targetHits - hits) > (maxShots - shotsUsed)) {
                        showResult();
                    }
        
        System.gc();
        // Clean exit
        this.pause(1000);
    }
    
   /**
    * setup must have run first, since run needs the images, players and ui it creates.
    */
   public final void startGame() {
        gameThread = new Thread(this);
        gameThread.start();
        repaint();
    }
    
    /**
     * Draws a five-segment "Дальше" button at 78,146, opens key input for handleKey, and blocks
     * the game thread until the key arrives.
     */
    public final void waitForContinue() {
        // Setup menu UI
                    gameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    
                    // Enable menu input
                    menuOpen = true;
        
        // Draw "Continue" button
        ui.drawButtonRow("Дальше", 78, 146, (byte)5);
        
        // Render menu contents
                    repaint();
        
        // Wait until user dismisses menu
        while (!menuDismissed) {
            // Polls every 100 ms; menuDismissed is set from the key thread, then cleared so the
            // next wait blocks again.
            pause(100); // 100ms polling interval
        }
        
        // Reset flag for future use
        menuDismissed = false;
                }
    }
