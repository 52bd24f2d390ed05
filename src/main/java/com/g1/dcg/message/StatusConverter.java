package com.g1.dcg.message;

/**
 * Converts the value of a row's "status" column while the row is being read.
 */
public interface StatusConverter {

	/** Returns the status as it is; null stays null. */
	public static final StatusConverter DEFAULT = new StatusConverter() {
		public String convertStatus(DataRow row, String status) {
			return status;
		}
	};

	/**
	 * Converts a status value.
	 * @param row the row the status is set on
	 * @param status the status as read
	 * @return the status to store
	 */
	public String convertStatus(DataRow row, String status);
}
