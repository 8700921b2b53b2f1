import javax.microedition.lcdui.Image;

/**
 * Loads the images that pages name, through ResourceConnection.
 */
public class ImageCache {
    public static Image loadImage(String src, long date) {
        ResourceConnection connection = new ResourceConnection();
        try {
            connection.open(src);
            byte[] bytes = connection.read();
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            FormLoader.errorLog = "image " + src + ": " + e.getMessage();
            return null;
        } finally {
            connection.close2();
        }
    }
}
