/**
 * Pairs a widget with its index. Form.onMessage receives it.
 */
public class ItemSlot
{
	public Widget item;
	public int index;

	public ItemSlot(Widget item, int index, int extraA, int extraB)
	{
		this.item = item;
		this.index = index;
	}
}
