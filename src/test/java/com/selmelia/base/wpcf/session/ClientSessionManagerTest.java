/*
 * Checks that the session manager keeps one client per configured server and can rebuild one after
 * the server drops it. Two local servers accept alice, the manager is given both addresses, and
 * the test polls until each server sees her online. A second login as alice on server one makes
 * that server drop the manager's session. The manager then forgets that client, and createClient
 * builds a fresh one that connects again.
 */
package com.selmelia.base.wpcf.session;

import static com.selmelia.base.wpcf.TestSupport.commServer;
import static com.selmelia.base.wpcf.TestSupport.waitUntil;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.selmelia.base.wpcf.TestSupport;
import com.selmelia.base.wpcf.core.WPCFPClient;
import com.selmelia.base.wpcf.core.WPCFPServer;
import com.selmelia.base.wpcf.entity.CommUser;

import java.util.Arrays;

import org.junit.Test;

public class ClientSessionManagerTest {

	@Test
	public void connectsToEachServerAndConnectsAgainAfterADrop() throws Exception {
		int port1 = TestSupport.freePort();
		WPCFPServer server1 = TestSupport.startServer(new TestSupport.Handler("alice", "secret"), port1, 30, false);
		int port2 = TestSupport.freePort();
		WPCFPServer server2 = TestSupport.startServer(new TestSupport.Handler("alice", "secret"), port2, 30, false);
		CommUser alice = TestSupport.commUser("alice", "secret");
		ClientSessionManager manager = new ClientSessionManager(alice);

		manager.setCommServerList(Arrays.asList(commServer("one", "127.0.0.1", port1),
				commServer("two", "127.0.0.1", port2)));
		waitUntil(() -> server1.isUserOnline("alice") && server2.isUserOnline("alice"));
		WPCFPClient first = manager.getClient("one");
		// the server counts the user online just before it writes the login answer
		waitUntil(() -> !first.isConnecting());
		assertTrue(first.getSession().isConnected() && !first.isConnecting());
		assertTrue(manager.getClient("two").getSession().isConnected());

		// server one drops it when the same user logs in there again
		TestSupport.Client.login(port1, "alice", "secret", null).assertLogin(0);
		// getClient returning null shows the manager has noticed the close and discarded the old
		// client.
		waitUntil(() -> null == manager.getClient("one"));
		assertTrue(manager.createClient(alice, commServer("one", "127.0.0.1", port1)));
		WPCFPClient again = manager.getClient("one");
		// A new WPCFPClient instance, not the dropped one reconnected.
		assertNotSame(first, again);
		waitUntil(() -> !again.isConnecting() && again.getSession().isConnected());
		server1.close();
		server2.close();
	}
}
