/*
 * Tracks the MINA sessions of connected users by uuid and maps each logged-in user name to the
 * uuid of its current session. addSession registers a session and stamps its uuid onto the
 * IoSession; modifySession adds the user name at login and retires any older session of the same
 * user. Retired sessions go to removedSessions, which ManagerThread works through every second,
 * closing and disposing them after a grace period. Once a dispatcher is set, DispatcherHelpThread
 * reports every 5 seconds how many sessions are not server-client logins and rebuilds the
 * dispatcher's online-user snapshot when asked.
 */
package com.selmelia.base.wpcf.session;

import com.selmelia.base.wpcf.core.WPCFPConstants;
import com.selmelia.base.wpcf.distributed.DistributedDispatcher;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.entity.StringWrap;
import com.selmelia.base.wpcf.entity.UserSession;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//工作由manageThread和dispatcherHelpThread完成
//manageThread工作说明：
//唯一工作就是关闭服务端已删除的session
//
//dispatcherHelpThread工作说明：
//1.向云端Dispatcher上传各机器的负担
//2.向云端Dispatcher重建在线消息用户分布数据
public class ServerSessionManager {
	/**
	 * Session uuid to its UserSession; the uuid is also stored on the IoSession as an attribute.
	 */
	private ConcurrentMap<String,UserSession> sessions=null;
	/**
	 * User name to the uuid of that user's current session, so each name points at one session at
	 * a time.
	 */
	private ConcurrentMap<String,String> userSessionMap=null;
	/**
	 * Sessions taken out of the maps but not yet closed and disposed; it is a plain LinkedList, so
	 * every access holds its monitor.
	 */
	private List<UserSession> removedSessions=null;
	private final ExecutorService taskExecutor;
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private String lastSessionName=null;
	private IoSession lastSession=null;
	
	private volatile DistributedDispatcher dispatcher;
	
	/**
	 * Number of logins whose names start with the server-client prefix, subtracted from the
	 * session count before it is uploaded.
	 */
	private final AtomicInteger serverLoginedUserCount=new AtomicInteger(0);
	
	public ServerSessionManager(){
		super();
		sessions=new ConcurrentHashMap<String,UserSession>();
		userSessionMap=new ConcurrentHashMap<String,String>();
		removedSessions=new LinkedList<UserSession>();
		// Each of the two submitted tasks loops without end and holds one pool thread.
		taskExecutor=Executors.newFixedThreadPool(2);
		
		taskExecutor.submit(new ManagerThread());
	}
	
	/**
	 * removeSession calls this dispatcher for logged-in sessions unless the whole server is
	 * closing, so it needs to be set before such removals.
	 */
	public void setDispatcher(DistributedDispatcher dispatcher){
		this.dispatcher=dispatcher;
		taskExecutor.submit(new DispatcherHelpThread(dispatcher));
	}
	
	/**
	 * The uuid attribute lets modifySession find this entry from the IoSession alone; the user
	 * name stays unset until then.
	 */
	public void addSession(String uuid,IoSession session){
    	session.setAttribute(WPCFPConstants.SESSION_KEY_SESSION_NAME, uuid);
    	UserSession userSession=new UserSession();
    	userSession.setSession(session);
    	userSession.setUuid(uuid);
    	sessions.put(uuid, userSession);
	}
	
	/**
	 * Does nothing when the session's uuid has no entry. Example: alice is mapped to uuid A and
	 * logs in again on B; putIfAbsent returns A, so A leaves sessions and is queued for closing,
	 * then alice is remapped to B.
	 */
	public void modifySession(IoSession session,CommUser commUser,String deviceId){
		String uuid=(String) session.getAttribute(WPCFPConstants.SESSION_KEY_SESSION_NAME);
		UserSession userSession=sessions.get(uuid);
		if(null!=userSession){
			userSession.setUserName(commUser.getName());
			userSession.setDeviceId(deviceId);
			if(commUser.getName().startsWith(WPCFPConstants.SERVER_CLIENT_NAME_PREFIX)){
				serverLoginedUserCount.incrementAndGet();
			}
			String oldUuid=userSessionMap.putIfAbsent(commUser.getName(), uuid);
			if(oldUuid!=null){//此用户已存在
				userSessionMap.remove(commUser.getName());
				// The same uuid coming back means a repeated login on one session, so the mapping
				// is simply restored.
				if(!oldUuid.equals(uuid)){//uuid不一样，说明不是重复提交
					UserSession oldUserSession=sessions.get(oldUuid);
					sessions.remove(oldUuid);//立即释放老的process过程中需要用到的userSession唯一id
					//老session可能已被移除而用户名映射还在
					if(null!=oldUserSession){
						oldUserSession.setRemovedTimeMillis();
						synchronized(removedSessions){
							removedSessions.add(oldUserSession);
							decreaseServerLoginedUserCount(oldUserSession.getUserName());
						}
					}
				}
				userSessionMap.put(commUser.getName(), uuid);
			}
		}
	}

	/**
	 * The name must be a current key, since the entry is dereferenced without a check.
	 */
	public IoSession getSession(String sessionName) {
		return sessions.get(sessionName).getSession();
	}

	/**
	 * Example: alice was remapped from A to B, and A is removed later; the two-argument remove
	 * leaves alice to B in place and only logs a warning.
	 */
	public void removeSession(IoSession session,String uuid,boolean isSessionClosing) {
		UserSession userSession=sessions.remove(uuid);
		if(null!=userSession){
			String userName=userSession.getUserName();
			if(null!=userName){
				//不是关闭本服务端所有链接时才通知Dispatcher
				if(!isSessionClosing){
					dispatcher.DelRemoteWpcfUser(userName);
				}
				boolean removed=userSessionMap.remove(userName,uuid);
				if(!removed){
					logger.warn("userSessionMap.remove() failed,removedUuid:{},userName:{}",uuid,userName);
				}
			}
			userSession.setUserName(null);
			userSession.setRemovedTimeMillis();
			//先不立即释放taskExecutor中需要用到的session
			synchronized(removedSessions){
				removedSessions.add(userSession);
				decreaseServerLoginedUserCount(userName);
			}
		}
	}
	
	public String getLastSessionName(){
		return lastSessionName;
	}
	
	/**
	 * Returns whichever uuid the map's iterator yields first, or null when there are no sessions.
	 */
	public String getFirstSession(){
		if(sessions.entrySet().iterator().hasNext())
			return sessions.keySet().iterator().next();
		return null;
	}
	
	
	public IoSession getLastSession(){
		return lastSession;
	}
	
	public void setLastSession(String lastSessionName,IoSession lastSession) {
		this.lastSessionName=lastSessionName;
		this.lastSession = lastSession;
	}

	public int getSize(){
		return sessions.size();
	}
	
	/**
	 * Besides answering, drops stale entries it finds along the way and writes the device id into
	 * sw when the user is online.
	 */
	public boolean isUserOnline(String userName,StringWrap sw){
		String uuid=userSessionMap.get(userName);
		if(null==uuid)
			return false;
		UserSession userSession=sessions.get(uuid);
		if(null==userSession){
			sessions.remove(uuid);
			userSessionMap.remove(userName);
			return false;
		}
		if(null==userSession.getSession()){
			sessions.remove(uuid);
			return false;
		}
		// A session already closing counts as offline, but its entries are left for removal.
		if(userSession.getSession().isClosing()){
			return false;
		}
		if(null!=sw)
			sw.setStr(userSession.getDeviceId());
		return true;
	}
	
	public IoSession getSessionByUserName(String userName,StringWrap sw){
		String uuid=userSessionMap.get(userName);
		if(null!=uuid){
			UserSession us=sessions.get(uuid);
			if(null!=us){
				if(null!=sw)
					sw.setStr(us.getDeviceId());
				return us.getSession();
			}
		}
		return null;
	}
	
	//userSession更新
	public void processCommonMessageSent(String sentUserName){
		// Adds one to the sent count of the user's session, or clears stale mappings instead when
		// the uuid or its session is missing.
		String uuid=userSessionMap.get(sentUserName);
		if(null==uuid)
			userSessionMap.remove(sentUserName);
		else{
			UserSession userSession=sessions.get(uuid);
			if(null==userSession){
				userSessionMap.remove(sentUserName);
				sessions.remove(uuid);
			}else{
				if(null==userSession.getSession()){
					sessions.remove(uuid);
				}else
					userSession.addSendCount(1);
			}
		}
	}

	//userSession更新
	public void processCommonMessageReceived(String receiveUserName){
		// Same as the sent case, but adds to the receive count.
		String uuid=userSessionMap.get(receiveUserName);
		if(null==uuid)
			userSessionMap.remove(receiveUserName);
		else{
			UserSession userSession=sessions.get(uuid);
			if(null==userSession){
				userSessionMap.remove(receiveUserName);
				sessions.remove(uuid);
			}else{
				if(null==userSession.getSession()){
					sessions.remove(uuid);
				}else
					userSession.addReceiveCount(1);
			}
		}
	}
	
	private void decreaseServerLoginedUserCount(String userName){
		if(null==userName)
			return;
		if(userName.startsWith(WPCFPConstants.SERVER_CLIENT_NAME_PREFIX))
			serverLoginedUserCount.decrementAndGet();
	}
	
	//manageThread
	class ManagerThread extends Thread {

		/**
		 * Runs the cleanup pass about once a second; a Throwable is logged and the loop goes on.
		 */
		private boolean isRunning = true;

		private final Logger log = LoggerFactory.getLogger(getClass());

		@Override
		public void run() {
			long oldSct=System.currentTimeMillis();//server current time
			while (isRunning) {
				try {
					oldSct=process(oldSct);
					
					//上面的过程执行时间不是特别长，所以我们休眠会儿
					Thread.sleep(1000);
				} catch (Throwable e) {
					log.error(e.getMessage(), e);
				}
			}
			log.error("managerThread is stoped!");
		}

		/**
		 * oldSct is the last time the stats line was logged, so it is written at most once per 30
		 * seconds.
		 */
		private long process(long oldSct) {
			long sct=System.currentTimeMillis();
			if(sct-oldSct>30000){
				log.info("serverSessionMap size: [{}],serverLoginedUserCount: [{}]",sessions.size(),serverLoginedUserCount.get());
				oldSct=sct;
			}
			
			synchronized(removedSessions){
				Iterator<UserSession> it=removedSessions.iterator();
				while(it.hasNext()){
					sct=System.currentTimeMillis();
					UserSession user=it.next();
					IoSession session=user.getSession();
					if(null==session){
						//此时我们只能假设session已释放
						if(log.isDebugEnabled())
							log.debug("session is null,removed!uuid:{},userName:{}"
								,user.getUuid()
								,user.getUserName());
						user.dispose();
						it.remove();
						continue;
					}
					// Entries younger than 3 seconds are left alone. Example: removed at t=0, a
					// pass at t=3.5 s finds it connected and calls close(true); a pass at t=4.5 s
					// finds the CloseFuture closed and disposes it.
					long ms=sct-user.getRemovedTimeMillis();
					if(ms>3000){//让closeFuture关闭自己
						if(session.isConnected()){
							//不是正常关闭session时的第一阶段：session in connect
							session.close(true);
							continue;
						}
						CloseFuture cf=session.getCloseFuture();
						if(cf.isClosed()){
							//正常关闭session时最重要标识：session closed
							//cf.isClosed()是最关键的标识
							it.remove();
							if(log.isDebugEnabled())
								log.debug("closed session is removed,uuid:{},userName:{}"
										,user.getUuid()
										,user.getUserName());
							user.dispose();
							continue;
						}
						// Only logged; a closing session stays queued until it is closed or the
						// 20-second limit is reached.
						if(session.isClosing()){//正常情况下应该是close过程
							if(log.isDebugEnabled()){
								log.debug("closing session,uuid:{},userName:{}"
										,user.getUuid()
										,user.getUserName());
							}
						}
						// After 20 seconds the entry is disposed and dropped whether or not the
						// close has finished.
						if(ms>20000){//强制关闭
							if(log.isDebugEnabled())
								log.debug("closing session timeout,removed!uuid:{},userName:{}"
									,user.getUuid()
									,user.getUserName());
							user.dispose();
							it.remove();
						}
					}
				}
			}
			return oldSct;
		}
	}
	
	//dispatcherHelpThread
	class DispatcherHelpThread extends Thread {

		/**
		 * Its own reference to the dispatcher, set when the thread is created.
		 */
		private DistributedDispatcher dispatcher;

		public DispatcherHelpThread(DistributedDispatcher dispatcher) {
			this.dispatcher = dispatcher;
		}

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(5000);
					// Example: 120 sessions with 20 server-client logins uploads 100.
					this.dispatcher.uploadUserSessionSize(ServerSessionManager.this.sessions.size()-
							ServerSessionManager.this.serverLoginedUserCount.get());
					// The snapshot is the set of user names mapped at that moment, taken as an
					// array copy of the keys.
					if (this.dispatcher.tryRebuidServerUserSnapshotData()) {
						String[] users = ServerSessionManager.this.userSessionMap.keySet().toArray(new String[0]);
						this.dispatcher.rebuidServerUserSnapshotData(users);
					}
				} catch (Throwable e) {
					// Any failure is logged and the 5-second loop continues.
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	
}
