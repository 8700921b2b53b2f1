import javax.microedition.lcdui.Image;

/**
 * Loads the images that pages name, through ResourceConnection. An image with a date is kept in
 * Main.buffer, and taken from there while its date stays the same.
 */
public class ImageCache {
    public static Image loadImage(String src, long date) {
        boolean kept = date != 0 && Main.buffer != null;
        byte[] bytes = kept ? Main.buffer.readRecord(src, date) : null;
        ResourceConnection connection = new ResourceConnection();
        try {
            if (bytes != null) return Image.createImage(bytes, 0, bytes.length);
            connection.open(src);
            bytes = connection.read();
            Image image = Image.createImage(bytes, 0, bytes.length);
            if (kept) Main.buffer.writeRecord(src, bytes, date);
            return image;
        } catch (Exception e) {
            FormLoader.errorLog = "image " + src + ": " + e.getMessage();
            return null;
        } finally {
            connection.close();
        }
    }
}
