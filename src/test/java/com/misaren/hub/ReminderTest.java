/*
 * Exercises the clock-out reminder under Robolectric: the Settings switch and spinner store the
 * choice on the current registration, clock-in schedules an alarm from the stored clock-in time,
 * and MisarenNotificationPublisher decides whether to post. The first test depends on its order:
 * settings, clock-in, firing the alarm, clock-out, then a second send.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.Switch;

import com.misaren.hub.data.MisarenNotificationPublisher;
import com.misaren.hub.data.model.HubRegistration;
import com.misaren.hub.data.model.HubRegistrations;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The clock-out reminder from Settings through the alarm to the notification. */
public class ReminderTest extends HubTestBase {
    /**
     * Reads the shown notifications from the Robolectric shadow of NotificationManager, fresh at
     * each check.
     */
    private List<Notification> posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void clockInSetsTheAlarmAndItRemindsOnlyWhileClockedIn() throws Exception {
        ClockInOutActivity clock = clockScreen();
        SettingsActivity settings = start(SettingsActivity.class);
        ((Switch) settings.findViewById(R.id.switchClockOutReminder)).setChecked(true);
        assertTrue(dialogTexts().contains("Your Clock Out Reminder will take affect the next time you Clock In."));
        ((Spinner) settings.findViewById(R.id.spnClockOutReminderHours)).setSelection(1);
        idle();
        // Spinner position 1 is expected to store 2 hours, and the value is read only after
        // idle().
        assertEquals(Integer.valueOf(2), HubUtils.GetCurrentHubRegistration(app).ClockOutReminderInHours);

        // A department and job are chosen first because HubState.clockIn refuses a request that
        // lacks the department (when the company has any) or a required org group.
        selectDepartmentAndJob(clock);
        clock.HandleClockInClick(null);
        waitForClockView(clock, R.id.layoutClockOut);
        Date clockedIn = HubUtils.GetCurrentHubRegistration(app).LastClockInDateTime;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger is the stored clock-in time plus the chosen hours: 2 × 60 × 60 × 1000 =
        // 7,200,000 ms later, not a time measured from now.
        assertEquals(clockedIn.getTime() + 2 * 60 * 60 * 1000, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        idle();
        assertEquals(1, posted().size());
        assertEquals("HUB Clock Out Reminder", posted().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Clocking out is expected to cancel the reminder already shown, so the count drops back
        // to 0.
        clock.HandleClockOutClick(null);
        waitForClockView(clock, R.id.layoutClockIn);
        assertEquals(0, posted().size());
        // The alarm set at clock-in still goes off; the publisher finds the registration clocked out.
        alarm.operation.send();
        idle();
        assertEquals(0, posted().size());
    }

    @Test
    public void withoutTheTimeEntryRoleTheSettingsAreOff() {
        loginAs(BLAIR, "7302", ReadReceiptsActivity.class);
        SettingsActivity settings = start(SettingsActivity.class);
        Switch reminder = settings.findViewById(R.id.switchClockOutReminder);
        assertEquals(false, reminder.isChecked());
        assertEquals(false, reminder.isEnabled());
        assertEquals(false, settings.findViewById(R.id.spnClockOutReminderHours).isEnabled());
    }

    @Test
    public void publisherPostsOnlyForAClockedInRegistrationWithRemindersOn() {
        // R1 is the registration id the publisher is expected to look up; this test has saved no
        // list yet, so nothing posts.
        Notification notification = new Notification();
        Intent intent = new Intent(app, MisarenNotificationPublisher.class)
                .putExtra(MisarenNotificationPublisher.NOTIFICATION_TAG, "R1")
                .putExtra(MisarenNotificationPublisher.NOTIFICATION_ID, 1000)
                .putExtra(MisarenNotificationPublisher.NOTIFICATION, notification);
        MisarenNotificationPublisher publisher = new MisarenNotificationPublisher();
        publisher.onReceive(app, intent);
        assertEquals(0, posted().size());

        HubRegistrations registrations = new HubRegistrations();
        // R2 comes first and qualifies on its own, so a post proves the publisher matched R1
        // rather than any clocked-in registration with reminders on.
        HubRegistration other = new HubRegistration();
        other.RegistrationId = "R2";
        other.LastClockInDateTime = new Date();
        other.IsClockOutReminderEnabled = true;
        HubRegistration reg = new HubRegistration();
        reg.RegistrationId = "R1";
        registrations.HubRegistrationList = new ArrayList<>(List.of(other, reg));
        // Six cases: clock-in null or now, crossed with reminders null, false or true. Only now
        // with true expects 1, and a null flag counts as off; Boolean.TRUE.equals avoids unboxing
        // the null.
        Boolean[] states = {null, false, true};
        for (Date clockIn : new Date[] {null, new Date()})
            for (Boolean enabled : states) {
                reg.LastClockInDateTime = clockIn;
                reg.IsClockOutReminderEnabled = enabled;
                // The list is saved each time because the publisher receives only the context and
                // intent, so it must read stored data.
                HubUtils.SaveRegistratons(registrations, app);
                publisher.onReceive(app, intent);
                boolean due = clockIn != null && Boolean.TRUE.equals(enabled);
                assertEquals(due ? 1 : 0, posted().size());
            }
    }
}
