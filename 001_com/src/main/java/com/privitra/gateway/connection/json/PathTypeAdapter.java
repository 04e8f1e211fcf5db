/*
 * Lets Gson map Path fields to and from JSON strings: reading resolves the stored text through
 * HtmlToRtf.resolvePath, and writing stores Path.toString.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.privitra.HtmlToRtf;

import java.lang.reflect.Type;
import java.nio.file.Path;

public class PathTypeAdapter implements JsonDeserializer<Path>,
		JsonSerializer<Path> {

	@Override
	public Path deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		try {
			String pathStr = json.getAsString();
			return HtmlToRtf.resolvePath(pathStr);
		} catch (Exception ex) {
			// Any failure, including a non-string element, becomes a JsonParseException, so
			// callers see it as a Gson parse error.
			throw new JsonParseException(ex);
		}
	}

	@Override
	public JsonElement serialize(Path path, Type typeOfT,
			JsonSerializationContext context) {
		return new JsonPrimitive(path.toString());
	}
}
