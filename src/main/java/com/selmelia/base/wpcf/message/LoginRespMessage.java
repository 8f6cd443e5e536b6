/*
 * Message type that adds one int status field, with a plain getter and setter, to AbstractMessage.
 */
package com.selmelia.base.wpcf.message;

public class LoginRespMessage extends AbstractMessage {
	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
