package com.selmelia.base.wpcf.message;

/**
 * Application message with a command, a target user name and a raw body. A negative command marks
 * a response, and the codec writes the app version, the name and then the body.
 */
public class CommonMessage extends AbstractMessage {
	private int command;
	private byte[] body;
	private String toUserName;

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public String getToUserName() {
		return toUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}
}
