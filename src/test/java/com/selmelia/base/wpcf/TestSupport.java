/*
 * Shared test scaffolding: it starts a server on a free port with a recording Handler, logs users
 * in through a recording Client, and builds or reads packets over a plain Raw socket. Handler and
 * Client push every callback as a string or number into blocking queues, and tests read them back
 * with poll, which waits up to 10 s, or use waitUntil for state that raises no event. The packet
 * helpers write the wire header by hand, so tests can send malformed packets or ones the library's
 * own client does not produce.
 */
package com.selmelia.base.wpcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.selmelia.base.wpcf.core.WPCFPClient;
import com.selmelia.base.wpcf.core.WPCFPClientHandler;
import com.selmelia.base.wpcf.core.WPCFPClientListener;
import com.selmelia.base.wpcf.core.WPCFPServer;
import com.selmelia.base.wpcf.entity.CommServer;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.util.Tools;
import com.selmelia.base.wpcf.util.UUIDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;

/** Servers, handlers and clients shared by the tests. */
public class TestSupport {

	/**
	 * The port is only probed and released, so the caller binds it afterwards; it is whatever the
	 * OS picked as free at that moment.
	 */
	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Starts a server as its users do and waits until run() has bound the port. */
	public static WPCFPServer startServer(Handler handler, int port, int heartBeatSeconds, boolean kickNewUser)
			throws Exception {
		// Heartbeat seconds and the kickNewUser flag come from the caller; the other arguments are
		// the same for every test.
		WPCFPServer server = new WPCFPServer("test", port, handler, 0, 4, heartBeatSeconds, kickNewUser);
		// Set before start because receivedMessage replies through it; starting a second server
		// with the same handler repoints those replies to that server.
		handler.server = server;
		server.start();
		// join blocks until the server thread's run() returns; ClusterTest relies on this
		// returning even when the port could not be bound.
		server.join();
		return server;
	}

	public static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
		// A timeout fails the test through assertNotNull instead of handing null back.
		T value = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing arrived", value);
		return value;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitUntil(Condition condition) throws Exception {
		// Re-checks every 50 ms for up to 15 s; an exception thrown by the condition ends the wait
		// at once.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(50);
		}
	}

	public static CommServer commServer(String name, String address, int port) {
		CommServer commServer = new CommServer();
		commServer.setName(name);
		commServer.setAddress(address);
		commServer.setPort(port);
		return commServer;
	}

	public static CommUser commUser(String name, String password) {
		CommUser commUser = new CommUser();
		commUser.setName(name);
		commUser.setPassword(password);
		return commUser;
	}

	public static CommonMessage message(int command, String body, String toUserName) {
		CommonMessage message = new CommonMessage();
		message.setCommand(command);
		// Each call gets a fresh random sequence, whose hex is the message id the handlers see.
		message.setSequence(UUIDGenerator.generateBytes());
		// The body uses the platform default charset, as do the new String(body) calls in the
		// recorders.
		message.setBody(body.getBytes());
		message.setToUserName(toUserName);
		return message;
	}

	/** A server handler that knows users by password, records what it gets and answers messages. */
	public static class Handler implements WpcfServerHandler {
		/**
		 * User name to password; concurrent because ClusterTest fills it from the test thread
		 * while server threads read it.
		 */
		public final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
		/** "user command body appVersion messageId" a message, "responsed user command body messageId" a response */
		public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		/**
		 * Names whose sessions the server reported closed, in arrival order.
		 */
		public final BlockingQueue<String> closed = new LinkedBlockingQueue<String>();
		/**
		 * Volatile since startServer sets it on the test thread and server threads read it in
		 * receivedMessage.
		 */
		volatile WPCFPServer server;

		public Handler(String... userPasswords) {
			// Arguments alternate name, password; an odd count throws
			// ArrayIndexOutOfBoundsException at the last name.
			for (int i = 0; i < userPasswords.length; i += 2) {
				passwords.put(userPasswords[i], userPasswords[i + 1]);
			}
		}

		@Override
		public String getUserPassword(String userName, String extendedInformation) {
			// Unknown names give null, which the tests see as login status 1.
			return passwords.get(userName);
		}

		@Override
		public boolean verifyToken(String userName, String token, String extendedInformation) {
			// Any user name passes with exactly this token; the extended information is ignored.
			return "good-token".equals(token);
		}

		@Override
		public void receivedMessage(IoSession session, String userName, String messageId, int command, byte[] body,
				byte appVersion) {
			received.add(userName + " " + command + " " + new String(body) + " " + appVersion + " " + messageId);
			// Answers every message with the same body and the command with its top bit set: 0x100
			// becomes 0x80000100.
			CommonMessage response = message(command | 0x80000000, new String(body), null);
			// Reuses the incoming sequence, decoded back from its hex id, so the sender's client
			// can match the reply to its own message.
			response.setSequence(Tools.hexString2bytes(messageId));
			server.sendMessage(userName, response);
		}

		@Override
		public void messageResponsed(String userName, String messageId, int command, byte[] body, byte appVersion) {
			received.add("responsed " + userName + " " + command + " " + new String(body) + " " + messageId);
		}

		@Override
		public void onUserSessionClosed(String userName) {
			closed.add(userName);
		}
	}

	/** A user's WPCFPClient that records its logins, messages and kicks. */
	public static class Client implements WPCFPClientListener, WPCFPClientHandler {
		/**
		 * Login statuses in arrival order; a rejected login later shows up in disconnects as well.
		 */
		public final BlockingQueue<Integer> logins = new LinkedBlockingQueue<Integer>();
		public final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		public final BlockingQueue<Integer> kicks = new LinkedBlockingQueue<Integer>();
		public final BlockingQueue<String> disconnects = new LinkedBlockingQueue<String>();
		/**
		 * Built with each Client; init runs in the constructor, connect only in login.
		 */
		public final WPCFPClient client = new WPCFPClient("client", this);

		private Client(int port, String user, String password, String extendedInformation) {
			if (null != extendedInformation) {
				// Set before init and connect so the login carries it; the tests pass
				// name|device|number strings.
				client.setExtendedInformation(extendedInformation.getBytes());
			}
			// This object serves as both listener and handler, and callbacks run on a
			// single-thread executor.
			client.init(commUser(user, password), commServer("server", "127.0.0.1", port), null, this, Executors.newSingleThreadExecutor(), 30);
		}

		/** Connects and sends the password login; its status arrives in logins. */
		public static Client login(int port, String user, String password, String extendedInformation)
				throws Exception {
			Client c = new Client(port, user, password, extendedInformation);
			// Returns right after connect; the login status is read later through assertLogin.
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
			// The sender is printed as given, so a push from the server itself shows "null".
			messages.add(fromUserName + " " + command + " " + new String(messageBody));
		}

		@Override
		public void messageResponsed(String clientId, String toUserName, String messageId, int command, byte[] body,
				byte appVersion) {
			// The command prints as a signed int, so 0x80000100 shows as -2147483392.
			messages.add("response " + messageId + " " + command + " " + new String(body));
		}

		@Override
		public void kickedOutByServer(String clientId, int reason) {
			kicks.add(reason);
		}
	}

	/** A packet of the wire format built by hand: header (zero sequence, version 20) and the given body parts. */
	public static byte[] packet(int command, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.write(part, 0, part.length);
		}
		// The 26-byte header is the flag byte 0, the int total length, the int command, a 16-byte
		// zero sequence and the version byte; a zero byte plus field("") plus "hi" gives 26 + 5 =
		// 31.
		ByteBuffer buf = ByteBuffer.allocate(26 + body.size());
		// The length counts the header too, so a packet with no body writes 26.
		buf.put((byte) 0).putInt(26 + body.size()).putInt(command).put(new byte[16]).put((byte) 20);
		return buf.put(body.toByteArray()).array();
	}

	/** A string or byte field: 2-byte length, then the bytes. */
	public static byte[] field(byte[] bytes) {
		// One big-endian short length ahead of the bytes: field("alice") is 00 05 plus five bytes,
		// seven in all, and an empty string gives just 00 00.
		return ByteBuffer.allocate(2 + bytes.length).putShort((short) bytes.length).put(bytes).array();
	}

	public static byte[] field(String str) {
		return field(str.getBytes());
	}

	/** A plain socket that writes bytes and reads whole packets back. */
	public static class Raw {
		public final Socket socket;
		private final DataInputStream in;

		public Raw(int port) throws IOException {
			this(new Socket("127.0.0.1", port));
		}

		public Raw(Socket socket) throws IOException {
			this.socket = socket;
			// A read that waits 15 s throws SocketTimeoutException, which read() does not turn
			// into "closed".
			socket.setSoTimeout(15000);
			in = new DataInputStream(socket.getInputStream());
		}

		public void send(byte[] bytes) throws IOException {
			socket.getOutputStream().write(bytes);
			socket.getOutputStream().flush();
		}

		/** The next packet's command and first body byte as "command/byte", or "closed" at the end of the stream. */
		public String read() throws IOException {
			byte[] header = new byte[26];
			try {
				in.readFully(header);
				// The total length at offset 1 minus the header is the body size; a body-less
				// packet gives an empty array.
				byte[] body = new byte[ByteBuffer.wrap(header).getInt(1) - 26];
				in.readFully(body);
				// Integer.toHexString prints the command unsigned without leading zeros:
				// 0x80000001 with body byte 0 gives "80000001/0", command 3 with no body gives
				// "3".
				return Integer.toHexString(ByteBuffer.wrap(header).getInt(5)) + (body.length > 0 ? "/" + body[0] : "");
			} catch (EOFException e) {
				// Both end of stream and a reset or closed socket read as "closed".
				return "closed";
			} catch (java.net.SocketException e) {
				return "closed";
			}
		}
	}
}
