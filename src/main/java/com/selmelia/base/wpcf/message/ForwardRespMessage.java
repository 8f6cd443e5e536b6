/*
 * Answer to a forward, holding a status that is sent as one byte.
 */
package com.selmelia.base.wpcf.message;

public class ForwardRespMessage extends AbstractMessage {
	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
