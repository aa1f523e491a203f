package com.dalvanix.ptt.codec;

import com.dalvanix.ptt.models.PTTMessage;
import com.dalvanix.ptt.models.PTTMessageHeader;
import com.dalvanix.ptt.models.PTTMessageInfo;
import com.dalvanix.ptt.models.PTTMessageType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @brief   This class includes methods to perform decoder services.
 *
 */
public class PTTMessageDecoder {

    OpusDecoder opusDecoder;

    /**
     * @brief   This method is constructor of initializing decoder class.
     *
     * @param samplingRate  sampling rate of input PCM data.
     * @param channels      channel numbers of input PCM data.
     * @param frameSize     frame size of input PCM data.
     * @throws RuntimeException if error occurred during construction of decoder class.
     */
    public PTTMessageDecoder(int samplingRate, int channels, int frameSize) throws RuntimeException {

        opusDecoder = new OpusDecoder(samplingRate, channels, frameSize);
    }

    /**
     * @brief   This method is used to decode input bytes of encoded message to PTT messages.
     *
     * @param encodedMessage  array of bytes of input encoded message, can count one encoded PTT message or list of encoded PTT message.
     * @return                list of decoded PTT messages.
     * @throws RuntimeException if error occurred during decoding input bytes.
     */
    public List<PTTMessage> decodeToPTTMessages(byte[] encodedMessage) throws RuntimeException {

        List<PTTMessage> pttMessageList = new ArrayList<>();

        // At least one byte beyond the 4 size bytes is required. Null or shorter input throws.
        if(encodedMessage != null && encodedMessage.length > 4) {

            List<Integer> pttMessageStartIndices = new ArrayList<>();
            int pttMessageStartIndex = 0;
            pttMessageStartIndices.add(pttMessageStartIndex);

            // This first pass only finds message boundaries. Scanning stops at the first
            // non-positive info size, negative payload size or message that runs past the end. Any
            // bytes after that point are ignored.
            while (pttMessageStartIndex + 4 <= encodedMessage.length) {

                ByteBuffer shortByteBuffer = ByteBuffer.allocate(4);
                shortByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                shortByteBuffer.put(encodedMessage[pttMessageStartIndex]);
                shortByteBuffer.put(encodedMessage[pttMessageStartIndex + 1]);
                shortByteBuffer.put(encodedMessage[pttMessageStartIndex + 2]);
                shortByteBuffer.put(encodedMessage[pttMessageStartIndex + 3]);
                shortByteBuffer.flip();

                // Reads bytes 0–1 as little-endian. The order must be set before asShortBuffer,
                // because the view takes the buffer's order when it is created.
                short headerInfoSize = shortByteBuffer.asShortBuffer().get(0);
                if(headerInfoSize <= 0) {
                    break;
                }

                short payloadDataSize = shortByteBuffer.asShortBuffer().get(1);
                if(payloadDataSize < 0) {
                    break;
                }

                // For example, a message at 0 with info size 10 and payload 20 ends at 34, where
                // the next one starts.
                int nextPTTMessageStartIndex = pttMessageStartIndex + 4 + headerInfoSize + payloadDataSize;
                if(nextPTTMessageStartIndex > encodedMessage.length) {
                    break;
                }

                pttMessageStartIndex = nextPTTMessageStartIndex;
                pttMessageStartIndices.add(pttMessageStartIndex);
            }

            // If only the initial index is present, not even the first message was complete.
            if(pttMessageStartIndices.size() == 1) {
                throw new RuntimeException("incorrect encoded data bytes");
            }

            // Messages are decoded in turn. Any failure throws, and no partial list is returned.
            for(int index = 0; index < pttMessageStartIndices.size() - 1; index++) {

                byte[] encodedPTTMessage = Arrays.copyOfRange(encodedMessage, pttMessageStartIndices.get(index), pttMessageStartIndices.get(index + 1));
                PTTMessage pttMessage = decodePTTMessage(encodedPTTMessage);
                pttMessageList.add(pttMessage);
            }

            return pttMessageList;

        } else {
            throw new RuntimeException("incorrect encoded data bytes");
        }
    }

    /**
     * @brief   This method is used to decode input bytes of one encoded PTT message.
     *
     * @param encodedMessage  array of bytes of input encoded PTT message.
     * @return                decoded PTT message.
     * @throws RuntimeException if error occurred during decoding input bytes.
     */
    private PTTMessage decodePTTMessage(byte[] encodedMessage) throws RuntimeException {

        PTTMessage pttMessage = null;

        if(encodedMessage != null && encodedMessage.length > 4) {

            ByteBuffer shortByteBuffer = ByteBuffer.allocate(4);
            shortByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            shortByteBuffer.put(encodedMessage[0]);
            shortByteBuffer.put(encodedMessage[1]);
            shortByteBuffer.put(encodedMessage[2]);
            shortByteBuffer.put(encodedMessage[3]);
            shortByteBuffer.flip();

            short headerInfoSize = shortByteBuffer.asShortBuffer().get(0);
            if(headerInfoSize <= 0) {
                throw new RuntimeException("incorrect header data");
            }

            short payloadDataSize = shortByteBuffer.asShortBuffer().get(1);
            if(payloadDataSize < 0) {
                throw new RuntimeException("incorrect header data");
            }

            // Bytes beyond the declared sizes are ignored.
            if(encodedMessage.length < (headerInfoSize + payloadDataSize + 4) ) {
                throw new RuntimeException("incorrect encoded data bytes");
            }

            byte headerInfoStrBytes[] = new byte[headerInfoSize];
            System.arraycopy(encodedMessage, 4, headerInfoStrBytes, 0, headerInfoStrBytes.length);
            String headerInfoStr = new String(headerInfoStrBytes, StandardCharsets.UTF_8);
            if(headerInfoStr == null || headerInfoStr.isEmpty()) {
                throw new RuntimeException("incorrect encoded data bytes");
            }

            PTTMessageHeader headerData = new PTTMessageHeader();
            headerData.setPayloadSize(payloadDataSize);
            headerData.setInfoSize(headerInfoSize);
            headerData.setInfo(headerInfoStr);

            PTTMessageInfo pttMessageInfo = PTTMessageInfo.createFromObjectString(headerInfoStr);
            if(pttMessageInfo == null) {
                throw new RuntimeException("incorrect encoded data bytes");
            }

            // valueOf throws IllegalArgumentException for a type name not in PTTMessageType. Only
            // VOICE, CONNECT and DISCONNECT produce a message.
            if(PTTMessageType.valueOf(pttMessageInfo.getType()) == PTTMessageType.VOICE) {

                byte[] encodedVoiceDataBytes = new byte[payloadDataSize];
                // The whole payload is passed to Opus as a single packet.
                System.arraycopy(encodedMessage, (4 + headerInfoSize), encodedVoiceDataBytes, 0, encodedVoiceDataBytes.length);

                byte[] pcmBytes = opusDecoder.decodeToPCMBytes(encodedVoiceDataBytes);
                if(pcmBytes == null) {
                    return null;
                }

                pttMessage = new PTTMessage();
                pttMessage.setHeader(headerData);
                pttMessage.setVoiceSignals(pcmBytes);

            } else if(PTTMessageType.valueOf(pttMessageInfo.getType()).equals(PTTMessageType.CONNECT)
                    || PTTMessageType.valueOf(pttMessageInfo.getType()).equals(PTTMessageType.DISCONNECT)) {

                // Control messages carry only the header, and their payload bytes are not read.
                pttMessage = new PTTMessage();
                pttMessage.setHeader(headerData);

            } else {
                throw new RuntimeException("undefined message type");
            }

            return pttMessage;

        } else {
            throw new RuntimeException("incorrect encoded data bytes");
        }
    }

    /**
     * @brief   This method is called before removing the decoder class from memory.
     *
     * @throws Throwable if an error has been occurred while finalizing of decoder class.
     */
    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }
}
