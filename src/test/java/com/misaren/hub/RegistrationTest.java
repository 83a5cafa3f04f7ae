/*
 * Checks the two-step registration: a code on the launch screen, then a company and email on the
 * register screen. A full pass stores one registration with the device id and the display image
 * address. A refused code stores nothing. A refused email still leaves the record created by step
 * one, with no registrations in it. The Up item on step two leads back to the launch screen.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.misaren.hub.data.model.HubRegistrations;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The two registration steps. */
public class RegistrationTest extends HubTestBase {
    @Test
    public void codeThenCompanyAndEmailStoreOneRegistration() {
        // Both steps succeed for ALEX with the accepted code and company.
        register(validate(), ALEX);

        HubRegistrations stored = HubUtils.LoadRegistrations(app);
        assertNotNull(stored.DeviceId);
        // The display image address comes from the service running on localhost.
        assertTrue(stored.HubDisplayImageUrl.startsWith("http://localhost:"));
        assertEquals(1, stored.NumRegistrations());
        assertEquals("ACME", stored.HubRegistrationList.get(0).CompanyId);
        assertEquals(ALEX, stored.HubRegistrationList.get(0).EmailAddress);
    }

    @Test
    public void refusedCodeShowsTheServiceMessage() {
        HubLaunchActivity launch = follow(start(SplashScreenActivity.class), HubLaunchActivity.class);
        type(launch, R.id.txtAdminCode, "WRONG");
        launch.HandleSubmitCode(null);
        waitFor("the refusal", () -> text(launch, R.id.tvMessage).length() > 0);
        assertEquals("The code entered is not valid. ", text(launch, R.id.tvMessage));
        // A refused code stores nothing, so loading still gives null.
        assertEquals(null, HubUtils.LoadRegistrations(app));
    }

    @Test
    public void unknownEmailShowsTheServiceMessage() {
        RegisterHubActivity register = validate();
        type(register, R.id.txtCompanyId, COMPANY);
        type(register, R.id.txtEmailAddress, "nobody@acme.test");
        register.HandleSubmitCode(null);
        waitFor("the refusal", () -> text(register, R.id.tvMessage).length() > 0);
        assertEquals("The email address is not valid for this company. ", text(register, R.id.tvMessage));
        // Step one has already created the stored record, so after the refused email it exists
        // with zero registrations rather than being null.
        assertEquals(0, HubUtils.LoadRegistrations(app).NumRegistrations());
    }

    @Test
    public void upFromStepTwoReturnsToStepOne() {
        RegisterHubActivity register = validate();
        // The title marks this screen as the second of the two steps.
        assertEquals("Registration (2 of 2)", register.getSupportActionBar().getTitle());
        MenuItem home = new RoboMenuItem(android.R.id.home);
        // The home item is the action bar's Up button.
        register.onOptionsItemSelected(home);
        // Robolectric does not carry out navigateUpTo; the parent it navigates to is checked.
        assertEquals(HubLaunchActivity.class.getName(),
                NavUtils.getParentActivityIntent(register).getComponent().getClassName());
    }
}
