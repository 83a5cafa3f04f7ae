/*
 * Checks HubUtils' on-device registration store through the Robolectric application context. The
 * tests cover adding, loading, selecting, deleting and clearing registrations, the logged-in check
 * and the parser for the service's date strings. Each test calls the static HubUtils methods in
 * sequence and reads the stored state back. A registration must be added and chosen as current
 * before the session calls have one to act on.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.misaren.hub.data.model.HubRegistration;
import com.misaren.hub.data.model.HubRegistrations;
import com.misaren.hub.data.model.RegisterHubResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The stored registrations, the session check and the service's date form. */
@RunWith(RobolectricTestRunner.class)
public class HubUtilsTest {
    /**
     * Every HubUtils call below reads and writes the stored registrations through this context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a minimal response whose company is always "ACME", stores it, and returns the list
     * that AddRegistration hands back, so its count includes every earlier add.
     */
    private HubRegistrations add(String registrationId, String installGuid, String deviceId) {
        RegisterHubResponse response = new RegisterHubResponse();
        response.RegistrationId = registrationId;
        response.CompanyId = "ACME";
        return HubUtils.AddRegistration(response, installGuid, deviceId, context);
    }

    @Test
    public void registrationStorage() {
        // With nothing stored, loading gives null rather than an empty list. Clearing, or an add
        // that AddRegistration refuses with null for a null response, still leaves it null.
        assertNull(HubUtils.LoadRegistrations(context));
        HubUtils.ClearRegistrations(context);
        assertNull(HubUtils.AddRegistration(null, "g", "d", context));
        assertNull(HubUtils.LoadRegistrations(context));

        add("R1", "guid-1", "dev-1");
        HubRegistrations stored = add("R2", "guid-2", "dev-2");
        // Two adds give a count of 2, but the top-level install guid and device id asserted next
        // are those of the first add; the second add's values do not replace them.
        assertEquals(2, stored.NumRegistrations());
        assertEquals("guid-1", HubUtils.LoadRegistrations(context).InstallGuid);
        assertEquals("dev-1", HubUtils.LoadRegistrations(context).DeviceId);
        // Adding a registration does not make it current; there is none until
        // SetCurrentHubRegistration picks an index.
        assertNull(HubUtils.GetCurrentHubRegistration(context));

        HubUtils.SetCurrentHubRegistration(1, context);
        assertEquals("R2", HubUtils.GetCurrentHubRegistration(context).RegistrationId);
        assertEquals(1, HubUtils.GetCurrentHubRegistrationIndex(context));

        // Deleting the entry before the current one leaves one registration, and the current one
        // is still expected to be R2.
        HubUtils.DeleteRegistration(0, context);
        assertEquals(1, HubUtils.LoadRegistrations(context).NumRegistrations());
        assertEquals("R2", HubUtils.GetCurrentHubRegistration(context).RegistrationId);

        // Clearing after registrations existed keeps the stored record and its install guid while
        // emptying the list, so the load is not null and the next add counts from 1.
        HubUtils.ClearRegistrations(context);
        HubRegistrations cleared = HubUtils.LoadRegistrations(context);
        assertEquals(0, cleared.NumRegistrations());
        assertEquals("guid-1", cleared.InstallGuid);
        assertEquals(1, add("R3", "guid-3", "dev-3").NumRegistrations());
    }

    @Test
    public void aReadWhileTheFileIsRewrittenStillFindsTheRegistration() throws Exception {
        add("R1", "g", "d");
        HubUtils.SetCurrentHubRegistration(0, context);
        HubRegistration current = HubUtils.GetCurrentHubRegistration(context);
        // The network threads read the session while the screen saves the registration.
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 500; i++)
                HubUtils.SaveCurrentHubRegistration(current, context);
        });
        writer.start();
        while (writer.isAlive())
            assertEquals("R1", HubUtils.GetCurrentHubRegistration(context).RegistrationId);
        writer.join();
    }

    @Test
    public void loggedInUntilTheExpiryOnly() {
        add("R1", "g", "d");
        HubUtils.SetCurrentHubRegistration(0, context);
        HubRegistration current = HubUtils.GetCurrentHubRegistration(context);
        // The fetched registration is changed in memory and only takes effect once saved back.
        current.IsLoggedIn = true;
        current.SessionExpiration = new Date(System.currentTimeMillis() + 60000);
        HubUtils.SaveCurrentHubRegistration(current, context);
        assertEquals(true, HubUtils.IsCurrentRegistrationLoggedIn(context));

        current.SessionExpiration = new Date(System.currentTimeMillis() - 1000);
        HubUtils.SaveCurrentHubRegistration(current, context);
        assertEquals(false, HubUtils.IsCurrentRegistrationLoggedIn(context));

        current.SessionExpiration = null;
        HubUtils.SaveCurrentHubRegistration(current, context);
        assertEquals(false, HubUtils.IsCurrentRegistrationLoggedIn(context));

        current.SessionExpiration = new Date(System.currentTimeMillis() + 60000);
        HubUtils.SaveCurrentHubRegistration(current, context);
        HubUtils.LogOutCurrentRegistration(context);
        assertEquals(false, HubUtils.IsCurrentRegistrationLoggedIn(context));
    }

    @Test
    public void serviceDateStrings() {
        assertEquals(new Date(1500000000000L), HubUtils.GetUTCDateFromRawJsonDateString("/Date(1500000000000)/"));
        assertNull(HubUtils.GetUTCDateFromRawJsonDateString("/Date(1500000000000+0000)/"));
        assertNull(HubUtils.GetUTCDateFromRawJsonDateString("/Date(1500000000000"));
        assertNull(HubUtils.GetUTCDateFromRawJsonDateString(""));
        assertNull(HubUtils.GetUTCDateFromRawJsonDateString(null));
    }
}
