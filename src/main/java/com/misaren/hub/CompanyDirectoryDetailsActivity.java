/*
 * Shows one directory entry passed in from the list screen, and turns its email address and cell
 * number into tappable actions. onCreate reads the item from the intent extras, builds the title
 * from the first and last name, then fills each field through the format helpers. Those helpers
 * replace an empty value with "--" and set _showLegend, which the end of onCreate reads, so the
 * legend check has to stay after every field has been formatted. Calling needs CALL_PHONE at
 * runtime: the click stores the call intent in _currentCallIntent, and onRequestPermissionsResult
 * starts it once the permission is granted.
 */
package com.misaren.hub;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.misaren.hub.data.model.CompanyDirectoryItem;

public class CompanyDirectoryDetailsActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int APP_PERMISSIONS_REQUEST_CALL = 1000;
    /**
     * Holds the pending call between the permission request and its result.
     */
    private Intent _currentCallIntent;
    /**
     * Becomes true when any formatted field was empty and shown as "--".
     */
    private boolean _showLegend = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_directory_details);

        // Get the item details passed-in
        Bundle b = getIntent().getExtras();
        // Reads the item stored under "SelectedCoDirItem" by CompanyDirectoryActivity; the key
        // must match on both sides.
        final CompanyDirectoryItem _selectedCoDirItem = (CompanyDirectoryItem)b.get("SelectedCoDirItem");

        // Wire our controls
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Contact info
            StringBuilder _strContactName = new StringBuilder();
            if (_selectedCoDirItem.FirstName != null && _selectedCoDirItem.FirstName.length() > 0) {
                _strContactName.append(_selectedCoDirItem.FirstName + " ");
            }
            if (_selectedCoDirItem.LastName != null && _selectedCoDirItem.LastName.length() > 0) {
                _strContactName.append(_selectedCoDirItem.LastName);
            }
            // Uses the same name rule as the list row: each part is added only when present, and
            // trim drops the trailing space when there is only a first name.
            actionBar.setTitle(_strContactName.toString().trim());

        TextView _tvCoDirContactName = (TextView)findViewById(R.id.tvCoDirContactName);
        _tvCoDirContactName.setText(_strContactName.toString().trim());

        Button _btnEmailLink = (Button)findViewById(R.id.btnEmailLink);
        _btnEmailLink.setText(_formatCoDirItemValue(_selectedCoDirItem.Email));
        // Only a non-empty address gets a click action and an underline; otherwise the "--" text
        // is drawn in grey.
        if (_selectedCoDirItem.Email != null && _selectedCoDirItem.Email.length() > 0) {
            _btnEmailLink.setEnabled(true);
            _btnEmailLink.setPaintFlags(_btnEmailLink.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
            _btnEmailLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW with a mailto: URI hands the address to a mail app.
                    i.setData(Uri.parse("mailto:" + _selectedCoDirItem.Email ));
                    startActivity(i);
                }
            });
        } else {
            _btnEmailLink.setTextColor(Color.parseColor("#555555"));
        }

        Button _btnCallCellPhoneLink = (Button)findViewById(R.id.btnCallCellPhoneLink);
        _btnCallCellPhoneLink.setText(_formatCoDirItemPhoneValue(_selectedCoDirItem.CellPhoneNumber));
        if (_selectedCoDirItem.CellPhoneNumber != null && _selectedCoDirItem.CellPhoneNumber.length() > 0) {
            _btnCallCellPhoneLink.setEnabled(true);
            _btnCallCellPhoneLink.setPaintFlags(_btnEmailLink.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
            _btnCallCellPhoneLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The intent is built before the permission check so the result callback can
                    // start this same call later.
                    _currentCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + _selectedCoDirItem.CellPhoneNumber));
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // No call is placed here; onRequestPermissionsResult starts the stored
                        // intent if the user grants access.
                        ActivityCompat.requestPermissions(CompanyDirectoryDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, APP_PERMISSIONS_REQUEST_CALL);
                    } else {
                        startActivity(_currentCallIntent);
                    }
                }
            });
        } else {
            _btnCallCellPhoneLink.setTextColor(Color.parseColor("#555555"));
        }

        Button _btnTextCellPhoneLink = (Button)findViewById(R.id.btnTextCellPhoneLink);
        // The label reads "Text " followed by the first name, or just "Text " when there is no
        // first name.
        _btnTextCellPhoneLink.setText(_formatCoDirItemPhoneTextValue(_selectedCoDirItem.CellPhoneNumber, _selectedCoDirItem.FirstName));
        if (_selectedCoDirItem.CellPhoneNumber != null && _selectedCoDirItem.CellPhoneNumber.length() > 0) {
            _btnTextCellPhoneLink.setEnabled(true);
            _btnTextCellPhoneLink.setPaintFlags(_btnEmailLink.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
            _btnTextCellPhoneLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW with an sms: URI opens a messaging app addressed to the number;
                    // nothing is sent here.
                    i.setData(Uri.parse("sms:" + _selectedCoDirItem.CellPhoneNumber));
                    startActivity(i);
                }
            });
        } else {
            _btnTextCellPhoneLink.setTextColor(Color.parseColor("#555555"));
        }

        // Extended Hub Contact Info
        TextView _tvCoDirBirthday = (TextView)findViewById(R.id.tvCoDirBirthday);
        _tvCoDirBirthday.setText(_formatCoDirItemValue(_selectedCoDirItem.BirthMonthDay));

        TextView _tvCoDirFoods = (TextView)findViewById(R.id.tvCoDirFoods);
        _tvCoDirFoods.setText(_formatCoDirItemValue(_selectedCoDirItem.FavoriteFood));

        TextView _tvCoDirPastimes = (TextView)findViewById(R.id.tvCoDirPastimes);
        _tvCoDirPastimes.setText(_formatCoDirItemValue(_selectedCoDirItem.FavoritePastime));

        TextView _tvCoDirUniqueFact = (TextView)findViewById(R.id.tvCoDirUniqueFact);
        _tvCoDirUniqueFact.setText(_formatCoDirItemValue(_selectedCoDirItem.UniqueFact));

        // Legend
        TextView _tvCoDirItemLegend = (TextView)findViewById(R.id.tvCoDirItemLegend);
        // Must run after all the format helpers above, because they are what set _showLegend.
        if (_showLegend) {
            _tvCoDirItemLegend.setVisibility(View.VISIBLE);
        } else {
            _tvCoDirItemLegend.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case APP_PERMISSIONS_REQUEST_CALL:
                // An empty grantResults array, as when the request is cancelled, leaves the call
                // unstarted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(_currentCallIntent);
                }
        }
    }

    private String _formatCoDirItemValue(String rawValue) {
        String _retVal = "";
        if (rawValue == null || rawValue.length() == 0) {
            // A null value and an empty value both become "--" and turn the legend on.
            _retVal = "--";
            _showLegend = true;
        } else {
            _retVal = rawValue;
        }
        return _retVal;
    }

    private String _formatCoDirItemPhoneValue(String rawValue) {
        String _retVal = "";
        if (rawValue == null || rawValue.length() == 0) {
            _retVal = "--";
            _showLegend = true;
        } else {
            _retVal = rawValue;
            // Add dashes if necessary
            if (_retVal.length() == 10) {
                // Only a value of exactly ten characters gets dashes. "1234567890" becomes
                // "123-4567890" after the first insert, and then "123-456-7890" after the insert
                // at index 7, which already counts the first dash. Values of any other length are
                // shown as given.
                StringBuilder sb = new StringBuilder();
                sb.append(_retVal);
                sb.insert(3, "-");
                sb.insert(7, "-");
                _retVal = sb.toString();
            }
        }
        return _retVal;
    }

    private String _formatCoDirItemPhoneTextValue(String phoneNumber, String firstName) {
        String _retVal = "";
        if (phoneNumber == null || phoneNumber.length() == 0) {
            _retVal = "--";
            _showLegend = true;
        } else {
            // Only a blank phone number sets the legend; a missing first name just leaves the
            // label as "Text ".
            _retVal =  "Text " + (firstName == null || firstName.length() == 0 ? "" : firstName);
        }
        return _retVal;
    }

}
