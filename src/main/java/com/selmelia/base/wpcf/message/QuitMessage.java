/*
 * Message type that adds one int reason field, with a plain getter and setter, to AbstractMessage.
 */
package com.selmelia.base.wpcf.message;

public class QuitMessage extends AbstractMessage {
	private int reason;

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}
}
