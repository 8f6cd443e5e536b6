/*
 * Wraps one WPCFPClient connection to a single peer server, logging in as the given user. Each
 * connect() builds a fresh WPCFPClient through init(), with a listener that keeps the login flag
 * up to date. On disconnect the instance unregisters from the dispatcher and closes the old client
 * on a background thread, leaving wpcfpClient null until the next connect(). Outgoing messages are
 * built as CommonMessage, written as any AbstractMessage, or wrapped in a ForwardMessage, and each
 * is stamped with protocol version 20. Incoming messages are only logged.
 */
package com.selmelia.base.wpcf.distributed;

import com.selmelia.base.wpcf.WpcfException;
import com.selmelia.base.wpcf.core.WPCFPClient;
import com.selmelia.base.wpcf.core.WPCFPClientHandler;
import com.selmelia.base.wpcf.core.WPCFPClientListener;
import com.selmelia.base.wpcf.core.WPCFPConstants;
import com.selmelia.base.wpcf.entity.CommServer;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.exception.WPCFPException;
import com.selmelia.base.wpcf.message.AbstractMessage;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.message.ForwardMessage;
import com.selmelia.base.wpcf.util.Tools;
import com.selmelia.base.wpcf.util.UUIDUtils;

import java.util.concurrent.Executors;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedClient {

    private final Logger         logger                  = LoggerFactory.getLogger(getClass());
    /**
     * Volatile because listener callbacks and destroyOldClient replace or clear it from threads
     * other than the caller's.
     */
    private volatile WPCFPClient        wpcfpClient;
    /**
     * Set by the login callback and cleared by close and by disconnect; the pool's validateObject
     * reads it.
     */
    private volatile boolean            logined                  = false;

    private WPCFPClientHandler          _handler;

    private CommServer                  commServer;

    private CommUser                    commUser;

    private byte[]                      _extendedInformation;

    /**
     * Size of the fixed thread pool that each init() call creates for its new WPCFPClient.
     */
    private static final int            processThreadCount       = 10;

    private static final int            heartBeatIntervalSeconds = WPCFPConstants.MAX_PING_TIME;

    private final DistributedDispatcher        dispatcher;

    public DistributedClient(CommServer commServer, CommUser commUser, DistributedDispatcher dispatcher) {
        this.commServer = commServer;
        this.dispatcher = dispatcher;
        this.commUser = commUser;

        this._handler = new Handler();
    }

    /**
     * Throws NullPointerException before connect() or after a disconnect has cleared wpcfpClient.
     */
    public boolean isConnecting() {
        return wpcfpClient.isConnecting();
    }

    /**
     * Each call makes a new client with a new random id, so connect() never reuses an earlier
     * WPCFPClient.
     */
    private void init() {
        String clientId = UUIDUtils.createId();
        WPCFPClientListener clientListener = new WPCFPClientListener() {

            @Override
            public void onLogined(String _clientId, int loginStatus) {
                // Only the success status counts as logged in; any other status leaves logined
                // false.
                onClientLogined(WPCFPConstants.TOK_LOGIN_RESP_STATUS_SUCCEED == loginStatus);
            }

            @Override
            public void onDisconnected(String _clientId) {
                onClientDisconnected();
            }
        };

        wpcfpClient = new WPCFPClient(clientId, clientListener);
        // 拓展信息
        wpcfpClient.setExtendedInformation(_extendedInformation);

        // 初始化
        wpcfpClient.init(this.commUser, this.commServer, null, _handler,
            Executors.newFixedThreadPool(processThreadCount), heartBeatIntervalSeconds);
    }

    public String getServerName() {
        return this.commServer.getName();
    }

    public void connect() throws WpcfException {
        init();

        try {
            wpcfpClient.connect();
        } catch (WPCFPException e) {
            // Wraps the protocol exception so callers handle a single WpcfException type.
            throw new WpcfException(e);
        }
    }

    public void close() {
        // Cleared first so the pool's validation fails from this point on; if connect() was never
        // called, only the flag changes.
        this.logined = false;
        if (null != wpcfpClient) {
            wpcfpClient.close();
        }
    }


    private void onClientLogined(boolean logined) {
        this.logined = logined;
        logger.info("DistributedClient[{}] login ,status[{}]", this.commServer.getName(), logined);
    }

    private void onClientDisconnected() {
        this.logined = false;
        // Unregisters this client from the dispatcher under its server's name before tearing the
        // connection down.
        dispatcher.removeClient(this.commServer.getName());
        if (null != wpcfpClient) {
            if (wpcfpClient.isKickedOutByServer()) {
            }
            destroyOldClient();
        }

        logger.error("DistributedClient[{}] disconnected by server!", this.commServer.getName());
    }

    private void destroyOldClient() {
        if (null != wpcfpClient) {
            final WPCFPClient oldClient = wpcfpClient;
            // The field is cleared before closing, so it no longer refers to the client being shut
            // down. The close and its await run on a new thread so the listener's calling thread
            // is not blocked.
            wpcfpClient = null;
            new Thread() {
                @Override
                public void run() {
                    CloseFuture future = oldClient.close();
                    try {
                        if (null != future) {
                            // An interrupt is logged and the wait ends; the thread's interrupt
                            // status is not restored.
                            future.await();
                        }
                    } catch (InterruptedException e) {
                        logger.error(e.getMessage(), e);
                    }

                    if (null != future && future.isClosed()) {
                        logger.info("session is closed!");
                    }
                }
            }.start();
        }
    }

    public WriteFuture sendMessage(String messageId, int command, byte[] messageBody) {
        CommonMessage message = new CommonMessage();
        // messageId must be a hex string, since Tools.hexString2bytes turns it into the sequence
        // bytes.
        message.setSequence(Tools.hexString2bytes(messageId));
        message.setCommand(command);
        message.setBody(messageBody);
        message.setWpcfVersion(20);
        // Goes through WPCFPClient.sendMessage, whereas the other two send methods write to the
        // session directly.
        return wpcfpClient.sendMessage(message);
    }

    public WriteFuture sendMessage(AbstractMessage message) {
        if (logger.isDebugEnabled()) {
            logger.debug(message.toString());
        }

        // Overwrites the version on the caller's own message object.
        message.setWpcfVersion(20);

        return wpcfpClient.getSession().write(message);
    }

    public WriteFuture sendForwardMessage(String fromUserName, CommonMessage message) {
        ForwardMessage fm = new ForwardMessage();
        fm.setSequence(message.getSequence());
        fm.setOriginalCommand(message.getCommand());
        fm.setOriginalBody(message.getBody());
        fm.setToUserName(message.getToUserName());
        // A null sender falls back to this client's login user name.
        if (null == fromUserName) {
            fm.setFromUserName(commUser.getName());
        } else {
            fm.setFromUserName(fromUserName);
        }
        fm.setWpcfVersion(20);
        // Copies the original's sequence, command, body, recipient and app version, so the forward
        // carries them unchanged.
        fm.setAppVersion(message.getAppVersion());

        if (logger.isDebugEnabled()) {
            logger.debug("sendForwardMessage, sequence[{}]", Tools.toHexString(fm.getSequence()));
        }

        return wpcfpClient.getSession().write(fm);
    }

    public boolean isLogined() {
        return logined;
    }

    /**
     * Receives protocol callbacks for this connection. Disconnect handling happens in the listener
     * built in init(), not here.
     */
    private class Handler implements WPCFPClientHandler {

        @Override
        public void receivedMessage(String clientId, IoSession session, String fromUserName,
                                    String messageId, int command, byte[] messageBody, byte appVersion) {
            // There is no isDebugEnabled guard, so the hex string is built even when debug logging
            // is off.
            logger.debug(Tools.toDisplayHexString(messageBody));
        }

        @Override
        public void messageResponsed(String clientId, String toUserName, String messageId,
                                     int defaultParentCommand, byte[] defaultParentBody, byte appVersion) {
            // do nothing
        }

        @Override
        public void kickedOutByServer(String clientId, int reason) {
            logger.warn("DistributedClient[{}] kicked out by server!", commServer.getName());
        }

    }
}
