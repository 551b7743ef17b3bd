/*
 * Stand-in for the VoicePing push-to-talk SDK, which no registry here serves: only the members
 * MainActivity uses, written from its calls.
 */
package com.zenretro.voicepingsdk.listener;

/**
 * Handle of the recorder of an outgoing talk, passed to onOutgoingTalkStarted. The app only
 * receives it.
 */
public interface AudioRecorder {
}
