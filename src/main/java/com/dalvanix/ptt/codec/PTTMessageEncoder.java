package com.dalvanix.ptt.codec;

import com.dalvanix.ptt.models.PTTMessageHeader;
import com.dalvanix.ptt.models.PTTMessageInfo;
import com.dalvanix.ptt.models.PTTMessageType;

import java.nio.charset.StandardCharsets;

/**
 * @brief   This class includes methods to perform encoder services.
 *
 */
public class PTTMessageEncoder {

    private OpusEncoder opusEncoder;

    /**
     * @brief   This method is constructor of initializing encoder class.
     *
     * @param samplingRate  sampling rate of input PCM data.
     * @param channels      channel numbers of input PCM data.
     * @param frameSize     frame size of input PCM data.
     * @throws RuntimeException if error occurred during construction of encoder class.
     */
    public PTTMessageEncoder(int samplingRate, int channels, int frameSize) throws RuntimeException {

        opusEncoder = new OpusEncoder(samplingRate, channels, frameSize);
    }

    /**
     * @brief   This method is used to perform encode services.
     *
     * @param imei        IMEI of sender user.
     * @param channelsID  array of channels ID to send voice data.
     * @param voiceData   array of bytes of input PCM data.
     * @param type        PTT message type value.
     * @return output data includes array of bytes of encoded data.
     * @throws RuntimeException if error occurred during encoding input data.
     */
    public byte[] encodePTTMessage(String imei, String[] channelsID, byte[] voiceData, PTTMessageType type)
            throws RuntimeException {

        byte[] pttMessageBytes = null;

        // Requires a non-empty IMEI and at least one channel ID. The type must not be null, since
        // equals is called on it.
        if(imei == null || imei.isEmpty() || channelsID == null || channelsID.length <= 0
                || type.equals(PTTMessageType.UNDEFINED)) {
            throw new RuntimeException("bad parameters");
        }

        PTTMessageInfo headerInfo = new PTTMessageInfo();
        headerInfo.setImei(imei);
        headerInfo.setChannelsID(channelsID);
        headerInfo.setType(type.toString());
        String headerInfoStr = PTTMessageInfo.getObjectStr(headerInfo);

        PTTMessageHeader headerData = new PTTMessageHeader();
        // The size is the UTF-8 byte length, not the character count, because the decoder reads
        // this many bytes. Lengths over 32767 wrap to a negative short, which the decoder rejects.
        headerData.setInfoSize((short) headerInfoStr.getBytes(StandardCharsets.UTF_8).length);
        headerData.setInfo(headerInfoStr);

        if(type == PTTMessageType.VOICE) {

            if(voiceData == null) {
                throw new RuntimeException("voice data array is null");
            }

            // Returns null once an earlier encode has failed, and this method then returns null
            // too.
            byte[] encodedVoiceBytes = opusEncoder.encodePCMBytes(voiceData);
            if(encodedVoiceBytes == null) {
                return null;
            }

            headerData.setPayloadSize((short) encodedVoiceBytes.length);

            byte[] headerDataBytes = encodePTTHeaderData(headerData);
            pttMessageBytes = new byte[headerDataBytes.length + encodedVoiceBytes.length];
            System.arraycopy(headerDataBytes, 0, pttMessageBytes, 0, headerDataBytes.length);
            System.arraycopy(encodedVoiceBytes, 0, pttMessageBytes, headerDataBytes.length, encodedVoiceBytes.length);

        } else if(type == PTTMessageType.CONNECT || type == PTTMessageType.DISCONNECT) {

            // Control messages have no payload, so voiceData is ignored for them.
            headerData.setPayloadSize((short) 0);

            byte[] headerDataBytes = encodePTTHeaderData(headerData);
            pttMessageBytes = new byte[headerDataBytes.length];
            System.arraycopy(headerDataBytes, 0, pttMessageBytes, 0, headerDataBytes.length);
        } else {
            throw new RuntimeException("Undefined message type");
        }

        return pttMessageBytes;
    }

    /**
     * @brief   This method is used to encode header data of PTT message.
     *
     * @param header        PTT message header.
     * @return output data includes array of bytes of encoded header data.
     */
    private byte[] encodePTTHeaderData(PTTMessageHeader header) {

        byte[] headerBytes = null;

        if(header != null) {

            short payloadDataSize = header.getPayloadSize();
            String headerInfoStr = header.getInfo();
            short headerInfoSize = header.getInfoSize();

            // The prefix uses the stored info size, so it must match the UTF-8 length of the info
            // string as encodePTTMessage sets it.
            byte headerInfoStrBytes[] = headerInfoStr.getBytes(StandardCharsets.UTF_8);
            byte headerSizeBytes []= new byte[4];
            // Low byte first. For example, an info size of 300 (0x012C) is written as 0x2C, 0x01.
            headerSizeBytes[0] = (byte) (headerInfoSize);
            headerSizeBytes[1] = (byte) (headerInfoSize >> 8);
            headerSizeBytes[2] = (byte) (payloadDataSize);
            headerSizeBytes[3] = (byte) (payloadDataSize >> 8);

            headerBytes = new byte[headerInfoStrBytes.length + headerSizeBytes.length];
            System.arraycopy(headerSizeBytes, 0, headerBytes, 0, headerSizeBytes.length);
            System.arraycopy(headerInfoStrBytes, 0, headerBytes, headerSizeBytes.length, headerInfoStrBytes.length);
        }

        return headerBytes;
    }

    /**
     * @brief   This method is called before removing the encoder class from memory.
     *
     * @throws Throwable if an error has been occurred while finalizing of encoder class.
     */
    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }
}
