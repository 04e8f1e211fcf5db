/*
 * Thin read wrapper over a public ConcurrentHashMap; get returns null when a key is absent and
 * throws NullPointerException for a null key.
 */
package com.privitra;

import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentLookup <K,V> 
{
	public ConcurrentHashMap<K,V> map;
	public ConcurrentLookup()
	{
		map=new ConcurrentHashMap<>();
	}
	
	public final V get(K key)
	{
		return map.get(key);
	}
}
