/*
 * Stand-in for the VoicePing push-to-talk SDK, which no registry here serves: only the members
 * MainActivity uses, written from its calls.
 */
package com.zenretro.voicepingsdk.callback;

/**
 * Result of VoicePing.disconnect, delivered on the main thread.
 */
public interface DisconnectCallback {
    void onDisconnected();
}
