/*
 * Takes an order id from the launching intent, asks AtosService for that order's list of recording
 * names, then downloads one recording at a time, writes it to a single file in the app's external
 * downloads folder and plays it with a fresh MediaPlayer. Control runs from onCreate to
 * handleServiceResponse, which fills the list and requests the first file, then to
 * handleFileResponse, saveAndPlayFile and onPrepared, which starts playback; onCompletion calls
 * goNext, which requests the next file. The uiLocked flag is set before each service request and
 * cleared when a reply or error arrives, so every control ignores clicks while a download is
 * pending. recordings and recordingIndex are shared by the navigation methods, the download
 * requests and the counter.
 */
package pl.dramelix.atos;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.service.AtosFileResponseListener;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

/**
 * Order recordings playback activity.
 * Downloads the recordings of an order and plays them one after another.
 */

public class PlaybackActivity extends AppCompatActivity implements AtosServiceResponseListener,
        AtosFileResponseListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Tag for Logcat messages from this screen.
     */
    private static final String TAG = "ATOS/Playback";

    /**
     * Holds one player per recording: it is replaced for each downloaded file in saveAndPlayFile
     * and released in onDestroy. It stays null until the first file arrives, which is why every
     * control checks for null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Set in onPrepared and cleared for each new player. Every control that touches the player
     * checks it, because MediaPlayer does not allow start, pause or seekTo before preparation has
     * finished.
     */
    private boolean prepared = false;            /** Player is prepared? */
    /**
     * Set true before each service request (onCreate and the four go methods) and cleared by the
     * file reply, a download error or a failed list reply; while true, playbackStop,
     * playbackPlayPause and all navigation methods return without acting.
     */
    private boolean uiLocked = false;            /** The UI is blocked */

    private TextView tvPlaybackStatus;          /** Playback status TextView */
    private TextView tvRecordingCounter;        /** Recording counter TextView */

    /**
     * Read from the "orderId" extra; when it is absent, onCreate finishes the activity before any
     * request is made.
     */
    private String orderId = null;
    /**
     * Zero-based position in recordings of the recording being downloaded or played; the counter
     * shows it plus one.
     */
    private int recordingIndex = 0;
    /**
     * Names from the list reply, sent back unchanged to orderGetRecording to fetch each file;
     * replaced by a new list on every list reply.
     */
    private List<String> recordings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        View view = findViewById(R.id.clPlayback);
        UIUtils.applyGoogleInsets(view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.order_playback));

        tvPlaybackStatus = findViewById(R.id.tvPlaybackStatus);
        tvPlaybackStatus.setText(R.string.playback_search_start);

        tvRecordingCounter = findViewById(R.id.tvRecordingCounter);

        // Set callback to handle back events
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            // The callback is created enabled, so it takes over the back press. Stopping first
            // halts the audio at once instead of leaving it to the release in onDestroy.
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);

        // OrderId is passed as Extra
        Intent intent = this.getIntent();
        // getExtras is null when the activity was started with no extras; checking it first avoids
        // a NullPointerException.
        if (intent.getExtras() != null) {
            orderId = intent.getExtras().getString("orderId", null);
        }

        if (orderId == null) {
            // Order is not set -> exit
            finish();
            return;
        }

        // Locks the controls until the list reply arrives, since there is nothing to play yet.
        uiLocked = true;
        // The reply comes back to handleServiceResponse with the ORDER_RECORDINGS request code.
        AtosService.getInstance(this).orderRecordings(orderId, this);
    }

    @Override
    protected void onDestroy() {
        // Frees the player's native resources; nulling the field keeps any later check from
        // touching a released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Modifies screen depending on current state
     */
    public void updateUi() {
        // Example: with 3 recordings and index 1 the counter reads "2/3"; with an empty list it
        // reads "0/0" rather than "1/0".
        tvRecordingCounter.setText(String.format(Locale.getDefault(), "%d/%d", recordings.isEmpty() ? 0 : (recordingIndex + 1), recordings.size()));
    }

    /**
     * Saves byte array to file and starts the player
     * @param playbackFile bytes to be saved
     */
    private void saveAndPlayFile(byte[] playbackFile) {
        tvPlaybackStatus.setText(R.string.playback_save_start);
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Each recording overwrites the same file, and the false append flag truncates it, so only
        // the current recording is kept on disk.
        File playbackFileObject = new File(dir, "atos_recording.ogg");

        try (FileOutputStream fos = new FileOutputStream(playbackFileObject, false)) {
            fos.write(playbackFile);
        } catch (IOException e) {
            // On a write failure no new player is created and the function returns early.
            tvPlaybackStatus.setText(R.string.playback_save_error);
            Toast.makeText(PlaybackActivity.this, this.getString(R.string.recording_save_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "IOException: " + e.getMessage());
            return;
        }

        try {
            Uri recordingUri = Uri.fromFile(playbackFileObject);
            Log.d(TAG, recordingUri.toString());

            // prepareAsync returns at once; playback begins in onPrepared, which starts the player
            // through playbackPlayPause. The previous recording's player is released first.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // Cleared so the controls ignore the new player until onPrepared sets it again.
            prepared = false;
            mediaPlayer = new MediaPlayer();
            // Routes the audio to the music stream, so the media volume controls it.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, recordingUri);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Reached when setDataSource cannot open the saved file.
            tvPlaybackStatus.setText(R.string.playback_mediaplayer_error);
            Toast.makeText(PlaybackActivity.this, this.getString(R.string.recording_save_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "IOException: " + e.getMessage());
        }
    }

    /**
     * Acts as a stop by seeking to the start and pausing instead of calling stop(), which keeps
     * the player prepared so a later play can start at once. It does nothing unless audio is
     * playing.
     */
    public void playbackStop(View view) {
        if (!uiLocked && mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            Log.d(TAG, "Stop playback.");
            tvPlaybackStatus.setText(R.string.playback_stop);
            mediaPlayer.seekTo(0);
            mediaPlayer.pause();
        }
    }

    /**
     * Toggles between playing and paused; onPrepared calls it with null to start each recording
     * automatically.
     */
    public void playbackPlayPause(View view) {
        if (!uiLocked && mediaPlayer != null && prepared) {
            if (mediaPlayer.isPlaying()) {
                Log.d(TAG, "Pause playback.");
                tvPlaybackStatus.setText(R.string.playback_pause);
                mediaPlayer.pause();
            } else {
                Log.d(TAG, "Start playback...");
                tvPlaybackStatus.setText(R.string.playback_play);
                mediaPlayer.start();
            }
        }
    }

    public void goFirst(View view) {
        if (!uiLocked && !recordings.isEmpty()) {
            // playbackStop must run before uiLocked is set, because it does nothing once the UI is
            // locked.
            playbackStop(null);
            uiLocked = true;
            recordingIndex = 0;
            updateUi();
            tvPlaybackStatus.setText(R.string.playback_download_start);
            AtosService.getInstance(getApplicationContext()).orderGetRecording(orderId, recordings.get(recordingIndex), this);
        }
    }

    public void goPrev(View view)  {
        // Does nothing at index 0.
        if (!uiLocked && !recordings.isEmpty() && recordingIndex != 0) {
            playbackStop(null);
            uiLocked = true;
            recordingIndex--;
            updateUi();
            tvPlaybackStatus.setText(R.string.playback_download_start);
            AtosService.getInstance(getApplicationContext()).orderGetRecording(orderId, recordings.get(recordingIndex), this);
        }
    }

    public void goNext(View view)  {
        // Does nothing at the last index, so the completion of the last recording ends automatic
        // playback.
        if (!uiLocked && !recordings.isEmpty() && recordingIndex != recordings.size()-1) {
            playbackStop(null);
            uiLocked = true;
            recordingIndex++;
            updateUi();
            tvPlaybackStatus.setText(R.string.playback_download_start);
            AtosService.getInstance(getApplicationContext()).orderGetRecording(orderId, recordings.get(recordingIndex), this);
        }
    }

    public void goLast(View view)  {
        if (!uiLocked && !recordings.isEmpty()) {
            playbackStop(null);
            uiLocked = true;
            recordingIndex = recordings.size()-1;
            updateUi();
            tvPlaybackStatus.setText(R.string.playback_download_start);
            AtosService.getInstance(getApplicationContext()).orderGetRecording(orderId, recordings.get(recordingIndex), this);
        }
    }

    @Override
    public void handleFileResponse(int requestCode, byte[] fileContents) {
        // Replies with other request codes are ignored. The lock is cleared after saveAndPlayFile
        // has only started async preparation, so play and pause still wait for the prepared flag.
        if (requestCode == AtosService.Action.ORDER_GET_RECORDING) {
            saveAndPlayFile(fileContents);
            uiLocked = false;
        }
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject response) {

        if (requestCode == AtosService.Action.ORDER_RECORDINGS) {
            // Got reply for recordings list
            try {
                // A fresh list and index mean a repeated list reply starts again from the first
                // recording.
                recordings = new ArrayList<>();
                recordingIndex = 0;
                if (response.getBoolean("success")) {
                    JSONArray jsonArray = response.getJSONArray("message");
                    // Each array element is taken as one recording name.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        recordings.add(jsonArray.getString(i));
                    }
                    updateUi();
                    if (!recordings.isEmpty()) {
                        // Got recordings
                        tvPlaybackStatus.setText(R.string.playback_download_start);
                        // The controls stay locked until this download replies.
                        AtosService.getInstance(getApplicationContext()).orderGetRecording(orderId, recordings.get(recordingIndex), this);
                    } else {
                        Toast.makeText(PlaybackActivity.this, this.getString(R.string.no_recordings_available), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A failed reply leaves the list empty, so the counter shows "0/0" and the
                    // controls are unlocked.
                    updateUi();
                    uiLocked = false;
                    Toast.makeText(PlaybackActivity.this, this.getString(R.string.no_recordings_available), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // Thrown when "success" or "message" is missing or has the wrong type.
                Toast.makeText(PlaybackActivity.this, this.getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void handleResponseError(int requestCode, int responseCode, String message) {
        if (requestCode == AtosService.Action.ORDER_RECORDING) {
            tvPlaybackStatus.setText(R.string.playback_no_recording);
            Toast.makeText(PlaybackActivity.this, this.getString(R.string.no_recordings_available), Toast.LENGTH_LONG).show();
        } else if (requestCode == AtosService.Action.ORDER_GET_RECORDING) {
            uiLocked = false;
            tvPlaybackStatus.setText(R.string.playback_bad_recording);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared must be set before the call, because playbackPlayPause checks it; the player is
        // not yet playing, so the call starts it.
        prepared = true;
        playbackPlayPause(null);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Moves on to the next recording, which goNext ignores at the end of the list.
        tvPlaybackStatus.setText(getString(R.string.playback_stop));
        goNext(null);
    }
}
