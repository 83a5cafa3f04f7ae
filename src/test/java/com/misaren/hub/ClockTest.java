/*
 * Drives the clock screen through HubTestBase's login path and checks three things: a refused
 * device sees a "Restricted" dialog and neither clock view, a clock-in succeeds only after a
 * department and a job are chosen and a clock-out clears the stored clock-in time, and closing the
 * screen ends the timer thread it started.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The clock screen, its checks, clocking in and out. */
public class ClockTest extends HubTestBase {
    @Test
    public void refusedDeviceShowsRestrictedAndNoClockButtons() {
        ClockInOutActivity clock = loginAs(CASEY, "5519", ClockInOutActivity.class);
        // The refusal comes from the service on another thread, so the message text is polled for
        // rather than read at once.
        waitFor("the refusal", () -> text(clock, R.id.tvMessage).length() > 0);
        assertTrue(dialogTexts().contains("Restricted"));
        assertTrue(dialogTexts().contains(text(clock, R.id.tvMessage)));
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.layoutClockIn).getVisibility());
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.layoutClockOut).getVisibility());
    }

    @Test
    public void clockInWithTheRequiredSelectionsThenClockOut() {
        ClockInOutActivity clock = loginAs(ALEX, "4821", ClockInOutActivity.class);
        waitForClockView(clock, R.id.layoutClockIn);
        ListView orgGroups = clock.findViewById(R.id.lvOrgGroups);
        // The asterisk after the label marks a required choice; the Task row at index 2 has none.
        assertEquals("Department: *", text(row(orgGroups, 0), R.id.tvGroupItemName));
        assertEquals(Arrays.asList("--- None Selected ---", "100 - Assembly", "200 - Shipping", "300 - Office"),
                spinnerTexts(orgGroups, 0));
        assertEquals("Job: *", text(row(orgGroups, 1), R.id.tvGroupItemName));
        assertEquals(Arrays.asList("--- None Selected ---", "J01 - Line Setup", "J02 - Production", "J03 - Maintenance"),
                spinnerTexts(orgGroups, 1));
        assertEquals("Task: ", text(row(orgGroups, 2), R.id.tvGroupItemName));

        // Position 2 is "200 - Shipping" and position 3 is "J03 - Maintenance", since position 0
        // of each spinner is the "--- None Selected ---" entry; the clocked-in list below shows
        // exactly these two picks.
        requireDepartmentThenJob(clock, () -> clock.HandleClockInClick(null), 2, 3);
        clock.HandleClockInClick(null);
        waitForClockView(clock, R.id.layoutClockOut);
        assertTrue(text(clock, R.id.tvClockedInTime).endsWith(" via Mobile"));
        ListView clockedIn = clock.findViewById(R.id.lvOrgGroupsClockedIn);
        assertEquals("200 - Shipping", clockedIn.getAdapter().getItem(0));
        assertEquals("J03 - Maintenance", clockedIn.getAdapter().getItem(1));
        assertEquals("America/Chicago", text(clock, R.id.tvTime_zone));
        waitFor("the running clock", () -> text(clock, R.id.tvCurrent_time).length() > 0);

        clock.HandleClockOutClick(null);
        waitForClockView(clock, R.id.layoutClockIn);
        // Clocking out clears LastClockInDateTime on the registration stored on the device, not
        // just on the screen.
        assertEquals(null, HubUtils.GetCurrentHubRegistration(app).LastClockInDateTime);
    }

    /**
     * Collects every live thread named "TimeTimer", which is how the clock screen's running clock
     * is found.
     */
    private static Set<Thread> timeTimers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("TimeTimer") && thread.isAlive())
                timers.add(thread);
        return timers;
    }

    @Test
    public void closingTheClockScreenStopsItsTimer() {
        Set<Thread> before = timeTimers();
        clockScreen();
        Set<Thread> timers = timeTimers();
        // Threads from earlier tests in the same process may still be alive, so only the ones that
        // appeared after this screen opened are kept.
        timers.removeAll(before);
        assertFalse(timers.isEmpty());
        // started holds the controller of the clock screen, because loginAs opened it last through
        // follow; pausing, stopping and destroying it runs the screen's whole closing lifecycle.
        started.pause().stop().destroy();
        waitFor("the timer to stop", () -> timers.stream().noneMatch(Thread::isAlive));
    }
}
