/*
 * Checks the distributed pool, dispatcher and util with no Redis server reachable. One test takes
 * a logged-in client from a pool backed by a live local server, then expects getResource to throw
 * for a server with no listener. The other tests expect Redis setup to fail and every count or
 * lookup to report nothing.
 */
package com.selmelia.base.wpcf.distributed;

import static com.selmelia.base.wpcf.TestSupport.commServer;
import static com.selmelia.base.wpcf.TestSupport.commUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.selmelia.base.wpcf.TestSupport;
import com.selmelia.base.wpcf.core.WPCFPServer;
import com.selmelia.base.wpcf.entity.CommUser;

import org.junit.Test;

public class DistributedWithoutRedisTest {

	@Test
	public void handsOutALoggedInClientAndFailsWhenTheServerIsDown() throws Exception {
		int port = TestSupport.freePort();
		WPCFPServer server = TestSupport.startServer(new TestSupport.Handler(), port, 30, false);
		CommUser serverUser = commUser("$$$server-pool", "$$$server-pool");
		DistributedDispatcher dispatcher = new DistributedDispatcher(0, null);

		DistributedClientPool pool = new DistributedClientPool(commServer("up", "127.0.0.1", port), serverUser,
				dispatcher);
		DistributedClient client = pool.getResource();
		// isLogined is set only after the login handshake, so the test polls for it before
		// returning the client to the pool.
		TestSupport.waitUntil(client::isLogined);
		pool.returnResource(client);
		server.close();

		DistributedClientPool downPool = new DistributedClientPool(
				commServer("down", "127.0.0.1", TestSupport.freePort()), serverUser, dispatcher);
		try {
			downPool.getResource();
			fail();
		} catch (RuntimeException e) {
			// the connect failed, so no client is handed out
		}
	}

	@Test
	public void aRedisAddressWithoutAPortLeavesTheServerAlone() {
		System.setProperty("redisServer", "127.0.0.1");
		try {
			DistributedDispatcher dispatcher = new DistributedDispatcher(0, null);
			assertFalse(dispatcher.initRedis(false));
			assertEquals(-1, dispatcher.getDistUserCount());
			assertFalse(dispatcher.tryRebuidServerUserSnapshotData());
		} finally {
			// Cleared in finally so the property cannot leak into other tests running in the same
			// JVM.
			System.clearProperty("redisServer");
		}
	}

	@Test
	public void distributedUtilWithoutRedisCountsNothing() {
		assertEquals(-1, DistributedUtil.getInstance().getDistUserCount());
		assertFalse(DistributedUtil.getInstance().isUserOnline("alice"));
	}
}
