/*
 * Holds one process-wide handle on a compressed, encrypted H2 MVStore file and hands out named
 * maps from three separate registries: raw byte values, single objects and object lists, each
 * keyed by byte arrays. A map must first be registered with the matching open method. After that,
 * the get, put and delete calls for that registry look it up by name and throw IOException for a
 * name never opened there. Writes stay pending until commit. close releases the file, after which
 * open methods and commit cannot be used because they dereference the nulled store.
 */
package com.privitra.datastore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

public class ClientStore implements AutoCloseable {

	private static ClientStore clientStore;
	
    private String path;

    private MVStore store;

    MVMap<byte[], byte[]> map;
    Map<String, MVMap<byte[], byte[]>> maps = new HashMap<String, MVMap<byte[], byte[]>>();
	
    MVMap<byte[],Object> objMap;
	Map<String, MVMap<byte[], Object>> objMaps = new HashMap<String, MVMap<byte[], Object>>();
	
    MVMap<byte[],List<Object>> listObjMap;
    Map<String, MVMap<byte[], List<Object>>> listObjMaps = new HashMap<String, MVMap<byte[], List<Object>>>();
    
	/**
	 * Only the first call's path is used; every later call returns that same instance whatever
	 * path it passes.
	 */
	public static ClientStore getInstance(String path) {
		if(clientStore==null) clientStore = new ClientStore(path);
		return clientStore;
	}
    
    private ClientStore() {
    }
    
    /**
     * An IOException from opening is only printed, so construction still succeeds and the instance
     * is returned.
     */
    private ClientStore(String path) {
    	this.path = path;
        try {
			openStore();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	private void openStore() throws IOException {
		// The null check makes repeated calls reuse the already open store instead of building a
		// second one on the same file.
		if (store == null) {
            store = new MVStore.Builder().
                    fileName(path).
                    encryptionKey("ENCRYPTION_KEY_PLACEHOLDER".toCharArray()).
                    compress().
                    open();
        }
	}
    
	public void openMap(String name) throws IOException {
		// Opening a name already registered is a no-op, so callers can call this before each use
		// and keep the same MVMap instance.
		if (maps.keySet().contains(name)) return;
        MVMap<byte[], byte[]> map = store.openMap(name);
        maps.put(name, map);
	}
	
	public void openObjMap(String name) throws IOException {
		if (objMaps.keySet().contains(name))  return;
		MVMap<byte[], Object> objMap = store.openMap(name);
        objMaps.put(name, objMap);
	}
	
	public void openListObjMap(String name) throws IOException {
		if (listObjMaps.keySet().contains(name)) return;
		MVMap<byte[], List<Object>> listObjMap = store.openMap(name);
        listObjMaps.put(name, listObjMap);
	}

	@Override
	public void close() {
		if (store != null && !store.isClosed()) {
            store.close();
            store = null;
        }
		
	}
	
	public MVMap<byte[], byte[]> getMapByName(String name) {
		return maps.get(name);
	}
	
	public MVMap<byte[], Object> getObjMapByName(String name) {
		return objMaps.get(name);
	}
	
	public MVMap<byte[], List<Object>> getListObjMapByName(String name) {
		return listObjMaps.get(name);
	}
	
	/**
	 * Returns null when the key is absent, but throws when the map name was never opened through
	 * openMap.
	 */
	public byte[] get(String mapName, byte[] key) throws IOException {
		MVMap<byte[], byte[]> _map = null;
		if ((_map = getMapByName(mapName)) != null)
			return _map.get(key);
		else
			throw new IOException("Unknown datastore map name: "+mapName);
	}
	
	public Object objGet(String mapName, byte[] key) throws IOException {
		MVMap<byte[], Object> _map = null;
		if ((_map = getObjMapByName(mapName)) != null)
			return _map.get(key);
		else
			throw new IOException("Unknown datastore map name: "+mapName);
	}
	
	public List<Object> listObjGet(String mapName, byte[] key) throws IOException {
		MVMap<byte[], List<Object>> _map = null;
		if ((_map = getListObjMapByName(mapName)) != null)
			return _map.get(key);
		else
			throw new IOException("Unknown datastore map name: "+mapName);
	}
	
	/**
	 * Concatenates every stored list into one flat list, visiting keys in the map's key order. For
	 * example, lists [x] and [y, z] under two keys give [x, y, z]. An opened but empty map yields
	 * an empty list.
	 */
	public List<Object> listObjGetAll(String mapName) throws IOException {
		List<Object> res = new ArrayList<Object>();
		MVMap<byte[], List<Object>> _map = null;
		if ((_map = getListObjMapByName(mapName)) != null) {
			for(byte[] k: _map.keyList()) {
				res.addAll(_map.get(k));
			}
			return res;
		}
		else
			throw new IOException("Unknown datastore map name: "+mapName);
	}
	
	public void put(String mapName, byte[] key,byte[] value) throws IOException {
		MVMap<byte[], byte[]> _map = null;
		if ((_map = getMapByName(mapName)) != null) {
			_map.put(key, value);
		} else {
			throw new IOException("Unknown datastore map name: "+mapName);
		}
	}
	
	public void objPut(String mapName, byte[] key,Object value) throws IOException {
		MVMap<byte[], Object> _map = null;
		if ((_map = getObjMapByName(mapName)) != null) {
			_map.put(key, value);
		} else {
			throw new IOException("Unknown datastore map name: "+mapName);
		}
	}
	
	public void listObjPut(String mapName, byte[] key,List<Object> value) throws IOException {
		MVMap<byte[], List<Object>> _map = null;
		if ((_map = getListObjMapByName(mapName)) != null) {
			_map.put(key, value);
		} else {
			throw new IOException("Unknown datastore map name: "+mapName);
		}
	}
	
	/**
	 * Returns the removed value, or null if the key held nothing.
	 */
	public byte[] delete(String mapName, byte[] key) throws IOException {
		MVMap<byte[], byte[]> _map = null;
		if ((_map = getMapByName(mapName)) != null) {
			return _map.remove(key);
		} else {
			throw new IOException("Unknown datastore map name: "+mapName);
		}
	}
	
	public Object objDelete(String mapName, byte[] key) throws IOException {
		MVMap<byte[], Object> _map = null;
		if ((_map = getObjMapByName(mapName)) != null) {
			return _map.remove(key);
		} else {
			throw new IOException("Unknown datastore map name: "+mapName);
		}
	}
	
	public List<Object> listObjMapDelete(String mapName, byte[] key) throws IOException {
		MVMap<byte[], List<Object>> _map = null;
		if ((_map = getListObjMapByName(mapName)) != null) {
			return _map.remove(key);
		} else {
			throw new IOException("Unknown datastore map name: "+mapName);
		}
	}
	
	/**
	 * Persists pending changes from all opened maps in one step. It must not run after close,
	 * since store is then null.
	 */
	public void commit() {
		store.commit();
	}
	
}
