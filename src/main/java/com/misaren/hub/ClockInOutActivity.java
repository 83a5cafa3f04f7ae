package com.misaren.hub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.ClockStatusResponse;
import com.misaren.hub.data.model.CoDepartment;
import com.misaren.hub.data.model.CoOrgGroup;
import com.misaren.hub.data.model.CoOrgItem;
import com.misaren.hub.data.model.HubRegistration;
import com.misaren.hub.data.model.OrgGroupsAndItemsResponse;
import com.misaren.hub.data.model.ResponseBase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clock-In/Out Activity.
 */
public class ClockInOutActivity extends NavigationDrawersActivity {
    /**
     * Selects which clock layout is visible. Neither hides both.
     */
    private enum ClockView
    {
        ClockIn,
        ClockOut,
        Neither
    }

    private CoDepartment _selectedDepartment;
    /**
     * This holds at most one item per org group. _removeSelectedOrgItemsForParentGroup runs before
     * each add.
     */
    private ArrayList<CoOrgItem> _selectedOrgItems;
    private ArrayList<CoDepartment> _currentDepartments;
    private ArrayList<CoOrgGroup> _currentOrgGroups;
    /**
     * This is the server's local time. The display timer advances it by one second per tick.
     */
    private Date _localDate;
    private TextView _timeView;

    private Timer _timeDisplayTimer;

    // UI controls
    private TextView _tvwMessage;
    private ListView _lvOrgGroups;
    private LinearLayout _layoutClockIn;
    private LinearLayout _layoutClockOut;

    /**
     * Create the Activity.
     *
     * @param savedInstanceState Instance state Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _selectedDepartment = null;
        _selectedOrgItems = null;
        _currentDepartments = null;
        _currentOrgGroups = null;
        _localDate = null;

        // Add this content to the parent frame so the navigation drawers will work
        FrameLayout frame = (FrameLayout) findViewById(R.id.content_frame);
        // Inflating into the drawer's content frame keeps the navigation drawers working.
        getLayoutInflater().inflate(R.layout.activity_clock_in_out, frame);

        // Setup link controls
        Button btnMulliganInLink = (Button)findViewById( R.id.btnMulliganInLink );
        Button btnMulliganOutLink = (Button)findViewById( R.id.btnMulliganOutLink );
        // Underlining makes these buttons read as text links.
        btnMulliganInLink.setPaintFlags(btnMulliganInLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnMulliganOutLink.setPaintFlags(btnMulliganOutLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Cache form controls
        _tvwMessage = (TextView) findViewById(R.id.tvMessage);
        _lvOrgGroups = (ListView) findViewById(R.id.lvOrgGroups);
        _layoutClockIn = (LinearLayout)findViewById(R.id.layoutClockIn);
        _layoutClockOut = (LinearLayout) findViewById(R.id.layoutClockOut);

        // Clear messages
        _tvwMessage.setText("");

        // Hide the clock sub views
        _changeClockView(ClockView.Neither);

        // Start each sub activity required for this page
        _validateClockPermissions();
    }

    /**
     * Called when the Activity's resume lifecycle is called.
     * This method calls some internal methods to synch the
     * clock group layout view and the timer displays.
     */
    @Override
    public void onResume() {
        super.onResume();

        // On the first resume the permission check has not returned yet, so _isDeviceAllowed is
        // still false. The status then comes through the _getOrgGroups chain. On later resumes it
        // is refreshed directly.
        if (_isDeviceAllowed) {
            // Perform a clock status check
            _getClockStatus();
        }
    }

    /**
     * Stops the display timer, whose thread would otherwise keep ticking for a closed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_timeDisplayTimer != null) { _timeDisplayTimer.cancel(); }
    }

    /**
     * This method changes the layout views based on the
     * ClockView that is passed in.
     *
     * @param view ClockView enumerator
     */
    private void _changeClockView(ClockView view) {
        // INVISIBLE keeps each layout's space reserved, so the screen does not reflow when the
        // view changes.
        switch (view) {
            case ClockIn:
                _layoutClockIn.setVisibility(View.VISIBLE);
                _layoutClockOut.setVisibility(View.INVISIBLE);
                break;
            case ClockOut:
                _layoutClockIn.setVisibility(View.INVISIBLE);
                _layoutClockOut.setVisibility(View.VISIBLE);
                break;
            case Neither:
                _layoutClockIn.setVisibility(View.INVISIBLE);
                _layoutClockOut.setVisibility(View.INVISIBLE);
                break;
        }
    }

    // Store the permission status for clocking on this device
    private boolean _isDeviceAllowed;

    /**
     * Calls IsDeviceAllowedForClocking() and handles the
     * success or failure callbacks.
     */
    private void _validateClockPermissions() {
        _tvwMessage.setText("");

        // Asynchronously invoke the service client call
        MisarenServiceAPIClient.Instance(ClockInOutActivity.this).IsDeviceAllowedForClocking(
                new MisarenAPIClientCallback() {
                    @Override
                    public void onSuccess(ResponseBase response) {
                        // An unsuccessful response means the device may not clock here. The reason
                        // appears both in a dialog and in the message line.
                        if (response.IsSuccessful) {
                            _isDeviceAllowed = true;
                            _tvwMessage.setText("");
                            _getOrgGroups();
                        } else {
                            _isDeviceAllowed = false;

                            // Setup an alert that this device is not permitted for clocking
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    new ContextThemeWrapper(ClockInOutActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                            alert.setTitle("Restricted").setMessage(response.Messages())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton("OK", null);
                            AlertDialog disabledAlert = alert.create();
                            disabledAlert.show();

                            // Disable the clock view layout
                            _tvwMessage.setText(response.Messages());
                            // Both clock layouts stay hidden, so no clock action can be started on
                            // a refused device.
                            _changeClockView(ClockView.Neither);
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // Show the error message
                        _tvwMessage.setText(errorMessage);

                        // Once the registration is no longer logged in, the error text is cleared
                        // rather than shown.
                        if (!HubUtils.IsCurrentRegistrationLoggedIn(ClockInOutActivity.this)) {
                            _tvwMessage.setText("");
                        }
                    }
                });
    }

    /**
     * Calls GetOrgGroups() and handles the success or
     * failure callbacks.
     */
    private void _getOrgGroups() {

        _tvwMessage.setText("");

        // Asynchronously invoke the service client call
        MisarenServiceAPIClient.Instance(this).GetOrgGroups(
                new MisarenAPIClientCallback() {
                    @Override
                    public void onSuccess(ResponseBase response) {
                        // This cast relies on the client returning an OrgGroupsAndItemsResponse
                        // for this call.
                        OrgGroupsAndItemsResponse result = (OrgGroupsAndItemsResponse)response;

                        if (result.IsSuccessful) {
                            _tvwMessage.setText("");

                            // Setup the org groups and departments
                            ArrayList<Object> orgGroupsAndDepartments = new ArrayList<>();

                            // Add the departments
                            if (result.Departments != null && result.Departments.size() > 0) {
                                // All departments are wrapped in one nested list so they fill a
                                // single row. OrgGroupListAdapter tells that row apart from the
                                // org group rows because its class is exactly ArrayList.
                                ArrayList<Object> departments = new ArrayList<>();
                                departments.addAll(result.Departments);
                                orgGroupsAndDepartments.add(departments);
                                _currentDepartments = result.Departments;
                            } else {
                                // With no departments, the previous selection is dropped so it is
                                // not sent with the next clock-in.
                                _selectedDepartment = null;
                                _currentDepartments = null;
                            }

                            // Add the org groups
                            if (result.OrgGroups != null && result.OrgGroups.size() > 0) {
                                orgGroupsAndDepartments.addAll(result.OrgGroups);

                                // Sort org groups
                                _currentOrgGroups = new ArrayList<>();
                                _currentOrgGroups.addAll(result.OrgGroups);
                                Collections.sort(_currentOrgGroups, new Comparator<CoOrgGroup>() {
                                    @Override
                                    public int compare(CoOrgGroup o1, CoOrgGroup o2) {
                                        // LevelNumber must be set on every group and item, because
                                        // comparing a null throws. Lower level numbers sort first.
                                        return o1.LevelNumber.compareTo(o2.LevelNumber);
                                    }
                                });

                                // Sort org items in each group
                                for (CoOrgGroup orgGroup : _currentOrgGroups) {
                                    // The groups in _currentOrgGroups are the same objects that
                                    // were added to orgGroupsAndDepartments. Sorting their
                                    // OrgItems in place therefore also orders the spinner items
                                    // built from the adapter rows. The rows themselves keep the
                                    // order the service returned.
                                    Collections.sort(orgGroup.OrgItems, new Comparator<CoOrgItem>() {
                                        @Override
                                        public int compare(CoOrgItem o1, CoOrgItem o2) {
                                            return o1.LevelNumber.compareTo(o2.LevelNumber);
                                        }
                                    });
                                }
                            } else {
                                // With no org groups, earlier item selections are dropped for the
                                // same reason.
                                _selectedOrgItems = null;
                                _currentOrgGroups = null;
                            }

                            // Add the orgs and departments to the adapter
                            OrgGroupListAdapter adapter = new OrgGroupListAdapter(ClockInOutActivity.this, orgGroupsAndDepartments);
                            _lvOrgGroups.setAdapter(adapter);

                            // Perform a clock status check
                            // If the user is clocked in, change the view to the clock-out display.
                            // NOTE: This is done here because Android uses asynch calls and we need data before
                            // the clock sub views can be setup.
                            _getClockStatus();
                        } else {
                            _tvwMessage.setText(result.Messages());
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        _tvwMessage.setText(errorMessage);
                    }
                });

    }

    /**
     * Calls GetClockStatus() and handles the success
     * or failure callbacks.
     */
    private void _getClockStatus() {

        _tvwMessage.setText("");

        // Asynchronously invoke the service client call
        MisarenServiceAPIClient.Instance(this).GetClockInStatus(
                new MisarenAPIClientCallback() {
                    @Override
                    public void onSuccess(ResponseBase response) {
                        // This cast relies on the client returning a ClockStatusResponse for this
                        // call.
                        ClockStatusResponse result = (ClockStatusResponse)response;

                        // Clear the response message
                        _tvwMessage.setText("");
                        // Remember local date/time and start timer
                        SimpleDateFormat localDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS aa", Locale.US);
                        // Parsing and formatting both use the device's default time zone, so the
                        // wall-clock text shown later matches the server's local time string
                        // whatever zone the device is in. The pattern expects a 12-hour time with
                        // milliseconds and an AM/PM marker. If parsing fails, the device's current
                        // time is shown instead.
                        try { _localDate = localDateFormat.parse(result.LocalDateTime); }
                        catch (ParseException e) {
                            e.printStackTrace();
                            _localDate = new Date();
                        }
                        _setupTimer();

                        // Adjust the clock group layout based on if the user is clocked in or out
                        if (result.IsClockedIn) {
                            ((TextView) findViewById(R.id.tvClockedInTime)).setText(result.ClockInDateWithYear + " via " + result.InterfaceName);


                            // Add the departments and org groups to the list view
                            ListView lvOrgs = (ListView)findViewById(R.id.lvOrgGroupsClockedIn);
                            ArrayList<String> values = new ArrayList<>();

                            // The department is listed first, then the org items in the order the
                            // service returned them.
                            if (result.Department != null) {
                                values.add(result.Department.DepartmentCode + " - " + result.Department.DepartmentName);
                            }

                            if (result.OrgItems != null) {
                                for (CoOrgItem orgItem : result.OrgItems) {
                                    values.add(orgItem.OrgItemCode + " - " + orgItem.OrgItemName);
                                }
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(ClockInOutActivity.this, android.R.layout.simple_list_item_1, values);
                            lvOrgs.setAdapter(adapter);

                            // Update the clock view
                            _changeClockView(ClockView.ClockOut);
                        } else {
                            // Update the clock view
                            _changeClockView(ClockView.ClockIn);
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // Show the error message
                        _tvwMessage.setText(errorMessage);
                    }
                });

    }

    /**
     * Setup the timer to display the user's local time and date.
     */
    private void _setupTimer()
    {
        // Set time zone text
        HubRegistration reg = HubUtils.GetCurrentHubRegistration(getApplicationContext());
        TextView tvwTime_zone = (TextView) findViewById(R.id.tvTime_zone);
        // The time zone is only a label and does not change how the time is formatted.
        tvwTime_zone.setText(reg.TimeZone);

        // This runs on every status refresh: on resume, after org groups load, and after each
        // clock in or out. Without the cancel, several timers would each add a second per tick,
        // and the clock would run fast.
        if (_timeDisplayTimer != null) { _timeDisplayTimer.cancel(); }
        _timeDisplayTimer = new Timer("TimeTimer");

        // Get a reference to the times view
        _timeView = (TextView) findViewById(R.id.tvCurrent_time);
        // Create a date object to hold the formatted date
        final DateFormat _df = new SimpleDateFormat("MMMM d, yyyy h:mm:ss a");

        // Schedule the timer task
        _timeDisplayTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's own thread. Both the view update and the change to
                // _localDate are posted to the UI thread, where the status callback also writes
                // _localDate.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The current value is shown before it is advanced, so the first tick
                        // (delay 0) displays exactly the server time. Later ticks count forward
                        // locally until the next status call resets _localDate.
                        _timeView.setText(_df.format(_localDate));
                        // Move time ahead
                        Calendar appCal = Calendar.getInstance();
                        appCal.setTime(_localDate);
                        appCal.add(Calendar.SECOND, 1);
                        _localDate = appCal.getTime();
                    }
                });
            }
        }, 0, 1000);
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Invoked when the clock-in button is clicked.
     *
     * @param view View reference
     */
    public void HandleClockInClick(View view) {
        // Validate any selections
        if (!_validateOrgGroupSelections()) return;

        _tvwMessage.setText("");

        // Setup the parameters to pass to ClockIn()
        String departmentId = (_selectedDepartment != null) ? _selectedDepartment.DepartmentId : null;
        ArrayList<String> orgItemIds = null;
        if (_selectedOrgItems != null && _selectedOrgItems.size() > 0) {
            orgItemIds = new ArrayList<>();
            for (CoOrgItem orgItem : _selectedOrgItems) { orgItemIds.add(orgItem.OrgItemId); }
        }

        // Asynchronously invoke the service client call
        MisarenServiceAPIClient.Instance(this).ClockIn(
                departmentId,
                orgItemIds,
                new MisarenAPIClientCallback() {
                    @Override
                    public void onSuccess(ResponseBase response) {
                        if (response.IsSuccessful) {
                            // Clear the response message
                            _tvwMessage.setText("");

                            // Refresh the clock status
                            _getClockStatus();

                            // Update the notifications
                            HubRegistration registration = HubUtils.GetCurrentHubRegistration(getApplicationContext());
                            // The clock-in time is stored on the saved registration before the
                            // reminder is set.
                            registration.LastClockInDateTime = new Date();
                            HubUtils.SaveCurrentHubRegistration(registration, getApplicationContext());
                            HubUtils.SetClockOutReminderNotification(getApplicationContext());

                            // Look for read receipts
                            if (registration.ReadReceiptPendingList != null && registration.ReadReceiptPendingList.size() > 0) {
                                // There are read receipts pending, open the page.
                                Intent intent = new Intent(getApplicationContext(), ReadReceiptsActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            _tvwMessage.setText(response.Messages());
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // Show the error message
                        _tvwMessage.setText(errorMessage);

                        if (!HubUtils.IsCurrentRegistrationLoggedIn(ClockInOutActivity.this)) {
                            _tvwMessage.setText("");
                        }
                    }
                });
    }

    /**
     * Invoked when the clock-out button is clicked.
     *
     * @param view View reference
     */
    public void HandleClockOutClick(View view) {
        _tvwMessage.setText("");

        // Asynchronously invoke the service client call
        MisarenServiceAPIClient.Instance(this).ClockOut(
                new MisarenAPIClientCallback() {
                    @Override
                    public void onSuccess(ResponseBase response) {
                        if (response.IsSuccessful) {
                            // Clear the response message and update the last clock in date
                            _tvwMessage.setText("");
                            // Refresh the clock status
                            _getClockStatus();

                            // Update the notifications
                            HubRegistration registration = HubUtils.GetCurrentHubRegistration(getApplicationContext());
                            // A null clock-in time marks the registration as clocked out.
                            registration.LastClockInDateTime = null;
                            HubUtils.SaveCurrentHubRegistration(registration, getApplicationContext());
                            HubUtils.SetClockOutReminderNotification(getApplicationContext());
                        } else {
                            _tvwMessage.setText(response.Messages());
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // Show the error message
                        _tvwMessage.setText(errorMessage);

                        if (!HubUtils.IsCurrentRegistrationLoggedIn(ClockInOutActivity.this)) {
                            _tvwMessage.setText("");
                        }
                    }
                });
    }

    /**
     * Invoked when the "Click here" link is clicked
     * to open the Mulligan Out activity.
     *
     * @param view View reference
     */
    public void HandleMulliganOutClick(View view) {
        // Open the Mulligan Out form
        Intent intent = new Intent(getApplicationContext(), MulliganOutActivity.class);

        // Pass the current list of departments and org groups
        intent.putExtra("CurrentDepartments", _currentDepartments);
        intent.putExtra("CurrentOrgGroups", _currentOrgGroups);

        // Open the activity
        startActivity(intent);
    }

    /**
     * Invoked when the "Click here" link is clicked
     * to open the Mulligan In activity.
     *
     * @param view View reference
     */
    public void HandleMulliganInClick(View view) {
        // Open the Mulligan In form
        Intent intent = new Intent(getApplicationContext(), MulliganInActivity.class);

        // Pass the current list of departments and org groups
        intent.putExtra("CurrentDepartments", _currentDepartments);
        intent.putExtra("CurrentOrgGroups", _currentOrgGroups);

        // Open the activity
        startActivity(intent);
    }

    /**
     * Validate the required department/org group selections.
     *
     * @return True for required selections, False otherwise.
     */
    private boolean _validateOrgGroupSelections() {
        _tvwMessage.setText("");

        // See if an selection is required for any of the groups and departments
        if (_currentDepartments != null && _currentDepartments.size() > 0) {
            // A department is required if we are here
            if (_selectedDepartment == null) {
                _tvwMessage.setText("Please select a Department.");
                return false;
            }
        }

        // See if an selection is required for any of the org groups
        if (_currentOrgGroups != null && _currentOrgGroups.size() > 0) {
            // A selection for each group is required if we are here
            for (CoOrgGroup orgGroup : _currentOrgGroups) {
                // See if we need a time entry
                if (!orgGroup.IsTimeEntryRequired) { continue; }
                
                // Make sure we have at least one item selected for each group
                if (_selectedOrgItems == null || _selectedOrgItems.size() == 0) {
                    _tvwMessage.setText("Please select a " + orgGroup.OrgGroupName + ".");
                    return false;
                }

                // Find a selection for this specific org group
                CoOrgItem selectedOrgItem = _getSelectedOrgItemForParentGroup( orgGroup );
                if (selectedOrgItem == null) {
                    _tvwMessage.setText("Please select a " + orgGroup.OrgGroupName + ".");
                    return false;
                }
            }
        }

        // Passed
        return true;
    }

    /**
     * Takes an org item and returns its parent org
     * group.
     *
     * @param orgItem CoOrgItem
     * @return CoOrgGroup
     */
    private CoOrgGroup _getParentCurrentOrgGroupForOrgItem(CoOrgItem orgItem) {
        // Scan the current org groups for a match
        if (orgItem != null && _currentOrgGroups != null) {
            for (CoOrgGroup orgGroup : _currentOrgGroups) {
                for (CoOrgItem item : orgGroup.OrgItems) {
                    if (item.OrgItemId == orgItem.OrgItemId) return orgGroup;
                }
            }
        }

        // Not found
        return null;
    }

    /**
     * Takes an org group and removes any previously
     * selected items for the group from the current
     * selections list.
     */
    private void _removeSelectedOrgItemsForParentGroup(CoOrgGroup orgGroup) {
        // Make sure we have and org and selected items to check
        if (orgGroup != null && _selectedOrgItems != null) {
            // Find the items we need to remove
            ArrayList<CoOrgItem> removeItems = new ArrayList<>();
            // Every selected item that belongs to this group is collected first and removed
            // afterwards. Removing while iterating _selectedOrgItems would throw a
            // ConcurrentModificationException.
            for (CoOrgItem orgGroupItem : orgGroup.OrgItems) {
                for (CoOrgItem orgItem : _selectedOrgItems) {
                    if (orgItem.OrgItemId == orgGroupItem.OrgItemId) {
                        removeItems.add(orgItem);
                    }
                }
            }

            // Remove items from the collection
            _selectedOrgItems.removeAll(removeItems);
        }
    }

    /**
     * Takes an org group and returns a related org
     * group item from the list of selected items,
     * if any.
     *
     * @param orgGroup CoOrgGroup
     * @return CoOrgItem
     */
    private CoOrgItem _getSelectedOrgItemForParentGroup(CoOrgGroup orgGroup) {
        // Make sure we have and org and selected items to check
        if (orgGroup != null && _selectedOrgItems != null) {
            // Scan for the item
            for (CoOrgItem orgGroupItem : orgGroup.OrgItems) {
                for (CoOrgItem orgItem : _selectedOrgItems) {
                    if (orgItem.OrgItemId == orgGroupItem.OrgItemId) {
                        return orgItem;
                    }
                }
            }
        }

        // Not found
        return null;
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Used to structure the display data for each org group
     * in the ListView.
     */
    public class OrgGroupListAdapter extends ArrayAdapter<Object> {
        private final Activity _context;
        private ArrayList _orgsAndDepartments;

        /**
         * Constructor.
         *
         * @param context ClockInOutActivity
         * @param objects Array of Objects
         */
        public OrgGroupListAdapter(Activity context, ArrayList<Object> objects) {
            // The layout given to the base class is not used for rows, because getView inflates
            // clock_org_item itself.
            super(context, R.layout.clock_org_item, objects);
            _context = context;
            _orgsAndDepartments = objects;
        }

        /**
         * Create/update the row view and populate the control data
         * based on the associated data.
         *
         * @param position Row number
         * @param view View reference
         * @param parent ViewGroup
         * @return View
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Get a reference to the layout view for this row
            LayoutInflater inflater = _context.getLayoutInflater();
            // A fresh row is inflated for every call, so the spinner adapter and listener are
            // rebuilt each time the row is bound.
            View rowView = inflater.inflate(R.layout.clock_org_item, parent, false);

            // Make sure we have items to display
            if (_orgsAndDepartments != null && _orgsAndDepartments.size() > 0) {
                // Get a reference to the view controls
                TextView tvwOrgGroupName = (TextView) rowView.findViewById(R.id.tvGroupItemName);
                Spinner spnOrgItems = (Spinner) rowView.findViewById(R.id.spnGroupItems);

                // Get the data object we are displaying for this row
                Object object = _orgsAndDepartments.get(position);
                // The exact class test means only the department list takes this branch. Every
                // other element is cast to CoOrgGroup.
                if (object.getClass() == ArrayList.class) {
                    // Setup the control interface for the departments
                    tvwOrgGroupName.setText("Department: *");
                    ArrayList<Object> items = new ArrayList<>((ArrayList<Object>) object);

                    // Setup the spinner items with an option to choose none at the top
                    items.add(0, "--- None Selected ---");
                    OrgGroupSpinnerAdapter adapter = new OrgGroupSpinnerAdapter(ClockInOutActivity.this, items);
                    spnOrgItems.setAdapter(adapter);
                    // A rebuilt row shows the department already chosen, so its first selection
                    // event keeps that choice.
                    if (_selectedDepartment != null) { spnOrgItems.setSelection(items.indexOf(_selectedDepartment)); }
                    spnOrgItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if(position == 0) {
                                _selectedDepartment = null;
                            } else {
                                // The department comes from the tag set on the closed view in
                                // OrgGroupSpinnerAdapter.getView, not from the adapter list.
                                _selectedDepartment = (CoDepartment) view.getTag();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } else {
                    // Setup the control interface for the org groups
                    CoOrgGroup orgGroup = (CoOrgGroup)object;

                    // See if we need to make this visible
                    if (orgGroup.IsTimeEntryVisible) {
                        // Setup the group label
                        String selectedItemText = (orgGroup.IsTimeEntryRequired ? "*" : "");
                        tvwOrgGroupName.setText(orgGroup.OrgGroupName + ": " + selectedItemText);

                        // Setup the spinner items with an option to choose none at the top
                        ArrayList<Object> items = new ArrayList<>();
                        items.add(0, "--- None Selected ---");
                        items.addAll(orgGroup.OrgItems);

                        // Setup the spinner adapter
                        OrgGroupSpinnerAdapter adapter = new OrgGroupSpinnerAdapter(ClockInOutActivity.this, items);
                        spnOrgItems.setAdapter(adapter);
                        // Show the item already chosen for this group when the row is rebuilt
                        CoOrgItem selectedOrgItem = _getSelectedOrgItemForParentGroup(orgGroup);
                        if (selectedOrgItem != null) { spnOrgItems.setSelection(items.indexOf(selectedOrgItem)); }

                        // Wire the selected Listener
                        spnOrgItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The list is created on the first spinner event, so a null list
                                // means nothing has been picked yet.
                                if (_selectedOrgItems == null) { _selectedOrgItems = new ArrayList<>(); }

                                // See if we are clearing a selection
                                if (position == 0) {
                                    // Get the related org item from the spinner's PARENT control tag
                                    CoOrgItem selOrgItem = (CoOrgItem)((ViewGroup) view.getParent()).getTag();
                                    if (selOrgItem != null) {
                                        // Find this item's parent group and remove any selected org items
                                        CoOrgGroup orgGroup = _getParentCurrentOrgGroupForOrgItem(selOrgItem);
                                        if (orgGroup != null) { _removeSelectedOrgItemsForParentGroup(orgGroup); }
                                    }
                                } else {
                                    // Get the related org item from the selected view's tag
                                    CoOrgItem selOrgItem = (CoOrgItem) view.getTag();
                                    if (selOrgItem != null) {
                                        // Find this item's parent group and remove any selected org items
                                        CoOrgGroup orgGroup = _getParentCurrentOrgGroupForOrgItem(selOrgItem);
                                        // A selection is stored only if its item belongs to a
                                        // loaded group. Earlier picks from the same group are
                                        // removed first, so at most one item per group is kept.
                                        if (orgGroup != null && _currentOrgGroups != null) {
                                            // Remove any existing selections for this group
                                            _removeSelectedOrgItemsForParentGroup(orgGroup);

                                            // Add the item to the list
                                            _selectedOrgItems.add(selOrgItem);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                // Not needed for this application
                            }
                        });
                    }
                }
            }

            // Return the view for this row
            return rowView;
        }
    }

    /**
     * This custom adapter is used to display the departments and
     * the items from the org groups, along with the "None Selected"
     * option at the top of the spinner.
     */
    public class OrgGroupSpinnerAdapter extends ArrayAdapter<Object> {
        private final Activity _context;
        private ArrayList _items;

        /**
         * Constructor.
         *
         * @param context ClockInOutActivity
         * @param items ArrayList of items
         */
        public OrgGroupSpinnerAdapter(Activity context, ArrayList<Object> items) {
            // The base class builds TextViews from simple_list_item_1. _getTextView then replaces
            // their text and color.
            super(context, android.R.layout.simple_list_item_1, items);
            _context = context;
            _items = items;
        }

        /**
         * Return a text view for a drop-down row item.
         *
         * @param position Row position in list
         * @param view View reference
         * @param parent ViewGroup
         * @return TextView
         */
        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            return _getTextView(position, view, parent);
        }

        @Override
        public Object getItem(int position) {
            return _items.get(position);
        }

        /**
         * Return a text view for the primary selection field.
         *
         * @param position Row position in list
         * @param view View reference
         * @param parent ViewGroup
         * @return TextView
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Return a text view
            TextView textView = _getTextView(position, view, parent);

            // Add some neat metadata to this control
            Object object = _items.get(position);
            // Items must be exactly CoDepartment, CoOrgItem or the placeholder String. Subclasses
            // would get no tag here and would be cast to String in _getTextView.
            if (object.getClass() == CoDepartment.class) {
                textView.setTag(_items.get(position));
            } else if (object.getClass() == CoOrgItem.class ) {
                // Tag the parent as well, so the last shown item can be found
                // from the spinner when the "None Selected" option is chosen.
                textView.setTag(_items.get(position));
                // The parent tag is overwritten each time an org item view is built. It always
                // points at the last item shown, which is what clearing a selection back to "None
                // Selected" relies on.
                parent.setTag(_items.get(position));
            }

            // Return the element
            return textView;
        }

        /**
         * Get a TextView reference that can be told how to display.
         *
         * @param position Row position in list
         * @param view View reference
         * @param parent ViewGroup
         * @return TextView reference that can be told how to display
         */
        private TextView _getTextView(int position, View view, ViewGroup parent) {
            // Return some text using the base class
            TextView textView = (TextView) super.getView(position, view, parent);
            if (textView == null) {
                textView = new TextView(ClockInOutActivity.this);
            }

            // Set some defaults
            textView.setTextColor(Color.BLACK);

            // Set the text value
            Object object = _items.get(position);
            // The exact class checks decide the label. Anything else is treated as the placeholder
            // string.
            if (object.getClass() == CoDepartment.class) {
                CoDepartment department = (CoDepartment)_items.get(position);
                textView.setText(department.DepartmentCode + " - " + department.DepartmentName);
            } else if (object.getClass() == CoOrgItem.class) {
                CoOrgItem orgItem = (CoOrgItem)_items.get(position);
                textView.setText(orgItem.OrgItemCode + " - " + orgItem.OrgItemName);
            } else {
                // Default to the "None Selected" string
                textView.setTextColor(Color.GRAY);
                textView.setText((String) _items.get(position));
            }

            // Return the text view
            return textView;
        }
    }
}
