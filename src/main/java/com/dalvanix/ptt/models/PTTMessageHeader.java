/*
 * Holds a message header as two 16-bit size values and an info string, with plain accessors and no
 * checks between them.
 */
package com.dalvanix.ptt.models;

public class PTTMessageHeader {

	/**
	 * A signed short, so the largest value it can hold is 32767.
	 */
	private short payloadSize;

	private short infoSize;

	private String info;

	public short getPayloadSize() {
		return payloadSize;
	}

	public void setPayloadSize(short payloadSize) {
		this.payloadSize = payloadSize;
	}

	public short getInfoSize() {
		return infoSize;
	}

	public void setInfoSize(short infoSize) {
		this.infoSize = infoSize;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

}
