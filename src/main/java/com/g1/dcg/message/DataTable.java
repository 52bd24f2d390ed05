package com.g1.dcg.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A table of DataRows with named columns.
 */
public class DataTable {

	private List columns = new ArrayList();

	private List rows = new ArrayList();

	/** Creates an empty table. */
	public DataTable() {
	}

	/**
	 * Wraps a list of rows; the columns are those of the table the rows came from.
	 * @param rows List of DataRow
	 */
	public DataTable(List rows) {
		this.rows = rows;
		if (!rows.isEmpty()) {
			columns = ((DataRow)rows.get(0)).columns;
		}
	}

	/** Adds a column. */
	public void addColumn(String name) {
		columns.add(name);
	}

	/** Returns the column names. */
	public String[] getColumnNames() {
		return (String[])columns.toArray(new String[columns.size()]);
	}

	/** Returns a new row with this table's columns; it is not added. */
	public DataRow newRow() {
		return new DataRow(columns);
	}

	/** Adds a row. */
	public void addRow(DataRow row) {
		rows.add(row);
	}

	/** Returns the rows. */
	public List getRows() {
		return rows;
	}

	/** Returns the number of rows. */
	public int getRowCount() {
		return rows.size();
	}

	/** Iterates over the rows. */
	public Iterator iterator() {
		return rows.iterator();
	}

	/** The column names, then a row per line. */
	public String toString() {
		StringBuffer sb = new StringBuffer("    Columns: ").append(columns);
		for (Iterator i = rows.iterator(); i.hasNext();) {
			sb.append("\n    ").append(i.next());
		}
		return sb.toString();
	}
}
