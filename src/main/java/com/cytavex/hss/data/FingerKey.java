/*
 * Immutable once built, it holds a path (key), its MD5 value and its size; toJSON writes them
 * under the names path, md5 and size. The fixed serialVersionUID lets stored instances be read
 * back as long as the fields stay the same.
 */
package com.cytavex.hss.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The fingerprint of one system file: its path, MD5 and size.
 */
public class FingerKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String value;
    private final long size;

    public FingerKey(String key, String value, long size) {
        this.key = key;
        this.value = value;
        this.size = size;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public long getSize() {
        return size;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("path", key).put("md5", value).put("size", size);
    }
}
