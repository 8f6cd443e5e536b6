/*
 * Login name and password a client signs in with; dispose clears only the password, so the name
 * stays readable.
 */
package com.selmelia.base.wpcf.entity;

public class CommUser {
	private String name;
	private String password;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 释放密码；用户名仍可被尚未执行完的处理任务读取
	 */
	public void dispose() {
		password = null;
	}
}
