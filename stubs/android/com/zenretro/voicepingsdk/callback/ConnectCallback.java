/*
 * Stand-in for the VoicePing push-to-talk SDK, which no registry here serves: only the members
 * MainActivity uses, written from its calls.
 */
package com.zenretro.voicepingsdk.callback;

import com.zenretro.voicepingsdk.exception.VoicePingException;

/**
 * Result of VoicePing.connect, delivered on the main thread.
 */
public interface ConnectCallback {
    void onConnected();

    void onFailed(VoicePingException e);
}
