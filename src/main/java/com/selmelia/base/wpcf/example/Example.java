/*
 * Runs either a demo echo server or a demo client from command-line arguments. The server accepts
 * password or token logins from USER=PASSWORD pairs. It sends each request's body back as a
 * response with the same sequence and the high command bit set. The client logs in and sends every
 * remaining argument as one text message. It then waits up to ten seconds for the login and ten
 * more for all responses, and closes.
 */
package com.selmelia.base.wpcf.example;

import com.selmelia.base.wpcf.WpcfServerHandler;
import com.selmelia.base.wpcf.core.WPCFPClient;
import com.selmelia.base.wpcf.core.WPCFPClientHandler;
import com.selmelia.base.wpcf.core.WPCFPClientListener;
import com.selmelia.base.wpcf.core.WPCFPConstants;
import com.selmelia.base.wpcf.core.WPCFPServer;
import com.selmelia.base.wpcf.entity.CommServer;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.util.Tools;
import com.selmelia.base.wpcf.util.UUIDGenerator;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;

/**
 * 示例：
 * server PORT USER=PASSWORD... 启动服务器，收到的每条消息原样回一条响应（命令字最高位置1）；
 * client HOST PORT USER PASSWORD TEXT... 登录后把每个TEXT作为一条消息发出，打印响应后退出。
 */
public class Example {

	/** 应用命令字，避开TOK_*的值 */
	private static final int COMMAND_TEXT = 0x100;

	private static final Charset CHARSET = Charset.forName(WPCFPConstants.DEFAULT_CHARSET);

	public static void main(String[] args) throws Exception {
		// The argument counts guard the parsing below; the client needs five, so the response
		// latch count of args.length - 5 is never negative.
		if (args.length >= 2 && "server".equals(args[0])) {
			server(Integer.parseInt(args[1]), args);
		} else if (args.length >= 5 && "client".equals(args[0])) {
			client(args);
		} else {
			System.out.println("usage: server PORT USER=PASSWORD... | client HOST PORT USER PASSWORD TEXT...");
		}
	}

	private static void server(int port, String[] args) {
		final Map<String, String> passwords = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			// Limit 2 splits only at the first =, so a=b=c gives user a with password b=c; an
			// argument without = has no second element and throws.
			String[] userPassword = args[i].split("=", 2);
			passwords.put(userPassword[0], userPassword[1]);
		}
		// A one-element array, so the anonymous handler can reach the server that is created after
		// it.
		final WPCFPServer[] server = new WPCFPServer[1];
		WpcfServerHandler handler = new WpcfServerHandler() {
			@Override
			public String getUserPassword(String userName, String extendedInformation) {
				return passwords.get(userName);
			}

			@Override
			public boolean verifyToken(String userName, String token, String extendedInformation) {
				// A token is accepted only when it equals the user's password; an unknown user
				// yields null, so the check fails.
				return null != token && token.equals(passwords.get(userName));
			}

			@Override
			public void receivedMessage(IoSession session, String userName, String messageId, int command,
					byte[] body, byte appVersion) {
				System.out.println("received from " + userName + " [" + messageId + "] command " + command + ": "
						+ new String(body, CHARSET));
				CommonMessage response = new CommonMessage();
				// Setting the high bit makes the command negative, for example 0x100 becomes
				// 0x80000100, so the client routes the message to messageResponsed.
				response.setCommand(command | 0x80000000);
				// Turning the hex id back into bytes reuses the request's sequence, so the client
				// can match the response to its message.
				response.setSequence(Tools.hexString2bytes(messageId));
				response.setBody(body);
				response.setAppVersion(appVersion);
				server[0].sendMessage(userName, response);
			}

			@Override
			public void messageResponsed(String userName, String messageId, int command, byte[] body,
					byte appVersion) {
				System.out.println("response from " + userName + " [" + messageId + "] command " + command);
			}

			@Override
			public void onUserSessionClosed(String userName) {
				System.out.println("session closed: " + userName);
			}
		};
		server[0] = new WPCFPServer("example", port, handler, 0, 10);
		server[0].start();
	}

	private static void client(String[] args) throws Exception {
		CommServer commServer = new CommServer();
		// host:port serves as the server name, which only matters when a ClientSessionManager is
		// given; here none is.
		commServer.setName(args[1] + ":" + args[2]);
		commServer.setAddress(args[1]);
		commServer.setPort(Integer.parseInt(args[2]));
		CommUser commUser = new CommUser();
		commUser.setName(args[3]);
		commUser.setPassword(args[4]);

		final CountDownLatch logined = new CountDownLatch(1);
		// Starts at -1, so a timeout without a login answer is never mistaken for status 0.
		final int[] loginStatus = { -1 };
		// One count per text argument; for example, client h 9000 u p a b leaves 2, and
		// messageResponsed counts each one down.
		final CountDownLatch responses = new CountDownLatch(args.length - 5);
		WPCFPClient client = new WPCFPClient(Tools.toHexString(UUIDGenerator.generateBytes()),
				new WPCFPClientListener() {
					@Override
					public void onLogined(String clientId, int status) {
						System.out.println("login status: " + status);
						loginStatus[0] = status;
						logined.countDown();
					}

					@Override
					public void onDisconnected(String clientId) {
						System.out.println("disconnected");
					}
				});
		ExecutorService executor = Executors.newSingleThreadExecutor();
		client.init(commUser, commServer, null, new WPCFPClientHandler() {
			@Override
			public void receivedMessage(String clientId, IoSession session, String fromUserName, String messageId,
					int command, byte[] messageBody, byte appVersion) {
				System.out.println("message from " + fromUserName + ": " + new String(messageBody, CHARSET));
			}

			@Override
			public void messageResponsed(String clientId, String toUserName, String messageId, int command,
					byte[] body, byte appVersion) {
				System.out.println("response [" + messageId + "] command " + Integer.toHexString(command) + ": "
						+ new String(body, CHARSET));
				responses.countDown();
			}

			@Override
			public void kickedOutByServer(String clientId, int reason) {
				System.out.println("kicked out by server, reason " + reason);
			}
		}, executor, WPCFPConstants.MAX_PING_TIME);
		try {
			client.connect();
			// Messages are sent only after a successful login within ten seconds; otherwise the
			// client goes straight to closing.
			if (logined.await(10, TimeUnit.SECONDS) && 0 == loginStatus[0]) {
				for (int i = 5; i < args.length; i++) {
					CommonMessage message = new CommonMessage();
					message.setCommand(COMMAND_TEXT);
					message.setSequence(UUIDGenerator.generateBytes());
					message.setBody(args[i].getBytes(CHARSET));
					client.sendMessage(message);
				}
				// The result is ignored: after ten seconds the client closes even if some
				// responses are missing.
				responses.await(10, TimeUnit.SECONDS);
			}
		} finally {
			client.close();
			executor.shutdown();
		}
	}
}
