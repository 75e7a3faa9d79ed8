/*
 * Sizes each column of a JTable to fit its content. The header's rendered width is the starting
 * value, and each row's rendered cell can widen it. The result plus the intercell spacing and 8
 * pixels becomes the column's preferred width. Call adjustColumns after the rows are filled,
 * because it reads the current rows each time.
 */
package cat;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Makes each column of a table as wide as its widest header or cell text.
 */
public class TableColumnAdjuster
{
	private JTable table;

	public TableColumnAdjuster(JTable table)
	{
		this.table = table;
	}

	public void adjustColumns()
	{
		for (int col = 0; col < table.getColumnCount(); col++)
		{
			TableColumn column = table.getColumnModel().getColumn(col);
			TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
			Component comp = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
			int width = comp.getPreferredSize().width;

			for (int row = 0; row < table.getRowCount(); row++)
			{
				comp = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
				width = Math.max(width, comp.getPreferredSize().width);
			}

			column.setPreferredWidth(width + table.getIntercellSpacing().width + 8);
		}
	}
}
