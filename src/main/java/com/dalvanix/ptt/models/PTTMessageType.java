/*
 * Names the message kinds; UNDEFINED is PTTMessageInfo's default type.
 */
package com.dalvanix.ptt.models;

public enum PTTMessageType {
	CONNECT, DISCONNECT, VOICE, UNDEFINED
}
