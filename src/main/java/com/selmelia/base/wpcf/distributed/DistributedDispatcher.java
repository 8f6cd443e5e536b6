/*
 * Coordinates a cluster of these message servers through Redis. Each server records its address,
 * its users and its user count in shared hashes, and shows it is alive through a per-server set
 * that holds a placeholder member and has a short TTL. initRedis must succeed first, because it
 * creates the pool and sets distributedEnabled; most public methods return a fallback value while
 * that flag is false. Background threads renew the TTL, elect a master, open DistributedClient
 * connections to peer servers, close replaced clients, retry queued messages and rebuild the
 * snapshot used to pick the least loaded server. Messages for a user go to the client registered
 * under that user's server name, or wait in a queue while that client connects.
 */
package com.selmelia.base.wpcf.distributed;

import com.selmelia.base.wpcf.WpcfException;
import com.selmelia.base.wpcf.config.WPCFPConfig;
import com.selmelia.base.wpcf.core.WPCFPConstants;
import com.selmelia.base.wpcf.entity.CommServer;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.entity.StringWrap;
import com.selmelia.base.wpcf.message.AbstractMessage;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.session.ServerSessionManager;
import com.selmelia.base.wpcf.util.StringUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * 通过Redis做几件事： 1、用户分布式存储 2、消息分布信息，便于消息转发 3、为新加入的服务寻找真实用户最少的服务，便于客户端连接
 *
 */
public class DistributedDispatcher {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set once in the constructor: true when a Redis address is configured. initRedis returns
     * false at once when it is false.
     */
    private final boolean redisConfigured;

    /**
     * Only initRedis sets this to true, and only after its write-then-read test succeeds. From
     * then on the pool exists, so methods that check this flag first can use pool.
     */
    private volatile boolean distributedEnabled = false;
    private static String redisServer;
    private String redisPassword;
    /**
     * Chosen by getIP, either a private address or the configured override. It is part of
     * wpcfServerName, so it identifies this server in every Redis key and hash field.
     */
    private volatile String localIP;
    /**
     * The address advertised to others. It is the value in the server hash and becomes the key in
     * serverSnapshot.
     */
    private volatile String foreignIP;
    private JedisPool pool;
    private final int wpcfServerPort;
    /**
     * Also the prefix of this server's snapshot set key, so all per-server Redis data hangs off
     * this one string.
     */
    private final String wpcfServerName;// $$$server-ip:port
    /**
     * TTL of the snapshot set. HelpThread renews it about every 5 seconds, so a server that stops
     * renewing reads as down once the TTL lapses.
     */
    private final int serverUserShapshotExpiredSeconds;

    /**
     * Counts consecutive setMasterServer passes that find the server hash empty.
     */
    private volatile int clearRedisServerAllDataNumber;

    /** 保存所有WpcfServer信息 */
    private static final String WPCF_SERVER_MAP = "wpcfServers";

    /** 保存所有在线用户在redis中上用户名及其所在服务器名称 */
    private static final String WPCF_USERNAME_MAP = "wpcfUsers";
    /** 保存所有wpcf服务器版上的用户数量 */
    private static final String WPCF_USERCOUNT_MAP = "wpcfUserCount";
    /**
     * Appended to a server name to form the Redis set of that server's users. The placeholder
     * member in this set is the liveness marker read by isRealServerOnline.
     */
    private static final String SERVER_USER_SNAPSHOT_SUFFIX = "-usersSet";

    /** 为了防止wpcf误删数据，留个占位用户在SET中 */
    private static final String WPCF_SERVER_PLACEHOLDER = "placeholder";

    /**
     * Plain string key holding the current master's server name. setMasterServer writes it and
     * isMasterServer reads it.
     */
    private static final String MASTER_SERVER = "masterServer";

    private final ServerSessionManager sessionManager;
    /**
     * At most one connection per peer server, keyed by server name. Replaced or removed entries
     * move to removedClients.
     */
    private final ConcurrentHashMap<String, DistributedClient> clientMap = new ConcurrentHashMap<String, DistributedClient>();
    /**
     * Guarded by synchronizing on the list itself. HelpThread closes its clients and empties it.
     */
    private final List<DistributedClient> removedClients = new LinkedList<DistributedClient>();
    /**
     * Messages whose client was still connecting when they were sent. SendOffLineMessageThread
     * retries them.
     */
    private final ConcurrentLinkedQueue<AbstractMessageWrap> notSentForwardMessages = new ConcurrentLinkedQueue<AbstractMessageWrap>();
    private final DistConcurrentHashMapFactory distMapFactory;

    /**
     * Stays false until firstInitClients has run once. Until then senders block on
     * INIT_CLIENTS_LOCK, so peers already listed in Redis have clients before the first lookup.
     */
    private volatile boolean initClientsFinished = false;
    private final Object INIT_CLIENTS_LOCK = new Object();

    public boolean isDistributedEnabled() {
        return distributedEnabled;
    }

    public DistConcurrentHashMapFactory getDistMapFactory() {
        return distMapFactory;
    }

    public DistributedDispatcher(int serverPort, ServerSessionManager sessionManager) {
        this.wpcfServerPort = serverPort;
        this.sessionManager = sessionManager;
        this.getIP();// 实例化 localIP,foreignIP

        this.wpcfServerName = "$$$server-" + this.localIP + ":" + this.wpcfServerPort;
        WPCFPConfig config = WPCFPConfig.getInstance();
        redisServer = config.getRedisServer();
        redisPassword = config.getRedisPassword();
        if (null != redisServer && redisServer != "") {
            redisConfigured = true;
        }
        else {
            redisConfigured = false;
        }
        // A value of zero or below falls back to 21 seconds, which spans about four 5-second
        // HelpThread renewals.
        int expiredSeconds = config.getServerUserShapshotExpiredSeconds();
        if (expiredSeconds > 0) {
            this.serverUserShapshotExpiredSeconds = expiredSeconds;
        }
        else {
            this.serverUserShapshotExpiredSeconds = 21;
        }

        distMapFactory = new DistConcurrentHashMapFactory(this);
    }

    public void destroy() {
        // Releases the pool's connections. Does nothing if initRedis never built a pool.
        if (null != pool) {
            pool.destroy();
        }
    }

    /**
     * 初始化redis连接，如果连接失败返回false;如果连接成功，则构建连接池 参数:boolean 说明:
     */
    public boolean initRedis(boolean isAllFunctionEnabled) {

        if (!redisConfigured) {
            return false;
        }

        if (null == this.localIP || "".equals(this.localIP)) {
            logger.warn("localIP is null , can't init redis!");
            return false;
        }

        // Expects "host:port"; any other shape leaves distributedEnabled false. The port is parsed
        // outside the try, so a non-numeric port throws NumberFormatException to the caller.
        String[] addr = redisServer.split(":");
        if (2 == addr.length) {
            // A single direct connection, outside any pool, tests the password and a set-then-get
            // round trip. Any exception is logged and leaves value null, so the method falls
            // through and returns false.
            Jedis redis1 = new Jedis(addr[0], Integer.parseInt(addr[1]));
            String value = null;
            try {
                if (!StringUtils.isEmpty(this.redisPassword)) {
                    redis1.auth(redisPassword);
                }
                String key = "zzzz";
                redis1.set(key, "test");
                value = redis1.get(key);
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            finally {
                redis1.disconnect();
            }
            if ("test".equals(value)) {
                logger.info("Redis server [{}] has connected!", redisServer);

                GenericObjectPool.Config poolConfig = new GenericObjectPool.Config();
                WPCFPConfig config = WPCFPConfig.getInstance();
                int maxActive = config.getRedisMaxActive();
                int maxIdle = config.getRedisMaxIdle();
                int minIdle = config.getRedisMinIdle();
                int maxWait = config.getRedisMaxWait();

                // A zero in the config counts as unset and gets a default: 50 active, 15 idle, 5
                // minimum idle, 30000 ms wait.
                poolConfig.maxActive = maxActive == 0 ? 50 : maxActive;
                poolConfig.maxIdle = maxIdle == 0 ? 15 : maxIdle;
                poolConfig.minIdle = minIdle == 0 ? 5 : minIdle;
                poolConfig.maxWait = maxWait == 0 ? 30000 : maxWait;
                if (!StringUtils.isEmpty(this.redisPassword)) {
                    // 100000 is the socket timeout in milliseconds and 0 is the database index.
                    this.pool = new JedisPool(poolConfig, addr[0], Integer.parseInt(addr[1]), 100000, this.redisPassword,
                            0);
                }
                else {
                    this.pool = new JedisPool(poolConfig, addr[0], Integer.parseInt(addr[1]), 100000);
                }
                this.distributedEnabled = true;
            }
        }

        // The helper threads start only when the connection succeeded.
        if (isAllFunctionEnabled && this.distributedEnabled) {
            new HelpThread().start();
            new SendOffLineMessageThread().start();
        }

        return this.distributedEnabled;
    }

    public void startEntryServer() {
        // Refreshes serverSnapshot every 2 seconds for findRealServerAddr. The loop uses the pool,
        // so call this after a successful initRedis.
        new RefreshServerSnapshotThread().start();
    }

    /**
     * 此函数必须在initRedis启动后执行
     */
    public void uploadWpcfServerAddr() {

        if (!distributedEnabled) {
            return;
        }

        // The hash field is the local-IP name, which peers use as their clientMap key; the value
        // carries foreignIP. initClients connects to the address in the field, while
        // refreshServerSnapshot hands out the address in the value.
        String field = wpcfServerName;// 键值：wpcf服务器名称
        String value = "$$$server-" + foreignIP + ":" + this.wpcfServerPort;// wpcf服务器地址及端口

        Jedis redis1 = pool.getResource();
        String snapshotServerName = this.wpcfServerName + SERVER_USER_SNAPSHOT_SUFFIX;
        try {

            redis1.hset(WPCF_SERVER_MAP, field, value);
            // Adding the placeholder creates the set if needed. Together with the TTL, this marks
            // the server alive for isRealServerOnline until the TTL lapses.
            redis1.sadd(snapshotServerName, WPCF_SERVER_PLACEHOLDER);// 添加占位者
            redis1.expire(snapshotServerName, this.serverUserShapshotExpiredSeconds);

        }
        catch (Exception e) {
            // A failed connection goes back to the pool as broken. The variable is then nulled so
            // the finally block does not return it a second time. Every Redis method in this class
            // follows this pattern.
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return;
        }
        finally {
            returnResource(redis1);
        }

    }

    /**
     * 保存当前wpcf服务器上的在线用户数量 参数:int 说明:
     */
    public void uploadUserSessionSize(int count) {
        if (!distributedEnabled) {
            return;
        }

        // Stored under this server's name. refreshServerSnapshot and getDistUserCount read the
        // count only for servers whose snapshot set is alive.
        String field = wpcfServerName;// 键值：wpcf服务器名称
        String value = String.valueOf(count);// wpcf服务器上的用户数量

        Jedis redis1 = pool.getResource();
        try {
            redis1.hset(WPCF_USERCOUNT_MAP, field, value);
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return;
        }
        finally {
            returnResource(redis1);
        }
    }

    /**
     * 上传用户到redis服务器. 前提：已经成功上传WpcfServerAddr 参数:String 说明:
     */
    public void uploadWpcfUser(String username, String deviceId) {

        if (!distributedEnabled) {
            return;
        }
        // Names with the server-client prefix are peer servers logging in, not users, so they are
        // kept out of the user hash and the user set.
        if (username.startsWith(WPCFPConstants.SERVER_CLIENT_NAME_PREFIX)) {
            return;
        }

        String field = username;// 键值：用户名
        String value;

        // The stored value is either the server name alone or "name|deviceId". isUserOnline and
        // sendForwardMessage split it back on "|".
        if (null == deviceId) {
            value = wpcfServerName;// 所在服务器名
        }
        else {
            value = wpcfServerName + "|" + deviceId;// 所在服务器名
        }

        String snapshotServerName = this.wpcfServerName + SERVER_USER_SNAPSHOT_SUFFIX;
        Jedis redis1 = pool.getResource();

        try {
            redis1.hset(WPCF_USERNAME_MAP, field, value);
            // The user also joins this server's set, so when that set expires the user drops out
            // and reads as offline.
            redis1.sadd(snapshotServerName, username);// 服务器下属用户
            redis1.expire(snapshotServerName, this.serverUserShapshotExpiredSeconds);
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return;
        }
        finally {
            returnResource(redis1);
        }
    }

    /**
     * 删除wpcf用户 参数:String 说明:
     */
    public void DelRemoteWpcfUser(String username) {

        if (!distributedEnabled) {
            return;
        }
        if (username.startsWith(WPCFPConstants.SERVER_CLIENT_NAME_PREFIX)) {
            return;
        }

        String field = username;// 键值：用户名
        String snapshotServerName = this.wpcfServerName + SERVER_USER_SNAPSHOT_SUFFIX;// 所在服务器名

        Jedis redis1 = pool.getResource();

        try {
            // The hash entry and the set member are removed by two separate commands.
            redis1.hdel(WPCF_USERNAME_MAP, field);// 删除用户
            redis1.srem(snapshotServerName, field);// 服务器下属用户
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return;
        }
        finally {
            returnResource(redis1);
        }

    }

    /**
     * 检测用户是否在线,如果不存在此函数立即返回FALSE 存在的话则判断用户是否在所在服务器的用户快照集合内 参数:String
     * 说明:
     */
    public boolean isUserOnline(String username, StringWrap deviceIdWrap) {
        if (!distributedEnabled) {
            // Without Redis, the answer comes from the local session manager only.
            return sessionManager.isUserOnline(username, deviceIdWrap);
        }

        boolean isOnline = false;

        Jedis redis1 = pool.getResource();
        try {
            String wpcfServerName = redis1.hget(WPCF_USERNAME_MAP, username);
            if (null != wpcfServerName) {
                String[] stringArray = wpcfServerName.split("\\|");
                if (stringArray.length >= 2) {
                    if (null != deviceIdWrap) {
                        deviceIdWrap.setStr(stringArray[1]);
                    }
                    wpcfServerName = stringArray[0];
                }
                else {
                    if (null != deviceIdWrap) {
                        deviceIdWrap.setStr(null);
                    }
                }

                // 通过集合快照判断用户所在服务器是否存活
                String snapshotServerName = wpcfServerName + SERVER_USER_SNAPSHOT_SUFFIX;
                // If that server's set has expired, sismember on the missing key returns false.
                // Users of a down server therefore read as offline even though their hash entry
                // remains.
                isOnline = redis1.sismember(snapshotServerName, username);
            }
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            // On a Redis error the result is false, though deviceIdWrap may already hold a device
            // id.
            return isOnline;
        }
        finally {
            returnResource(redis1);
        }

        return isOnline;
    }

    /**
     * 检测当前服务器是否是master server.wpcf集群中只能有一台mater server.
     */
    public boolean isMasterServer() {

        if (!distributedEnabled) {
            // Without Redis this server acts alone, so it counts as master.
            return true;
        }

        boolean isMasterServer = false;
        Jedis redis1 = pool.getResource();
        try {
            String masterServerName = redis1.get(MASTER_SERVER);
            // An absent key and a Redis error both give false.
            if (null != masterServerName && masterServerName.equals(wpcfServerName)) {
                isMasterServer = true;
            }
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return isMasterServer;
        }
        finally {
            returnResource(redis1);
        }

        return isMasterServer;
    }

    /**
     * 说明:如果目标用户不在本服务器上，则发送转发消息 参数:CommonMessage 返回: true代表已经发出或排队转发消息；false代表用户不在集群中、不在线或就在本服务器
     * **/
    public boolean sendForwardMessage(CommonMessage message, String fromUserName) {
        if (!distributedEnabled) {
            return false;
        }

        String toUserName = message.getToUserName();
        if (null == toUserName) {
            return false;
        }

        // Blocks until firstInitClients has run, so clientMap holds the peers that were known at
        // startup.
        waitForFirstInitClientsFinished();

        boolean result = false;
        Jedis redis1 = pool.getResource();
        String remoteServerName = null;
        boolean isOnline = false;
        try {
            remoteServerName = redis1.hget(WPCF_USERNAME_MAP, toUserName);// 看下消息被转发到哪台服务器

            if (null != remoteServerName) {
                String[] stringArray = remoteServerName.split("\\|");
                if (stringArray.length >= 2) {
                    remoteServerName = stringArray[0];
                }

                // 通过集合快照快速判断用户所在服务器是否存活
                String snapshotServerName = remoteServerName + SERVER_USER_SNAPSHOT_SUFFIX;
                isOnline = redis1.sismember(snapshotServerName, toUserName);
            }
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
        }
        finally {
            returnResource(redis1);
        }

        // A message is forwarded only while the target's server set still lists the user. A Redis
        // error leaves isOnline false, so the method returns false.
        if (null != remoteServerName && isOnline) {
            // When the user is on this server, result stays false so the caller delivers the
            // message locally.
            if (!wpcfServerName.equals(remoteServerName)) {// 目标用户在本服务器上则不转发
                DistributedClient client = clientMap.get(remoteServerName);
                if (null != client) {
                    // While the client is connecting, the message is queued with that client.
                    // SendOffLineMessageThread sends it after the connection completes, or drops
                    // it after repeated retries.
                    if (client.isConnecting()) {
                        AbstractMessageWrap am = new AbstractMessageWrap();
                        am.fromUserName = fromUserName;
                        am.client = client;
                        am.message = message;
                        notSentForwardMessages.offer(am);
                    }
                    else {
                        client.sendForwardMessage(fromUserName, message);
                    }

                }
                else {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Common message has not sent,uuid:{}", message.getSequence());
                    }
                }
                // The result is true even when no client exists for that server; in that case the
                // message is only logged.
                result = true;
            }

            return result;
        }
        else {
            return false;
        }

    }

    /**
     * 参数:AbstractMessage 返回: true代表已经发出或排队消息；
     * false代表没有发出消息(未启用分布式，toServerName为空或是本地服务器)
     * **/
    public boolean sendMessageToServer(AbstractMessage message, String toServerName) {

        if (!distributedEnabled) {
            return false;
        }

        if (null == toServerName) {
            return false;
        }

        waitForFirstInitClientsFinished();

        boolean result = false;

        // Unlike sendForwardMessage, there is no Redis lookup here: the caller names the target
        // server, and its liveness is not checked.
        if (!wpcfServerName.equals(toServerName)) {// 目标是本机则不发送
            DistributedClient client = clientMap.get(toServerName);
            if (null != client) {
                if (client.isConnecting()) {
                    AbstractMessageWrap am = new AbstractMessageWrap();
                    // processMessage chooses between sendForwardMessage and sendMessage by the
                    // message's type, not by this field.
                    am.fromUserName = null;
                    am.client = client;
                    am.message = message;
                    notSentForwardMessages.offer(am);
                }
                else {
                    client.sendMessage(message);
                }

            }
            else {
                if (logger.isWarnEnabled()) {
                    logger.warn("Abstract message has not sent,uuid:{}", message.getSequence());
                }
            }
            result = true;
        }

        return result;
    }

    public void addClient(String serverName, DistributedClient client) {

        DistributedClient existsClient = clientMap.putIfAbsent(serverName, client);
        if (null != existsClient) { // 旧client交给HelpThread延后关闭
            synchronized (removedClients) {
                removedClients.add(existsClient);
            }
            // This put replaces the entry that putIfAbsent found, so the new client takes over the
            // name.
            clientMap.put(serverName, client);
        }
    }

    /**
     * 关闭无效的client
     * @param serverName
     */
    public void removeClient(String serverName) {
        DistributedClient client = clientMap.remove(serverName);
        synchronized (removedClients) {
            removedClients.add(client);
        }
    }

    public DistributedClient getClient(String serverName) {
        return clientMap.get(serverName);
    }

    public void waitForFirstInitClientsFinished() {
        // Reading the volatile flag first avoids taking the lock once initialization is done.
        if (this.initClientsFinished) {
            return;
        }

        synchronized (INIT_CLIENTS_LOCK) {
            try {
                // Checked again under the lock, so a notifyAll between the check above and here is
                // not missed.
                while (!this.initClientsFinished) {
                    INIT_CLIENTS_LOCK.wait();
                }
            }
            catch (InterruptedException e) {
                // After an interrupt, waiting ends with only a log entry, so the caller goes on
                // even if clients are not yet created.
                logger.warn(e.getMessage(), e);
            }
        }
    }

    public void firstInitClients() {

        // The finally block sets the flag even if initClients throws, so waiters are released
        // either way. notifyAll under the lock wakes threads already waiting; later callers see
        // the volatile flag.
        try {
            this.initClients();
        }
        finally {
            this.initClientsFinished = true;
        }

        synchronized (INIT_CLIENTS_LOCK) {
            this.INIT_CLIENTS_LOCK.notifyAll();
        }
    }

    /**
     * 说明:
     * 初始化消息服务器连接：服务器可能是以前存在的而这里没有，也有可能已经有了但是改IP了，还有可能原来的服务器已经down机了 参数:void 说明:
     */
    public void initClients() {

        if (!distributedEnabled) {
            return;
        }

        Jedis redis1 = pool.getResource();
        // 获得所有服务器
        Map<String, String> servers = null;
        try {
            servers = redis1.hgetAll(WPCF_SERVER_MAP);
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
        }
        finally {
            returnResource(redis1);
        }

        // Nothing to connect when Redis fails or no server is registered.
        if (null == servers || servers.size() <= 0) {
            return;
        }

        for (String key : servers.keySet()) {
            if (wpcfServerName.equals(key)) {
                // 跳过自己
                continue;
            }

            // A client already registered under this name is kept. A server whose IP changes
            // appears under a new name, so it gets a new client.
            DistributedClient existingClient = this.clientMap.get(key);
            if (null != existingClient) {
                if (existingClient.getServerName().equals(key)) {// 因为服务器名称involve服务器IP，当服务器IP变了，此名称也变了
                    continue;
                }
            }

            String[] addr = key.substring("$$$server-".length()).split(":");
            if (addr.length == 2) {
                if ("null".equals(addr[0]) || "".equals(addr[0])) {// 如果是空IP
                    continue;
                }
            }
            else {
                continue;
            }

            Jedis jedis = pool.getResource();
            try {
                // 如果服务器down机则删除服务器
                if (!isRealServerOnline(key, jedis)) {
                    jedis.hdel(WPCF_SERVER_MAP, key);
                    jedis.hdel(WPCF_USERCOUNT_MAP, key);
                    continue;
                }
            }
            catch (Exception e) {
                // 检测失败时仍尝试建立连接
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            finally {
                returnResource(jedis);
            }

            // 设置用户表示,只能有一个用户名，为了认证服务器使用.这里创建一个用户
            CommUser cu = new CommUser();
            CommServer cs = new CommServer();
            cu.setName(this.wpcfServerName);
            cu.setPassword(WPCFPConfig.getInstance().getServerPassword(this.wpcfServerName));
            cs.setName(key);
            cs.setAddress(addr[0]);
            cs.setPort(Integer.parseInt(addr[1]));
            // If connecting fails, createClient removes the entry, so the next HelpThread pass
            // tries this server again.
            this.createClient(cu, cs);
        }
    }

    /**
     * 创建分布式消息客户端 参数:CommUser, CommServer 说明:
     */
    public boolean createClient(CommUser commUser, CommServer commServer) {
        if (null == commServer.getName()) {// 如果内容没有给齐,exit
            return false;
        }

        // An existing client under the name makes this return true without reconnecting, even if
        // that client is still connecting.
        DistributedClient client = this.clientMap.get(commServer.getName());
        if (null != client) {
            return true;
        }
        client = new DistributedClient(commServer, commUser, this);
        // The client is registered before connecting. A failed connect removes it again, so a
        // later HelpThread pass tries that name once more.
        this.addClient(commServer.getName(), client);
        boolean status = false;
        try {
            client.connect();
            status = true;
        }
        catch (WpcfException e) {
            logger.error(e.getMessage(), e);
            this.removeClient(commServer.getName());
        }

        logger.info("commServer[" + commServer.getName() + "] created,status:" + status);
        return status;
    }

    private void getIP() {
        Enumeration<NetworkInterface> allNetInterfaces = null;
        try {
            allNetInterfaces = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException e) {
            logger.error(e.getMessage(), e);
        }

        InetAddress ip = null;

        List<String> ipList = new ArrayList<String>();
        while (null != allNetInterfaces && allNetInterfaces.hasMoreElements()) {
            NetworkInterface netInterface = allNetInterfaces.nextElement();
            Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                ip = addresses.nextElement();
                if (ip != null && ip instanceof Inet4Address) {
                    String ipString = ip.getHostAddress();
                    if (!ipString.equals("127.0.0.1")) {
                        ipList.add(ipString);
                    }
                }
            }
        }

        String[] ipTable = { "192.168", "10." };
        for (String ipt : ipTable) {
            for (String ipString : ipList) {

                if (ipString.startsWith(ipt)) {
                    if (null == localIP) {
                        localIP = ipString;
                    }
                    else {// 多张网卡时取较小的IP
                        if (ipString.compareTo(localIP) < 0) {
                            localIP = ipString;
                        }
                    }
                }
            }
            if (null != localIP) {
                break;
            }
        }

        // With no address matching either prefix, the first collected IPv4 address is used.
        if (null == localIP && !ipList.isEmpty()) {
            localIP = ipList.get(0);
        }

        // ipList holds IPv4 addresses only.
        for (String ipString : ipList) {
            // foreignIP is the first collected address outside both prefixes, following the order
            // of the interface enumeration.
            if (!ipString.startsWith("192.168") && !ipString.startsWith("10.")) {
                foreignIP = ipString;
                break;
            }
        }

        if (null == foreignIP) {
            foreignIP = localIP;
        }

        // Configured values replace the detected ones. Because the constructor builds the name
        // after getIP returns, a configured localIP also changes wpcfServerName.
        if (null != WPCFPConfig.getInstance().getLocalIP()) {
            localIP = WPCFPConfig.getInstance().getLocalIP();
        }
        if (null != WPCFPConfig.getInstance().getForeignIP()) {
            foreignIP = WPCFPConfig.getInstance().getForeignIP();
        }
        
        logger.info("localIP[{}],foreignIP[{}]", localIP, foreignIP);
    }

    /**
     * 找到合适的服务器地址返回 参数:void 返回：IP说明:
     */
    public synchronized String findRealServerAddr() {

        String addr = null;

        // This start value also acts as a cap: a server reporting 100000 or more users is never
        // picked. An empty snapshot returns null.
        int minUserCount = 100000;// max user count

        for (String key : this.serverSnapshot.keySet()) {
            int count = this.serverSnapshot.get(key);
            // The comparison is strict, so ties go to the first key in HashMap iteration order.
            if (count < minUserCount) {
                minUserCount = count;
                addr = key;
            }
        }
        if (null == addr) {
            return null;
        }

        // Counting the handout spreads clients between refreshes. With {A:3, B:5}, two calls both
        // return A (recording 4, then 5) before B can tie it. The returned value is
        // "foreignIP:port" without the prefix.
        this.serverSnapshot.put(addr, minUserCount + 1);// 为了公平起见
        return addr;
    }

    /**
     * Maps advertised "ip:port" to an estimated user count. It is a plain HashMap, so every read
     * and every swap happens under this object's monitor.
     */
    private volatile Map<String, Integer> serverSnapshot = new HashMap<String, Integer>();

    /** 创建服务器快照集合 */
    private void refreshServerSnapshot() {
        Map<String, Integer> snapshot = new HashMap<String, Integer>();

        Jedis redis1 = pool.getResource();
        String addr = null;
        try {
            // 获取所有服务器
            Map<String, String> servers = redis1.hgetAll(WPCF_SERVER_MAP);

            // Only servers whose set is alive and that have reported a count are included.
            for (String key : servers.keySet()) {
                // 服务器down机，忽略此服务器
                if (!isRealServerOnline(key, redis1)) {
                    continue;
                }

                // 服务器在线，获取当前保存的用户数
                String countString = redis1.hget(WPCF_USERCOUNT_MAP, key);
                if (null == countString) {
                    continue;
                }
                // A non-numeric count throws NumberFormatException into the catch, and the partly
                // built map is still swapped in.
                int count = Integer.parseInt(countString);

                addr = servers.get(key);// $$$server-10.1.6.3:8000
                if (null != addr) {
                    snapshot.put(addr.substring("$$$server-".length()), count);
                }
            }
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
        }
        finally {
            returnResource(redis1);
        }

        // Swapped under the same lock as findRealServerAddr, which reads and writes the map.
        synchronized (this) {
            Map<String, Integer> snapshotOld = this.serverSnapshot;
            this.serverSnapshot = snapshot;
            snapshotOld.clear();
            snapshotOld = null;
        }

    }

    /** 设置master服务器名称 */
    public void setMasterServer() {
        // 获取所有服务器
        Map<String, String> servers = null;
        String existedMasterServer = null;
        String masterServer = null;
        boolean setMasterServerOK = false;

        // Called from HelpThread on every pass. It does not check distributedEnabled and depends
        // on the pool existing.
        Jedis redis1 = pool.getResource();
        try {
            servers = redis1.hgetAll(WPCF_SERVER_MAP);
            if (servers.size() <= 0) {
                // 连续多次没有服务器时清空用户数据
                this.clearRedisServerAllDataNumber++;
                // After 101 consecutive empty passes, about 505 seconds at HelpThread's 5-second
                // sleep, both the user count hash and the user name hash are deleted.
                if (this.clearRedisServerAllDataNumber > 100) {
                    redis1.del(WPCF_USERCOUNT_MAP);
                    redis1.del(WPCF_USERNAME_MAP);

                    this.clearRedisServerAllDataNumber = 0;
                }
                return;
            }
            else {
                // Any non-empty read resets the counter, so only an unbroken run of empty passes
                // clears the data.
                this.clearRedisServerAllDataNumber = 0;
            }

            existedMasterServer = redis1.get(MASTER_SERVER);// 原master server 可能为null

            for (String key : servers.keySet()) {
                // 服务器down机，删除此服务器
                if (!isRealServerOnline(key, redis1)) {
                    // Dead servers are pruned here as well as in initClients, so their users stop
                    // being counted.
                    redis1.hdel(WPCF_SERVER_MAP, key);
                    redis1.hdel(WPCF_USERCOUNT_MAP, key);
                    continue;
                }
                // 已经有master server,只需要更新
                if (key.equals(existedMasterServer)) {
                    setMasterServerOK = true;
                }// 多台master server，就设置一台吧
                // If the current master is missing or dead, the last live key in iteration order
                // becomes the candidate.
                masterServer = key;
            }

            if (!setMasterServerOK && null != masterServer) {
                // A plain SET, so if several servers run this pass at the same moment, the last
                // write wins.
                redis1.set(MASTER_SERVER, masterServer);// 重新设置master server
                logger.info("setMasterServer [{}]", masterServer);
            }

        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return;
        }
        finally {
            returnResource(redis1);
        }
    }

    /**
     * 获取wpcf分布式集群上的用户数 参数:void 说明:
     */
    public int getDistUserCount() {
        // -1 means Redis is not configured or not connected. Otherwise the result sums only servers
        // whose snapshot is alive, and it is partial if Redis fails midway.
        if (!distributedEnabled) {
            return -1;
        }
        Jedis redis1 = pool.getResource();

        int userCount = 0;
        try {
            // 获取所有服务器
            Map<String, String> servers = redis1.hgetAll(WPCF_SERVER_MAP);

            for (String key : servers.keySet()) {
                // 服务器down机，忽略此服务器
                if (!isRealServerOnline(key, redis1)) {
                    continue;
                }
                // 服务器在线，获取当前保存的用户数
                String countString = redis1.hget(WPCF_USERCOUNT_MAP, key);
                if (null == countString) {
                    continue;
                }
                // A non-numeric count also lands in the catch and returns the partial sum.
                int count = Integer.parseInt(countString);
                userCount += count;
            }
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return userCount;
        }
        finally {
            returnResource(redis1);
        }
        return userCount;
    }

    /**
     * 如果WpcfServer down， 则通过恢复redis客户端数据延长服务器存活时间，解决 "不能获取到服务器集群情况"
     */
    public boolean rebuidServerUserSnapshotData(String[] users) {

        if (!distributedEnabled) {
            return false;
        }

        Jedis redis1 = pool.getResource();
        try {
            // A server whose own set is still alive needs no rebuild, and false is returned.
            if (isRealServerOnline(wpcfServerName, redis1)) {// 还活着就不用重建了
                return false;
            }

            if (null == users) {
                return false;
            }
            if (users.length <= 0) {
                return false;
            }

            // 重新创建服务器user set
            String snapshotServerName = this.wpcfServerName + SERVER_USER_SNAPSHOT_SUFFIX;
            // The placeholder goes back in first so the set marks this server alive again. The
            // varargs sadd then adds all users in one command.
            redis1.sadd(snapshotServerName, WPCF_SERVER_PLACEHOLDER);
            redis1.sadd(snapshotServerName, users);
            redis1.expire(snapshotServerName, this.serverUserShapshotExpiredSeconds);

            // 重新创建服务器
            String field = wpcfServerName;// 键值：wpcf服务器名称
            String value = "$$$server-" + this.foreignIP + ":" + this.wpcfServerPort;// wpcf服务器地址及端口
            // Re-registers this server in the hash, because other servers prune entries whose set
            // has lapsed.
            redis1.hset(WPCF_SERVER_MAP, field, value);
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return false;
        }
        finally {
            returnResource(redis1);
        }

        // True only when the set and the hash entry were actually rebuilt.
        return true;
    }

    public boolean tryRebuidServerUserSnapshotData() {

        if (!distributedEnabled) {
            return false;
        }

        Jedis redis1 = pool.getResource();
        boolean result = false;

        try {
            // True means this server's own set has lapsed and rebuidServerUserSnapshotData is
            // needed. When Redis is off or fails, the result is false.
            result = !isRealServerOnline(wpcfServerName, redis1);
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return result;
        }
        finally {
            returnResource(redis1);
        }

        return result;
    }

    /**
     * 归还连接；已作为坏连接归还(置为null)的不再归还
     */
    private void returnResource(Jedis redis1) {
        if (null != redis1) {
            pool.returnResource(redis1);
        }
    }

    /**
     * 简介:根据服务器用户集合快照判断服务器是否存活 参数:String 说明:
     */
    private boolean isRealServerOnline(String serverName, Jedis redis1) {

        // The placeholder is checked, not just whether the set exists. A set recreated by
        // uploadWpcfUser after expiry holds users but no placeholder, so the server still reads as
        // down until it is rebuilt.
        String snapshotServerName = serverName + SERVER_USER_SNAPSHOT_SUFFIX;
        return redis1.sismember(snapshotServerName, WPCF_SERVER_PLACEHOLDER);
    }

    /**
     * Each pass, about 5 seconds apart, renews this server's TTL, runs master election, retries
     * connections to peers without a client and, every other pass, closes replaced clients.
     */
    class HelpThread extends Thread {
        @Override
        public void run() {
            // Trace: flag is 0 on pass 1 and 1 on pass 2. Pass 3 sees 2, closes the clients and
            // resets flag to 0, and flag++ makes it 1. From then on clients are closed every
            // second pass, about every 10 seconds.
            int flag = 0; // 每十秒关掉删除的CommClient
            while (true) {

                try {
                    Thread.sleep(5000);

                    String snapshotServerName = wpcfServerName + SERVER_USER_SNAPSHOT_SUFFIX;

                    Jedis redis1 = pool.getResource();
                    try {
                        redis1.expire(snapshotServerName, serverUserShapshotExpiredSeconds);
                    }
                    catch (Exception e) {
                        pool.returnBrokenResource(redis1);
                        redis1 = null;
                    }
                    finally {
                        returnResource(redis1);
                    }

                    setMasterServer();

                    initClients();

                    if (flag >= 2) {
                        synchronized (removedClients) {
                            Iterator<DistributedClient> it = removedClients.iterator();
                            while (it.hasNext()) {
                                DistributedClient client = it.next();
                                client.close();

                                it.remove();
                            }
                            flag = 0;
                        }
                    }
                    flag++;
                }
                catch (Throwable e) {
                    // Catching Throwable keeps the loop alive. A failing pass skips flag++, which
                    // delays the next close by one pass.
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Rebuilds serverSnapshot every 2 seconds. A failure is logged and the loop continues.
     */
    class RefreshServerSnapshotThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    refreshServerSnapshot();

                    Thread.sleep(2000);
                }
                catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    class SendOffLineMessageThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    // The queue is gone through every 4 s.
                    Thread.sleep(4000);
                    processMessage();
                }
                catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        private void processMessage() {
            // Only the messages queued when the pass starts are taken, so a message put back waits
            // for the next pass.
            int count = notSentForwardMessages.size();
            AbstractMessageWrap am = notSentForwardMessages.poll();
            while (null != am) {
                DistributedClient client = am.client;

                String toUserName = null;
                if (am.message instanceof CommonMessage) {
                    toUserName = ((CommonMessage) am.message).getToUserName();
                }

                if (null == client) {// 没有可用的client，丢弃消息
                    logger.warn("client is null , discard message. fromUserName[{}],toUserName[{}]", am.fromUserName,
                            toUserName);
                    // The fields are cleared so a dropped wrapper no longer holds its client or
                    // message.
                    am.client = null;
                    am.message = null;
                    am.fromUserName = null;
                }
                else if (am.sendCount >= 5) {// 重试五次client仍在连接中，丢弃消息
                    logger.warn("resend times >=5 , discard message. fromUserName[{}],toUserName[{}]", am.fromUserName,
                            toUserName);
                    am.client = null;
                    am.message = null;
                    am.fromUserName = null;
                }
                else if (client.isConnecting()) {
                    // Re-offering puts the message behind this pass's count, so it is handled
                    // again on the next pass.
                    notSentForwardMessages.offer(am);// offer to queue tail
                    am.sendCount++;
                }
                else {	
                    // CommonMessage goes through the forwarding path with its sender; any other
                    // message type is sent as a server message.
                    if(am.message instanceof CommonMessage){
                        client.sendForwardMessage(am.fromUserName, (CommonMessage) am.message);
                    }
                    else{
                        client.sendMessage(am.message);
                    }
                    
                }

                am = --count > 0 ? notSentForwardMessages.poll() : null;
            }
        }
    }

    /**
     * A queue entry waiting for a connecting client. sendCount counts how many passes have
     * re-queued it.
     */
    private class AbstractMessageWrap {
        DistributedClient client;
        String fromUserName;
        AbstractMessage message;
        int sendCount = 0;
    }

    /**
     * 说明:使用本wpcf服务器名称向redis服务器设置 'key-field-wpcf服务器名称表项' 参数:String 说明:
     */
    public void hsetWithWpcfServerName(String key, String field) {
        // The stored value is this server's name, so a reader can send to it through
        // sendMessageToServer.
        hset(key, field, wpcfServerName);
    }

    /**
     * 说明:向redis服务器设置 key-field-value表项 参数:String 说明:
     */
    public void hset(String key, String field, String value) {
        // Generic hash write. When Redis is off or fails, nothing is written and no error reaches
        // the caller.
        if (!distributedEnabled) {
            return;
        }

        Jedis redis1 = pool.getResource();

        try {

            redis1.hset(key, field, value);

        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return;
        }
        finally {
            returnResource(redis1);
        }
    }

    /**
     * 说明: 返回key-field-value相应的值 参数:String 说明: 返回：String
     */
    public String hget(String key, String field) {

        // Returns null alike when Redis is off, when it fails, and when the field is absent.
        if (!distributedEnabled) {
            return null;
        }

        Jedis redis1 = pool.getResource();
        String value = null;

        try {
            value = redis1.hget(key, field);
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return value;
        }
        finally {
            returnResource(redis1);
        }

        return value;
    }

    /** 删除'key-field-value'项并返回value */
    public String hremove(String key, String field) {

        if (!distributedEnabled) {
            return null;
        }

        Jedis redis1 = pool.getResource();
        String value = null;

        try {
            // The read and the delete are two separate commands; the value returned is the one
            // read before the delete. The result is null when Redis is off or fails.
            value = redis1.hget(key, field);
            redis1.hdel(key, field);
        }
        catch (Exception e) {
            pool.returnBrokenResource(redis1);
            redis1 = null;
            return value;
        }
        finally {
            returnResource(redis1);
        }

        return value;
    }

}
