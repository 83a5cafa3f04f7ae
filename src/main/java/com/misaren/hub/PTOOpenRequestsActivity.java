/*
 * Lists the user's outstanding PTO requests. onCreate sets up the action bar with an up arrow,
 * hides the list and requests the open requests. The callback either binds a
 * PTOOpenRequestsListAdapter and shows the list, or keeps the list invisible and explains why in
 * the message view. Each row shows the requested days joined by commas, the PTO type, the total
 * hours and the request date.
 */
package com.misaren.hub;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.PtoRequestSummary;
import com.misaren.hub.data.model.PtoRequestSummaryResponse;
import com.misaren.hub.data.model.ResponseBase;

import java.util.ArrayList;

public class PTOOpenRequestsActivity extends AppCompatActivity {

    private ListView _lvPtoOpenRequests;
    private TextView _tvwMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pto_open);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so this screen needs
        // a theme that provides one.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Open PTO Requests");

        // Get references to UI controls.
        _tvwMessage = (TextView)findViewById(R.id.tvMessage);
        _tvwMessage.setText("");
        _lvPtoOpenRequests = (ListView)findViewById(R.id.lvPtoOpenRequests);
        // INVISIBLE rather than GONE keeps the list's space in the layout while the data loads.
        _lvPtoOpenRequests.setVisibility(View.INVISIBLE);

        _getOpenPtoRequests();
    }

    private void _getOpenPtoRequests()
    {
        // Reset the message text.
        _tvwMessage.setText("");

        // Get the open PTO requests.
        MisarenServiceAPIClient svcClient = MisarenServiceAPIClient.Instance(this);

        // Every outcome sets the list's visibility explicitly. Results show the list; an empty
        // result, a service error and a transport failure all hide it and fill the message
        // instead.
        svcClient.GetOutstandingPTORequests(new MisarenAPIClientCallback() {

            public void onSuccess(ResponseBase response) {

                // The cast relies on this request passing a PtoRequestSummaryResponse to
                // onSuccess.
                PtoRequestSummaryResponse ptoRequestSummaryResponse = (PtoRequestSummaryResponse)response;
                _tvwMessage.setText("");

                if (ptoRequestSummaryResponse.IsSuccessful) {
                    if ((ptoRequestSummaryResponse.Ptos != null) && (ptoRequestSummaryResponse.Ptos.size() > 0))
                    {
                        PTOOpenRequestsListAdapter openPtoListAdapter = new PTOOpenRequestsListAdapter(
                                PTOOpenRequestsActivity.this, ptoRequestSummaryResponse.Ptos);
                        _lvPtoOpenRequests.setAdapter(openPtoListAdapter);
                        _lvPtoOpenRequests.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // A null Ptos list and an empty one take the same path: a fixed message in
                        // place of an empty list.
                        _lvPtoOpenRequests.setVisibility(View.INVISIBLE);
                        _tvwMessage.setText("No open PTO Requests.");
                    }
                } else {
                    _lvPtoOpenRequests.setVisibility(View.INVISIBLE);
                    _tvwMessage.setText(ptoRequestSummaryResponse.Messages());
                }

            }
            public void onFailure(String errorMessage) {
                _lvPtoOpenRequests.setVisibility(View.INVISIBLE);
                _tvwMessage.setText(errorMessage);
            }
        });

    }

    // Used to bind PTO request data to the list.
    public class PTOOpenRequestsListAdapter extends ArrayAdapter<PtoRequestSummary>
    {
        /**
         * Passes the response's list straight to ArrayAdapter, which uses it as its backing data.
         */
        public PTOOpenRequestsListAdapter(Activity context, ArrayList<PtoRequestSummary> ptoOpenRequests) {
            super(context, R.layout.pto_open_list_item, ptoOpenRequests);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // This is the enclosing activity's inflater, reached from the inner class.
            LayoutInflater inflater = getLayoutInflater();
            View rowView = inflater.inflate(R.layout.pto_open_list_item, parent, false);
            PtoRequestSummary ptoSummary = getItem(position);

            TextView tvPtoDaysRequested = (TextView) rowView.findViewById(R.id.tvPtoDaysRequested);
            StringBuilder messageText = new StringBuilder();
            // Puts ", " only between entries: days a, b and c give "a, b, c", one day gives just
            // that day, and no days give an empty string.
            for (int i = 0; i < ptoSummary.PtoDays.size(); i++)
            {
                messageText.append(ptoSummary.PtoDays.get(i));
                if ((i + 1) < ptoSummary.PtoDays.size())
                {
                    messageText.append(", ");
                }
            }
            tvPtoDaysRequested.setText(messageText.toString());

            TextView tvPtoType = (TextView)rowView.findViewById(R.id.tvPtoType);
            tvPtoType.setText(ptoSummary.PtoName);

            TextView tvPtoTotalHours = (TextView)rowView.findViewById(R.id.tvPtoTotalHours);
            // TotalHours is truncated to a whole number, so 12.5 shows as "12".
            tvPtoTotalHours.setText(Integer.toString((int)ptoSummary.TotalHours));

            TextView tvPtoRequestedOn = (TextView)rowView.findViewById(R.id.tvPtoRequestedOn);
            tvPtoRequestedOn.setText(ptoSummary.RequestDate);

            return rowView;
        }
    }
}
