/*
 * Holds the protocol's fixed values as static constants: framing limits, the start byte the server
 * passes to ProtocolFilter, message type codes, login and quit status bytes, session attribute
 * keys and transmit types. Each response type code is its request code with the top bit set, so
 * TOK_LOGIN 0x0001 pairs with TOK_LOGIN_RESP 0x80000001, which as a Java int is negative; code
 * that compares or prints these must treat them as signed. MAX_PING_TIME is the default heartbeat
 * interval in the server's shorter constructor. MAX_PACKAGE_SIZE (1024 * 30 = 30720) is the body
 * limit sendMessage checks. The server reads SESSION_KEY_PROTOCOL_VERSION and
 * SESSION_KEY_USER_NAME back from sessions.
 */
package com.selmelia.base.wpcf.core;

/**
 * 协议常量conf
 * 
 *
 */
public class WPCFPConstants {

	/** 编码端默认字符集 */
	public static final String DEFAULT_CHARSET = "GBK";

	/** 连接中没有数据交换的最大时间 (单位:秒) */
	public static final int MAX_PING_TIME = 30;

	/** 客户端连接至服务器超时时间（毫秒） */
	public static final long CLIENT_CONNECT_TIMEOUT = 10000;

	/** 定义包的最大长度 */
	public static final int MAX_PACKAGE_SIZE = (1024 * 30);

	/** 协议头长度 */
	public static final int PK_HEAD_LENGTH = 26;

	/** 协议包必须以0x00开头 */
	public static final byte PK_START_FLAG = 0;

	/** 协议Uuid长度 */
	public static final int PK_UUID_LENGTH = 16;

	/** 协议body最大长度 */
	public static final int CONTENT_MAX_LENGTH = 10214;

	/** 客户端发起登录协议 */
	public static final int TOK_LOGIN = 0x0001;

	/** 服务器发起登录响应协议 */
	public static final int TOK_LOGIN_RESP = 0x80000001;

	/** 客户端发起退出协议 */
	public static final int TOK_QUIT = 0x0002;

	/** 服务器发起退出响应协议 */
	public static final int TOK_QUIT_RESP = 0x80000002;

	/** 心跳包协议 */
	public static final int TOK_ACT = 0x0003;

	/** 心跳包响应协议 */
	public static final int TOK_ACT_RESP = 0x80000003;
	
	/** 客户端转发协议（将转发客户端发的消息再转发到WPCF服务端的客户端） */
	public static final int TOK_FORWARD = 0x0005;
	
	/** 转发响应协议（服务端响应客户端转发请求） */
	public static final int TOK_FORWARD_RESP = 0x80000005;
	
	/** 客户端查找连接协议（将查找请求发给WPCF服务端） */
	public static final int TOK_FIND_ENTRY = 0x0010;
	
	/** 查找连接响应协议（服务端响应客户端查找连接请求） */
	public static final int TOK_FIND_ENTRY_RESP = 0x80000010;
	
	/** 客户端 删除map key协议（将删除map key的请求发给WPCF服务端） */
	public static final int TOK_REMOVE_DISTMAP_KEY = 0x0006;
	
	/** 删除map key协议（服务端响应客户端删除map key的请求） */
	public static final int TOK_REMOVE_DISTMAP_KEY_RESP = 0x80000006;

	/** 登录类型：密码形式 */
	public static final byte LOGIN_TYPE_BY_PASSPORD = 0x01;

	/** 登录类型：令牌（token）形式 */
	public static final byte LOGIN_TYPE_BY_TOKEN = 0X02;

	/** 登录成功 */
	public static final byte TOK_LOGIN_RESP_STATUS_SUCCEED = 0x00;

	/** 登录失败 用户名密码非法 */
	public static final byte TOK_LOGIN_RESP_STATUS_FAIL_USER_PWD_INVALID = 0x01;

	/** 登录失败 时间戳，令牌非法 */
	public static final byte TOK_LOGIN_RESP_STATUS_FAIL_TIME_INVALID = 0x02;

	/** 登录失败 网络非法 */
	public static final byte TOK_LOGIN_RESP_STATUS_FAIL_NET_INVALID = 0x03;

	/** 登录失败 令牌非法 */
	public static final byte TOK_LOGIN_RESP_STATUS_FAIL_TOKEN_ERROR = 0X04;

	/** 登录失败 相同用户已登录 */
	public static final byte TOK_LOGIN_RESP_STATUS_FAIL_SAME_USER_LOGINED = 0X08;

	/** 登录失败 相同用户已登录,要求被踢 */
	public static final byte TOK_LOGIN_RESP_STATUS_FAIL_SAME_USER_LOGINED_MUTE = 0X09;

	/** 连接正常退出 */
	public static final byte TOK_QUIT_STATUS_NORMAL = 0x00;

	/** 连接被踢退出 */
	public static final byte TOK_QUIT_STATUS_KICKOUT = 0x01;

	/** 连接被踢退出，不需发送响应协议 */
	public static final byte TOK_QUIT_STATUS_KICKOUT_MUTE = 0x02;
	
	/** 转发消息 成功*/
	public static final byte TOK_FORWARD_RESP_STATUS_SUCCEED = 0x00;
	
	/** 删除map key 成功*/
	public static final byte TOK_REMOVE_DIST_MAP_KEY_RESP_STATUS_SUCCEED = 0x00;

	/** WPCF服务端登录内部客户端前缀 */
	public static final String SERVER_CLIENT_NAME_PREFIX = "$$$server";

	/** WPCF服务端登录内部客户端标示 */
	public static final String SERVER_LOGIN_NAME_FLAG = "";

	/** 登录时间戳校验范围 */
	public static final int TIMESTAMP_TIMEOUT = 60 * 8;

	/** 当前会话中的用户名 */
	public static final String SESSION_KEY_USER_NAME = "userName";

	/** 当前会话中Session的名称 */
	public static final String SESSION_KEY_SESSION_NAME = "sessionName";

	/** 当前会话中协议版本 */
	public static final String SESSION_KEY_PROTOCOL_VERSION = "ver";

	/** 转发类型：服务端至服务端（s2sMessagePackage） */
	public static final int TRANSMIT_TYPE_SERVER = 1;

	/** 转发类型：客户端至客户端（messagePackage） */
	public static final int TRANSMIT_TYPE_CLIENT = 2;

	/**
	 * These three private bytes exist only to fill the private array below, in the same order, so
	 * only code inside this class can reach their values.
	 */
	private static final byte MD5_1 = 77;
	private static final byte MD5_2 = 68;
	private static final byte MD5_3 = 53;
	private static final byte[] MD5 = { MD5_1, MD5_2, MD5_3 };

	/**
	 * Each of the ten private bytes fills one slot of FIRST, in order, so editing one constant
	 * changes only that slot of the array.
	 */
	private static final byte FIRST_1 = 0;
	private static final byte FIRST_2 = 0;
	private static final byte FIRST_3 = 0;
	private static final byte FIRST_4 = 0;
	private static final byte FIRST_5 = 0;
	private static final byte FIRST_6 = 0;
	private static final byte FIRST_7 = 0;
	private static final byte FIRST_8 = 0;
	private static final byte FIRST_9 = 0;
	private static final byte FIRST_10 = 0;
	/**
	 * final fixes only the array reference: any class can still overwrite its elements, and every
	 * other reader sees the change, so code that needs altered bytes should work on a copy.
	 */
	public static final byte[] FIRST = { FIRST_1, FIRST_2, FIRST_3, FIRST_4, FIRST_5,
			FIRST_6, FIRST_7, FIRST_8, FIRST_9, FIRST_10 };

	/**
	 * Built the same way as FIRST: ten private bytes, one per slot, in order.
	 */
	private static final byte SECOND_1 = 0;
	private static final byte SECOND_2 = 0;
	private static final byte SECOND_3 = 0;
	private static final byte SECOND_4 = 0;
	private static final byte SECOND_5 = 0;
	private static final byte SECOND_6 = 0;
	private static final byte SECOND_7 = 0;
	private static final byte SECOND_8 = 0;
	private static final byte SECOND_9 = 0;
	private static final byte SECOND_10 = 0;
	/**
	 * Shares FIRST's caveat: its elements are writable by any caller despite final.
	 */
	public static final byte[] SECOND = { SECOND_1, SECOND_2, SECOND_3, SECOND_4,
			SECOND_5, SECOND_6, SECOND_7, SECOND_8, SECOND_9, SECOND_10 };

	/**
	 * Built the same way as FIRST: ten private bytes, one per slot, in order.
	 */
	private static final byte THIRD_1 = 0;
	private static final byte THIRD_2 = 0;
	private static final byte THIRD_3 = 0;
	private static final byte THIRD_4 = 0;
	private static final byte THIRD_5 = 0;
	private static final byte THIRD_6 = 0;
	private static final byte THIRD_7 = 0;
	private static final byte THIRD_8 = 0;
	private static final byte THIRD_9 = 0;
	private static final byte THIRD_10 = 0;
	/**
	 * Shares FIRST's caveat: its elements are writable by any caller despite final.
	 */
	public static final byte[] THIRD = { THIRD_1, THIRD_2, THIRD_3, THIRD_4, THIRD_5,
			THIRD_6, THIRD_7, THIRD_8, THIRD_9, THIRD_10 };

	/**
	 * Built the same way as FIRST: ten private bytes, one per slot, in order.
	 */
	private static final byte FOURTH_1 = 0;
	private static final byte FOURTH_2 = 0;
	private static final byte FOURTH_3 = 0;
	private static final byte FOURTH_4 = 0;
	private static final byte FOURTH_5 = 0;
	private static final byte FOURTH_6 = 0;
	private static final byte FOURTH_7 = 0;
	private static final byte FOURTH_8 = 0;
	private static final byte FOURTH_9 = 0;
	private static final byte FOURTH_10 = 0;
	/**
	 * Shares FIRST's caveat: its elements are writable by any caller despite final.
	 */
	public static final byte[] FOURTH = { FOURTH_1, FOURTH_2, FOURTH_3, FOURTH_4,
			FOURTH_5, FOURTH_6, FOURTH_7, FOURTH_8, FOURTH_9, FOURTH_10 };

}
