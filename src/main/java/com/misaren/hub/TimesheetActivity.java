/*
 * Loads the employee's timesheets through MisarenServiceAPIClient and shows them in a ListView
 * inside the drawer activity's content frame, with a TextView for the empty and error messages.
 * onCreate calls _getTimesheets(false), whose callback builds a TimesheetListAdapter over the
 * response list. Each row is styled by its TimesheetStatusId, and only status 1 rows get an
 * enabled button, which calls _submitTimesheet with that row's ProtectedId. A successful submit
 * shows a dialog and calls _getTimesheets(true), which refills the existing adapter instead of
 * replacing it. Whenever no rows are shown the list is made invisible, so the message text is what
 * the user sees.
 */
package com.misaren.hub;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.EeTimesheet;
import com.misaren.hub.data.model.GetTimesheetListResponse;
import com.misaren.hub.data.model.ResponseBase;

import java.util.ArrayList;

/**
 * onCreate inflates into R.id.content_frame, so the NavigationDrawersActivity layout set up by
 * super.onCreate has to contain that frame.
 */
public class TimesheetActivity extends NavigationDrawersActivity {
    private TextView _tvwMessage;
    private ListView _lvTimesheets;
    /**
     * Stays null until the first non-update load returns at least one timesheet; update loads only
     * refill it.
     */
    private TimesheetListAdapter _timesheetListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate runs first so the drawer layout and its content_frame exist; the screen
        // layout is then added as a child of that frame, and every findViewById below depends on
        // that inflation.
        FrameLayout frame = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_timesheet, frame);

        _tvwMessage = (TextView) findViewById(R.id.tvMessage);
        _tvwMessage.setText("");

        _lvTimesheets = (ListView) findViewById(R.id.lvTimesheets);
        // Kept hidden until a load returns at least one timesheet, so an empty list never shows
        // before the data arrives.
        _lvTimesheets.setVisibility(View.INVISIBLE);

        _getTimesheets(false);
    }

    /**
     * isUpdate false builds a new adapter from the response, and true refills the existing one.
     * The true path therefore needs an earlier false load that created the adapter; it is only
     * reached from the submit button, which exists only in rows drawn by that adapter.
     */
    private void _getTimesheets(final boolean isUpdate) {
        _tvwMessage.setText("");

        // The callback runs after this method has returned, so the message cleared above stays
        // empty while the request is in flight.
        MisarenServiceAPIClient.Instance(this).GetEmployeeTimesheetList(isUpdate, new MisarenAPIClientCallback() {
            @Override
            public void onSuccess(ResponseBase ResponseObject) {
                // The cast assumes the client hands this callback a GetTimesheetListResponse for
                // this call.
                GetTimesheetListResponse timesheetListResponse = (GetTimesheetListResponse) ResponseObject;
                _tvwMessage.setText("");

                if(timesheetListResponse.IsSuccessful) {
                    // A null list and an empty list are treated the same: the list is hidden and
                    // the fixed message is shown.
                    if(timesheetListResponse.Timesheets == null || timesheetListResponse.Timesheets.size() <= 0) {
                        _lvTimesheets.setVisibility(View.INVISIBLE);
                        _tvwMessage.setText("No timesheets available.");
                    } else {
                        // The first load wraps the response list directly in a new adapter and
                        // attaches it to the ListView.
                        if(!isUpdate) {
                            _timesheetListAdapter = new TimesheetListAdapter(TimesheetActivity.this, timesheetListResponse.Timesheets);
                            _lvTimesheets.setAdapter(_timesheetListAdapter);
                        }
                        else {
                            // On a refresh the same adapter is cleared and refilled row by row.
                            // For example, three rows come back after a submit with one status
                            // changed from 1 to 2: clear, three adds, then notifyDataSetChanged
                            // redraws that row as SUBMITTED.
                            _timesheetListAdapter.clear();
                            for(EeTimesheet timesheet : timesheetListResponse.Timesheets) {
                                _timesheetListAdapter.add(timesheet);
                            }
                            _timesheetListAdapter.notifyDataSetChanged();
                        }
                        _lvTimesheets.setVisibility(View.VISIBLE);
                    }
                } else {
                    // IsSuccessful false means the server answered but refused, so its own
                    // Messages() text replaces the list.
                    _lvTimesheets.setVisibility(View.INVISIBLE);
                    _tvwMessage.setText(timesheetListResponse.Messages());
                }
            }

            @Override
            public void onFailure(String message) {
                // Transport-level failures arrive as a plain message string from the client, which
                // is shown as is.
                _lvTimesheets.setVisibility(View.INVISIBLE);
                _tvwMessage.setText(message);
            }
        });
    }

    /**
     * Sends the submit for one timesheet and reports the outcome in an alert dialog. Only a
     * successful response triggers a reload of the list.
     */
    private void _submitTimesheet(String timesheetId) {
        MisarenServiceAPIClient misarenServiceAPIClient = MisarenServiceAPIClient.Instance(this);
        misarenServiceAPIClient.SubmitTimesheet(timesheetId, new MisarenAPIClientCallback() {
            @Override
            public void onSuccess(ResponseBase ResponseObject) {
                if(ResponseObject.IsSuccessful) {
                    // The ContextThemeWrapper applies the AppCompat light alert theme to the
                    // dialog regardless of the activity's theme.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TimesheetActivity.this,
                            R.style.Theme_AppCompat_Light_Dialog_Alert));

                    builder.setTitle("Success")
                            .setMessage("Your Timesheet has been submitted.")
                            .setPositiveButton("OK", null);

                    builder.create().show();

                    // Reloads with isUpdate true so the submitted row is redrawn with its new
                    // status in the existing adapter.
                    _getTimesheets(true);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TimesheetActivity.this,
                            R.style.Theme_AppCompat_Light_Dialog_Alert));

                    builder.setTitle("Failure")
                            .setMessage(ResponseObject.Messages())
                            .setPositiveButton("OK", null);

                    builder.create().show();
                }
            }

            @Override
            public void onFailure(String message) {
                // The failure dialog appears only while HubUtils still reports the current
                // registration as logged in; otherwise the failure is dropped silently.
                if(HubUtils.IsCurrentRegistrationLoggedIn(TimesheetActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TimesheetActivity.this,
                            R.style.Theme_AppCompat_Light_Dialog_Alert));

                    builder.setTitle("Failure")
                            .setMessage(message)
                            .setPositiveButton("OK", null);

                    builder.create().show();
                }
            }
        });
    }

    /**
     * ArrayAdapter over EeTimesheet rows. It builds every row view itself, so the layout id passed
     * to super is not used for drawing.
     */
    public class TimesheetListAdapter extends ArrayAdapter<EeTimesheet> {

        public TimesheetListAdapter(Activity context, ArrayList<EeTimesheet> timesheets) {
            super(context, R.layout.timesheet_list_item, timesheets);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call instead of reusing convertView. No colors, text
            // or click listener from an earlier row can carry over, and every view lookup below
            // finds a newly built widget.
            View timesheetListView = getLayoutInflater().inflate(R.layout.timesheet_list_item, parent,
                    false);

            final EeTimesheet _timesheet = getItem(position);

            TextView tvCheckDate = (TextView) timesheetListView.findViewById(R.id.tvTimesheetCheckDate);
            tvCheckDate.setText(_timesheet.CheckDate);

            TextView tvPeriod = (TextView) timesheetListView.findViewById(R.id.tvTimesheetPeriod);
            // Shows the period as "start - end", using the two date strings exactly as the server
            // sent them.
            tvPeriod.setText(_timesheet.PeriodStartDate + " - " + _timesheet.PeriodEndDate);

            TextView tvTotalHours = (TextView) timesheetListView.findViewById(R.id.tvTimesheetTotalHours);
            // Double.toString renders whole numbers with a trailing ".0", so 40 hours is shown as
            // "40.0".
            tvTotalHours.setText(Double.toString(_timesheet.TotalHours));

            TextView tvHoursRegular = (TextView) timesheetListView.findViewById(R.id.tvTimesheetHoursRegular);
            tvHoursRegular.setText(Double.toString(_timesheet.RegHours));

            TextView tvHoursOT = (TextView) timesheetListView.findViewById(R.id.tvTimesheetHoursOT);
            tvHoursOT.setText(Double.toString(_timesheet.OtHours));

            TextView tvHoursHoliday = (TextView) timesheetListView.findViewById(R.id.tvTimesheetHoursHoliday);
            tvHoursHoliday.setText(Double.toString(_timesheet.HolidayHours));

            TextView tvHoursPTO = (TextView) timesheetListView.findViewById(R.id.tvTimesheetHoursPTO);
            tvHoursPTO.setText(Double.toString(_timesheet.PtoHours));

            // Defaults are set before the switch: empty button text, plain background and the holo
            // red separator. A status id outside 1 to 5 keeps these and gets no click listener.
            Button btnTimesheetStatus = (Button) timesheetListView.findViewById(R.id.btnSubmitTimesheet);
            btnTimesheetStatus.setText("");

            LinearLayout layoutTimesheetListItem = (LinearLayout) timesheetListView.findViewById(R.id.layoutTimesheetListItem);
            layoutTimesheetListItem.setBackgroundColor(Color.WHITE);

            View vTimesheetHeaderSeparator = timesheetListView.findViewById(R.id.vTimesheetHeaderSeparator);
            vTimesheetHeaderSeparator.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                    android.R.color.holo_red_dark, null));

            // Each status sets the button text, enabled state and colors, plus the row background
            // and separator color. In cases 2 to 5 the separator uses the same RGB as the button
            // text, for example 255,215,0 for both under status 2.
            switch (_timesheet.TimesheetStatusId) {
                case 1:
                    // Not Submitted
                    btnTimesheetStatus.setText("SUBMIT");
                    btnTimesheetStatus.setEnabled(true);
                    btnTimesheetStatus.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                            android.R.color.darker_gray, null));
                    btnTimesheetStatus.setTextColor(Color.WHITE);

                    layoutTimesheetListItem.setBackgroundColor(Color.argb(255, 255,249,249));
                    vTimesheetHeaderSeparator.setBackgroundColor(Color.argb(255, 255, 0, 0));

                    // The listener captures this row's final _timesheet, so each button submits
                    // the ProtectedId of its own row.
                    btnTimesheetStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _submitTimesheet(_timesheet.ProtectedId);
                        }
                    });
                    break;

                case 2:
                    // Submitted
                    btnTimesheetStatus.setText("SUBMITTED");
                    // Statuses 2 to 5 disable the button and leave its background transparent, so
                    // it reads as a label and has no click action.
                    btnTimesheetStatus.setEnabled(false);
                    btnTimesheetStatus.setBackgroundColor(Color.TRANSPARENT);
                    btnTimesheetStatus.setTextColor(Color.argb(255, 255,215,0));

                    layoutTimesheetListItem.setBackgroundColor(Color.argb(255, 249,249,249));
                    vTimesheetHeaderSeparator.setBackgroundColor(Color.argb(255, 255,215,0));

                    break;

                case 3:
                    // Approved
                    btnTimesheetStatus.setText("APPROVED");
                    btnTimesheetStatus.setEnabled(false);
                    btnTimesheetStatus.setBackgroundColor(Color.TRANSPARENT);
                    btnTimesheetStatus.setTextColor(Color.argb(255, 0,128,0));

                    layoutTimesheetListItem.setBackgroundColor(Color.argb(255, 249,249,249));
                    vTimesheetHeaderSeparator.setBackgroundColor(Color.argb(255, 0, 128, 0));

                    break;

                case 4:
                    // Exported
                    btnTimesheetStatus.setText("EXPORTED");
                    btnTimesheetStatus.setEnabled(false);
                    btnTimesheetStatus.setBackgroundColor(Color.TRANSPARENT);
                    btnTimesheetStatus.setTextColor(Color.argb(255, 0,0,102));

                    layoutTimesheetListItem.setBackgroundColor(Color.argb(255, 236,242,255));
                    vTimesheetHeaderSeparator.setBackgroundColor(Color.argb(255, 0,0,102));
                    break;

                case 5:
                    // Deleted
                    btnTimesheetStatus.setText("DELETED");
                    btnTimesheetStatus.setEnabled(false);
                    btnTimesheetStatus.setBackgroundColor(Color.TRANSPARENT);
                    btnTimesheetStatus.setTextColor(Color.argb(255, 0,0,0));

                    layoutTimesheetListItem.setBackgroundColor(Color.argb(255, 255,255,255));
                    vTimesheetHeaderSeparator.setBackgroundColor(Color.argb(255, 0,0,0));
                    break;
            }

            return timesheetListView;
        }
    }
}
