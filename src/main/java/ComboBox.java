/*
 * Single-choice drop-down showing selectedText in a field beside a square arrow button. layout
 * sizes the box, then layoutInner places the button at the right and the text box left of it, and
 * selectedText is filled from items when it is empty. paint draws the field, button and arrow,
 * then the text cut to the inner width. Key -268435444 runs openList, which shows the items in a
 * DialogPrompt list, restores the previous screen and, unless cancelled, takes the chosen text and
 * index and sends event 14.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ComboBox extends Widget {
    /**
     * -1 means nothing is chosen; selectedText, not this index, is what gets drawn.
     */
    public int selectedIndex = -1;
    public Vector items = new Vector();
    public String selectedText = "";
    public int arrowWidth = 0;

    public ComboBox() {
        initState();
    }

    public final String getTypeName() {
        return "TComboBox";
    }

    public static final String defaultTypeName() {
        return "TComboBox";
    }

    private void initState() {
        selectedIndex = -1;
        if (items != null) items.removeAllElements();
        borderMode = 1;
        selectedText = "";
        arrowWidth = 0;
        backColor = colorWhiteD;
        foreColor = colorBlackE;
    }

    public void reinit() {
        super.reinit();
        initState();
    }

    public void addItem(String text) {
        items.addElement(text);
    }

    /**
     * An out-of-range index is ignored; the selection fields are left unchanged, as they are in
     * clearItems.
     */
    public void removeItem(int index) {
        try {
            items.removeElementAt(index);
        } catch (Exception ignored) {}
    }

    public void clearItems() {
        items.removeAllElements();
    }

    /**
     * Draws a down-pointing triangle 7 pixels wide and 4 high: rows of 7, 5, 3 and 1 pixels, each
     * one pixel lower and further right, which is what the centring in paintCombo assumes.
     */
    private final void drawArrow(Graphics g, int x, int y) {
        int remaining = 6;
        for (int row = 0; row < 4; row++) {
            g.drawLine(x, y, x + remaining, y);
            x++;
            y++;
            remaining -= 2;
        }
    }

    public final void paintCombo(Graphics g) {
        int pad = getMargin();
        int boxX = x + pad;
        int boxY = y + pad;
        int boxHeight = height - (pad << 1);

        switch (borderMode) {
            case 1: {
                // With this border the field ends 3 pixels before the button space, and both parts
                // get a black frame around a sunken or raised fill.
                int field = width - arrowWidth - 3;
                g.setColor(colorBlackG);
                g.drawRect(boxX, boxY, field - 1, boxHeight - 1);
                drawFilledBox(g, boxX + 1, boxY + 1, field - 2, boxHeight - 2, colorShadow, colorHighlight, colorLightGray);
                int btnX = x + width - arrowWidth - 2;
                g.setColor(colorBlackG);
                g.drawRect(btnX, boxY, arrowWidth - 1, boxHeight - 1);
                drawFilledBox(g, btnX + 1, boxY + 1, arrowWidth - 2, boxHeight - 2, colorHighlight, colorShadow, colorCream);
                g.setColor(colorBlackC);
                drawArrow(g, btnX + (arrowWidth - 7 >> 1), boxY + (boxHeight - 4 >> 1));
                break;
            }
            default: {
                drawFilledBox(g, boxX, boxY, width - arrowWidth - 4, boxHeight, colorShadow, colorHighlight, colorLightGray);
                int btnX = x + width - arrowWidth - 2;
                drawFilledBox(g, btnX, boxY, arrowWidth, boxHeight, colorHighlight, colorShadow, colorCream);
                g.setColor(colorBlackC);
                drawArrow(g, btnX + (arrowWidth - 7 >> 1), boxY + (boxHeight - 4 >> 1));
                break;
            }
        }
    }

    public final void measure() {
        // Shift binds after the addition, so pad is (margin + padding) * 2. The height is never below
        // 16.
        int pad = getMargin() + getPadding() << 1;
        // Without a parent the current width is kept.
        if (autoWidth) width = parent != null ? parent.innerWidth : width;
        if (autoSize && font != null) height = font.getHeight() + pad;
        if (height < 16) height = 16;
    }

    /**
     * The arrow button is square, with the height minus the margins, and limited to the available
     * width. Example: height 20, margin 2, padding 1 give arrowWidth 16, right 4 and innerHeight 12.
     */
    public void layoutInner() {
        int pad = getMargin() << 1;
        int fb = getPadding();
        int right = (pad >> 1) + fb + 1;
        arrowWidth = height - pad;
        // Keeps the square button within the width minus both margins on narrow boxes.
        if (arrowWidth > width - pad) arrowWidth = width - pad;
        drawY = y + right;
        drawX = x + right;
        innerWidth = width - arrowWidth - (right << 1);
        innerHeight = height - (right << 1);
    }

    public final void layout() {
        clampSize();
        measure();
        updatePosition();
        layoutInner();
        clampMinimum();
        syncPosition();
        // Only fills an empty selectedText, and only for an index within items.
        if (selectedText.length() == 0 && selectedIndex >= 0 && selectedIndex < items.size())
            selectedText = (String) items.elementAt(selectedIndex);
    }

    public final void paint(Graphics g, int offset) {
        if (!visible || isHidden()) return;
        Desktop.setOrigin(offsetX, offsetY + offset);
        setClip(g, x, y, width, height);
        paintBackground(g, backColor);
        if (focused) drawFrame(g, x, y, width - 1, height - 1);
        paintCombo(g);
        setClip(g, drawX, drawY, innerWidth, innerHeight);
        g.setColor(foreColor);
        // The inherited text field is overwritten with the selection on each paint.
        text = selectedText;
        if (font != null) {
            font.setUnderline(underline);
            int textY = drawY + (innerHeight - font.getHeight() >> 1);
            String displayText = selectedText;
            font.drawTruncated(g, drawX, textY, displayText, innerWidth);
        }
    }

    public boolean handleKey(int key) {
        // The open key always counts as handled, even when openList returns early.
        boolean handled = true;
        switch (key) {
            case -268435444:
                openList();
                break;
            default:
                handled = super.handleKey(key);
                break;
        }
        return handled;
    }

    public void openList() {
        Displayable prevDisplay = null;
        // A disabled or empty box opens nothing and sends no event; event 19 goes out before the
        // dialog.
        if (!enabled || items.size() == 0) return;
        sendEvent(19, 0, 0);
        prevDisplay = Widget.display.getCurrent();
        DialogPrompt dlg = new DialogPrompt(Widget.display);
        String[] itemList = new String[items.size()];
        for (int idx = 0; idx < itemList.length; idx++)
            itemList[idx] = (String) items.elementAt(idx);
        dlg.showList(selectedText, itemList, selectedIndex);
        // The earlier Displayable is restored whether or not the dialog was cancelled.
        Widget.display.setCurrent(prevDisplay);
        if (!dlg.cancelled) {
            selectedText = dlg.result;
            selectedIndex = dlg.selectedIndex;
            sendEvent(14, 0, 0);
        }
    }
}
