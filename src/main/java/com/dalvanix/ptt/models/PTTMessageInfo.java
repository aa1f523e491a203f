/*
 * Converts message metadata (type, IMEI, optional channel IDs, creation time) to and from a
 * '#'-separated string. getObjectStr writes type#imei#[ch1,ch2,...#]time, and
 * createFromObjectString reads it back by counting tokens: three tokens mean there are no
 * channels, and four mean the third token is a comma-separated channel list.
 */
package com.dalvanix.ptt.models;

import java.time.LocalDateTime;

public class PTTMessageInfo {

	/**
	 * Defaults to the UNDEFINED constant's name, so an object built without setType still
	 * serialises a type.
	 */
	private String type = PTTMessageType.UNDEFINED.toString();

	private String imei;

	private String[] channelsID;

	private LocalDateTime creationMsgDateTime = LocalDateTime.now();

	public LocalDateTime getCreationMsgDateTime() {
		return creationMsgDateTime;
	}

	public void setCreationMsgDateTime(LocalDateTime creationMsgDateTime) {
		this.creationMsgDateTime = creationMsgDateTime;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String[] getChannelsID() {
		return channelsID;
	}

	public void setChannelsID(String[] channelsID) {
		this.channelsID = channelsID;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public static PTTMessageInfo createFromObjectString(String objectStr) {
		PTTMessageInfo info = null;
		// Returns null for null or empty input and for any token count other than 3 or 4; a time
		// that LocalDateTime.parse rejects throws instead.
		if (objectStr != null && !objectStr.isEmpty()) {
			String[] tokens = objectStr.split("#");
			if (tokens != null && (tokens.length == 3 || tokens.length == 4)) {
				info = new PTTMessageInfo();
				info.setType(tokens[0]);
				info.setImei(tokens[1]);
				if (tokens.length == 3) {
					info.setCreationMsgDateTime(LocalDateTime.parse(tokens[2]));
				} else {
					// For example, a third token "a,b" becomes the array {"a","b"}.
					String[] channelsID = tokens[2].split(",");
					info.setChannelsID(channelsID);
					info.setCreationMsgDateTime(LocalDateTime.parse(tokens[3]));
				}
			}
		}

		return info;
	}

	public static String getObjectStr(PTTMessageInfo info) {

		String infoStr = "";
		if (info != null) {

			String[] channelsID = info.getChannelsID();
			infoStr = info.getType() + "#";
			infoStr += info.getImei() + "#";
			// The channel section and its '#' are left out when there are no channels, so the
			// string has three tokens and parses back without channels.
			if (channelsID != null && channelsID.length > 0) {
				for (int i = 0; i < channelsID.length - 1; i++) {
					infoStr += channelsID[i] + ",";
				}
				infoStr += channelsID[channelsID.length - 1] + "#";
			}

			infoStr += info.getCreationMsgDateTime().toString();
		}

		return infoStr;
	}
}
