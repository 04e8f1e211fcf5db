package com.privitra.gateway.client;

import com.google.gson.Gson;
import com.privitra.gateway.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

/**
 * The two-factor keys of the users, kept by user-name hash in an H2 MVStore file in the data
 * directory. A closed store is opened again by the next getInstance.
 */
public class ClientStore implements AutoCloseable {

	private static final String FILE = "/data/clients.mv.db";

	private static final String MAP = "2fa";

	private static ClientStore instance;

	private final MVStore store;

	private final MVMap<byte[], byte[]> map;

	private final Gson gson = new Gson();

	private ClientStore(String path) {
		new File(path).getParentFile().mkdirs();
		store = new MVStore.Builder().fileName(path).compress().open();
		map = store.openMap(MAP);
	}

	public static synchronized ClientStore getInstance() {
		if (instance == null || instance.store.isClosed()) {
			instance = new ClientStore(Config.getCurrentDirFile(FILE));
		}
		return instance;
	}

	public TwoFactorAuth get(byte[] key) {
		byte[] value = map.get(key);
		return value == null ? null : gson.fromJson(new String(value, StandardCharsets.UTF_8), TwoFactorAuth.class);
	}

	public void put(byte[] key, TwoFactorAuth value) {
		map.put(key, gson.toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	/** Removes the entry; returns its old value, or null if there was none. */
	public byte[] delete(byte[] key) {
		return map.remove(key);
	}

	public void commit() {
		store.commit();
	}

	@Override
	public void close() {
		if (!store.isClosed()) {
			store.close();
		}
	}
}
