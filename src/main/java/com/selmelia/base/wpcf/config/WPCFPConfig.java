/*
 * Reads settings once from wpcfp.properties on the classpath into a single eagerly built instance,
 * then answers each typed getter by looking the key up again on every call. A JVM system property
 * of the same name wins over the file, and a missing or blank value falls back to the getter's
 * default. A missing or unreadable file only logs, and every getter then uses its default.
 */
package com.selmelia.base.wpcf.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置，读取类路径中的wpcfp.properties；同名的JVM系统属性优先
 */
public class WPCFPConfig {
	private static final Logger logger = LoggerFactory.getLogger(WPCFPConfig.class);

	/**
	 * Created when the class first loads, so the file is read once and later edits to it are not
	 * seen, while system properties are checked again on each call.
	 */
	private static final WPCFPConfig instance = new WPCFPConfig();

	private final Properties properties = new Properties();

	public static WPCFPConfig getInstance() {
		return instance;
	}

	private WPCFPConfig() {
		InputStream in = WPCFPConfig.class.getClassLoader().getResourceAsStream("wpcfp.properties");
		if (null == in) {
			logger.warn("wpcfp.properties not found, using defaults");
			return;
		}
		try {
			properties.load(in);
			in.close();
		} catch (IOException e) {
			logger.error("wpcfp.properties load failed", e);
		}
	}

	/**
	 * @return 配置值，空值返回null
	 */
	private String get(String key) {
		// The file value is passed as the default, so -DtcpNoDelay=false beats tcpNoDelay=true in
		// the file; a value of only spaces counts as unset.
		String value = System.getProperty(key, properties.getProperty(key));
		if (null == value || value.trim().length() == 0) {
			return null;
		}
		return value.trim();
	}

	private int getInt(String key, int defaultValue) {
		String value = get(key);
		// A non-numeric value throws NumberFormatException out of the getter instead of falling
		// back to the default.
		return null == value ? defaultValue : Integer.parseInt(value);
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);
		// Any text other than true, in any letter case, reads as false; for example, yes gives
		// false.
		return null == value ? defaultValue : Boolean.parseBoolean(value);
	}

	public boolean isEnableLoggingFilter() {
		return getBoolean("enableLoggingFilter", false);
	}

	public int getReceiveBufferSize() {
		return getInt("receiveBufferSize", 0);
	}

	public int getSendBufferSize() {
		return getInt("sendBufferSize", 0);
	}

	public boolean isTcpNoDelay() {
		return getBoolean("tcpNoDelay", true);
	}

	public boolean isReuseAddress() {
		return getBoolean("reuseAddress", true);
	}

	public int getBacklog() {
		return getInt("backlog", 0);
	}

	public int getProcessThreadCount() {
		return getInt("processThreadCount", 0);
	}

	public int getSoLinger() {
		return getInt("soLinger", -1);
	}

	public String getRedisServer() {
		return get("redisServer");
	}

	public String getRedisPassword() {
		return get("redisPassword");
	}

	/**
	 * @return 集群中服务器之间登录用的密码，未配置时为该服务器的登录名
	 */
	public String getServerPassword(String serverName) {
		String password = get("serverPassword");
		return null == password ? serverName : password;
	}

	public int getServerUserShapshotExpiredSeconds() {
		return getInt("serverUserShapshotExpiredSeconds", 0);
	}

	public int getRedisMaxActive() {
		return getInt("redisMaxActive", 0);
	}

	public int getRedisMaxIdle() {
		return getInt("redisMaxIdle", 0);
	}

	public int getRedisMinIdle() {
		return getInt("redisMinIdle", 0);
	}

	public int getRedisMaxWait() {
		return getInt("redisMaxWait", 0);
	}

	public String getLocalIP() {
		return get("localIP");
	}

	public String getForeignIP() {
		return get("foreignIP");
	}
}
