/*
 * Keeps the widget's text as wrapped lines: wrapText splits the text at the innerWidth current
 * when it is called, and paintLines draws the lines one font height apart from drawX, drawY.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to the inner width in the widget's font, one line under the other.
 */
public abstract class Label extends Widget {
    public Vector lines;

    public void wrapText(String value) {
        if (lines == null) lines = new Vector();
        // Cleared first, so null text or a missing font leaves no lines to paint.
        lines.removeAllElements();
        if (value == null || font == null) return;
        String[] wrapped = SmsTextUtil.wrapText(value, font, innerWidth);
        for (int i = 0; i < wrapped.length; i++) lines.addElement(wrapped[i]);
    }

    public void paintLines(Graphics g) {
        if (lines == null || font == null) return;
        font.setUnderline(underline);
        for (int i = 0; i < lines.size(); i++)
            font.drawString(g, drawX, drawY + i * font.getHeight(), (String) lines.elementAt(i));
        // Turned off afterwards so the next text drawn in this font is not underlined.
        font.setUnderline(false);
    }
}
