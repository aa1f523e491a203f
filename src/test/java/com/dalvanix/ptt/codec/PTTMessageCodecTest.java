/*
 * Tests the encoder and decoder as a pair: messages built by PTTMessageEncoder go into
 * PTTMessageDecoder, and the decoded header info and PCM are checked. Both codecs are instance
 * fields with one shared configuration, so JUnit creates fresh ones for each test. Helper methods
 * build tone frames, measure their RMS level and hand-write a header-only message. That
 * hand-written message follows the same layout the tests observe in encoder output: two
 * little-endian 16-bit sizes, then the info text. It lets the decoder be fed types the encoder
 * refuses to produce.
 */
package com.dalvanix.ptt.codec;

import static com.dalvanix.ptt.models.PTTMessageType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvanix.ptt.models.PTTMessage;
import com.dalvanix.ptt.models.PTTMessageInfo;
import com.dalvanix.ptt.models.PTTMessageType;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PTTMessageCodecTest {

    static final int SAMPLING_RATE = 48000, CHANNELS = 1, FRAME_SIZE = 960;
    static final String IMEI = "356938035643809";

    PTTMessageEncoder encoder = new PTTMessageEncoder(SAMPLING_RATE, CHANNELS, FRAME_SIZE);
    PTTMessageDecoder decoder = new PTTMessageDecoder(SAMPLING_RATE, CHANNELS, FRAME_SIZE);

    byte[] encode(PTTMessageType type, byte[] voiceData) {
        return encoder.encodePTTMessage(IMEI, new String[] {"ch1", "ch2"}, voiceData, type);
    }

    /** One frame of a 440 Hz tone, 16-bit signed little-endian. */
    static byte[] tone(int frame) {
        ByteBuffer pcm = ByteBuffer.allocate(FRAME_SIZE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < FRAME_SIZE; i++) {
            // The phase uses the absolute sample index frame*FRAME_SIZE+i, so consecutive frames
            // continue one sine wave without a jump.
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * FRAME_SIZE + i) / SAMPLING_RATE)));
        }
        return pcm.array();
    }

    static double level(byte[] pcm) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        while (samples.hasRemaining()) {
            double sample = samples.getShort();
            sum += sample * sample;
        }
        // Root mean square over pcm.length/2 samples; an empty array gives 0.0/0, which is NaN.
        return Math.sqrt(sum / (pcm.length / 2));
    }

    /** A message with the given info text and no payload, as a sender would write it. */
    static byte[] message(String info) {
        byte[] infoBytes = info.getBytes(StandardCharsets.UTF_8);
        // Four bytes hold the two 16-bit sizes, and the info size is the UTF-8 byte count rather
        // than the character count.
        return ByteBuffer.allocate(4 + infoBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) infoBytes.length).putShort((short) 0).put(infoBytes).array();
    }

    @Test
    void voiceFramesDecodeToPCMOfTheSameLevel() {
        for (int frame = 0; frame < 5; frame++) {
            List<PTTMessage> messages = decoder.decodeToPTTMessages(encode(VOICE, tone(frame)));
            assertEquals(1, messages.size());
            PTTMessageInfo info = PTTMessageInfo.createFromObjectString(messages.get(0).getHeader().getInfo());
            assertEquals("VOICE", info.getType());
            assertEquals(IMEI, info.getImei());
            assertArrayEquals(new String[] {"ch1", "ch2"}, info.getChannelsID());
            byte[] pcm = messages.get(0).getVoiceSignals();
            assertEquals(FRAME_SIZE * 2, pcm.length);
            // The codec's delay lowers the first frame.
            if (frame > 0) {
                // Levels are compared rather than individual samples, with a tolerance of 30% of
                // the input level: an 8000-amplitude sine has an RMS of about 5657, so the allowed
                // difference is about 1697.
                assertEquals(level(tone(frame)), level(pcm), level(tone(frame)) * 0.3);
            }
        }
    }

    @Test
    void controlMessagesAreAHeaderAlone() {
        for (PTTMessageType type : new PTTMessageType[] {CONNECT, DISCONNECT}) {
            // Voice data is supplied even for control messages; the assertions below check that it
            // does not appear in the output. The non-ASCII channel ID makes byte counts differ
            // from character counts.
            byte[] bytes = encoder.encodePTTMessage(IMEI, new String[] {"kanal-\u00fc"}, tone(0), type);
            // Skips the 4-byte size prefix; because the payload size must be zero, the rest of the
            // bytes are the info text.
            String info = new String(bytes, 4, bytes.length - 4, StandardCharsets.UTF_8);
            assertTrue(info.startsWith(type + "#" + IMEI + "#kanal-\u00fc#"));
            ByteBuffer sizes = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // "ü" takes two bytes in UTF-8, so this value is one more than info.length().
            assertEquals(info.getBytes(StandardCharsets.UTF_8).length, sizes.getShort());
            assertEquals(0, sizes.getShort());

            List<PTTMessage> messages = decoder.decodeToPTTMessages(bytes);
            assertEquals(1, messages.size());
            assertEquals(info, messages.get(0).getHeader().getInfo());
            assertNull(messages.get(0).getVoiceSignals());
        }
    }

    @Test
    void joinedMessagesDecodeInOrderAndTrailingBytesAreIgnored() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(encode(CONNECT, null));
        stream.write(encode(VOICE, tone(0)));
        stream.write(encode(DISCONNECT, null));
        // A CONNECT cut to 10 bytes is appended; decoding must ignore it without failing and
        // return only the three whole messages.
        stream.write(Arrays.copyOf(encode(CONNECT, null), 10));

        List<PTTMessage> messages = decoder.decodeToPTTMessages(stream.toByteArray());
        assertEquals(List.of("CONNECT", "VOICE", "DISCONNECT"), messages.stream()
                .map(message -> PTTMessageInfo.createFromObjectString(message.getHeader().getInfo()).getType())
                .toList());
    }

    @Test
    void streamsWithoutOneWholeMessageAreRefused() {
        byte[] connect = encode(CONNECT, null);
        // Input one byte short of a message, null input and a bare 4-byte prefix must all be
        // rejected.
        assertThrows(RuntimeException.class, () -> decoder.decodeToPTTMessages(Arrays.copyOf(connect, connect.length - 1)));
        assertThrows(RuntimeException.class, () -> decoder.decodeToPTTMessages(null));
        assertThrows(RuntimeException.class, () -> decoder.decodeToPTTMessages(Arrays.copyOf(connect, 4)));
    }

    @Test
    void encoderRefusesBadParameters() {
        String[] channelsID = {"ch1"};
        // An empty IMEI, an empty channel array and the UNDEFINED type are each refused; missing
        // voice data for VOICE is refused with a specific message.
        assertThrows(RuntimeException.class, () -> encoder.encodePTTMessage("", channelsID, null, CONNECT));
        assertThrows(RuntimeException.class, () -> encoder.encodePTTMessage(IMEI, new String[0], null, CONNECT));
        assertThrows(RuntimeException.class, () -> encoder.encodePTTMessage(IMEI, channelsID, null, UNDEFINED));
        RuntimeException error = assertThrows(RuntimeException.class, () -> encode(VOICE, null));
        assertEquals("voice data array is null", error.getMessage());
    }

    @Test
    void decoderRefusesUndefinedAndUnknownTypes() {
        // The timestamp fills the field after the channel IDs, so the hand-written info has the
        // same shape as an encoded one.
        String rest = "#" + IMEI + "#ch1#" + LocalDateTime.now();
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> decoder.decodeToPTTMessages(message("UNDEFINED" + rest)));
        assertEquals("undefined message type", error.getMessage());
        // An unknown type name must fail with IllegalArgumentException in particular, while
        // UNDEFINED must fail with its own message.
        assertThrows(IllegalArgumentException.class, () -> decoder.decodeToPTTMessages(message("PING" + rest)));
    }

    @Test
    void codecsCanBeCreatedAndReleasedAgainAndAgain() {
        // Builds 20000 of each codec, forcing garbage collection and finalization every 1000
        // rounds, to check that repeated creation and cleanup keep working.
        for (int i = 0; i < 20000; i++) {
            new PTTMessageEncoder(SAMPLING_RATE, CHANNELS, FRAME_SIZE);
            new PTTMessageDecoder(SAMPLING_RATE, CHANNELS, FRAME_SIZE);
            if (i % 1000 == 0) {
                System.gc();
                System.runFinalization();
            }
        }
    }
}
