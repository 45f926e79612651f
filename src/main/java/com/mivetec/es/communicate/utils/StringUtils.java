/*
 * Null-tolerant blank checks in which whitespace-only strings count as blank.
 */
package com.mivetec.es.communicate.utils;

public class StringUtils {

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
