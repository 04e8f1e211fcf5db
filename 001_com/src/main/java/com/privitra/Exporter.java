package com.privitra;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Opens data stores of one format in one folder.
 */
public class Exporter {
	public static final String FORMAT_JSON = "json";

	private final String format;
	private final Path dir;
	private StorageOptions options = new StorageOptions();

	public Exporter(String format, Path dir) {
		if (!FORMAT_JSON.equalsIgnoreCase(format))
			throw new IllegalArgumentException("Unsupported format: " + format);
		this.format = format;
		this.dir = dir;
	}

	public String getFormat() {
		return format;
	}

	public void setOptions(StorageOptions options) {
		this.options = options;
	}

	public void configure(StorageOptions options) {
		setOptions(options);
	}

	/**
	 * Opens the store of the file in this exporter's folder; its content is read as dataClass whose
	 * rows are of rowClass.
	 */
	public DataStore<Identifiable> createStore(Class<? extends RowSource> dataClass, Class<? extends Identifiable> rowClass, String fileName)
			throws StorageException, IOException {
		if (!options.enabled)
			throw new StorageException("Storage disabled: " + fileName);
		return new DataStore<Identifiable>(dir.resolve(fileName), dataClass, options);
	}

	public DataStore<Identifiable> load(Class<? extends RowSource> dataClass, Class<? extends Identifiable> rowClass, String fileName)
			throws StorageException, IOException {
		return createStore(dataClass, rowClass, fileName);
	}
}
