/*
 * Stand-in for the VoicePing push-to-talk SDK, which no registry here serves: only the members
 * MainActivity uses, written from its calls.
 */
package com.zenretro.voicepingsdk;

/**
 * State of the link to the push-to-talk server, as reported by VoicePing.getConnectionState().
 */
public enum ConnectionState {
    CONNECTED,
    DISCONNECTED
}
