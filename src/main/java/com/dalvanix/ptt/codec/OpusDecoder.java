package com.dalvanix.ptt.codec;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.opus.Opus;

/**
 * @brief   This class includes required methods to decode encoded voice data byte using opus codec.
 *
 */
class OpusDecoder {

    private long decoderPtr;
    private int samplingRate;
    private int channels;
    private int frameSize;
    private int maxFrameSize;
    private int lastErrorStatus;

    /**
     * @brief   This method is constructor of initializing decoder object.
     *
     * @param samplingRate  sampling rate of input encoded data.
     * @param channels      channel numbers of input encoded data.
     * @param frameSize     frame size of input encoded data.
     * @throws RuntimeException if error occurred during construction of decoder object.
     */
    public OpusDecoder(int samplingRate, int channels, int frameSize) throws RuntimeException{

        this.samplingRate = samplingRate;
        this.channels = channels;
        this.frameSize = frameSize;
        // Output capacity in samples per channel is six times the configured frame. For example, a
        // frame size of 960 gives 5760.
        this.maxFrameSize = frameSize * 6;

        try (MemoryStack s = MemoryStack.stackPush()) {
            IntBuffer intBuffer = MemoryStack.stackMallocInt(1);
            decoderPtr = Opus.opus_decoder_create(samplingRate, channels, intBuffer);
            // Opus reports the creation status through this out-parameter. A negative value means no
            // usable decoder was made.
            lastErrorStatus = intBuffer.get();
        }
        if(lastErrorStatus < 0) {
            throw new RuntimeException("error occured while creating opus decoder with code=" + lastErrorStatus);
        }
    }

    /**
     * @brief   This method is used to decode input bytes of encoded data to PCM bytes.
     *
     * @param encodedBytes  array of bytes of input encoded data.
     * @return              array of bytes of output PCM data.
     * @throws RuntimeException if error occurred during decoding input bytes.
     */
    public byte[] decodeToPCMBytes(byte[] encodedBytes) throws RuntimeException {

        byte[] pcmBytes = null;

        try (MemoryStack s = MemoryStack.stackPush()) {

            ByteBuffer pInput = MemoryStack.stackBytes(encodedBytes);
            // Sized for the largest accepted frame across all channels. For example, 5760 × 2 =
            // 11520 shorts for stereo.
            ShortBuffer pOutput = MemoryStack.stackMallocShort(maxFrameSize * channels);

            // The return value counts samples per channel. Zero is treated as a failure, along
            // with negative error codes.
            int pcmSamplesNumber = Opus.opus_decode(decoderPtr, pInput, pOutput, maxFrameSize, 0);
            if(pcmSamplesNumber <= 0) {
                lastErrorStatus = pcmSamplesNumber;
                throw new RuntimeException("error occured while decoding encoded bytes with code=" + lastErrorStatus);
            }

            // Two bytes per 16-bit sample. For example, 960 samples × 2 channels × 2 = 3840 bytes.
            pcmBytes = new byte[pcmSamplesNumber * channels * 2];

            short[] shortPCM = new short[pcmSamplesNumber * channels];
            pOutput.get(shortPCM);

            ByteBuffer byteOutput = MemoryStack.stackMalloc(pcmBytes.length);
            byteOutput.asShortBuffer().put(shortPCM);
            byteOutput.get(pcmBytes);
        }

        return pcmBytes;
    }

    /**
     * @brief   This method is called before removing the decoder object from memory.
     *
     * @throws Throwable if an error has been occurred while finalizing of decoder object.
     */
    @Override
    protected void finalize() throws Throwable {

        Opus.opus_decoder_destroy(decoderPtr);
        super.finalize();
    }
}
