/*
 * Prints a license as JSON. With one argument it parses the license file at that resolved path;
 * otherwise it prints the license returned by the license manager's own check.
 */
package com.privitra.gateway.tool;

import com.privitra.HtmlToRtf;
import com.privitra.LicenseManager;
import com.privitra.LicenseParser;
import com.privitra.license.License;

import java.io.IOException;
import java.nio.file.Path;

public class LicenseInfo {
	public static void main(String[] args) {
		if (args.length == 1) {
			Path path = null;
			try {
				path = HtmlToRtf.resolvePath(args[0]);
			} catch (IllegalArgumentException | IOException e1) {
				e1.printStackTrace();
				return;
			}
			try {
				License license = LicenseParser.loadLicenseFile(path);
				System.out.println(path.toString() + ": " + license.toJson(null));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				License license = LicenseManager.checkLicense();
				System.out.println("License file in gaetway.conf: " + license.toJson(null));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
