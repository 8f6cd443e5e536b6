/*
 * Login request: login type, user name, a yyyyMMddHHmmss timestamp, a signature, an optional token
 * and extended information. The client fills in the name and timestamp and then derives the
 * signature from them with generateUserSign. The codec sends each string and the signature with a
 * 16-bit length prefix.
 */
package com.selmelia.base.wpcf.message;

import com.selmelia.base.wpcf.core.WPCFPConstants;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoginMessage extends AbstractMessage {
	private byte loginType;
	private String userName;
	/** yyyyMMddHHmmss */
	private String timestamp;
	private byte[] userSigh;
	private String token;
	private String extendedInformation;

	public byte getLoginType() {
		return loginType;
	}

	public void setLoginType(byte loginType) {
		this.loginType = loginType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public byte[] getUserSigh() {
		return userSigh;
	}

	public void setUserSigh(byte[] userSigh) {
		this.userSigh = userSigh;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getExtendedInformation() {
		return extendedInformation;
	}

	public void setExtendedInformation(String extendedInformation) {
		this.extendedInformation = extendedInformation;
	}

	/**
	 * 用户签名：userName + password + timestamp 的SHA-256摘要，密码为null时返回null
	 */
	public byte[] generateUserSign(String password) {
		// A null password gives a null signature, which is sent as length 0.
		if (null == password) {
			return null;
		}
		try {
			// The digest covers the stored userName and timestamp, so both must be set first, and
			// a null one is joined as the text null. For example, user a, password b and timestamp
			// t give the SHA-256 of abt.
			return MessageDigest.getInstance("SHA-256")
					.digest((userName + password + timestamp).getBytes(WPCFPConstants.DEFAULT_CHARSET));
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked, so callers such as connect() need no
			// catch.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
