/*
 * Message type adding two strings, a map name and a key, each with a plain getter and setter;
 * neither is checked for null or emptiness here.
 */
package com.selmelia.base.wpcf.message;

public class RemoveDistMapKeyMessage extends AbstractMessage {
	private String mapName;
	private String key;

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
