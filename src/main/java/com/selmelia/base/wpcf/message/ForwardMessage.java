/*
 * Carries an application message between servers, with its original command and body and the
 * sender and target user names. The codec writes the app version, original command, from and to
 * names, and then the body without a length prefix.
 */
package com.selmelia.base.wpcf.message;

/**
 * 服务器间转发的消息，不继承CommonMessage
 */
public class ForwardMessage extends AbstractMessage {
	private int originalCommand;
	private byte[] originalBody;
	private String fromUserName;
	private String toUserName;

	public int getOriginalCommand() {
		return originalCommand;
	}

	public void setOriginalCommand(int originalCommand) {
		this.originalCommand = originalCommand;
	}

	public byte[] getOriginalBody() {
		return originalBody;
	}

	public void setOriginalBody(byte[] originalBody) {
		this.originalBody = originalBody;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public String getToUserName() {
		return toUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}
}
