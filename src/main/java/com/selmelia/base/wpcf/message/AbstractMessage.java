/*
 * Base of every protocol message, holding the header sequence and protocol version plus the app
 * version that some bodies carry; toString shows the sequence as hex.
 */
package com.selmelia.base.wpcf.message;

import com.selmelia.base.wpcf.util.Tools;

/**
 * 协议消息基类：包头中的序号、协议版本，以及应用版本
 */
public abstract class AbstractMessage {
	private byte[] sequence;
	/**
	 * Outgoing messages use version 20; the decoder overwrites it with the received value.
	 */
	private int wpcfVersion = 20;
	private byte appVersion;

	public byte[] getSequence() {
		return sequence;
	}

	public void setSequence(byte[] sequence) {
		this.sequence = sequence;
	}

	public int getWpcfVersion() {
		return wpcfVersion;
	}

	public void setWpcfVersion(int wpcfVersion) {
		this.wpcfVersion = wpcfVersion;
	}

	public byte getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(byte appVersion) {
		this.appVersion = appVersion;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[sequence=" + Tools.toHexString(sequence) + ",wpcfVersion="
				+ wpcfVersion + ",appVersion=" + appVersion + "]";
	}
}
