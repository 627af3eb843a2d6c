/*
 * Checks the rules under the televisit flows, grouped by the comment headings: how push messages
 * are routed by their data, what the notification actions and the ringing screen do with
 * permissions and timeouts, how the ongoing call's controls and reconnect timers behave, and how
 * the backend and logout act on a call. Each test builds its state through the TelevisitHost
 * helpers, then asserts on the call manager, posted notifications, dialogs, toasts, broadcasts or
 * started activities.
 */
package com.lorvirix.axon.flask.televisit;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorvirix.axon.flask.FlaskApplication;
import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.repositories.TelevisitRepository;
import com.lorvirix.axon.flask.ui.nav.NavActivity;
import com.lorvirix.axon.flask.ui.televisit.incomingcall.IncomingCallActivity;
import com.lorvirix.axon.flask.ui.televisit.ongoingcall.OngoingCallActivity;
import com.twilio.video.Room;
import com.twilio.video.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the televisit jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TelevisitRulesTest extends TelevisitHost {

    // push messages

    @Test
    public void callStartWithoutTokenIsDropped() {
        // This callStart carries a name but no twilioToken key, and must be dropped entirely.
        push(data("type", "callStart", "name", "{\"first\":\"Ada\",\"last\":\"Lovelace\"}"));

        // No service may be started for the dropped push.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(notification(TelevisitNotificationManager.INCOMING_CALL_NOTIFICATION_ID));
    }

    @Test
    public void plainMessageInBackgroundPostsASystemNotification() {
        // The foreground flag decides the route of a title/message push: off here, so it must
        // become a system notification.
        FlaskApplication.Companion.setAppInForeground(false);

        push(data("title", "Reminder", "message", "A task is due"));

        // 100100 is the id the plain notification is expected under, on the channel checked below.
        Notification shown = notification(100100);
        assertNotNull(shown);
        assertEquals("lorvirix_channel_id", shown.getChannelId());
        assertEquals("Reminder", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A task is due", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void plainMessageInForegroundIsBroadcastForTheDialog() {
        // With the app in the foreground the same push must go out as a local broadcast instead.
        FlaskApplication.Companion.setAppInForeground(true);
        List<Intent> received = new ArrayList<>();
        // The receiver collects every "foreground_notification" intent sent through
        // LocalBroadcastManager, so its size counts the broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("foreground_notification"));

        push(data("title", "Reminder", "message", "A task is due"));

        // Exactly one broadcast, carrying title and message as extras, and no system notification
        // under 100100.
        assertEquals(1, received.size());
        assertEquals("Reminder", received.get(0).getStringExtra("foreground_notification_title"));
        assertEquals("A task is due", received.get(0).getStringExtra("foreground_notification_message"));
        assertNull(notification(100100));
    }

    @Test
    public void secondCallWhileRingingIsIgnored() {
        push(callStart());
        // A second callStart with a different token arrives while the first still rings.
        push(data("type", "callStart", "twilioToken", "room-token-2"));

        // The current call keeps the first token, so the second push did not replace it.
        assertEquals(TOKEN, manager().getCurrentCall().getTwilioToken());
    }

    @Test
    public void callEndPushStopsTheRinging() {
        push(callStart());

        // A callEnd push ends a ringing call and removes its notification.
        push(data("type", "callEnd"));

        assertNull(manager().getCurrentCall());
        assertNull(notification(TelevisitNotificationManager.INCOMING_CALL_NOTIFICATION_ID));
    }

    @Test
    public void missedCallPushShowsTheMissedCallNotice() {
        push(callStart());

        // A missedCall push also ends the call but, unlike callEnd, posts the missed-call notice.
        push(data("type", "missedCall"));

        assertNull(manager().getCurrentCall());
        assertNotNull(notification(TelevisitNotificationManager.MISSED_CALL_NOTIFICATION_ID));
    }

    // ringing

    @Test
    public void acceptFromTheNotificationOpensTheRingingScreenThatJoins() {
        push(callStart());
        // Permissions are granted before accepting, so accepting can go straight on to joining.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        // The receiver is called directly with the accept action, as the notification button would
        // send it.
        new TelevisitNotificationActionReceiver().onReceive(app, new Intent(TelevisitNotificationManager.ACCEPT_ACTION));
        settle();
        // The two checks name the ringing screen before the ongoing-call screen.
        shown(IncomingCallActivity.class);
        shown(OngoingCallActivity.class);

        assertTrue(manager().getCurrentCall().isCallConnected());
    }

    @Test
    public void declineFromTheNotificationEndsTheCall() {
        push(callStart());

        // The decline action from the notification ends the call without any screen being opened.
        new TelevisitNotificationActionReceiver().onReceive(app, new Intent(TelevisitNotificationManager.DECLINE_ACTION));
        settle();

        assertNull(manager().getCurrentCall());
        assertNull(notification(TelevisitNotificationManager.INCOMING_CALL_NOTIFICATION_ID));
    }

    @Test
    public void acceptAsksForCameraAndMicrophoneAndDenialNeedsConsent() {
        // No permissions are granted here, so accepting must ask for them first.
        IncomingCallActivity ringing = ring();

        ringing.findViewById(R.id.acceptCall).performClick();
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(ringing).getLastRequestedPermission();
        // Both permissions are asked for in one request, camera first, and the call does not start
        // while waiting.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        assertFalse(manager().getCurrentCall().hasCallStarted());

        // Both denied: the consent toast shows and the call is kept ringing, not started and not
        // cleared.
        ringing.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(ringing.getString(R.string.consent_required_text), ShadowToast.getTextOfLatestToast());
        assertFalse(manager().getCurrentCall().hasCallStarted());
    }

    @Test
    public void missedWhileTheRingingScreenIsShownShowsTheDialogNotTheNotice() {
        ring();

        // 31 seconds pass the 30-second limit while the ringing screen is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        settle();

        assertNull(manager().getCurrentCall());
        // With the screen shown, the miss appears as a dialog on it, not as the missed-call
        // notification.
        assertNull(notification(TelevisitNotificationManager.MISSED_CALL_NOTIFICATION_ID));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ongoing call

    @Test
    public void muteAndPauseToggleTheLocalTracks() {
        OngoingCallActivity ongoing = connect();

        // Mute, pause and flip are pressed in turn; mute turns the mic off, pause turns the video
        // off, and flipping must not drop the call.
        ongoing.findViewById(R.id.ongoingcallMuteImg).performClick();
        ongoing.findViewById(R.id.ongoingcallPauseImg).performClick();
        ongoing.findViewById(R.id.ongoingcallFlipImg).performClick();
        settle();

        assertFalse(manager().getCurrentCall().isLocalMicEnabled());
        assertFalse(manager().getCurrentCall().isLocalVideoEnabled());
        assertTrue(manager().getCurrentCall().isCallConnected());
    }

    @Test
    public void endFromTheOngoingCallNotificationAsksToConfirm() {
        connect();

        // An intent built by createIntent(app, true, false) is delivered as a new intent to the
        // shown activity; the test expects it to open the end-call confirmation.
        lastShown.newIntent(OngoingCallActivity.Companion.createIntent(app, true, false));
        settle();

        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog is identified by its title before its positive button ends the call.
        assertEquals(app.getString(R.string.end_call_dialog_title), confirm.getTitleView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertNull(manager().getCurrentCall());
    }

    @Test
    public void lostConnectionShowsReconnectingAfterFiveSecondsAndEndedAfterThirty() {
        connect();
        // The manager is also the room listener, so the test calls the reconnect callbacks
        // directly.
        TelevisitRoomListener room = (TelevisitRoomListener) manager();

        room.onReconnecting();
        // After 3 seconds of reconnecting no notice is shown yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(notification(TelevisitNotificationManager.SECONDARY_NOTIFICATION_ID));
        // At 6 seconds the notice is up, so its delay lies between 3 and 6 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(notification(TelevisitNotificationManager.SECONDARY_NOTIFICATION_ID));

        // Reconnecting removes the notice at once and cancels the pending end, so nothing appears
        // in the next 30 seconds.
        room.onReconnected();
        assertNull(notification(TelevisitNotificationManager.SECONDARY_NOTIFICATION_ID));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(notification(TelevisitNotificationManager.SECONDARY_NOTIFICATION_ID));

        room.onReconnecting();
        // A second loss lasting 31 seconds passes the 30-second limit and the secondary notice
        // switches to the call-ended-by-connectivity text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The custom content view is inflated with apply(app, null) so its subtitle text can be
        // read.
        TextView shown = notification(TelevisitNotificationManager.SECONDARY_NOTIFICATION_ID).contentView.apply(app, null).findViewById(R.id.notification_subtitle);
        assertEquals(app.getString(R.string.televisit_call_ended_by_connectivity_notification_message), shown.getText().toString());
    }

    // backend and account

    @Test
    public void scheduledEventsAreReadFromTheBackend() throws Exception {
        mainScreen(true);

        // await returns the result the repository reports for the scheduled call list, true for a
        // successful read.
        assertTrue(await(KoinJavaComponent.get(TelevisitRepository.class).checkForScheduledCallList()));
    }

    @Test
    public void logoutWithACallOnEndsTheCall() throws Exception {
        NavActivity nav = mainScreen(true);
        // A call is connected and the profile tab opened, where the logout button lives.
        connect();
        ((BottomNavigationView) nav.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.menu_profile);
        settleNetwork();

        nav.findViewById(R.id.logout).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // With a call on, logout asks first; the text is read from the dialog content.
        assertEquals(nav.getString(R.string.logout_with_call_ongoing_confirmation_title), confirm.getContentView().getText().toString());
        // Confirming ends the call and disconnects the room.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        settleNetwork();

        assertNull(manager().getCurrentCall());
        assertEquals(Room.State.DISCONNECTED, Video.getLastRoom().getState());
    }
}
