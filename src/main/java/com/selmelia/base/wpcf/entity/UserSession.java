/*
 * Holds one user's server-side session: the MINA session, identifiers, a removal time and send and
 * receive counters. The counters use AtomicLong and the removal time is volatile, so they can be
 * updated from several threads without locks.
 */
package com.selmelia.base.wpcf.entity;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.session.IoSession;

public class UserSession {
	private IoSession session;
	private String uuid;
	private String userName;
	private String deviceId;
	private volatile long removedTimeMillis;
	private final AtomicLong sendCount = new AtomicLong();
	private final AtomicLong receiveCount = new AtomicLong();

	public IoSession getSession() {
		return session;
	}

	public void setSession(IoSession session) {
		this.session = session;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Stamps the current time; the value stays 0 until this is called.
	 */
	public void setRemovedTimeMillis() {
		this.removedTimeMillis = System.currentTimeMillis();
	}

	public long getRemovedTimeMillis() {
		return removedTimeMillis;
	}

	public void addSendCount(int count) {
		sendCount.addAndGet(count);
	}

	public void addReceiveCount(int count) {
		receiveCount.addAndGet(count);
	}

	/**
	 * Clears the references but not the removal time, which stays readable after dispose.
	 */
	public void dispose() {
		session = null;
		uuid = null;
		userName = null;
		deviceId = null;
	}
}
