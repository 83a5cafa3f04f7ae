/*
 * Lets the user turn the clock-out reminder on or off, choose its delay from 1 to 12 hours, and
 * reset all app data. Every change is written to the current registration at once and then passed
 * to _setClockOutReminder. That method either schedules the notification or explains that the
 * reminder starts at the next clock-in. _isLoading keeps the switch listener from saving while
 * onCreate sets the initial state. The reset clears the registrations and restarts from the splash
 * screen.
 */
package com.misaren.hub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.misaren.hub.data.model.HubRegistration;

public class SettingsActivity extends NavigationDrawersActivity
{

    Switch _switchClockOutReminder;
    Spinner _spnClockOutReminderHours;
    HubRegistration _currentRegistration;
    /**
     * True while onCreate sets the controls, so the setChecked calls made there are not saved as
     * user changes.
     */
    boolean _isLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_settings, frameLayout);

        _currentRegistration = HubUtils.GetCurrentHubRegistration(this);

        Button btnResetAppDataLink = (Button) findViewById(R.id.btnResetAppDataLink);
        btnResetAppDataLink.setPaintFlags(btnResetAppDataLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView tvResetAppData = (TextView) findViewById(R.id.tvResetAppData);
        tvResetAppData.setText("Your current mobile payroll code is '" + _currentRegistration.AppCode +"'");

        _switchClockOutReminder = (Switch) findViewById(R.id.switchClockOutReminder);
        _switchClockOutReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // This listener uses _spnClockOutReminderHours, which is assigned below. The
                // setChecked calls in onCreate come after that assignment, so the field is set
                // when the listener first runs.
                _spnClockOutReminderHours.setEnabled(isChecked);
                if (! _isLoading)
                {
                    // Saved before _setClockOutReminder runs, so that call sees the new setting.
                    _currentRegistration.IsClockOutReminderEnabled = isChecked;
                    HubUtils.SaveCurrentHubRegistration(_currentRegistration, getApplicationContext());
                    _setClockOutReminder();
                }
            }
        });

        _spnClockOutReminderHours = (Spinner) findViewById(R.id.spnClockOutReminderHours);

        // Twelve entries, where positions 0 to 11 stand for 1 to 12 hours. The padding spaces only
        // affect display.
        String[] timeSelections = {"  1  ", "  2  ", "  3  ", "  4  ", "  5  ", "  6  ", "  7  ", "  8  ", "  9  ", "  10  ", "  11  ", "  12  "};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.clock_reminder_hour_item, timeSelections);
        _spnClockOutReminderHours.setAdapter(adapter);

        // A null flag counts as off.
        if (_currentRegistration.IsClockOutReminderEnabled != null && _currentRegistration.IsClockOutReminderEnabled)
        {
            _spnClockOutReminderHours.setEnabled(true);
            _switchClockOutReminder.setChecked(true);
        }
        else
        {
            _spnClockOutReminderHours.setEnabled(false);
            _switchClockOutReminder.setChecked(false);
        }

        if (_currentRegistration.ClockOutReminderInHours == null)
        {
            _spnClockOutReminderHours.setSelection(7, false);   // defaults to 8 hrs
        }
        else
        {
            _spnClockOutReminderHours.setSelection(_currentRegistration.ClockOutReminderInHours - 1, false); // -1 subtracted due to position index is zero-based
        }

        // Attached after the initial setSelection calls. Picking position 2, for example, stores 3
        // hours. Every selection is saved and the reminder reapplied.
        _spnClockOutReminderHours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                _currentRegistration.ClockOutReminderInHours = position + 1; // +1 due to position index is zero-based
                HubUtils.SaveCurrentHubRegistration(_currentRegistration, getApplicationContext());
                _setClockOutReminder();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Without the time entry role the switch is forced off and both controls are disabled.
        // _isLoading is raised around this so the forced change is not saved.
        _isLoading = true;
        if (! _currentRegistration.HasTimeEntryRole)
            _switchClockOutReminder.setChecked(false);
        _switchClockOutReminder.setEnabled(_currentRegistration.HasTimeEntryRole);
        _spnClockOutReminderHours.setEnabled(_currentRegistration.HasTimeEntryRole);
        _isLoading = false;
    }

    private void _setClockOutReminder()
    {
        // With the reminder on but no last clock-in time, nothing is scheduled and a dialog
        // explains it starts at the next clock-in. Every other case, switching it off included,
        // goes to SetClockOutReminderNotification.
        if (_currentRegistration.IsClockOutReminderEnabled != null
                && _currentRegistration.IsClockOutReminderEnabled
                && _currentRegistration.LastClockInDateTime == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SettingsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
            builder.setTitle("Clock Out Reminder")
                    .setMessage("Your Clock Out Reminder will take affect the next time you Clock In.")
                    .setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            HubUtils.SetClockOutReminderNotification(getApplicationContext());
        }
    }

    public void HandleResetAppClick (View v)
    {
        // Asks for confirmation first. Cancel closes the dialog and changes nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SettingsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
        builder.setTitle("Reset App Data")
                .setMessage("Are you sure you want to reset the app data? This will clear the current registration information and you have to re-register.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
    		        {
                        // Clears the stored registrations, then restarts at the splash screen.
                        // CLEAR_TOP with NEW_TASK drops the activities above it, and finish()
                        // closes this screen.
                        HubUtils.ClearRegistrations(getApplicationContext());

                        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
    		        	finish();
    		        }
    		    })
                .setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
