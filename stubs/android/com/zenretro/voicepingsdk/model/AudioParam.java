/*
 * Stand-in for the VoicePing push-to-talk SDK, which no registry here serves: only the members
 * MainActivity uses, written from its calls.
 */
package com.zenretro.voicepingsdk.model;

/**
 * Recording settings handed to VoicePing.init: audio source, codec, sample rate, frame size in
 * samples and channel count.
 */
public class AudioParam {
    private final int audioSource;
    private final boolean usingOpusCodec;
    private final int sampleRate;
    private final int frameSize;
    private final int channelSize;

    private AudioParam(Builder builder) {
        audioSource = builder.audioSource;
        usingOpusCodec = builder.usingOpusCodec;
        sampleRate = builder.sampleRate;
        frameSize = builder.frameSize;
        channelSize = builder.channelSize;
    }

    public static class Builder {
        private int audioSource;
        private boolean usingOpusCodec;
        private int sampleRate;
        private int frameSize;
        private int channelSize;

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setUsingOpusCodec(boolean usingOpusCodec) {
            this.usingOpusCodec = usingOpusCodec;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setFrameSize(int frameSize) {
            this.frameSize = frameSize;
            return this;
        }

        public Builder setChannelSize(int channelSize) {
            this.channelSize = channelSize;
            return this;
        }

        public AudioParam build() {
            return new AudioParam(this);
        }
    }
}
