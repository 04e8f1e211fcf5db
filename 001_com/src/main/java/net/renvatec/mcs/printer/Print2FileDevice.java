package net.renvatec.mcs.printer;

import com.privitra.PrintSpoolDevice;

import java.nio.file.Path;

/**
 * A redirected printer whose jobs are spooled to files in the given folder.
 */
public class Print2FileDevice extends PrinterDevice {

	public Print2FileDevice(String driverName, String printerName, boolean isDefault, Path spoolDir) {
		super(printerName, driverName, isDefault, new PrintSpoolDevice(spoolDir, null, printerName));
	}
}
