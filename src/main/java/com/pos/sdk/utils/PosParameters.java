package com.pos.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key to value parameters, flattened to one string of "key=value" pairs joined by ';'.
 */
public class PosParameters {
    private final LinkedHashMap<String, String> mMap = new LinkedHashMap<String, String>();

    public void set(String key, int value) {
        mMap.put(key, Integer.toString(value));
    }

    public void set(String key, boolean value) {
        mMap.put(key, Boolean.toString(value));
    }

    /**
     * @throws NumberFormatException if the key is absent or its value is not an integer.
     */
    public int getInt(String key) {
        return Integer.parseInt(mMap.get(key));
    }

    /**
     * @return false if the key is absent.
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(mMap.get(key));
    }

    public String flatten() {
        StringBuilder flattened = new StringBuilder();
        for (Map.Entry<String, String> entry : mMap.entrySet()) {
            if (flattened.length() > 0) {
                flattened.append(';');
            }
            flattened.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return flattened.toString();
    }

    /**
     * Replaces every entry with those of flattened; a null or empty string gives no entries,
     * and a pair without '=' is skipped.
     */
    public void unflatten(String flattened) {
        mMap.clear();
        if (flattened == null) {
            return;
        }
        for (String pair : flattened.split(";")) {
            int pos = pair.indexOf('=');
            if (pos >= 0) {
                mMap.put(pair.substring(0, pos), pair.substring(pos + 1));
            }
        }
    }
}
