/*
 * Loads TimesheetActivity against the timesheets HubState serves and checks each row's status
 * button, separator colour and formatted fields. It then submits the first row and waits for the
 * reload. The second test logs in CASEY to reach the empty-list message.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

/** The timesheets, their status colours, and submitting one. */
public class TimesheetTest extends HubTestBase {
    private static Button status(ListView list, int position) {
        return row(list, position).findViewById(R.id.btnSubmitTimesheet);
    }

    private static int separatorColour(ListView list, int position) {
        // Assumes the separator's background is a ColorDrawable; any other drawable makes this
        // cast throw.
        return ((ColorDrawable) row(list, position).findViewById(R.id.vTimesheetHeaderSeparator).getBackground()).getColor();
    }

    @Test
    public void submittingANotSubmittedTimesheetShowsSuccessAndReloads() {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        TimesheetActivity timesheets = start(TimesheetActivity.class);
        ListView list = timesheets.findViewById(R.id.lvTimesheets);
        waitFor("the timesheets", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(6, list.getCount());
        String[] shown = {"SUBMIT", "SUBMIT", "SUBMITTED", "APPROVED", "EXPORTED", "DELETED"};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], status(list, i).getText().toString());
            // Only the first two rows, both showing SUBMIT, are enabled, hence i < 2.
            assertEquals(i < 2, status(list, i).isEnabled());
        }
        // Opaque colours, one per status: row 0 not submitted, row 2 submitted, row 3 approved.
        assertEquals(Color.argb(255, 255, 0, 0), separatorColour(list, 0));
        assertEquals(Color.argb(255, 255, 215, 0), separatorColour(list, 2));
        assertEquals(Color.argb(255, 0, 128, 0), separatorColour(list, 3));
        // Dates are expected zero-padded as MM/dd/yyyy, and the period joins start and end with "
        // - ".
        assertEquals("12/24/2026", text(row(list, 0), R.id.tvTimesheetCheckDate));
        assertEquals("12/06/2026 - 12/19/2026", text(row(list, 0), R.id.tvTimesheetPeriod));
        assertEquals("64.0", text(row(list, 0), R.id.tvTimesheetTotalHours));

        // HubState.submitTimesheet accepts only status 1 and sets it to 2. Row 0 turning SUBMITTED
        // while row 1 stays SUBMIT shows that only the clicked sheet changed.
        status(list, 0).performClick();
        waitForDialog("the answer", "Success");
        assertTrue(dialogTexts().contains("Your Timesheet has been submitted."));
        waitFor("the reload", () -> status(list, 0).getText().toString().equals("SUBMITTED"));
        assertEquals("SUBMIT", status(list, 1).getText().toString());
    }

    @Test
    public void noTimesheetsShowsTheMessage() {
        HubSelectorActivity selector = register(validate(), CASEY);
        follow(submitLogin(selector, 0, "5519"), ClockInOutActivity.class);
        TimesheetActivity timesheets = start(TimesheetActivity.class);
        waitFor("the message", () -> text(timesheets, R.id.tvMessage).length() > 0);
        assertEquals("No timesheets available.", text(timesheets, R.id.tvMessage));
        // The activity is expected to set the list to INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, timesheets.findViewById(R.id.lvTimesheets).getVisibility());
    }
}
