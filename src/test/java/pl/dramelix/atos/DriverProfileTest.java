/*
 * Exercises the driver-menu screens that show the driver's own data: messages with alarm
 * highlighting and navigation links, choosing a car, the driver-data page with its photo and KSeF
 * status, retaking an expired photo, and preferences. Each test logs in, opens the menu from the
 * main screen, taps a tile and drives the activity it started. Where a screen loads from the
 * server, the test waits for a visible sign, such as an attached adapter or a hidden progress bar,
 * before reading views.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import pl.dramelix.atos.adapter.MessageAdapter;
import pl.dramelix.atos.menu.MenuDriverActivity;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;

public class DriverProfileTest extends DriverMenuBase {
    /**
     * Samples the pixel at the middle of an image view's bitmap. The view must hold a
     * BitmapDrawable, so the photo has to be decoded and set before this is called.
     */
    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void messagesWithAlarmAndNavigation() {
        login();
        tile(driverMenu(), R.string.menu_driver_messages).performClick();
        MessagesActivity messages = started(MessagesActivity.class);
        RecyclerView list = messages.findViewById(R.id.rvMessages);
        waitFor(() -> list.getAdapter() != null);
        // Three messages in list order; the middle one, from 102, is the alarm.
        assertEquals(Arrays.asList("Dyspozytor", "102", "Dyspozytor"), column(list, R.id.tvMessageSource));
        List<View> rows = rows(list);
        assertEquals("[ALARM] Kierowca 102 potrzebuje pomocy", column(list, R.id.tvMessageContent).get(1));
        // Alarm rows get a background that is not a plain colour; ordinary rows get a
        // ColorDrawable.
        assertFalse(rows.get(1).findViewById(R.id.clMessageBackground).getBackground() instanceof ColorDrawable);
        assertTrue(rows.get(2).findViewById(R.id.clMessageBackground).getBackground() instanceof ColorDrawable);
        // The alarm's row reused for the next message is grey again.
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        MessageAdapter.MessageViewHolder alarm = (MessageAdapter.MessageViewHolder) list.getChildViewHolder(rows.get(1));
        // Rebinding the alarm's holder to position 2 checks that the adapter resets the background
        // rather than keeping the alarm style.
        adapter.bindViewHolder(alarm, 2);
        assertTrue(alarm.itemView.findViewById(R.id.clMessageBackground).getBackground() instanceof ColorDrawable);

        // The first message carries a place. Tapping it asks whether to navigate, and confirming
        // opens a maps VIEW intent with the message's coordinates as the destination.
        rows.get(0).performClick();
        assertEquals(app.getString(R.string.new_nav_target_desc), dialogMessage());
        confirm();
        Intent navigation = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("http://maps.google.com/maps?daddr=51.2476,22.5686", navigation.getDataString());

        // An alarm with its place: the place comes before the alarm marker.
        String sos = "[NAV|51.2401,22.5702] [ALARM] Kierowca 111 potrzebuje pomocy";
        // A one-element array lets the anonymous listener set a flag that the waiting lambda
        // reads; the error callback leaves it false.
        boolean[] sent = {false};
        AtosService.getInstance(app).sendMessage("1", sos, new AtosServiceResponseListener() {
            @Override
            public void handleServiceResponse(int method, JSONObject result) {
                sent[0] = true;
            }

            @Override
            public void handleResponseError(int method, int code, String message) {
            }
        });
        waitFor(() -> sent[0]);
        // A fresh messages screen is built directly so the list is fetched again, now with the
        // sent message.
        RecyclerView again = Robolectric.buildActivity(MessagesActivity.class).setup().get().findViewById(R.id.rvMessages);
        waitFor(() -> again.getAdapter() != null);
        // The row is found by its exact text; if it is missing, indexOf gives -1 and get throws.
        rows(again).get(column(again, R.id.tvMessageContent).indexOf(sos)).performClick();
        confirm();
        // The destination comes from the NAV tag, even though the ALARM marker follows it in the
        // text.
        assertEquals("http://maps.google.com/maps?daddr=51.2401,22.5702", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void carPickedFromTheList() {
        login();
        tile(driverMenu(), R.string.menu_driver_cars).performClick();
        CarsActivity cars = started(CarsActivity.class);
        RecyclerView list = cars.findViewById(R.id.rvCars);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("LU 12345", "LU 54321"), column(list, R.id.tvLicensePlate));
        assertEquals(app.getString(R.string.car_license_driver), column(list, R.id.tvCarLicense).get(0));

        // Picking the second car, LU 54321, stores its type and van price list locally and closes
        // the list.
        rows(list).get(1).performClick();
        waitForToast(R.string.ok);
        assertTrue(cars.isFinishing());
        assertEquals("van", AtosState.getCarType(app));
        assertEquals(10f, AtosState.getPriceListVanInitial(app), 0f);
        Toolbar toolbar = backToMain().findViewById(R.id.toolbar);
        // The title changes only after the resumed main screen polls its status, hence the wait.
        waitFor(() -> "ATOS - LU 54321 (111)".equals(String.valueOf(toolbar.getTitle())));
    }

    @Test
    public void driverDataWithPhotoAndKsefStatus() {
        login();
        tile(driverMenu(), R.string.driver_data).performClick();
        DriverDataActivity data = started(DriverDataActivity.class);
        // The data screen is ready once its progress bar is hidden and the KSeF section is shown.
        waitFor(() -> !visible(data, R.id.pbDD) && visible(data, R.id.llDDKsef));
        assertEquals("Jan", text(data, R.id.tvDDFirstname));
        assertEquals("LU 12345", text(data, R.id.tvDDReg));
        assertEquals("Taxi Kowalski", text(data, R.id.tvDDCompanyName));
        assertEquals("LIC/1", text(data, R.id.tvDDLicense));
        assertEquals(app.getString(R.string.ksef_cert_valid, "2030-06-30"), text(data, R.id.tvDDKsefStatus));
        assertEquals(Color.rgb(200, 30, 30), centre(data.findViewById(R.id.ivDDPhoto)));
    }

    @Test
    public void expiredPhotoRetakenWithTheBackCamera() {
        // Driver 800's photo has expired: the main screen shows the update button and a dialog,
        // which is dismissed with its negative button.
        MainActivity activity = login("600100800", "8080", "device-key-800");
        assertTrue(visible(activity, R.id.btnUpdatePhoto));
        dialog().findViewById(R.id.btnDialogConfirmNegative).performClick();
        tile(driverMenu(), R.string.menu_driver_photo).performClick();
        DriverPhotoActivity photo = started(DriverPhotoActivity.class);
        // No photo yet: the placeholder, and no error.
        waitFor(() -> photo.findViewById(R.id.btnPhotoTake).isEnabled());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.result_response_error)));

        // The camera is switched before the picture is taken; the take button stays disabled while
        // the capture runs.
        photo.findViewById(R.id.btnPhotoSwitchCamera).performClick();
        photo.findViewById(R.id.btnPhotoTake).performClick();
        assertFalse(photo.findViewById(R.id.btnPhotoTake).isEnabled());
        waitFor(() -> photo.findViewById(R.id.btnPhotoTake).isEnabled());
        int shown = centre(photo.findViewById(R.id.ivPhoto));
        // The new picture is checked by loose bounds on its centre colour (mostly green) rather
        // than by an exact value.
        assertTrue(Color.green(shown) > 200 && Color.red(shown) < 60 && Color.blue(shown) < 60);

        photo.finish();
        // After the new photo, the resumed main screen drops its update button.
        waitFor(() -> !visible(backToMain(), R.id.btnUpdatePhoto));
    }

    @Test
    public void preferencesShowTheFiscalTokenAndKeepSettings() {
        login();
        tile(driverMenu(), R.string.menu_driver_preferences).performClick();
        AtosPreferences preferences = started(AtosPreferences.class);
        AtosPreferencesFragment fragment = (AtosPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_fragment_container);
        // The fiscal token is shown as the preference's summary.
        assertEquals("NT-1", String.valueOf(fragment.findPreference("novitusToken").getSummary()));
        assertFalse(AtosState.smallQueueView(app));
        // The preference list is laid out in full, and the row holding the compact-queue title is
        // clicked, which turns the setting on.
        for (View row : rows(fragment.getListView())) {
            if (withText(row, "Kompaktowy widok kolejki") != null) {
                row.performClick();
            }
        }
        assertTrue(AtosState.smallQueueView(app));
    }
}
