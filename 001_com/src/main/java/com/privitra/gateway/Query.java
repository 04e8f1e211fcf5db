/*
 * Prints the current license as JSON when it runs with no argument or with "license"; any other
 * first argument does nothing. The license comes from LicenseManager.checkLicense, and the count
 * of used emergency days is copied onto it before serialization.
 */
package com.privitra.gateway;

import com.privitra.ImageException;
import com.privitra.LicenseManager;
import com.privitra.license.License;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

public class Query {

	public static void main(String[] args) {
		String key = args.length ==  0 ? null : args[0];
		if (key == null || "license".equals(key)) {
			try {
				License l = LicenseManager.checkLicense();
				l.setUsedEmergencyDays(LicenseManager.getUsedEmergencyDays());
				System.out.println(l.toJson(null));
				// Blocks until one byte arrives on standard input; checked failures are only
				// printed, so the program still ends normally.
				System.in.read();
			} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException
					| InvalidKeySpecException | SignatureException | IOException | URISyntaxException | ImageException e) {
				e.printStackTrace();
			}

			return;
		}
	}
}
