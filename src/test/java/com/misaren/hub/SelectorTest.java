/*
 * Builds two registrations through the add flow and checks the selector list. A tapped row becomes
 * the current registration and opens its login, each removal needs confirming, and the last
 * removal sends the app back to HubLaunchActivity. Row 0 is ALEX and row 1 is BLAIR, in
 * registration order.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** Choosing, removing and adding registrations. */
public class SelectorTest extends HubTestBase {
    /**
     * Only the first registration goes through validate(); the second replays the exact intent
     * HandleRegisterNewHub started, so its AddNewReg extra reaches RegisterHubActivity.
     */
    private HubSelectorActivity twoRegistrations() {
        HubSelectorActivity selector = register(validate(), ALEX);
        selector.HandleRegisterNewHub(null);
        Intent add = shadowOf(selector).getNextStartedActivity();
        assertEquals(true, add.getBooleanExtra("AddNewReg", false));
        RegisterHubActivity register = start(RegisterHubActivity.class, add);
        assertEquals("Add Registration", register.getSupportActionBar().getTitle());
        return register(register, BLAIR);
    }

    @Test
    public void listsRegistrationsAndTapOpensLoginForThatOne() {
        HubSelectorActivity selector = twoRegistrations();
        ListView list = selector.findViewById(R.id.lvRegistrations);
        assertEquals(2, list.getCount());
        View second = row(list, 1);
        assertEquals("ACME", ((android.widget.TextView) second.findViewById(R.id.companyCode)).getText().toString());
        assertEquals(BLAIR, ((android.widget.TextView) second.findViewById(R.id.email)).getText().toString());

        tapRow(list, 1);
        LoginActivity login = follow(selector, LoginActivity.class);
        assertEquals(BLAIR, text(login, R.id.txtEmailAddress));
        // The tap is expected to make index 1 current before LoginActivity opens with BLAIR's
        // email filled in.
        assertEquals(1, HubUtils.GetCurrentHubRegistrationIndex(app));
    }

    @Test
    public void removeAfterConfirmTakesItOutAndTheLastOneReturnsToStepOne() {
        HubSelectorActivity selector = twoRegistrations();
        ListView list = selector.findViewById(R.id.lvRegistrations);

        // Removing ALEX's row must drop both the list count and the stored count to 1, leaving
        // BLAIR.
        row(list, 0).findViewById(R.id.btnRemoveRegistration).performClick();
        assertEquals(true, dialogTexts().contains("Are you sure you want to remove this Registration?"));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        assertEquals(1, HubUtils.LoadRegistrations(app).NumRegistrations());
        assertEquals(BLAIR, HubUtils.LoadRegistrations(app).HubRegistrationList.get(0).EmailAddress);

        row(list, 0).findViewById(R.id.btnRemoveRegistration).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, HubUtils.LoadRegistrations(app).NumRegistrations());
        follow(selector, HubLaunchActivity.class);
    }
}
