package com.dalvanix.ptt.codec;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.opus.Opus;

/**
 * @brief   This class includes required methods to encode pcm voice data byte using opus codec.
 *
 */
class OpusEncoder {

    private long encoderPtr;
    private int lastErrorStatus;
    private int samplingRate;
    private int channels;
    private int frameSize;
    private int maxFrameSize;

    /**
     * @brief   This method is constructor of initializing encoder object.
     *
     * @param samplingRate  sampling rate of input PCM data.
     * @param channels      channel numbers of input PCM data.
     * @param frameSize     frame size of input PCM data.
     * @throws RuntimeException if error occurred during construction of encoder object.
     */
    public OpusEncoder(int samplingRate, int channels, int frameSize) throws RuntimeException {

        this.samplingRate = samplingRate;
        this.channels = channels;
        this.frameSize = frameSize;
        // Bounds the encoded packet size in bytes. A frame size of 960 allows up to 5760 bytes.
        this.maxFrameSize = frameSize * 6;

        try (MemoryStack s = MemoryStack.stackPush()) {
            IntBuffer intBuffer = MemoryStack.stackMallocInt(1);
            // Uses the VoIP application mode. A negative status in the out-parameter aborts
            // construction.
            encoderPtr = Opus.opus_encoder_create(samplingRate, channels, Opus.OPUS_APPLICATION_VOIP, intBuffer);
            lastErrorStatus = intBuffer.get();
        }
        if (lastErrorStatus < 0) {
            throw new RuntimeException("error occured while creating opus encoder with code=" + lastErrorStatus);
        }
    }

    /**
     * @brief   This method is used to encode input bytes of PCM data.
     *
     * @param pcmBytes      array of bytes of input PCM data.
     * @return output data includes array of bytes of encoded data.
     * @throws RuntimeException if error occurred during encoding input bytes.
     */
    public byte[] encodePCMBytes(byte[] pcmBytes) throws RuntimeException {

        byte[] encodedBytes = null;

        // Once an encode has failed, lastErrorStatus stays non-zero, and every later call returns
        // null without encoding.
        if(lastErrorStatus == 0) {

            try (MemoryStack s = MemoryStack.stackPush()) {

                // Holds exactly one frame of 16-bit samples, for example 960 × 1 channel × 2 =
                // 1920 bytes. A longer input throws BufferOverflowException.
                ByteBuffer pcmBuffer = MemoryStack.stackMalloc(frameSize * channels * 2);
                pcmBuffer.put(pcmBytes, 0, pcmBytes.length);
                // Flip limits the short view below to the bytes actually written.
                pcmBuffer.flip();

                ShortBuffer shortBuffer = pcmBuffer.asShortBuffer();
                ByteBuffer pOutput = MemoryStack.stackMalloc(maxFrameSize);

                // Encodes one frame of frameSize samples per channel. The result is the packet
                // length in bytes.
                int encodedBytesLength = Opus.opus_encode(encoderPtr, shortBuffer, frameSize, pOutput);
                if (encodedBytesLength <= 0) {
                    lastErrorStatus = encodedBytesLength;
                    throw new RuntimeException("error occured while encoding PCM bytes with code=" + lastErrorStatus);
                }
                encodedBytes = new byte[encodedBytesLength];
                pOutput.get(encodedBytes);
            }
        }

        return encodedBytes;
    }

    /**
     * @brief   This method is called before removing the encoder object from memory.
     *
     * @throws Throwable if an error has been occurred while finalizing of encoder object.
     */
    @Override
    protected void finalize() throws Throwable {

        Opus.opus_encoder_destroy(encoderPtr);
        super.finalize();
    }
}
