/*
 * Holds SMB2 client settings as entries in one string-keyed backing map, reached both through
 * typed getters that cast each entry and through the Map interface, which forwards to that same
 * map. The no-argument constructor fills in the defaults: dialects 2.1 and 2.0.2, a SecureRandom,
 * a random client GUID, signing off, 1,048,576 for each buffer size, 60,000 ms for the read, write
 * and transact timeouts, a zero socket timeout and port 445. fromURI starts from those defaults
 * and adds host, port, share, root directory and credentials. The copy and Map constructors keep
 * the given map itself, so both objects see each other's changes; clone makes an independent copy.
 */
package com.privitra.smb2.client;

import com.privitra.smb2.common.SMB2Dialect;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class SMB2Config implements Cloneable, Map<String, Object> {
    /**
     * Default for the read, write and transact buffer sizes; SMB2Connection later lowers each one
     * to the server's limit if that limit is smaller.
     */
    private final static int DEFAULT_BUFFER_SIZE = 1024 * 1024;
    /**
     * Zero means no socket timeout, as the check in setSoTimeout states.
     */
    private final static int DEFAULT_SO_TIMEOUT = 0;
    private final static TimeUnit DEFAULT_SO_TIMEOUT_UNIT = TimeUnit.SECONDS;
    /**
     * Converted to milliseconds before it is stored, so each timeout entry holds the Long 60,000.
     */
    private final static int DEFAULT_TIMEOUT = 60;
    private final static TimeUnit DEFAULT_TIMEOUT_UNIT = TimeUnit.SECONDS;
    public static final int DEFAULT_TCP_SMB_PORT = 445;

    
    /**
     * Map keys for every setting. A map passed in from outside must use these names and the value
     * types the getters cast to: a List of dialects, Random, UUID, Boolean, Integer for sizes and
     * port, and Long for timeouts.
     */
    private static final String KEY_DIALECTS = "dialects";
    private static final String KEY_RANDOM = "random";
    private static final String KEY_GUID = "guid";
    private static final String KEY_SIGNING_REQUIRED = "signingRequired";
    private static final String KEY_READ_BUFFER_SIZE = "readBufferSize";
    private static final String KEY_WRITE_BUFFER_SIZE = "writeBufferSize";
    private static final String KEY_TRANSACT_BUFFER_SIZE = "transactBufferSize";
    private static final String KEY_READ_TIMEOUT = "readTimeout";
    private static final String KEY_WRITE_TIMEOUT = "writeTimeout";
    private static final String KEY_TRANSACT_TIMEOUT = "transactTimeout";
    private static final String KEY_SO_TIMEOUT = "soTimeout";
    private static final String KEY_SAMBA_IP = "sambaIP";
    private static final String KEY_SAMBA_PORT = "sambaPort";
    private static final String KEY_SAMBA_USER_NAME = "userName";
    private static final String KEY_SAMBA_PASSWORD = "password";
    private static final String KEY_SAMBA_DOMAIN = "sambaDomain";
    private static final String KEY_SAMBA_SHARE_NAME = "sambaShareName";
    private static final String KEY_SAMBA_ROOT_DIR = "sambaRootDir";

    private Map<String, Object> map = new HashMap();

    public SMB2Config() {
    	// The list must exist before setDialects runs, because setDialects clears and refills the
    	// stored list in place instead of replacing it.
    	this.put(KEY_DIALECTS, new ArrayList<SMB2Dialect>());
    	this.setDialects(SMB2Dialect.SMB_2_1, SMB2Dialect.SMB_2_0_2);
    	this.put(KEY_RANDOM, new SecureRandom());
    	this.put(KEY_GUID, UUID.randomUUID());
    	this.put(KEY_SIGNING_REQUIRED, Boolean.valueOf(false));
    	this.put(KEY_READ_BUFFER_SIZE, Integer.valueOf(DEFAULT_BUFFER_SIZE));
    	this.put(KEY_WRITE_BUFFER_SIZE, Integer.valueOf(DEFAULT_BUFFER_SIZE));
    	this.put(KEY_TRANSACT_BUFFER_SIZE, Integer.valueOf(DEFAULT_BUFFER_SIZE));
    	this.put(KEY_READ_TIMEOUT, Long.valueOf(DEFAULT_TIMEOUT_UNIT.toMillis(DEFAULT_TIMEOUT)));
    	this.put(KEY_WRITE_TIMEOUT, Long.valueOf(DEFAULT_TIMEOUT_UNIT.toMillis(DEFAULT_TIMEOUT)));
    	this.put(KEY_TRANSACT_TIMEOUT, Long.valueOf(DEFAULT_TIMEOUT_UNIT.toMillis(DEFAULT_TIMEOUT)));
    	// Goes through setSoTimeout so that the entry is a Long in milliseconds, which is the type
    	// getSoTimeout casts to.
    	this.setSoTimeout(DEFAULT_SO_TIMEOUT, DEFAULT_SO_TIMEOUT_UNIT);
    	this.put(KEY_SAMBA_PORT, Integer.valueOf(DEFAULT_TCP_SMB_PORT));
    }

    public SMB2Config(SMB2Config cfg) {
    	// Shares the other config's map, dialect list included, so a change made through either
    	// object shows in both.
    	this.map = cfg.map;
    }

    /**
     * Reads user info shaped as "domain;user:password", with domain and password optional, and a
     * path shaped as "/share/rootDir". The user info is percent-decoded; a plus stays a plus.
     */
    public static SMB2Config fromURI(URI uri) throws UnsupportedEncodingException {

    	SMB2Config cfg = new SMB2Config();
    	// The URI may omit user info; then userInfo is null and no credentials are set.
    	String userInfo = uri.getRawUserInfo();
    	String domain = null;
    	String username = null;
    	String password = null;

    	// Only the first ';' splits off the domain. For example, "CORP;alice:p%40ss" gives domain
    	// "CORP", and the rest, "alice:p%40ss", goes on to the user split.
    	int d = userInfo == null ? -1 : userInfo.indexOf(';');
    	if (d >= 0) {
    		// A '+' is turned into "%2B" first so that URLDecoder yields a plus, not a space.
    		domain = URLDecoder.decode(userInfo.substring(0, d).replace("+", "%2B"), "UTF-8");
    		userInfo = userInfo.substring(d + 1);
    	}

    	// Splits at the first ':', so a password may itself contain ':'. "alice:p%40ss" gives user
    	// "alice" and password "p@ss".
    	d = userInfo == null ? -1 : userInfo.indexOf(':');
    	if (d >= 0) {
    		username = URLDecoder.decode(userInfo.substring(0, d).replace("+", "%2B"), "UTF-8");
    		password = URLDecoder.decode(userInfo.substring(d + 1).replace("+", "%2B"), "UTF-8");
    	} else if (userInfo != null) {
    		username = URLDecoder.decode(userInfo.replace("+", "%2B"), "UTF-8");
    	}

    	String pathName = uri.getPath();
    	String shareName = pathName;
    	String rootDir = null;

    	// "/docs/a/b" gives share "docs" and root dir "a/b". "/docs" gives share "docs" and stores
    	// no root-dir entry. A path without a leading '/' is used whole as the share name.
    	if (pathName.startsWith("/")) {
    		shareName = shareName.substring(1);
    		d = shareName.indexOf('/');
    		if (d > 0) {
    			rootDir = shareName.substring(d + 1);
    			shareName = shareName.substring(0, d);
    			cfg.put(KEY_SAMBA_ROOT_DIR, rootDir);
    		}
    	}
    	// getPort returns -1 when the URI names no port, and setConnectInfo turns that into 445.
    	cfg.setConnectInfo(uri.getHost(), uri.getPort(), shareName, username, password, domain);

    	return cfg;
    }

    /**
     * Returns null when fromURI found no second path segment or the key was never set.
     */
    public final String getRootDir() {
    	return (String)this.get(KEY_SAMBA_ROOT_DIR);
    }

    /**
     * The typed getters throw ClassCastException if a key holds a value of a different type.
     */
    public final SMB2Config clone() {
    	try {
    		SMB2Config clone = (SMB2Config) super.clone();
    		// super.clone copies the reference to the map, so the clone gets its own copy of the
    		// map and of the dialect list, which setDialects changes in place.
    		clone.map = new HashMap<String, Object>(this.map);
    		List<SMB2Dialect> dl = this.getDialects();
    		if (dl != null) {
    			clone.map.put(KEY_DIALECTS, new ArrayList<SMB2Dialect>(dl));
    		}
    		return clone;
    	} catch (CloneNotSupportedException e) {
    		throw new IllegalStateException(e);
    	}
    }

    public SMB2Config(Map<String, Object> config) {
    	if (config != null) {
    		this.map = config;
    	}
    }

    /**
     * An existing SMB2Config is returned as is. Any other map is wrapped without being copied and
     * without defaults, so getters for absent keys that unbox to primitives throw
     * NullPointerException.
     */
    public static SMB2Config buildFromAttributes(Map<String, ?> attributes) {
    	if (attributes instanceof SMB2Config) {
    		return (SMB2Config) attributes;
    	} else {
    		return new SMB2Config((Map)attributes);
    	}
    }

    public final void setConnectInfo(final String IP, final int port, final String shareName, final String userName, final String password, final String domain) {
    	// Any port of zero or less, such as the -1 from a URI with no port, becomes 445.
    	int samba_port = port > 0 ? port : DEFAULT_TCP_SMB_PORT;

    	this.put(KEY_SAMBA_IP, IP);
    	this.put(KEY_SAMBA_PORT, samba_port);
    	this.put(KEY_SAMBA_USER_NAME, userName);
    	this.put(KEY_SAMBA_PASSWORD, password);
    	this.put(KEY_SAMBA_DOMAIN, domain);
    	this.put(KEY_SAMBA_SHARE_NAME, shareName);
    }

    public final Random getRandomProvider() {
    	return (Random)this.get(KEY_RANDOM);
    }

    public final Set<SMB2Dialect> getSupportedDialects() {
    	// EnumSet.copyOf drops duplicates and throws IllegalArgumentException if the list is
    	// empty.
    	return EnumSet.copyOf(this.getDialects());
    }

    public final UUID getClientGuid() {
    	return (UUID)this.get(KEY_GUID);
    }

    public final boolean isSigningRequired() {
    	return (Boolean)this.get(KEY_SIGNING_REQUIRED);
    }

    public final int getReadBufferSize() {
    	return (Integer)this.get(KEY_READ_BUFFER_SIZE);
    }

    public final long getReadTimeout() {
    	return (Long)this.get(KEY_READ_TIMEOUT);
    }

    public final int getWriteBufferSize() {
    	return (Integer)this.get(KEY_WRITE_BUFFER_SIZE);
    }

    public final long getWriteTimeout() {
    	return (Long)this.get(KEY_WRITE_TIMEOUT);
    }

    public final int getTransactBufferSize() {
    	return (Integer)this.get(KEY_TRANSACT_BUFFER_SIZE);
    }

    public final long getTransactTimeout() {
    	return (Long)this.get(KEY_TRANSACT_TIMEOUT);
    }

    public final int getSoTimeout() {
    	// The cast to int cannot overflow for values stored through setSoTimeout, which rejects
    	// anything above Integer.MAX_VALUE.
    	return ((Long)this.get(KEY_SO_TIMEOUT)).intValue();
    }

    private void setSoTimeout(long soTimeout, TimeUnit unit) {
    	if (soTimeout < 0L) {
    		throw new IllegalArgumentException("Socket timeout should be either 0 (no timeout) or a positive value");
    	} else {
    		// For example, 30 seconds becomes 30,000. TimeUnit.toMillis caps at Long.MAX_VALUE on
    		// overflow, and the limit check below still catches that.
    		long soTimeoutMsec = unit.toMillis(soTimeout);
    		if (soTimeoutMsec > 2147483647L) {
    			throw new IllegalArgumentException("Socket timeout should be less than " + Integer.MAX_VALUE + "ms");
    		} else {
    			this.put(KEY_SO_TIMEOUT, soTimeoutMsec);
    		}
    	}
    }
    
    @SuppressWarnings("unchecked")
	public final List<SMB2Dialect> getDialects() {
    	// Reads the map directly, so this is null for a config built from a map that has no
    	// dialects entry.
    	return (List<SMB2Dialect>)this.map.get(KEY_DIALECTS);
    }

    public final void setDialects(SMB2Dialect... dialects) {
    	this.setDialects(Arrays.asList(dialects));
    }

    public final void setDialects(List<SMB2Dialect> dialects) {
    	if (dialects == null) {
    		throw new IllegalArgumentException("Dialects may not be null");
    	} else {
    		// Passing this same list back in empties it, because clear runs before the copy
    		// starts.
    		List<SMB2Dialect> dl = this.getDialects();
    		dl.clear();
    		Iterator<SMB2Dialect> iterator = dialects.iterator();

    		// copy the given dialects, skipping null entries
    		while(true) {
    			SMB2Dialect dialect;
    			// Skips null entries. [2.1, null, 2.0.2] stores [2.1, 2.0.2]; duplicates are kept.
    			do {
    				if (!iterator.hasNext()) {
    					return;
    				}

    				SMB2Dialect next = iterator.next();
    				dialect = next;
    			} while(dialect == null);

    			dl.add(dialect);
    		}
    	}
    }

    public final String getUserName() {
    	return (String)this.get(KEY_SAMBA_USER_NAME);
    }
        
    public final String getPassword() {
    	return (String)this.get(KEY_SAMBA_PASSWORD);
    }

    public final String getDomain() {
    	return (String)this.get(KEY_SAMBA_DOMAIN);
    }

    public final String getIP() {
    	return (String)this.get(KEY_SAMBA_IP);
    }

    public final int getPort() {
    	return ((Integer)(this.get(KEY_SAMBA_PORT)));
    }

    public final String getShareName() {
    	return (String)this.get(KEY_SAMBA_SHARE_NAME);
    }

    /**
     * Each Map method below forwards to the backing map, so an entry written this way is what the
     * typed getters read.
     */
    public final int size() {
    	return this.map.size();
    }

    public final boolean isEmpty() {
    	return this.map.isEmpty();
    }

    public final boolean containsKey(Object key) {
    	return this.map.containsKey(key);
    }

    public final boolean containsValue(Object value) {
    	return this.map.containsValue(value);
    }

    public final Object get(Object key) {
    	return this.map.get(key);
    }

    public final Object put(String key, Object value) {
    	return this.map.put(key, value);
    }

    public final Object remove(Object key) {
    	return this.map.remove(key);
    }

    public final void putAll(Map<? extends String, ? extends Object> m) {
    	this.map.putAll(m);
    }

    public final void clear() {
    	this.map.clear();
    }

    public final Set<String> keySet() {
    	return this.map.keySet();
    }

    public final Collection<Object> values() {
    	return this.map.values();
    }

    public final Set<Map.Entry<String, Object>> entrySet() {
    	return this.map.entrySet();
    }

    /**
     * Compares the backing map with o, so a config equals any Map holding the same entries.
     */
    public final boolean equals(Object o) {
    	return this.map.equals(o);
    }

    public final int hashCode() {
    	return this.map.hashCode();
    }

    public final String toString() {
    	return this.map.toString();
    }
}
