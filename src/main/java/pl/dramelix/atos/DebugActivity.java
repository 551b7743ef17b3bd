/*
 * Shows a debug screen with location-update counters and timestamps read from AtosState, and can
 * order a test recording and play it back. The toolbar refresh starts a fresh copy of the screen,
 * which reads the counters again. A recording arrives as raw bytes in handleFileResponse. It is
 * written to the public Downloads folder, asking for write permission first if needed, and then
 * played through a MediaPlayer that starts itself once prepared. contentCache carries the bytes
 * across the permission request.
 */
package pl.dramelix.atos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import pl.dramelix.atos.service.AtosFileResponseListener;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.utils.UIUtils;

public class DebugActivity extends AppCompatActivity implements
        AtosFileResponseListener, MediaPlayer.OnPreparedListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Matched in onRequestPermissionsResult to tell the write-permission request apart from any
     * other.
     */
    private final int REQUEST_CODE_WRITE = 45101;
    private static final String TAG = "ATOS/Debug";

    /**
     * Holds the last recording received while write permission was missing, so the grant callback
     * can save it; a second response before the grant replaces it.
     */
    private byte[] contentCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        UIUtils.applyGoogleInsets(findViewById(R.id.clDebug));
        setSupportActionBar(findViewById(R.id.toolbar));
        // AtosState is read once here, so the screen shows values as of creation and does not
        // refresh itself.
        updateData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.debug_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.debug_menu_refresh) {
            // Starts a new instance of this screen, whose onCreate rereads AtosState; the current
            // instance is not finished and stays on the back stack.
            Intent intent = new Intent(this, DebugActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onTestClick(View v){
        // Passes this activity as listener, so the recording bytes come back through
        // handleFileResponse.
        AtosService.getInstance(this).orderRecording("19",this);
    }

    @Override
    public void handleResponseError(int requestID, int code, String message) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Reached once prepareAsync in saveAndPlayFile has finished, so playback starts only on a
        // ready player.
        Log.d(TAG, "Start playback...");
        mediaPlayer.start();
    }

    // Utils

    private void updateData(){
        // Each date is written only when set, so an event that never happened keeps the layout's
        // default text; the three counts are written every time.
        if(AtosState.locationLastUpdate != null)
            ((TextView)findViewById(R.id.tvLastUpdate)).setText(SimpleDateFormat.getDateTimeInstance().format(AtosState.locationLastUpdate));
        if(AtosState.locationLastFail != null)
            ((TextView)findViewById(R.id.tvLastUpdateFail)).setText(SimpleDateFormat.getDateTimeInstance().format(AtosState.locationLastFail));
        if(AtosState.locationLastSuccess != null)
            ((TextView)findViewById(R.id.tvLastUpdateSuccess)).setText(SimpleDateFormat.getDateTimeInstance().format(AtosState.locationLastSuccess));
        ((TextView)findViewById(R.id.tvUpdateCount)).setText(String.valueOf(AtosState.locationUpdates));
        ((TextView)findViewById(R.id.tvUpdateFailCount)).setText(String.valueOf(AtosState.locationUpdatesFail));
        ((TextView)findViewById(R.id.tvUpdateSuccessCount)).setText(String.valueOf(AtosState.locationUpdatesSuccess));
    }

    private void saveAndPlayFile(byte[] data){
        // Writes to the public Downloads folder under a fixed name; the stream is opened with
        // append false, so each recording overwrites the last.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(path,"atos_recording.ogg");
        try {
            Log.d(TAG, "Saving recording file...");
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(data);
            }
            Log.d(TAG, "File saved");
        }
        catch (IOException e){
            // A failed write is only logged, and the method goes on to try playback of whatever
            // file is at that path.
            Log.e(TAG, "IOException: " + e.getMessage());
        }

        // A new player is created per call and hands itself to onPrepared through the listener.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            Log.d(TAG, "Preparing media player...");
            Uri uri = Uri.fromFile(file);
            Log.d(TAG, uri.toString());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(DebugActivity.this, uri);
            mediaPlayer.setOnPreparedListener(DebugActivity.this);
            // Released when playback ends, or fails, since no error listener is set.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            // Returns at once; the player starts later, in onPrepared.
            mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
            // setDataSource failed, so no listener will ever fire and the player is released here
            // instead.
            mediaPlayer.release();
        }
    }

    //FILE

    @Override
    public void handleFileResponse(int requestID, byte[] content) {
        // recording file content
        if(requestID == AtosService.Action.ORDER_RECORDING){
            // Only the ORDER_RECORDING response is handled; with permission already granted the
            // bytes are saved and played at once.
            boolean permission = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if(!permission) {
                contentCache = content;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_WRITE);
            }
            else {
                saveAndPlayFile(content);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a cancelled request Android passes empty arrays, the loop does not run, and nothing
        // happens.
        if (requestCode == REQUEST_CODE_WRITE) {
            for(int i=0; i<permissions.length; i++){
                Log.d(TAG, "Permission: "+permissions[i]);
                Log.d(TAG, "Result: "+grantResults[i]);
                // The two arrays are parallel, so grantResults[i] is the answer for
                // permissions[i].
                if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                        saveAndPlayFile(contentCache);
                    }
                    else{
                        Toast.makeText(this, "Brak uprawnie\u0144 do zapisu nagrania", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
