package com.misaren.hub;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import org.junit.Test;

/** Resetting the app data clears the registrations, and registration runs again. */
public class ResetAppDataTest extends HubTestBase {
    @Test
    public void resetRestartsAtStepOneAndRegisteringAgainWorks() {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        String deviceId = HubUtils.LoadRegistrations(app).DeviceId;
        SettingsActivity settings = start(SettingsActivity.class);
        settings.HandleResetAppClick(null);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, HubUtils.LoadRegistrations(app).NumRegistrations());

        HubLaunchActivity launch = follow(follow(settings, SplashScreenActivity.class), HubLaunchActivity.class);
        type(launch, R.id.txtAdminCode, CODE);
        launch.HandleSubmitCode(null);
        register(follow(launch, RegisterHubActivity.class), ALEX);
        assertEquals(1, HubUtils.LoadRegistrations(app).NumRegistrations());
        // The code goes in with the stored install GUID, so the service gives the same device back.
        assertEquals(deviceId, HubUtils.LoadRegistrations(app).DeviceId);
    }
}
