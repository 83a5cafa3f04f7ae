/*
 * Collects a PTO request and submits it. The user taps calendar days to add unique dates to a
 * removable list, picks a PTO type from radio buttons built from the company's active PTO buckets,
 * and sets the hours by typing or with 0.01 step buttons held within 0 to 24. The calendar
 * listener, the date adapter and the submit path all share _selectedPtoDates, and only the radio
 * group listener sets _selectedPtoBucketId. Submitting validates the form locally, formats the
 * dates as MM/dd/yyyy and sends the request; on success a dialog opens PTOHomeActivity and closes
 * this screen.
 */
package com.misaren.hub;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.CoPtoBucket;
import com.misaren.hub.data.model.CompanyPtoBucketResponse;
import com.misaren.hub.data.model.ResponseBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PTORequestActivity extends AppCompatActivity {

    /**
     * Backing list of the date adapter: adapter.add and adapter.remove change this same list, so
     * validation and submission read the dates the user currently sees.
     */
    private ArrayList<Date> _selectedPtoDates = new ArrayList<>();
    private ListView _lvSelectedPtoDates;
    private TextView _tvPtoDaysSelected;
    private TextView _tvwMessage;
    private EditText _txtPtoHours;
    private EditText _txtPtoMessage;
    private RadioGroup _rgPtoBuckets;
    /**
     * Stays null until a radio button is checked, and _validatePto rejects a submit while it is
     * null.
     */
    private String _selectedPtoBucketId = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pto_request);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Request PTO");

        // Setup the list of selected PTO dates.
        _lvSelectedPtoDates = (ListView)findViewById(R.id.lvSelectedPtoDates);
        // The adapter is attached before any listener can add dates, because the calendar listener
        // reads it back from the list view.
        PTOSelectedDateListAdapter  adapter = new PTOSelectedDateListAdapter(PTORequestActivity.this, _selectedPtoDates);
        _lvSelectedPtoDates.setAdapter(adapter);

        // Asking the parent not to intercept touches stops the enclosing scrolling view from
        // taking drag gestures meant for this nested list. Returning false still lets the list
        // handle the touch itself.
        _lvSelectedPtoDates.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Setup visibilities.
        _tvPtoDaysSelected = (TextView)findViewById(R.id.tvPtoDaysSelected);
        // Both start hidden; _setSelectedPtoDatesVisibility shows them once the adapter builds a
        // row.
        _tvPtoDaysSelected.setVisibility(View.INVISIBLE);
        _lvSelectedPtoDates.setVisibility(View.INVISIBLE);

        // Get references to text controls.
        _txtPtoHours = (EditText)findViewById(R.id.txtPtoHours);
        _txtPtoMessage = (EditText)findViewById(R.id.txtPtoMessage);

        // Get reference to radio group.
        _rgPtoBuckets = (RadioGroup)findViewById(R.id.rgPtoBuckets);
        _rgPtoBuckets.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Treats the checked id as a child index. This only finds the right button because
                // _setupPtoBucketList gives the buttons ids 0, 1, 2 in the order it adds them, and
                // the group's children must be exactly those buttons in that order.
                RadioButton radioButton = (RadioButton)radioGroup.getChildAt(id);
                _selectedPtoBucketId = (String)radioButton.getTag();
            }
        });

        // Get reference to message text.
        _tvwMessage = (TextView)findViewById(R.id.tvMessage);
        _tvwMessage.setText("");

        // Setup callback for date changes for user interaction.
        CalendarView cvPto = (CalendarView)findViewById(R.id.cvPto);
        cvPto.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                // All time fields are zeroed, with milliseconds on the next line, so the same day
                // always gives an equal Date and _getIndexOfSelectedDate can find it.
                calendar.set(year,month,day, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // A day already in the list is ignored: tapping the same day twice adds it once.
                // The calendar cannot remove a date; only the row's remove button can.
                int selectedDateIndex = _getIndexOfSelectedDate(calendar.getTime());
                if (selectedDateIndex == -1)
                {
                    PTOSelectedDateListAdapter  adapter =  (PTOSelectedDateListAdapter)_lvSelectedPtoDates.getAdapter();
                    adapter.add(calendar.getTime());

                    // Scroll to newly added item.
                    _lvSelectedPtoDates.smoothScrollToPosition(_selectedPtoDates.size());
                }
            }
        });

        // Populate the radio button list of PTO buckets.
        _setupPtoBucketList();
    }

    /**
     * Called once from onCreate. Each successful reply appends buttons to the group rather than
     * replacing existing ones.
     */
    private void _setupPtoBucketList()
    {
        // Reset the message text.
        _tvwMessage.setText("");

        // Get the company PTO bucket list.
        MisarenServiceAPIClient svcClient = MisarenServiceAPIClient.Instance(this);
        svcClient.GetCompanyPTOBucketList(new MisarenAPIClientCallback() {

            public void onSuccess(ResponseBase response) {

                CompanyPtoBucketResponse companyPtoBucketResponse = (CompanyPtoBucketResponse)response;
                _tvwMessage.setText("");

                if (companyPtoBucketResponse.IsSuccessful) {
                    // A successful reply with no buckets adds no buttons and shows no message, so
                    // submitting later fails with "Please select a PTO type."
                    if ((companyPtoBucketResponse.PtoBuckets != null) && (companyPtoBucketResponse.PtoBuckets.size() > 0))
                    {
                        // id counts only active buckets, so inactive ones leave no gaps: buckets A
                        // (active), B (inactive) and C (active) give A id 0 and C id 1.
                        int id = 0;
                        for (CoPtoBucket ptoBucket : companyPtoBucketResponse.PtoBuckets)
                        {
                            if (ptoBucket.IsActive) {

                                // Create and configure new RadioButton
                                final RadioButton rdbtn = new RadioButton(PTORequestActivity.this);
                                // Configure Layout
                                LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMarginEnd(20);
                                rdbtn.setLayoutParams(layoutParams);
                                // Assign properties to RadioButton
                                rdbtn.setText(ptoBucket.Name);
                                // The tag holds the bucket's ProtectedWebId, which the check
                                // listener copies into _selectedPtoBucketId for submission.
                                rdbtn.setTag((ptoBucket.ProtectedWebId));
                                rdbtn.setId(id);
                                // Add RadioButton to the RadioGroup
                                _rgPtoBuckets.addView(rdbtn);

                                // Set first radio button to checked as default.
                                if (id == 0)
                                {
                                    // This runs after addView, so the group sees the change and
                                    // its listener sets _selectedPtoBucketId with no user action.
                                    // With no active buckets the id stays null.
                                    rdbtn.setChecked(true);
                                }

                                id++;
                            }

                        }
                    }
                } else {
                    _tvwMessage.setText(companyPtoBucketResponse.Messages());
                }

            }
            public void onFailure(String errorMessage) {
                _tvwMessage.setText(errorMessage);
            }
        });
    }




    /**
     * Linear search using compareTo, which matches equal instants. The calendar only adds midnight
     * values, so the same day compares equal. Returns -1 when the date is absent.
     */
    private int _getIndexOfSelectedDate(Date date)
    {
        for (int i = 0; i < _selectedPtoDates.size(); i++)
        {
            if (_selectedPtoDates.get(i).compareTo(date) == 0)
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not just the up arrow, goes back to the parent screen this way.
        NavUtils.navigateUpFromSameTask(this);
        return super.onOptionsItemSelected(item);
    }

    /*
    *  Non - Handlers.
    */

    private void _setSelectedPtoDatesVisibility()
    {
        // Called from the adapter's getView and after a row's remove click, so the header and the
        // list follow the current number of dates.
        if (_selectedPtoDates.size() == 0)
        {
            _tvPtoDaysSelected.setVisibility(View.INVISIBLE);
            _lvSelectedPtoDates.setVisibility(View.INVISIBLE);
        }
        else
        {
            _tvPtoDaysSelected.setVisibility(View.VISIBLE);
            _lvSelectedPtoDates.setVisibility(View.VISIBLE);
        }
    }

    /*
    *  Handle events.
    */

    public void HandleDecrementPtoHours(View view)
    {
        // Both step buttons go through _updatePtoHours, which holds the step size and the
        // clamping.
        _updatePtoHours(false);
    }

    public void HandleIncrementPtoHours(View view)
    {
        _updatePtoHours(true);
    }

    /**
     * Validation must pass first, which also guarantees that the Double.parseDouble in the request
     * call below cannot throw.
     */
    public void HandleSubmitPTO(View view)
    {
        // Perform client-side validation of PTO fields.
        if (!_validatePto())
        {
            return;
        }

        // Reset the message text.
        _tvwMessage.setText("");

        // Get the message value, or null.
        EditText txtPtoMessage = (EditText)findViewById(R.id.txtPtoMessage);
        String message = null;
        // An empty message box sends null rather than an empty string.
        if ((txtPtoMessage.getText() != null) && (txtPtoMessage.getText().toString().length() > 0))
        {
            message = txtPtoMessage.getText().toString();
        }

        // Convert selected date objects to standard string format.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        ArrayList<String> ptoDates = new ArrayList<>();
        for (Date date : _selectedPtoDates)
        {
            ptoDates.add(simpleDateFormat.format(date));
        }
        
        MisarenServiceAPIClient svcClient = MisarenServiceAPIClient.Instance(this);
        svcClient.GenerateEePtoRequest(_selectedPtoBucketId, Double.parseDouble(_txtPtoHours.getText().toString().trim()), ptoDates, message, new MisarenAPIClientCallback() {
            @Override
            public void onSuccess(ResponseBase response) {
                // A reply that reports failure shows the service messages and leaves the form as
                // it is.
                if (response.IsSuccessful)
                {
                    // On successfully creating the PTO record, return the user to the PtoHomeActivity
                    _tvwMessage.setText("");

                    // Show a confirmation dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(PTORequestActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                    // setCancelable(false) means the dialog can only be closed with OK, so every
                    // successful submit goes through the navigation in onClick.
                    builder
                            .setTitle("PTO Request")
                            .setMessage("Your PTO Request has been submitted.")
                            .setCancelable(false)
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {

                                    // Go to PTO home screen.
                                    Intent ptoIntent = new Intent(getApplicationContext(), PTOHomeActivity.class);
                                    startActivity(ptoIntent);

                                    // Close current activity.
                                    PTORequestActivity.this.finish();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                else
                {
                    _tvwMessage.setText(response.Messages());
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                _tvwMessage.setText(errorMessage);
                // The error text is cleared again when the current registration is no longer
                // logged in, leaving the message empty.
                if (!HubUtils.IsCurrentRegistrationLoggedIn(PTORequestActivity.this))
                {
                    _tvwMessage.setText("");
                }
            }
        });
    }


    /**
     * Checks dates, then type, then hours, stops at the first problem and shows a single message
     * for it.
     */
    private boolean _validatePto()
    {
        double hoursValue;

        _tvwMessage.setText("");

        if (_selectedPtoDates.size() == 0)
        {
            _tvwMessage.setText("Please select at least one date.");
            return false;
        }

        if (_selectedPtoBucketId == null)
        {
            _tvwMessage.setText("Please select a PTO type.");
            return false;
        }

        String ptoHours = _txtPtoHours.getText().toString().trim();

        // Ensure value is a double
        try
        {
            // A blank field also throws NumberFormatException here and is reported like any other
            // non-number.
            hoursValue = Double.parseDouble(ptoHours);
        }
        catch (NumberFormatException nfe)
        {
            _tvwMessage.setText("Please enter a valid PTO hour value.");
            return false;
        }

        // Ensure that hours value is in range.
        if ((hoursValue < 0) || (hoursValue > 24))
        {
            _tvwMessage.setText("PTO hours must be between 0-24");
            return false;
        }

        return true;
    }

    /**
     * Steps the hours field by 0.01 and rewrites it with two decimals. For example, "8" up gives
     * "8.01", "0.00" down gives -0.01 clamped to "0.00", and "30" up gives 30.01 clamped to
     * "24.00". Blank or non-numeric text becomes "0.00" in either direction.
     */
    private void _updatePtoHours(boolean isIncrement)
    {
        double hoursValue = 0.00;
        double valueToUse = 0.00;
        String ptoHours = _txtPtoHours.getText().toString().trim();
        if (ptoHours.length() > 0)
        {
            // Ensure value is a double
            try
            {
                hoursValue = Double.parseDouble(ptoHours);

                if (isIncrement)
                {
                    // Small binary rounding errors in the sum are hidden by the %.2f format below,
                    // so 8.01 + 0.01 shows as "8.02".
                    valueToUse = hoursValue + 0.01;
                }
                else
                {
                    valueToUse = hoursValue - 0.01;
                }
            }
            catch (NumberFormatException nfe)
            {
                valueToUse = 0.00;
            }
        }

        // Keep hours between 0-24
        if (valueToUse < 0) valueToUse = 0.00;
        if (valueToUse > 24) valueToUse = 24;


        // Update
        String formattedValue = String.format(Locale.US, "%.2f",valueToUse);
        _txtPtoHours.setText(formattedValue);
    }


    public class PTOSelectedDateListAdapter extends ArrayAdapter<Date>
    {
        public PTOSelectedDateListAdapter(Activity context, ArrayList<Date> ptoDates) {
            // Uses the activity's _selectedPtoDates as the backing list, so add and remove change
            // that list directly.
            super(context, R.layout.pto_date_item, ptoDates);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View rowView = inflater.inflate(R.layout.pto_date_item, parent, false);
            Date selectedDate = getItem(position);
            TextView txtSelectedPtoDate = (TextView)rowView.findViewById(R.id.txtSelectedPtoDate);

            final Button btnRemoveDate = (Button)rowView.findViewById(R.id.btnRemovePtoDate);

            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            String strSelectedDate = simpleDateFormat.format(selectedDate.getTime());
            txtSelectedPtoDate.setText(strSelectedDate);

            btnRemoveDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PTOSelectedDateListAdapter adapter = PTOSelectedDateListAdapter.this;
                    // The position was captured when this row was built. remove refreshes the
                    // list, which rebuilds the rows, so later rows get up-to-date positions.
                    adapter.remove(adapter.getItem(position));
                    _setSelectedPtoDatesVisibility();
                }
            });

            // Runs on every row build, and this is how adding the first date makes the header and
            // the list visible.
            _setSelectedPtoDatesVisibility();
            return rowView;
        }
    }

}
