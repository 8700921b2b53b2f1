/*
 * Turns two TrueType fonts into bitmap font files, one for each style and pixel height. main picks
 * the style and size, and render draws each character into a 64-pixel-wide gray image with
 * antialiasing off. render then turns the lit pixels into rectangles and writes them as bytes. fit
 * chooses the point size, and toChar maps each cp1251 code to the Unicode character to draw.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the six bitmap fonts BitmapFont reads (font/tahoma.{plain,bold}.{11,13,15}.font) from a
 * TrueType font on this machine: Latin and the cp1251 Cyrillic letters, each glyph as filled
 * rectangles. Run: java tools/FontGenerator.java PLAIN.ttf BOLD.ttf src/main/resources/font
 */
public class FontGenerator {
    public static void main(String[] args) throws Exception {
        String[] styles = {"plain", "bold"};
        int[] sizes = {11, 13, 15};
        for (int style = 0; style < 2; style++) {
            Font base = Font.createFont(Font.TRUETYPE_FONT, new File(args[style]));
            for (int size : sizes) {
                byte[] data = render(base, size);
                try (FileOutputStream out = new FileOutputStream(new File(args[2], "tahoma." + styles[style] + "." + size + ".font"))) {
                    out.write(data);
                }
            }
        }
    }

    static char toChar(int code) {
        // The cp1251 codes 168 and 184 (Ё and ё) don't follow the offset used for the other
        // Cyrillic letters.
        if (code == 168) return '\u0401';
        if (code == 184) return '\u0451';
        // Codes 192..255 shift by 848 into Unicode, e.g. 192 becomes 1040 (U+0410, А).
        return (char) (code > 127 ? code + 848 : code);
    }

    /** The largest point size whose line is no taller than height pixels. */
    static Font fit(Font base, int height, Graphics2D g) {
        Font font = base.deriveFont(4f);
        // Sizes grow by a quarter point, and the loop stops at the first one that is too tall. If
        // even 4.25 points is too tall, 4 points is returned without being checked.
        for (float points = 4f; points < 40f; points += 0.25f) {
            Font next = base.deriveFont(points);
            FontMetrics m = g.getFontMetrics(next);
            if (m.getAscent() + m.getDescent() > height) break;
            font = next;
        }
        return font;
    }

    static byte[] render(Font base, int height) {
        List<Integer> codes = new ArrayList<>();
        for (int c = 32; c < 127; c++) codes.add(c);
        codes.add(168);
        codes.add(184);
        for (int c = 192; c < 256; c++) codes.add(c);
        BufferedImage image = new BufferedImage(64, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(fit(base, height, g));
        FontMetrics metrics = g.getFontMetrics();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(height);
        out.write(0);
        // The glyph count is 95 + 2 + 64 = 161, so it fits the single byte written here.
        out.write(codes.size());
        for (int code : codes) {
            char c = toChar(code);
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, image.getWidth(), height);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(c), 0, metrics.getAscent());
            List<int[]> rects = new ArrayList<>();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // Gray values of 128 and up count as ink; a run extends from x while pixels
                    // stay lit.
                    if ((image.getRGB(x, y) & 0xFF) < 128) continue;
                    int end = x;
                    while (end < image.getWidth() && (image.getRGB(end, y) & 0xFF) >= 128) end++;
                    int[] above = null;
                    // A run joins a rectangle that ends on the row just above it and has the same
                    // x and width. For example, a run at x=2, width 3 on row 5 grows {2,4,3,1} to
                    // height 2. Otherwise the run starts a new one-row rectangle.
                    for (int[] r : rects) if (r[0] == x && r[2] == end - x && r[1] + r[3] == y) above = r;
                    if (above != null) above[3]++;
                    else rects.add(new int[] {x, y, end - x, 1});
                    x = end;
                }
            }
            out.write(code);
            out.write(metrics.charWidth(c));
            out.write(rects.size());
            // Each rectangle is written as four bytes: x, y, width, height.
            for (int[] r : rects) for (int v : r) out.write(v);
        }
        return out.toByteArray();
    }
}
