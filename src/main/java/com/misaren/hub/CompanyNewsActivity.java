/*
 * Shows two lists of company items, messages and documents or links, inside the navigation-drawer
 * frame, and lets the user open links or download and view files. onCreate inflates the layout and
 * calls _getCompanyNews, whose callback keeps only items that are both active and visible to users
 * and binds each filtered list to its own adapter. Both adapters check whether the description
 * preview was ellipsized and, if it was, make the row toggle between the preview and the full
 * text. Document rows start _getBucketItemFile, which disables the row and shows its progress bar
 * during the download, then writes the bytes to a cache file and hands a content URI to a viewer
 * app.
 */
package com.misaren.hub;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.MisarenStreamingAPIClientCallback;
import com.misaren.hub.data.model.GetCompanyCommunicationsResponse;
import com.misaren.hub.data.model.HubItem;
import com.misaren.hub.data.model.ResponseBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CompanyNewsActivity extends NavigationDrawersActivity {

    /**
     * Filtered copies of the response lists; the adapters show these, not the raw response lists.
     */
    private ArrayList<HubItem> _companyMessages;
    private ArrayList<HubItem> _companyDocsAndLinks;

    private TextView _tvwMessage;

    private ListView _lvCompanyMessages;
    private ListView _lvCompanyDocsAndLinks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wire up to the navigation drawer
        FrameLayout flContent = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_company_news, flContent);

        _tvwMessage = (TextView)findViewById(R.id.tvMessage);
        _tvwMessage.setText("");

        _lvCompanyMessages = (ListView)findViewById(R.id.lvCompanyMessages);

        _lvCompanyDocsAndLinks = (ListView)findViewById(R.id.lvCompanyDocsAndLinks);

        // The only fetch, and it runs once per onCreate.
        _getCompanyNews();
    }

    private void _getCompanyNews() {
        _tvwMessage.setText("");
        MisarenServiceAPIClient.Instance(this).GetCompanyCommunications(new MisarenAPIClientCallback() {
            @Override
            public void onSuccess(ResponseBase response) {
                GetCompanyCommunicationsResponse _getCompanyNewsResponse = (GetCompanyCommunicationsResponse)response;
                _tvwMessage.setText("");
                // Each list is checked and bound on its own, so one can be shown while the other
                // is null or empty.
                if (_getCompanyNewsResponse.IsSuccessful) {
                    // Company Messages
                    if (_getCompanyNewsResponse.CompanyMessages != null && _getCompanyNewsResponse.CompanyMessages.size() > 0) {
                        // Filter by only active and visible to users
                        _companyMessages = new ArrayList<HubItem>();
                        // Both flags must be true; an item that is active but not visible to users
                        // is dropped.
                        for (HubItem _coMessage : _getCompanyNewsResponse.CompanyMessages) {
                            if (_coMessage.IsActive && _coMessage.IsVisibleToEe) {
                                _companyMessages.add(_coMessage);
                            }
                        }
                        // The adapter wraps the filtered list, so getItem(position) returns only
                        // kept items.
                        CompanyMessagesListAdapter _coMessagesAdapter = new CompanyMessagesListAdapter(CompanyNewsActivity.this, _companyMessages);
                        _lvCompanyMessages.setAdapter(_coMessagesAdapter);
                        // The list is shown even when filtering removed every item, which leaves
                        // an empty list view.
                        _lvCompanyMessages.setVisibility(View.VISIBLE);
                    }

                    // Company Docs And Links
                    if (_getCompanyNewsResponse.CompanyDocsAndLinks != null && _getCompanyNewsResponse.CompanyDocsAndLinks.size() > 0) {
                        // Filter by only active and visible to users
                        _companyDocsAndLinks = new ArrayList<HubItem>();
                        for (HubItem _docOrLinkItem : _getCompanyNewsResponse.CompanyDocsAndLinks) {
                            if (_docOrLinkItem.IsActive && _docOrLinkItem.IsVisibleToEe) {
                                _companyDocsAndLinks.add(_docOrLinkItem);
                            }
                        }
                        CompanyDocLinkListAdapter _coDocLinksAdapter = new CompanyDocLinkListAdapter(CompanyNewsActivity.this, _companyDocsAndLinks);
                        _lvCompanyDocsAndLinks.setAdapter(_coDocLinksAdapter);
                        _lvCompanyDocsAndLinks.setVisibility(View.VISIBLE);
                    }

                }
            }
            @Override
            public void onFailure(String message) {
                // On a request failure both lists are hidden and only the message text is shown.
                _lvCompanyMessages.setVisibility(View.INVISIBLE);
                _lvCompanyDocsAndLinks.setVisibility(View.INVISIBLE);
                _tvwMessage.setText(message);
            }
        });
    }

    /**
     * progressBar and rowView belong to the tapped row; both callbacks re-enable that row and hide
     * its bar, which lets another download start.
     */
    private void _getBucketItemFile(String bucketItemId, final String fileName, final String contentType, final ProgressBar progressBar, final View rowView) {
        MisarenServiceAPIClient.Instance(this).GetBucketItemFile(bucketItemId, progressBar, new MisarenStreamingAPIClientCallback() {
            @Override
            public void onSuccess(byte[] response) {
                // Finish
                rowView.setEnabled(true);
                // Done before any file work, so the row is usable again even if writing the file
                // fails.
                progressBar.setVisibility(View.GONE);

                File _newFile = null;

                // The app's cache directory needs no storage permission, and the system may clear
                // it.
                File _cacheDir = getCacheDir();
                try {
                    // The temp file keeps the name's extension, with a generated middle part.
                    _newFile = HubUtils.CreateTempFileForName(fileName, _cacheDir);
                    // try-with-resources closes the stream even when write throws; the outer catch
                    // then turns that failure into a null file.
                    try (FileOutputStream fos = new FileOutputStream(_newFile)) {
                        fos.write(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Null marks the failure for the check below, even when the file was created
                    // but not fully written.
                    _newFile = null;
                }

                // _newFile is null when the file could not be created or written, and that path
                // ends in the "Could not create file" dialog.
                if (_newFile != null) {
                    StrictMode.VmPolicy.Builder policyBuilder = new StrictMode.VmPolicy.Builder();
                    // Installs a VM policy built from an empty builder, which enables no checks.
                    StrictMode.setVmPolicy(policyBuilder.build());

                    Intent i = new Intent();
                    i.setAction(android.content.Intent.ACTION_VIEW);
                    // Lets the receiving viewer read the content URI without any access to this
                    // app's cache directory.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority must match a FileProvider declared by the app, and the file
                    // must lie under a path that provider shares, or this call throws.
                    Uri uri = FileProvider.getUriForFile(CompanyNewsActivity.this, "com.misaren.hub.fileprovider", _newFile);
                    i.setDataAndType(uri, contentType);
                    // resolveActivity returns null when no installed app handles this content
                    // type, so a dialog is shown instead of starting the intent.
                    if (i.resolveActivity(getPackageManager()) != null){
                        CompanyNewsActivity.this.startActivity(i);
                    } else {
                        // The themed wrapper gives the dialog the AppCompat light alert style.
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CompanyNewsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                        builder.setTitle("Viewer for this type not found")
                                .setMessage("Please install a compatible viewer and try again.")
                                .setPositiveButton("OK", null);
                        AlertDialog _dialog = builder.create();
                        _dialog.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CompanyNewsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                    builder.setTitle("File Download")
                            .setMessage("An unexpected error has occured. Could not create file.")
                            .setPositiveButton("OK", null);
                    AlertDialog _dialog = builder.create();
                    _dialog.show();
                }
            }
            @Override
            public void onFailure(String message) {
                // Finish
                rowView.setEnabled(true);
                progressBar.setVisibility(View.GONE);

                // Shows the message from the client's failure callback as given.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CompanyNewsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                builder.setTitle("File Download")
                        .setMessage(message)
                        .setPositiveButton("OK", null);
                AlertDialog _dialog = builder.create();
                _dialog.show();
            }
        });
    }

    public class CompanyDocLinkListAdapter extends ArrayAdapter<HubItem> {

        public CompanyDocLinkListAdapter(Activity context, ArrayList<HubItem> docsAndLinksItems) {
            super(context, R.layout.co_doclink_list_item, docsAndLinksItems);
        }

        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            // Each call inflates a new row, so every listener below is attached to that new row
            // only.
            rowView = getLayoutInflater().inflate(R.layout.co_doclink_list_item, parent, false);

            // Use a representative item so we can set row properties to it
            final View _rowView = rowView;

            final HubItem _hubItem = getItem(position);

            final Button _btnCoDocLinkHeadline = (Button)rowView.findViewById(R.id.btnCoDocLinkHeadline);
            _btnCoDocLinkHeadline.setText(_hubItem.Name);

            final TextView _tvCoDocLinkPreview = (TextView)rowView.findViewById(R.id.tvCoDocLinkPreview);
            _tvCoDocLinkPreview.setText(_hubItem.Description);

            final TextView _tvCoDocLinkFull = (TextView)rowView.findViewById(R.id.tvCoDocLinkFull);
            _tvCoDocLinkFull.setText(_hubItem.Description);

            final ImageView _imgExpand = (ImageView)rowView.findViewById(R.id.imgExpand);

            // The text layout exists only after a layout pass, so the ellipsis check waits for the
            // first global layout and then removes its listener so it runs once per row.
            _tvCoDocLinkPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    _tvCoDocLinkPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // A count above zero means the first line of the preview was cut with an
                    // ellipsis, so there is more text to show.
                    int ellipsisCount =_tvCoDocLinkPreview.getLayout().getEllipsisCount(0);
                    if (ellipsisCount > 0) {
                        // Show the expand bullet
                        _imgExpand.setVisibility(View.VISIBLE);
                        // Only rows with a cut preview get the toggle: a tap hides the preview
                        // block and shows the full description, and the next tap reverses that.
                        _rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                LinearLayout _layoutTextPreview = (LinearLayout)_rowView.findViewById(R.id.layoutTextPreview);
                                if (_layoutTextPreview.getVisibility() == View.VISIBLE) {
                                    _layoutTextPreview.setVisibility(View.GONE);
                                    _tvCoDocLinkFull.setVisibility(View.VISIBLE);
                                } else {
                                    _layoutTextPreview.setVisibility(View.VISIBLE);
                                    _tvCoDocLinkFull.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // Hide the expand bullet
                        _imgExpand.setVisibility(View.INVISIBLE);
                    }
                }
            });

            ImageView _imgHubItemType = (ImageView)rowView.findViewById(R.id.imgHubItemType);
            // TypeId 2 marks a hyperlink whose Reference is opened as a URI; every other TypeId is
            // treated as a downloadable file.
            if (_hubItem.TypeId == 2) {
                // Hyperlink
                _imgHubItemType.setImageResource(R.drawable.co_link_icon);
                _btnCoDocLinkHeadline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent _browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_hubItem.Reference));
                        try {
                            startActivity(_browserIntent);
                        } catch (ActivityNotFoundException e) {
                            // startActivity throws ActivityNotFoundException when no app can
                            // handle the URI, so the user sees this dialog instead.
                            new AlertDialog.Builder(new ContextThemeWrapper(CompanyNewsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert))
                                    .setTitle("Viewer for this type not found")
                                    .setMessage("Please install a compatible viewer and try again.")
                                    .setPositiveButton("OK", null).show();
                        }
                    }
                });
            } else {
                // File
                _imgHubItemType.setImageResource(R.drawable.file_icon);

                _btnCoDocLinkHeadline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each row inflates its own progress bar, so this lookup finds the bar for
                        // this row only.
                        final ProgressBar _pbDownloadProgress = (ProgressBar)_rowView.findViewById(R.id.pbDownloadProgress);
                        // A download already running for this row is not started again.
                        if (_pbDownloadProgress.getVisibility() == View.VISIBLE) return;
                        // The visible progress bar is the in-flight flag, and either callback in
                        // _getBucketItemFile hides it again.
                        _rowView.setEnabled(false);
                        _pbDownloadProgress.setVisibility(View.VISIBLE);
                        // The bucket item id selects the bytes to fetch, FileName gives the temp
                        // file its extension, and ContentType chooses the viewer.
                        _getBucketItemFile(_hubItem.BucketItemId, _hubItem.FileName, _hubItem.ContentType, _pbDownloadProgress, _rowView);
                    }
                });
            }
            return rowView;
        }
    }

    public class CompanyMessagesListAdapter extends ArrayAdapter<HubItem> {

        public CompanyMessagesListAdapter(Activity context, ArrayList<HubItem> coMessageItems) {
            super(context, R.layout.co_message_list_item, coMessageItems);
        }

        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            // Uses the same per-call inflation as the document adapter; message rows have no
            // action other than the expand toggle.
            rowView = getLayoutInflater().inflate(R.layout.co_message_list_item, parent, false);

            // Use a representative item so we can set row properties to it
            final View _rowView = rowView;
            final HubItem _announcement = getItem(position);

            TextView _tvCoMessageHeadline = (TextView)rowView.findViewById(R.id.tvCoMessageHeadline);
            _tvCoMessageHeadline.setText(_announcement.Name);

            final TextView _tvCoMessagePreview = (TextView)rowView.findViewById(R.id.tvCoMessagePreview);
            _tvCoMessagePreview.setText(_announcement.Description);

            final TextView _tvCoMessageFull = (TextView)rowView.findViewById(R.id.tvCoMessageFull);
            _tvCoMessageFull.setText(_announcement.Description);

            final ImageView _imgExpand = (ImageView)rowView.findViewById(R.id.imgExpand);

            // The same one-time ellipsis check as the document rows, applied to the message
            // preview.
            _tvCoMessagePreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    _tvCoMessagePreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int ellipsisCount =_tvCoMessagePreview.getLayout().getEllipsisCount(0);
                    if (ellipsisCount > 0) {
                        // Show the expand bullet
                        _imgExpand.setVisibility(View.VISIBLE);
                        _rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The preview block is looked up on each tap, and its current
                                // visibility alone decides which way the toggle goes.
                                LinearLayout _layoutTextPreview = (LinearLayout)_rowView.findViewById(R.id.layoutTextPreview);
                                if (_layoutTextPreview.getVisibility() == View.VISIBLE) {
                                    _layoutTextPreview.setVisibility(View.GONE);
                                    _tvCoMessageFull.setVisibility(View.VISIBLE);
                                } else {
                                    _layoutTextPreview.setVisibility(View.VISIBLE);
                                    _tvCoMessageFull.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // Hide the expand bullet
                        _imgExpand.setVisibility(View.INVISIBLE);
                    }
                }
            });

            return rowView;
        }
    }
}
