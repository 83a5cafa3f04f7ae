/*
 * Lets a user who forgot to clock in submit a past clock-in time (a mulligan) together with the
 * department and org items the time entry needs. The department list and org groups arrive as
 * intent extras, and each is shown as one list row whose spinner listener writes into
 * _selectedDepartment or _selectedOrgItems. The date and time pickers fill the shared
 * _clockInDateTime calendar and its two text fields. On submit, the selections are validated first
 * and the time second, then the service client sends the request. On success the stored last
 * clock-in is cleared, a clock-out reminder is set and the user returns to ClockInOutActivity.
 */
package com.misaren.hub;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.CoDepartment;
import com.misaren.hub.data.model.CoOrgGroup;
import com.misaren.hub.data.model.CoOrgItem;
import com.misaren.hub.data.model.HubRegistration;
import com.misaren.hub.data.model.ResponseBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MulliganInActivity extends AppCompatActivity {

    private EditText _txtClockInDate;
    private EditText _txtClockInTime;
    private TextView _tvwMessage;
    private ListView _lvOrgGroups;
    /**
     * Mirrors the toggle's checked state through HandleClockOutAutomaticallyClick and is sent with
     * the request; stays false if the toggle is never touched.
     */
    private boolean _clockOutAutomatically = false;
    /**
     * Null until the first date or time pick, then created from the current moment, so a part that
     * has not been picked keeps the current date or time, and seconds keep their value from
     * creation.
     */
    private Calendar _clockInDateTime = null;
    /**
     * Null while the placeholder is selected; validation demands a value only when the department
     * list is non-empty.
     */
    private CoDepartment _selectedDepartment = null;
    /**
     * Holds at most one item per org group, because the spinner listener removes a group's items
     * before adding the new one; null until the first org spinner event.
     */
    private ArrayList<CoOrgItem> _selectedOrgItems = null;
    private ArrayList<CoDepartment> _currentDepartments = null;
    private ArrayList<CoOrgGroup> _currentOrgGroups = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mulligan_in);

        this._txtClockInDate = (EditText) findViewById(R.id.mulligan_in_date);
        this._txtClockInTime = (EditText) findViewById(R.id.mulligan_in_time);
        this._tvwMessage = (TextView)this.findViewById(R.id.tvMessage);
        this._lvOrgGroups = (ListView)this.findViewById(R.id.lvOrgGroups);

        Bundle extras = getIntent().getExtras();
        // Either extra may be absent, leaving its list null, which _setupOrgGroups and the
        // validators treat as nothing to choose.
        _currentDepartments = (ArrayList<CoDepartment>)extras.get("CurrentDepartments");
        _currentOrgGroups = (ArrayList<CoOrgGroup>)extras.get("CurrentOrgGroups");

        // Needs the views and both lists above to be set already, since it builds the adapter from
        // them.
        _setupOrgGroups();

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Forgot To Clock In?");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item, the home button included, navigates up to the parent activity.
        NavUtils.navigateUpFromSameTask(this);

        return super.onOptionsItemSelected(item);
    }

    public void HandleSelectDate(View view) {

        // Opens the picker on today's date.
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this,R.style.CalendarDialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        // Created lazily so the date and time pickers can be used in either order
                        // and both write into one calendar.
                        if(_clockInDateTime == null)
                            _clockInDateTime = Calendar.getInstance();

                        _clockInDateTime.set(Calendar.YEAR,year);
                        _clockInDateTime.set(Calendar.MONTH, monthOfYear);
                        _clockInDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // Only the date shown is reformatted; the calendar keeps the hour and
                        // minute it already had.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                        _txtClockInDate.setText(sdf.format(_clockInDateTime.getTime()));
                    }
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        // Stops a future day from being picked; a later time on today's date is still caught by
        // _validateMulligan.
        Date maxDate = new Date();
        dialog.getDatePicker().setMaxDate(maxDate.getTime());

        dialog.show();
    }

    public void HandleSelectTime(View view) {

        Calendar cal = Calendar.getInstance();

        // The final false argument selects the 12-hour clock, and the picker opens on the current
        // hour and minute.
        TimePickerDialog dialog = new TimePickerDialog(this, R.style.CalendarDialogTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int mins) {

                        if(_clockInDateTime == null)
                            _clockInDateTime = Calendar.getInstance();

                        _clockInDateTime.set(Calendar.HOUR_OF_DAY, hours);
                        _clockInDateTime.set(Calendar.MINUTE, mins);

                        // For example, hours 14 and mins 5 show as "2:05 PM".
                        SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa", Locale.US);
                        _txtClockInTime.setText(sdf.format( _clockInDateTime.getTime()));
                    }
                }
                , cal.get(Calendar.HOUR_OF_DAY)
                , cal.get(Calendar.MINUTE)
                , false);

        dialog.show();
    }

    private void _setupOrgGroups() {

        ArrayList<Object> items = new ArrayList<Object>();

        // The whole department list is added as a single element, so it becomes one row that the
        // adapter tells apart from org groups by its ArrayList class.
        if(_currentDepartments != null)
            items.add(_currentDepartments);
        else {
            _selectedDepartment = null;
            _currentDepartments = null;
        }

        if(_currentOrgGroups != null)
            items.addAll(_currentOrgGroups);
        else {
            _selectedOrgItems = null;
            _currentOrgGroups = null;
        }

        // The department row, when present, comes first, followed by one row per org group in the
        // order received.
        OrgGroupListAdapter adapter = new OrgGroupListAdapter(this, items);
        _lvOrgGroups.setAdapter(adapter);
    }



    public void HandleClockOutAutomaticallyClick(View view) {

        _clockOutAutomatically = ((ToggleButton)view).isChecked();
    }

    public void HandleSubmitMulligan(View view) {

        // Selections are checked before the time; each validator clears the message and sets its
        // own text on failure.
        if(!_validateOrgGroupSelections())
            return;

        if(!_validateMulligan())
            return;

        _tvwMessage.setText("");

        String departmentId = null;
        if(_selectedDepartment != null)
            departmentId = _selectedDepartment.DepartmentId;

        // Stays null, not an empty list, when no org item is chosen.
        ArrayList<String> orgItemIds = null;
        if(_selectedOrgItems != null && _selectedOrgItems.size() > 0) {
            orgItemIds = new ArrayList<>();
            for(CoOrgItem i : _selectedOrgItems)
                orgItemIds.add(i.OrgItemId);
        }

        // The hh pattern pads the hour to two digits, so 14:05 becomes "02:05 PM" after the date.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
        String clockInDateTime = sdf.format(_clockInDateTime.getTime());

        String reason = null;
        EditText txtMesage = (EditText)findViewById(R.id.mulligan_in_message);
        // A blank message field sends a null reason.
        if(txtMesage.getText() != null && txtMesage.getText().toString().length() > 0)
            reason = txtMesage.getText().toString();

        MisarenServiceAPIClient client = MisarenServiceAPIClient.Instance(this);
        client.ClockInUsingMulligan(departmentId, orgItemIds, clockInDateTime, reason, _clockOutAutomatically, new MisarenAPIClientCallback() {

            @Override
            public void onSuccess(ResponseBase result) {

                // A response can arrive but still be refused; in that case its messages are shown
                // and the user stays on this screen.
                if(result.IsSuccessful) {

                    _tvwMessage.setText("");

                    HubRegistration hub = HubUtils.GetCurrentHubRegistration(getApplicationContext());
                    // Clears the stored last clock-in on the saved registration before the
                    // reminder is scheduled.
                    hub.LastClockInDateTime = null;
                    HubUtils.SaveCurrentHubRegistration(hub, getApplicationContext());
                    HubUtils.SetClockOutReminderNotification(getApplicationContext());

                    // Not cancelable, so the dialog can only be closed with OK, which leads on to
                    // the next screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MulliganInActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                    builder.setTitle("Clock-In Mulligan Request").setMessage("Your Mulligan Request has been submitted.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    Intent i = new Intent(getApplicationContext(), ClockInOutActivity.class);
                                    startActivity(i);
                                    // Finishing removes this screen, so going back from
                                    // ClockInOutActivity does not return to it.
                                    finish();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                else {

                    _tvwMessage.setText(result.Messages());
                }
            }

            @Override
            public void onFailure(String message) {

                _tvwMessage.setText(message);

                // The failure text stays only while the registration is logged in; otherwise the
                // message area is cleared.
                if(!HubUtils.IsCurrentRegistrationLoggedIn(MulliganInActivity.this))
                    _tvwMessage.setText("");
            }
        });
    }

    private boolean _validateMulligan() {

        _tvwMessage.setText("");

        // Catches the case where neither picker has been used.
        if(_clockInDateTime == null) {
            _tvwMessage.setText("Please select a clock in date and time.");
            return false;
        }

        // A single pick creates the calendar but fills only one text field, so each field is
        // checked separately.
        if(_txtClockInDate.getText() == null || _txtClockInDate.getText().length() == 0) {
            _tvwMessage.setText("Please select a clock in date.");
            return false;
        }

        if(_txtClockInTime.getText() == null || _txtClockInTime.getText().length() == 0) {
            _tvwMessage.setText("Please select a clock in time.");
            return false;
        }

        Calendar current = Calendar.getInstance();
        // Compared with now, because a time picked on today's date can still lie ahead.
        if(_clockInDateTime.getTime().after(current.getTime())) {
            _tvwMessage.setText("Clock in must occur in the past.");
            return false;
        }

        return  true;
    }

    private boolean _validateOrgGroupSelections() {

        _tvwMessage.setText("");

        // A department is required only when there are departments to pick from.
        if(_currentDepartments != null &&  _currentDepartments.size() > 0) {

            //  if there are departments to choose, one must be chosen
            if(_selectedDepartment == null) {
                _tvwMessage.setText("Please select a Department.");
                return false;
            }
        }

        //  if there are org groups that require a selection
        if(_currentOrgGroups != null && _currentOrgGroups.size() > 0) {

            // Only groups with IsTimeEntryRequired need a selection; for each of them, one of the
            // selected items must belong to that group.
            for(CoOrgGroup g : _currentOrgGroups) {

                if (g.IsTimeEntryRequired) {

                    // With nothing selected at all, the first required group fails at once without
                    // searching.
                    if (_selectedOrgItems == null || _selectedOrgItems.size() == 0) {
                        _tvwMessage.setText("Please select a " + g.OrgGroupName + ".");
                        return false;
                    }

                    //  is there an org item selected for this group?
                    CoOrgItem selected = _getSelectedOrgItemForParentGroup(g);

                    if (selected == null) {
                        _tvwMessage.setText("Please select a " + g.OrgGroupName + ".");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private CoOrgGroup _getParentCurrentOrgGroupForOrgItem(CoOrgItem item) {

        if(item == null || _currentOrgGroups == null)
            return null;

        for(CoOrgGroup g : _currentOrgGroups) {

            // Returns the first group whose OrgItems holds an item whose OrgItemId is == to the
            // given item's.
            for(CoOrgItem i : g.OrgItems) {

                if(i.OrgItemId == item.OrgItemId)
                    return g;
            }
        }

        return null;
    }

    private void _removeSelectedOrgItemsForParentGroup(CoOrgGroup g) {

        if(g == null || _selectedOrgItems == null)
            return;

        // Matches are collected first and removed afterwards, so _selectedOrgItems is not changed
        // while it is being iterated.
        ArrayList<CoOrgItem> itemsToRemove = new ArrayList<>();
        for(CoOrgItem i : g.OrgItems) {

            for(CoOrgItem s : _selectedOrgItems) {

                if(s.OrgItemId == i.OrgItemId)
                    itemsToRemove.add(s);
            }
        }

        _selectedOrgItems.removeAll(itemsToRemove);
    }

    /**
     * Scans the group's items in order and returns the first selected item that matches one of
     * them, or null when none does.
     */
    private CoOrgItem _getSelectedOrgItemForParentGroup(CoOrgGroup g) {

        if(g == null || _selectedOrgItems == null)
            return null;

        for(CoOrgItem i : g.OrgItems) {

            for(CoOrgItem s : _selectedOrgItems) {

                if(s.OrgItemId == i.OrgItemId)
                    return s;
            }
        }

        return null;
    }


    public class OrgGroupListAdapter extends ArrayAdapter<Object> {

        private final Activity _context;
        private ArrayList<Object> _orgsAndDepartments;

        public OrgGroupListAdapter(Activity context, ArrayList<Object> orgsAndDepartments) {

            // Rows are built from the shared items list that _setupOrgGroups assembled.
            super(context, R.layout.clock_org_item, orgsAndDepartments);
            this._context = context;
            this._orgsAndDepartments = orgsAndDepartments;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LayoutInflater inflater = _context.getLayoutInflater();
            // A fresh row is inflated on every call and the passed view is ignored, so each
            // rebuilt row must restore its spinner selection from the fields.
            View rowView = inflater.inflate(R.layout.clock_org_item, parent, false);

            if(_orgsAndDepartments != null && _orgsAndDepartments.size() > 0) {

                // Locate the views in clock_org_item.xml
                TextView tvGroupItemName = (TextView) rowView.findViewById(R.id.tvGroupItemName);
                Spinner spnGroupItems = (Spinner) rowView.findViewById(R.id.spnGroupItems);
                Object item = _orgsAndDepartments.get(position);

                // The ArrayList class marks the department row; any other element is cast to
                // CoOrgGroup.
                if(item.getClass() == ArrayList.class) {

                    tvGroupItemName.setText("Department: *");
                    ArrayList<Object> spinnerItems = new ArrayList<Object>((ArrayList<Object>) item);
                    // The list is copied before the placeholder is added, so the activity's
                    // department list itself does not gain a placeholder.
                    spinnerItems.add(0,"--- None Selected ---");

                    OrgGroupSpinnerAdapter spinnerAdapter = new OrgGroupSpinnerAdapter(MulliganInActivity.this, spinnerItems);
                    spnGroupItems.setAdapter(spinnerAdapter);
                    // A rebuilt row shows the department already chosen, so its first selection
                    // event keeps that choice.
                    if(_selectedDepartment != null)
                        spnGroupItems.setSelection(spinnerItems.indexOf(_selectedDepartment));

                    spnGroupItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // Position 0 is the placeholder and clears the department; any other
                        // position reads the CoDepartment that OrgGroupSpinnerAdapter.getView set
                        // as the selected view's tag.
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {

                            //  wire selection change
                            if(i==0)
                                _selectedDepartment = null;
                            else
                                _selectedDepartment = (CoDepartment)view.getTag();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                }
                else {

                    CoOrgGroup orgGroup = (CoOrgGroup)item;

                    // A group that is not visible gets no text or spinner adapter, and its row
                    // keeps the layout's defaults.
                    if(orgGroup.IsTimeEntryVisible) {

                        String orgName = orgGroup.OrgGroupName + ": ";

                        //  group name
                        if (orgGroup.IsTimeEntryRequired)
                            tvGroupItemName.setText(orgName + "*");
                        else
                            tvGroupItemName.setText(orgName);

                        // Placeholder at index 0, then the group's items in order, so spinner
                        // position i shows item i - 1.
                        ArrayList<Object> spinnerItems =  new ArrayList<>();
                        spinnerItems.add(0,"--- None Selected ---");
                        spinnerItems.addAll(orgGroup.OrgItems);

                        OrgGroupSpinnerAdapter spinnerAdapter = new OrgGroupSpinnerAdapter(MulliganInActivity.this, spinnerItems);
                        spnGroupItems.setAdapter(spinnerAdapter);
                        // Show the item already chosen for this group when the row is rebuilt.
                        CoOrgItem selected = _getSelectedOrgItemForParentGroup(orgGroup);
                        if(selected != null)
                            spnGroupItems.setSelection(spinnerItems.indexOf(selected));

                        spnGroupItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {

                                // The list is created on the first event, which can be the initial
                                // selection that fires when the spinner is set up.
                                if(_selectedOrgItems == null)
                                    _selectedOrgItems = new ArrayList<>();

                                //  wire selection change
                                //  if "--- None Selected ---" unselect all org items for this org group
                                if (i == 0) {

                                    // The parent is the spinner, whose tag is the last CoOrgItem
                                    // its getView built, so it identifies this row's group even
                                    // though the placeholder has no tag; if no item was shown
                                    // before, the tag is null and nothing is removed.
                                    ViewGroup vg = (ViewGroup)view.getParent();
                                    CoOrgItem newSelected = (CoOrgItem)vg.getTag();
                                    if(newSelected != null) {

                                        CoOrgGroup parentGroup = _getParentCurrentOrgGroupForOrgItem(newSelected);
                                        if(parentGroup != null) {

                                            _removeSelectedOrgItemsForParentGroup(parentGroup);
                                        }
                                    }
                                } else {

                                    // For example, if a group has items A and B and the user picks
                                    // A, then B, the list goes from [A] to [B]: the group's
                                    // entries are removed before the new one is added.
                                    CoOrgItem newSelected = (CoOrgItem)view.getTag();
                                    if(newSelected != null) {

                                        CoOrgGroup parentGroup = _getParentCurrentOrgGroupForOrgItem(newSelected);
                                        if(parentGroup != null && _currentOrgGroups != null) {

                                            _removeSelectedOrgItemsForParentGroup(parentGroup);
                                            _selectedOrgItems.add(newSelected);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    }
                }
            }

            return rowView;
        }
    }


    /**
     * Renders departments, org items and the placeholder string in a spinner, tagging the closed
     * spinner view so the selection listeners can read the chosen object.
     */
    public class OrgGroupSpinnerAdapter extends ArrayAdapter<Object> {

        private final Activity _context;
        private ArrayList<Object> _items;

        public OrgGroupSpinnerAdapter(Activity context, ArrayList<Object> items) {

            super(context, android.R.layout.simple_list_item_1 , items);
            this._context = context;
            this._items = items;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
           // Drop-down rows get text only, with no tags; the listeners read tags from the view
           // that getView returns.
           return _getTextView(position, convertView, parent);
        }

        @Override
        public Object getItem(int position) {
            // Reads from the same list that the tags and the text are taken from, so positions
            // line up with the listeners' indexes.
            return _items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView tv = _getTextView(position, convertView, parent);

            Object o = _items.get(position);
            // Exact class checks are used, so the placeholder String gets no tag.
            if(o.getClass() == CoDepartment.class) {
                tv.setTag(_items.get(position));
            }
            else if(o.getClass() == CoOrgItem.class) {

                CoOrgItem orgItem = (CoOrgItem) _items.get(position);
                tv.setTag(orgItem);
                // Tagging the spinner as well lets the placeholder branch of the listener find the
                // previously shown item and its group.
                parent.setTag(orgItem);
            }

            return tv;
        }

        private TextView _getTextView(int position, View convertView, ViewGroup parent) {

            // The superclass inflates simple_list_item_1 or reuses convertView; the text it binds
            // is then replaced below.
            TextView tv = (TextView) super.getView(position, convertView, parent);

            if (tv == null)
                tv = new TextView(MulliganInActivity.this);

            tv.setTextColor(Color.BLACK);

            Object o = _items.get(position);
            if (o.getClass() == CoDepartment.class) {
                CoDepartment department = (CoDepartment) _items.get(position);
                tv.setText(department.DepartmentCode + " - " + department.DepartmentName);
            } else if (o.getClass() == CoOrgItem.class) {
                CoOrgItem orgItem = (CoOrgItem) _items.get(position);
                tv.setText(orgItem.OrgItemCode + " - " +  orgItem.OrgItemName);
            } else {
                // The placeholder is grayed out to set it apart from real choices.
                tv.setTextColor(Color.GRAY);
                tv.setText((String) _items.get(position));
            }

            return tv;
        }
    }
}
