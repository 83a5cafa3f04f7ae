package com.misaren.hub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.misaren.hub.data.model.HubRegistrations;

/**
 * Launcher. Opens registration when nothing is stored, the hub selector when the current
 * registration is not logged in, and otherwise the entry point for the logged-in user.
 */
public class SplashScreenActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent;
        HubRegistrations registrations = HubUtils.LoadRegistrations(getApplicationContext());

        if (registrations == null || registrations.NumRegistrations() == 0)
            intent = new Intent(getApplicationContext(), HubLaunchActivity.class);
        else if (!HubUtils.IsCurrentRegistrationLoggedIn(getApplicationContext()))
            intent = new Intent(getApplicationContext(), HubSelectorActivity.class);
        else
            intent = HubUtils.GetValidEntryPointIntent(getApplicationContext());

        startActivity(intent);
        finish();
    }
}
