/*
 * Reads and writes UTF-8 JSON files for the list classes, optionally AES-encrypted, and parses
 * them with the Gson the caller passes in. With encryption on, a file that still holds plain JSON
 * is encrypted in place on load.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.privitra.tools.AES;
import com.privitra.tools.JSON;
import com.privitra.tools.file.FileTool;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONFile {
	private final static Logger logger = Logger.getLogger(JSONFile.class.getName());
	private static final String UTF_8 = "utf-8";
	
	public static <T> T load(final File file, Class<T> type, Gson gson, boolean encrypted) throws JsonSyntaxException, IOException {
		String jsonStr = FileTool.toString(file, UTF_8);
		if (encrypted) {
			// Plain JSON in a file that should be encrypted is written back encrypted, and the
			// plain text read here is then parsed as usual.
			if (JSON.isJSON(jsonStr)) {
				// save an encrypted file
				try {
					FileTool.save(file, AES.encrypt(jsonStr), UTF_8);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			} else {
				// decrypt
				try {
					// If decryption fails, the error is only logged and the raw file text is
					// handed to Gson unchanged.
					jsonStr = AES.decrypt(jsonStr);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		} else {
			// the content may hold credentials, so only the file is logged
			logger.info(file.getAbsolutePath() + " loaded");
		}
		
		T result = gson.fromJson(jsonStr, type);
		return result;
	}
	
	public static void save(final File file, String jsonStr, boolean encrypted) throws IOException {
		if (encrypted) {
			try {
				jsonStr = AES.encrypt(jsonStr);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				// Rethrowing stops the method before the save below, so plain JSON is never
				// written in place of the encrypted form.
				throw new IOException(e.getMessage(), e);
			}
		}
		FileTool.save(file, jsonStr, UTF_8);
	}
			
}
