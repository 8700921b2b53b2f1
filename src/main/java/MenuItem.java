/*
 * Lays out and paints one menu row: layout mode 6 stacks it under the previous sibling at the
 * parent's inner width, the height fits the taller of the icon and the font, and the text is drawn
 * after the icon and truncated to the width that is left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a menu or file list: an icon, then the text. Fire sends event 1.
 */
public class MenuItem extends Widget {
    public Image icon;

    public MenuItem() {
        layoutMode = 6;
    }

    public String getTypeName() {
        return "TMenuItem";
    }

    public void layout() {
        clampSize();
        int iconHeight = icon != null ? icon.getHeight() : 0;
        int fontHeight = font != null ? font.getHeight() : 0;
        // With a 16-pixel icon and a 12-pixel font the height is 16 + 2 × 2 = 20.
        height = Math.max(iconHeight, fontHeight) + (getMargin() << 1);
        updatePosition();
        // With x 0 and a 16-pixel-wide icon, drawX = 2 + 16 + 2 = 20.
        drawX = x + getMargin() + (icon != null ? icon.getWidth() + getMargin() : 0);
        drawY = y + getMargin();
        // The text width runs to the right edge, with no margin kept on the right.
        innerWidth = x + width - drawX;
        innerHeight = height - (getMargin() << 1);
        clampMinimum();
        syncPosition();
    }

    public void paint(Graphics g, int offset) {
        if (!visible || isHidden()) return;
        Desktop.setOrigin(offsetX, offsetY + offset);
        setClip(g, x, y, width, height);
        paintBackground(g, focused ? colorSelection : backColor);
        // The icon is centred vertically in the row.
        if (icon != null) g.drawImage(icon, x + getMargin(), y + (height - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        if (font == null) return;
        g.setColor(focused ? colorWhite : foreColor);
        font.setUnderline(underline);
        font.drawTruncated(g, drawX, drawY + (innerHeight - font.getHeight() >> 1), text, innerWidth);
        font.setUnderline(false);
    }
}
