/*
 * Runs a MINA NIO TCP server on its own thread. The constructor builds the acceptor, a
 * ServerSessionManager and a DistributedDispatcher, runs the dispatcher's Redis setup and links
 * the manager to it. run() installs filters in the order executor (optional), logging (optional),
 * codec and keepAlive, then the session handler and socket settings from WPCFPConfig. It then
 * binds the port and asks the dispatcher to initialise clients. Because start() does this on a new
 * thread, the server may not be listening yet when start() returns. sendMessage writes to a local
 * session when the target user has one and otherwise hands the message to the dispatcher for
 * forwarding.
 */
package com.selmelia.base.wpcf.core;

import com.selmelia.base.wpcf.WpcfServerHandler;
import com.selmelia.base.wpcf.config.WPCFPConfig;
import com.selmelia.base.wpcf.distributed.DistConcurrentHashMap;
import com.selmelia.base.wpcf.distributed.DistributedDispatcher;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.filter.ProtocolFilter;
import com.selmelia.base.wpcf.message.ActiveMessage;
import com.selmelia.base.wpcf.message.ActiveRespMessage;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.session.ServerSessionManager;
import com.selmelia.base.wpcf.util.Tools;
import com.selmelia.base.wpcf.util.UUIDGenerator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.DefaultWriteFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WPCFP服务器
 * 
 *
 */
public class WPCFPServer extends Thread {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final String serverName;
	private int serverPort = 5100;
	private final WpcfServerHandler handler;
	/**
	 * Zero or less means run() adds no ExecutorFilter, so filter and handler work stays on the
	 * acceptor's I/O processor threads.
	 */
	public int serverThreadCount = 0;
	private int processThreadCount = 200;
	/**
	 * Seconds of idleness before a heartbeat request is sent; run() also derives the heartbeat
	 * timeout from it.
	 */
	private final int heartBeatIntervalSeconds;
	private final boolean isKickNewUserWithSameName;

	private final NioSocketAcceptor acceptor;// 基于NIO的acceptor
	private final ServerSessionManager sessionManager;// session会话管理
	// 分布式处理
	private final DistributedDispatcher dispatcher;
	/**
	 * Assigned only in run(), so it stays null until the server thread starts.
	 */
	private WPCFPConfig config;

	// 不使用直接缓存
	static {
		// Runs once at class load and sets the global IoBuffer default, so it affects every
		// IoBuffer allocated in this JVM, not just this server's.
		IoBuffer.setUseDirectBuffer(false);
	}

	/**
	 * @param serverName
	 *            服务器名称
	 * @param serverPort
	 *            监听的端口
	 * @param handler
	 *            Io事件处理器
	 * @param serverThreadCount
	 *            mina处理线程个数
	 * @param processThreadCount
	 *            后端处理线程个数
	 * @param heartBeatIntervalSeconds
	 *            心跳发包的间隔，单位秒
	 * @param isKickNewUserWithSameName
	 *            当检测到同名用户，是否踢新的用户（默认踢原来的用户）
	 */
	public WPCFPServer(String serverName, int serverPort,
			WpcfServerHandler handler, int serverThreadCount,
			int processThreadCount, int heartBeatIntervalSeconds,
			boolean isKickNewUserWithSameName) {
		this.serverName = serverName;
		this.serverThreadCount = serverThreadCount;
		this.processThreadCount = processThreadCount;

		this.sessionManager = new ServerSessionManager();
		this.handler = handler;
		this.serverPort = serverPort;
		this.heartBeatIntervalSeconds = heartBeatIntervalSeconds;
		this.isKickNewUserWithSameName = isKickNewUserWithSameName;

		// One more I/O processor than CPU cores; for example, 4 cores give 5 processors.
		acceptor = new NioSocketAcceptor(Runtime.getRuntime()
				.availableProcessors() + 1);// 构建NioSocketAcceptor，传入线程个数

		// The dispatcher gets the constructor's port, so a later setServerPort does not reach it.
		dispatcher = new DistributedDispatcher(serverPort, sessionManager);
		// Redis setup runs on the constructing thread, before start() is ever called.
		dispatcher.initRedis(true);
		// The manager and dispatcher refer to each other; both are later handed to the session
		// handler built in run().
		sessionManager.setDispatcher(dispatcher);
	}

	/**
	 * @param serverName
	 *            服务器名称
	 * @param serverPort
	 *            监听的端口
	 * @param handler
	 *            Io事件处理器
	 * @param serverThreadCount
	 *            服务线程个数
	 * @param processThreadCount
	 *            后端处理线程个数
	 */
	public WPCFPServer(String serverName, int serverPort,
			WpcfServerHandler handler, int serverThreadCount,
			int processThreadCount) {
		// Uses MAX_PING_TIME (30 s) as the heartbeat interval and passes false for
		// isKickNewUserWithSameName.
		this(serverName, serverPort, handler, serverThreadCount,
				processThreadCount, WPCFPConstants.MAX_PING_TIME, false);
	}

	/**
	 * 得到服务器端正在使用的端口号
	 * 
	 * @return
	 */
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * Only a run() that has not yet bound picks this up; once bound, the acceptor keeps the old
	 * port while getServerPort reports the new one.
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void close() {
		// Only unbinds the acceptor; the dispatcher and its distributed state are left as they
		// were.
		acceptor.unbind();
	}

	@Override
	public void run() {
		config = WPCFPConfig.getInstance();

		if (this.serverThreadCount > 0) {
			// 用于处理业务逻辑的线程池
			Executor threadPool = Executors
					.newFixedThreadPool(serverThreadCount);
			// Because it comes first, every later filter and the session handler run on pool
			// threads rather than I/O processor threads.
			acceptor.getFilterChain().addLast("exector",
					new ExecutorFilter(threadPool));
		}
		if (config.isEnableLoggingFilter()) {
			acceptor.getFilterChain().addLast("logger", new LoggingFilter());
		}
		// 设置协议编解码调用的filter
		acceptor.getFilterChain().addLast("codec",
				new ProtocolFilter(WPCFPConstants.PK_START_FLAG));

		// Placed after the codec, so it matches decoded ActiveMessage and ActiveRespMessage
		// objects rather than raw bytes.
		KeepAliveFilter keepAliveFilter = new KeepAliveFilter(
				new KeepAliveMessageFactory() {

					@Override
					public boolean isResponse(IoSession session, Object message) {
						return message instanceof ActiveRespMessage;
					}

					@Override
					public boolean isRequest(IoSession session, Object message) {
						return message instanceof ActiveMessage;
					}

					@Override
					public Object getResponse(IoSession session, Object request) {
						ActiveRespMessage arm = new ActiveRespMessage();
						// Echoes the request's sequence so the peer can pair the reply with its
						// heartbeat.
						arm.setSequence(((ActiveMessage) request)
								.getSequence());
						return arm;
					}

					@Override
					public Object getRequest(IoSession session) {
						ActiveMessage am = new ActiveMessage();
						// Each server-initiated heartbeat gets a fresh sequence.
						am.setSequence(UUIDGenerator.generateBytes());
						return am;
					}

				}, IdleStatus.BOTH_IDLE, new KeepAliveRequestTimeoutHandlerImpl());

		// BOTH_IDLE means a heartbeat is sent only after the session has neither read nor written
		// for this many seconds; with 30 s the timeout below becomes 30 * 2 + 2 = 62 s.
		keepAliveFilter.setRequestInterval(this.heartBeatIntervalSeconds);
		// 超时时间设置略大于两倍心跳间隔，避免误判
		keepAliveFilter
				.setRequestTimeout(this.heartBeatIntervalSeconds * 2 + 2);
		acceptor.getFilterChain().addLast("keepAlive", keepAliveFilter);

		// 设置协议会话处理handler
		acceptor.setHandler(new WPCFPServerSessionHandler(serverName, handler,
				processThreadCount, sessionManager, isKickNewUserWithSameName,
				dispatcher));

		// Zero or negative leaves the socket's default size; the same holds for the send buffer
		// below.
		int receiveBufferSize = config.getReceiveBufferSize();
		if (receiveBufferSize > 0) {
			acceptor.getSessionConfig().setReceiveBufferSize(receiveBufferSize);
		}

		int sendBufferSize = config.getSendBufferSize();
		if (sendBufferSize > 0) {
			acceptor.getSessionConfig().setSendBufferSize(sendBufferSize);
		}

		acceptor.getSessionConfig().setTcpNoDelay(config.isTcpNoDelay());

		acceptor.setReuseAddress(config.isReuseAddress());

		acceptor.setBacklog(config.getBacklog());

		// A bind failure is only logged, and the address is then not published; the clients are
		// still initialised below.
		try {
			// 启动监听服务
			acceptor.bind(new InetSocketAddress(serverPort));// 监听端口
			logger.info("[" + serverName + "] -> Listening on port "
					+ serverPort);
			System.out.println("[" + serverName + "] -> Listening on port "
					+ serverPort);
			// Done after bind so the address is published only once this server listens.
			dispatcher.uploadWpcfServerAddr();
		} catch (IOException e) {
			logger.error("TOCServer bind failed!!!", e);
			System.out.println("TOCServer bind failed!!! Please restart : "
					+ e.getMessage());
		}

		// 服务器启动成功时候，先初始化该服务器上里要的WPCF客户端
		dispatcher.firstInitClients();
	}

	/**
	 * send message
	 * 
	 * @param toClientUser
	 * @param message
	 */
	public WriteFuture sendMessage(String toClientUser, CommonMessage message) {
		// A body of exactly 30720 bytes passes; a null body throws NullPointerException here,
		// before any session lookup.
		if (message.getBody().length > WPCFPConstants.MAX_PACKAGE_SIZE) {
			throw new RuntimeException("body length cannot exceed "
					+ WPCFPConstants.MAX_PACKAGE_SIZE);
		}

		IoSession session = sessionManager.getSessionByUserName(toClientUser,
				null);
		if (null == session) {
			// A successful forward returns null instead of a future, so callers must handle null.
			// The forward finds the user's server by the message's toUserName.
			message.setToUserName(toClientUser);
			// On false the dispatcher did not forward the message, and the code falls through to
			// return a failed future.
			if (dispatcher.sendForwardMessage(message, null)) {
				return null;
			}

			logger.error(
					"Session is null ,message not sent ! toClientUser:{},messageId:{}",
					toClientUser, Tools.toHexString(message.getSequence()));
			// session is null here; the failure is reported through the returned future, not
			// thrown, so callers must check the future.
			WriteFuture future = new DefaultWriteFuture(session);
			IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
					"session is null");
			future.setException(illegalArgumentException);
			return future;
		}

		// Unboxing assumes the session carries a version attribute; if it is absent, this throws
		// NullPointerException.
		int version = (Integer) session
				.getAttribute(WPCFPConstants.SESSION_KEY_PROTOCOL_VERSION);
		message.setWpcfVersion(version);
		return session.write(message);
	}

	/**
	 * 根据用户名判断该用户是否在线
	 * 
	 * @param username
	 * @return
	 */
	public boolean isUserOnline(String username) {
		return dispatcher.isUserOnline(username, null);
	}

	/**
	 * 是否为Master，只有master初始化分布式map
	 * 
	 * @return
	 */
	public boolean isMasterServer() {
		return dispatcher.isMasterServer();
	}

	/**
	 * 得到分布式map
	 * 
	 * @param mapName
	 *            map名称 区别不同的map
	 * @return 分布式map
	 */
	public DistConcurrentHashMap<String, Object> getDistMap(String mapName) {
		return dispatcher.getDistMapFactory().getDistMap(mapName);
	}

	public static void main(String[] args) {
		// Passes a null handler and 0 server threads, so run() adds no executor filter.
		WPCFPServer server = new WPCFPServer("test", 5100, null, 0, 20);
		server.start();
	}

	private class KeepAliveRequestTimeoutHandlerImpl implements
			KeepAliveRequestTimeoutHandler {
		@Override
		public void keepAliveRequestTimedOut(KeepAliveFilter filter,
				IoSession session) throws Exception {
			// Although the key is named for a user name, the attribute is read as a CommUser; a
			// session without one logs an empty name.
			CommUser u=(CommUser)session.getAttribute(WPCFPConstants.SESSION_KEY_USER_NAME);
			String username=u==null? "":u.getName();
			logger.error("Heart Beat timeout! userName is [{}]", username);
			// close(true) closes the session immediately instead of first flushing queued writes.
			session.close(true);
		}
	}

}
