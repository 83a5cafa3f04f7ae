/*
 * Checks where SplashScreenActivity sends the app: HubLaunchActivity with nothing stored,
 * ClockInOutActivity while logged in, and HubSelectorActivity once the registration is logged out
 * but still stored.
 */
package com.misaren.hub;

import org.junit.Test;

/** The launcher routes by what is stored. */
public class StartTest extends HubTestBase {
    @Test
    public void launcherWithNothingStoredOpensRegistration() {
        follow(start(SplashScreenActivity.class), HubLaunchActivity.class);
    }

    @Test
    public void launcherRoutesStoredRegistrationsBySession() {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        follow(start(SplashScreenActivity.class), ClockInOutActivity.class);

        HubUtils.LogOutCurrentRegistration(app);
        follow(start(SplashScreenActivity.class), HubSelectorActivity.class);
    }
}
