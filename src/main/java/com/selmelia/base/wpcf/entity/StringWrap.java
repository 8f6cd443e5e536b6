/*
 * Mutable holder for a single string reference.
 */
package com.selmelia.base.wpcf.entity;

public class StringWrap {
	private String str;

	public String getStr() {
		return str;
	}

	public void setStr(String str) {
		this.str = str;
	}
}
