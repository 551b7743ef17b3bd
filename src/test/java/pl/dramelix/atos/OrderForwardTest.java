/*
 * Robolectric tests that forward a seeded order from the order menu along each path, then check
 * the receiving list: "-5" for forwarded orders, "-6" for the cron queue. The paths are to a zone
 * with tags, quick, to the cron queue quickly or through a zone, and after first giving a missing
 * address. The private helpers run in a fixed order: open the forward screen from a menu tile,
 * pick a zone by the start of its label, then tick a tag by its exact text. The tag screen opens
 * only from a zone, which is why that order is needed. Each forward ends with one or two confirm
 * dialogs before the list is read.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Forwarding an order: to a zone with tags, quick, to the cron queue (quick or with a zone), and after an address update. */
public class OrderForwardTest extends OrderScreens {
    /** Opens the forward screen for an order from the menu tile's list. */
    private void forward(int tile, String order) {
        tile(menu(), tile);
        row(next(OpenOrdersActivity.class), order).performClick();
    }

    /** Picks the zone on the forward screen; taps count once the order has been checked. */
    private ForwardToZoneTagsActivity zone(Activity forward, String name) {
        // Each poll taps every zone row whose text starts with the name, so a name that prefixes
        // two zones taps both. Polling stops once an activity start is queued, and a tap made
        // before the order check ends is simply repeated on the next poll.
        waitFor(() -> {
            for (View zone : rows(forward, R.id.forward_to_zone_list)) {
                if (text(zone).startsWith(name)) {
                    zone.performClick();
                }
            }
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        return next(ForwardToZoneTagsActivity.class);
    }

    private void tick(ForwardToZoneTagsActivity tags, String name) {
        // An enabled forward button marks the tags as loaded. A name that matches no box ticks
        // nothing.
        waitFor(() -> tags.findViewById(R.id.buttonForwardTags).isEnabled());
        ViewGroup boxes = tags.findViewById(R.id.lvForwardTags);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (((CheckBox) boxes.getChildAt(i)).getText().toString().equals(name)) {
                boxes.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void forwardToAZoneWithTags() {
        forward(R.string.menu_order_forward, "Narutowicza 5, Lublin");
        ForwardToZoneTagsActivity tags = zone(next(ForwardToZoneActivity.class), "Centrum");
        tick(tags, "Fotelik");
        // The seed lists "Fotelik" first, so the first box must now be checked.
        assertTrue(((CheckBox) ((ViewGroup) tags.findViewById(R.id.lvForwardTags)).getChildAt(0)).isChecked());
        click(tags, R.id.buttonForwardTags);
        // Two confirmations follow the forward button before the main screen comes back.
        answer(R.id.btnDialogConfirmPositive);
        answer(R.id.btnDialogConfirmPositive);
        waitForStarted(MainActivity.class);
        String row = text(row(list("-5"), "Narutowicza 5, Lublin"));
        // The forwarded row carries the ticked tag after "Kombi", shows driver 102, and has the
        // waiting status as its first field.
        assertTrue(row, row.contains("Kombi, Fotelik") && row.contains("102") && row.startsWith("Oczekuje na potwierdzenie|"));
    }

    @Test
    public void quickForward() {
        forward(R.string.menu_order_forward_simple, "Narutowicza 5, Lublin");
        // The test builds the forward screen itself from the intent the list fired, so it holds
        // the controller and can pause and resume the screen.
        ActivityController<ForwardToZoneActivity> screen = Robolectric.buildActivity(ForwardToZoneActivity.class,
                waitForStarted(ForwardToZoneActivity.class)).setup();
        ForwardToZoneActivity forward = screen.get();
        Dialog asked = dialog();
        // Pausing and resuming brings the question up again. Exactly one dialog may be showing
        // afterwards, so the resumed screen must not stack a second copy over the first.
        screen.pause().resume();
        waitFor(() -> ShadowDialog.getLatestDialog() != asked);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        answer(R.id.btnDialogConfirmPositive);
        assertEquals(app.getString(R.string.order_forwarded_to_asterisk), dialogMessage());
        answer(R.id.btnDialogConfirmPositive);
        assertTrue(forward.isFinishing());
        assertTrue(text(row(list("-5"), "Narutowicza 5, Lublin")).contains("102"));
    }

    @Test
    public void quickForwardToTheCronQueue() {
        forward(R.string.menu_order_forward_cron, "Narutowicza 5, Lublin");
        // Declining the zone question forwards straight to the cron queue; accepting it, as the
        // next test does, leads to the zone list.
        answer(R.id.btnDialogConfirmNegative);
        ForwardToZoneActivity forward = next(ForwardToZoneActivity.class);
        answer(R.id.btnDialogConfirmPositive);
        assertEquals(app.getString(R.string.order_forwarded_to_cron), dialogMessage());
        answer(R.id.btnDialogConfirmPositive);
        assertTrue(forward.isFinishing());
        OpenOrdersActivity cron = list("-6");
        // The cron list still holds its seeded order next to the forwarded one, whose row contains
        // "601".
        row(cron, "Okopowa 3, Lublin");
        assertTrue(text(row(cron, "Narutowicza 5, Lublin")).contains("601"));
    }

    @Test
    public void forwardToTheCronQueueOfAZoneWithTags() {
        forward(R.string.menu_order_forward_cron, "Narutowicza 5, Lublin");
        answer(R.id.btnDialogConfirmPositive);
        ForwardToZoneTagsActivity tags = zone(next(ForwardToZoneActivity.class), "Północ");
        tick(tags, "Zwierzę");
        click(tags, R.id.buttonForwardTags);
        answer(R.id.btnDialogConfirmPositive);
        assertEquals(app.getString(R.string.order_forwarded_to_cron), dialogMessage());
        answer(R.id.btnDialogConfirmPositive);
        waitForStarted(MainActivity.class);
        assertTrue(text(row(list("-6"), "Narutowicza 5, Lublin")).contains("Kombi, Zwierzę"));
    }

    @Test
    public void forwardAnOrderWithoutAddressAfterGivingIt() {
        forward(R.string.menu_order_forward, "600333444");
        assertEquals(app.getString(R.string.force_address_question), dialogMessage());
        answer(R.id.btnDialogConfirmPositive);
        // Accepting the address question opens the forward screen and then the address screen.
        // Once the address is saved, a fresh forward screen starts in "normal" mode.
        next(ForwardToZoneActivity.class);
        ForwardUpdateAddress address = next(ForwardUpdateAddress.class);
        type(address, R.id.etUpdateAddressStreet, "Lipowa 3");
        click(address, "updateConfirm");
        Intent forward = waitForStarted(ForwardToZoneActivity.class);
        assertEquals("normal", forward.getStringExtra("forwardOrderMode"));
        assertTrue(address.isFinishing());
        // The saved street gains the city, so "Lipowa 3" becomes "Lipowa 3, Lublin".
        assertTrue(text(row(list("0"), "600333444")).contains("Lipowa 3, Lublin"));
    }
}
