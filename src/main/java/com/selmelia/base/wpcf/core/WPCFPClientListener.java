/*
 * Notified when a client's login answer arrives and when its session closes.
 */
package com.selmelia.base.wpcf.core;

/**
 * WPCFPClient的连接状态监听
 */
public interface WPCFPClientListener {

	/**
	 * @param loginStatus 登录响应状态，0为成功
	 */
	void onLogined(String clientId, int loginStatus);

	void onDisconnected(String clientId);
}
