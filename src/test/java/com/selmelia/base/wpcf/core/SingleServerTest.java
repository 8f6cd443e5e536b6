/*
 * Exercises one standalone server: password and token logins with their status codes, the handling
 * of duplicate sessions, the heartbeat, server pushes, the standalone distributed map, and how
 * split, joined and malformed packets are decoded. Before each test a fresh server is started on a
 * fresh port with a Handler that knows alice and bob, and it is closed afterwards. Some tests go
 * through the library's client via TestSupport.Client; others write bytes through Raw to send what
 * that client would not, such as messages before login or packets shaped like a server's.
 */
package com.selmelia.base.wpcf.core;

import static com.selmelia.base.wpcf.TestSupport.field;
import static com.selmelia.base.wpcf.TestSupport.message;
import static com.selmelia.base.wpcf.TestSupport.packet;
import static com.selmelia.base.wpcf.TestSupport.poll;
import static com.selmelia.base.wpcf.core.WPCFPConstants.TOK_FORWARD;
import static com.selmelia.base.wpcf.core.WPCFPConstants.TOK_LOGIN;
import static com.selmelia.base.wpcf.core.WPCFPConstants.TOK_REMOVE_DISTMAP_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmelia.base.wpcf.TestSupport;
import com.selmelia.base.wpcf.TestSupport.Client;
import com.selmelia.base.wpcf.TestSupport.Raw;
import com.selmelia.base.wpcf.distributed.DistConcurrentHashMap;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.message.LoginMessage;
import com.selmelia.base.wpcf.util.Tools;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.WriteFuture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SingleServerTest {
	/**
	 * Hex of the 16 zero bytes packet() writes as the sequence, which the handler reports as the
	 * id of hand-built messages.
	 */
	private static final String ZERO_ID = Tools.toHexString(new byte[16]);

	/**
	 * JUnit makes a new instance for each test method, so every test gets its own handler and
	 * empty queues.
	 */
	private final TestSupport.Handler handler = new TestSupport.Handler("alice", "secret", "bob", "pw");
	private int port;
	private WPCFPServer server;

	@Before
	public void start() throws Exception {
		port = TestSupport.freePort();
		server = TestSupport.startServer(handler, port, 30, false);
	}

	@After
	public void stop() {
		server.close();
	}

	private static byte[] tokenLogin(String user, String token) {
		// Type byte 2, the user, two empty fields, the token and one more empty field; the
		// password login below uses type 1 with timestamp and sign in the second and third fields.
		return packet(TOK_LOGIN, new byte[] { 2 }, field(user), field(""), field(""), field(token), field(""));
	}

	private static byte[] textMessage(String text) {
		// Command 0x100 with a zero byte, an empty field, then the raw text, so textMessage("hi")
		// is 31 bytes.
		return packet(0x100, new byte[] { 0 }, field(""), text.getBytes());
	}

	/**
	 * Status 0 accepts; a wrong password and an unknown user both get 1 and are then disconnected,
	 * and the rejected name does not come online.
	 */
	@Test
	public void passwordLogin() throws Exception {
		Client alice = Client.login(port, "alice", "secret", null);
		alice.assertLogin(0);
		assertTrue(server.isUserOnline("alice"));

		Client wrongPassword = Client.login(port, "bob", "wrong", null);
		wrongPassword.assertLogin(1);
		poll(wrongPassword.disconnects);
		assertFalse(server.isUserOnline("bob"));

		Client unknown = Client.login(port, "carol", "x", null);
		unknown.assertLogin(1);
		poll(unknown.disconnects);
	}

	/**
	 * A timestamp far from the server's clock gets status 2 even with a properly signed request,
	 * and the server closes the connection after replying.
	 */
	@Test
	public void loginWithATimestampOverEightHoursOffGetsStatus2() throws Exception {
		LoginMessage login = new LoginMessage();
		login.setUserName("alice");
		login.setTimestamp("20000101000000");
		Raw raw = new Raw(port);
		raw.send(packet(TOK_LOGIN, new byte[] { 1 }, field("alice"), field(login.getTimestamp()),
				field(login.generateUserSign("secret")), field(""), field("")));
		assertEquals("80000001/2", raw.read());
		assertEquals("closed", raw.read());
	}

	/**
	 * A good token answers 80000001/0 and puts the user online; any other token gets status 4
	 * followed by a close.
	 */
	@Test
	public void tokenLogin() throws Exception {
		Raw good = new Raw(port);
		good.send(tokenLogin("alice", "good-token"));
		assertEquals("80000001/0", good.read());
		assertTrue(server.isUserOnline("alice"));

		Raw bad = new Raw(port);
		bad.send(tokenLogin("bob", "bad-token"));
		assertEquals("80000001/4", bad.read());
		assertEquals("closed", bad.read());
	}

	/**
	 * A second login with different extended information kicks the first session with reason 1, a
	 * login with identical information kicks with reason 2. The name stays online throughout, so
	 * onUserSessionClosed is not called and closed stays empty for a full second.
	 */
	@Test
	public void secondLoginKicksTheFirstAndNoCloseIsReported() throws Exception {
		Client first = Client.login(port, "alice", "secret", null);
		first.assertLogin(0);
		Client second = Client.login(port, "alice", "secret", "alice|phone|0");
		second.assertLogin(0);
		assertEquals(Integer.valueOf(1), poll(first.kicks));
		assertTrue(first.client.isKickedOutByServer());
		poll(first.disconnects);

		// the same device is kicked silently
		Client third = Client.login(port, "alice", "secret", "alice|phone|0");
		third.assertLogin(0);
		assertEquals(Integer.valueOf(2), poll(second.kicks));
		poll(second.disconnects);

		assertTrue(server.isUserOnline("alice"));
		assertTrue(third.client.getSession().isConnected());
		assertNull(handler.closed.poll(1, TimeUnit.SECONDS));
	}

	/**
	 * On this server an existing alice|phone|0 session makes a login from alice|pad|1 get status 8
	 * and one from alice|phone|1 get status 9, and the first session stays connected. The second
	 * server runs with kickNewUser on, where a later bob login with no extended information gets 8
	 * and the first bob stays connected.
	 */
	@Test
	public void kickNewUserRefusesTheSecondLogin() throws Exception {
		Client first = Client.login(port, "alice", "secret", "alice|phone|0");
		first.assertLogin(0);
		Client otherDevice = Client.login(port, "alice", "secret", "alice|pad|1");
		otherDevice.assertLogin(8);
		poll(otherDevice.disconnects);
		Client sameDevice = Client.login(port, "alice", "secret", "alice|phone|1");
		sameDevice.assertLogin(9);
		poll(sameDevice.disconnects);
		assertTrue(first.client.getSession().isConnected());

		TestSupport.Handler kickNewHandler = new TestSupport.Handler("bob", "pw");
		int kickNewPort = TestSupport.freePort();
		WPCFPServer kickNewServer = TestSupport.startServer(kickNewHandler, kickNewPort, 30, true);
		Client bob = Client.login(kickNewPort, "bob", "pw", null);
		bob.assertLogin(0);
		Client.login(kickNewPort, "bob", "pw", null).assertLogin(8);
		assertTrue(bob.client.getSession().isConnected());
		kickNewServer.close();
	}

	/**
	 * One raw connection logs in as alice, then as bob; after it closes only bob is reported
	 * closed. Waiting for that report keeps the later password login for alice ordered after the
	 * close, and it has to get status 0.
	 */
	@Test
	public void aNameLeftByAnotherLoginOnTheSameConnectionCanLogInAgain() throws Exception {
		Raw raw = new Raw(port);
		raw.send(tokenLogin("alice", "good-token"));
		assertEquals("80000001/0", raw.read());
		raw.send(tokenLogin("bob", "good-token"));
		assertEquals("80000001/0", raw.read());
		raw.socket.close();
		TestSupport.waitUntil(() -> handler.closed.contains("bob"));
		Client.login(port, "alice", "secret", null).assertLogin(0);
	}

	/**
	 * A logged-in user sends a forward packet shaped like a server's kick of alice; the next reply
	 * is already the answer to "hi", and alice gets no kick within 500 ms. A connection that never
	 * logged in then sends a remove-key packet; it still accepts a login afterwards and the key
	 * keeps its value 1.
	 */
	@Test
	public void forwardAndRemoveKeyMessagesAreTakenOnlyFromServers() throws Exception {
		Client alice = Client.login(port, "alice", "secret", null);
		alice.assertLogin(0);
		Raw bob = new Raw(port);
		bob.send(tokenLogin("bob", "good-token"));
		assertEquals("80000001/0", bob.read());
		// a kick of alice in the form a server forwards it
		bob.send(packet(TOK_FORWARD, new byte[] { 0 }, ByteBuffer.allocate(4).putInt(2).array(), field("$$$server-x"),
				field("alice"), new byte[] { 1 }));
		bob.send(textMessage("hi"));
		assertTrue(bob.read().startsWith("80000100"));
		assertNull(alice.kicks.poll(500, TimeUnit.MILLISECONDS));

		DistConcurrentHashMap<String, Object> map = server.getDistMap("m");
		map.put("k", 1);
		Raw stranger = new Raw(port);
		stranger.send(packet(TOK_REMOVE_DISTMAP_KEY, field("m"), field("k")));
		stranger.send(tokenLogin("carol", "good-token"));
		assertEquals("80000001/0", stranger.read());
		assertEquals(1, map.get("k"));
	}

	/**
	 * A client command with the top bit set reaches messageResponsed rather than receivedMessage;
	 * 0x80000100 prints as -2147483392. A raw connection that sends a message before logging in is
	 * closed and the handler records nothing.
	 */
	@Test
	public void messagesReachTheHandlerOnlyAfterLogin() throws Exception {
		Client alice = Client.login(port, "alice", "secret", null);
		alice.assertLogin(0);
		CommonMessage response = message(0x80000100, "done", null);
		alice.client.sendMessage(response);
		assertEquals("responsed alice " + 0x80000100 + " done " + Tools.toHexString(response.getSequence()),
				poll(handler.received));

		Raw raw = new Raw(port);
		raw.send(textMessage("hi"));
		assertEquals("closed", raw.read());
		assertTrue(handler.received.isEmpty());
	}

	/**
	 * A push from the server has no sender name, hence "null", and 0x200 prints as 512. An unknown
	 * user gets a WriteFuture whose exception says the session is null, while an oversized body
	 * throws straight from sendMessage.
	 */
	@Test
	public void sendMessageToAUser() throws Exception {
		Client alice = Client.login(port, "alice", "secret", null);
		alice.assertLogin(0);
		server.sendMessage("alice", message(0x200, "push", null));
		assertEquals("null 512 push", poll(alice.messages));

		WriteFuture future = server.sendMessage("nobody", message(0x200, "push", null));
		assertEquals("session is null", future.getException().getMessage());

		CommonMessage tooLong = message(0x200, "", null);
		tooLong.setBody(new byte[WPCFPConstants.MAX_PACKAGE_SIZE + 1]);
		try {
			server.sendMessage("alice", tooLong);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("body length cannot exceed"));
		}
	}

	/**
	 * With a 1 s heartbeat, a connection that never sends anything gets a body-less packet with
	 * command 3 and is then closed no sooner than 4 s after connecting, while a logged-in library
	 * client stays connected and online.
	 */
	@Test
	public void heartbeatKeepsClientsAndClosesSilentConnections() throws Exception {
		int heartbeatPort = TestSupport.freePort();
		// startServer repoints the shared handler at this second server, so any reply it sends in
		// this test goes through it.
		WPCFPServer heartbeatServer = TestSupport.startServer(handler, heartbeatPort, 1, false);
		Client alice = Client.login(heartbeatPort, "alice", "secret", null);
		alice.assertLogin(0);

		long start = System.currentTimeMillis();
		Raw silent = new Raw(heartbeatPort);
		assertEquals("3", silent.read());
		assertEquals("closed", silent.read());
		assertTrue(System.currentTimeMillis() - start >= 4000);

		assertTrue(alice.client.getSession().isConnected());
		assertTrue(heartbeatServer.isUserOnline("alice"));
		heartbeatServer.close();
	}

	/**
	 * Closing the client reports its name to onUserSessionClosed and takes it offline.
	 */
	@Test
	public void closingAClientIsReported() throws Exception {
		Client alice = Client.login(port, "alice", "secret", null);
		alice.assertLogin(0);
		alice.client.close();
		assertEquals("alice", poll(handler.closed));
		assertFalse(server.isUserOnline("alice"));
	}

	/**
	 * With no cluster the server is master and getDistMap returns the same instance for a name.
	 * putIfAbsent returns null when it stores and the existing 2 when it does not; remove returns
	 * the old value once, then null, leaving only b.
	 */
	@Test
	public void standaloneServerIsMasterAndKeepsItsMaps() {
		assertTrue(server.isMasterServer());
		DistConcurrentHashMap<String, Object> map = server.getDistMap("m");
		assertSame(map, server.getDistMap("m"));
		map.put("a", 1);
		assertNull(map.putIfAbsent("b", 2));
		assertEquals(2, map.putIfAbsent("b", 3));
		assertEquals(1, map.remove("a"));
		assertNull(map.remove("a"));
		assertEquals(1, map.size());
	}

	@Test
	public void decoderWaitsForWholePacketsAndTakesSeveralInOneRead() throws Exception {
		Raw raw = new Raw(port);
		byte[] login = tokenLogin("alice", "good-token");
		// The first 10 bytes end inside the command field; the rest follows 300 ms later and the
		// login is still answered once.
		raw.send(Arrays.copyOf(login, 10));
		Thread.sleep(300);
		raw.send(Arrays.copyOfRange(login, 10, login.length));
		assertEquals("80000001/0", raw.read());

		byte[] one = textMessage("one");
		byte[] two = textMessage("two");
		// Two messages in one write both reach the handler, each with the zero sequence as its id
		// and app version 0.
		raw.send(ByteBuffer.allocate(one.length + two.length).put(one).put(two).array());
		// the handler's thread pool may take them in either order
		assertEquals(new HashSet<String>(Arrays.asList("alice 256 one 0 " + ZERO_ID, "alice 256 two 0 " + ZERO_ID)),
				new HashSet<String>(Arrays.asList(poll(handler.received), poll(handler.received))));
	}

	@Test
	public void badPacketsCloseTheSession() throws Exception {
		byte[] wrongFlag = tokenLogin("alice", "good-token");
		// A first byte other than 0.
		wrongFlag[0] = 1;
		byte[] tooShort = tokenLogin("alice", "good-token");
		// A total length of 25, one short of the 26-byte header.
		ByteBuffer.wrap(tooShort).putInt(1, 25);
		byte[] tooLong = tokenLogin("alice", "good-token");
		// A total length just over the maximum packet size.
		ByteBuffer.wrap(tooLong).putInt(1, WPCFPConstants.MAX_PACKAGE_SIZE + 1);
		for (byte[] bad : Arrays.asList(wrongFlag, tooShort, tooLong)) {
			Raw raw = new Raw(port);
			raw.send(bad);
			assertEquals("closed", raw.read());
		}
	}

	/**
	 * After close the port refuses connections; stop() then closes the server again, so close()
	 * has to tolerate a second call.
	 */
	@Test
	public void closeStopsListening() throws Exception {
		server.close();
		try {
			new Socket("127.0.0.1", port).close();
			fail();
		} catch (ConnectException e) {
			// no longer listening
		}
	}
}
