/*
 * Keeps preferences in one JSONObject that starts empty or is parsed from bytes, and is written
 * back with toBytes. Every accessor is synchronized on the instance. The readers swallow
 * JSONException and return null, the given default, 0 or false when a key is missing or cannot be
 * converted.
 */
package com.cytavex.tools.data.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefFile {

	JSONObject json;
	
	public PrefFile() {
		json = null;
		json = new JSONObject();
	}
	
	/**
	 * Decodes the bytes with the platform default charset; malformed JSON throws JSONException to
	 * the caller.
	 */
	public PrefFile(byte[] prefs) throws JSONException {
		json = null;
		json = new JSONObject(new String(prefs));
	}
	
	public synchronized String getValueString(String prefName) {
		String ret = null;
		
		try {
			ret = json.getString(prefName); 
		} catch (JSONException e) {
		}
		
		return ret;
	}
	
	public final synchronized boolean hasKey(String prefName) {
		return json.has(prefName);
	}

	/**
	 * The default is used only on failure; a present numeric string converts, so a stored "7"
	 * reads as 7.
	 */
	public final synchronized int getValueInt(String prefName, int def) {
		int ret=def;
		try {
			ret = json.getInt(prefName);
		} catch (JSONException e) {
		}
		
		return ret;
	}
	
	public final synchronized long getValueLong(String prefName) {
		long ret=0;
		try {
			ret = json.getLong(prefName);
		} catch (JSONException e) {
		}
		
		return ret;
	}
	
	public final synchronized boolean getValueBoolean(String prefName) {

		boolean ret = false;
		try {
			ret = json.getBoolean(prefName);
		} catch (JSONException e) {
		}
		
		return ret;
	}
	
	public final synchronized void putString(String key, String val) {
		json.remove(key);
		try {
			json.put(key, val);
		} catch (JSONException e) {
		}
	}

	public final synchronized void putInt(String key, int val) {
		json.remove(key);
		try {
			json.put(key, val);
		} catch (JSONException e) {
		}
	}

	public final synchronized void putLong(String key, long val) {
		json.remove(key);
		try {
			json.put(key, val);
		} catch (JSONException e) {
		}
	}
	
	public final synchronized void putBoolean(String key, boolean val) {
		json.remove(key);
		try {
			json.put(key, val);
		} catch (JSONException e) {
		}
	}
	
	public final synchronized void remove(String prefName) {
		json.remove(prefName);
	}
	
	/**
	 * Encodes with the platform default charset, the same charset the byte constructor decodes
	 * with.
	 */
	public final synchronized byte[] toBytes() {
		return json.toString().getBytes();
	}
}
