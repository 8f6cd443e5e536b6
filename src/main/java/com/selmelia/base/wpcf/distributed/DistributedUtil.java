/*
 * Singleton that answers cluster-wide user queries through its own DistributedDispatcher, built
 * with 0 and null. The constructor calls initRedis(false) while the class initializes, so the
 * first use of DistributedUtil sets that up.
 */
package com.selmelia.base.wpcf.distributed;

import com.selmelia.base.wpcf.config.WPCFPConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取分布式系统里的一些共有的信息
 */
public class DistributedUtil {

	private static DistributedUtil instance = new DistributedUtil();

	public static DistributedUtil getInstance() {
		return instance;
	}

	private final Logger distributedLogger = LoggerFactory.getLogger(getClass());

	private WPCFPConfig config = WPCFPConfig.getInstance();

    private DistributedDispatcher dispatcher = new DistributedDispatcher(0, null);

	private DistributedUtil() {
		dispatcher.initRedis(false);
	}
	
	public int getDistUserCount(){
		return dispatcher.getDistUserCount();
	}
	
    public boolean isUserOnline(String userName) {
    	// When distributed mode is off, users are reported offline without querying the
    	// dispatcher.
    	if(dispatcher.isDistributedEnabled()){
    		return dispatcher.isUserOnline(userName, null);
    	}
    	
    	return false;
    }
	
	/**
	 * Prints the distributed user count and the online status of one user name.
	 */
	public static void main(String[] args) {

		System.out.println(DistributedUtil.getInstance().getDistUserCount());
		
		System.out.println(DistributedUtil.getInstance().isUserOnline("DistClient1"));
	}

}
