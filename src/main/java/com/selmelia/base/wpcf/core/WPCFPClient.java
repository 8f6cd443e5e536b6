/*
 * Connects to one server over a MINA socket, logs in with a SHA-256 password signature and then
 * exchanges protocol messages over that one session. init must run before connect, because init
 * builds the connector with the codec and a keep-alive filter. connect writes the login and
 * returns at once, and the login result arrives later through the listener. Application messages
 * go to the executor for the handler, while login responses, kicks and session closing are handled
 * on the I/O thread.
 */
package com.selmelia.base.wpcf.core;

import com.selmelia.base.wpcf.entity.CommServer;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.exception.WPCFPException;
import com.selmelia.base.wpcf.filter.ProtocolFilter;
import com.selmelia.base.wpcf.message.ActiveMessage;
import com.selmelia.base.wpcf.message.ActiveRespMessage;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.message.LoginMessage;
import com.selmelia.base.wpcf.message.LoginRespMessage;
import com.selmelia.base.wpcf.message.QuitMessage;
import com.selmelia.base.wpcf.message.QuitRespMessage;
import com.selmelia.base.wpcf.session.ClientSessionManager;
import com.selmelia.base.wpcf.util.Tools;
import com.selmelia.base.wpcf.util.UUIDGenerator;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WPCFP客户端：用户及服务器之间（DistributedClient）都用它连接WPCFPServer，以密码登录
 */
public class WPCFPClient {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final String clientId;
	private final WPCFPClientListener listener;
	/**
	 * Sent as a string inside the login, so it must be set before connect() to take effect.
	 */
	private byte[] extendedInformation;

	private CommUser commUser;
	private CommServer commServer;
	private ClientSessionManager manager;
	private WPCFPClientHandler handler;
	private ExecutorService executor;
	private NioSocketConnector connector;

	private volatile IoSession session;
	private volatile boolean connecting = false;
	private volatile boolean kickedOutByServer = false;

	public WPCFPClient(String clientId, WPCFPClientListener listener) {
		this.clientId = clientId;
		this.listener = listener;
	}

	/**
	 * 登录时发送的拓展信息，按DEFAULT_CHARSET转为字符串
	 */
	public void setExtendedInformation(byte[] extendedInformation) {
		this.extendedInformation = extendedInformation;
	}

	/**
	 * @param manager 可为null
	 * @param handler 可为null
	 */
	public void init(CommUser commUser, CommServer commServer, ClientSessionManager manager,
			WPCFPClientHandler handler, ExecutorService executor, int heartBeatIntervalSeconds) {
		this.commUser = commUser;
		this.commServer = commServer;
		this.manager = manager;
		this.handler = handler;
		this.executor = executor;

		// Filter order matters: the codec comes first, so the keep-alive filter and the handler
		// see decoded message objects, not raw bytes.
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(WPCFPConstants.CLIENT_CONNECT_TIMEOUT);
		connector.getFilterChain().addLast("codec", new ProtocolFilter(WPCFPConstants.PK_START_FLAG));
		KeepAliveFilter keepAliveFilter = new KeepAliveFilter(new ActiveMessageFactory(), IdleStatus.BOTH_IDLE,
				KeepAliveRequestTimeoutHandler.CLOSE);
		keepAliveFilter.setRequestInterval(heartBeatIntervalSeconds);
		// Allows two missed intervals plus two seconds. For example, an interval of 30 waits 62
		// seconds for ActiveRespMessage before KeepAliveRequestTimeoutHandler.CLOSE closes the
		// session.
		keepAliveFilter.setRequestTimeout(heartBeatIntervalSeconds * 2 + 2);
		connector.getFilterChain().addLast("keepAlive", keepAliveFilter);
		connector.setHandler(new ClientSessionHandler());
	}

	/**
	 * 连接服务器并发送密码登录，登录结果由listener.onLogined通知
	 */
	public boolean connect() throws WPCFPException {
		// Set before connecting, so isConnecting() is already true while the wait below blocks; it
		// is reset here on failure and otherwise only when LoginRespMessage arrives.
		connecting = true;
		ConnectFuture future = connector.connect(new InetSocketAddress(commServer.getAddress(), commServer.getPort()));
		// Waits without reacting to interrupts; if the timeout passes first, isConnected() is
		// false and a WPCFPException is thrown.
		future.awaitUninterruptibly(WPCFPConstants.CLIENT_CONNECT_TIMEOUT);
		if (!future.isConnected()) {
			connecting = false;
			throw new WPCFPException("connect to " + commServer.getAddress() + ":" + commServer.getPort() + " failed");
		}
		session = future.getSession();

		LoginMessage lm = new LoginMessage();
		lm.setSequence(UUIDGenerator.generateBytes());
		lm.setLoginType(WPCFPConstants.LOGIN_TYPE_BY_PASSPORD);
		lm.setUserName(commUser.getName());
		// The user name and timestamp must be set before generateUserSign, since the signature is
		// computed over userName + password + timestamp as stored in this message.
		lm.setTimestamp(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		lm.setUserSigh(lm.generateUserSign(commUser.getPassword()));
		if (null != extendedInformation) {
			lm.setExtendedInformation(new String(extendedInformation, Charset.forName(WPCFPConstants.DEFAULT_CHARSET)));
		}
		// The write is not awaited and true is returned regardless; a rejected login shows only
		// through listener.onLogined with a non-zero status.
		session.write(lm);
		return true;
	}

	/**
	 * 从connect()起到收到登录响应为止为true
	 */
	public boolean isConnecting() {
		return connecting;
	}

	public boolean isKickedOutByServer() {
		return kickedOutByServer;
	}

	public IoSession getSession() {
		return session;
	}

	public WriteFuture sendMessage(CommonMessage message) {
		return session.write(message);
	}

	/**
	 * 关闭会话并释放connector
	 * 
	 * @return 会话的CloseFuture，从未连接时为null
	 */
	public CloseFuture close() {
		CloseFuture future = null == session ? null : session.close(false);
		connector.dispose();
		return future;
	}

	private class ClientSessionHandler extends IoHandlerAdapter {

		@Override
		public void messageReceived(final IoSession session, Object message) {
			if (message instanceof LoginRespMessage) {
				// Cleared before the listener is notified, so a listener that checks
				// isConnecting() sees false whatever the status.
				connecting = false;
				listener.onLogined(clientId, ((LoginRespMessage) message).getStatus());
			} else if (message instanceof CommonMessage && null != handler) {
				// With a null handler, a CommonMessage matches no branch and is dropped. The work
				// goes to the executor so handler code never blocks the I/O thread; a
				// single-thread executor keeps arrival order.
				final CommonMessage cm = (CommonMessage) message;
				executor.submit(new Runnable() {
					@Override
					public void run() {
						String messageId = Tools.toHexString(cm.getSequence());
						// A negative command marks a response; for example, a request 0x100
						// answered with the high bit set is 0x80000100. Both branches pass the
						// message's toUserName as the user name.
						if (cm.getCommand() < 0) {
							handler.messageResponsed(clientId, cm.getToUserName(), messageId, cm.getCommand(),
									cm.getBody(), cm.getAppVersion());
						} else {
							handler.receivedMessage(clientId, session, cm.getToUserName(), messageId,
									cm.getCommand(), cm.getBody(), cm.getAppVersion());
						}
					}
				});
			} else if (message instanceof QuitMessage) {
				// 被服务器踢出：回复QuitRespMessage，服务器收到后关闭连接
				QuitMessage qm = (QuitMessage) message;
				// Set before replying, so isKickedOutByServer() is already true when the server
				// sees QuitRespMessage, closes the connection and sessionClosed runs; the reply
				// echoes the QuitMessage sequence.
				kickedOutByServer = true;
				QuitRespMessage qrm = new QuitRespMessage();
				qrm.setSequence(qm.getSequence());
				session.write(qrm);
				if (null != handler) {
					handler.kickedOutByServer(clientId, qm.getReason());
				}
			}
		}

		@Override
		public void sessionClosed(IoSession session) {
			// Also reached after exceptionCaught or a keep-alive timeout closes the session; the
			// manager entry is keyed by the server name, not the client id.
			listener.onDisconnected(clientId);
			if (null != manager) {
				manager.removeClient(commServer.getName());
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) {
			logger.error(cause.getMessage(), cause);
			// close(true) drops pending writes at once; decoder errors such as a wrong start flag
			// end up here.
			session.close(true);
		}
	}

	/**
	 * Lets KeepAliveFilter recognise heartbeats: it sends an ActiveMessage when the session is
	 * idle, and it answers a server's ActiveMessage itself, copying the sequence into the
	 * ActiveRespMessage.
	 */
	private static class ActiveMessageFactory implements KeepAliveMessageFactory {

		@Override
		public boolean isRequest(IoSession session, Object message) {
			return message instanceof ActiveMessage;
		}

		@Override
		public boolean isResponse(IoSession session, Object message) {
			return message instanceof ActiveRespMessage;
		}

		@Override
		public Object getRequest(IoSession session) {
			ActiveMessage am = new ActiveMessage();
			am.setSequence(UUIDGenerator.generateBytes());
			return am;
		}

		@Override
		public Object getResponse(IoSession session, Object request) {
			ActiveRespMessage arm = new ActiveRespMessage();
			arm.setSequence(((ActiveMessage) request).getSequence());
			return arm;
		}
	}
}
