/*
 * Lists saved hub registrations and lets the user pick one, remove one or start a new
 * registration. onCreate loads the registrations once and gives their HubRegistrationList to the
 * adapter; a row tap stores its position as the current registration and opens LoginActivity. Each
 * row's remove button asks for confirmation, then removes the item from the adapter and from
 * storage by the same position, and returns to HubLaunchActivity when none remain. The adapter
 * list and storage stay aligned only through these paired position-based updates.
 */
package com.misaren.hub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misaren.hub.data.model.HubRegistration;
import com.misaren.hub.data.model.HubRegistrations;

import java.util.ArrayList;

public class HubSelectorActivity extends AppCompatActivity 
{
   /**
    * Shared by onCreate and the row remove handlers, which change it directly.
    */
   HubRegistrationsViewAdapter _adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
      
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hub_registrations_main);
          
        getSupportActionBar().setTitle("My Registrations");
        
        // Used without a null check, so this screen expects saved registrations to exist.
        HubRegistrations hubRegistrations = HubUtils.LoadRegistrations(getApplicationContext());

        ListView lView = (ListView)findViewById(R.id.lvRegistrations);
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {            
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
              //Save selected HubRegistration as current working hubreg
              HubUtils.SetCurrentHubRegistration(position, getApplicationContext());
              Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
              startActivity(intent);              
            }
        });

        // The adapter wraps this list object itself, so adapter.remove also removes from
        // HubRegistrationList and from the adapter's items field.
        _adapter = new HubRegistrationsViewAdapter(this, R.layout.hub_selector_list, hubRegistrations.HubRegistrationList);        
        lView.setAdapter(_adapter);
        
        TextView txtUrl = (TextView) findViewById(R.id.txtLegal);
        txtUrl.setMovementMethod(LinkMovementMethod.getInstance());
        
        //Update Image:
        UpdateImage(hubRegistrations.HubDisplayImageUrl);
        
        //Make Register new button look like a link: (Creates underlined text)
        Button btn = (Button)findViewById(R.id.btnAddNewRegistrationLink);
        btn.setPaintFlags(btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
    
    private void UpdateImage(String imgUrl) 
    {
       ImageView iv = (ImageView)findViewById(R.id.imageHubDisplayLogo);
       // Loading is handed to HubUtils with this activity as the context.
       HubUtils.LoadImageFromInternet(this, iv, imgUrl);
    }

    public void HandleRegisterNewHub(View v)
    {
       //Start next activity:
       Intent intent = new Intent(getApplicationContext(), RegisterHubActivity.class);
       
       // Tells RegisterHubActivity that a further registration is being added.
       intent.putExtra("AddNewReg", true);
       startActivity(intent);        
       
       // Finished so it leaves the back stack; a later start reloads registrations in onCreate.
       finish();
    }
    
    public class HubRegistrationsViewAdapter extends ArrayAdapter<HubRegistration> 
    {

     /**
      * The same list object passed to super, read in getView by position.
      */
     private ArrayList<HubRegistration> items;

     public HubRegistrationsViewAdapter(Context context, int textViewResourceId, ArrayList<HubRegistration> registrations) 
     {
         super(context, textViewResourceId, registrations);
         this.items = registrations;
     }

     @Override
     public View getView(final int position, View convertView, ViewGroup parent) 
     {
         //Recycled views are discarded; every row is inflated fresh
         if(convertView != null) 
         {
           convertView = null;
         }
         if (convertView == null)
         {
           // Inflated with a null parent, so the root layout parameters from the row XML are not
           // applied.
           LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           convertView = vi.inflate(R.layout.hub_selector_list, null);
         }
         
         
         TextView companyCode = (TextView) convertView.findViewById(R.id.companyCode);
         TextView email = (TextView) convertView.findViewById(R.id.email);
         final HubRegistration item = items.get(position);
         
         // A null entry gets a row with no text set and no remove handler.
         if (item != null) 
         {
            // Any exception while filling the row is printed, and the partly filled row is still
            // returned.
            try
            {               
               ImageView iv = (ImageView) convertView.findViewById(R.id.companyImage);
               
               //company code:
               if(companyCode != null)
               {
                  companyCode.setText(item.CompanyId);
               }
               
               //email address:
               if(email != null)
               {
                  email.setText(item.EmailAddress);
               }
               
               iv.setImageResource(R.drawable.hub_icon_30);
 
               Button btn = (Button) convertView.findViewById(R.id.btnRemoveRegistration);
               btn.setOnClickListener(new View.OnClickListener() 
               {           
                 @Override
                 public void onClick(View v) 
                 {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(HubSelectorActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                    builder.setTitle("Remove Registration")
                     .setMessage("Are you sure you want to remove this Registration?")
                     .setPositiveButton("OK", new DialogInterface.OnClickListener() 
                     {    
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {          
                           //Remove from current adapter
                           _adapter.remove(_adapter.getItem(position));
                           
                           //Update underlying localstorage:
                           HubUtils.DeleteRegistration(position, HubSelectorActivity.this);
                           
                           //Update View
                           int count = _adapter.getCount();
                           
                           // With no registrations left the device must register again, so this
                           // list closes and HubLaunchActivity starts.
                           if(count == 0)
                           {
                              //Redirect to re-register the device:
                              Intent intent = new Intent(getApplicationContext(), HubLaunchActivity.class);
                              startActivity(intent);         
                              finish();
                           }                           
                        } 
                        
                     }).setNegativeButton("Cancel", null);
                     
                     AlertDialog dialog = builder.create();
                     dialog.show();
                    
                 }           
               });           
            }
            catch(Exception ex)
            {
               ex.printStackTrace();  
            }
        }
         
        return convertView;
      }
    }    
}
