/*
 * Checked exception carrying a message for spreadsheet import errors.
 */
package cn.torlezo.util;

public class ExcelException extends Exception {

	public ExcelException(String message) {
		super(message);
	}
}
