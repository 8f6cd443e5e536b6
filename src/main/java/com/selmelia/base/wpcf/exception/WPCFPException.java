/*
 * Checked exception carrying only a message, such as a failed connect.
 */
package com.selmelia.base.wpcf.exception;

public class WPCFPException extends Exception {

	private static final long serialVersionUID = 1L;

	public WPCFPException(String message) {
		super(message);
	}
}
