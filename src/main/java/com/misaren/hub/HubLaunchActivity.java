/*
 * First registration step: the user enters an admin code, which is sent with device details to the
 * service for validation. onCreate creates an install GUID and then loads saved registrations,
 * falling back to a new HubRegistrations carrying that GUID. On successful validation the returned
 * image URL and device id are copied onto the registrations, saved, and RegisterHubActivity
 * starts; otherwise the service messages or error text appear in the message view.
 */
package com.misaren.hub;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.HubRegistrations;
import com.misaren.hub.data.model.HubValidationResponse;
import com.misaren.hub.data.model.ResponseBase;

import java.util.UUID;

public class HubLaunchActivity extends AppCompatActivity
{
   /**
    * Loaded in onCreate and updated after validation; SubmitCodeToService reads it, so it must be
    * loaded before any submit.
    */
   private HubRegistrations _registrations = null; 
   private String _installGuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
       super.onCreate(savedInstanceState);

       setContentView(R.layout.layout_launch);
       getSupportActionBar().setTitle("Registration (1 of 2)");

       //Generate random GUID for this install:
       _installGuid  = UUID.randomUUID().toString();

       // Runs after the GUID is generated because a new registrations object takes _installGuid;
       // when saved registrations exist, their own InstallGuid is kept.
       LoadMyRegistrations();

       TextView txtUrl = (TextView) findViewById(R.id.txtLegal);
       txtUrl.setMovementMethod(LinkMovementMethod.getInstance());
       
       TextView txtMessages = (TextView) findViewById(R.id.tvMessage);
       txtMessages.setText("");
    }
    
    
    private void LoadMyRegistrations() 
    {
       HubRegistrations myRegs = HubUtils.LoadRegistrations(getApplicationContext());
       
       if(myRegs == null)
       {
          myRegs = new HubRegistrations();
          myRegs.InstallGuid = _installGuid;
       }
             
       _registrations = myRegs;
    }

    /**
     * Trims surrounding whitespace from the entered code, so " AB12 " is sent as "AB12".
     */
    public void HandleSubmitCode(View v)
    {
       TextView adminCode = (TextView) findViewById(R.id.txtAdminCode);
       String enteredCode = adminCode.getText().toString().trim();
 
       SubmitCodeToService(enteredCode);
    }
    
    public void SubmitCodeToService(String adminCode) 
    {
       TextView txtMessages = (TextView) findViewById(R.id.tvMessage);
       txtMessages.setText("");
       
       //Collect this device's details:
       String androidOSVersion = Build.VERSION.RELEASE;
       String brand = Build.BRAND;

       String manufacturer = Build.MANUFACTURER;
       String model = Build.MODEL;
       
       // Fields are joined by underscores after a leading "1", in the order brand, manufacturer,
       // model, OS release.
       String deviceInfo = "1_" + brand + "_" + manufacturer + "_" + model + "_" + androidOSVersion;
       String deviceType = "1";
       // The stored InstallGuid, which is this onCreate's new GUID only when nothing was saved before.
       String installGuid = _registrations.InstallGuid;
       
       MisarenServiceAPIClient.Instance(this).ValidateHubBureauCode(installGuid, adminCode, androidOSVersion, deviceInfo, deviceType, new MisarenAPIClientCallback() 
       {   
         @Override  
         public void onSuccess(ResponseBase response) 
         {
            HubValidationResponse valResponse = (HubValidationResponse)response;
            
            TextView txtMessages = (TextView) findViewById(R.id.tvMessage);
            
            if (valResponse.IsSuccessful )
            {
               //Handle sucessfull validation
               txtMessages.setText("");
               
               // Only these two fields change; the whole object, including its InstallGuid, is
               // then persisted before moving on.
               _registrations.HubDisplayImageUrl = valResponse.HubDisplayImageUrl;
               _registrations.DeviceId = valResponse.DeviceId;
               
               HubUtils.SaveRegistratons(_registrations, getApplicationContext());

               //Go to next screen:
               Intent intent = new Intent(getApplicationContext(), RegisterHubActivity.class);
               // This activity is not finished, so Back returns to the code entry screen.
               startActivity(intent);        
               
            } 
            else 
            {
               //not valid, Show error messages:
               txtMessages.setText(valResponse.Messages());
            }
         }
              
         @Override
         public void onFailure(String errorMessage) 
         {
            TextView txtMessages = (TextView) findViewById(R.id.tvMessage);
            txtMessages.setText(errorMessage);
         }

       });      
    }
}
