/*
 * Checks the drawers built from the logged-in user's roles, the screen each item opens, Log Out,
 * and the two ways a session ends. items() reads a drawer's labels without its header rows. open()
 * taps a label and returns the intent that Robolectric recorded as started, so each check looks at
 * the next activity launch. The expiry tests either save a past expiry directly or restart the
 * service so it rejects the old session, and both expect a dialog that leads back to the hub
 * selector.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.misaren.hub.data.model.HubRegistration;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.HubStandIn;

/** The greeting, the menus by role, Log Out and the expiry of a session. */
public class MenuTest extends HubTestBase {
    /**
     * The adapter's count includes header views, so labels are read from the first index after the
     * headers.
     */
    private static List<String> items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++)
            items.add((String) adapter.getItem(i));
        return items;
    }

    private Intent open(Activity activity, ListView list, String item) {
        // Converts the label's index among the items back into a ListView position by adding the
        // header count.
        int position = items(list).indexOf(item) + list.getHeaderViewsCount();
        tapRow(list, position);
        // Robolectric records each started intent; this returns the one launched by the tap.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menusFollowTheRolesAndOpenTheirScreens() {
        // ALEX holds every role, so both drawers show their full lists in this order.
        ClockInOutActivity clock = loginAs(ALEX, "4821", ClockInOutActivity.class);
        assertEquals("Hi, Alex!", text(clock, R.id.tvUserName));
        ListView left = clock.findViewById(R.id.lvLeftDrawer);
        ListView right = clock.findViewById(R.id.lvRightDrawer);
        assertEquals(Arrays.asList("Clock", "PTO", "Timesheets", "Company News", "Directory", "Settings", "Log Out"), items(left));
        assertEquals(Arrays.asList("Pay Stubs", "W2s", "My File Cabinet"), items(right));

        // Each pair maps a left-drawer label to the activity class name its tap must start.
        String[][] screens = {
                {"Clock", ClockInOutActivity.class.getName()}, {"PTO", PTOHomeActivity.class.getName()},
                {"Timesheets", TimesheetActivity.class.getName()}, {"Company News", CompanyNewsActivity.class.getName()},
                {"Directory", CompanyDirectoryActivity.class.getName()}, {"Settings", SettingsActivity.class.getName()}};
        for (String[] screen : screens)
            assertEquals(screen[1], open(clock, left, screen[0]).getComponent().getClassName());

        Intent payStubs = open(clock, right, "Pay Stubs");
        assertEquals(HistoryActivity.class.getName(), payStubs.getComponent().getClassName());
        // Pay Stubs and W2s both open HistoryActivity and differ only in HistoryTagId: 2 for pay
        // stubs, 4 for W2s.
        assertEquals(2, payStubs.getIntExtra("HistoryTagId", 0));
        assertEquals(4, open(clock, right, "W2s").getIntExtra("HistoryTagId", 0));
        assertEquals(MyFileCabinetActivity.class.getName(), open(clock, right, "My File Cabinet").getComponent().getClassName());

        // Log Out starts the selector, finishes the current screen and saves the registration as
        // logged out.
        assertEquals(HubSelectorActivity.class.getName(), open(clock, left, "Log Out").getComponent().getClassName());
        assertTrue(clock.isFinishing());
        assertEquals(false, HubUtils.GetCurrentHubRegistration(app).IsLoggedIn);
    }

    @Test
    public void withoutRolesOnlyTheCommonItemsShow() {
        // BLAIR has none of the roles, so only the four common items remain.
        ReadReceiptsActivity receipts = loginAs(BLAIR, "7302", ReadReceiptsActivity.class);
        assertEquals(Arrays.asList("Company News", "Directory", "Settings", "Log Out"),
                items((ListView) receipts.findViewById(R.id.lvLeftDrawer)));
    }

    @Test
    public void sessionPastItsExpiryOnResumeReturnsToTheSelector() {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        HubRegistration current = HubUtils.GetCurrentHubRegistration(app);
        // Saving an expiry one second in the past makes the next screen to resume find the session
        // over, without any call to the service.
        current.SessionExpiration = new Date(System.currentTimeMillis() - 1000);
        HubUtils.SaveCurrentHubRegistration(current, app);

        CompanyNewsActivity news = start(CompanyNewsActivity.class);
        assertTrue(dialogTexts().contains("Session Expired"));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        follow(news, HubSelectorActivity.class);
    }

    @Test
    public void unauthorizedAnswerExpiresTheSession() throws Exception {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        // A restarted service knows no session, so it answers 401.
        int port = standIn.port();
        standIn.stop();
        standIn = HubStandIn.start(port);

        // The timesheet screen's request gets the 401, and the client then marks the registration
        // logged out and shows the expiry message.
        TimesheetActivity timesheets = start(TimesheetActivity.class);
        waitFor("the expiry", () -> !HubUtils.GetCurrentHubRegistration(app).IsLoggedIn);
        assertTrue(dialogTexts().contains("Your session has expired. Please log in again."));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        follow(timesheets, HubSelectorActivity.class);
    }
}
