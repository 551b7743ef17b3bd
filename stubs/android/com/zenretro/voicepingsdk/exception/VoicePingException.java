/*
 * Stand-in for the VoicePing push-to-talk SDK, which no registry here serves: only the members
 * MainActivity uses, written from its calls.
 */
package com.zenretro.voicepingsdk.exception;

/**
 * Failure reported through the connect and talk callbacks.
 */
public class VoicePingException extends Exception {
    public VoicePingException(String message) {
        super(message);
    }
}
