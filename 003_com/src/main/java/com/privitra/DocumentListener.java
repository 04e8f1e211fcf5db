package com.privitra;

/**
 * Receives completed spool files from the print redirection.
 */
public interface DocumentListener {

	/**
	 * Called when a print job is complete.
	 * 
	 * @param documentFileName
	 *            Full path to the pdf file.
	 * @param printerName
	 *            Name of the printer.
	 * @param driverName
	 *            Name of the driver name.
	 */
	public void onDocumentReady(String documentFileName, String printerName,
			String driverName);

}
