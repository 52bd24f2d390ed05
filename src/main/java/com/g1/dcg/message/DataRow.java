package com.g1.dcg.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A row of a DataTable: one value per column of its table, and named child tables of rows.
 */
public class DataRow {

	/** Name of the column whose values go through the status converter. */
	private static final String STATUS_COLUMN = "status";

	/** Column names of the table this row belongs to. */
	List columns;

	private String[] values;

	/** Child name to List of DataRow, in the order they were set. */
	private Map children = new LinkedHashMap();

	private StatusConverter statusConverter;

	/** Creates a row with no columns. */
	protected DataRow() {
		this(new ArrayList());
	}

	DataRow(List columns) {
		this.columns = columns;
		values = new String[columns.size()];
	}

	/**
	 * Attaches a status converter to a row, or detaches it with null.
	 */
	protected static void setStatusConverter(DataRow row, StatusConverter converter) {
		row.statusConverter = converter;
	}

	/**
	 * Sets the value of a column; a status value goes through the attached converter.
	 * @param index column index
	 * @param value the value
	 */
	public void set(int index, String value) {
		if (statusConverter != null && STATUS_COLUMN.equals(columns.get(index))) {
			value = statusConverter.convertStatus(this, value);
		}
		values[index] = value;
	}

	/** Returns the value of a column. */
	public String get(int index) {
		return values[index];
	}

	/** Sets the values of columns 0 to values.length - 1, in order. */
	public void setValues(String[] values) {
		for (int i = 0; i < values.length; i++) {
			set(i, values[i]);
		}
	}

	/**
	 * Sets a named child table.
	 * @param name the child's name
	 * @param rows List of DataRow
	 */
	public void setChildren(String name, List rows) {
		children.put(name, rows);
	}

	/** Returns the rows of a named child table, or null. */
	public List getChildren(String name) {
		return (List)children.get(name);
	}

	/** Returns the child names, in the order they were set. */
	public Set listChildNames() {
		return children.keySet();
	}

	/** Column name to value, then the child tables. */
	public String toString() {
		StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < values.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(columns.get(i)).append('=').append(values[i]);
		}
		sb.append('}');
		if (!children.isEmpty()) {
			sb.append(" children ").append(children);
		}
		return sb.toString();
	}
}
