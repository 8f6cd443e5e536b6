/*
 * Callbacks a server application supplies: a password lookup or token check at login, then
 * delivery of requests and of responses (whose command is negative), and notice when a user's
 * session closes.
 */
package com.selmelia.base.wpcf;

import org.apache.mina.core.session.IoSession;

/**
 * 应用程序实现的服务端处理器，交给WPCFPServer
 */
public interface WpcfServerHandler {

	/**
	 * @return 用户密码，null表示用户不存在
	 */
	String getUserPassword(String userName, String extendedInformation);

	boolean verifyToken(String userName, String token, String extendedInformation);

	void receivedMessage(IoSession session, String userName, String messageId, int command, byte[] body, byte appVersion);

	/**
	 * 收到响应消息（命令字为负数）
	 */
	void messageResponsed(String userName, String messageId, int command, byte[] body, byte appVersion);

	void onUserSessionClosed(String userName);
}
