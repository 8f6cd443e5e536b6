/*
 * Name, host and port of one server; the client connects to the address and port, and the name
 * keys the client in ClientSessionManager.
 */
package com.selmelia.base.wpcf.entity;

public class CommServer {
	private String name;
	private String address;
	private int port;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
