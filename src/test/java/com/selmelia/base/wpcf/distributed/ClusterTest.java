/*
 * Runs two servers, A and B, in one JVM joined through a local Redis, and checks what they publish
 * there and how they cooperate: server and user registration in hashes such as wpcfServers and
 * wpcfUsers, messages and kicks across servers, master election, removal of distributed map keys,
 * user counts and the entry lookup. Both servers and handlers are built once and shared by every
 * test, so each test uses its own user names to stay apart. Matching Redis keys are cleared before
 * and after the class, and tests that plant extra servers in Redis remove them in finally blocks
 * so later tests are not sent to them.
 */
package com.selmelia.base.wpcf.distributed;

import static com.selmelia.base.wpcf.TestSupport.message;
import static com.selmelia.base.wpcf.TestSupport.poll;
import static com.selmelia.base.wpcf.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmelia.base.wpcf.TestSupport;
import com.selmelia.base.wpcf.TestSupport.Client;
import com.selmelia.base.wpcf.TestSupport.Raw;
import com.selmelia.base.wpcf.core.WPCFPConstants;
import com.selmelia.base.wpcf.core.WPCFPServer;
import com.selmelia.base.wpcf.message.CommonMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

/** Two servers on different ports joined through the Redis server on 127.0.0.1:6379. */
public class ClusterTest {
	/**
	 * Empty at first; startCluster gives both handlers the same user names with password pw, so
	 * either server can log any of them in.
	 */
	private static final TestSupport.Handler handlerA = new TestSupport.Handler();
	private static final TestSupport.Handler handlerB = new TestSupport.Handler();
	private static int portA;
	private static int portB;
	private static WPCFPServer serverA;
	private static WPCFPServer serverB;
	/**
	 * A direct Redis connection the tests use to read and plant keys alongside the servers.
	 */
	private static Jedis redis;

	@BeforeClass
	public static void startCluster() throws Exception {
		// Set as system properties before the first server or dispatcher is created in this JVM.
		System.setProperty("redisServer", "127.0.0.1:6379");
		System.setProperty("localIP", "127.0.0.1");
		System.setProperty("foreignIP", "127.0.0.1");
		System.setProperty("serverPassword", "cluster-secret");
		redis = new Jedis("127.0.0.1", 6379);
		// Clears leftovers of earlier runs before any server registers itself.
		cleanRedis();
		for (String user : new String[] { "a1", "a2", "a3", "b1", "b2", "b3", "k1", "a4", "a5" }) {
			handlerA.passwords.put(user, "pw");
			handlerB.passwords.put(user, "pw");
		}
		portA = TestSupport.freePort();
		serverA = TestSupport.startServer(handlerA, portA, 30, false);
		portB = TestSupport.freePort();
		serverB = TestSupport.startServer(handlerB, portB, 30, false);
		// B connects to A at its start; A connects to B on its helper thread's next pass (every 5 s)
		Thread.sleep(6000);
	}

	@AfterClass
	public static void stopCluster() {
		serverA.close();
		serverB.close();
		cleanRedis();
	}

	private static void cleanRedis() {
		// KEYS glob patterns; the server-name pattern also catches each server's -usersSet key.
		for (String pattern : new String[] { "wpcf*", "masterServer", "distMap*", "$$$server-127.0.0.1:*", "zzzz" }) {
			for (String key : redis.keys(pattern)) {
				redis.del(key);
			}
		}
	}

	private static String name(int port) {
		return "$$$server-127.0.0.1:" + port;
	}

	/**
	 * Each server maps its own name to itself in wpcfServers and keeps a -usersSet holding
	 * placeholder. A login on A stores A's name plus the middle segment of the extended
	 * information, here |phone, under the user, and both servers report the user online; after
	 * close both stop, which takes a while, hence waitUntil.
	 */
	@Test
	public void serversAndUsersAreRegistered() throws Exception {
		assertEquals(name(portA), redis.hget("wpcfServers", name(portA)));
		assertEquals(name(portB), redis.hget("wpcfServers", name(portB)));
		assertTrue(redis.sismember(name(portB) + "-usersSet", "placeholder"));

		Client a1 = Client.login(portA, "a1", "pw", "a1|phone|0");
		a1.assertLogin(0);
		assertEquals(name(portA) + "|phone", redis.hget("wpcfUsers", "a1"));
		assertTrue(serverA.isUserOnline("a1") && serverB.isUserOnline("a1"));
		a1.client.close();
		waitUntil(() -> !serverA.isUserOnline("a1") && !serverB.isUserOnline("a1"));
	}

	/**
	 * Status 1 is expected when a user name shaped like a server name uses that same name as its
	 * password.
	 */
	@Test
	public void aUserCannotLogInAsAServerWithItsNameForPassword() throws Exception {
		Client.login(portA, name(1), name(1), null).assertLogin(1);
	}

	/**
	 * With the port already held, startServer returns once run() gives up, and no wpcfServers
	 * entry exists for that name.
	 */
	@Test
	public void aServerThatCannotListenIsNotPublished() throws Exception {
		ServerSocket taken = new ServerSocket(0);
		try {
			TestSupport.startServer(new TestSupport.Handler(), taken.getLocalPort(), 30, false);
			assertNull(redis.hget("wpcfServers", name(taken.getLocalPort())));
		} finally {
			taken.close();
		}
	}

	@Test
	public void aFailedRedisCommandDoesNotGiveItsConnectionBackTwice() throws Exception {
		// A pool of one connection with a 500 ms wait; both properties are cleared right after
		// initRedis so dispatchers built later are not created with them.
		System.setProperty("redisMaxActive", "1");
		System.setProperty("redisMaxWait", "500");
		DistributedDispatcher dispatcher = new DistributedDispatcher(0, null);
		dispatcher.initRedis(false);
		System.clearProperty("redisMaxActive");
		System.clearProperty("redisMaxWait");
		// hget on a plain string key gets a WRONGTYPE error from Redis, which the dispatcher
		// reports as null.
		redis.set("wpcfNotAHash", "x");
		assertNull(dispatcher.hget("wpcfNotAHash", "f"));

		// The private pool is read by reflection; its one connection is borrowed and a second
		// borrow has to time out, which would not happen if the failed command had put its
		// connection back twice.
		Field field = DistributedDispatcher.class.getDeclaredField("pool");
		field.setAccessible(true);
		JedisPool pool = (JedisPool) field.get(dispatcher);
		Jedis only = pool.getResource();
		try {
			pool.getResource();
			fail("a pool of one handed out a second connection");
		} catch (JedisConnectionException e) {
			// the one connection is in use
		} finally {
			pool.returnResource(only);
		}
	}

	/**
	 * A hand-run peer registered in Redis as a server with user p1 accepts A's connection but
	 * answers its login only when the test says so. A message for p1 sent through A meanwhile has
	 * to be held and delivered after that reply, arriving as command 5 with first body byte 0.
	 */
	@Test
	public void aMessageForAServerStillLoggingInIsSentAfterItsLogin() throws Exception {
		// a peer that answers no login until the test does, and records what it gets
		final ServerSocket peer = new ServerSocket(0);
		int portP = peer.getLocalPort();
		final Map<String, Raw> logins = new ConcurrentHashMap<String, Raw>();
		final BlockingQueue<String> packets = new LinkedBlockingQueue<String>();
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = peer.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// Skips the flag byte; the length read next counts those first 5 bytes, so the
					// rest is command, sequence, version and the login body.
					in.readByte();
					byte[] login = new byte[in.readInt() - 5];
					in.readFully(login);
					final Raw raw = new Raw(socket);
					// Offset 22 lies past command 4, sequence 16, version 1 and the login type
					// byte, so it holds the user name's short length and the name starts at 24;
					// the key is the connecting server's name.
					logins.put(new String(login, 24, ByteBuffer.wrap(login).getShort(22)), raw);
					new Thread(() -> {
						try {
							// Records packets until the socket closes; a 15 s read timeout ends
							// the loop through IOException.
							for (String packet = raw.read(); !"closed".equals(packet); packet = raw.read()) {
								packets.add(packet);
							}
						} catch (IOException e) {
							// nothing more came
						}
					}).start();
				}
			} catch (IOException e) {
				// the peer is closed
			}
		}).start();
		// Lists the peer as a server with p1 in its user set and wpcfUsers pointing p1 at it, so A
		// treats p1 as a user there.
		redis.hset("wpcfServers", name(portP), name(portP));
		redis.sadd(name(portP) + "-usersSet", "placeholder", "p1");
		redis.hset("wpcfUsers", "p1", name(portP));
		try {
			// A opens the connection to the new server by itself, so the test waits until its
			// login arrives.
			waitUntil(() -> logins.containsKey(name(portA)));
			Client a5 = Client.login(portA, "a5", "pw", null);
			a5.assertLogin(0);
			a5.client.sendMessage(message(0x100, "hello p1", "p1"));
			Thread.sleep(5000);// a pass of A's queue (every 4 s) finds the client still logging in
			// A status 0 login reply from the peer, after which A has to send the held message.
			logins.get(name(portA)).send(TestSupport.packet(WPCFPConstants.TOK_LOGIN_RESP, new byte[] { 0 }));
			assertEquals("5/0", packets.poll(15, TimeUnit.SECONDS));
			a5.client.close();
		} finally {
			// Removes the planted server and user from Redis and closes every socket so later
			// tests do not try to reach it.
			redis.hdel("wpcfServers", name(portP));
			redis.del(name(portP) + "-usersSet");
			redis.hdel("wpcfUsers", "p1");
			peer.close();
			for (Raw raw : logins.values()) {
				raw.socket.close();
			}
		}
	}

	/**
	 * a2 on A messages b2 on B; B's handler sees sender a2 and its reply travels back to a2 as a
	 * response with the top bit set.
	 */
	@Test
	public void messagesReachAUserOnTheOtherServer() throws Exception {
		Client a2 = Client.login(portA, "a2", "pw", null);
		Client b2 = Client.login(portB, "b2", "pw", null);
		a2.assertLogin(0);
		b2.assertLogin(0);

		// B's handler gets it with the sender's name and answers through B's sendMessage, which forwards to A
		CommonMessage toB = message(0x100, "hello b2", "b2");
		a2.client.sendMessage(toB);
		assertTrue(poll(handlerB.received).startsWith("a2 256 hello b2 0 "));
		assertTrue(poll(a2.messages).endsWith(" " + (0x100 | 0x80000000) + " hello b2"));

		// For a user on another server sendMessage returns null rather than a WriteFuture; b2
		// still gets the push, here with b2 in the sender position instead of the null of a local
		// push.
		assertNull(serverA.sendMessage("b2", message(0x200, "push", null)));
		assertEquals("b2 512 push", poll(b2.messages));
		a2.client.close();
		b2.client.close();
	}

	/**
	 * k1 logs in on A, then on B with the same extended information: the A session gets kick
	 * reason 2 and A reports k1 closed, yet A still sees k1 online because it is on B, and
	 * wpcfUsers now points at B.
	 */
	@Test
	public void loginOnTheOtherServerKicksTheFirstSession() throws Exception {
		Client onA = Client.login(portA, "k1", "pw", "k1|phone|0");
		onA.assertLogin(0);
		Client onB = Client.login(portB, "k1", "pw", "k1|phone|0");
		onB.assertLogin(0);
		assertEquals(Integer.valueOf(2), poll(onA.kicks));
		poll(onA.disconnects);
		waitUntil(() -> handlerA.closed.contains("k1"));
		assertTrue(serverA.isUserOnline("k1"));
		assertEquals(name(portB) + "|phone", redis.hget("wpcfUsers", "k1"));
		onB.client.close();
	}

	/**
	 * C is listed in Redis before anything listens on its port, so A's first attempt fails; after
	 * C starts, A's next pass joins it, a message from a4 on A reaches c1 on C and the response
	 * comes back, and closing c1 clears its wpcfUsers entry.
	 */
	@Test
	public void aServerWhoseFirstConnectFailedIsJoinedWhenItStarts() throws Exception {
		// registered as uploadWpcfServerAddr does, while nothing listens on the port yet
		int portC = TestSupport.freePort();
		redis.hset("wpcfServers", name(portC), name(portC));
		redis.sadd(name(portC) + "-usersSet", "placeholder");
		Thread.sleep(6000);// A's helper thread tries it and fails
		TestSupport.Handler handlerC = new TestSupport.Handler("c1", "pw");
		WPCFPServer serverC = TestSupport.startServer(handlerC, portC, 30, false);
		Thread.sleep(6000);// A's next pass connects again
		try {
			Client c1 = Client.login(portC, "c1", "pw", null);
			Client a4 = Client.login(portA, "a4", "pw", null);
			c1.assertLogin(0);
			a4.assertLogin(0);
			a4.client.sendMessage(message(0x100, "hello c1", "c1"));
			assertTrue(poll(handlerC.received).startsWith("a4 256 hello c1 0 "));
			assertTrue(poll(a4.messages).endsWith(" " + (0x100 | 0x80000000) + " hello c1"));
			a4.client.close();
			c1.client.close();
			waitUntil(() -> null == redis.hget("wpcfUsers", "c1"));
		} finally {
			// C's sessions close with it, so it does not register itself again
			serverC.close();
			// Gives C's closing sessions time to finish before its Redis entries are removed.
			Thread.sleep(1000);
			redis.hdel("wpcfServers", name(portC));
			// Per-server user count, keyed by server name like wpcfServers.
			redis.hdel("wpcfUserCount", name(portC));
			redis.del(name(portC) + "-usersSet");
		}
	}

	/**
	 * != on two booleans holds only when exactly one server says it is master; waitUntil leaves
	 * time for the election.
	 */
	@Test
	public void exactlyOneServerIsMaster() throws Exception {
		waitUntil(() -> serverA.isMasterServer() != serverB.isMasterServer());
	}

	/**
	 * A put on A records A's name as the key's holder in the distMap-scores hash. A remove on B
	 * returns null, since B holds no value, yet A's copy goes and the Redis field is deleted
	 * shortly after.
	 */
	@Test
	public void removingAKeyOnAnotherServerRemovesItWhereItIsHeld() throws Exception {
		DistConcurrentHashMap<String, Object> mapA = serverA.getDistMap("scores");
		mapA.put("k", 1);
		assertEquals(name(portA), redis.hget("distMap-scores", "k"));

		assertNull(serverB.getDistMap("scores").remove("k"));
		waitUntil(() -> !mapA.containsKey("k"));
		assertNull(redis.hget("distMap-scores", "k"));
	}

	/**
	 * The cluster-wide count has to reach exactly 2 with a3 and b3 logged in, so users from
	 * earlier tests must be gone by then.
	 */
	@Test
	public void distributedUtilCountsTheUsersOfLiveServers() throws Exception {
		Client a3 = Client.login(portA, "a3", "pw", null);
		Client b3 = Client.login(portB, "b3", "pw", null);
		a3.assertLogin(0);
		b3.assertLogin(0);
		waitUntil(() -> 2 == DistributedUtil.getInstance().getDistUserCount());
		assertTrue(DistributedUtil.getInstance().isUserOnline("b3"));

		// the entry lookup answers with the less loaded server
		DistributedDispatcher entry = new DistributedDispatcher(0, null);
		entry.initRedis(false);
		// A third dispatcher, outside both servers, runs the entry lookup.
		entry.startEntryServer();
		Client b1 = Client.login(portB, "b1", "pw", null);
		b1.assertLogin(0);
		// With b1 added B has 2 users to A's 1, so the lookup should pick A.
		waitUntil(() -> "2".equals(redis.hget("wpcfUserCount", name(portB))));
		Thread.sleep(2500);// the entry lookup refreshes its snapshot every 2 s
		// The answer is host:port without the $$$server- prefix.
		assertEquals("127.0.0.1:" + portA, entry.findRealServerAddr());
		a3.client.close();
		b3.client.close();
		b1.client.close();
	}
}
