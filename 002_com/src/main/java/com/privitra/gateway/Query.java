/*
 * Command-line entry point that, with no arguments or the argument "license", loads the license,
 * stores the used emergency days on it, prints its JSON form and then waits on standard input. Any
 * other first argument does nothing. Every listed exception is printed as a stack trace.
 */
package com.privitra.gateway;

import com.privitra.LicenseException;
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
    if (args.length == 0 || "license".equals(args[0])) {
      try {
        License license = LicenseManager.loadLicense();
        license.setUsedEmergencyDays(LicenseManager.getUsedEmergencyDays());
        System.out.println(license.toJson(null));
        // Blocks until one byte arrives or standard input closes.
        System.in.read();
      }
      catch (InvalidKeyException
             | NoSuchAlgorithmException
             | NoSuchProviderException
             | InvalidKeySpecException
             | SignatureException
             | IOException
             | URISyntaxException
             | LicenseException e) {
        e.printStackTrace();
      }
    }
  }

}
