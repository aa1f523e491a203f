/*
 * Checks that PTTMessageInfo survives conversion to its object string and back, with and without
 * channel IDs. Also checks that a string with only two '#'-separated tokens parses to null.
 */
package com.dalvanix.ptt.models;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PTTMessageInfoTest {

	@Test
	void objectStringRoundTripsWithAndWithoutChannels() {
		PTTMessageInfo info = new PTTMessageInfo();
		info.setType("VOICE");
		info.setImei("356938035643809");
		// A null channel array must also come back as null.
		for (String[] channelsID : new String[][] {{"ch1", "ch2"}, null}) {
			info.setChannelsID(channelsID);
			PTTMessageInfo back = PTTMessageInfo.createFromObjectString(PTTMessageInfo.getObjectStr(info));
			assertEquals("VOICE", back.getType());
			assertEquals("356938035643809", back.getImei());
			assertArrayEquals(channelsID, back.getChannelsID());
			// The creation time is never set in this test, yet it must come back equal after the
			// round trip.
			assertEquals(info.getCreationMsgDateTime(), back.getCreationMsgDateTime());
		}
	}

	@Test
	void otherTokenCountsGiveNull() {
		assertNull(PTTMessageInfo.createFromObjectString("VOICE#356938035643809"));
	}
}
