/*
 * Gives a fresh random UUID in its 36-character dashed text form.
 */
package com.selmelia.base.wpcf.util;

import java.util.UUID;

public class UUIDUtils {

	private UUIDUtils() {
	}

	public static String createId() {
		return UUID.randomUUID().toString();
	}
}
