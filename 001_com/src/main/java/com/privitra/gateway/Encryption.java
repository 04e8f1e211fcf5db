/*
 * Command-line tool that either encrypts the password inside a config file in place or prints the
 * AES-encrypted form of a password given as the first argument. A single argument that names an
 * existing path is handled as a config file: it is loaded through Config, its password is
 * encrypted, and it is saved back. Any other argument list prints the encrypted first argument. It
 * then waits for input unless the second argument is -q.
 */
package com.privitra.gateway;

import com.privitra.tools.AES;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

public class Encryption {
	final private static String USAGE="Usage: yourPassword [-q]  Return the encrypted password, -q quit without user's input\r\n";
    public static void main(String[] args) {
    	int length = args.length;
    	String path = length > 0 ? args[0] : null;
    	boolean isFile;
    	try {
    		// Paths.get throws InvalidPathException for text that is not a valid path, such as a
    		// password containing illegal path characters; that text then falls through to the
    		// password branch.
    		isFile = length == 1 && Files.exists(Paths.get(path));
    	} catch (InvalidPathException e) {
    		isFile = false;
    	}
    	if(isFile) {
    		if(encryptFile(path, length>4)) {
    			return;
    		}else {
    			// A load or save failure ends the program with status 1 instead of treating the
    			// path as a password.
    			System.exit(1);
    		}
    	}
        if (length > 0) {
            try {
                String pwd = AES.encrypt(args[0]);
                System.out.print(pwd);
                if(length > 1) {
                	if("-q".equals(args[1])) {
                		return;
                	}
                }
                System.in.read();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.exit(1);
            }
        } else {
            // With no arguments the usage text is printed and the process exits with status 1.
            System.out.print(USAGE);
            System.exit(1);
        }
    }

	/**
	 * Returns false when the config cannot be loaded or saved; an already encrypted file is still
	 * saved and reported as success.
	 */
	private static boolean encryptFile(String path, boolean decrypt) {
		Config config = Config.getInstance(path);
		if(config == null) {
            System.out.println("File not found:"+path);
            return false;
		}else {
			if(config.isPasswordEncrypted()) {
				if(decrypt) {
					config.decrypt();
				}else {
					System.out.println("Already encrytped:"+path);
				}
			}else {
				config.encrypt();
			}
			try {
				config.saveToFile();
			} catch (IOException e) {
				System.out.println("Failed to save:" + path + " " + e.getMessage());
				return false;
			}
		}
		return true;
	}
}
