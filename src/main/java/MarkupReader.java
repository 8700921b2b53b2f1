import org.kxml2.io.KXmlParser;

/**
 * The XML pull parser for pages and rich text, with the position a ParseException reports.
 */
public class MarkupReader extends KXmlParser {
    public String markedPosition;

    public String getPosition() {
        return getLineNumber() + ":" + getColumnNumber();
    }

    public void mark() {
        markedPosition = getPosition();
    }

    /**
     * Lets go of the input, so a failed parse holds no reader.
     */
    public void reset() {
        try {
            setInput(null);
        } catch (Exception e) {
        }
    }
}
