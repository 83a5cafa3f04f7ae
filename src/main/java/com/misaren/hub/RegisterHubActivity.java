/*
 * Collects a company id and email address, registers the device with the service, stores the new
 * registration and moves on to the hub selector. The registrations loaded in onCreate supply the
 * device id, install GUID and logo used later, so onCreate must run before any submit. The
 * AddNewReg intent extra switches the title and hides Up navigation when a further registration is
 * added. Service and error messages appear in tvMessage.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.HubRegistrations;
import com.misaren.hub.data.model.RegisterHubResponse;
import com.misaren.hub.data.model.ResponseBase;

public class RegisterHubActivity extends AppCompatActivity
{
    /**
     * Loaded in onCreate. RegisterHubToService and its success callback read DeviceId and
     * InstallGuid from it.
     */
    private HubRegistrations m_myRegistrations = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);

        boolean isForNewReg = getIntent().getBooleanExtra("AddNewReg", false);

        ActionBar actionBar = getSupportActionBar();
        // Up is offered only in the normal flow. With AddNewReg set it is hidden.
        actionBar.setDisplayHomeAsUpEnabled(!isForNewReg);

        if (isForNewReg)
            actionBar.setTitle("Add Registration");
        else
            actionBar.setTitle("Registration (2 of 2)");

        m_myRegistrations = HubUtils.LoadRegistrations(getApplicationContext());
        UpdateImage(m_myRegistrations.HubDisplayImageUrl);

        TextView txtLegal = (TextView) findViewById(R.id.txtLegal);
        // Lets the user follow links in the legal text by tapping them.
        txtLegal.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        tvMessage.setText("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item, the Up arrow included, navigates to the parent activity.
        NavUtils.navigateUpFromSameTask(this);
        return super.onOptionsItemSelected(item);
    }

    private void UpdateImage(String imageUrl)
    {
        HubUtils.LoadImageFromInternet(this, (ImageView) findViewById(R.id.imageHubDisplayLogo), imageUrl);
    }

    public void HandleSubmitCode(View view)
    {
        // Both inputs are trimmed before they are sent.
        String txtCompanyId = ((TextView) findViewById(R.id.txtCompanyId)).getText().toString().trim();
        String txtEmailAddress = ((TextView) findViewById(R.id.txtEmailAddress)).getText().toString().trim();

        RegisterHubToService(txtCompanyId, txtEmailAddress);
    }
    public void RegisterHubToService(String companyId, String emailAddress)
    {
        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        // Clears any earlier message before the new request.
        tvMessage.setText("");

        MisarenServiceAPIClient.Instance(RegisterHubActivity.this).RegisterHub(m_myRegistrations.DeviceId, companyId, emailAddress, new MisarenAPIClientCallback() {
            @Override
            public void onSuccess(ResponseBase result) {
                RegisterHubResponse registerHubResponse = (RegisterHubResponse) result;
                TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
                if (registerHubResponse.IsSuccessful) {
                    tvMessage.setText("");
                    // The registration is stored first, and only then is the next screen launched.
                    HubUtils.AddRegistration(registerHubResponse, m_myRegistrations.InstallGuid, m_myRegistrations.DeviceId, getApplicationContext());
                    LaunchNextActivity();
                } else {
                    tvMessage.setText(registerHubResponse.Messages());
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
                tvMessage.setText(errorMessage);
            }
        });
    }

    private void LaunchNextActivity ()
    {
        Intent i = new Intent(getApplicationContext(), HubSelectorActivity.class);
        startActivity(i);
        // finish() removes this form from the back stack, so Back from the hub selector does not
        // return here.
        finish();
    }
}
