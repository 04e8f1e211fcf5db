package com.privitra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Rows kept in a JSON file: the file holds one object (a RowSource) whose rows are found by id.
 * Every change is written back to the file.
 */
public class DataStore<T extends Identifiable> {

	private final Path file;
	private final Class<? extends RowSource> dataClass;
	private final StorageOptions options;
	private RowSource data;

	public DataStore(Path file, Class<? extends RowSource> dataClass, StorageOptions options) throws StorageException, IOException {
		this.file = file;
		this.dataClass = dataClass;
		this.options = options;
		if (Files.exists(file)) {
			String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			try {
				data = new Gson().fromJson(json, dataClass);
			} catch (JsonParseException e) {
				throw new StorageException(file + ": " + e.getMessage(), e);
			}
		}
		if (data == null) {
			if (!options.create && !options.enabled)
				throw new StorageException("Not found: " + file);
			try {
				data = dataClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new StorageException(dataClass.getName(), e);
			}
			save();
		}
	}

	public RowSource getData() {
		return data;
	}

	public StorageOptions getOptions() {
		return options;
	}

	@SuppressWarnings("unchecked")
	private List<Identifiable> rows() {
		return (List<Identifiable>) data.getRows();
	}

	private int indexOf(String id) {
		List<Identifiable> rows = rows();
		for (int i = 0; id != null && i < rows.size(); i++) {
			if (id.equalsIgnoreCase(rows.get(i).getId()))
				return i;
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	public synchronized T getByName(String id) {
		int i = indexOf(id);
		return i < 0 ? null : (T) rows().get(i);
	}

	/**
	 * @return false when a row of that id exists already.
	 */
	public synchronized boolean add(T row) throws IOException {
		if (row == null || row.getId() == null || indexOf(row.getId()) >= 0)
			return false;
		rows().add(row);
		save();
		return true;
	}

	/**
	 * @return false when no row has that id.
	 */
	public synchronized boolean update(T row) throws IOException {
		int i = row == null ? -1 : indexOf(row.getId());
		if (i < 0)
			return false;
		rows().set(i, row);
		save();
		return true;
	}

	public synchronized boolean delete(String id) throws IOException {
		int i = indexOf(id);
		if (i < 0)
			return false;
		rows().remove(i);
		save();
		return true;
	}

	private Gson gson(JsonOptions op) {
		GsonBuilder b = new GsonBuilder();
		if (!op.htmlEscaping)
			b.disableHtmlEscaping();
		if (op.prettyPrinting)
			b.setPrettyPrinting();
		return b.create();
	}

	/**
	 * @return {"rows":[...]} with every row as a JSON object.
	 */
	public synchronized String toJsonTable(JsonOptions op) {
		return "{\"rows\":" + gson(op).toJson(rows()) + "}";
	}

	private void save() throws IOException {
		if (file.getParent() != null)
			Files.createDirectories(file.getParent());
		Files.write(file, gson(JsonOptions.options).toJson(data, dataClass).getBytes(StandardCharsets.UTF_8));
	}
}
