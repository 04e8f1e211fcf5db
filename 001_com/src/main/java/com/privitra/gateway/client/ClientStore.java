package com.privitra.gateway.client;

import com.google.gson.Gson;
import com.privitra.gateway.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

/**
 * The two-factor keys of the users, kept by user-name hash in an H2 MVStore file in the data
 * directory. Each call opens the store and closes it again, so each change is kept once it is
 * made: a store left open when its process ends (by SIGTERM or Ctrl-C as well) can be read back
 * later at an older version.
 */
public class ClientStore implements AutoCloseable {

	private static final String FILE = "/data/clients.mv.db";

	private static final String MAP = "2fa";

	private static ClientStore instance;

	private final String path;

	private final Gson gson = new Gson();

	private ClientStore(String path) {
		this.path = path;
		new File(path).getParentFile().mkdirs();
	}

	public static synchronized ClientStore getInstance() {
		if (instance == null) {
			instance = new ClientStore(Config.getCurrentDirFile(FILE));
		}
		return instance;
	}

	private synchronized <T> T apply(Function<MVMap<byte[], byte[]>, T> op) {
		try (MVStore store = new MVStore.Builder().fileName(path).compress().open()) {
			return op.apply(store.openMap(MAP));
		}
	}

	public TwoFactorAuth get(byte[] key) {
		byte[] value = apply(map -> map.get(key));
		return value == null ? null : gson.fromJson(new String(value, StandardCharsets.UTF_8), TwoFactorAuth.class);
	}

	public void put(byte[] key, TwoFactorAuth value) {
		apply(map -> map.put(key, gson.toJson(value).getBytes(StandardCharsets.UTF_8)));
	}

	/** Removes the entry; returns its old value, or null if there was none. */
	public byte[] delete(byte[] key) {
		return apply(map -> map.remove(key));
	}

	/** Each change is stored when its call closes the store. */
	public void commit() {
	}

	@Override
	public void close() {
	}
}
