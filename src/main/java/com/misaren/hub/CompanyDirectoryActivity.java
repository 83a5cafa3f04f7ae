/*
 * Shows the company directory as a list inside the navigation-drawer frame, and opens a details
 * screen for entries that have extended details. onCreate inflates the layout into the content
 * frame, hides the list and wires the row click, then asks the service client for the directory.
 * The callback stores the returned list in _currentDirectoryItems, and both the adapter and the
 * click handler use that same list, so a row position is also a list index. The list becomes
 * visible only after a successful, non-empty response; any other outcome hides it and shows a
 * message instead.
 */
package com.misaren.hub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.CompanyDirectoryItem;
import com.misaren.hub.data.model.GetCompanyDirectoryResponse;
import com.misaren.hub.data.model.ResponseBase;

import java.util.ArrayList;

public class CompanyDirectoryActivity extends NavigationDrawersActivity {

    /**
     * Set only by a successful, non-empty response, and the adapter is built over this same list.
     */
    private ArrayList<CompanyDirectoryItem> _currentDirectoryItems;
    private ListView _lvCompanyDirectory;
    private TextView _tvwMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wire up to the navigation drawer
        FrameLayout flContent = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_company_directory, flContent);

        _tvwMessage = (TextView)findViewById(R.id.tvMessage);
        _tvwMessage.setText("");

        _lvCompanyDirectory = (ListView)findViewById(R.id.lvCompanyDirectory);
        // Hidden until data arrives, so no row can be tapped before _currentDirectoryItems is set.
        _lvCompanyDirectory.setVisibility(View.INVISIBLE);

        _lvCompanyDirectory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes the same list the adapter was given, so this is the tapped
                // entry.
                CompanyDirectoryItem _selectedCoDirItem = _currentDirectoryItems.get(position);
                // Taps on items without extended details do nothing, and those rows show no "more
                // details" marker.
                if (_selectedCoDirItem.HasExtendedDetails()) {
                    // Pull up the details for this item
                    Intent companyDirectoryDetailsActivityIntent = new Intent(getApplicationContext(), CompanyDirectoryDetailsActivity.class);
                    // The key must match the one CompanyDirectoryDetailsActivity reads, and
                    // putExtra accepts the item only because it is Serializable or Parcelable.
                    companyDirectoryDetailsActivityIntent.putExtra("SelectedCoDirItem", _selectedCoDirItem);
                    startActivity(companyDirectoryDetailsActivityIntent);
                }
            }
        });

        // The fetch runs on every onCreate, so a recreated activity reloads the directory from the
        // service.
        _getCompanyDirectory();
    }

    private void _getCompanyDirectory() {
        // Clears any earlier message before the request starts.
        _tvwMessage.setText("");
        MisarenServiceAPIClient.Instance(this).GetCompanyDirectory(new MisarenAPIClientCallback() {
            @Override
            public void onSuccess(ResponseBase response) {
                // The cast assumes GetCompanyDirectory delivers a GetCompanyDirectoryResponse to
                // this callback.
                GetCompanyDirectoryResponse _coDirResponse = (GetCompanyDirectoryResponse)response;
                _tvwMessage.setText("");
                if (_coDirResponse.IsSuccessful) {
                    // A null directory and an empty one are handled the same way: the list stays
                    // hidden and a fixed message is shown.
                    if (_coDirResponse.Directory != null && _coDirResponse.Directory.size() > 0) {
                        _currentDirectoryItems = _coDirResponse.Directory;
                        CompanyDirectoryListAdapter _coDirAdapter = new CompanyDirectoryListAdapter(CompanyDirectoryActivity.this, _currentDirectoryItems);
                        _lvCompanyDirectory.setAdapter(_coDirAdapter);
                        _lvCompanyDirectory.setVisibility(View.VISIBLE);
                    } else {
                        _lvCompanyDirectory.setVisibility(View.INVISIBLE);
                        _tvwMessage.setText("The Company Directory is empty.");
                    }
                } else {
                    _lvCompanyDirectory.setVisibility(View.INVISIBLE);
                    // On a failed response the messages from the response are shown in place of
                    // the list.
                    _tvwMessage.setText(_coDirResponse.Messages());
                }
            }
            @Override
            public void onFailure(String message) {
                _lvCompanyDirectory.setVisibility(View.INVISIBLE);
                _tvwMessage.setText(message);
            }
        });
    }

    public class CompanyDirectoryListAdapter extends ArrayAdapter<CompanyDirectoryItem> {

        public CompanyDirectoryListAdapter(Activity context, ArrayList<CompanyDirectoryItem> coDirItems) {
            super(context, R.layout.company_directory_list_item, coDirItems);
        }

        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            // Each call inflates a fresh row, so the visibility settings below always start from
            // the layout defaults.
            rowView = getLayoutInflater().inflate(R.layout.company_directory_list_item, parent, false);

            // Use a representative item so we can set row properties to it
            CompanyDirectoryItem _coDirItem = getItem(position);

            TextView _tvCoDirContactName = (TextView)rowView.findViewById(R.id.tvCoDirContactName);
            StringBuilder _strContactName = new StringBuilder();
            // Each name part is appended only when present. Example: FirstName "Jo" with an empty
            // LastName gives "Jo ", which trim turns into "Jo"; if both parts are empty the name
            // is "".
            if (_coDirItem.FirstName != null && _coDirItem.FirstName.length() > 0) {
                _strContactName.append(_coDirItem.FirstName + " ");
            }
            if (_coDirItem.LastName != null && _coDirItem.LastName.length() > 0) {
                _strContactName.append(_coDirItem.LastName);
            }
            _tvCoDirContactName.setText(_strContactName.toString().trim());

            TextView _tvCoDirListMoreDetails = (TextView)rowView.findViewById(R.id.tvCoDirListMoreDetails);
            if (_coDirItem.HasExtendedDetails()) {
                _tvCoDirListMoreDetails.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same whether or not the
                // marker shows.
                _tvCoDirListMoreDetails.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }
    }
}
