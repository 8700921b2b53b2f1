/*
 * Lays out a page of content widgets and reads back their geometry and pixels. It covers images
 * scaled to their box, an animation that advances, a progress bar filled in proportion, and a
 * table of fixed, percent and filling columns with spans. It also covers a rich text list mixing
 * bold text and an image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ContentTest {
    @Test
    public void contentWidgetsLayOutTheirImagesTablesAndMarkup() throws Exception {
        Emulator.start();
        Emulator.open("package://xml/content.xml");
        Form form = Emulator.screen("content");
        Panel panel = (Panel) form.getChild(0);
        // A fitted image is scaled to exactly the widget's inner size.
        ImageItem fitted = (ImageItem) panel.getChild(1);
        assertEquals(fitted.innerWidth, fitted.image.getWidth());
        assertEquals(fitted.innerHeight, fitted.image.getHeight());
        final Animation animation = (Animation) panel.getChild(2);
        final int frame = animation.framePosition;
        // Passes once the animation has moved past the frame it showed when read.
        Emulator.waitFor("the next frame", new Emulator.Condition() {
            public boolean holds() {
                return animation.framePosition != frame;
            }
        });

        // an image laid out at no size comes back at its next size
        fitted.setSize(4, 4);
        fitted.setSize(50, 30);
        assertEquals(fitted.innerWidth, fitted.image.getWidth());
        // upscaling by a ratio that is not whole fills the last column and row
        int[] corner = new int[1];
        // createImage fills a new mutable image white, so the last pixel, at (9,9), of the 10x10
        // copy must be white too.
        ImageItem.scaleImage(Image.createImage(3, 3), 10, 10).getRGB(corner, 0, 1, 9, 9, 1, 1);
        assertEquals(0xFFFFFF, corner[0] & 0xFFFFFF);

        // a bar from 40 to 60 at 50 is filled half way
        ProgressBar bar = (ProgressBar) form.getChild(1);
        // With the bar half full, a point a quarter of the way along must be bar colour and one
        // three quarters along must not.
        assertEquals(bar.barColor, Emulator.pixel(bar.offsetX + bar.drawX + bar.innerWidth / 4, bar.offsetY + bar.drawY));
        assertNotEquals(bar.barColor, Emulator.pixel(bar.offsetX + bar.drawX + bar.innerWidth * 3 / 4, bar.offsetY + bar.drawY));

        ImageItem square = (ImageItem) form.getChild(2);
        // The square image takes the form's inner width and the same height.
        assertEquals(form.innerWidth, square.width);
        assertEquals(square.width, square.height);

        GridLayout table = (GridLayout) form.getChild(4);
        Cell a = table.getCell(0, 0), b = table.getCell(1, 0), c = table.getCell(2, 0);
        // The first column takes 40 percent of the table's inner width, the second a fixed 30, and
        // the third ends at the table's right edge.
        assertEquals(table.innerWidth * 40 / 100, a.width);
        assertEquals(30, b.width);
        assertEquals(table.innerWidth, c.x + c.width);
        // Cell (0,1) has no height and (2,1) no width, because a reaches the bottom of row 1 and
        // (1,1) spans to the right edge.
        assertEquals(0, table.getCell(0, 1).height);
        assertEquals(table.getCell(1, 1).y + table.getCell(1, 1).height, a.y + a.height);
        assertEquals(table.innerWidth, table.getCell(1, 1).x + table.getCell(1, 1).width);
        assertEquals(0, table.getCell(2, 1).width);

        RichTextList rich = (RichTextList) form.getChild(5);
        RichText bold = (RichText) rich.items.elementAt(1);
        assertEquals("bold", bold.text);
        // Style 1 is Font.STYLE_BOLD.
        assertEquals(1, bold.font.getStyle());
        assertTrue(rich.items.lastElement() instanceof RichImage);
        assertTrue(rich.height > 2 * bold.height);
        // a cell spanning a column and a row covers the cell below its neighbour too
        assertEquals(0, ((GridLayout) form.getChild(6)).getCell(1, 1).height);
    }
}
