/*
 * Stand-in for the VoicePing push-to-talk SDK, which no registry here serves: only the members
 * MainActivity uses, written from its calls.
 */
package com.zenretro.voicepingsdk.listener;

import com.zenretro.voicepingsdk.exception.VoicePingException;

/**
 * Progress of an outgoing talk started with VoicePing.startTalking, delivered on the main thread.
 * onDownloadUrlReceived is declared because the app overrides it; this stand-in never calls it.
 */
public interface OutgoingTalkCallback {
    void onOutgoingTalkStarted(AudioRecorder audioRecorder);

    void onOutgoingTalkStopped(boolean isSoundDetected, boolean isSoundLoudEnough);

    void onDownloadUrlReceived(String logDownloadUrl);

    void onOutgoingTalkError(VoicePingException exception);
}
