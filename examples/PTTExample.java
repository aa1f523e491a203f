/*
 * Reads raw PCM from the first argument, wraps it into a single byte stream of encoded messages,
 * decodes that stream back and writes the recovered PCM to the second argument. The encoder and
 * decoder share one sampling rate, channel count and frame size, so the frames the encoder cuts
 * match what the decoder expects. For each decoded message the header info and payload size are
 * printed, and only messages with voice data add bytes to the output file.
 */
import com.dalvanix.ptt.codec.PTTMessageDecoder;
import com.dalvanix.ptt.codec.PTTMessageEncoder;
import com.dalvanix.ptt.models.PTTMessage;
import com.dalvanix.ptt.models.PTTMessageType;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Encodes a raw PCM file (16-bit signed little-endian, mono, 48 kHz) into a CONNECT, one VOICE
 * message per 960-sample frame and a DISCONNECT, decodes that stream and writes the decoded PCM.
 *
 * Usage: java -cp ... examples/PTTExample.java input.raw output.raw
 */
public class PTTExample {

    public static void main(String[] args) throws Exception {

        int samplingRate = 48000, channels = 1, frameSize = 960;
        // Two bytes per 16-bit sample: 960 samples × 1 channel × 2 = 1920 bytes per frame.
        int frameBytes = frameSize * channels * 2;
        String imei = "356938035643809";
        String[] channelsID = {"ch1", "ch2"};

        byte[] pcm = Files.readAllBytes(Path.of(args[0]));

        PTTMessageEncoder encoder = new PTTMessageEncoder(samplingRate, channels, frameSize);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Control messages carry no audio, so null is passed as voice data.
        stream.write(encoder.encodePTTMessage(imei, channelsID, null, PTTMessageType.CONNECT));
        // Only whole frames are encoded and a shorter remainder is dropped; for example, a
        // 5000-byte file gives two frames (3840 bytes) and loses 1160 bytes.
        for (int offset = 0; offset + frameBytes <= pcm.length; offset += frameBytes) {
            byte[] frame = Arrays.copyOfRange(pcm, offset, offset + frameBytes);
            stream.write(encoder.encodePTTMessage(imei, channelsID, frame, PTTMessageType.VOICE));
        }
        stream.write(encoder.encodePTTMessage(imei, channelsID, null, PTTMessageType.DISCONNECT));

        PTTMessageDecoder decoder = new PTTMessageDecoder(samplingRate, channels, frameSize);
        ByteArrayOutputStream decodedPCM = new ByteArrayOutputStream();
        for (PTTMessage message : decoder.decodeToPTTMessages(stream.toByteArray())) {
            byte[] voice = message.getVoiceSignals();
            System.out.println(message.getHeader().getInfo() + " payload=" + message.getHeader().getPayloadSize()
                    + " pcm=" + (voice == null ? 0 : voice.length));
            if (voice != null) {
                decodedPCM.write(voice);
            }
        }
        Files.write(Path.of(args[1]), decodedPCM.toByteArray());
    }
}
