/**
 * Base of rich-content items, carrying only a name that each subclass passes in.
 */
public class RichElement {
	public String name;
	public RichElement(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
}
