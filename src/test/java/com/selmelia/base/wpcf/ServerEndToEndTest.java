/*
 * Checks one server end to end: a client logs in with a password and sends a command, and the test
 * handler both records it and answers with the same sequence and the command with its top bit set.
 */
package com.selmelia.base.wpcf;

import static com.selmelia.base.wpcf.TestSupport.poll;
import static org.junit.Assert.assertEquals;

import com.selmelia.base.wpcf.core.WPCFPServer;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.util.Tools;

import org.junit.Test;

public class ServerEndToEndTest {

	@Test
	public void clientLogsInSendsAndGetsTheResponse() throws Exception {
		TestSupport.Handler handler = new TestSupport.Handler("alice", "secret");
		int port = TestSupport.freePort();
		WPCFPServer server = TestSupport.startServer(handler, port, 30, false);
		TestSupport.Client alice = TestSupport.Client.login(port, "alice", "secret", null);
		alice.assertLogin(0);

		CommonMessage message = TestSupport.message(0x100, "hello", null);
		// The 3 in the expected handler string shows this app version arriving unchanged.
		message.setAppVersion((byte) 3);
		alice.client.sendMessage(message);

		String messageId = Tools.toHexString(message.getSequence());
		assertEquals("alice 256 hello 3 " + messageId, poll(handler.received));
		// 0x100 | 0x80000000 is the int -2147483392, which is how the client's recorder prints the
		// response command.
		assertEquals("response " + messageId + " " + (0x100 | 0x80000000) + " hello", poll(alice.messages));
		alice.client.close();
		server.close();
	}
}
