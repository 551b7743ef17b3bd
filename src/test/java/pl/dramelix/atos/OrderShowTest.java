package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Showing an order (details, number, call, SMS, callback, copy, navigation), editing its address, playing its recordings. */
public class OrderShowTest extends OrderScreens {
    private ShowOrderActivity show(String order) {
        ShowOrderActivity show = start(ShowOrderActivity.class, new Intent(app, ShowOrderActivity.class).putExtra("order", order));
        waitFor(() -> show.findViewById(R.id.clOrderDetails).isShown());
        return show;
    }

    @Test
    public void orderDetailsAndTheRevealedNumberToCallOrText() {
        loginMaskedPriceDriver();
        ShowOrderActivity show = show("650");
        assertEquals("Przydzielone", shown(show, R.id.tvShowOrderStatus));
        assertEquals("60****456", shown(show, R.id.tvShowOrderNumber));
        assertEquals("Narutowicza 5, Lublin", shown(show, R.id.tvShowOrderAddress));
        assertEquals("Lipowa 12, Lublin", shown(show, R.id.tvShowOrderDestinationAddress));
        assertEquals("Kombi", shown(show, R.id.tvShowOrderTags));
        assertEquals(2, map(show, R.id.mapShowOrder).getMarkers().size());
        click(show, R.id.btnShowOrderReveal);
        answer(R.id.btnDialogConfirmPositive);
        waitFor(() -> shown(show, R.id.tvShowOrderNumber).equals("600123456"));
        click(show, R.id.btnShowOrderCall);
        Intent call = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:600123456", call.getAction() + " " + call.getData());
        click(show, R.id.btnShowOrderSMS);
        Intent sms = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:600123456", sms.getAction() + " " + sms.getData());
    }

    @Test
    public void callbackToTheClientAndCopyOfTheOrder() {
        login();
        ShowOrderActivity show = show("601");
        // The company shows numbers, so there is nothing to reveal.
        assertFalse(show.findViewById(R.id.btnShowOrderReveal).isShown());
        click(show, R.id.btnShowOrderContactClient);
        waitForToast("OK!");
        assertTrue(stubLog().contains("Callback: driver 601 to 600123456"));
        click(show, R.id.btnCopyOrder);
        answer(R.id.btnDialogConfirmPositive);
        waitForToast(app.getString(R.string.ok));
        assertEquals(2, texts(list("0")).stream().filter(row -> row.contains("Narutowicza 5, Lublin")).count());
    }

    @Test
    public void navigateToThePickup() {
        login();
        ShowOrderActivity show = show("601");
        click(show, R.id.btnShowOrderNavToAddress);
        Intent nav = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?daddr=51.245,22.558", nav.getAction() + " " + nav.getData());
        assertTrue(show.isFinishing());
    }

    @Test
    public void editTheOrderAddress() {
        login();
        click(show("601"), R.id.btnEditAddress);
        ActivityController<OrderEditActivity> screen = Robolectric.buildActivity(OrderEditActivity.class, waitForStarted(OrderEditActivity.class)).setup();
        OrderEditActivity edit = screen.get();
        waitFor(() -> shown(edit, R.id.etOrderEditPickup).equals("Narutowicza"));
        // Coming back to the screen loads the order again, with the pickup field watched once.
        TextView pickup = edit.findViewById(R.id.etOrderEditPickup);
        int watchers = shadowOf(pickup).getWatchers().size();
        screen.pause().resume();
        waitFor(() -> edit.findViewById(R.id.pbOrderEditProgress).getVisibility() == android.view.View.GONE);
        assertEquals(watchers, shadowOf(pickup).getWatchers().size());
        GoogleMap map = map(edit, R.id.mapOrderEditMap);
        type(edit, R.id.etOrderEditPickup, "Zamojska 3");
        waitFor(() -> !map.getMarkers().isEmpty() && map.getMarkers().get(0).getPosition().latitude == 51.2425);
        type(edit, R.id.etOrderEditPickupComment, "Brama od podwórza");
        click(edit, "editUpdate");
        waitForToast(app.getString(R.string.ok));
        assertTrue(edit.isFinishing());
        ShowOrderActivity show = show("601");
        assertEquals("Zamojska 3, Lublin", shown(show, R.id.tvShowOrderAddress));
        assertEquals("Brama od podwórza", shown(show, R.id.tvOrderComment));
    }

    @Test
    public void playBackTheOrdersRecordings() throws Exception {
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "atos_recording.ogg");
        List<Integer> played = new ArrayList<>();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (!source.equals(DataSource.toDataSource(app, android.net.Uri.fromFile(saved)))) {
                return null;
            }
            // The file the app saved, read as a WAV file: its length from the header.
            ByteBuffer wav = ByteBuffer.wrap(readAll(saved)).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(wav.array(), 0, 4));
            played.add(wav.getInt(40) * 1000 / wav.getInt(28));
            // Each recording takes 100 ms to prepare.
            return new ShadowMediaPlayer.MediaInfo(played.get(played.size() - 1), 100);
        });
        // A call the player's state does not allow fails the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(player);
        });
        tile(menu(), R.string.menu_order_playback);
        row(next(OpenOrdersActivity.class), "Narutowicza 5, Lublin").performClick();
        ActivityController<PlaybackActivity> screen = Robolectric.buildActivity(PlaybackActivity.class, waitForStarted(PlaybackActivity.class)).setup();
        PlaybackActivity playback = screen.get();
        waitFor(() -> played.size() == 1);
        pass(Duration.ofMillis(100));
        assertEquals(app.getString(R.string.playback_play), shown(playback, R.id.tvPlaybackStatus));
        assertEquals("1/2", shown(playback, R.id.tvRecordingCounter));
        click(playback, "goNext");
        waitFor(() -> played.size() == 2);
        // Play pressed while the next recording is still being prepared waits for it.
        click(playback, "playbackPlayPause");
        pass(Duration.ofMillis(100));
        assertEquals(app.getString(R.string.playback_play), shown(playback, R.id.tvPlaybackStatus));
        assertEquals("2/2", shown(playback, R.id.tvRecordingCounter));
        assertEquals(List.of(1000, 2000), played);
        // Each player is released once the next recording or leaving the screen replaces it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        playback.getOnBackPressedDispatcher().onBackPressed();
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
