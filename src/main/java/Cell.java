/**
 * Grid cell panel that records row, column, spans, padding and size hints; reinit sets the border
 * fields to -1 and the background to 0xFF00FF, and zeroes position, spans and padding while
 * leaving the size hints unchanged.
 */
public class Cell extends Panel {
    public int row;
    public int column;
    public int rowSpan;
    public int colSpan;
    public int padding;
    public int widthPercent;
    public int preferredWidth;
    public int minHeight;

    public Cell() {
        reinit();
    }

    public final String getTypeName() {
        return "TCell";
    }

    private void initState() {
        borderStyle = -1;
        borderMode = -1;
        backColor = 0xFF00FF;
        row = 0;
        column = 0;
        rowSpan = 0;
        colSpan = 0;
        padding = 0;
    }

    public void reinit() {
        super.reinit();
        initState();
    }
}
