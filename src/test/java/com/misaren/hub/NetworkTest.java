/*
 * Checks how the registration code submission reports its progress and its failures. submitCode()
 * starts from the splash screen, which leads to the code screen, then submits the shared code.
 * messageOf() waits until the screen shows a message. The tests either let the call succeed,
 * remove the device's active network, or stop the service, and each case produces a different
 * message.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The progress dialog, and the messages with no network or no service. */
public class NetworkTest extends HubTestBase {
    private HubLaunchActivity submitCode() {
        HubLaunchActivity launch = follow(start(SplashScreenActivity.class), HubLaunchActivity.class);
        // CODE is the code the service accepts, so a successful call moves on to
        // RegisterHubActivity.
        type(launch, R.id.txtAdminCode, CODE);
        launch.HandleSubmitCode(null);
        return launch;
    }

    private static String messageOf(HubLaunchActivity launch) {
        waitFor("a message", () -> text(launch, R.id.tvMessage).length() > 0);
        return text(launch, R.id.tvMessage);
    }

    @Test
    public void progressDialogShowsItsTextDuringTheCall() {
        HubLaunchActivity launch = submitCode();
        // Right after submitting, the newest dialog is the progress dialog, which shows
        // "Validating..." while the call runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(dialogTexts().contains("Validating..."));
        follow(launch, RegisterHubActivity.class);
        // It is dismissed by the time the register screen opens.
        assertEquals(false, progress.isShowing());
    }

    @Test
    public void noNetworkShowsTheClientsMessage() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the client report the missing connection with its own
        // message, without reaching the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Could not connect to the internet. Please try again when the connection is restored.",
                messageOf(submitCode()));
    }

    @Test
    public void stoppedServiceShowsTheServerMessage() {
        // With the service stopped, the connection attempt fails and the server-unreachable
        // message shows.
        standIn.stop();
        assertEquals("Could not connect to the server. Please check your internet connection or try again later.",
                messageOf(submitCode()));
    }
}
