/*
 * Callbacks for a client's incoming traffic: requests and pushed messages, responses with negative
 * commands, and a kick by the server. Each callback is tagged with the id of the client it arrived
 * through.
 */
package com.selmelia.base.wpcf.core;

import org.apache.mina.core.session.IoSession;

/**
 * WPCFPClient收到的消息处理器
 */
public interface WPCFPClientHandler {

	void receivedMessage(String clientId, IoSession session, String fromUserName, String messageId, int command,
			byte[] messageBody, byte appVersion);

	/**
	 * 收到响应消息（命令字为负数）
	 */
	void messageResponsed(String clientId, String toUserName, String messageId, int defaultParentCommand,
			byte[] defaultParentBody, byte appVersion);

	/**
	 * 被服务器踢出，reason为QuitMessage的原因
	 */
	void kickedOutByServer(String clientId, int reason);
}
