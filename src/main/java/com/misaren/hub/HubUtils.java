/*
 * Keeps the app's hub registrations in one private file as a Gson JSON document and offers static
 * helpers around them. Each read-modify-write helper loads the whole HubRegistrations from the
 * file, changes it and writes all of it back through SaveRegistratons, so any object a caller
 * holds is a detached copy that matters only once it is saved. SetCurrentHubRegistration flags one
 * entry with IsCurrentRegistation, and the current-registration helpers find that entry by the
 * flag; login state, session expiry and the clock-out reminder are all read from or written to it.
 * The remaining helpers parse JSON dates, create temp files, load images and schedule the reminder
 * through AlarmManager and a broadcast.
 */
package com.misaren.hub;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.misaren.hub.data.MisarenNotificationPublisher;
import com.misaren.hub.data.model.HubRegistration;
import com.misaren.hub.data.model.HubRegistrations;
import com.misaren.hub.data.model.RegisterHubResponse;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubUtils {

    // filename for where hub registrations data is stored
    public static String REGISTRATIONS_FILENAME = "hub_registrations_v1.dat";

    private static final String NOTIFICATION_TAG_CLOCK_OUT_REMINDER = "CLOCKOUTREMINDER";
    /**
     * Base id for clock-out reminders; the registration's list index is added to it, so index 2
     * gives id 1002, used both as the notification id and as the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID_CLOCK_OUT_REMINDER = 1000;

    /**
     * Returns null without touching storage when the response is null; otherwise it returns the
     * list as saved, with the new entry appended.
     */
    public static HubRegistrations AddRegistration(
            RegisterHubResponse _response,
            String _installGuid,
            String _deviceId,
            Context _appContext
    )
    {
        if(_response == null)
            return null;

        HubRegistration newRegistration = new HubRegistration();
        newRegistration.CompanyId = _response.CompanyId;
        newRegistration.EmailAddress = _response.EmailAddress;
        newRegistration.RegistrationId = _response.RegistrationId;

        // The new entry copies only the company, email and registration id; it is not flagged as
        // current here.
        HubRegistrations currentRegistrations = HubUtils.LoadRegistrations(_appContext);

        // Install GUID and device id are set only when no registrations were stored yet, so later
        // calls ignore the arguments passed for them.
        if(currentRegistrations == null)
        {
            // this will be the first registration stored, so setup the defaults
            currentRegistrations = new HubRegistrations();
            currentRegistrations.InstallGuid = _installGuid;
            currentRegistrations.DeviceId = _deviceId;
        }

        currentRegistrations.HubRegistrationList.add(newRegistration);
        HubUtils.SaveRegistratons(currentRegistrations, _appContext);
        return currentRegistrations;
    }

    /**
     * The result stays null when reading or parsing throws, and callers such as AddRegistration
     * treat null as nothing stored yet.
     */
    public static HubRegistrations LoadRegistrations(Context _appContext)
    {
        HubRegistrations result = null;
        try
        {
            Gson gson = new Gson();
            // LoadPrivateFileAsString gives an empty string for a missing file rather than
            // throwing.
            String regString = LoadPrivateFileAsString(REGISTRATIONS_FILENAME,_appContext);
            result = gson.fromJson(regString,HubRegistrations.class);
        }
        catch(Exception exc)
        {
        }
        return result;
    }

    /**
     * Serializes the whole object graph, replacing the file's previous contents.
     */
    public static boolean SaveRegistratons(HubRegistrations _registrations, Context _appContext)
    {
        boolean result = false;
        try
        {
            Gson gson = new Gson();
            String regString = gson.toJson(_registrations);
            HubUtils.SaveTextAsPrivateFile(REGISTRATIONS_FILENAME,regString,_appContext);
            result = true;
        }
        catch(Exception exc)
        {
        }
        return result;
    }

    /**
     * Drops only the registration list and keeps the install GUID, device id and other top-level
     * fields.
     */
    public static void ClearRegistrations(Context context)
    {
        HubRegistrations currentRegistrations = LoadRegistrations(context);
        if(currentRegistrations != null)
            currentRegistrations.HubRegistrationList = null;
        // Cancels every notification the app has posted, not only clock-out reminders.
        NotificationManagerCompat.from(context).cancelAll();
        SaveRegistratons(currentRegistrations,context);
    }

    // delete the selected registration at the specified array index
    public static void DeleteRegistration(int _deleteIndex,Context context)
    {
        // remove(int) shifts later entries down by one, so index-derived values such as reminder
        // ids change for those entries.
        HubRegistrations currentRegistrations = LoadRegistrations(context);
        if(currentRegistrations != null)
        {
            if(currentRegistrations.HubRegistrationList != null)
                currentRegistrations.HubRegistrationList.remove(_deleteIndex);
        }
        SaveRegistratons(currentRegistrations,context);
    }

    // get the current hub registration being actively used
    public static HubRegistration GetCurrentHubRegistration(Context _context)
    {
        HubRegistrations currentRegistrations = HubUtils.LoadRegistrations(_context);

        if(currentRegistrations != null && currentRegistrations.HubRegistrationList != null)
        {
            for(HubRegistration registration : currentRegistrations.HubRegistrationList)
            {
                if(registration.IsCurrentRegistation != null && registration.IsCurrentRegistation)
                    return registration;
            }
        }
        return null;
    }

    /**
     * Scans in list order and returns the first flagged index, or 0 when nothing is flagged or
     * nothing is stored.
     */
    public static int GetCurrentHubRegistrationIndex(Context context)
    {
        HubRegistrations currentRegistrations = LoadRegistrations(context);
        if(currentRegistrations != null && currentRegistrations.HubRegistrationList != null)
        {
            for(int index = 0;index < currentRegistrations.HubRegistrationList.size();index++)
            {
                HubRegistration registration = currentRegistrations.HubRegistrationList.get(index);
                if(registration.IsCurrentRegistation != null && registration.IsCurrentRegistation)
                    return index;
            }
        }
        return 0;
    }

    /**
     * Sends users with the time-entry role to the clock screen and everyone else to the history
     * screen. This requires a current registration, because its role flag is read directly.
     */
    public static Intent GetValidEntryPointIntent(Context context)
    {
        Intent result;
        Boolean canAccessClockInOutScreen = GetCurrentHubRegistration(context).HasTimeEntryRole;
        if(canAccessClockInOutScreen)
            result = new Intent(context,ClockInOutActivity.class);
        else
        {
            // user does not have time entry role, so show the history activity
            result = new Intent(context,HistoryActivity.class);
            result.putExtra("HistoryTagId", new Integer(2));
        }
        return result;
    }

    // set the hub registration to the currently active hub registration
    public static void SetCurrentHubRegistration(int _currentRegistrationIndex, Context _context)
    {
        // An index outside the list clears the flag on every entry; for example, index 5 in a
        // three-entry list leaves no current registration.
        HubRegistrations currentRegistrations = LoadRegistrations(_context);
        if(currentRegistrations != null && currentRegistrations.HubRegistrationList != null)
        {
            for(int index = 0;index < currentRegistrations.HubRegistrationList.size();index++)
            {
                if(index == _currentRegistrationIndex)
                    currentRegistrations.HubRegistrationList.get(index).IsCurrentRegistation = true;
                else
                    currentRegistrations.HubRegistrationList.get(index).IsCurrentRegistation = false;
            }
        }
        SaveRegistratons(currentRegistrations,_context);
    }

    /**
     * Replaces the whole flagged entry with the caller's object, so the caller should start from
     * GetCurrentHubRegistration and change fields on it; the first flagged entry is the one
     * replaced.
     */
    public static void SaveCurrentHubRegistration(HubRegistration _hubRegistration, Context _context)
    {
        HubRegistrations currentRegistrations = HubUtils.LoadRegistrations(_context);
        if(currentRegistrations != null && currentRegistrations.HubRegistrationList != null)
        {
            for(int index = 0;index < currentRegistrations.HubRegistrationList.size();index++)
            {
                if(currentRegistrations.HubRegistrationList.get(index).IsCurrentRegistation)
                {
                    currentRegistrations.HubRegistrationList.set(index,_hubRegistration);
                    break;
                }
            }
        }
        SaveRegistratons(currentRegistrations,_context);
    }

    /**
     * Builds a throwaway WebView just to read its default user-agent string, so it must run on the
     * main thread as Android requires for WebView.
     */
    public static String GetAndroidUserAgent(Context _context)
    {
        return new WebView(_context).getSettings().getUserAgentString();
    }

    /**
     * A null or empty list gives null rather than an empty array; elements are put as-is, so they
     * keep JSONArray's own conversion.
     */
    public static JSONArray CreateJSONArrayFromArrayList(ArrayList<?> _arrayList)
    {
        if(_arrayList == null || _arrayList.size() == 0)
            return null;
        else
        {
            JSONArray jsonArray = new JSONArray();
            for (int index = 0; index < _arrayList.size(); index++)
            {
                jsonArray.put(_arrayList.get(index));
            }
            return jsonArray;
        }
    }

    /**
     * The context must be an AppCompatActivity, because the OK handler casts it in order to finish
     * it.
     */
    public static void ExecuteCurrentRegistrationSessionExpired(final Context _activityContext)
    {
        // The logout is saved before the dialog appears, so the registration is already logged out
        // even if the screen is closed some other way.
        HubUtils.LogOutCurrentRegistration(_activityContext.getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(_activityContext, android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
        );
        builder
                .setTitle("Session Expired")
                .setMessage("Your session has expired. Please log in again.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dialog is not cancelable, so OK is the only way out: it opens the
                        // hub selector and finishes this activity.
                        Intent intent = new Intent(_activityContext.getApplicationContext(), HubSelectorActivity.class);
                        _activityContext.startActivity(intent);
                        ((AppCompatActivity) _activityContext).finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();


    }

    /**
     * Does nothing when no registration is flagged current; otherwise it keeps the session fields
     * and clears only IsLoggedIn.
     */
    public static void LogOutCurrentRegistration(Context _context)
    {
        HubRegistration currentRegistration = HubUtils.GetCurrentHubRegistration(_context);
        if(currentRegistration != null)
        {
            currentRegistration.IsLoggedIn = false;
            HubUtils.SaveCurrentHubRegistration(currentRegistration,_context);
        }
    }

    /**
     * All three checks must pass: an expiration date is present, the current time is not past it,
     * and IsLoggedIn is set. A missing expiration counts as logged out.
     */
    public static boolean IsCurrentRegistrationLoggedIn(Context _context)
    {
        HubRegistration currentRegistration = HubUtils.GetCurrentHubRegistration(_context);
        if(currentRegistration == null)
            return false;

        if(currentRegistration.SessionExpiration == null)
            return false;

        // Compared against the device clock, so the result depends on the local time setting.
        Date now = Calendar.getInstance().getTime();

        if(now.after(currentRegistration.SessionExpiration))
            return false;

        if(!currentRegistration.IsLoggedIn)
            return false;

        return true;
    }

    /**
     * Reads dates written as "/Date(1000)/", taking the digits between the parentheses as
     * milliseconds since the epoch, so this example gives 1000 ms after 1970-01-01 UTC.
     */
    public static Date GetUTCDateFromRawJsonDateString(String rawDate)
    {
        try
        {
            if(rawDate == null || rawDate.length() == 0)
                return null;

            // start after the first parenthesis and stop at the close parenthesis
            int startIndex = rawDate.indexOf("(") + 1;
            // With no "(", startIndex becomes 0 and the parse fails on the leading text. With no
            // ")", substring throws. The catch turns both into null.
            int endIndex = rawDate.indexOf(")");

            String ticks = rawDate.substring(startIndex,endIndex);
            // Any extra text inside the parentheses, such as an offset like "1000+0100", makes
            // valueOf throw, and the catch returns null.
            Long ticksLong = Long.valueOf(ticks);

            Date resultDate = new Date(ticksLong);
            return resultDate;
        }
        catch(Exception exc)
        {
            return null;
        }
    }

    // set the clock out reminder notification for the current registration
    public static void SetClockOutReminderNotification(Context context)
    {
        // A null enabled flag returns before anything is cancelled; a false flag still reaches the
        // cancel below.
        HubRegistration currentRegistration = HubUtils.GetCurrentHubRegistration(context);
        if(currentRegistration.IsClockOutReminderEnabled == null)
            return;

        int registrationIndex = GetCurrentHubRegistrationIndex(context);

        NotificationManagerCompat compactNotificationManager = NotificationManagerCompat.from(context);
        // always cancel the current notification for this registration
        compactNotificationManager.cancel(currentRegistration.RegistrationId, NOTIFICATION_ID_CLOCK_OUT_REMINDER + registrationIndex);

        // the notification id is the base value plus the registration position in the list,
        // so only one notification per registration is shown (overwriting previous ones)

        // only show a notification if enabled in hub registration and the hours to wait and last clock in are set
        if(currentRegistration.IsClockOutReminderEnabled &&
                currentRegistration.ClockOutReminderInHours != null &&
                currentRegistration.LastClockInDateTime != null
                )
        {
            // Tapping the notification opens the clock screen. Because of FLAG_UPDATE_CURRENT, a
            // PendingIntent already held under the same request code gets this intent's extras.
            Intent resultIntent = new Intent(context, ClockInOutActivity.class);

            PendingIntent resultPendIntent = PendingIntent.getActivity(
                    context,
                    NOTIFICATION_ID_CLOCK_OUT_REMINDER + registrationIndex,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            long lastClockDateTicks = currentRegistration.LastClockInDateTime.getTime();

            // Converts hours to milliseconds, so 8 hours adds 28,800,000 ms to the last clock-in
            // time.
            long ticksToAdd = currentRegistration.ClockOutReminderInHours * 60 /* minutes */
                    * 60 /* seconds */
                    * 1000; /* milliseconds */

            // This time is stored through setWhen and later read back from notification.when as
            // the alarm trigger time.
            long reminderTicks = lastClockDateTicks + ticksToAdd;

            // The channel id is the package name, matching the channel created below on Android O
            // and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName());

            builder
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle("HUB Clock Out Reminder")
                    .setContentText("Did you remember to clock out at company " + currentRegistration.CompanyId.toUpperCase() + "?")
                    .setSmallIcon(R.drawable.hub_icon_30)
                    .setContentIntent(resultPendIntent)
                    .setAutoCancel(true) // removes notification after selection
                    .setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setWhen(reminderTicks);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                // from api 20, group items by registration id, since multiple notifications could be displayed
                builder.setGroup(currentRegistration.RegistrationId);
            }

            // Gets an instance of the NotificationManager service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Creating a channel that already exists with the same id is allowed on Android
                // and does not duplicate it.
                NotificationChannel mChannel = new NotificationChannel(context.getPackageName(), context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                // Create a notification channel
                mNM.createNotificationChannel(mChannel);
            }

            Notification notification = builder.build();
            // The notification is only built here and is handed to an alarm, so nothing is shown
            // until the alarm fires.
            _scheduleNotificationAlarm(context, currentRegistration.RegistrationId, NOTIFICATION_ID_CLOCK_OUT_REMINDER + registrationIndex, notification);

        }
    }

    /**
     * Wraps the built notification, its tag and its id as extras of a broadcast to
     * MisarenNotificationPublisher, which the alarm delivers at notification.when.
     */
    private static void _scheduleNotificationAlarm(Context context, String notificationTag, int notificationId, Notification notification) {
        Intent notificationIntent = new Intent(context, MisarenNotificationPublisher.class);
        notificationIntent.putExtra(MisarenNotificationPublisher.NOTIFICATION_TAG, notificationTag);
        notificationIntent.putExtra(MisarenNotificationPublisher.NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(MisarenNotificationPublisher.NOTIFICATION, notification);

        // The request code is the notification id, so each registration slot has one broadcast
        // PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one that carried an older
        // notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                notificationId, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Any alarm already holding this PendingIntent is dropped before the new one is set,
        // leaving at most one pending reminder per id.
        alarmManager.cancel(pendingIntent);
        // RTC_WAKEUP uses wall-clock time and wakes the device. A trigger time already in the past
        // fires at once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, notification.when, pendingIntent);
    }

    // uses picasso to load the image, falling back to the hub logo when no url is given or loading fails
    public static void LoadImageFromInternet(Context activityContext, ImageView imageView, String uri)
    {
        if(uri == null || uri.length() == 0)
            imageView.setImageResource(R.drawable.hub_logo_350);
        else
            Picasso.with(activityContext).load(uri).error(R.drawable.hub_logo_350).into(imageView);
    }

    /**
     * Creates a new temp file in dir named after fileName. The name is split at its last dot, so
     * "report.pdf" gives prefix "report" and suffix ".pdf" and the viewer sees the extension. A
     * name without a dot is kept whole with no suffix, and the prefix is padded with "_" to the
     * three characters createTempFile needs.
     */
    public static File CreateTempFileForName(String fileName, File dir) throws IOException
    {
        int dot = fileName.lastIndexOf(".") < 0 ? fileName.length() : fileName.lastIndexOf(".");
        // For "a.txt", dot is 1, the prefix is "a___" cut to 3 characters, giving "a__", and the
        // suffix is ".txt". For "report" with no dot, dot is 6 and the prefix stays "report".
        return File.createTempFile((fileName.substring(0, dot) + "___").substring(0, Math.max(dot, 3)), fileName.substring(dot), dir);
    }

    /**
     * MODE_PRIVATE replaces the whole file. Text is encoded with the platform default charset.
     * Errors are printed, not thrown. Reads wait while a write runs, so no thread reads a half-written
     * file.
     */
    public static synchronized void SaveTextAsPrivateFile(String filename, String text, Context applicationContext)
    {
        try
        {
            FileOutputStream fos = applicationContext.openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] textBytes = text.getBytes();
            fos.write(textBytes);
            fos.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the class lock with SaveTextAsPrivateFile, so a read cannot overlap a write. A
     * missing file or read error returns whatever was read so far, which is empty for a missing
     * file.
     */
    public static synchronized String LoadPrivateFileAsString(String filename, Context applicationContext)
    {
        StringBuilder builder = new StringBuilder();
        try
        {
            FileInputStream in = applicationContext.openFileInput(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            // readLine drops line endings, so multi-line text is joined without newlines; the
            // registrations JSON is written by Gson on a single line.
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
            }
            reader.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Returns "" when the field is missing or getString throws, so callers cannot tell a missing
     * field from an empty value.
     */
    public static String GetJsonInnerResult(JSONObject json,String fieldName)
    {
        String resultString = "";
        try
        {
            resultString = json.getString(fieldName);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return resultString;

    }
}
