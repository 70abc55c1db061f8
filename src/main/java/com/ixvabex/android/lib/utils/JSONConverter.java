package com.ixvabex.android.lib.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Bundle;

/**
 * Turns a configuration's JSON object into a Bundle: nested objects become Bundles, element i of
 * an array "name" is stored under parseArrayKey("name", i), and strings, booleans and numbers keep
 * their types, so that typed getters find them. A null object gives an empty Bundle.
 */
public class JSONConverter {

	public static Bundle toBundle(JSONObject object) {
		Bundle bundle = new Bundle();
		if (object == null) {
			return bundle;
		}
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			put(bundle, key, object.opt(key));
		}
		return bundle;
	}

	public static String parseArrayKey(String name, int index) {
		return name + "[" + index + "]";
	}

	private static void put(Bundle bundle, String key, Object value) {
		if (value instanceof JSONObject) {
			bundle.putBundle(key, toBundle((JSONObject) value));
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				put(bundle, parseArrayKey(key, i), array.opt(i));
			}
		} else if (value instanceof String) {
			bundle.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			bundle.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			bundle.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			bundle.putLong(key, (Long) value);
		} else if (value instanceof Number) {
			bundle.putDouble(key, ((Number) value).doubleValue());
		}
	}
}
