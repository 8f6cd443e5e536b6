/*
 * Keeps one WPCFPClient per server name and connects it to that server as the given user.
 * setCommServerList calls createClient for every listed server. createClient skips servers without
 * a name and reuses a client already mapped under that name; otherwise it builds a client whose
 * login and disconnect callbacks do nothing, gives it its own fixed thread pool, stores it and
 * then connects. processThreadCount only affects clients created after it is set, so set it before
 * the server list.
 */
package com.selmelia.base.wpcf.session;

import com.selmelia.base.wpcf.core.WPCFPClient;
import com.selmelia.base.wpcf.core.WPCFPClientListener;
import com.selmelia.base.wpcf.core.WPCFPConstants;
import com.selmelia.base.wpcf.entity.CommServer;
import com.selmelia.base.wpcf.entity.CommUser;
import com.selmelia.base.wpcf.exception.WPCFPException;
import com.selmelia.base.wpcf.util.UUIDUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//服务端主控用来连接服务端的客户端管理器
//每个服务端相当于主控一个客户端
public class ClientSessionManager {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final Map<String,WPCFPClient> clientMap=new ConcurrentHashMap<String,WPCFPClient>();
	private List<CommServer> commServerList;
	private final CommUser commUser;
	/**
	 * Size of the fixed thread pool handed to each newly created client; clients that already
	 * exist keep the pool they were given.
	 */
	private int processThreadCount=10;
	
	public void setProcessThreadCount(int processThreadCount){
		this.processThreadCount=processThreadCount;
	}
	
	public ClientSessionManager(CommUser commUser){
		this.commUser=commUser;
	}
	
	public List<CommServer> getCommServerList() {
		return commServerList;
	}

	public void setCommServerList(List<CommServer> commServerList) {
		this.commServerList = commServerList;
		if(null==commServerList&&commServerList.size()>0){
			
		}
		for(CommServer commServer:commServerList){
			createClient(commUser,commServer);
		}
	}

	public void addClient(String serverName,WPCFPClient client){
		clientMap.put(serverName, client);
	}
	
	public void removeClient(String serverName){
		clientMap.remove(serverName);
	}
	
	public WPCFPClient getClient(String serverName){
		return clientMap.get(serverName);
	}
	
	/**
	 * Returns false for a server without a name or a failed connect, and true when a client for
	 * that name already exists, in which case nothing is reconnected.
	 */
	public boolean createClient(CommUser commUser,CommServer commServer){
		if(null==commServer.getName())
			return false;
		WPCFPClient client=clientMap.get(commServer.getName());
		if(null!=client)
			return true;
		WPCFPClientListener clientListener=new WPCFPClientListener(){
			@Override
			public void onLogined(String clientId,int loginStatus){
			}

			@Override
			public void onDisconnected(String clientId) {
			}
		};
		client=new WPCFPClient(UUIDUtils.createId(),
				clientListener);
		client.init(commUser, commServer, this, null, Executors.newFixedThreadPool(processThreadCount), WPCFPConstants.MAX_PING_TIME);
		// The client is stored before connecting, so it stays mapped even if connect fails or
		// throws; a later call for the same name then returns true without retrying.
		addClient(commServer.getName(),client);
		boolean status=false;
		try {
			// A WPCFPException is only logged, and the method then reports false.
			status=client.connect();
		} catch (WPCFPException e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("commServer["+commServer.getName()+"] created,status:"+status);
		return status;
	}
}
