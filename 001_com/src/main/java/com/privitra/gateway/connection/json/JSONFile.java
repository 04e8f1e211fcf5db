/*
 * Reads and writes JSON data files, optionally AES-encrypted. load parses the file with Gson and
 * save writes a string, and each takes a flag that turns encryption on.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.privitra.tools.AES;
import com.privitra.tools.JSON;
import com.privitra.tools.file.FileTool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONFile {
	private static final transient Logger logger = Logger
			.getLogger(JSONFile.class.getName());
	public static final String UTF_8 = "utf-8";

	public static <T> T load(Path jsonFile, Class<T> clazz, Gson gson,
			boolean decrypt) throws JsonSyntaxException, IOException {
		InputStream in = Files.newInputStream(jsonFile);
		String json = FileTool.toString(in, UTF_8);
		boolean encrypt = decrypt;
		// With the flag on, plain JSON on disk is taken as not yet encrypted: the file is
		// rewritten encrypted, while the plain text read here is still what gets parsed. Any other
		// content is decrypted first.
		if (encrypt) {
			if (JSON.isJSON(json)) {
				try {
					FileTool.save(jsonFile, AES.encrypt(json), UTF_8);// 加密一次
				} catch (Exception e) {// ignor
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			} else {
				try {
					json = AES.decrypt(json);
				} catch (Exception e) {// ignor
					// A failed decrypt is logged, and the text as read is handed to Gson.
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}else{
			// the content may hold passwords, so only the file is logged
			logger.info("Loaded " + jsonFile);
		}
		return gson.fromJson(json, clazz);
	}

	public static <T> T load(Path jsonFile, Class<T> clazz, boolean decrypt)
			throws JsonSyntaxException, IOException {
		Gson gson;
		// Path fields go through PathTypeAdapter, and HTML escaping is off so characters such as <
		// and = stay literal in the JSON.
		GsonBuilder builder = new GsonBuilder()
				.registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter())
				.disableHtmlEscaping();
		gson = builder.create();

		return load(jsonFile, clazz, gson, decrypt);
	}

	public static void save(Path file, String json, boolean decrypt)
			throws IOException {
		boolean encrypt = decrypt;
		if (encrypt) {
			try {
				json = AES.encrypt(json);
			} catch (Exception e) {// ignor
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		FileTool.save(file, json, UTF_8);
	}
}
