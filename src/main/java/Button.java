/*
 * Draws a push button with centred text. measure sizes it from the font when the auto flags are
 * set, and layout fixes the inner text box once the position is known. paint draws the background,
 * focus frame, optional bevel, a filled box and the text clipped to the inner box; pressed only
 * swaps the box's light and dark edge colours.
 */
import javax.microedition.lcdui.Graphics;

public class Button extends Widget {
    public boolean pressed;

    public Button() {
        initState();
    }

    public final String getTypeName() {
        return "TButton";
    }

    public static final String defaultTypeName() {
        return "TButton";
    }

    private void initState() {
        borderMode = 1;
        backColor = colorWhiteD;
        foreColor = colorBlackF;
        pressed = false;
    }

    public void reinit() {
        super.reinit();
        initState();
    }

    /**
     * pad is (margin + padding) * 2. Auto size adds 8 pixels of width and 4 of height around the
     * text.
     */
    public final void measure() {
        // Without a font the size is left as it was.
        if (font == null) return;
        int pad = getMargin() + getPadding() << 1;
        if (autoWidth) width = font.stringWidth(text) + pad + 8;
        if (autoSize) height = font.getHeight() + pad + 4;
    }

    public final void paint(Graphics g, int offset) {
        if (!visible || isHidden()) return;
        Desktop.setOrigin(offsetX, offsetY + offset);
        setClip(g, x, y, width, height);
        paintBackground(g, backColor);
        if (focused) drawFrame(g, x, y, width - 1, height - 1);
        int pad = getMargin();
        if (borderMode == 1) drawBevel(g, pad);
        int inset = pad + getPadding();
        if (!pressed)
            drawFilledBox(g, x + inset, y + inset, width - (inset << 1), height - (inset << 1), Widget.colorHighlight, Widget.colorShadow, Widget.colorLightGrayD);
        else
            drawFilledBox(g, x + inset, y + inset, width - (inset << 1), height - (inset << 1), Widget.colorShadow, Widget.colorHighlight, Widget.colorLightGrayD);
        setClip(g, drawX, drawY, innerWidth, innerHeight);
        g.setColor(foreColor);
        if (font != null) {
            font.setUnderline(underline);
            // Subtraction binds before the shift: inner width 52 and text width 40 give textX =
            // drawX + 6, and wider text gets a negative offset and is clipped.
            int textX = drawX + (innerWidth - font.stringWidth(text) >> 1);
            int textY = drawY + (innerHeight - font.getHeight() >> 1);
            font.drawString(g, textX, textY, text);
        }
    }

    /**
     * inset = margin + padding + 1. Example: margin 2, padding 1 and width 60 give inset 4 and
     * innerWidth 52.
     */
    public final void layout() {
        // The inner box is computed from x and y, so updatePosition must run before it and
        // syncPosition after it.
        clampSize();
        measure();
        updatePosition();
        int pad = getMargin();
        int fb = getPadding();
        int inset = fb + pad + 1;
        drawX = x + inset;
        drawY = y + inset;
        innerHeight = height - (inset << 1);
        innerWidth = width - (inset << 1);
        syncPosition();
        clampMinimum();
    }
}
