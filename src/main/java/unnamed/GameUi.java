package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameUi {

    // Screen dimensions
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    public int bubbleHeight;
    
    // System and display references
    private Display display;
    private Graphics graphics;
    private final Font plainFont;
    private final Font boldFont;
    
    // Graphics resources
    private Image buttonNormal;
    private Image buttonPressed;
    public Image backgroundBuffer;
    private Alert alert;
    private WrappedText textBlock;
    private int charOffset;
    
    // Audio components
    private Player player = null;
    public boolean soundEnabled = true;
    public boolean effectsEnabled = true;

    public GameUi(Display display, Graphics graphics) {
        this.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
       
        this.display = display;
        this.graphics = graphics;
        
        // Initialize error alert
        alert = new Alert("Error", "Sorry", null, null);
        alert.setTimeout(4000);

        // Initialize button graphics
        Image spriteSheet = loadImage("/Buttons.png");
        // The sheet holds two equal frames side by side, normal on the left and pressed on the
        // right. The byte casts require each half to be at most 127 px wide and high; larger
        // values wrap negative. The 1x1 fallback of a missing sheet gives 1 px frames.
        byte buttonWidth = (byte)Math.max(1, spriteSheet.getWidth() / 2);
        byte buttonHeight = (byte)spriteSheet.getHeight();

        // Create normal button (left half of sprite)
        this.buttonNormal = Image.createImage(buttonWidth, buttonHeight);
        Graphics bgGraphics = this.buttonNormal.getGraphics();
        bgGraphics.drawImage(spriteSheet, 0, 0, 0);

        // Create pressed button (right half of sprite)
        this.buttonPressed = Image.createImage(buttonWidth, buttonHeight);
        bgGraphics = this.buttonPressed.getGraphics();
        // Drawing the sheet at -buttonWidth puts its right half at 0,0 of the new image, and the
        // image bounds crop away the left half.
        bgGraphics.drawImage(spriteSheet, -buttonWidth, 0, 0);
    }
    
    // Draws customizable button rows
    public final void drawButtonRow(String text, int x, int y, byte length) {
        for(int i = 0; i < length; i++) {
            graphics.drawImage(buttonNormal, x + i * 10, y, 0);
        }
        graphics.setColor(218749);
        graphics.setFont(boldFont);
        graphics.drawString(text, x + 2, y, 0);
    }

    // Draws name entry interface with character selection
    public final void drawNameEntry(char[] chars,byte selected, int x, int y) {
        // Panel background
        graphics.setFont(boldFont);
        graphics.setColor(8530688);
        graphics.fillRect(x - 15, y - 15, 150, 39);
        // The 146x35 panel sits 2 px inside the 150x39 fill and leaves a border.
        drawImage(createBackground(146, 35), x - 13, y - 13);
        
        // Instruction text
        graphics.setColor(6881280);
        graphics.drawString("Введите Ваше имя: ", x - 5, y - 12, 0);

        // Draw character buttons
        for(int i = 0; i < 7; i++) {
            // Draw button (pressed state for selected char)
            Image button = (i == selected - 1) ? buttonPressed : buttonNormal;
            graphics.drawImage(button, x + i * 15, y, 0);
            
            // Center character in button
            charOffset = (buttonNormal.getWidth() - boldFont.charWidth(chars[i])) / 2 - 1;
            graphics.drawString("" + chars[i], x + i * 15 + charOffset, y + 2, 0);
        }
    }
    
    // Draws horizontally centered button with text; x is not used
    public final void drawCenteredButton(String label, int x, int y, boolean isPressed, byte length) {
    // This assumes a 14 px button image tiled every 10 px. For example, length 3 gives 2*10+14 =
    // 34 and startX = (128-34)/2 = 47.
    int buttonTotalWidth = (length - 1) * 10 + 14;
    int startX = (screenWidth - buttonTotalWidth) / 2;
    Image buttonImg = isPressed ? buttonPressed : buttonNormal;
    
    for(int i = 0; i < length; i++) {
        graphics.drawImage(buttonImg, startX + i * 10, y, 0);
    }
    
    graphics.setFont(boldFont);
    graphics.setColor(218749);
    graphics.drawString(label, startX + 1, y, 0);
}

    // Draws dialog bubble with pointed tail
    public final void drawSpeechBubble(int side, int y, int bubbleWidth, int tailDirection, String message) {
        // Text wrapping and sizing
        textBlock = new WrappedText(message, plainFont, bubbleWidth - 2);
        // Each line adds 12 px plus 4 px of padding.
        bubbleHeight = 4 + textBlock.lineCount * 12;
        // A single line (4+12 = 16) is enlarged to 20 so the rounded corners still fit.
        if(bubbleHeight == 16) bubbleHeight = 20;
        
        // Draw bubble background
        graphics.setColor(0);
        graphics.fillRoundRect(side, y, bubbleWidth, bubbleHeight, 10, 10);
        graphics.setColor(16777215);
        graphics.fillRoundRect(side + 1, y + 1, bubbleWidth - 2, bubbleHeight - 2, 10, 10);
        
        // Draw tail based on direction
        int center = bubbleWidth / 2;
        if (tailDirection == 1) { // Top-left tail
            graphics.setColor(0);
            graphics.fillTriangle(side + 30 - 12, y - 22, side + 30 + 22, y, side + 30, y);
            graphics.setColor(16777215);
            // The white triangle is inset by about 2 px inside the black one to leave an outline,
            // and it reaches y+1 to cover the bubble border where the tail joins.
            graphics.fillTriangle(side + 30 - 10, y - 20, side + 30 + 20, y, side + 30 + 3, y + 1);
        }
        else if (tailDirection == 2) { // Bottom tail, tip to the left
            graphics.setColor(0);
            graphics.fillTriangle(side + center - 12, y + bubbleHeight + 22, side + center + 22, y + bubbleHeight, side + center, y + bubbleHeight);
            graphics.setColor(16777215);
            graphics.fillTriangle(side + center - 10, y + bubbleHeight + 20, side + center + 20, y + bubbleHeight - 1, side + center + 3, y + bubbleHeight - 1);
        }
        else if (tailDirection == 3) { // Top-right tail
            graphics.setColor(0);
            graphics.fillTriangle(side - 30 + bubbleWidth + 12, y - 22, side - 30 + bubbleWidth - 22, y, side - 30 + bubbleWidth, y);
            graphics.setColor(16777215);
            graphics.fillTriangle(side - 30 + bubbleWidth + 10, y - 20, side - 30 + bubbleWidth - 20, y, side - 30 + bubbleWidth - 3, y + 1);
        }
        else if (tailDirection == 4) { // Bottom tail, tip to the right
            graphics.setColor(0);
            graphics.fillTriangle(side - center + bubbleWidth + 12, y + bubbleHeight + 22, side - center + bubbleWidth - 22, y + bubbleHeight, side - center + bubbleWidth, y + bubbleHeight);
            graphics.setColor(16777215);
            graphics.fillTriangle(side - center + bubbleWidth + 10, y + bubbleHeight + 20, side - center + bubbleWidth - 20, y + bubbleHeight - 2, side - center + bubbleWidth - 3, y + bubbleHeight - 1);
        }
        
        // Draw text lines
        for (int i = 0; i < textBlock.lineCount; i++) {
            graphics.setColor(255);
            // Lines are drawn 10 px apart, starting 4 px below the bubble top.
            textBlock.draw(graphics, 1, textBlock.getLine(i), side + 2, y + 4 + i * 10);
        }
    }

    // Draws one horizontal frame of a sprite strip, clipped to the given area
    public final void drawClipped(Graphics g, Image img, int x, int y, int sourceX, int width, int height) {
        // Only the frame starting at sourceX inside the strip shows. With 45 px frames, sourceX 90
        // shows the third frame. The clip is then reset to the full screen, so any clip the caller
        // had set is lost.
        g.setClip(x, y, width, height);
        g.drawImage(img, x - sourceX, y, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    // Utility methods
public final Image createBackground(int width, int height) {
        // Each call replaces backgroundBuffer and reloads the file. The source is drawn 10 px up,
        // so its top 10 rows are cut off.
        backgroundBuffer = Image.createImage(width, height);
        Graphics bgGraphics = backgroundBuffer.getGraphics();       
        bgGraphics.drawImage(loadImage("/background.png"), 0, -10, 0);
        return backgroundBuffer;
    }
    public final void showMessage(String message) {
        alert.setString(message);
        display.setCurrent(alert);
    }

    /**
     * If the image can't be read, the alert is shown and a 1x1 image is returned, so callers can
     * keep drawing.
     */
    public final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch(IOException e) {
            alert.setString("Sorry, " + path + " is not found or incorrect format!");
            display.setCurrent(alert);
            return Image.createImage(1, 1);
        }
    }
    
    /**
     * This acts on the player passed in, not on the music field.
     */
    public final void stopPlayer(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // Ignore
            }
        }
    }
    
   /**
    * Type 1 is MIDI and type 2 is AMR. The previous player is released first, so a failed
    * creation leaves no player. Creation errors are swallowed. The player is prefetched
    * even with sound off, so resumeMusic can start it later. A loopCount of -1 repeats until
    * stopped.
    */
   public final void playSound(String path, int type, int loopCount) {
    releaseMusic();
    try {
        InputStream is = getClass().getResourceAsStream(path);
        if (type == 1) {
            player = Manager.createPlayer(is, "audio/midi");
        }
        if (type == 2) {
            player = Manager.createPlayer(is, "audio/amr");
        }
        player.realize();
        player.prefetch();
    } catch(Exception e) {
        // Ignore
    }
    
    if (soundEnabled && player != null) {
        try {
            player.setLoopCount(loopCount);
            player.start();
        } catch(MediaException e) {
            // Ignore
        }
    }
}
public final void stopMusic() {
    if (player != null) {
        try {
            player.stop();
        } catch(Exception e) {
            // Ignore
        }
    }
}
public final void closePlayer(Player player) {
    if (player != null) {
        try {
            player.close();
        } catch(Exception e) {
            // Ignore
        }
    }
}
public final void replayPlayer(Player player) {
    if (soundEnabled && player != null) {
        try {
            // A running player is rewound to 0 before start, so the sound restarts from its
            // beginning.
            if (player.getState() == Player.STARTED) {
                player.setMediaTime(0L);
            }
            player.start();
        } catch(MediaException e) {
            // Ignore
        }
    }
}
/**
 * A null image makes drawImage throw. The exception is reported through the alert instead of
 * ending the calling thread.
 */
public final void drawImage(Image image, int x, int y) {
    try {
        this.graphics.drawImage(image, x, y, 0);
    } catch(NullPointerException e) {
        this.alert.setString("Sorry, file is not load or is null!");
        this.display.setCurrent(this.alert);
    }
}
/**
 * The setting applies at once to the current music player: turning sound off stops it and turning
 * it on starts it again. effectsEnabled turns vibration on or off.
 */
public final void setSoundOptions(boolean soundEnabled, boolean effectsEnabled) {
    this.soundEnabled = soundEnabled;
    this.effectsEnabled = effectsEnabled;
    if (!this.soundEnabled) {
        stopMusic();
    } else {
        resumeMusic();
    }
}
public final void resumeMusic() {
    if (player != null) {
        try {
            player.start();
        } catch(Exception e) {
            // Ignore
        }
    }
}
/**
 * Setting the field to null makes later stop and resume calls do nothing until playSound creates a
 * new player.
 */
public final void releaseMusic() {
    if (player != null) {
        try {
            player.stop();
            player.close();
        } catch(Exception e) {
            // Ignore
        }
        player = null;
    }
}
}
