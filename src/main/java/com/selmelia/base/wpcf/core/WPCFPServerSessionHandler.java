/*
 * Handles the network events of a server that authenticates users, routes their application
 * messages and works with peer servers through a distributed dispatcher. A session is registered
 * when it opens and is bound to a CommUser, stored under the user-name attribute, after a
 * successful login. Common messages are processed on a fixed thread pool that calls the
 * application handler, or are forwarded to another server when the target user is not connected
 * here. Peer servers, recognised by the server-name prefix, send forward and map-key-removal
 * messages. A same-name login either kicks the older session or refuses the new one, and the
 * closing flags set there decide in sessionClosed whether the handler's close callback runs.
 */
package com.selmelia.base.wpcf.core;

import com.selmelia.base.wpcf.WpcfServerHandler;
import com.selmelia.base.wpcf.config.WPCFPConfig;
import com.selmelia.base.wpcf.distributed.DistributedDispatcher;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.entity.StringWrap;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.message.ForwardMessage;
import com.selmelia.base.wpcf.message.ForwardRespMessage;
import com.selmelia.base.wpcf.message.LoginMessage;
import com.selmelia.base.wpcf.message.LoginRespMessage;
import com.selmelia.base.wpcf.message.QuitMessage;
import com.selmelia.base.wpcf.message.QuitRespMessage;
import com.selmelia.base.wpcf.message.RemoveDistMapKeyMessage;
import com.selmelia.base.wpcf.message.RemoveDistMapKeyRespMessage;
import com.selmelia.base.wpcf.session.ServerSessionManager;
import com.selmelia.base.wpcf.util.DateUtils;
import com.selmelia.base.wpcf.util.Tools;
import com.selmelia.base.wpcf.util.UUIDGenerator;
import com.selmelia.base.wpcf.util.UUIDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The network layer calls these methods on its I/O threads, while application handler calls are
 * moved onto taskExecutorForProcess or onto short-lived threads.
 */
public class WPCFPServerSessionHandler extends IoHandlerAdapter
{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Logger named "loggerDetail" that records every sent and received message at debug level; it
     * is assigned in the constructor, so it is not final.
     */
    private Logger loggerDetail = null;

    private final ServerSessionManager sessionManager;
    private final DistributedDispatcher dispatcher;
    private final WpcfServerHandler handler;
    private final String serverName;

    /**
     * The pool size is the configured process thread count when it is positive, otherwise the
     * threadCount argument; with config 0 and threadCount 8 there are 8 threads, and a
     * non-positive threadCount in that case makes newFixedThreadPool throw
     * IllegalArgumentException.
     */
    private final ExecutorService taskExecutorForProcess;// 处理IO数据的线程池

    /**
     * Set on a session that this server closes because of a same-name conflict; in sessionClosed
     * it suppresses onUserSessionClosed unless IS_DISTRIBUTED_QUIT is also set.
     */
    private static final String SESSION_CLOSING = "session.closing";

    /**
     * Set together with SESSION_CLOSING only when the kick arrived from another server as a
     * forwarded TOK_QUIT.
     */
    private static final String IS_DISTRIBUTED_QUIT = "dist.quit";

    // SO_LINGER的值，小于0时不设置
    private int soLinger;

    /**
     * @param isKickNewUserWithSameName 如果存在同名用户，是否踢新用户
     */
    public WPCFPServerSessionHandler(String serverName, WpcfServerHandler handler, int threadCount, ServerSessionManager sessionManager, boolean isKickNewUserWithSameName,
            DistributedDispatcher dispatcher)
    {
        loggerDetail = LoggerFactory.getLogger("loggerDetail");
        this.serverName = serverName;
        this.dispatcher = dispatcher;
        int processThreadCount = WPCFPConfig.getInstance().getProcessThreadCount();
        if (processThreadCount > 0)
        {
            this.taskExecutorForProcess = Executors.newFixedThreadPool(processThreadCount);
        }
        else
        {
            this.taskExecutorForProcess = Executors.newFixedThreadPool(threadCount);
        }
        this.sessionManager = sessionManager;
        this.handler = handler;
        // The field's initializer of true is always overwritten here.
        this.isKickNewUserWithSameName = isKickNewUserWithSameName;

        // Read once here and applied to each new socket in sessionCreated.
        this.soLinger = WPCFPConfig.getInstance().getSoLinger();
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        super.sessionCreated(session);
        // The cast assumes a socket transport; a negative soLinger leaves the socket default
        // unchanged, while 0 and above are applied.
        SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
        if (soLinger >= 0) {
            cfg.setSoLinger(soLinger);
        }
    }

    @Override
    public void sessionOpened(IoSession session)
    {
        // A null user attribute marks the session as not logged in, which also keeps isFromServer
        // false for its messages.
        session.setAttribute(WPCFPConstants.SESSION_KEY_USER_NAME, null);
        // Default protocol version until a LoginMessage replaces it; the forward path reads this
        // attribute to stamp messages relayed to this session.
        session.setAttribute(WPCFPConstants.SESSION_KEY_PROTOCOL_VERSION, new Integer(20));
        // Registered under a fresh id before any login; sessionClosed later passes the
        // SESSION_KEY_SESSION_NAME attribute back to removeSession.
        sessionManager.addSession(UUIDUtils.createId(), session);
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception
    {
        // Closing happens here, after the write has completed, so the client receives the failure
        // or quit response before the connection drops.
        super.messageSent(session, message);

        if (loggerDetail.isDebugEnabled())
        {
            loggerDetail.debug(message.toString());
        }

        if (message instanceof LoginRespMessage)
        {
            LoginRespMessage sm = (LoginRespMessage) message;
            if (WPCFPConstants.TOK_LOGIN_RESP_STATUS_SUCCEED != sm.getStatus())
            {
                // Any status other than success closes the connection, including both refusals of
                // a same-name new user.
                session.close(true);
            }
        }
        else if (message instanceof QuitRespMessage)
        {
            session.close(true);
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message)
    {
        if (loggerDetail.isDebugEnabled())
        {
            loggerDetail.debug(message.toString());
        }
        // 转发消息和删除分布式map键的消息只接受已登录的服务器发来的
        CommUser sender = (CommUser) session.getAttribute(WPCFPConstants.SESSION_KEY_USER_NAME);
        // Only a logged-in session whose user name starts with the server prefix counts as a peer
        // server, and only then are ForwardMessage and RemoveDistMapKeyMessage acted on.
        boolean isFromServer = null != sender && sender.getName().startsWith(WPCFPConstants.SERVER_CLIENT_NAME_PREFIX);
        if (message instanceof CommonMessage)
        {
            CommonMessage rm = (CommonMessage) message;
            CommUser commUser = (CommUser) session.getAttribute(WPCFPConstants.SESSION_KEY_USER_NAME);
            // Reports to the session manager that this user sent a common message before it is
            // routed.
            sessionManager.processCommonMessageSent(commUser.getName());
            String toUserName = rm.getToUserName();
            // Routing order: no target or a locally connected target is processed here; otherwise
            // the message is forwarded, and only when forwarding reports failure is it processed
            // here too, so a successful forward does no local work.
            if (null == toUserName)
            {
                // 如果toUserName为空，向自己发送消息
                taskExecutorForProcess.submit(new CommonProcessTask(session, commUser, rm));
            }
            else if (sessionManager.isUserOnline(toUserName, null))
            {
                // 本台服务器负责该用户
                taskExecutorForProcess.submit(new CommonProcessTask(session, commUser, rm));
            }
            else if (!dispatcher.sendForwardMessage(rm, commUser.getName()))
            {
                // 分布式转发消息失败，消息返回自己
                taskExecutorForProcess.submit(new CommonProcessTask(session, commUser, rm));
            }
        }
        // This chain is separate from the CommonMessage check above; forward and map-key messages
        // from a non-server session match none of the branches below and are silently ignored.
        if (message instanceof ForwardMessage && isFromServer)
        {
            // 转发消息
            ForwardMessage rm = (ForwardMessage) message;
            // The copy keeps the original sequence, so a response can be matched to the request on
            // the originating server.
            CommonMessage cm = new CommonMessage();
            cm.setBody(rm.getOriginalBody());
            cm.setCommand(rm.getOriginalCommand());
            cm.setSequence(rm.getSequence());// 转发消息时，requestId是一样的
            cm.setToUserName(rm.getToUserName());
            cm.setWpcfVersion(rm.getWpcfVersion());
            cm.setAppVersion(rm.getAppVersion());// 复制原始命令的appVersion

            CommUser commUser = (CommUser) session.getAttribute(WPCFPConstants.SESSION_KEY_USER_NAME);
            sessionManager.processCommonMessageSent(commUser.getName());
            if (logger.isDebugEnabled())
            {
                logger.debug("Received ForwardMessage, sequence[{}]", Tools.toHexString(rm.getSequence()));
            }

            // 给请求返回处理结果
            ForwardRespMessage frm = new ForwardRespMessage();
            // The acknowledgement reports success before delivery is attempted, so it is also sent
            // when the target session turns out to be missing.
            frm.setSequence(rm.getSequence());
            frm.setStatus(WPCFPConstants.TOK_FORWARD_RESP_STATUS_SUCCEED);
            session.write(frm);

            // A server-prefixed sender means the message is for a user connected here (a response
            // or a kick); any other sender means a user request that this server's handler
            // processes, attributed to the original sender.
            if (rm.getFromUserName().startsWith(WPCFPConstants.SERVER_CLIENT_NAME_PREFIX))
            {
                // 如果发送方是服务器，就说明是需要把回包传回给WPCFP端的，或者是被踢包传回给WPCFP端的
                IoSession is = sessionManager.getSessionByUserName(rm.getToUserName(), null);
                if (null != is)
                {
                    if (WPCFPConstants.TOK_QUIT == cm.getCommand())
                    {
                        // SPCFS转发下来的被踢通知
                        QuitMessage qm = new QuitMessage();
                        // The kick reason is the body's first byte, the same byte
                        // processSameUserLogined puts in the TOK_QUIT body on the kicking server.
                        qm.setReason(cm.getBody()[0]);
                        qm.setSequence(cm.getSequence());
                        // Setting both flags makes sessionClosed run onUserSessionClosed for this
                        // user once the quit exchange closes the session.
                        is.setAttribute(SESSION_CLOSING, Boolean.TRUE);
                        is.setAttribute(IS_DISTRIBUTED_QUIT, Boolean.TRUE);

                        if (WPCFPConstants.TOK_QUIT_STATUS_KICKOUT_MUTE == qm.getReason())
                        {
                            // 静默踢
                            is.write(qm);
                            logger.warn("分布式环境下，同名老用户：" + "[" + rm.getToUserName() + "]，IP：[" + is.getRemoteAddress() + "]，已经登录，被静默踢出！");
                        }
                        else
                        {
                            // 主动踢
                            is.write(qm);
                            logger.warn("分布式环境下，同名老用户：" + "[" + rm.getToUserName() + "]，IP：[" + is.getRemoteAddress() + "]，已经登录，被踢出！");
                        }
                    }
                    else
                    {
                        // The relayed message takes the recipient session's own protocol version,
                        // which sessionOpened or login has always set while the session is open.
                        int version = (Integer) is.getAttribute(WPCFPConstants.SESSION_KEY_PROTOCOL_VERSION);
                        cm.setWpcfVersion(version);
                        is.write(cm);
                    }
                }
                else
                {
                    logger.warn("ForwardMessage has not sent,sequence[{}]", Tools.toHexString(cm.getSequence()));
                }
            }
            else
            {
                // 转发普通消息
                CommUser cu = new CommUser();
                cu.setName(rm.getFromUserName());
                taskExecutorForProcess.submit(new CommonProcessTask(session, cu, cm));
            }

        }
        else if (message instanceof RemoveDistMapKeyMessage && isFromServer)
        {
            RemoveDistMapKeyMessage rdkm = (RemoveDistMapKeyMessage) message;
            // Removes the key from the local copy of the named distributed map at the peer's
            // request, then acknowledges with the original sequence.
            dispatcher.getDistMapFactory().remoteRemoveMapKey(rdkm.getMapName(), rdkm.getKey());
            if (logger.isDebugEnabled())
            {
                logger.debug("received RemoveDistMapKeyMessage :{},{}", rdkm.getMapName(), rdkm.getKey());
            }
            // 给请求返回处理结果
            RemoveDistMapKeyRespMessage resp = new RemoveDistMapKeyRespMessage();
            resp.setSequence(rdkm.getSequence());
            resp.setStatus(WPCFPConstants.TOK_REMOVE_DIST_MAP_KEY_RESP_STATUS_SUCCEED);
            session.write(resp);
        }
        else if (message instanceof LoginMessage)
        {
            LoginMessage rm = (LoginMessage) message;
            if (logger.isDebugEnabled())
            {
                logger.debug("LoginMessage,version is " + rm.getWpcfVersion());
            }
            // The client's version is recorded before authentication, whatever the outcome of the
            // login.
            session.setAttribute(WPCFPConstants.SESSION_KEY_PROTOCOL_VERSION, new Integer(rm.getWpcfVersion()));
            String userName = rm.getUserName();

            LoginRespMessage apm = new LoginRespMessage();
            apm.setSequence(rm.getSequence());
            CommUser commUser = new CommUser();
            commUser.setName(userName);

            // 【5】解析extendedInfomation字段
            String[] extInfos = null;
            // The trimmed extended information is split on '|'; only exactly three fields are
            // used, so "u1|d1|1" gives deviceId "d1" and kickUserType 1, while any other count
            // keeps deviceId null and kickUserType -1.
            if (null != rm.getExtendedInformation())
            {
                String ef = Tools.trim(rm.getExtendedInformation());
                extInfos = ef.split("\\|");
            }

            int kickUserType = -1;
            String deviceId = null;
            if (null != extInfos && extInfos.length == 3)
            {
                // userName,deviceId,kickUserType
                deviceId = extInfos[1];
                // A non-numeric third field throws NumberFormatException out of messageReceived,
                // and no login response is written.
                kickUserType = Integer.parseInt(extInfos[2]);
            }

            // 【6】SPCFS验证
            if (WPCFPConstants.LOGIN_TYPE_BY_PASSPORD == rm.getLoginType())
            {
                String password = null;
                if (userName.startsWith(WPCFPConstants.SERVER_CLIENT_NAME_PREFIX))
                {
                    // Server-prefixed names take their password from configuration; every other
                    // user's password comes from the application handler.
                    password = WPCFPConfig.getInstance().getServerPassword(userName);
                }
                else
                {
                    password = handler.getUserPassword(userName, rm.getExtendedInformation());
                }
                commUser.setPassword(password);
                byte[] tempUserSign = rm.generateUserSign(password);

                // Clearing the user first means a session that was already logged in becomes
                // unauthenticated unless this attempt succeeds.
                session.setAttribute(WPCFPConstants.SESSION_KEY_USER_NAME, null);
                // A null signature is treated as an unknown user and gets the same status as a
                // wrong password.
                if (tempUserSign == null)
                {
                    // 用户不存在
                    apm.setStatus(WPCFPConstants.TOK_LOGIN_RESP_STATUS_FAIL_USER_PWD_INVALID);
                }
                else if (Arrays.equals(tempUserSign, rm.getUserSigh()))
                {

                    // 验证来源在 8个小时内
                    if (!validateTimestamp(userName, rm.getTimestamp()))
                    {
                        apm.setStatus(WPCFPConstants.TOK_LOGIN_RESP_STATUS_FAIL_TIME_INVALID);//时间戳错误
                    }
                    else
                    {
                        // Only after both the signature and the timestamp pass does the same-name
                        // check decide the final status.
                        processSameUserLogined(session, userName, apm, commUser, kickUserType, deviceId);
                    }
                }
                else
                {
                    // 密码不正确
                    apm.setStatus(WPCFPConstants.TOK_LOGIN_RESP_STATUS_FAIL_USER_PWD_INVALID);
                }
            }
            else if (WPCFPConstants.LOGIN_TYPE_BY_TOKEN == rm.getLoginType())
            {
                // Token logins skip the timestamp check and depend only on the handler's
                // verification.
                boolean verifyResult = handler.verifyToken(userName, rm.getToken(), rm.getExtendedInformation());
                if (verifyResult)
                {
                    processSameUserLogined(session, userName, apm, commUser, kickUserType, deviceId);
                }
                else
                {
                    apm.setStatus(WPCFPConstants.TOK_LOGIN_RESP_STATUS_FAIL_TOKEN_ERROR);
                }
            }
            // The response is always written; messageSent closes the session unless its status is
            // success.
            session.write(apm);
        }
        else if (message instanceof QuitRespMessage)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("messageReceived QuitRespMessage");
            }
            // The client acknowledged a quit, so the connection is closed from this side as well.
            session.close(true);
        }
        else if (message instanceof ForwardRespMessage)
        {
            // Peer acknowledgements of forwards are only logged; nothing waits on them.
            if (logger.isDebugEnabled())
            {
                logger.debug("messageReceived ForwardRespMessage");
            }
        }
    }

    /**
     * Sets apm's status and, on success, binds commUser to the session; the caller writes apm.
     * kickUserType 0 kicks the existing session, 1 refuses the new login, and -1 or any other
     * value uses the configured default.
     */
    private void processSameUserLogined(IoSession session, String userName, LoginRespMessage apm, CommUser commUser, int kickUserType, String deviceId)
    {

        boolean isKickNewUser;
        if (kickUserType == -1)
        {
            isKickNewUser = isKickNewUserWithSameName;
        }
        else if (kickUserType == 0)
        {
            // 同时登录
            isKickNewUser = false;
        }
        else if (kickUserType == 1)
        {
            // 被踢用户
            isKickNewUser = true;
        }
        else
        {
            //其余按默认配置处理
            isKickNewUser = isKickNewUserWithSameName;
        }

        // 如果踢老用户
        if (!isKickNewUser)
        {
            // 【8】 本级服务器用户检查
            StringWrap sw = new StringWrap();
            // The local session manager is checked first, and the distributed check runs only when
            // the user is not connected here; sw receives the old session's device id.
            IoSession sessionBefore = sessionManager.getSessionByUserName(userName, sw);
            if (sessionBefore != null)
            {
                String oldDeviceId = sw.getStr();
                // 如果老的用户已经在本级服务器中，就以主动的形式踢出去
                QuitMessage qm = new QuitMessage();
                // The same device id means the same device reconnecting, so the old session gets a
                // mute kick; otherwise it gets a normal kickout.
                if (isEques(deviceId, oldDeviceId))
                {
                    qm.setReason(WPCFPConstants.TOK_QUIT_STATUS_KICKOUT_MUTE); // 2代表静默踢，1代表用户端主动踢
                    logger.warn("同名老用户：" + "[" + userName + "]，IP：[" + sessionBefore.getRemoteAddress() + "]，已经登录，被静默踢出！");
                }
                else
                {
                    qm.setReason(WPCFPConstants.TOK_QUIT_STATUS_KICKOUT); // 1代表用户端主动踢
                    logger.warn("同名老用户：" + "[" + userName + "]，IP：[" + sessionBefore.getRemoteAddress() + "]，已经登录，被踢出！");
                }

                qm.setSequence(UUIDGenerator.generateBytes());
                // 先标记再发送：客户端的QuitRespMessage可能在write返回前就让会话关闭
                sessionBefore.setAttribute(SESSION_CLOSING, true);
                sessionBefore.write(qm);
            }
            else if (dispatcher.isDistributedEnabled())
            {
                // 【9】如果启动了分布式，跨服务器检查
                StringWrap dw = new StringWrap();
                boolean isUserOnline = dispatcher.isUserOnline(userName, dw);
                String oldDeviceId = dw.getStr();

                if (isUserOnline)
                {
                    // 如果分布式检查，用户在别台服务器已经登录，需要通知那台服务器关闭链接，并且本次login验证通过
                    // 1L 剔除别台服务器的用户
                    CommonMessage cm = new CommonMessage();
                    // Built as a TOK_QUIT common message; the ForwardMessage branch on the
                    // receiving server reads the body's first byte back as the quit reason.
                    cm.setCommand(WPCFPConstants.TOK_QUIT); // 2："剔除用户指令"
                    cm.setToUserName(userName);
                    if (isEques(deviceId, oldDeviceId))
                    {
                        // 静默踢
                        cm.setBody(new byte[] { WPCFPConstants.TOK_QUIT_STATUS_KICKOUT_MUTE });
                    }
                    else
                    {
                        // 直接踢
                        cm.setBody(new byte[] { WPCFPConstants.TOK_QUIT_STATUS_KICKOUT });
                    }
                    
                    cm.setSequence(UUIDGenerator.generateBytes());
                    // The fixed version matches the default that sessionOpened stores.
                    cm.setWpcfVersion(20);
                    dispatcher.sendForwardMessage(cm, null);

                    logger.warn("分布式环境下，同名老用户：" + "[" + userName + "]，已经登录，跨服务器通知将被踢出！");

                }
            }

            // 【10】登录成功
            apm.setStatus(WPCFPConstants.TOK_LOGIN_RESP_STATUS_SUCCEED);
            // From here the session counts as logged in for CommonMessage handling and for the
            // isFromServer check.
            session.setAttribute(WPCFPConstants.SESSION_KEY_USER_NAME, commUser);

            sessionManager.modifySession(session, commUser, deviceId);

            // 上传wpcf用户信息
            dispatcher.uploadWpcfUser(userName, deviceId);
        }
        else
        {
            // 如果踢新用户
            StringWrap dw = new StringWrap();
            // Only the dispatcher's online check decides whether the new user is refused in this
            // branch.
            boolean isUserAlreadyLogin = dispatcher.isUserOnline(userName, dw);
            String oldDeviceId = dw.getStr();

            if (isUserAlreadyLogin)
            {
                // 静默踢新用户，修订拒绝登录状态码
                if (isEques(deviceId, oldDeviceId))
                {
                    apm.setStatus(WPCFPConstants.TOK_LOGIN_RESP_STATUS_FAIL_SAME_USER_LOGINED_MUTE);
                    logger.warn("同名新用户：" + "[" + userName + "]，IP：[" + session.getRemoteAddress() + "]，已经登录，被静默踢出！");

                    // The flag makes sessionClosed skip onUserSessionClosed when messageSent
                    // closes this session after the failure response; the two refusal branches
                    // differ only in status code and log text.
                    session.setAttribute(SESSION_CLOSING, true);
                    return;
                }
                else
                {
                    // 主动踢新用户
                    apm.setStatus(WPCFPConstants.TOK_LOGIN_RESP_STATUS_FAIL_SAME_USER_LOGINED);

                    logger.warn("同名新用户：" + "[" + userName + "]，IP：[" + session.getRemoteAddress() + "]，已经登录，被踢出！");

                    session.setAttribute(SESSION_CLOSING, true);
                    return;
                }
            }
            else
            {
                // 登录成功
                apm.setStatus(WPCFPConstants.TOK_LOGIN_RESP_STATUS_SUCCEED);
                session.setAttribute(WPCFPConstants.SESSION_KEY_USER_NAME, commUser);

                sessionManager.modifySession(session, commUser, deviceId);

                // 上传wpcf用户信息
                dispatcher.uploadWpcfUser(userName, deviceId);
            }
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status)
    {
        logger.info("[" + serverName + "]Disconnecting the idle.");
        // Closing here fires sessionClosed, so an idle logged-in user goes through the normal
        // cleanup.
        session.close(true);
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
    {
        // Only the exception message is logged, without a stack trace, and the session is always
        // closed.
        logger.error(cause.getMessage());
        session.close(true);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception
    {
        // Outcomes: no SESSION_CLOSING flag calls the callback; SESSION_CLOSING alone (old user
        // kicked locally or new user refused) skips it; both flags (kicked by another server) call
        // it.
        session.removeAttribute(WPCFPConstants.SESSION_KEY_PROTOCOL_VERSION);
        CommUser u = (CommUser) session.removeAttribute(WPCFPConstants.SESSION_KEY_USER_NAME);
        Boolean sessionClosing = (Boolean) session.removeAttribute(SESSION_CLOSING);
        if (null == sessionClosing)
        {
            sessionClosing = false;
        }

        String uuid = (String) session.removeAttribute(WPCFPConstants.SESSION_KEY_SESSION_NAME);
        // The manager is told whether this close was a kick, using the flag read above.
        sessionManager.removeSession(session, uuid, sessionClosing);

        // sessionClosing为true，handler.onUserSessionClosed只有在被分布式跨服务器踢下线的时候才置为true，其他被踢都不回调关闭onUserSessionClosed
        // sessionClosing为false，任何其他关闭方式，都执行handler.onUserSessionClosed
        if (sessionClosing)
        {
            Boolean isDistQuit = (Boolean) session.removeAttribute(IS_DISTRIBUTED_QUIT);
            if (null == isDistQuit)
            {
                isDistQuit = false;
            }
            if (isDistQuit)
            {
                // 只有是分布式跨服务器踢的用户才回调关闭onUserSessionClosed
                final String username = u == null ? "" : u.getName();
                // The callback runs on a new thread, so handler code does not block this I/O
                // thread; the user name is "" when the session never logged in.
                new Thread() {
                    public void run()
                    {
                        handler.onUserSessionClosed(username);
                    }
                }.start();
            }
            else
            {
                logger.warn("sessionClosed is not trigged handler.onUserSessionClosed()");
            }
        }
        else
        {
            final String username = u == null ? "" : u.getName();
            new Thread() {
                public void run()
                {
                    handler.onUserSessionClosed(username);
                }
            }.start();
        }

        if (u != null)
        {
            logger.info("user[{}]'s session is closed", u.getName());
            // The CommUser is released only after removeSession and the callback setup, since both
            // still use the session's user.
            u.dispose();
            u = null;
        }
        super.sessionClosed(session);
    }

    /**
     * 判断两个设备号是否相等，第一个设备号为空时视为不相等
     */
    private boolean isEques(String first, String second)
    {
        // A null first id is always unequal, so a login without a device id never causes a mute
        // kick, even when the old id is also null.
        if (null == first)
        {
            return false;
        }

        return first.equals(second);
    }

    private boolean validateTimestamp(String userName, String timestamp)
    {
        // A new formatter per call is needed because SimpleDateFormat is not thread-safe and
        // logins can be handled on several I/O threads at once; the format is fourteen digits from
        // year to second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        try
        {
            Date timestampDate = dateFormat.parse(timestamp);
            // 允许8个小时的误差时间差
            int length = DateUtils.compareHourAndMinute(timestampDate, new Date());
            // Math.abs accepts a timestamp that lies before or after the server clock by up to
            // TIMESTAMP_TIMEOUT.
            if (Math.abs(length) > WPCFPConstants.TIMESTAMP_TIMEOUT)
            {
                return false;
            }
            return true;
        }
        catch (ParseException e)
        {
            // An unparseable timestamp is logged and falls through to false, rejecting the login.
            logger.error("validateTimestamp error:", e);
        }
        return false;
    }

    // 存在同名用户时是否踢新用户
    private boolean isKickNewUserWithSameName = true;

    // 执行业务代码处理线程
    class CommonProcessTask implements Runnable
    {

        /**
         * The session whose read produced the message, which is the sender's session even when the
         * target user is someone else.
         */
        private final IoSession session;
        private final CommonMessage rm;
        /**
         * The sender, which for a user request forwarded by a peer is a name-only CommUser.
         */
        private final CommUser commUser;

        public CommonProcessTask(IoSession session, CommUser commUser, CommonMessage rm) {
            this.session = session;
            this.rm = rm;
            this.commUser = commUser;
        }

        @Override
        public void run()
        {
            try
            {
                // Negative commands are responses and go to messageResponsed; zero and above are
                // requests and go to receivedMessage, which also gets the session. Both receive
                // the sequence as a hex string identifier.
                if (rm.getCommand() < 0)
                {
                    handler.messageResponsed(commUser.getName(), Tools.toHexString(rm.getSequence()), rm.getCommand(), rm.getBody(), rm.getAppVersion());
                }
                else
                {
                    // get the common message
                    handler.receivedMessage(session, commUser.getName(), Tools.toHexString(rm.getSequence()), rm.getCommand(), rm.getBody(), rm.getAppVersion());
                }

            }
            catch (Throwable e)
            {
                // Catching Throwable here gets handler failures logged; otherwise submit would
                // keep them in a Future that nothing reads.
                logger.error(e.getMessage(), e);
            }
        }
    }

    public static void main(String[] args)
    {
        List<Integer> list = new ArrayList<Integer>();
        list.add(1);
        list.add(2);
        list.add(6);
        list.add(3);
        list.add(0);

        Collections.sort(list, new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2)
            {
                return o1 - o2;
            }
        });

        System.out.println(list);
    }

}
