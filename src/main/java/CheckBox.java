/*
 * Label with a 12-pixel check box drawn to the left of its wrapped text. layout reserves the box
 * width plus twice the margin before the text and grows the height to at least the box; paint
 * draws the box, the tick and the text. Key -268435444 flips checked, sets justToggled and
 * invalidates, so the next paint redraws only the box; paint clears the flag on every call, and
 * reset clears it too.
 */
import javax.microedition.lcdui.Graphics;

public class CheckBox extends Label {
    public boolean justToggled = false;
    public boolean checked;

    public CheckBox() {
        initState();
    }

    public final String getTypeName() {
        return "TCheckBox";
    }

    public static final String defaultTypeName() {
        return "TCheckBox";
    }

    public void reset() {
        super.reset();
        justToggled = false;
    }

    private void initState() {
        justToggled = false;
        checked = false;
        backColor = colorWhiteD;
        foreColor = colorBlack;
        enabled = true;
    }

    public void reinit() {
        super.reinit();
        initState();
    }

    public void layout() {
        // Example: margin 2 gives pad 4 and textOffset 16, so the text starts 16 pixels right of
        // x.
        int pad = getMargin() << 1;
        int checkSize = 12;
        int textOffset = checkSize + pad;
        clampSize();
        // layoutMode 6 takes the parent's full inner width.
        if (layoutMode == 6 && parent != null) width = parent.innerWidth;
        if (autoWidth && font != null) {
            width = textOffset + font.stringWidth(text);
            // Capped at the parent's inner width; without a parent the measured text width is
            // kept.
            if (parent != null && parent.innerWidth < width)
                width = parent.innerWidth;
        }
        innerWidth = width - textOffset;
        clampMinimum();
        wrapText(text);
        if (autoSize && lines != null && font != null) {
            // Example: one line of a 10-pixel font with margin 2 gives 10, which is raised to 16
            // so the box fits.
            height = lines.size() * font.getHeight();
            if (height < checkSize + pad) height = checkSize + pad;
        }
        innerHeight = height;
        super.updatePosition();
        drawY = y;
        drawX = x + textOffset;
        syncPosition();
    }

    private void drawCheckmark(Graphics g) {
        int pad = getMargin();
        int checkSize = 12;
        g.setColor(backColor);
        g.fillRect(x, y, checkSize + (pad << 1), checkSize + (pad << 1));
        if (focused)
            drawFrame(g, x, y, checkSize + (pad << 1) - 1, checkSize + (pad << 1) - 1);
        drawBox(g, x + pad, y + pad, checkSize, checkSize, Widget.colorShadow, Widget.colorHighlight);
        drawBox(g, x + pad + 1, y + pad + 1, checkSize - 2, checkSize - 2, Widget.colorPaleGray, Widget.colorMidGrayB);
        if (checked) {
            // The tick is built from 3-pixel vertical strokes: three columns stepping down, then
            // four stepping up; with margin 0 they start at (x+3, y+5) and end at (x+9, y+5).
            int cx = x + pad + 3;
            int cy = y + pad + 5;
            g.setColor(Widget.colorBlackH);
            for (int row = 0; row < 3; row++) {
                g.drawLine(cx, cy, cx, cy + 2);
                cx++;
                cy++;
            }
            cy = y + pad + checkSize - 4;
            for (int row = 0; row < 4; row++) {
                g.drawLine(cx, cy, cx, cy + 2);
                cx++;
                cy--;
            }
        }
    }

    public void paint(Graphics g, int offset) {
        if (visible && !isHidden()) {
            Desktop.setOrigin(offsetX, offsetY + offset);
            setClip(g, x, y, width, height);
            // A toggle repaint skips the background and text, so only the box area changes.
            if (justToggled) {
                drawCheckmark(g);
            } else {
                paintBackground(g, backColor);
                drawCheckmark(g);
                setClip(g, drawX, drawY, innerWidth, innerHeight);
                g.setColor(foreColor);
                paintLines(g);
            }
        }
        justToggled = false;
    }

    public boolean handleKey(int key) {
        boolean handled;
        if (enabled) {
            switch (key) {
                case -268435444:
                    // Flipped before super runs, so super sees the new state. justToggled is set
                    // just before invalidate so that the repaint only redraws the box.
                    checked = !checked;
                    handled = super.handleKey(key);
                    justToggled = true;
                    invalidate();
                    break;
                case -268435440:
                    // For this key super.handleKey sees a height of 16; the real height is
                    // restored afterwards.
                    int savedH = height;
                    height = 16;
                    handled = super.handleKey(key);
                    height = savedH;
                    break;
                default:
                    handled = super.handleKey(key);
                    break;
            }
        } else {
            // When disabled, every key goes straight to super and checked never changes.
            handled = super.handleKey(key);
        }
        return handled;
    }
}
