/**
 * A widget that only carries the page bound to its event in data, for Main.postPage.
 */
public class Link extends Widget {
    public String getTypeName() {
        return "TLink";
    }
}
