/*
 * Wraps a native Opus encoder and decoder, each held as a long handle where 0 means none exists.
 * The constructor builds both at once, with the encoder in VoIP mode. initEncoder and initDecoder
 * replace either one, freeing the old handle first. Encode and decode return -1 while their handle
 * is 0, and otherwise return the native call's result unchanged. After destroy, each side needs
 * its init method again before it can be used.
 */
package pl.dramelix.atosopus;

/**
 * Encodes voice to the Opus format and decodes it back through the native opus_jni library.
 */
public class JNSOpus {
    /**
     * Application modes for nativeEncoderCreate; the values match the Opus library's application
     * codes.
     */
    public static final int APPLICATION_VOIP = 2048;
    public static final int APPLICATION_AUDIO = 2049;
    public static final int APPLICATION_RESTRICTED_LOWDELAY = 2051;

    static {
        // Runs once when the class initializes, so the library is loaded before any native method
        // is called.
        System.loadLibrary("opus_jni");
    }

    /**
     * Shared codec handed out by getCodec.
     */
    private static JNSOpus instance;
    private long encoderPtr = 0;
    private long decoderPtr = 0;

    private native long nativeEncoderCreate(int sampleRate, int channels, int application);

    private native void nativeEncoderDestroy(long encoderPtr);

    private native int encoderSetVbr(long ptr, int vbr);

    private native int nativeEncode(long encoderPtr, byte[] pcm, int pcmOffset, byte[] encBuff, int pcmLength);

    private native long nativeDecoderCreate(int sampleRate, int channels);

    private native void nativeDecoderDestroy(long decoderPtr);

    private native int nativeDecode(long decoderPtr, byte[] encBuff, int encBuffOff, byte[] pcm, int pcmOffset);

    /**
     * Only the first call builds the codec; later calls return that same object whatever
     * sampleRate and channels they pass.
     */
    public static JNSOpus getCodec(int sampleRate, int channels) {
        if (instance == null) {
            instance = new JNSOpus(sampleRate, channels);
        }
        return instance;
    }

    public JNSOpus(int sampleRate, int channels) {
        encoderPtr = nativeEncoderCreate(sampleRate, channels, APPLICATION_VOIP);
        encoderSetVbr(encoderPtr, 0);
        decoderPtr = nativeDecoderCreate(sampleRate, channels);
    }

    public void destroy() {
        destroyEncoder();
        destroyDecoder();
    }

    public boolean initEncoder(int samplerate, int channels, int application) {
        // Freeing first means overwriting encoderPtr does not lose the only handle to a live
        // native encoder.
        destroyEncoder();
        encoderPtr = nativeEncoderCreate(samplerate, channels, application);
        return encoderPtr != 0;
    }

    public int encode(byte[] pcm, int pcmOffset, byte[] encBuff, int encBuffLen) {
        if (encoderPtr == 0) {
            return -1;
        }
        return nativeEncode(encoderPtr, pcm, pcmOffset, encBuff, encBuffLen);
    }

    public int encode(byte[] pcm, int pcmLen, int pcmOffset, byte[] encBuff, int encBuffOff, int encBuffLen) {
        if (encoderPtr == 0) {
            return -1;
        }
        return nativeEncode(encoderPtr, pcm, pcmOffset, encBuff, pcmLen);
    }

    public void destroyEncoder() {
        if (encoderPtr != 0) {
            nativeEncoderDestroy(encoderPtr);
            // Zeroing the handle makes a second destroy do nothing, and makes encode return -1
            // until initEncoder succeeds.
            encoderPtr = 0;
        }
    }

    public boolean initDecoder(int sampleRate, int channels) {
        destroyDecoder();
        decoderPtr = nativeDecoderCreate(sampleRate, channels);
        return decoderPtr != 0;
    }

    public int decode(byte[] encBuff, int encDataLength, byte[] pcm, int pcmMaxLength) {
        if (decoderPtr == 0) {
            return -1;
        }
        return nativeDecode(decoderPtr, encBuff, 0, pcm, 0);
    }

    public int decode(byte[] encBuff, int encDataLength, int encBuffOff, byte[] pcm, int pcmOff, int pcmMaxLength, int sid) {
        if (decoderPtr == 0) {
            return -1;
        }
        return nativeDecode(decoderPtr, encBuff, encBuffOff, pcm, pcmOff);
    }

    public void destroyDecoder() {
        if (decoderPtr != 0) {
            nativeDecoderDestroy(decoderPtr);
            // Same reset as for the encoder, so decode returns -1 until initDecoder succeeds.
            decoderPtr = 0;
        }
    }
}
