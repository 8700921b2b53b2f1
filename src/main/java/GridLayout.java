// =====================================================================
// Grid layout: panel with cells arranged in rows and columns
// =====================================================================
public class GridLayout extends Panel {
  /**
   * Cells are kept row-major in children, so cell (col, row) is at row * columns + col. setGrid,
   * addRow and addColumn keep the child count at rows * columns.
   */
  public int columns;
  public int rows;
  /**
   * Gap in pixels between cells, both across and down. cellPadding becomes each cell's anchor,
   * which layoutRows counts twice in a cell's height.
   */
  public int cellSpacing;
  public int cellPadding;

  public GridLayout() {
    initState();
  }

  public final int getColumns() {
    return this.columns;
  }

  public final int getRows() {
    return this.rows;
  }

  public final String getTypeName() {
    return "TTable";
  }

  public static final String getStaticTypeName() {
    return "TTable";
  }

  private void initState() {
    cellSpacing = 0;
    cellPadding = 0;
    textAlign = 1;
    borderStyle = 2;
    backColor = COLOR_WHITE;
    autoSize = true;
  }

  public void reset() {
    super.reset();
    initState();
  }

  /**
   * Sizes the first row from innerWidth: percentage widths first, then preferred widths, each
   * clipped to the space left. Zero-width cells share the rest, and any remainder goes to the last
   * column. Example: innerWidth 100, spacing 2, columns 50%, 0, 0 leave 46, so slots are (46 - 2)
   * / 2 = 22 at x 0, 52 and 76, and the last cell gets 24.
   */
  private final void distributeWidths() {
    int remaining = innerWidth;
    int unsizedCount = 0;
    int index = 0;
    if (children == null) {
      return;
    }
    // The loop ends early once no space is left, and the first-row cells after that keep their old
    // width.
    for (; remaining > 0; remaining -= cellSpacing) {
      final Cell cell = (Cell) children.elementAt(index);
      cell.anchor = cellPadding;
      cell.autoWidth = false;
      cell.autoSize = false;
      cell.pressState = 0;
      if (cell.cellAlign == -1) {
        cell.cellAlign = cellAlign;
      }
      if (cell.borderStyle == -1) {
        cell.borderStyle = (byte) ((borderStyle == 0) ? 0 : 1);
      }
      // A percentage is taken of the whole innerWidth, not of what remains.
      if (cell.widthPercent > 0) {
        cell.width = cell.widthPercent * innerWidth / 100;
      } else {
        cell.width = cell.preferredWidth;
      }
      if (cell.width > remaining) {
        cell.width = remaining;
      }
      cell.height = 0;
      remaining -= cell.width;
      if (cell.width == 0) {
        ++unsizedCount;
      }
      // Breaking here skips the spacing decrement, so no gap is charged after the last column.
      if (++index >= columns) {
        break;
      }
    }
    // Cells without a width share what is left
    int slotWidth = 0;
    if (unsizedCount > 0) {
      slotWidth = (remaining - (unsizedCount - 1) * cellSpacing) / unsizedCount;
    }
    for (int i = 0, cursorX = 0;; ++i) {
      final Cell cell = (Cell) children.elementAt(i);
      if (cell.width == 0) {
        cell.width = slotWidth;
        remaining -= slotWidth;
      }
      cell.x = cursorX;
      cursorX += cell.width;
      if (i + 1 >= columns) {
        break;
      }
      cursorX += cellSpacing;
    }
    // Integer division and clipping can leave pixels over, which the last column absorbs so the
    // row spans innerWidth.
    final Cell lastCell = getCell(columns - 1, 0);
    if (lastCell != null && remaining > 0) {
      lastCell.width += remaining;
    }
  }

  /**
   * Copies each cell's width, x and flags from the cell above, row by row, so every row ends up
   * matching the first. It must run after distributeWidths.
   */
  private final void copyFirstRow() {
    if (children == null) {
      return;
    }
    int srcBase = 0;
    int dstBase = columns;
    for (int r = 1; r < rows; ++r) {
      for (int c = 0; c < columns; ++c) {
        final Cell src = (Cell) children.elementAt(srcBase + c);
        final Cell dst = (Cell) children.elementAt(dstBase + c);
        dst.width = src.width;
        dst.x = src.x;
        dst.anchor = src.anchor;
        dst.autoWidth = src.autoWidth;
        dst.autoSize = src.autoSize;
        dst.pressState = src.pressState;
        dst.height = 0;
        if (dst.cellAlign == -1) {
          dst.cellAlign = cellAlign;
        }
        if (dst.borderStyle == -1) {
          dst.borderStyle = (byte) ((borderStyle == 0) ? 0 : 1);
        }
      }
      srcBase += columns;
      dstBase += columns;
    }
  }

  /**
   * Each row is as tall as its tallest cell, at least minHeight, and rows stack with cellSpacing
   * between them.
   */
  private final void layoutRows() {
    if (children == null) {
      return;
    }
    int rowBase = 0;
    int cursorY = 0;
    for (int r = 0; r < rows; ++r) {
      int maxH = 0;
      for (int c = 0; c < columns; ++c) {
        final Cell cell = (Cell) children.elementAt(rowBase + c);
        // Example: contentEnd 20, padding 2 and anchor 3 give 20 + (5 << 1) = 30.
        final int cellH = cell.contentEnd + ((cell.getPadding() + cell.anchor) << 1);
        if (maxH < cellH) {
          maxH = cellH;
        }
        if (maxH < cell.minHeight) {
          maxH = cell.minHeight;
        }
      }
      for (int c = 0; c < columns; ++c) {
        final Cell cell = (Cell) children.elementAt(rowBase + c);
        cell.setPosition(cell.x, cursorY);
        cell.setSize(cell.width, maxH);
      }
      cursorY += maxH + cellSpacing;
      rowBase += columns;
    }
  }

  /**
   * A cell with colSpan n stretches to the right edge of up to n following cells. Each cell it
   * absorbs is moved to x = width with zero width. Columns are visited from the second-last to the
   * first.
   */
  private final void spreadRight() {
    if (children == null) {
      return;
    }
    int rowBase = 0;
    for (int r = 0; r < rows; ++r) {
      for (int c = columns - 2; c >= 0; --c) {
        final Cell cell = (Cell) children.elementAt(rowBase + c);
        if (cell.colSpan > 0) {
          int srcCol = c + 1;
          for (int s = 0; srcCol < columns && s < cell.colSpan; ++s, ++srcCol) {
            final Cell src = (Cell) children.elementAt(rowBase + srcCol);
            cell.width = src.x + src.width - cell.x;
            src.x = width;
            src.width = 0;
          }
        }
      }
      rowBase += columns;
    }
  }

  /**
   * Walks each column from the bottom row upward. When the cell above has rowSpan, that cell grows
   * to the bottom of the lowest covered cell, and the covered cells and those under its colSpan
   * are set to zero height. It reads y and height, so it runs after layoutRows.
   */
  private final void spreadDown() {
    if (children == null) {
      return;
    }
    int lastRowBase = (rows - 1) * columns;
    for (int c = 0; c < columns; ++c) {
      int rowOffset = 1;
      int idx = lastRowBase + c;
      while (rowOffset < rows) {
        final Cell src = (Cell) children.elementAt(idx - columns);
        if (src.rowSpan > 0) {
          int rowsSpread = 0;
          int accumHeight = 0;
          int srcIdx = idx;
          while (srcIdx <= lastRowBase + c && rowsSpread < src.rowSpan) {
            final Cell target = (Cell) children.elementAt(srcIdx);
            accumHeight = target.y + target.height - src.y;
            target.setSize(target.width, 0);
            for (int s = 1; s <= src.colSpan && c + s < columns; ++s) {
              final Cell extra = (Cell) children.elementAt(srcIdx + s);
              extra.setSize(extra.width, 0);
            }
            ++rowsSpread;
            srcIdx += columns;
          }
          src.setSize(src.width, accumHeight);
        }
        ++rowOffset;
        idx -= columns;
      }
    }
  }

  /**
   * Horizontal sizing, copying and column spans come first. Rows are positioned after
   * attachChildren, then row spans, and the table's own height is derived from contentEnd.
   */
  public void layout() {
    scrollOffset = 0;
    clampSize();
    updatePosition();
    computeBounds();
    syncPosition();
    distributeWidths();
    copyFirstRow();
    spreadRight();
    attachChildren();
    layoutRows();
    spreadDown();
    computeContentHeight();
    height = 0;
    setSize(width, (getPadding() << 1) + contentEnd);
  }

  /**
   * Replaces all children with rws * cols new cells. The super calls are needed because this
   * class's own addChild and removeAllChildren are empty.
   */
  public void setGrid(final int cols, final int rws) {
    super.removeAllChildren();
    for (int r = 0; r < rws; ++r) {
      for (int c = 0; c < cols; ++c) {
        super.addChild(new Cell());
      }
    }
    rows = rws;
    columns = cols;
  }

  /**
   * Returns null for out-of-range indices or when there are no children.
   */
  public Cell getCell(final int col, final int row) {
    if (row < 0 || row >= rows) {
      return null;
    }
    if (col < 0 || col >= columns) {
      return null;
    }
    if (children != null) {
      return (Cell) children.elementAt(row * columns + col);
    }
    return null;
  }

  public final void addRow() {
    for (int c = 0; c < columns; ++c) {
      super.addChild(new Cell());
    }
    ++rows;
  }

  /**
   * Each insert shifts later children, so the next row's end is columns + 1 further on. Example: a
   * 2x2 grid inserts at 2 and then 5.
   */
  public final void addColumn() {
    int insertPoint = columns;
    for (int r = 0; r < rows; ++r) {
      super.insertChild(new Cell(), insertPoint);
      insertPoint += columns + 1;
    }
    ++columns;
  }

  /**
   * Empty, so children change only through setGrid, addRow and addColumn.
   */
  public void addChild(final Widget widget) {
  }

  public void removeAllChildren() {
  }

  public void removeChildAt(final int index) {
  }
}
