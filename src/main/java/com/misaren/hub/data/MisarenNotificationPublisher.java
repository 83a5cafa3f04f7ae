/*
 * Posts a prebuilt notification delivered by broadcast, but only while the saved hub registrations
 * still justify it; otherwise the broadcast is dropped without a trace. The sender must put the
 * notification, its integer id and its tag under the three public key constants. The tag is
 * matched against registration ids to pick the one registration that decides.
 */
package com.misaren.hub.data;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.misaren.hub.HubUtils;
import com.misaren.hub.data.model.HubRegistration;
import com.misaren.hub.data.model.HubRegistrations;

public class MisarenNotificationPublisher extends BroadcastReceiver  {
    /**
     * Extra key names shared with whoever builds the broadcast; a sender using other keys gets a
     * null notification, id 0 and a null tag here.
     */
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION_TAG = "notification_tag";
    public static String NOTIFICATION = "notification";
    public MisarenNotificationPublisher() {}

    @Override
    public void onReceive( final Context context, Intent intent ) {
        // Registrations are reloaded on each broadcast, so the latest saved state decides whether
        // the notification appears.
        HubRegistrations registrations = HubUtils.LoadRegistrations(context.getApplicationContext());
        if(registrations == null)
            return;
        if(registrations.HubRegistrationList == null)
            return;
        if(registrations.HubRegistrationList.size() == 0)
            return;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // A missing id extra falls back to 0.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        String tag = intent.getStringExtra(NOTIFICATION_TAG);
        /**
         * Only show if the matching registration is still clocked in and has
         * clock-out reminders enabled
         */
        for(HubRegistration hr : registrations.HubRegistrationList)
        {
            // The tag doubles as the registration id: only a registration whose RegistrationId
            // equals it can post.
            if(!hr.RegistrationId.equals(tag)) {
                continue;
            }
            // A null clock-in time counts as not clocked in.
            if(hr.LastClockInDateTime == null)
            {
                continue;
            }
            // A null reminder flag is treated the same as a disabled one.
            if(hr.IsClockOutReminderEnabled == null)
            {
                continue;
            }
            if(!hr.IsClockOutReminderEnabled)
            {
                continue;
            }
            notificationManager.notify(tag, id, notification);
            // Stop at the first match so the notification is posted once even if several
            // registrations share the tag.
            return;
        }
    }

}
