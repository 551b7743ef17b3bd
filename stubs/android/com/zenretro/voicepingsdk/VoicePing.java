/*
 * Stand-in for the VoicePing push-to-talk SDK, which no registry here serves: only the members
 * MainActivity uses, written from its calls.
 */
package com.zenretro.voicepingsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenretro.voicepingsdk.callback.ConnectCallback;
import com.zenretro.voicepingsdk.callback.DisconnectCallback;
import com.zenretro.voicepingsdk.exception.VoicePingException;
import com.zenretro.voicepingsdk.listener.AudioRecorder;
import com.zenretro.voicepingsdk.listener.OutgoingTalkCallback;
import com.zenretro.voicepingsdk.model.AudioParam;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process-wide push-to-talk client. It keeps the connection state, the joined groups, the mute
 * state and the talk in progress, and answers through the callbacks on the main thread. No audio
 * is recorded or sent, so a stopped talk reports no sound.
 */
public final class VoicePing {
    public static final VoicePing INSTANCE = new VoicePing();

    private String serverUrl;
    private AudioParam audioParam;
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private final Set<String> joinedGroups = new LinkedHashSet<>();
    private boolean muted = false;
    /**
     * Callback of the talk in progress, null when not talking.
     */
    private OutgoingTalkCallback talkCallback;

    private VoicePing() {
    }

    public void init(Context context, String serverUrl, AudioParam audioParam) {
        this.serverUrl = serverUrl;
        this.audioParam = audioParam;
    }

    /**
     * Fails when init has not given a server address. The state changes when the callback is
     * delivered.
     */
    public void connect(String userId, String company, ConnectCallback callback) {
        if (serverUrl == null || serverUrl.isEmpty() || audioParam == null) {
            post(() -> callback.onFailed(new VoicePingException("No server address, init first")));
            return;
        }

        post(() -> {
            connectionState = ConnectionState.CONNECTED;
            callback.onConnected();
        });
    }

    /**
     * Ends any talk in progress and leaves all groups.
     */
    public void disconnect(DisconnectCallback callback) {
        talkCallback = null;
        joinedGroups.clear();

        post(() -> {
            connectionState = ConnectionState.DISCONNECTED;
            callback.onDisconnected();
        });
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void joinGroup(String groupId) {
        joinedGroups.add(groupId);
    }

    public void leaveGroup(String groupId) {
        joinedGroups.remove(groupId);
    }

    public void muteAll() {
        muted = true;
    }

    public void unmuteAll() {
        muted = false;
    }

    /**
     * Talking needs a connection. A talk already in progress is replaced by the new one.
     */
    public void startTalking(String groupId, int channelType, OutgoingTalkCallback callback) {
        if (connectionState != ConnectionState.CONNECTED) {
            post(() -> callback.onOutgoingTalkError(new VoicePingException("Not connected")));
            return;
        }

        talkCallback = callback;
        AudioRecorder audioRecorder = new AudioRecorder() {
        };
        post(() -> callback.onOutgoingTalkStarted(audioRecorder));
    }

    /**
     * Does nothing when not talking.
     */
    public void stopTalking() {
        OutgoingTalkCallback callback = talkCallback;
        if (callback == null) {
            return;
        }

        talkCallback = null;
        post(() -> callback.onOutgoingTalkStopped(false, false));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
