/*
 * Logs the user into the hub registration currently flagged as current. onCreate pre-fills the
 * stored email and shows the hub image. HandleSubmitLogin sends the email, access code, device id
 * and registration id to the service. On success it copies the session and role fields into the
 * registration and saves it. It then asks for items needing read receipts, saves the filtered list
 * and routes the user: users without time entry who have pending receipts go to
 * ReadReceiptsActivity, everyone else to HubUtils.GetValidEntryPointIntent. Both routes clear the
 * task, so Back does not return to this screen.
 */
package com.misaren.hub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.GetHubItemsRequiringReadReceiptResponse;
import com.misaren.hub.data.model.HubItem;
import com.misaren.hub.data.model.HubLoginResponse;
import com.misaren.hub.data.model.HubRegistration;
import com.misaren.hub.data.model.HubRegistrations;
import com.misaren.hub.data.model.ResponseBase;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity {

    /**
     * Loaded once in onCreate. The login callbacks change this same object and save it through
     * SaveCurrentHubRegistration, which replaces whichever stored entry is flagged current.
     */
    private HubRegistration _currentRegistration;
    private TextView _tvwMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);

        // Requires a current registration and a stored registrations file, because both are read
        // right away.
        _currentRegistration = HubUtils.GetCurrentHubRegistration(this.getApplicationContext());

        EditText txtEmailAddress = (EditText) findViewById(R.id.txtEmailAddress);
        txtEmailAddress.setText(_currentRegistration.EmailAddress);

        HubRegistrations regs = HubUtils.LoadRegistrations(this.getApplicationContext());
        UpdateImage(regs.HubDisplayImageUrl);

        TextView txtLegal = (TextView) findViewById(R.id.txtLegal);
        txtLegal.setMovementMethod(LinkMovementMethod.getInstance());

        _tvwMessage = (TextView) findViewById(R.id.tvMessage);
        _tvwMessage.setText("");

        ActionBar actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle("Log In");
    }

    /**
     * Any menu item, not only Up, goes to the parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // any selected item navigates up
        NavUtils.navigateUpFromSameTask(this);

        return super.onOptionsItemSelected(item);
    }

    private void UpdateImage(String hubDisplayImageUrl)
    {
        HubUtils.LoadImageFromInternet(this,(ImageView) this.findViewById(R.id.imageHubDisplayLogo),hubDisplayImageUrl);
    }

    public void HandleSubmitLogin(View view)
    {
        final EditText txtEmailAddress = (EditText) findViewById(R.id.txtEmailAddress);
        // Declared final so the success callback can store the trimmed address it was submitted
        // with.
        final String _emailAddress = txtEmailAddress.getText().toString().trim();

        final EditText txtAccessCode = (EditText) findViewById(R.id.txtAccessCode);
        String accessCode = txtAccessCode.getText().toString().trim();

        HubRegistrations hubRegistrations = HubUtils.LoadRegistrations(this.getApplicationContext());

        _tvwMessage.setText("");
        // With no current registration, a submit only clears the message.
        if(_currentRegistration != null)
        {
            _tvwMessage.setText("");
            MisarenServiceAPIClient.Instance(this).Login(_emailAddress, accessCode,hubRegistrations.DeviceId,_currentRegistration.RegistrationId, new MisarenAPIClientCallback() {
                @Override
                public void onSuccess(ResponseBase result) {
                    HubLoginResponse loginResponse = (HubLoginResponse) result;
                    if(loginResponse.IsSuccessful)
                    {
                        _tvwMessage.setText("");
                        _currentRegistration.TimeZone = loginResponse.TimeZone;
                        _currentRegistration.IsLoggedIn = true;
                        _currentRegistration.EmailAddress = _emailAddress;
                        _currentRegistration.FirstName = loginResponse.FirstName;
                        _currentRegistration.SessionId = loginResponse.SessionId;
                        _currentRegistration.AppCode = loginResponse.AppCode;
                        // A raw expiration that cannot be parsed becomes null, which
                        // IsCurrentRegistrationLoggedIn treats as logged out.
                        _currentRegistration.SessionExpiration = HubUtils.GetUTCDateFromRawJsonDateString(loginResponse.SessionExpirationRaw);
                        _currentRegistration.HasCoDirectoryRole = loginResponse.HasCoDirectoryRole;
                        _currentRegistration.HasPtoRole = loginResponse.HasPtoRole;
                        _currentRegistration.HasTimeEntryRole = loginResponse.HasTimeEntryRole;
                        _currentRegistration.HasTimesheetRole = loginResponse.HasTimesheetRole;

                        // Without the time-entry role the reminder is switched off, so a reminder
                        // flag left from an earlier login does not stay set.
                        if(loginResponse.HasTimeEntryRole == false)
                            _currentRegistration.IsClockOutReminderEnabled = false; // turn off in case it was previously turned on

                        // set the logged in session values for this login
                        HubUtils.SaveCurrentHubRegistration(_currentRegistration,LoginActivity.this.getApplicationContext());

                        // get document read receipts
                        MisarenServiceAPIClient.Instance(LoginActivity.this).GetHubItemsRequiringReadReceipt(new MisarenAPIClientCallback() {
                            // This request runs only after the session values above have been
                            // saved.
                            @Override
                            public void onSuccess(ResponseBase result) {
                                GetHubItemsRequiringReadReceiptResponse receiptResponse = (GetHubItemsRequiringReadReceiptResponse) result;

                                if(receiptResponse.IsSuccessful)
                                {
                                    // Cleared first so that a successful reply with no documents
                                    // also removes a stale pending list.
                                    _currentRegistration.ReadReceiptPendingList = null;
                                    if(receiptResponse.HubDocs != null && receiptResponse.HubDocs.size() > 0)
                                    {
                                        _currentRegistration.ReadReceiptPendingList = new ArrayList<HubItem>();

                                        for(HubItem item: receiptResponse.HubDocs)
                                        {
                                            // Only items that are both active and visible to the
                                            // employee count as pending; if none pass, the list
                                            // stays empty rather than null.
                                            if(item.IsActive && item.IsVisibleToEe)
                                            {
                                                _currentRegistration.ReadReceiptPendingList.add(item);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    _currentRegistration.ReadReceiptPendingList = null;
                                }

                                // Saved before navigating, because the next screen reads the
                                // registration from storage, not from this object.
                                HubUtils.SaveCurrentHubRegistration(_currentRegistration,LoginActivity.this.getApplicationContext());

                                // if the user does not have time entry, then send them directly to the read receipts page if read receipts are pending
                                Boolean sendToHubMain = true;
                                // Only users without time entry who have pending receipts skip the
                                // normal entry point; time-entry users always go to the clock
                                // screen.
                                if(_currentRegistration.HasTimeEntryRole == false)
                                {
                                    if(_currentRegistration.ReadReceiptPendingList != null && _currentRegistration.ReadReceiptPendingList.size() > 0)
                                    {
                                        sendToHubMain = false;
                                        Intent resultIntent = new Intent(LoginActivity.this.getApplicationContext(), ReadReceiptsActivity.class);
                                        // NEW_TASK together with CLEAR_TASK starts a fresh task,
                                        // so Back cannot return to the login screen.
                                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        LoginActivity.this.startActivity(resultIntent);
                                    }
                                }

                                if(sendToHubMain)
                                {
                                    Intent resultIntent = HubUtils.GetValidEntryPointIntent(LoginActivity.this.getApplicationContext());
                                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    LoginActivity.this.startActivity(resultIntent);
                                }
                            }

                            // A failed receipt lookup still completes the login, with no pending
                            // list saved.
                            @Override
                            public void onFailure(String error) {
                                // don't show failure on login if could not successfully load up read receipts
                                _currentRegistration.ReadReceiptPendingList = null;
                                HubUtils.SaveCurrentHubRegistration(_currentRegistration,LoginActivity.this.getApplicationContext());

                                // still log them into hub
                                Intent resultIntent = HubUtils.GetValidEntryPointIntent(LoginActivity.this.getApplicationContext());
                                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                LoginActivity.this.startActivity(resultIntent);
                            }
                        });
                    }
                    else
                    {
                        // The server rejected the login; its messages are shown and nothing is
                        // saved.
                        _tvwMessage.setText(loginResponse.Messages());
                    }
                }

                @Override
                public void onFailure(String error) {
                    // A transport or service error shows its text and leaves the stored
                    // registration unchanged.
                    _tvwMessage.setText(error);
                }
            });
        }
    }
}
