/*
 * Produces random 16-byte message sequences from a random UUID.
 */
package com.selmelia.base.wpcf.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDGenerator {

	private UUIDGenerator() {
	}

	/**
	 * 随机UUID的16个字节，用作消息序号
	 */
	public static byte[] generateBytes() {
		// ByteBuffer writes big-endian, so the hex of the result reads as the UUID's 32 digits
		// without dashes.
		UUID uuid = UUID.randomUUID();
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array();
	}
}
