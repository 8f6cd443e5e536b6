package com.selmelia.base.wpcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selmelia.base.wpcf.core.WPCFPClient;
import com.selmelia.base.wpcf.core.WPCFPClientHandler;
import com.selmelia.base.wpcf.core.WPCFPClientListener;
import com.selmelia.base.wpcf.core.WPCFPServer;
import com.selmelia.base.wpcf.entity.CommServer;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.util.Tools;
import com.selmelia.base.wpcf.util.UUIDGenerator;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;

/** Servers, handlers and clients shared by the tests. */
public class TestSupport {

	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Starts a server as its users do and waits until run() has bound the port. */
	public static WPCFPServer startServer(Handler handler, int port, int heartBeatSeconds, boolean kickNewUser)
			throws Exception {
		WPCFPServer server = new WPCFPServer("test", port, handler, 0, 4, heartBeatSeconds, kickNewUser);
		handler.server = server;
		server.start();
		server.join();
		return server;
	}

	public static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
		T value = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing arrived", value);
		return value;
	}

	public static CommonMessage message(int command, String body, String toUserName) {
		CommonMessage message = new CommonMessage();
		message.setCommand(command);
		message.setSequence(UUIDGenerator.generateBytes());
		message.setBody(body.getBytes());
		message.setToUserName(toUserName);
		return message;
	}

	/** A server handler that knows users by password, records what it gets and answers messages. */
	public static class Handler implements WpcfServerHandler {
		public final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
		/** "user command body" for each received message, "responsed user command body" for responses */
		public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		public final BlockingQueue<String> closed = new LinkedBlockingQueue<String>();
		volatile WPCFPServer server;

		public Handler(String... userPasswords) {
			for (int i = 0; i < userPasswords.length; i += 2) {
				passwords.put(userPasswords[i], userPasswords[i + 1]);
			}
		}

		@Override
		public String getUserPassword(String userName, String extendedInformation) {
			return passwords.get(userName);
		}

		@Override
		public boolean verifyToken(String userName, String token, String extendedInformation) {
			return "good-token".equals(token);
		}

		@Override
		public void receivedMessage(IoSession session, String userName, String messageId, int command, byte[] body,
				byte appVersion) {
			received.add(userName + " " + command + " " + new String(body) + " " + appVersion);
			CommonMessage response = message(command | 0x80000000, new String(body), null);
			response.setSequence(Tools.hexString2bytes(messageId));
			server.sendMessage(userName, response);
		}

		@Override
		public void messageResponsed(String userName, String messageId, int command, byte[] body, byte appVersion) {
			received.add("responsed " + userName + " " + command + " " + new String(body));
		}

		@Override
		public void onUserSessionClosed(String userName) {
			closed.add(userName);
		}
	}

	/** A user's WPCFPClient that records its logins, messages and kicks. */
	public static class Client implements WPCFPClientListener, WPCFPClientHandler {
		public final BlockingQueue<Integer> logins = new LinkedBlockingQueue<Integer>();
		public final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		public final BlockingQueue<Integer> kicks = new LinkedBlockingQueue<Integer>();
		public final BlockingQueue<String> disconnects = new LinkedBlockingQueue<String>();
		public final WPCFPClient client = new WPCFPClient("client", this);

		public Client(int port, String user, String password, String extendedInformation, int heartBeatSeconds) {
			CommUser commUser = new CommUser();
			commUser.setName(user);
			commUser.setPassword(password);
			CommServer commServer = new CommServer();
			commServer.setName("server");
			commServer.setAddress("127.0.0.1");
			commServer.setPort(port);
			if (null != extendedInformation) {
				client.setExtendedInformation(extendedInformation.getBytes());
			}
			client.init(commUser, commServer, null, this, Executors.newSingleThreadExecutor(), heartBeatSeconds);
		}

		/** Connects and returns the login status. */
		public static Client login(int port, String user, String password, String extendedInformation)
				throws Exception {
			Client c = new Client(port, user, password, extendedInformation, 30);
			c.client.connect();
			return c;
		}

		public void assertLogin(int status) throws InterruptedException {
			assertEquals(Integer.valueOf(status), poll(logins));
		}

		@Override
		public void onLogined(String clientId, int loginStatus) {
			logins.add(loginStatus);
		}

		@Override
		public void onDisconnected(String clientId) {
			disconnects.add(clientId);
		}

		@Override
		public void receivedMessage(String clientId, IoSession session, String fromUserName, String messageId,
				int command, byte[] messageBody, byte appVersion) {
			messages.add(fromUserName + " " + command + " " + new String(messageBody));
		}

		@Override
		public void messageResponsed(String clientId, String toUserName, String messageId, int command, byte[] body,
				byte appVersion) {
			messages.add("response " + messageId + " " + command + " " + new String(body));
		}

		@Override
		public void kickedOutByServer(String clientId, int reason) {
			kicks.add(reason);
		}
	}
}
