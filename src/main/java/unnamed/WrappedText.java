package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splits a text into lines that fit a width in pixels, and draws lines of it.
 */
public final class WrappedText {
    public int lineCount;
    private final Vector lines = new Vector();
    private Font font;

    public WrappedText(String text, Font font, int width) {
        setText(text, font, width);
    }

    public final void setText(String text, Font font, int width) {
        this.font = font;
        wrap(text, width);
    }

    /**
     * Breaks at spaces and line breaks so that each line fits width in the font. A word wider than
     * width stands alone on its line.
     */
    public final void wrap(String text, int width) {
        lines.removeAllElements();
        StringBuffer line = new StringBuffer();
        int wordStart = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = (i < text.length()) ? text.charAt(i) : '\n';
            if (c != ' ' && c != '\n' && c != '\r') {
                continue;
            }
            String word = text.substring(wordStart, i);
            wordStart = i + 1;
            if (word.length() > 0) {
                if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            if (c == '\n' && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
        }
        lineCount = lines.size();
    }

    public final String getLine(int index) {
        return (String) lines.elementAt(index);
    }

    /**
     * Style 1 draws in the plain form of the font the text was wrapped with, style 0 marks the text
     * out in its bold form. The caller's colour and font stay.
     */
    public final void draw(Graphics g, int style, String text, int x, int y) {
        Font callerFont = g.getFont();
        g.setFont(Font.getFont(font.getFace(), style == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, font.getSize()));
        g.drawString(text, x, y, 0);
        g.setFont(callerFont);
    }
}
