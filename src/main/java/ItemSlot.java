/**
 * Pairs a widget with the code of the event it sent. Form.onMessage receives it.
 */
public class ItemSlot
{
	public Widget item;
	public int code;

	public ItemSlot(Widget item, int code, int param1, int param2)
	{
		this.item = item;
		this.code = code;
	}
}
