/*
 * Walks the sharing screens a device owner uses. ownerWithGuest and ownerWithGuests invite guests
 * through the app's API client before any screen shows them. toAddGuest and toShareAccess go
 * through the UI from the key's Share action to the guest form or the key choice. Each test then
 * reads what the server stored through key and restriction, which expect one guest with one key
 * for the serial. click and pickDate settle after each step so the next fragment is in place.
 * restarted saves the activity's state through a Parcel and builds a new MainActivity from it, the
 * way Android restores an app it ended.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import io.nold.keychain.fragments.AddGuestFragment;
import io.nold.keychain.fragments.GuestDetailFragment;
import io.nold.keychain.fragments.GuestShareFragment;
import io.nold.keychain.fragments.GuestsFragment;
import io.nold.keychain.fragments.KeychainFragment;
import io.nold.keychain.fragments.ShareAccessFragment;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.NoldApiClient;
import io.nold.keychain.model.Contact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** J21 guests of a device, J22 guest detail, J23 share access, and the restriction each kind of key sends. */
public class SharingTest extends AppTest {

    /**
     * END is exactly one week after START: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
     */
    private static final long START = 1900000000000L, END = START + 7 * 24 * 3600 * 1000L;

    /** The owner's keychain, Ann invited to the device for a date range through the app's API client. */
    private MainActivity ownerWithGuest(String email, String sn) throws Exception {
        MainActivity activity = launchOwner(email, sn, "Front gate");
        // Ann is invited with a date range from START to END, both formatted as ISO 8601.
        new NoldApiClient().buildGuestInvite((String) server.device(sn).get("_id"), 1, "en", null,
                AppUtils.formatIso8601(START), AppUtils.formatIso8601(END), null, new Contact("Ann Lee", "ann@example.com"));
        return activity;
    }

    /** From the key's share action to the guest form, phone contacts allowed on the way (the address book is empty). */
    private MainActivity toAddGuest(String email, String sn) throws Exception {
        MainActivity activity = launchOwner(email, sn, "Front gate");
        // Picks the element showing "Share" inside the container.
        tap(activity.findViewById(R.id.vgContainer), "Share");
        click(activity, R.id.tvDo);
        click(activity, R.id.tvAllow);
        // Grants the contacts permission; the address book is empty, so no contacts are offered.
        allow(activity);
        // Opens the form for a guest entered by hand.
        click(activity, R.id.ivAddGuest);
        return activity;
    }

    /** Adds Ann by hand and goes on to the choice of key. */
    private MainActivity toShareAccess(String email, String sn) throws Exception {
        MainActivity activity = toAddGuest(email, sn);
        ((EditText) activity.findViewById(R.id.etName)).setText("Ann Lee");
        ((EditText) activity.findViewById(R.id.etEmail)).setText("ann@example.com");
        // tvNext adds the guest and tvDo moves on to the key choice, which the assertion checks.
        click(activity, R.id.tvNext);
        click(activity, R.id.tvDo);
        assertTrue(current(activity) instanceof ShareAccessFragment);
        return activity;
    }

    private static void click(MainActivity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle(1000);
    }

    private static Object current(MainActivity activity) {
        // The current page comes from the activity's page navigator, not from the fragment
        // manager.
        return activity.getPageNavigator().getCurrentFragment();
    }

    private static String shown(MainActivity activity) {
        return textOf(activity.findViewById(R.id.vgContainer));
    }

    /** The one key the server holds for the device's guest. */
    private static Map<?, ?> key(String sn) {
        List<Map<String, Object>> guests = server.guests(sn);
        // Exactly one guest must exist, so the key taken below is not a matter of list order.
        assertEquals(1, guests.size());
        return (Map<?, ?>) ((List<?>) guests.get(0).get("keys")).get(0);
    }

    /** Picks the day in the date picker the field opens; the key then runs to that day's 23:59:59. */
    private static long pickDate(MainActivity activity, int field, int year, int month, int day) throws Exception {
        // The field opens a date picker, which becomes the latest dialog.
        click(activity, field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        // The expected end is worked out in the default time zone with a zero-based month: 2031,
        // JANUARY, 15 gives 15 Jan 2031 at 23:59:59.000 local time.
        Calendar end = Calendar.getInstance();
        end.set(year, month, day, 23, 59, 59);
        end.set(Calendar.MILLISECOND, 0);
        return end.getTimeInMillis();
    }

    private static Map<?, ?> restriction(String sn) {
        return (Map<?, ?>) key(sn).get("restriction");
    }

    private static long millis(Object serverTs) {
        // Server timestamps carry milliseconds and an offset without a colon, such as
        // 2016-10-30T08:00:00.000+0100.
        return OffsetDateTime.parse((String) serverTs, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx"))
                .toInstant().toEpochMilli();
    }

    @Test
    public void theGuestListOfADeviceOpensAGuestsDetail() throws Exception {
        MainActivity activity = ownerWithGuest("guests@example.com", "B1B2C3D4E5F6");
        tap(activity.findViewById(R.id.vgContainer), "Share");
        assertTrue(current(activity) instanceof GuestsFragment);
        // The list counts one guest, which is Ann from ownerWithGuest.
        assertTrue(shown(activity).contains("You have one guest."));

        tap(activity.findViewById(R.id.vgContainer), "Ann Lee");
        assertTrue(current(activity) instanceof GuestDetailFragment);
        // The detail screen shows dates in this pattern in the default time zone, so START and END
        // are formatted the same way.
        SimpleDateFormat shownDate = new SimpleDateFormat("yyyy. MM. dd. HH:mm");
        String detail = shown(activity);
        assertTrue(detail, detail.contains("ann@example.com"));
        assertTrue(detail, detail.contains("Date range"));
        assertTrue(detail, detail.contains("Starts\n" + shownDate.format(START)));
        assertTrue(detail, detail.contains("Ends\n" + shownDate.format(END)));
    }

    @Test
    public void resendingAndRevokingAccessChangeTheGuestsKey() throws Exception {
        MainActivity activity = ownerWithGuest("revoke@example.com", "C1B2C3D4E5F6");
        // The code is kept before the resend so the test can check it was replaced.
        Object code = key("C1B2C3D4E5F6").get("code");
        tap(activity.findViewById(R.id.vgContainer), "Share");
        tap(activity.findViewById(R.id.vgContainer), "Ann Lee");

        click(activity, R.id.tvResendAccess);
        assertEquals("Access resent", ShadowToast.getTextOfLatestToast());
        assertNotEquals(code, key("C1B2C3D4E5F6").get("code"));

        click(activity, R.id.tvRevokeAccess);
        assertEquals("Access revoked", ShadowToast.getTextOfLatestToast());
        // A revoked key stays on the server flagged as revoked, and the app returns to the guest
        // list, which then counts no guests.
        assertEquals(true, key("C1B2C3D4E5F6").get("revoked"));
        assertTrue(current(activity) instanceof GuestsFragment);
        assertTrue(shown(activity).contains("You have no guests yet."));
    }

    @Test
    public void sharingAKeyInvitesAGuestAddedByHand() throws Exception {
        MainActivity activity = toShareAccess("share@example.com", "D1B2C3D4E5F6");
        // The activity feed is offered by default, and left on, the key is sent as an online key.
        assertTrue(shown(activity).contains("Activity feed and notifications"));
        click(activity, R.id.tvKeyDownloadDone);
        assertTrue(current(activity) instanceof GuestShareFragment);
        String rows = shown(activity);
        // The status row follows the guest's name and email, one per line.
        assertTrue(rows, rows.contains("Ann Lee\nann@example.com\nInvitation sent"));

        // tvSend returns to the keychain; only then is the guest checked on the server.
        click(activity, R.id.tvSend);
        assertTrue(current(activity) instanceof KeychainFragment);
        assertEquals("Ann Lee", server.guests("D1B2C3D4E5F6").get(0).get("name"));
        assertEquals("online", key("D1B2C3D4E5F6").get("type"));
        assertEquals("online", restriction("D1B2C3D4E5F6").get("mode"));
    }

    @Test
    public void withoutTheActivityFeedAnUnlimitedKeySendsNoRestriction() throws Exception {
        MainActivity activity = toShareAccess("unlimited@example.com", "E1B2C3D4E5F6");
        // With the activity feed switched off, an unlimited key goes out as unlimited with an
        // empty restriction.
        click(activity, R.id.vgKeyModeActivitySW);
        click(activity, R.id.tvKeyDownloadDone);
        assertEquals("unlimited", key("E1B2C3D4E5F6").get("type"));
        assertTrue(restriction("E1B2C3D4E5F6").isEmpty());
    }

    @Test
    public void unlimitedChosenWithTheActivityFeedOnSendsAnOnlineKey() throws Exception {
        MainActivity activity = toShareAccess("unlimited.feed@example.com", "E2B2C3D4E5F6");
        // Choosing scheduled and then unlimited again leaves the activity feed switch checked.
        click(activity, R.id.vgKeyModeScheduled);
        click(activity, R.id.vgKeyModeUnlimited);
        assertTrue(((Checkable) activity.findViewById(R.id.vgKeyModeActivitySW)).isChecked());
        click(activity, R.id.tvKeyDownloadDone);
        assertEquals("online", key("E2B2C3D4E5F6").get("type"));
    }

    @Test
    public void aDateRangeRunsFromItsStartToTheEndOfThePickedDay() throws Exception {
        MainActivity activity = toShareAccess("range@example.com", "F1B2C3D4E5F6");
        click(activity, R.id.vgKeyModeScheduled);
        // The start date field keeps its time in milliseconds as its tag.
        long start = (Long) activity.findViewById(R.id.tvStartDate).getTag();
        long end = pickDate(activity, R.id.tvEndDate, 2031, Calendar.JANUARY, 15);
        click(activity, R.id.tvKeyDownloadDone);

        Map<?, ?> sent = restriction("F1B2C3D4E5F6");
        assertEquals("range", sent.get("mode"));
        // Start is compared in whole seconds, so milliseconds lost between the tag and the sent
        // value do not fail the test. The end is compared exactly with what pickDate worked out.
        assertEquals(start / 1000, millis(sent.get("start")) / 1000);
        assertEquals(end, millis(sent.get("end")));
    }

    @Test
    public void aRecurringKeySendsItsWeekdayAndHours() throws Exception {
        MainActivity activity = toShareAccess("recurring@example.com", "A2B2C3D4E5F6");
        click(activity, R.id.vgKeyModeScheduled);
        click(activity, R.id.vgScheduledTypeRecurring);
        long end = pickDate(activity, R.id.tvEndRecurringDate, 2031, Calendar.MARCH, 1);
        click(activity, R.id.tvAddRecurringDate);
        click(activity, R.id.vgDay);
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the item at position 2 of the weekday list.
        days.getListView().performItemClick(null, 2, 2);
        settle(500);
        click(activity, R.id.vgTo);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only the closing time is changed; the opening time stays at its preset 08:00.
        picker.updateTime(17, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        // Creating the day returns to the key choice before the key is sent.
        click(activity, R.id.tvCreate);
        assertTrue(current(activity) instanceof ShareAccessFragment);
        click(activity, R.id.tvKeyDownloadDone);

        Map<?, ?> sent = restriction("A2B2C3D4E5F6");
        assertEquals("recurring", sent.get("mode"));
        assertEquals(end, millis(sent.get("end")));
        Map<?, ?> day = (Map<?, ?>) ((List<?>) sent.get("days")).get(0);
        // day 3 (Wednesday) as the backend keeps it: a Wednesday's date
        assertEquals("2024-01-03T12:00:00.000+0000", day.get("day"));
        // Both times are sent on the same fixed date, 08:00 as preset and 17:30 as picked.
        assertEquals("2016-10-30T08:00:00.000+0100", day.get("start"));
        assertEquals("2016-10-30T17:30:00.000+0100", day.get("end"));
    }

    @Test
    public void aGuestAddedByHandNeedsAValidEmail() throws Exception {
        MainActivity activity = toAddGuest("validate@example.com", "B2B2C3D4E5F6");
        TextInputLayout email = activity.findViewById(R.id.tilEmail);
        ((EditText) activity.findViewById(R.id.etName)).setText("Ann Lee");
        click(activity, R.id.tvNext);
        // An empty email is refused first; an address without a dotted domain is refused next.
        // Either way the form stays on AddGuestFragment.
        assertEquals("Email address cannot be empty", String.valueOf(email.getError()));
        ((EditText) activity.findViewById(R.id.etEmail)).setText("ann@example");
        click(activity, R.id.tvNext);
        assertEquals("Email address is not valid", String.valueOf(email.getError()));
        assertTrue(current(activity) instanceof AddGuestFragment);

        ((EditText) activity.findViewById(R.id.etEmail)).setText("ann@example.com");
        click(activity, R.id.tvNext);
        click(activity, R.id.tvDo);
        assertTrue(current(activity) instanceof ShareAccessFragment);
        // After a valid email the key choice shows one selected guest.
        assertEquals("1", ((android.widget.TextView) activity.findViewById(R.id.tvSelectedGuestCount)).getText());
    }

    /** Ann and Guest 1 to n invited to the device earlier, through the app's API client. */
    private MainActivity ownerWithGuests(String email, String sn, int n) throws Exception {
        MainActivity activity = ownerWithGuest(email, sn);
        Contact[] guests = new Contact[n];
        for (int i = 0; i < n; i++) guests[i] = new Contact("Guest " + (i + 1), "guest" + (i + 1) + "@example.com");
        // These guests are invited with no date range, giving n + 1 guests with Ann, 13 for n =
        // 12.
        new NoldApiClient().buildGuestInvite((String) server.device(sn).get("_id"), 1, "en", null, null, null, null, guests);
        return activity;
    }

    /** The user swipes the list down to its end, then back up to its top. */
    private static void swipeThrough(RecyclerView list) throws InterruptedException {
        for (int dy : new int[]{300, -300}) {
            // Each direction scrolls 20 × 300 = 6000 px, enough to reach the end of the list and
            // come back.
            for (int i = 0; i < 20; i++) list.scrollBy(0, dy);
            settle(500);
        }
    }

    /** Android ends the app in the background and later starts it again from the state it saved, read back from a parcel. */
    private MainActivity restarted() throws Exception {
        Bundle state = new Bundle();
        // The old activity goes through the lifecycle up to destroy, having saved its state into
        // the bundle.
        controller.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a Parcel and reading it back puts each saved value through
        // parceling, as a real restart does. The class loader lets the app's own Parcelable types
        // be read.
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // controller is replaced so later steps drive the new activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup(parcel.readBundle(getClass().getClassLoader()));
        settle(1000);
        return controller.get();
    }

    @Test
    public void aGuestsDetailBroughtBackAfterTheAppWasClosedRevokesTheKey() throws Exception {
        MainActivity activity = ownerWithGuest("restored@example.com", "19B2C3D4E5F6");
        tap(activity.findViewById(R.id.vgContainer), "Share");
        tap(activity.findViewById(R.id.vgContainer), "Ann Lee");
        activity = restarted();
        // The restored activity must reopen the guest's detail, and its revoke must still reach
        // the server.
        assertTrue(current(activity) instanceof GuestDetailFragment);
        click(activity, R.id.tvRevokeAccess);
        assertEquals(true, key("19B2C3D4E5F6").get("revoked"));
    }

    @Test
    public void eachGuestRowStaysShownWhenTheListIsSwiped() throws Exception {
        MainActivity activity = ownerWithGuests("swipe@example.com", "A3B2C3D4E5F6", 12);
        tap(activity.findViewById(R.id.vgContainer), "Share");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        swipeThrough(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every visible row except the adapter's last item must be fully opaque after the
            // swipes.
            if (list.getChildAdapterPosition(row) < list.getAdapter().getItemCount() - 1) assertEquals(1f, row.getAlpha(), 0f);
        }
    }

    @Test
    public void theInvitationStatusOfEachGuestShowsWhenScrolledTo() throws Exception {
        MainActivity activity = toAddGuest("statuses@example.com", "B3B2C3D4E5F6");
        for (int i = 1; i <= 5; i++) {
            // Every guest after the first needs the add button again, so five guests are entered
            // by hand.
            if (i > 1) click(activity, R.id.ivAddGuest);
            ((EditText) activity.findViewById(R.id.etName)).setText("Guest " + i);
            ((EditText) activity.findViewById(R.id.etEmail)).setText("guest" + i + "@example.com");
            click(activity, R.id.tvNext);
        }
        click(activity, R.id.tvDo);
        click(activity, R.id.tvKeyDownloadDone);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Scrolls 3000 px so the row of Guest 5 is bound and shown.
        list.scrollBy(0, 3000);
        settle(500);
        String rows = shown(activity);
        assertTrue(rows, rows.contains("Guest 5\nguest5@example.com\nInvitation sent"));
    }

    @Test
    public void aFailedInvitationCanBeSentAgain() throws Exception {
        MainActivity activity = toShareAccess("offline@example.com", "C3B2C3D4E5F6");
        // the phone is offline while the invitation goes out
        System.setProperty("keychain.server", "http://127.0.0.1:1/");
        try {
            click(activity, R.id.tvKeyDownloadDone);
        } finally {
            // Restored in finally, so the resend below and later tests reach the server again.
            System.setProperty("keychain.server", server.baseUrl());
        }
        // tvSend retries the failed invitation, and the app stays on GuestShareFragment with the
        // invitation now sent.
        click(activity, R.id.tvSend);
        assertTrue(current(activity) instanceof GuestShareFragment);
        assertTrue(shown(activity).contains("Ann Lee\nann@example.com\nInvitation sent"));
        assertEquals("Ann Lee", server.guests("C3B2C3D4E5F6").get(0).get("name"));
    }

    @Test
    public void aRecurringKeyOutlastsTheAppBeingEndedInTheBackground() throws Exception {
        MainActivity activity = toShareAccess("restart@example.com", "D3B2C3D4E5F6");
        click(activity, R.id.vgKeyModeScheduled);
        click(activity, R.id.vgScheduledTypeRecurring);
        // A recurring day is created with its preset weekday and hours.
        click(activity, R.id.tvAddRecurringDate);
        click(activity, R.id.tvCreate);
        click(activity, R.id.vgKeyModeScheduled);
        activity = restarted();
        // The recurring day list must be visible after the restart, and its one day is still sent.
        assertTrue(activity.findViewById(R.id.vgRecurringList).isShown());
        click(activity, R.id.tvKeyDownloadDone);
        assertEquals("Ann Lee", server.guests("D3B2C3D4E5F6").get(0).get("name"));
        assertEquals("recurring", restriction("D3B2C3D4E5F6").get("mode"));
        assertEquals(1, ((List<?>) restriction("D3B2C3D4E5F6").get("days")).size());
    }

    @Test
    public void theActivityFeedTurnedOffStaysOffWhenTheAppIsStartedAgain() throws Exception {
        MainActivity activity = toShareAccess("feed.off@example.com", "E3B2C3D4E5F6");
        click(activity, R.id.vgKeyModeActivitySW);
        activity = restarted();
        assertFalse(((Checkable) activity.findViewById(R.id.vgKeyModeActivitySW)).isChecked());
    }

    @Test
    public void aPickedStartDateStartsTheKeyThatDay() throws Exception {
        MainActivity activity = toShareAccess("start@example.com", "F3B2C3D4E5F6");
        click(activity, R.id.vgKeyModeScheduled);
        Calendar day = Calendar.getInstance();
        // Keeps the current time of day on 10 Jan 2031. The sent start must lie within 60000 ms of
        // it, so a picked start day keeps the time at which it was picked.
        day.set(2031, Calendar.JANUARY, 10);
        pickDate(activity, R.id.tvStartDate, 2031, Calendar.JANUARY, 10);
        pickDate(activity, R.id.tvEndDate, 2031, Calendar.JANUARY, 15);
        click(activity, R.id.tvKeyDownloadDone);
        assertEquals(day.getTimeInMillis(), millis(restriction("F3B2C3D4E5F6").get("start")), 60000);
    }

    @Test
    public void leavingTheGuestPickerWhileThePhonesContactsLoadEndsTheLoad() throws Exception {
        MainActivity activity = launchOwner("contacts@example.com", "A4B2C3D4E5F6", "Front gate");
        tap(activity.findViewById(R.id.vgContainer), "Share");
        click(activity, R.id.tvDo);
        click(activity, R.id.tvAllow);
        // the phone is slow: background work waits until the user has left
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTask work is collected here instead of run, so the contacts load started by allow
        // is still waiting when the user goes back.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        allow(activity);
        click(activity, R.id.ivBack);
        // The executor is restored first, and only then does the held work run, after the picker
        // has been left.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable work : waiting) work.run();
        settle(1000);
        // The late load must not move the app away from the guest list.
        assertTrue(current(activity) instanceof GuestsFragment);
    }
}
