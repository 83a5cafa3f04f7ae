/*
 * Lets a user who forgot to clock out pick a past clock-out date and time, optionally choose a
 * department and org items for an automatic clock-in, and send the request through the service
 * client. onCreate reads the department and org-group lists from the launching Intent and builds
 * one spinner row for each, in a list that stays hidden until the clock-in toggle is on. The date
 * and time pickers fill the shared _clockOutDateTime calendar, and the spinner listeners fill
 * _selectedDepartment and _selectedOrgItems. HandleSubmitMulligan checks those fields and turns
 * the selections into ids before calling ClockOutUsingMulligan. On success it clears the stored
 * last clock-in time, resets the reminder and returns to ClockInOutActivity.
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

public class MulliganOutActivity extends AppCompatActivity {

    /**
     * Set by the toggle. It decides whether org-group checks run and whether department and org
     * item ids are sent.
     */
    private boolean _clockInAutomatically = false;
    /**
     * Null until either picker is first used. Each picker creates it from the current moment, so
     * fields the other picker has not set keep that moment's values.
     */
    private Calendar _clockOutDateTime = null;
    /**
     * Null when no department is chosen, including when the placeholder entry is selected.
     */
    private CoDepartment _selectedDepartment = null;
    /**
     * Holds at most one item per org group, because the spinner listener removes a group's earlier
     * item before adding the new one. The first org spinner event creates it.
     */
    private ArrayList<CoOrgItem> _selectedOrgItems = null;
    private EditText _txtClockOutDate;
    private EditText _txtClockOutTime;
    private ListView _lvOrgGroups;
    private TextView _tvwMessage;

    /**
     * Both lists come from the launching Intent and stay null when their extra is absent.
     */
    private ArrayList<CoDepartment> _currentDepartments = null;
    private ArrayList<CoOrgGroup> _currentOrgGroups = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mulligan_out);

        _txtClockOutDate = (EditText) findViewById(R.id.mulligan_out_date);
        _txtClockOutTime = (EditText) findViewById(R.id.mulligan_out_time);
        _tvwMessage = (TextView) findViewById(R.id.tvMessage);
        _lvOrgGroups = (ListView) findViewById(R.id.lvOrgGroups);
        // HandleClockInAutomaticallyClick shows the list only while the toggle is checked.
        _lvOrgGroups.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        // The casts are unchecked, so the extras must hold ArrayLists of these element types or a
        // later use fails.
        _currentDepartments = (ArrayList<CoDepartment>) bundle.get("CurrentDepartments");
        _currentOrgGroups = (ArrayList<CoOrgGroup>) bundle.get("CurrentOrgGroups");

        _setupOrgGroups();

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Forgot To Clock Out?");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every selected menu item, not only Up, navigates to this activity's declared parent.
        NavUtils.navigateUpFromSameTask(this);

        return super.onOptionsItemSelected(item);
    }

    public void HandleSelectDate(final View view) {

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // The dialog opens on today's date. The view argument is not used.
        DatePickerDialog dp = new DatePickerDialog(this, R.style.CalendarDialogTheme,  new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // The time picker may already have created the calendar. Only year, month and day
                // are overwritten here, so a time chosen earlier is kept.
                if (_clockOutDateTime == null){
                    _clockOutDateTime = Calendar.getInstance();
                }
                _clockOutDateTime.set(Calendar.YEAR, year);
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored without
                // adjustment.
                _clockOutDateTime.set(Calendar.MONTH, monthOfYear);
                _clockOutDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The field shows a two-digit month, a two-digit day and a four-digit year, month
                // first.
                _txtClockOutDate.setText(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(_clockOutDateTime.getTime()));
            }
        }, year, month, day);
        // This blocks future days only. A time later than now on today's date still passes here
        // and is rejected by _validateMulligan.
        dp.getDatePicker().setMaxDate(new Date().getTime());
        dp.show();
    }

    public void HandleSelectTime(final View view) {


        final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The last argument selects the 12-hour clock. The dialog opens on the current hour and
        // minute.
        TimePickerDialog tp = new TimePickerDialog(this, R.style.CalendarDialogTheme,  new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker,  int selectedHour, int selectedMinute) {
                if (_clockOutDateTime == null){
                    _clockOutDateTime = Calendar.getInstance();
                }
                // Seconds and milliseconds keep the values from when the calendar was created, and
                // are never shown or cleared.
                _clockOutDateTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                _clockOutDateTime.set(Calendar.MINUTE, selectedMinute);
                // "h" drops the leading zero, so 14:05 appears on screen as "2:05 PM".
                _txtClockOutTime.setText(new SimpleDateFormat("h:mm aa", Locale.US).format(_clockOutDateTime.getTime()));

            }
        }, hour, minute, false );

        tp.show();

    }

    private void _setupOrgGroups(){
        // The whole department list is added as one element, followed by each org group. With 3
        // departments and 2 groups the list has 3 entries: the department list first, then the two
        // groups. The row adapter tells these entries apart by class.
        ArrayList values = new ArrayList();

        if (_currentDepartments != null){
            values.add(_currentDepartments);
        } else {
            // With no department list the department selection is cleared too, so a stale choice
            // cannot be sent.
            _selectedDepartment = null;
            _currentDepartments = null;
        }

        if (_currentOrgGroups != null){
            values.addAll(_currentOrgGroups);
        } else {
            _selectedOrgItems = null;
            _currentOrgGroups = null;
        }

        OrgGroupListAdapter adapter = new OrgGroupListAdapter(this, values);
        _lvOrgGroups.setAdapter(adapter);
    }

    public void HandleClockInAutomaticallyClick(final View view) {
        // Hiding the list keeps any selections made so far. They are only left out of the request
        // while the flag is false.
        boolean checked = ((ToggleButton)view).isChecked();

        if (checked){
            _lvOrgGroups.setVisibility(View.VISIBLE);
            _clockInAutomatically = true;
        } else {
            _lvOrgGroups.setVisibility(View.GONE);
            _clockInAutomatically = false;
        }
    }

    public void HandleSubmitMulligan(final View view) {

        // The date and time are checked first, and org-group choices are checked only when an
        // automatic clock-in is requested.
        if (!_validateMulligan()){
            return;
        }
        else if (_clockInAutomatically && !_validateOrgGroupSelections()){
            return;
        }

        _tvwMessage.setText("");
        ArrayList<String> orgItems = null;
        String department = null;
        if (_clockInAutomatically){

            // Both values stay null when nothing is chosen. The org item list is null rather than
            // empty when no items are selected.
            if (_selectedDepartment != null){
                department = _selectedDepartment.DepartmentId;
            }
            if (_selectedOrgItems != null && _selectedOrgItems.size() > 0){
                orgItems = new ArrayList<>();
                for (CoOrgItem org: _selectedOrgItems){
                    orgItems.add(org.OrgItemId);
                }
            }
        }

        // The format uses Locale.US, like the on-screen fields. For example, 14:05 is sent as
        // "02:05 PM".
        String date = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US).format(_clockOutDateTime.getTime());
        EditText txtClockOutMessage = (EditText) findViewById(R.id.mulligan_out_message);

        // Empty text is sent as null.
        String message = (txtClockOutMessage.getText() != null && txtClockOutMessage.getText().toString().length() > 0) ?
                txtClockOutMessage.getText().toString() :
                null;

        MisarenServiceAPIClient api = MisarenServiceAPIClient.Instance(this);

        api.ClockOutUsingMulligan(
                department,
                orgItems,
                date,
                message,
                _clockInAutomatically,
                new MisarenAPIClientCallback() {
                    @Override
                    public void onSuccess(final ResponseBase data) {

                        // A response that arrives but is not successful shows the server's
                        // messages and leaves the user on this screen.
                        if (data.IsSuccessful){
                            _tvwMessage.setText("");
                            HubRegistration hub = HubUtils.GetCurrentHubRegistration(getApplicationContext());
                            // The stored last clock-in time is cleared and saved before the
                            // clock-out reminder is reset.
                            hub.LastClockInDateTime = null;
                            HubUtils.SaveCurrentHubRegistration(hub, getApplicationContext());
                            HubUtils.SetClockOutReminderNotification(getApplicationContext());

                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    new ContextThemeWrapper(MulliganOutActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));

                            // The dialog cannot be cancelled, so the only way out is OK, which
                            // opens ClockInOutActivity and finishes this one.
                            alert.setTitle("Clock-Out Mulligan Request")
                                    .setMessage("Your Mulligan Request has been submitted.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent setupIntent = new Intent(getApplicationContext(), ClockInOutActivity.class);
                                            startActivity(setupIntent);

                                            // close this activity
                                            finish();
                                        }
                                    });

                            AlertDialog alertDialog = alert.create();
                            alertDialog.show();

                        } else {
                            _tvwMessage.setText(data.Messages());
                        }

                    }

                    @Override
                    public void onFailure(final String failureMessage) {

                        // The failure text is shown first and then blanked when the current
                        // registration is no longer logged in.
                        _tvwMessage.setText(failureMessage);

                        if (!HubUtils.IsCurrentRegistrationLoggedIn(MulliganOutActivity.this)){
                            _tvwMessage.setText("");
                        }
                    }
                });
    }

    /**
     * Runs the checks in order, shows a message and stops at the first failure. Picking only a
     * date creates the calendar but leaves the time field empty, so that case fails with the time
     * message.
     */
    private boolean _validateMulligan(){
        _tvwMessage.setText("");

        if (_clockOutDateTime == null){
            _tvwMessage.setText("Please select a clock out date and time.");
            return false;

        } else if (_txtClockOutDate.getText() == null || _txtClockOutDate.getText().length() == 0){
           _tvwMessage.setText("Please select a clock out date.");
           return false;

       } else if ((_txtClockOutTime.getText() == null || _txtClockOutTime.getText().length() == 0)){
           _tvwMessage.setText("Please select a clock out time.");
           return false;
       }  else if (_clockOutDateTime.getTime().after(Calendar.getInstance().getTime())){
           _tvwMessage.setText("Clock out must occur in the past.");
            return false;
        } else {
           return true;
       }
    }

    private boolean _validateOrgGroupSelections(){
        _tvwMessage.setText("");

        // A department is required only when a non-empty department list was passed in.
        if (_currentDepartments != null && _currentDepartments.size() > 0 && _selectedDepartment == null){
            _tvwMessage.setText("Please select a Department.");
            return false;
        }

        if (_currentOrgGroups != null && _currentOrgGroups.size() > 0) {
            for (CoOrgGroup group : _currentOrgGroups) {
                // Each required group needs one selected item that belongs to it. An empty
                // selection and a missing match for that group show the same message.
                if (group.IsTimeEntryRequired) {
                    if (_selectedOrgItems == null || _selectedOrgItems.size() == 0) {
                        _tvwMessage.setText("Please select a " + group.OrgGroupName + ".");
                        return false;
                    } else {
                        if (_getSelectedOrgItemForParentGroup(group) == null) {
                            _tvwMessage.setText("Please select a " + group.OrgGroupName + ".");
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the first current group that has an item with the same OrgItemId as orgItem. It
     * returns null for a null item, when there are no groups, or when nothing matches.
     */
    private CoOrgGroup _getParentCurrentOrgGroupForOrgItem(CoOrgItem orgItem){
        if (orgItem != null && _currentOrgGroups != null){
            for (CoOrgGroup group: _currentOrgGroups) {
                for (CoOrgItem item: group.OrgItems) {
                    if (item.OrgItemId == orgItem.OrgItemId){
                        return group;
                    }
                }
            }
        }
        return null;
    }

    private void _removeSelectedOrgItemsForParentGroup(CoOrgGroup orgGroup){
        if (orgGroup != null && _selectedOrgItems != null){
            // Matches are collected first and removed afterwards, because removing from
            // _selectedOrgItems while looping over it would throw ConcurrentModificationException.
            ArrayList<CoOrgItem> itemsToRemove = new ArrayList<>();
            for (CoOrgItem item: orgGroup.OrgItems ) {
                for (CoOrgItem selectedItem: _selectedOrgItems  ) {
                    if (selectedItem.OrgItemId == item.OrgItemId){
                        itemsToRemove.add(selectedItem);
                    }
                }
            }

            _selectedOrgItems.removeAll(itemsToRemove);

        }
    }

    /**
     * Returns the first selected item whose OrgItemId matches one of the group's items. The
     * listener keeps one item per group, so this is the group's current choice.
     */
    private CoOrgItem _getSelectedOrgItemForParentGroup(CoOrgGroup orgGroup){
        if (orgGroup != null && _selectedOrgItems != null){
            for (CoOrgItem item: orgGroup.OrgItems ) {
                for (CoOrgItem selectedItem: _selectedOrgItems  ) {
                    if (selectedItem.OrgItemId == item.OrgItemId){
                        return selectedItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns the mixed list built by _setupOrgGroups into rows, each with a label and a spinner. A
     * list entry becomes the department row, and a CoOrgGroup entry becomes that group's row.
     */
    public class OrgGroupListAdapter extends ArrayAdapter<Object> {

        private final Activity _context;
        private ArrayList _orgsAndDepartments;

        public OrgGroupListAdapter(Activity context, ArrayList<Object> orgsAndDepartments) {

            super(context, R.layout.clock_org_item, orgsAndDepartments);
            this._context = context;
            this._orgsAndDepartments = orgsAndDepartments;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh row is inflated on every call, so each redraw builds a new spinner and sets
            // its selection again from the activity's fields.
            View rowView = _context.getLayoutInflater().inflate(R.layout.clock_org_item, parent, false);

            if (_orgsAndDepartments != null && _orgsAndDepartments.size() > 0){

                final TextView txtGroupName = (TextView) rowView.findViewById(R.id.tvGroupItemName);
                final Spinner spnGroupItems = (Spinner) rowView.findViewById(R.id.spnGroupItems);

                Object element = _orgsAndDepartments.get(position);

                // An exact class match is used. Only the department list is stored as an ArrayList
                // entry.
                if (element.getClass() == ArrayList.class){
                    txtGroupName.setText("Department: *");
                    // copy so the placeholder entry is not added to the shared list on every redraw
                    ArrayList<Object> departments = new ArrayList<Object>((ArrayList<Object>) element);
                    // The placeholder sits at index 0, so position 0 means no choice.
                    departments.add(0, "--- None Selected ---");
                    spnGroupItems.setAdapter(new OrgGroupSpinnerAdapter(MulliganOutActivity.this, departments));
                    // A rebuilt row shows the department already chosen, so its first selection
                    // event keeps that choice.
                    if (_selectedDepartment != null){
                        spnGroupItems.setSelection(departments.indexOf(_selectedDepartment));
                    }
                    spnGroupItems.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                    if (position == 0) {
                                        _selectedDepartment = null;
                                    } else {
                                        // OrgGroupSpinnerAdapter.getView tags each department view
                                        // with its CoDepartment.
                                        _selectedDepartment = (CoDepartment)selectedItemView.getTag();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parentView) {
                                    // do nothing...
                                }

                            });
                } else {
                    CoOrgGroup group = (CoOrgGroup) element;

                    // When a group is not visible, the inflated row is returned without label text
                    // or a spinner adapter.
                    if (group.IsTimeEntryVisible){

                        String groupName = group.OrgGroupName + ": ";
                        // The asterisk marks groups that _validateOrgGroupSelections requires.
                        txtGroupName.setText((group.IsTimeEntryRequired) ? groupName + "*" : groupName);

                        ArrayList<Object> orgItems = new ArrayList();
                        // Position 0 is the placeholder and the group's items follow, so item n of
                        // the group is at position n + 1.
                        orgItems.add(0, "--- None Selected ---");
                        orgItems.addAll(group.OrgItems);
                        spnGroupItems.setAdapter(new OrgGroupSpinnerAdapter(MulliganOutActivity.this, orgItems));
                        // Show the item already chosen for this group when the row is rebuilt.
                        CoOrgItem selected = _getSelectedOrgItemForParentGroup(group);
                        if (selected != null){
                            spnGroupItems.setSelection(orgItems.indexOf(selected));
                        }
                        spnGroupItems.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                        if (_selectedOrgItems == null){
                                            _selectedOrgItems = new ArrayList<>();
                                        }

                                        if (position == 0) {
                                            // The placeholder view has no tag. The group is found
                                            // through the spinner's own tag, which
                                            // OrgGroupSpinnerAdapter.getView sets to the last org
                                            // item it drew for this spinner. When that tag is
                                            // null, nothing is removed.
                                            CoOrgItem item = (CoOrgItem)((ViewGroup)selectedItemView.getParent()).getTag();
                                            if (item != null){
                                                CoOrgGroup parent = _getParentCurrentOrgGroupForOrgItem(item);
                                                if (parent != null){

                                                    // This clears the group's earlier choice, so the
                                                    // group ends up with no selection.
                                                    _removeSelectedOrgItemsForParentGroup(parent);
                                                }
                                            }
                                        }
                                        else {
                                            CoOrgItem item = (CoOrgItem)selectedItemView.getTag();
                                            if (item != null) {
                                                CoOrgGroup parent = _getParentCurrentOrgGroupForOrgItem(item);
                                                if (parent != null && _currentOrgGroups != null){

                                                    // The group's earlier item is removed before the new
                                                    // one is added, which keeps one item per group.
                                                    _removeSelectedOrgItemsForParentGroup(parent);
                                                    _selectedOrgItems.add(item);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parentView) {
                                        // do nothing...
                                    }

                                });
                    }
                }
            }
            return rowView;
        }
    }


    /**
     * Shows departments, org items and the placeholder string in one list, choosing the text and
     * colour by each entry's class.
     */
    public class OrgGroupSpinnerAdapter extends ArrayAdapter<Object> {
        private final Activity _context;
        private ArrayList _items;

        public OrgGroupSpinnerAdapter(Activity context, ArrayList<Object> items){
            super(context, android.R.layout.simple_list_item_1, items);
            _context = context;
            _items = items;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return _getTextView(position, convertView, parent);
        }

        @Override
        public Object getItem(int position) {
            // Reads from the same list passed to super, which includes the placeholder.
            return _items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = _getTextView(position, convertView, parent);

            Object item = _items.get(position);
            // Department views tag only themselves. Org item views also tag the parent spinner,
            // and the row listener reads that tag when the placeholder is chosen.
            if (item.getClass() == CoDepartment.class){
                v.setTag(_items.get(position));

            } else if (item.getClass() == CoOrgItem.class){

                CoOrgItem orgItem = (CoOrgItem)_items.get(position);
                v.setTag(orgItem);
                parent.setTag(orgItem);
            }

            return v;
        }

        private TextView _getTextView(int position, View convertView, ViewGroup parent) {
            // With simple_list_item_1, super.getView returns a TextView and may reuse convertView.
            TextView v = (TextView) super.getView(position, convertView, parent);
            if (v == null)
                v = new TextView(MulliganOutActivity.this);

            // The colour is reset on every call because a reused view may still be grey from
            // showing the placeholder.
            v.setTextColor(Color.BLACK);

            Object item = _items.get(position);
            if (item.getClass() == CoDepartment.class){
                CoDepartment department = (CoDepartment)_items.get(position);
                v.setText(department.DepartmentCode + " - " + department.DepartmentName);
            } else if (item.getClass() == CoOrgItem.class){
                CoOrgItem orgItem = (CoOrgItem)_items.get(position);
                v.setText(orgItem.OrgItemCode + " - " + orgItem.OrgItemName);
            } else {
                // Any entry that is neither a department nor an org item is cast to String. Here
                // that is only the placeholder.
                v.setTextColor(Color.GRAY);
                v.setText((String)_items.get(position));
            }

            return v;
        }
    }
}
