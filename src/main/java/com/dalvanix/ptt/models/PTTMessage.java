/*
 * Holds one push-to-talk message as a header paired with its raw voice bytes, read and written
 * through plain accessors.
 */
package com.dalvanix.ptt.models;

public class PTTMessage {

	private PTTMessageHeader header;

	private byte[] voiceSignals;

	public PTTMessageHeader getHeader() {
		return header;
	}

	public void setHeader(PTTMessageHeader header) {
		this.header = header;
	}

	public byte[] getVoiceSignals() {
		return voiceSignals;
	}

	public void setVoiceSignals(byte[] voiceSignals) {
		this.voiceSignals = voiceSignals;
	}

}
