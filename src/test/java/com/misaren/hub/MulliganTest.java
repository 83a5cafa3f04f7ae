/*
 * Walks through the forgot-to-clock-in and forgot-to-clock-out request screens from the clock
 * screen. Each screen's submit handler is called again and again to check its validation messages
 * in the order they appear. pickDate and pickTime open the screen's picker dialog, set a value and
 * press OK, so the screen receives it as if the user had chosen it. After a confirmed submission,
 * the clock screen is expected to show the user as clocked in via the request.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

/** The forgot-to-clock-in and forgot-to-clock-out requests. */
public class MulliganTest extends HubTestBase {
    /**
     * The handler opens the date dialog, updateDate sets its picker, and the positive button
     * delivers the date to the screen's listener.
     */
    private static void pickDate(Runnable handler, Calendar day) {
        handler.run();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private static void pickTime(Runnable handler, int hour, int minute) {
        handler.run();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Keeps the current time of day and only shifts the date: 0 gives today and -1 gives
     * yesterday.
     */
    private static Calendar daysFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /**
     * Searches the view tree depth first and returns the first ToggleButton, or null if there is
     * none.
     */
    private static ToggleButton toggle(View view) {
        if (view instanceof ToggleButton)
            return (ToggleButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ToggleButton found = toggle(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Waits for the dialog with this title, checks its message, then closes it with OK, which
     * returns the screen to the clock.
     */
    private static void confirm(String title) {
        waitForDialog("the confirmation", title);
        assertTrue(dialogTexts().contains("Your Mulligan Request has been submitted."));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void forgotToClockInChecksThenSubmits() {
        ClockInOutActivity clock = clockScreen();
        clock.HandleMulliganInClick(null);
        MulliganInActivity mulligan = follow(clock, MulliganInActivity.class);
        assertEquals("Forgot To Clock In?", mulligan.getSupportActionBar().getTitle());

        // The department and then the job are required before anything else is checked.
        requireDepartmentThenJob(mulligan, () -> mulligan.HandleSubmitMulligan(null), 1, 1);
        mulligan.HandleSubmitMulligan(null);
        // With no date or time set, the message asks for both; once a date is set, it asks for the
        // time alone.
        assertEquals("Please select a clock in date and time.", text(mulligan, R.id.tvMessage));
        pickDate(() -> mulligan.HandleSelectDate(null), daysFromToday(0));
        mulligan.HandleSubmitMulligan(null);
        assertEquals("Please select a clock in time.", text(mulligan, R.id.tvMessage));
        pickTime(() -> mulligan.HandleSelectTime(null), 23, 59);
        mulligan.HandleSubmitMulligan(null);
        // Today at 23:59 is later than now, so it is refused as a future clock-in.
        assertEquals("Clock in must occur in the past.", text(mulligan, R.id.tvMessage));

        pickDate(() -> mulligan.HandleSelectDate(null), daysFromToday(-1));
        pickTime(() -> mulligan.HandleSelectTime(null), 9, 0);
        // Yesterday at 9:00 passes, and the chosen time is shown in 12-hour form.
        assertEquals("9:00 AM", text(mulligan, R.id.mulligan_in_time));
        type(mulligan, R.id.mulligan_in_message, "Forgot my badge");
        // The time goes to the service in its fixed form whatever the device's language.
        Locale.setDefault(Locale.KOREA);
        mulligan.HandleSubmitMulligan(null);
        confirm("Clock-In Mulligan Request");

        // Once confirmed, the clock screen shows the clock-out layout, and the clock-in time ends
        // with " via Mulligan".
        ClockInOutActivity after = follow(mulligan, ClockInOutActivity.class);
        waitForClockView(after, R.id.layoutClockOut);
        assertTrue(text(after, R.id.tvClockedInTime).endsWith(" via Mulligan"));
    }

    @Test
    public void forgotToClockOutWithAutomaticClockIn() {
        ClockInOutActivity clock = clockScreen();
        clock.HandleMulliganOutClick(null);
        MulliganOutActivity mulligan = follow(clock, MulliganOutActivity.class);
        // The department list stays hidden until the automatic clock-in toggle is turned on.
        assertEquals(View.GONE, mulligan.findViewById(R.id.lvOrgGroups).getVisibility());

        mulligan.HandleSubmitMulligan(null);
        assertEquals("Please select a clock out date and time.", text(mulligan, R.id.tvMessage));
        pickTime(() -> mulligan.HandleSelectTime(null), 17, 0);
        // Typing an empty date while a time is set narrows the message to the date alone.
        type(mulligan, R.id.mulligan_out_date, "");
        mulligan.HandleSubmitMulligan(null);
        assertEquals("Please select a clock out date.", text(mulligan, R.id.tvMessage));
        pickDate(() -> mulligan.HandleSelectDate(null), daysFromToday(-1));

        // The toggle is found by searching from the content root; turning it on shows the
        // department list and brings in the department-and-job check.
        toggle(mulligan.findViewById(android.R.id.content)).performClick();
        assertEquals(View.VISIBLE, mulligan.findViewById(R.id.lvOrgGroups).getVisibility());
        requireDepartmentThenJob(mulligan, () -> mulligan.HandleSubmitMulligan(null), 2, 2);
        type(mulligan, R.id.mulligan_out_message, "Left in a hurry");
        // As with the Korean locale above, the submission must not depend on how the device's
        // language writes dates and numbers.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        mulligan.HandleSubmitMulligan(null);
        confirm("Clock-Out Mulligan Request");

        ClockInOutActivity after = follow(mulligan, ClockInOutActivity.class);
        waitForClockView(after, R.id.layoutClockOut);
        assertTrue(text(after, R.id.tvClockedInTime).endsWith(" via Mulligan"));
    }
}
