/*
 * Shows the saved documents of one history tag and opens a chosen one as a PDF. onCreate reads the
 * HistoryTagId extra, maps it to a display label and requests the list, whose callback either
 * binds HistoryListAdapter or shows a message. Tapping an active row disables it, shows its
 * progress bar and calls _getHistoryFile, which downloads the bytes, writes them to a temporary
 * cache file and hands a FileProvider URI to a PDF viewer. The tag id and label are fields read by
 * the callbacks and by the adapter, so onCreate sets them before _getHistoryList runs.
 */
package com.misaren.hub;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.MisarenStreamingAPIClientCallback;
import com.misaren.hub.data.model.GetHistoryListResponse;
import com.misaren.hub.data.model.HistoryItem;
import com.misaren.hub.data.model.ResponseBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HistoryActivity extends NavigationDrawersActivity {

    private ListView _lvFolderHistory;

    private TextView _tvwMessage;

    /**
     * Tag id from the launching intent; 2 and 4 are the values that the label and icon switches
     * recognize.
     */
    private Integer _historyTagId;

    /**
     * Label used in the empty-list message and as the dialog title; it is set only when the tag id
     * is 2 or 4.
     */
    private String _historyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);

        getLayoutInflater().inflate(R.layout.activity_history, contentFrame);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The cast expects the HistoryTagId extra to have been put into the intent as an Integer.
        _historyTagId = (Integer) extras.get("HistoryTagId");

        // Tag 2 gives "Pay Stub" and tag 4 gives "W2"; any other value leaves _historyType null.
        switch(_historyTagId){
            case 2:
                _historyType = "Pay Stub";
                break;
            case 4:
                _historyType = "W2";
        }
    
        _tvwMessage = (TextView) findViewById(R.id.tvMessage);
        _tvwMessage.setText("");

        _lvFolderHistory = (ListView) findViewById(R.id.lvFolderHistory);
        // The list stays hidden until the server returns at least one item.
        _lvFolderHistory.setVisibility(View.INVISIBLE);

        // Runs last so that the message view and list are bound before the callback can touch
        // them.
        _getHistoryList();
    }

    /**
     * Requests the list for _historyTagId and shows one of three outcomes: a filled list, a "No
     * ... history" message when the list is null or empty, or the server's messages or error text
     * with the list hidden.
     */
    private void _getHistoryList() {

        _tvwMessage.setText("");

        MisarenServiceAPIClient.Instance(this).GetHistoryListByTag(_historyTagId, new MisarenAPIClientCallback() {
            @Override
            public void onSuccess(ResponseBase result) {
                // The cast relies on the client handing back a GetHistoryListResponse for this
                // call.
                GetHistoryListResponse historyListResponse = (GetHistoryListResponse)result;

                _tvwMessage.setText("");

                if (historyListResponse.IsSuccessful) {
                    // A null list and an empty list are handled the same way, e.g. tag 4 with zero
                    // items shows "No W2 history is available."
                    if (historyListResponse.HistoryList != null && historyListResponse.HistoryList.size() > 0) {
                        ArrayList<HistoryItem> _historyItems = historyListResponse.HistoryList;

                        final HistoryListAdapter historyListAdapter = new HistoryListAdapter(HistoryActivity.this, _historyItems);
                        _lvFolderHistory.setAdapter(historyListAdapter);
                        _lvFolderHistory.setVisibility(View.VISIBLE);
                    } else {
                        _lvFolderHistory.setVisibility(View.INVISIBLE);
                        _tvwMessage.setText("No " + _historyType + " history is available.");
                    }
                } else {
                    _lvFolderHistory.setVisibility(View.INVISIBLE);
                    // An unsuccessful response shows the server-supplied messages instead of the
                    // empty-list text.
                    _tvwMessage.setText(historyListResponse.Messages());
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                _lvFolderHistory.setVisibility(View.INVISIBLE);
                _tvwMessage.setText(errorMessage);
            }
        });
    }

    /**
     * Downloads one file while the client updates the given progress bar, then re-enables rowView
     * in both outcomes so the row can be tapped again. On success the bytes go to a
     * cache-directory temp file named after fileName and are opened with ACTION_VIEW as
     * application/pdf; a write failure or a missing viewer each ends in an alert dialog.
     */
    private void _getHistoryFile(String historyItemId, final String fileName, ProgressBar progressBar, final View rowView) {
        MisarenServiceAPIClient.Instance(HistoryActivity.this).GetHistoryFile(historyItemId, progressBar, new MisarenStreamingAPIClientCallback() {
            @Override
            public void onSuccess(byte[] result) {
                // Re-enabled first because the row was disabled when the download started.
                rowView.setEnabled(true);

                File outputFile = null;
                File cacheDir = HistoryActivity.this.getCacheDir();

                try {
                    // "stub_03.pdf" gives prefix "stub_03" and suffix ".pdf", and createTempFile adds
                    // a random part between them.
                    outputFile = HubUtils.CreateTempFileForName(fileName, cacheDir);
                    try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                        outputStream.write(result);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Reset so the branch below reports the failure even if the file was already
                    // created before the write threw.
                    outputFile = null;
                }

                // outputFile is null when the file could not be created or written.
                if (outputFile != null) {
                    StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(vmBuilder.build());

                    Intent pdfIntent = new Intent();
                    pdfIntent.setAction(Intent.ACTION_VIEW);
                    // Grants the receiving app read access to the content URI; without it the
                    // viewer cannot open the cached file.
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority string must match a FileProvider whose paths include the cache
                    // directory, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(HistoryActivity.this, "com.misaren.hub.fileprovider", outputFile);
                    pdfIntent.setDataAndType(uri, "application/pdf");
                    try {
                        HistoryActivity.this.startActivity(pdfIntent);
                    } catch(ActivityNotFoundException e){
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(HistoryActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                        builder.setTitle("PDF Reader Not Found")
                                .setMessage("Please install a PDF Reader and try again.")
                                .setPositiveButton("OK", null);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(HistoryActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                    // Titled with the history label, e.g. "Pay Stub".
                    builder.setTitle(_historyType)
                            .setMessage("An unexpected error has occured. Could not create file.")
                            .setPositiveButton("OK", null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // The row becomes clickable again so the user can retry.
                rowView.setEnabled(true);

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(HistoryActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                builder.setTitle(_historyType)
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }


    /**
     * Binds HistoryItem rows to history_list_item views; as an inner class it reaches the
     * activity's inflater, tag id and _getHistoryFile.
     */
    public class HistoryListAdapter extends ArrayAdapter<HistoryItem> {

        public HistoryListAdapter(Activity context,     ArrayList<HistoryItem> historyItems) {
            super(context, R.layout.history_list_item, historyItems);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // A new row is inflated on every call and convertView is ignored, so click listeners
            // and progress state never carry over between items.
            final View _rowView = getLayoutInflater().inflate(R.layout.history_list_item, viewGroup, false);
            final HistoryItem _historyItem = getItem(position);

            TextView _tvwHistoryTitle = (TextView) _rowView.findViewById(R.id.tvHistoryTitle);
            _tvwHistoryTitle.setText(_historyItem.EventDate);

            TextView _tvwHistoryDetails = (TextView) _rowView.findViewById(R.id.tvHistoryDetails);
            // Combines name and size, e.g. "stub_03.pdf (120 KB)".
            _tvwHistoryDetails.setText(_historyItem.FileName + " (" + _historyItem.FileSizeInKB +" KB)");

            final ProgressBar _pbHistoryProgress = (ProgressBar) _rowView.findViewById(R.id.pbHistoryProgress);
            _pbHistoryProgress.setProgress(0);
            // Tints the progress drawable red; the bar stays hidden until a download starts.
            _pbHistoryProgress.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            _pbHistoryProgress.setVisibility(View.INVISIBLE);

            final TextView historyExpired = (TextView) _rowView.findViewById(R.id.tvHistoryExpired);
            // Only active items get a click listener; inactive rows show the expired label and do
            // nothing when tapped.
            if (_historyItem.IsActive) {
                historyExpired.setVisibility(View.INVISIBLE);

                // button to download file
                _rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // disable the onClick event and show the progressbar so the user can see activity
                        _rowView.setEnabled(false);
                        _pbHistoryProgress.setVisibility(View.VISIBLE);

                        // The progress bar and row are passed along so the download callback
                        // updates and re-enables this exact row.
                        _getHistoryFile(_historyItem.HistoryItemId, _historyItem.FileName, _pbHistoryProgress, _rowView);
                    }
                });
            } else {
                historyExpired.setVisibility(View.VISIBLE);
            }

            ImageView iconImageView = (ImageView) _rowView.findViewById(R.id.imgHistoryType);

            // Same tag mapping as onCreate: 2 gets the pay stub icon and 4 the W2 icon; other tags
            // leave the image unset here.
            switch (_historyTagId) {
                case 2:
                    iconImageView.setImageResource(R.drawable.paystub_icon);
                    break;
                case 4:
                    iconImageView.setImageResource(R.drawable.w2_icon);
                    break;
            }

            return _rowView;
        }
    }
}
