/*
 * Runs each televisit flow from its start under Robolectric, using helpers inherited from
 * TelevisitHost: a push rings, accepting connects, declining or waiting past the limit ends the
 * call, the end button asks to confirm, a provider leaving ends the call, and the main screen's
 * banner follows the call. Each test drives a screen or the room returned by Video.getLastRoom(),
 * then checks the call manager's current call and which TelevisitNotificationManager ids have a
 * notification. A null from notification(id) is read as nothing being posted under that id.
 */
package com.lorvirix.axon.flask.televisit;

import android.app.Notification;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.ui.nav.NavActivity;
import com.lorvirix.axon.flask.ui.televisit.incomingcall.IncomingCallActivity;
import com.lorvirix.axon.flask.ui.televisit.ongoingcall.OngoingCallActivity;
import com.twilio.video.Room;
import com.twilio.video.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The televisit jobs, each from its start. */
@RunWith(RobolectricTestRunner.class)
public class TelevisitJobsTest extends TelevisitHost {

    @Test
    public void pushMessageRings() {
        // ring() hands back the incoming-call screen for a pushed call start, so the buttons can
        // be checked on it directly.
        IncomingCallActivity ringing = ring();

        assertEquals(View.VISIBLE, ringing.findViewById(R.id.acceptCall).getVisibility());
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.declineCall).getVisibility());
        // The expected name ends with a space, so the participant name is kept exactly as built
        // from the push, trailing space included.
        assertEquals("Ada Lovelace ", manager().getCurrentCall().getOtherParticipantName());
    }

    @Test
    public void acceptConnectsTheCall() {
        OngoingCallActivity ongoing = connect();

        // A freshly connected call starts with both the microphone and the camera on.
        assertTrue(manager().getCurrentCall().isCallConnected());
        assertTrue(manager().getCurrentCall().isLocalMicEnabled());
        assertTrue(manager().getCurrentCall().isLocalVideoEnabled());
        // Connecting swaps notifications: the incoming-call one is gone and the ongoing-call one
        // (NOTIFICATION_ID) is posted.
        assertNull(notification(TelevisitNotificationManager.INCOMING_CALL_NOTIFICATION_ID));
        assertNotNull(notification(TelevisitNotificationManager.NOTIFICATION_ID));

        // The remote video view is checked only after a participant joins the room, since until
        // then there is no video to show.
        Video.getLastRoom().addRemoteParticipant("provider");
        settle();
        assertEquals(View.VISIBLE, ongoing.findViewById(R.id.participantVideoView).getVisibility());
    }

    @Test
    public void declineEndsTheCall() {
        IncomingCallActivity ringing = ring();

        // Declining from the ringing screen must both finish that screen and clear the current
        // call and its notification.
        ringing.findViewById(R.id.declineCall).performClick();
        settle();

        assertTrue(ringing.isFinishing());
        assertNull(manager().getCurrentCall());
        assertNull(notification(TelevisitNotificationManager.INCOMING_CALL_NOTIFICATION_ID));
    }

    @Test
    public void unansweredCallIsMissedAfterThirtySeconds() {
        // Only the push is sent here, with no ringing screen, so the timeout is tested on its own.
        push(callStart());

        // 29 seconds is under the 30-second limit, so the call must still be current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        settle();
        assertNotNull(manager().getCurrentCall());

        // 2 more seconds bring the total to 31, past the limit: the call ends and the missed-call
        // notification replaces the incoming one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertNull(manager().getCurrentCall());
        assertNull(notification(TelevisitNotificationManager.INCOMING_CALL_NOTIFICATION_ID));
        assertNotNull(notification(TelevisitNotificationManager.MISSED_CALL_NOTIFICATION_ID));
    }

    @Test
    public void endCallAfterConfirmation() {
        OngoingCallActivity ongoing = connect();

        // Ending needs a confirmation; the latest dialog is taken as that confirmation and its
        // positive button pressed.
        ongoing.findViewById(R.id.ongoingcallEndCallImg).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        settle();

        assertTrue(ongoing.isFinishing());
        assertNull(manager().getCurrentCall());
        // Ending from the screen also leaves the room, whose state becomes DISCONNECTED.
        assertEquals(Room.State.DISCONNECTED, Video.getLastRoom().getState());
        assertNull(notification(TelevisitNotificationManager.NOTIFICATION_ID));
    }

    @Test
    public void providerLeavingEndsTheCallWithTheEndedNotification() {
        OngoingCallActivity ongoing = connect();
        // The provider has to join first, so that the removal below is a participant leaving a
        // live call.
        Video.getLastRoom().addRemoteParticipant("provider");
        settle();

        Video.getLastRoom().removeRemoteParticipant("provider");
        settle();

        assertTrue(ongoing.isFinishing());
        assertNull(manager().getCurrentCall());
        assertNull(notification(TelevisitNotificationManager.NOTIFICATION_ID));
        // The ended notice goes under SECONDARY_NOTIFICATION_ID and is recognised by its
        // notification_ended_call layout.
        Notification ended = notification(TelevisitNotificationManager.SECONDARY_NOTIFICATION_ID);
        assertNotNull(ended);
        assertEquals(R.layout.notification_ended_call, ended.contentView.getLayoutId());
    }

    @Test
    public void mainScreenShowsTheOngoingCallBanner() throws Exception {
        NavActivity nav = mainScreen(false);
        // The banner view is looked up once, so the main screen must change this same view in
        // place as the call starts and ends.
        View banner = nav.findViewById(R.id.mainToOngoingCallBlock);
        assertEquals(View.GONE, banner.getVisibility());

        connect();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The call is ended through the manager directly, with no dialog, and the banner must
        // still hide.
        manager().endCall();
        settle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
