/*
 * Null-tolerant getters over org.json: each reads one key and returns a default (an empty string,
 * 0, false or null) when the key is absent, JSON null or of the wrong type, printing the exception
 * instead of throwing. isBoolean has no null check, so a missing key reaches its catch and yields
 * false.
 */
package com.nt.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static String isNull(JSONObject jSONObject, String key) {
		String result = "";
		try {
			if (!jSONObject.isNull(key)) {
				// getString also returns numbers and booleans as text, so numeric fields can be
				// read through this getter.
				result = jSONObject.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int isInt(JSONObject jSONObject, String key) {
		int result = 0;
		try {
			if (!jSONObject.isNull(key)) {
				result = jSONObject.getInt(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean isBoolean(JSONObject jSONObject, String key) {
		boolean result = false;
		try {
			result = jSONObject.getBoolean(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static long isLong(JSONObject jSONObject, String key) {
		long result = 0;
		try {
			if (!jSONObject.isNull(key)) {
				result = jSONObject.getLong(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static JSONArray isArray(JSONObject jSONObject, String key) {
		JSONArray result = null;
		try {
			if (!jSONObject.isNull(key)) {
				result = jSONObject.getJSONArray(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
