/*
 * Lays out and draws a block of marked-up text as positioned text runs and images. layout clears
 * all state, then parseMarkup reads the markup token by token, keeping a local x cursor and the
 * shared currentY, and builds the current line in lineItems with a matching lineAligns entry per
 * item. When a line ends, alignLine bottom-aligns its items and sets lineMaxHeight, and flushLine,
 * flushImageLine or moveLineToItems move them into items. paint later walks items and draws each
 * element whose vertical span meets the clip band. Style tags push the old state on styleStack and
 * their end tags pop it in reverse, while an <imgContainer> image keeps later text to its right
 * until the text passes the image's bottom.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

/**
 * RichTextList (TRichList).
 * A scrollable text display widget that supports rich text markup:
 * <b>, <u>, <font>, <small>, <medium>, <large>, <br>, <imgItem>,
 * <imgPlain>, <imgContainer>.
 *
 * Text is parsed via MarkupReader and laid out into RichText/RichImage
 * elements stored in the items vector.
 */
public class RichTextList extends Widget {

    // Attribute names used by the image tags
    public static String srcAttr = "src";
    /**
     * The date attribute goes through SmsTextUtil.parseDate and is passed to ImageCache.loadImage
     * with the src value; when it is missing or parsing throws, 0 is passed instead.
     */
    public static String dateAttr = "date";

    // Laid out elements (RichText/RichImage)
    public Vector items;

    // Style stack for saving/restoring state across markup tags
    public Stack styleStack;

    // === Accepted attribute values ===
    // styleValues used for parsing font style values
    public static final int[] styleValues = { 0, 1 };
    // sizeValues used for parsing font size values
    public static final int[] sizeValues = { 0, 1, 2 };
    // alignValues used for parsing alignment values
    public static final int[] alignValues = { 0, 1, 2 };
    // Line layout
    public Vector lineItems;
    /**
     * Kept parallel to lineItems: entry i is the boxed alignment given when item i was added. Text
     * beside or below a float stores -1, which matches no case in flushLine and leaves the line
     * unshifted.
     */
    public Vector lineAligns;
    /**
     * Horizontal gap between a float image's right edge and the text beside it, and the vertical
     * gap added below the float when </imgContainer> moves currentY past it.
     */
    public int lineGap;
    /**
     * Running sum of the widths of the items on the current line; each flush sets it back to 0.
     */
    public int lineWidth;
    /**
     * Height of the current line as set by alignLine or updateLineHeight; parseMarkup adds it to
     * currentY at each line end, and every flush sets it back to 0.
     */
    public int lineMaxHeight;
    /**
     * When true, setAnchorMode makes height equal the content height currentY; resetState
     * reapplies whatever value it holds.
     */
    public boolean anchorBottom;
    /**
     * Height captured by layout before parsing, restored by setAnchorMode when anchoring is off.
     */
    public int savedHeight;
    /**
     * Top of the line being built, relative to the layout origin; it grows by lineMaxHeight at
     * each line end and holds the total content height once parsing ends.
     */
    public int currentY; // layout cursor Y

    // Float image
    public RichImage floatImage;

    // Current style state
    // Color from the last <font color=...>
    public int textColor;
    // Color from the last <font bgcolor=...>
    public int bgColor;
    // Whether text is underlined
    public boolean underlined;
    // Current alignment from the last <font align=...>
    public int align;
    // Default alignment for image
    public int imageAlign;
    // Current bitmap font (styles and sizes)
    public BitmapFont style;
    /**
     * True while a float image is open and currentY is still above its bottom edge; a line end
     * that reaches floatImage.y + floatImage.height clears it, though floatImage stays set until
     * </imgContainer>.
     */
    public boolean inFloat;

    /**
     * Reset state: clear all line/float state and restore the default text style.
     */
    public void resetState() {
        if (lineItems != null) {
            lineItems.removeAllElements();
        }
        if (lineAligns != null) {
            lineAligns.removeAllElements();
        }
        // Dropping the float image ends float mode for the next parse; the pending line and every
        // laid out item are discarded too.
        floatImage = null;
        if (items != null) {
            items.removeAllElements();
        }
        if (styleStack != null) {
            styleStack.removeAllElements();
        }
        currentY = 0;
        setAnchorMode(anchorBottom);
        // The widget colors are copied at call time. In the constructor this runs before
        // initDefaults assigns foreColor and backColor, so layout copies them again before
        // parsing.
        textColor = foreColor;
        bgColor = backColor;
        underlined = false;
        align = 0;
        imageAlign = 0;
        // style starts as the widget's base font, and every size and style tag derives its font
        // from it.
        style = font;
    }

    /**
     * Constructor. Init defaults
     */
    public RichTextList() {
        // The vectors and the stack must exist before parsing, because parseMarkup and the line
        // helpers use them without null checks.
        inFloat = false;
        lineItems = new Vector();
        lineAligns = new Vector();
        lineGap = 2;
        lineWidth = 0;
        lineMaxHeight = 0;
        anchorBottom = false;
        items = new Vector();
        styleStack = new Stack();
        // These -1 values are overwritten right away by resetState, which initDefaults calls, with
        // the widget colors.
        textColor = -1;
        bgColor = -1;
        underlined = false;
        initDefaults();
    }

    public String getTypeName() {
        return "TRichList";
    }

    /**
     * Reload state: calls base reset, then reinitializes.
     */
    @Override
    public void reset() {
        // The base reset runs first, so initDefaults then clears the layout state and sets colors
        // and the enabled flag over whatever the base restored.
        super.reset();
        initDefaults();
    }

    /**
     * Init defaults: calls resetState, sets appearance.
     */
    public void initDefaults() {
        // Clears all layout state first; the colors set next are the defaults that layout copies
        // into textColor and bgColor.
        resetState();
        backColor = Widget.colorWhiteD;
        foreColor = Widget.colorBlack;
        enabled = false;
    }

    /**
     * Calculate all rendering parameters: parse markup content,
     * convert to RichText/RichImage elements.
     */
    public final void layout() {
        // Reset state
        resetState();

        // Check text content
        if (text == null) {
            // With no text the widget keeps the cleared state: items is empty and height is
            // whatever setAnchorMode set inside resetState.
            return;
        }

        // Calculate size bounds
        clampSize();

        // Save current height
        savedHeight = height;

        // Init text data from widget
        textColor = foreColor;
        // Text runs start with the widget's own colors; <font> tags change these while parsing.
        bgColor = backColor;

        // Width from parent if auto-size
        if (autoWidth || layoutMode == 6) {
            // In auto width, or when layoutMode is 6, the width comes from the parent's innerWidth
            // before parsing, since every wrap and alignment decision in parseMarkup reads width.
            // Without a parent the current width is kept.
            width = (parent != null) ? parent.innerWidth : width;
        }

        // Parse markup
        parseMarkup(text);

        // Bottom-anchor mode
        if (autoSize) {
            // autoSize turns anchor mode on, so height follows the content height. anchorBottom
            // then stays true for every later resetState and layout.
            setAnchorMode(true);
        }

        super.updatePosition();

        syncPosition();

        // Init position
        drawY = y;
        // drawY is the origin that paint adds to element y values. paint draws elements at their
        // stored x without adding drawX.
        drawX = x;

        // Inner size
        innerWidth = width;
        // The inner size is the outer size, so innerWidth reports the same width used for
        // wrapping.
        innerHeight = height;

        clampMinimum();
    }

    /**
     * Render this widget.
     */
    public final void paint(Graphics g, int scrollOffsetY) {
        // Check visibility
        if (!visible || isHidden()) {
            // A hidden or invisible widget draws nothing, not even its background.
            return;
        }

        // Set viewport origin
        Desktop.setOrigin(offsetX, offsetY + scrollOffsetY);

        // Clip to the widget's box
        setClip(g, x, y, width, height);

        // Fill background
        paintBackground(g, backColor);

        // Visible vertical range
        int top = Desktop.clipY;
        // top and bottom bound the visible band in absolute coordinates, read from Desktop.clipY
        // and Desktop.clipHeight.
        int bottom = top + Desktop.clipHeight;

        // Render all elements, dispatching on their type name
        for (int i = 0; i < items.size(); i++) {
            // Elements are told apart by getName and not by instanceof; an element with any other
            // name is skipped.
            String type = ((RichElement) items.elementAt(i)).getName();
            if (type.equals("RichText")) {
                RichText t = (RichText) items.elementAt(i);
                // The graphics color is restored after each text item.
                int color = g.getColor();
                // Each run carries the color that was current when it was parsed, so a <font
                // color> change affects only the runs created inside that tag.
                g.setColor(t.color);
                // Element coordinates are relative to the layout origin; drawY, set from y by
                // layout, converts them to absolute.
                int rawY = t.y + drawY; // Convert to absolute coords: rawY + drawY
                // An element is drawn when its top lies in the band, when its bottom lies in the
                // band, or when it starts above the band and ends below it. An element starting
                // below the band is skipped. Example: band 100 to 200 and a run at 90 with height
                // 20 has its bottom at 110, so the second test draws it.
                if (rawY <= bottom) {
                    int textBottom = rawY + t.height;
                    if (rawY >= top && rawY <= bottom) {
                        // The font's own background is saved and put back after drawing, because
                        // several runs may share one BitmapFont with different backgrounds.
                        // Underline is not restored, so it is set again before each draw.
                        int styleBg = t.font.getBackground();
                        t.font.setBackground(t.background);
                        t.font.setUnderline(t.underline);
                        t.font.drawString(g, t.x, rawY, t.text);
                        t.font.setBackground(styleBg);
                    }
                    if (textBottom >= top && textBottom <= bottom) {
                        int styleBg = t.font.getBackground();
                        t.font.setBackground(t.background);
                        t.font.setUnderline(t.underline);
                        t.font.drawString(g, t.x, rawY, t.text);
                        t.font.setBackground(styleBg);
                    }
                    if (rawY <= top && textBottom >= bottom) {
                        int styleBg = t.font.getBackground();
                        t.font.setBackground(t.background);
                        t.font.setUnderline(t.underline);
                        t.font.drawString(g, t.x, rawY, t.text);
                        t.font.setBackground(styleBg);
                    }
                }
                g.setColor(color);
            } else if (type.equals("RichImage")) {
                RichImage ri = (RichImage) items.elementAt(i);
                // Images use the same three visibility tests as text, with the image height for
                // the bottom edge, and are drawn from their top-left corner.
                int imgRawY = ri.y + drawY;
                if (imgRawY <= bottom) {
                    int imgBottom = imgRawY + ri.height;
                    if (imgRawY >= top && imgRawY <= bottom) {
                        g.drawImage(ri.image, ri.x, imgRawY, Graphics.LEFT | Graphics.TOP);
                    }
                    if (imgBottom >= top && imgBottom <= bottom) {
                        g.drawImage(ri.image, ri.x, imgRawY, Graphics.LEFT | Graphics.TOP);
                    }
                    if (imgRawY <= top && imgBottom >= bottom) {
                        g.drawImage(ri.image, ri.x, imgRawY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
    }

    // === Markup parsing ===

    /**
     * Parse markup text using MarkupReader,
     * converting tokens into RichText/RichImage elements.
     */
    private void parseMarkup(String text) {
        // Builds items from the markup. x is a local horizontal cursor, while currentY,
        // lineMaxHeight, the line vectors and the style fields are shared with the helpers. A line
        // end follows the same order throughout: alignLine sets lineMaxHeight, x is reset,
        // currentY moves down by lineMaxHeight, then a flush moves the line into items.
        MarkupReader reader = null;
        InputStreamReader markup = null;
        try {
            // The string is encoded as UTF-8 and decoded back through a reader, which gives
            // MarkupReader a character stream of the same text.
            markup = new InputStreamReader(
                    new ByteArrayInputStream(
                            text.getBytes("UTF-8")), "UTF-8");
            reader = new MarkupReader();
            reader.setInput(markup);
            boolean done = false;
            // x is measured from the widget's left edge; beside a float it restarts at the float's
            // right edge plus lineGap.
            int x = 0;
            while (!done) {
                int token = reader.next();
                // Token types other than END_DOCUMENT, START_TAG, END_TAG and TEXT match no case,
                // and the loop reads the next token.
                switch (token) {
                    case XmlPullParser.END_DOCUMENT:
                        // End of markup: flush the pending line
                        if (lineItems.size() != 0) {
                            alignLine();
                            x = 0;
                            currentY += lineMaxHeight;
                            flushLine();
                        }
                        // Called again so that an anchored widget's height takes the final
                        // currentY.
                        setAnchorMode(anchorBottom);
                        done = true;
                        break;

                    case XmlPullParser.START_TAG: {
                        // Tag names are compared exactly; any other tag is ignored, but the text
                        // inside it is still laid out.
                        String tagName = reader.getName();

                        if (tagName.equals("b")) {
                            // <b>: bold font
                            styleStack.push(style);
                            // <b> keeps the current size and switches to style 1, with the
                            // previous font saved for </b>. Nested inside <small>, for example,
                            // the result is style 1 at size 0.
                            style = BitmapFont.get(1, style.getSize());

                        } else if (tagName.equals("u")) {
                            // <u>: underline
                            styleStack.push(new Boolean(underlined));
                            // The flag is boxed as a Boolean so it can share the stack with fonts
                            // and Integers; each end tag pops the type its own start tag pushed.
                            underlined = true;

                        } else if (tagName.equals("small")) {
                            // <small>: font size = SMALL (0)
                            styleStack.push(style);
                            // Size tags keep the current style and change only the size; each
                            // pushes one font, matching the single pop in its end tag.
                            style = BitmapFont.get(style.getStyle(), 0);

                        } else if (tagName.equals("medium")) {
                            // <medium>: font size = MEDIUM (1)
                            styleStack.push(style);
                            style = BitmapFont.get(style.getStyle(), 1);

                        } else if (tagName.equals("large")) {
                            // <large>: font size = LARGE (2)
                            styleStack.push(style);
                            style = BitmapFont.get(style.getStyle(), 2);

                        } else if (tagName.equals("font")) {
                            // <font>: Apply style attributes
                            // Save current style
                            styleStack.push(style);
                            // <font> pushes five values, font first. </font> pops them in reverse,
                            // so the push order here and the pop order there must change together.
                            styleStack.push(new Integer(textColor));
                            styleStack.push(new Integer(bgColor));
                            styleStack.push(new Integer(align));
                            styleStack.push(new Boolean(underlined));

                            // Read attributes
                            String sStyle = reader.getAttributeValue(null, "style");
                            // A missing attribute comes back null and leaves its part of the state
                            // unchanged, yet all five values were saved regardless.
                            String sSize = reader.getAttributeValue(null, "size");
                            String sColor = reader.getAttributeValue(null, "color");
                            String sBgColor = reader.getAttributeValue(null, "bgcolor");
                            String sAlign = reader.getAttributeValue(null, "align");
                            String sUnderline = reader.getAttributeValue(null, "underlined");

                            // Apply style
                            if (sStyle != null) {
                                // A non-numeric value makes Integer.parseInt throw; the exception
                                // reaches the catch at the end of parseMarkup, which ends parsing
                                // with the items built so far. A numeric value outside styleValues
                                // is ignored.
                                int styleVal = Integer.parseInt(sStyle);
                                if (containsValue(styleVal, styleValues)) {
                                    style = BitmapFont.get(styleVal, style.getSize());
                                }
                            }
                            // Apply size
                            if (sSize != null) {
                                int sizeVal = Integer.parseInt(sSize);
                                if (containsValue(sizeVal, sizeValues)) {
                                    style = BitmapFont.get(style.getStyle(), sizeVal);
                                }
                            }
                            // Apply color
                            if (sColor != null) {
                                try {
                                    // Colors are parsed as hex, so ff0000 gives 16711680. A bad
                                    // value is caught here and leaves the color unchanged, unlike
                                    // the numeric attributes, whose parse failures end the whole
                                    // parse.
                                    textColor = Integer.parseInt(sColor, 16);
                                } catch (Exception ex) {
                                }
                            }
                            // Apply bgcolor
                            if (sBgColor != null) {
                                try {
                                    bgColor = Integer.parseInt(sBgColor, 16);
                                } catch (Exception ex) {
                                }
                            }
                            // Apply align
                            if (sAlign != null) {
                                int alignVal = Integer.parseInt(sAlign);
                                if (containsValue(alignVal, alignValues)) {
                                    // Only 0, 1 and 2 are accepted. flushLine gives 0 no shift, 1
                                    // a shift that ends the line at width, and 2 a shift that
                                    // centers it.
                                    align = alignVal;
                                }
                            }
                            // Apply underlined
                            if (sUnderline != null) {
                                int underlineVal = Integer.parseInt(sUnderline);
                                // Values other than 0 and 1 leave underlined unchanged.
                                if (underlineVal == 1) {
                                    underlined = true;
                                } else if (underlineVal == 0) {
                                    underlined = false;
                                }
                            }

                        } else if (tagName.equals("br")) {
                            // <br>: line break
                            if (floatImage == null) {
                                // Normal mode
                                if (lineItems.size() != 0) {
                                    // Align current line and start new
                                    alignLine();
                                    // A <br> on a non-empty line ends that line the usual way.
                                    x = 0;
                                    currentY += lineMaxHeight;
                                    flushLine();
                                } else {
                                    // Empty line, create text item
                                    RichText emptyText = new RichText(x, currentY, "", style);
                                    // On an empty line a zero-length run in the current style is
                                    // added so alignLine has a height to use. Each <br> therefore
                                    // still moves currentY down by one line of that font.
                                    addTextItem(emptyText, align);
                                    alignLine();
                                    x = 0;
                                    currentY += lineMaxHeight;
                                    flushLine();
                                }
                            } else {
                                // Float image mode: flush line to float area
                                if (lineItems.size() != 0) {
                                    alignLine();
                                    // Beside a float the next line restarts at the float's right
                                    // edge plus lineGap, and moveLineToItems keeps the items' x
                                    // values as laid out, with no alignment.
                                    x = floatImage.x + floatImage.width + lineGap;
                                    currentY += lineMaxHeight;
                                    moveLineToItems();
                                    // Once currentY reaches the float's bottom, text returns to x
                                    // 0 and inFloat becomes false. Example: a float at y 0 with
                                    // height 30 and 16-high lines: after the second break currentY
                                    // is 32, so x goes back to 0.
                                    if (currentY >= floatImage.y + floatImage.height) {
                                        x = 0;
                                        inFloat = false;
                                    }
                                } else {
                                    // Empty line in float
                                    RichText emptyText = new RichText(x, currentY, "",
                                            style);
                                    // Align -1 is stored here, but moveLineToItems never reads
                                    // lineAligns.
                                    addTextItem(emptyText, -1);
                                    alignLine();
                                    x = floatImage.x + floatImage.width + lineGap;
                                    currentY += lineMaxHeight;
                                    moveLineToItems();
                                    if (currentY >= floatImage.y + floatImage.height) {
                                        x = 0;
                                        inFloat = false;
                                    }
                                }
                            }

                        } else if (tagName.equals("imgItem")) {
                            // <imgItem>: image with auto-align
                            if (floatImage != null) {
                                // An <imgItem> while a float is open is ignored; break leaves the
                                // switch, not the read loop.
                                break;
                            }
                            // date stays 0 when the attribute is missing or SmsTextUtil.parseDate
                            // throws.
                            long date = 0L;
                            String dateStr = reader
                                    .getAttributeValue(
                                            null, dateAttr);
                            if (dateStr != null) {
                                try {
                                    date = SmsTextUtil.parseDate(dateStr);
                                } catch (Exception ex) {
                                }
                            }
                            String sAlign = reader.getAttributeValue(
                                    null, "align");
                            String sSrc = reader.getAttributeValue(
                                    null, srcAttr);
                            // -1 marks a missing or unaccepted align value, which falls back to
                            // imageAlign below.
                            int imgAlign = -1;
                            if (sAlign != null) {
                                int alignVal = Integer.parseInt(sAlign);
                                if (containsValue(alignVal, alignValues)) {
                                    imgAlign = alignVal;
                                }
                            }
                            if (sSrc != null) {
                                // A block image takes a line of its own, so any pending line is
                                // flushed first. This also puts the image at index 0 of lineItems,
                                // which updateLineHeight and flushImageLine require.
                                if (lineItems.size() != 0) {
                                    alignLine();
                                    x = 0;
                                    currentY += lineMaxHeight;
                                    flushLine();
                                }
                                Image img = null;
                                img = ImageCache.loadImage(sSrc, date);
                                // If ImageCache.loadImage returns null the tag adds nothing, but
                                // the flush above has already ended the text line.
                                if (img != null) {
                                    RichImage ri = new RichImage(x, currentY, img);
                                    if (imgAlign != -1) {
                                        addImageItem(ri, imgAlign);
                                    } else {
                                        addImageItem(ri, imageAlign);
                                    }
                                    // updateLineHeight sets lineMaxHeight to the image height in
                                    // place of alignLine, so currentY moves below the image.
                                    // Example: an image 48 high at currentY 20 leaves currentY at
                                    // 68.
                                    updateLineHeight();
                                    x = 0;
                                    currentY += lineMaxHeight;
                                    // Only the image's own alignment applies, shifting it alone
                                    // across the width.
                                    flushImageLine();
                                }
                            }

                        } else if (tagName.equals("imgPlain")) {
                            // <imgPlain>: inline image
                            long date = 0L;
                            String dateStr = reader
                                    .getAttributeValue(
                                            null, dateAttr);
                            if (dateStr != null) {
                                try {
                                    date = SmsTextUtil.parseDate(dateStr);
                                } catch (Exception ex) {
                                }
                            }
                            String sSrc = reader.getAttributeValue(
                                    null, srcAttr);
                            if (sSrc != null) {
                                Image img = null;
                                img = ImageCache.loadImage(sSrc, date);
                                if (img != null) {
                                    if (floatImage == null) {
                                        // Normal mode
                                        if (lineItems.size() != 0) {
                                            // An inline image wraps when it would fill or overflow
                                            // the rest of the line. With width 200, x 150 and an
                                            // image 50 wide, remaining minus the image width is 0,
                                            // so the line is ended first. On an empty line the
                                            // image is placed at x whatever its width.
                                            int remaining = width - x;
                                            if (remaining - img.getWidth() <= 0) {
                                                alignLine();
                                                x = 0;
                                                currentY += lineMaxHeight;
                                                flushLine();
                                            }
                                        }
                                        RichImage ri = new RichImage(x, currentY, img);
                                        // Inline images in normal mode store align 0.
                                        addImageItem(ri, 0);
                                        x += ri.width;
                                    } else {
                                        // Float image mode
                                        if (lineItems.size() != 0) {
                                            int remaining = width - x;
                                            if (remaining - img.getWidth() <= 0) {
                                                alignLine();
                                                // The same test beside a float: remaining is still
                                                // measured against the full width, and the next line
                                                // resumes at the float's right edge.
                                                x = floatImage.x + floatImage.width + lineGap;
                                                currentY += lineMaxHeight;
                                                moveLineToItems();
                                                if (currentY >= floatImage.y
                                                        + floatImage.height) {
                                                    x = 0;
                                                    inFloat = false;
                                                }
                                            }
                                        }
                                        RichImage ri = new RichImage(x, currentY, img);
                                        addImageItem(ri, -1);
                                        x += ri.width;
                                    }
                                }
                            }

                        } else if (tagName.equals("imgContainer")) {
                            // <imgContainer>: float image
                            if (floatImage != null) {
                                // Only one float is open at a time; another <imgContainer> is
                                // ignored until the open one closes.
                                break;
                            }
                            long date = 0L;
                            String dateStr = reader
                                    .getAttributeValue(
                                            null, dateAttr);
                            if (dateStr != null) {
                                try {
                                    date = SmsTextUtil.parseDate(dateStr);
                                } catch (Exception ex) {
                                }
                            }
                            String sSrc = reader.getAttributeValue(
                                    null, srcAttr);
                            if (sSrc != null) {
                                // The float starts on a fresh line, at x 0 and the current
                                // currentY.
                                if (lineItems.size() != 0) {
                                    alignLine();
                                    x = 0;
                                    currentY += lineMaxHeight;
                                    flushLine();
                                }
                                Image img = null;
                                img = ImageCache.loadImage(sSrc, date);
                                if (img != null) {
                                    // The float image is held aside, not added to items, until
                                    // </imgContainer>; text after it starts at its right edge.
                                    // Example: an image 40 wide at x 0 with lineGap 2 gives x 42.
                                    floatImage = new RichImage(x, currentY, img);
                                    x = floatImage.x + floatImage.width + lineGap;
                                    inFloat = true;
                                } else {
                                    // Image load failed
                                    x = 0;
                                    // On a failed load float mode stays off, so the text that
                                    // follows lays out at full width.
                                    inFloat = false;
                                    floatImage = null;
                                }
                            }
                        }
                    }
                    break;

                    case XmlPullParser.END_TAG: {
                        String tagName = reader.getName();

                        // Each end tag pops what its start tag pushed. An end tag with no matching
                        // start makes Stack.pop throw, and a pop of the wrong type throws
                        // ClassCastException; either ends the parse in the outer catch.
                        if (tagName.equals("b")) {
                            // </b>: restore font
                            style = (BitmapFont) styleStack.pop();

                        } else if (tagName.equals("u")) {
                            // </u>: restore underline
                            underlined = ((Boolean) styleStack.pop()).booleanValue();

                        } else if (tagName.equals("small")) {
                            // </small>: restore font
                            style = (BitmapFont) styleStack.pop();

                        } else if (tagName.equals("medium")) {
                            // </medium>: restore font
                            style = (BitmapFont) styleStack.pop();

                        } else if (tagName.equals("large")) {
                            // </large>: restore font
                            style = (BitmapFont) styleStack.pop();

                        } else if (tagName.equals("font")) {
                            // </font>: restore all saved state
                            underlined = ((Boolean) styleStack.pop())
                                    .booleanValue();
                            // These pops undo the <font> pushes in reverse: underlined came off
                            // first, and the font comes off last.
                            align = ((Integer) styleStack.pop()).intValue();
                            bgColor = ((Integer) styleStack.pop()).intValue();
                            textColor = ((Integer) styleStack.pop()).intValue();
                            style = (BitmapFont) styleStack.pop();

                        } else if (tagName.equals("imgContainer")) {
                            // </imgContainer>: close float image
                            if (floatImage != null) {
                                // Push remaining line
                                alignLine();
                                // Any line beside the float is moved out. If the line holds no
                                // items, alignLine sets lineMaxHeight to 0 and currentY stays put.
                                x = 0;
                                currentY += lineMaxHeight;
                                moveLineToItems();

                                // If the text beside the float ended above the float's bottom,
                                // currentY jumps below the float plus lineGap. Example: a float at
                                // y 10 with height 50 and currentY 40 gives currentY 62.
                                if (currentY <= floatImage.y + floatImage.height) {
                                    currentY = floatImage.y + floatImage.height
                                            + lineGap;
                                }
                                // The float image joins items only now, after the text laid out
                                // beside it.
                                items.addElement(floatImage);
                                floatImage = null;
                            } else {
                                // With no open float the closing tag acts as a line break,
                                // flushing the pending line with alignment.
                                alignLine();
                                x = 0;
                                currentY += lineMaxHeight;
                                flushLine();
                            }
                        }
                    }
                    break;

                    // Text takes one of three paths, chosen by floatImage and inFloat: no float
                    // open, beside a float, or below a float that is still open.
                    case XmlPullParser.TEXT: {
                        // Text content
                        String content = reader.getText();

                        // Normal mode first fits text onto the rest of a non-empty line; whatever
                        // remains is wrapped at full width.
                        if (floatImage == null) {
                            // Normal text mode
                            if (lineItems.size() != 0) {
                                // remaining is the space left on the current line; when none is
                                // left the line ends before wrapping.
                                int remaining = width - x;
                                if (remaining <= 0) {
                                    // No space left, align and flush
                                    alignLine();
                                    x = 0;
                                    currentY += lineMaxHeight;
                                    flushLine();
                                } else {
                                    // Try to fit words onto current line
                                    StringBuffer lineBuf = new StringBuffer();
                                    String[] words = SmsTextUtil.split(" ",
                                            content);
                                    // Words are added one at a time while the candidate, measured
                                    // with a leading space, fits within remaining. Example:
                                    // remaining 60, the first word with its space measures 30, and
                                    // two words measure 70: only the first joins this line.
                                    int wi = 0;
                                    while (wi < words.length) {
                                        StringBuffer testBuf = new StringBuffer(
                                                lineBuf.toString());
                                        testBuf.append(" ");
                                        testBuf.append(words[wi]);
                                        int testW = style.stringWidth(testBuf
                                                .toString());
                                        if (testW > remaining) {
                                            break;
                                        }
                                        lineBuf.append(" ");
                                        lineBuf.append(words[wi]);
                                        wi++;
                                    }
                                    // The space added before the first word is dropped here.
                                    String fitLine = "";
                                    if (lineBuf.length() > 0) {
                                        fitLine = lineBuf.toString().substring(
                                                1);
                                    }
                                    if (fitLine.length() != 0) {
                                        // Create RichText for fitting portion
                                        RichText rt = new RichText(x, currentY,
                                                fitLine, style);
                                        rt.color = textColor;
                                        rt.background = bgColor;
                                        rt.underline = underlined;
                                        addTextItem(rt, align);
                                        // If there's more text, flush and wrap the rest below
                                        if (fitLine.length() < content.length()) {
                                            content = content
                                                    .substring(fitLine.length());
                                            alignLine();
                                            x = 0;
                                            currentY += lineMaxHeight;
                                            flushLine();
                                        } else {
                                            // Entire content fit on this line
                                            x += style.stringWidth(fitLine);
                                            // All of content fit, so x moves past it and the token
                                            // is done; the line stays open for the next token.
                                            break; // next token
                                        }
                                    } else {
                                        // Nothing fits, align and flush
                                        alignLine();
                                        // Not even the first word fits: the line ends and all of
                                        // content goes to the wrap below.
                                        x = 0;
                                        currentY += lineMaxHeight;
                                        flushLine();
                                        // Fall through to wrap text below
                                    }
                                }
                            }

                            // Wrap remaining content
                            String trimmed = SmsTextUtil.trimLeading(content);
                            // Text that is empty after trimLeading adds nothing, so
                            // whitespace-only text between tags is skipped.
                            if (trimmed.length() == 0) {
                                break;
                            }
                            // The rest is split by SmsTextUtil.wrapText for the full width. Each
                            // line but the last ends at once, and the last stays open with x at
                            // its width, so the next inline element continues after it.
                            String[] lines = SmsTextUtil.wrapText(trimmed, style,
                                    width);
                            for (int li = 0; li < lines.length; li++) {
                                RichText rt = new RichText(x, currentY, lines[li], style);
                                rt.color = textColor;
                                rt.background = bgColor;
                                rt.underline = underlined;
                                addTextItem(rt, align);
                                if (li != lines.length - 1) {
                                    // Not last line: align and flush
                                    alignLine();
                                    x = 0;
                                    currentY += lineMaxHeight;
                                    flushLine();
                                } else {
                                    // Last line: update x position
                                    x = style.stringWidth(lines[li]);
                                }
                            }
                            break; // next token

                        } else if (inFloat && lineItems.size() != 0) {
                            // Text inside float area with items on line
                            int remaining = width - x;
                            // Beside a float this repeats the normal-mode fitting, but line ends
                            // go through moveLineToItems with no alignment, x restarts at the
                            // float's right edge, and each break checks whether currentY has
                            // passed the float.
                            if (remaining <= 0) {
                                // Float portion exhausted, move to right of float
                                alignLine();
                                x = floatImage.x + floatImage.width + lineGap;
                                currentY += lineMaxHeight;
                                moveLineToItems();
                                if (currentY >= floatImage.y + floatImage.height) {
                                    x = 0;
                                    inFloat = false;
                                }
                            } else {
                                // Fit words in remaining float space
                                StringBuffer lineBuf = new StringBuffer();
                                String[] words = SmsTextUtil.split(" ", content);
                                int wi = 0;
                                while (wi < words.length) {
                                    StringBuffer testBuf = new StringBuffer(
                                            lineBuf.toString());
                                    testBuf.append(" ");
                                    testBuf.append(words[wi]);
                                    int testW = style.stringWidth(testBuf
                                            .toString());
                                    if (testW > remaining) {
                                        break;
                                    }
                                    lineBuf.append(" ");
                                    lineBuf.append(words[wi]);
                                    wi++;
                                }
                                String fitLine = "";
                                if (lineBuf.length() > 0) {
                                    fitLine = lineBuf.toString().substring(1);
                                }
                                if (fitLine.length() != 0) {
                                    RichText rt = new RichText(x, currentY, fitLine,
                                            style);
                                    rt.color = textColor;
                                    rt.background = bgColor;
                                    rt.underline = underlined;
                                    // Text beside a float stores align -1, which no line end here
                                    // reads.
                                    addTextItem(rt, -1);
                                    if (fitLine.length() < content.length()) {
                                        content = content.substring(fitLine
                                                .length());
                                        alignLine();
                                        x = floatImage.x + floatImage.width + lineGap;
                                        currentY += lineMaxHeight;
                                        moveLineToItems();
                                        if (currentY >= floatImage.y
                                                + floatImage.height) {
                                            x = 0;
                                            inFloat = false;
                                        }
                                    } else {
                                        x += style.stringWidth(fitLine);
                                        break; // next token
                                    }
                                } else {
                                    alignLine();
                                    x = floatImage.x + floatImage.width + lineGap;
                                    currentY += lineMaxHeight;
                                    moveLineToItems();
                                    if (currentY >= floatImage.y + floatImage.height) {
                                        x = 0;
                                        inFloat = false;
                                    }
                                }
                            }
                        }

                        // Reached after the fitting above or when the line was empty. A break
                        // above may have cleared inFloat, in which case the text takes the
                        // full-width path below.
                        if (inFloat) {
                            // Remaining portion of text is inside float image
                            String trimmed = SmsTextUtil.trimLeading(content);
                            if (trimmed.length() == 0) {
                                break;
                            }
                            // Calculate how many lines fit within float area
                            int floatLines = 1;
                            // floatLines counts the lines of this font that start above the
                            // float's bottom. Example: currentY 10, font height 12 and float
                            // bottom 50: 22, 34 and 46 are below 50 but 58 is not, so floatLines
                            // is 4.
                            int checkY = currentY;
                            while (style.getHeight() * floatLines + checkY < floatImage.y
                                    + floatImage.height) {
                                floatLines++;
                            }
                            // Wrap text within float-available width
                            String[] lines = SmsTextUtil.wrapText(trimmed, style,
                                    width - x);
                            // Render lines that fit in float area
                            for (int li = 0; li < lines.length; li++) {
                                // The text is wrapped to the width right of the float, and only
                                // the first floatLines lines are placed there; the loop stops at
                                // index floatLines.
                                if (li == floatLines) {
                                    break;
                                }
                                RichText rt = new RichText(x, currentY, lines[li], style);
                                rt.color = textColor;
                                rt.background = bgColor;
                                rt.underline = underlined;
                                addTextItem(rt, -1);
                                if (li != lines.length - 1) {
                                    alignLine();
                                    x = floatImage.x + floatImage.width + lineGap;
                                    currentY += lineMaxHeight;
                                    moveLineToItems();
                                    if (currentY >= floatImage.y + floatImage.height) {
                                        x = 0;
                                        inFloat = false;
                                    }
                                } else {
                                    x += style.stringWidth(lines[li]);
                                }
                            }
                            // Lines past floatLines are joined back with single spaces and wrapped
                            // again at the full width, since they sit below the float.
                            if (lines.length > floatLines) {
                                // Remaining lines go below the float area at full width
                                StringBuffer remainBuf = new StringBuffer();
                                for (int li = floatLines; li < lines.length; li++) {
                                    remainBuf.append(" ");
                                    remainBuf.append(lines[li]);
                                }
                                String remainText = "";
                                if (remainBuf.length() > 0) {
                                    remainText = remainBuf.toString().substring(1);
                                }
                                if (remainText.length() != 0) {
                                    // Below the float text starts at x 0; each line but the last
                                    // is moved out without alignment, and the last stays open.
                                    x = 0;
                                    String[] remainLines = SmsTextUtil.wrapText(
                                            remainText, style, width);
                                    for (int ri = 0; ri < remainLines.length; ri++) {
                                        RichText rt = new RichText(x, currentY,
                                                remainLines[ri], style);
                                        rt.color = textColor;
                                        rt.background = bgColor;
                                        rt.underline = underlined;
                                        addTextItem(rt, -1);
                                        if (ri != remainLines.length - 1) {
                                            alignLine();
                                            x = 0;
                                            currentY += lineMaxHeight;
                                            moveLineToItems();
                                        } else {
                                            x = style.stringWidth(remainLines[ri]);
                                        }
                                    }
                                } else {
                                    // If joining left nothing, the current line simply ends.
                                    alignLine();
                                    x = 0;
                                    currentY += lineMaxHeight;
                                    moveLineToItems();
                                }
                            }
                        } else {
                            // Not in float
                            if (lineItems.size() != 0) {
                                // Here floatImage is set but inFloat is false: the text has passed
                                // the float's bottom and </imgContainer> has not come yet. Layout
                                // runs as in normal mode at full width, but with align -1 and
                                // moveLineToItems, so <font align> shifts nothing here.
                                int remaining = width - x;
                                if (remaining <= 0) {
                                    alignLine();
                                    x = 0;
                                    currentY += lineMaxHeight;
                                    moveLineToItems();
                                } else {
                                    StringBuffer lineBuf = new StringBuffer();
                                    String[] words = SmsTextUtil.split(" ",
                                            content);
                                    int wi = 0;
                                    while (wi < words.length) {
                                        StringBuffer testBuf = new StringBuffer(
                                                lineBuf.toString());
                                        testBuf.append(" ");
                                        testBuf.append(words[wi]);
                                        int testW = style.stringWidth(testBuf
                                                .toString());
                                        if (testW > remaining) {
                                            break;
                                        }
                                        lineBuf.append(" ");
                                        lineBuf.append(words[wi]);
                                        wi++;
                                    }
                                    String fitLine = "";
                                    if (lineBuf.length() > 0) {
                                        fitLine = lineBuf.toString().substring(1);
                                    }
                                    if (fitLine.length() != 0) {
                                        RichText rt = new RichText(x, currentY, fitLine,
                                                style);
                                        rt.color = textColor;
                                        rt.background = bgColor;
                                        rt.underline = underlined;
                                        addTextItem(rt, -1);
                                        if (fitLine.length() < content.length()) {
                                            content = content
                                                    .substring(fitLine.length());
                                            alignLine();
                                            x = 0;
                                            currentY += lineMaxHeight;
                                            moveLineToItems();
                                        } else {
                                            x += style.stringWidth(fitLine);
                                            break; // next token
                                        }
                                    } else {
                                        alignLine();
                                        x = 0;
                                        currentY += lineMaxHeight;
                                        moveLineToItems();
                                        // Fall through to wrap text below
                                    }
                                }
                            }

                            // Wrap remaining content
                            String trimmed = SmsTextUtil.trimLeading(content);
                            if (trimmed.length() == 0) {
                                break;
                            }
                            // The rest wraps at the full width, and the last line stays open as in
                            // normal mode.
                            String[] lines = SmsTextUtil.wrapText(trimmed, style,
                                    width);
                            for (int li = 0; li < lines.length; li++) {
                                RichText rt = new RichText(x, currentY, lines[li], style);
                                rt.color = textColor;
                                rt.background = bgColor;
                                rt.underline = underlined;
                                addTextItem(rt, -1);
                                if (li != lines.length - 1) {
                                    alignLine();
                                    x = 0;
                                    currentY += lineMaxHeight;
                                    moveLineToItems();
                                } else {
                                    x = style.stringWidth(lines[li]);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Parse error: silently ignore, partial items remain
        } finally {
            reader = null;
            // The reader is closed whether parsing ended normally or by an exception, and a
            // failure while closing is ignored.
            if (markup != null) {
                try {
                    markup.close();
                } catch (Exception ex) {
                }
                markup = null;
            }
        }
    }

    /**
     * A linear scan: true when value equals any element of array, false for an empty array.
     */
    private boolean containsValue(int value, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    // === Item management ===

    private void addTextItem(RichText item, int alignment) {
        // lineAligns stays parallel to lineItems: the align at index i belongs to item i.
        // lineWidth sums item widths and is zeroed on each flush.
        lineItems.addElement(item);
        lineAligns.addElement(new Integer(alignment));
        lineWidth += item.width;
    }

    /**
     * Same bookkeeping as addTextItem, for an image: the item, its align at the same index, and
     * its width added to lineWidth.
     */
    private void addImageItem(RichImage item, int alignment) {
        lineItems.addElement(item);
        lineAligns.addElement(new Integer(alignment));
        lineWidth += item.width;
    }

    /**
     * Finds the tallest item on the line and moves each shorter one down by the difference so all
     * bottoms line up. Example: heights 12 and 20 give lineMaxHeight 20 and move the 12-high item
     * down 8. An empty line gives 0, so a line end then leaves currentY unchanged.
     */
    private void alignLine() {
        // Find the max height of items in the line
        int maxH = 0;
        for (int i = 0; i < lineItems.size(); i++) {
            String type = ((RichElement) lineItems.elementAt(i)).getName();
            if (type.equals("RichText")) {
                RichText rt = (RichText) lineItems.elementAt(i);
                // The first item seeds maxH, and later items replace it only when taller.
                if (i == 0) {
                    maxH = rt.height;
                }
                if (maxH < rt.height) {
                    maxH = rt.height;
                }
            } else if (type.equals("RichImage")) {
                RichImage ri = (RichImage) lineItems.elementAt(i);
                if (i == 0) {
                    maxH = ri.height;
                }
                if (maxH < ri.height) {
                    maxH = ri.height;
                }
            }
        }

        // Align all items in line to the max height (bottom-align)
        for (int i = 0; i < lineItems.size(); i++) {
            String type = ((RichElement) lineItems.elementAt(i)).getName();
            if (type.equals("RichText")) {
                RichText rt = (RichText) lineItems.elementAt(i);
                // Items are created at the line's top, currentY, so adding maxH minus their height
                // puts every bottom at currentY plus maxH.
                rt.y = rt.y + maxH - rt.height;
            } else if (type.equals("RichImage")) {
                RichImage ri = (RichImage) lineItems.elementAt(i);
                ri.y = ri.y + maxH - ri.height;
            }
        }
        // Callers read this right away to move currentY down.
        lineMaxHeight = maxH;
    }

    /**
     * Precondition: lineItems holds a RichImage at index 0, or the cast fails; imgItem ensures
     * this by flushing the line before adding its image. Unlike alignLine, the image's y is left
     * as it is.
     */
    private void updateLineHeight() {
        RichImage first = (RichImage) lineItems.elementAt(0);
        lineMaxHeight = first.height;
    }

    /**
     * Shifts the whole line by one horizontal offset taken from the first item's align, then moves
     * every item to items and clears the line state.
     */
    private void flushLine() {
        // Calculate total width of line items
        int totalWidth = 0;
        for (int i = 0; i < lineItems.size(); i++) {
            String type = ((RichElement) lineItems.elementAt(i)).getName();
            if (type.equals("RichText")) {
                totalWidth += ((RichText) lineItems.elementAt(i)).width;
            } else if (type.equals("RichImage")) {
                totalWidth += ((RichImage) lineItems.elementAt(i)).width;
            }
        }

        // Apply horizontal alignment of the first item's saved align to the whole line
        int alignX = 0;
        for (int i = 0; i < lineItems.size(); i++) {
            // Only the first item's align is read; it decides the offset for the whole line.
            if (i == 0) {
                // The align is read back from its boxed Integer through toString and parseInt.
                // Example with width 200 and a total width of 120: align 0 adds 0, 1 adds 80, 2
                // adds 40, and any other value such as -1 leaves alignX at 0.
                int savedAlign = Integer.parseInt(lineAligns.elementAt(0).toString());
                switch (savedAlign) {
                    case 0:
                        alignX = 0;
                        break;
                    case 1:
                        alignX = width - totalWidth;
                        break;
                    case 2:
                        alignX = (width - totalWidth) / 2;
                        break;
                }
            }
            // Any item not named RichText is cast to RichImage here.
            String itemType = ((RichElement) lineItems.elementAt(i)).getName();
            if (itemType.equals("RichText")) {
                ((RichText) lineItems.elementAt(i)).x = ((RichText) lineItems.elementAt(i)).x
                        + alignX;
            } else {
                ((RichImage) lineItems.elementAt(i)).x = ((RichImage) lineItems.elementAt(i)).x
                        + alignX;
            }
            items.addElement(lineItems.elementAt(i));
        }
        // Both vectors are cleared together, so they stay parallel for the next line.
        lineItems.removeAllElements();
        lineAligns.removeAllElements();
        lineWidth = 0;
        lineMaxHeight = 0;
    }

    /**
     * Flushes a line holding one image. Items past index 0 would be cleared without reaching
     * items, so imgItem empties the line before adding its image.
     */
    private void flushImageLine() {
        // Image-only line: apply alignment based on saved align
        int alignX = 0;
        RichImage img = (RichImage) lineItems.elementAt(0);
        int totalWidth = img.width;
        int savedAlign = Integer.parseInt(lineAligns.elementAt(0).toString());
        switch (savedAlign) {
            case 0:
                alignX = 0;
                break;
            case 1:
                alignX = width - totalWidth;
                break;
            case 2:
                alignX = (width - totalWidth) / 2;
                break;
        }
        img.x = img.x + alignX;
        items.addElement(lineItems.elementAt(0));
        lineItems.removeAllElements();
        lineAligns.removeAllElements();
        lineWidth = 0;
        lineMaxHeight = 0;
    }

    /**
     * Moves the line into items with x values unchanged; used beside and below a float, where no
     * alignment is applied.
     */
    private void moveLineToItems() {
        for (int i = 0; i < lineItems.size(); i++) {
            items.addElement(lineItems.elementAt(i));
        }
        lineItems.removeAllElements();
        lineAligns.removeAllElements();
        lineWidth = 0;
        lineMaxHeight = 0;
    }

    private void setAnchorMode(boolean enabled) {
        // The parameter shadows the widget's enabled field; only anchorBottom and height change
        // here.
        anchorBottom = enabled;
        // When anchored, height becomes the laid out content height (currentY). Otherwise it
        // returns to savedHeight, the height layout captured before parsing. Coming from resetState,
        // currentY is 0 here, so an anchored widget has height 0 until layout runs.
        height = enabled ? currentY : savedHeight;
    }
}
