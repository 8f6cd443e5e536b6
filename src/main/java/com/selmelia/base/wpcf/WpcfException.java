/*
 * Checked exception that only wraps another throwable as its cause.
 */
package com.selmelia.base.wpcf;

public class WpcfException extends Exception {

	private static final long serialVersionUID = 1L;

	public WpcfException(Throwable cause) {
		super(cause);
	}
}
