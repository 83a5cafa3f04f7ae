/*
 * Shows the user's upcoming approved PTO entries. On creation it hides the list and asks the
 * shared service client for the upcoming list. The callback then either binds the entries to an
 * inner ArrayAdapter and shows the list, or keeps the list hidden and puts a message in the text
 * view. Each row is one line built from the entry's day, whole hours and PTO name.
 */
package com.misaren.hub;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.EePtoUpcoming;
import com.misaren.hub.data.model.PtoUpcomingListResponse;
import com.misaren.hub.data.model.ResponseBase;

import java.util.ArrayList;

public class PTOApprovedActivity extends AppCompatActivity {
    private TextView _tvwMessage;
    private ListView _lvPtoApprovedRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pto_approved);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle("Your Upcoming PTOs");

        _tvwMessage = (TextView) findViewById(R.id.tvMessage);
        _tvwMessage.setText("");

        _lvPtoApprovedRequests = (ListView) findViewById(R.id.lvPtoApprovedRequests);
        // The list stays hidden until a successful response with at least one entry arrives, so an
        // empty list is not shown while the request runs.
        _lvPtoApprovedRequests.setVisibility(View.INVISIBLE);

        _getApprovedPtoRequests();
    }

    private void _getApprovedPtoRequests() {
        // Clearing again here covers a repeat call, so a message left by an earlier load does not
        // stay on screen while the new request is pending.
        _tvwMessage.setText("");

        MisarenServiceAPIClient misarenServiceAPIClient = MisarenServiceAPIClient.Instance(this);

        misarenServiceAPIClient.GetPTOUpcomingList( new MisarenAPIClientCallback () {
                                                              @Override
                                                              public void onSuccess(ResponseBase response) {
                                                                  PtoUpcomingListResponse ptoListResponse = (PtoUpcomingListResponse) response;

                                                                  _tvwMessage.setText("");

                                                                  // There are three outcomes here. A successful
                                                                  // response with entries shows the list; a successful
                                                                  // response with a null or empty list shows the fixed
                                                                  // message; an unsuccessful response shows the text
                                                                  // from its Messages method. A failed call goes to
                                                                  // onFailure instead.
                                                                  if (ptoListResponse.IsSuccessful) {
                                                                      if (ptoListResponse.PtoUpcomingList != null && ptoListResponse.PtoUpcomingList.size() > 0) {
                                                                          PTOApprovedRequestsListAdapter adapter = new PTOApprovedRequestsListAdapter(
                                                                                  PTOApprovedActivity.this,
                                                                                  ptoListResponse.PtoUpcomingList
                                                                          );

                                                                          _lvPtoApprovedRequests.setAdapter(adapter);
                                                                          _lvPtoApprovedRequests.setVisibility(View.VISIBLE);
                                                                      }
                                                                      else {
                                                                          _lvPtoApprovedRequests.setVisibility(View.INVISIBLE);
                                                                          _tvwMessage.setText("No upcoming PTOs are available.");
                                                                      }
                                                                  }
                                                                  else {
                                                                      _lvPtoApprovedRequests.setVisibility(View.INVISIBLE);
                                                                      _tvwMessage.setText(ptoListResponse.Messages());
                                                                  }
                                                              }

            @Override
            public void onFailure(String errorMessage) {
                // INVISIBLE keeps the list's place in the layout while the error text is shown.
                _lvPtoApprovedRequests.setVisibility(View.INVISIBLE);
                _tvwMessage.setText(errorMessage);
            }
        });
    }

    public class PTOApprovedRequestsListAdapter extends ArrayAdapter<EePtoUpcoming> {
        public PTOApprovedRequestsListAdapter(Activity context, ArrayList<EePtoUpcoming> ptoApprovedRequestsList) {
            super(context, R.layout.pto_approved_list_item, ptoApprovedRequestsList);
        }

        /**
         * Inflates a fresh row for every position, ignores the recycled view, and fills the row's
         * single text view.
         */
        public View getView(final int i, View view, ViewGroup parent) {
            View rowView = getLayoutInflater().inflate(R.layout.pto_approved_list_item, parent, false);

            EePtoUpcoming ptoItem = getItem(i);

            // The int cast drops the fractional part instead of rounding. For example, HoursPerDay
            // 7.5 with PtoName "Vacation" reads "<day> - 7 hours of Vacation", so partial hours
            // never appear.
            String ptoInfo = ptoItem.PtoDay + " - " + Integer.toString((int) ptoItem.HoursPerDay) + " hours of " + ptoItem.PtoName;

            TextView tvwPtoName = rowView.findViewById(R.id.tvPtoApprovedInfo);
            tvwPtoName.setText(ptoInfo);

            return rowView;
        }
    }
}
