/*
 * Drives login against the service with HubTestBase's helpers and checks what the client stores
 * and which screen it opens. A user holding every role reaches the clock screen with a live
 * session saved. A user without the time-entry role is first sent to pending read receipts, and
 * after acknowledging them is sent to pay stub history on the next login. A wrong access code
 * shows the service's message and leaves no session.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import com.misaren.hub.data.model.HubRegistration;

import org.junit.Test;

/** Logging in stores the session and opens the screen the roles lead to. */
public class LoginTest extends HubTestBase {
    @Test
    public void timeEntryRoleStoresSessionAndOpensTheClock() {
        // ALEX logs in with code 4821. The name, time zone, session id, future expiry and four
        // role flags asserted below all come from the login answer.
        loginAs(ALEX, "4821", ClockInOutActivity.class);

        HubRegistration current = HubUtils.GetCurrentHubRegistration(app);
        assertEquals(true, current.IsLoggedIn);
        assertEquals("Alex", current.FirstName);
        assertEquals("America/Chicago", current.TimeZone);
        assertTrue(current.SessionId.length() > 0);
        assertTrue(current.SessionExpiration.getTime() > System.currentTimeMillis());
        assertTrue(current.HasTimeEntryRole && current.HasPtoRole && current.HasTimesheetRole && current.HasCoDirectoryRole);
        assertTrue(HubUtils.IsCurrentRegistrationLoggedIn(app));
    }

    @Test
    public void withoutTimeEntryPendingReceiptsComeFirstThenPayStubs() {
        // BLAIR has three pending items; checking each box acknowledges it, and idle() lets each
        // check's work run before the next row is read.
        ReadReceiptsActivity receipts = loginAs(BLAIR, "7302", ReadReceiptsActivity.class);
        ListView list = receipts.findViewById(R.id.lvReadReceipts);
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            ((CheckBox) row(list, i).findViewById(R.id.chkAcknowledge)).setChecked(true);
            idle();
        }
        // Acknowledgement finishes asynchronously, so the test waits until none are pending before
        // logging out.
        waitFor("the receipts", () -> pendingReceipts(receipts).isEmpty());

        HubUtils.LogOutCurrentRegistration(app);
        // With a registration already stored, the splash screen leads to the selector, and logging
        // in again through its row 0 now opens history.
        HubSelectorActivity selector = follow(start(SplashScreenActivity.class), HubSelectorActivity.class);
        HistoryActivity history = follow(submitLogin(selector, 0, "7302"), HistoryActivity.class);
        // Tag 2 is the same value the menu's Pay Stubs item sends in MenuTest.
        assertEquals(2, history.getIntent().getIntExtra("HistoryTagId", 0));
    }

    @Test
    public void wrongAccessCodeShowsTheMessage() {
        LoginActivity login = submitLogin(register(validate(), ALEX), 0, "0000");
        waitFor("the refusal", () -> text(login, R.id.tvMessage).length() > 0);
        // The expected text keeps the trailing space exactly as the service sends it.
        assertEquals("The email address or access code is not valid. ", text(login, R.id.tvMessage));
        assertEquals(false, HubUtils.IsCurrentRegistrationLoggedIn(app));
    }
}
