/*
 * Static hex conversions used for message ids and log output, plus a null-safe trim.
 */
package com.selmelia.base.wpcf.util;

public class Tools {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Tools() {
	}

	/**
	 * 字节数组转十六进制字符串，如消息序号转消息id
	 */
	public static String toHexString(byte[] bytes) {
		// A null array gives null rather than an empty string.
		if (null == bytes) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0x0f keeps negative bytes in range: (byte) 0xab picks HEX[10] and
			// HEX[11], giving "ab".
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转字节数组，toHexString的逆运算
	 */
	public static byte[] hexString2bytes(String hex) {
		// Expects an even-length string: half its length rounds down, so a trailing odd digit is
		// dropped.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Each pair parses to 0..255 and the cast wraps values above 127, so "ff" becomes -1.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * 以空格分隔的十六进制字符串，用于日志
	 */
	public static String toDisplayHexString(byte[] bytes) {
		if (null == bytes) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]).append(' ');
		}
		// trim removes only the space after the last byte: {0x0a, 0x01} gives "0a 01", an empty
		// array "".
		return sb.toString().trim();
	}

	public static String trim(String str) {
		return null == str ? null : str.trim();
	}
}
