/*
 * Null-safe emptiness check; a string of only spaces still counts as non-empty.
 */
package com.selmelia.base.wpcf.util;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		return null == str || str.length() == 0;
	}
}
