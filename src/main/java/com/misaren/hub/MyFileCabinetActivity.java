/*
 * Shows the signed-in user's hub items in a list and opens each one. On creation the activity asks
 * the shared service client for the file cabinet, keeps only items that are both active and
 * visible to the user, and binds them through an inner ArrayAdapter. Each row either opens its
 * item's reference with a view intent or downloads the bytes, writes them to a temp file in the
 * app cache and hands a content URI to a viewer. The row view and its progress bar are passed into
 * the download callbacks, so the same row is restored whether the download succeeds or fails.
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
import android.text.Layout;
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
import com.misaren.hub.data.model.GetEeFileCabinetResponse;
import com.misaren.hub.data.model.HubItem;
import com.misaren.hub.data.model.ResponseBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Extends the drawer base activity, so super.onCreate must run first: that call sets the drawer
 * layout that provides content_frame, into which this screen is inflated.
 */
public class MyFileCabinetActivity extends NavigationDrawersActivity {
    private TextView _tvwMessage;
    private ListView _lvFileCabinet;
    /**
     * Holds the filtered items bound to the list. It is null until the first successful load and
     * is replaced with a new list on each later one.
     */
    private ArrayList<HubItem> _files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate this screen's layout into the navigation drawer's content frame
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_my_file_cabinet, contentFrame);

        _tvwMessage = (TextView) findViewById(R.id.tvMessage);
        _tvwMessage.setText("");

        _lvFileCabinet = (ListView) findViewById(R.id.lvFileCabinet);

        _getMyFileCabinet();
    }

    /**
     * Fetches the cabinet asynchronously, so the list stays as it was until a callback arrives. A
     * later call replaces the adapter rather than appending to it.
     */
    private void _getMyFileCabinet() {
        _tvwMessage.setText("");

        MisarenServiceAPIClient client = MisarenServiceAPIClient.Instance(this);

        client.GetEeFileCabinet(new MisarenAPIClientCallback() {
            @Override
            public void onSuccess(ResponseBase responseBase) {
                GetEeFileCabinetResponse getEeFilesListResponse = (GetEeFileCabinetResponse) responseBase;
                _tvwMessage.setText("");

                // When the call reports failure or returns no items, nothing here changes: the
                // message was already cleared above, and the list keeps its previous adapter and
                // visibility.
                if (getEeFilesListResponse.IsSuccessful && getEeFilesListResponse.EeHubDocs != null && getEeFilesListResponse.EeHubDocs.size() > 0) {
                    _files = new ArrayList<HubItem>();

                    for (HubItem _companyDocLink : getEeFilesListResponse.EeHubDocs) {
                        // Items must pass both flags, so an active item with IsVisibleToEe false
                        // is dropped. If every item is dropped, the adapter gets an empty list and
                        // the list is shown with no rows.
                        if (_companyDocLink.IsActive && _companyDocLink.IsVisibleToEe) {
                            _files.add(_companyDocLink);
                        }
                    }

                    CompanyDocLinkListAdapter adapter = new CompanyDocLinkListAdapter(MyFileCabinetActivity.this, _files);
                    _lvFileCabinet.setAdapter(adapter);
                    _lvFileCabinet.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                _lvFileCabinet.setVisibility(View.INVISIBLE);
                _tvwMessage.setText(errorMessage);
            }
        });
    }

    public class CompanyDocLinkListAdapter extends ArrayAdapter<HubItem> {
        public CompanyDocLinkListAdapter(Activity context, ArrayList<HubItem> hubItemList) {
            super(context, R.layout.co_doclink_list_item, hubItemList);
        }

        /**
         * A new row is inflated on every call and the recycled view is ignored. Each row's
         * listeners, expand state and progress bar therefore belong only to the view returned
         * here.
         */
        public View getView(final int position, View view, ViewGroup parent) {
            final View _rowView = getLayoutInflater().inflate(R.layout.co_doclink_list_item, parent, false);

            final HubItem _hubItem = getItem(position);

            final Button button = _rowView.findViewById(R.id.btnCoDocLinkHeadline);
            button.setText(_hubItem.Name);

            final TextView _tvCoDocLinkPreview = _rowView.findViewById(R.id.tvCoDocLinkPreview);
            _tvCoDocLinkPreview.setText(_hubItem.Description);

            final TextView _tvCoDocLinkFull = _rowView.findViewById(R.id.tvCoDocLinkFull);
            // Both text views get the same description. Only the visibility toggle below decides
            // whether the short preview or the full text is shown.
            _tvCoDocLinkFull.setText(_hubItem.Description);

            final ImageView _imgExpand = _rowView.findViewById(R.id.imgExpand);

            // The TextView has no Layout until it has been measured and laid out, so the ellipsis
            // check waits for the first global layout pass.
            _tvCoDocLinkPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes the check run once per row; without this
                    // it would run again on every later layout pass.
                    _tvCoDocLinkPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Layout layout = _tvCoDocLinkPreview.getLayout();
                    // Only the first line is checked. A count above zero means the preview was cut
                    // with an ellipsis, and only then are the expand icon and the tap-to-toggle
                    // row offered.
                    int ellipsisCount = layout.getEllipsisCount(0);
                    if (ellipsisCount > 0) {
                        _imgExpand.setVisibility(View.VISIBLE);

                        _rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LinearLayout layoutPreview = _rowView.findViewById(R.id.layoutTextPreview);
                                // Each tap flips between the two views: the first hides the
                                // preview container and shows the full text, and the next restores
                                // the preview.
                                if (layoutPreview.getVisibility() == View.VISIBLE) {
                                    layoutPreview.setVisibility(View.GONE);
                                    _tvCoDocLinkFull.setVisibility(View.VISIBLE);
                                } else {
                                    layoutPreview.setVisibility(View.VISIBLE);
                                    _tvCoDocLinkFull.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    else {
                        _imgExpand.setVisibility(View.INVISIBLE);
                    }
                }
            });

            final ImageView typeIcon = _rowView.findViewById(R.id.imgHubItemType);

            // Type 2 items are links; everything else is a downloadable file
            if (_hubItem.TypeId == 2) {
                typeIcon.setImageResource(R.drawable.co_link_icon);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(_hubItem.Reference));

                        // If no installed app accepts the view intent, startActivity throws
                        // ActivityNotFoundException and a dialog is shown instead.
                        try {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                            new android.support.v7.app.AlertDialog.Builder(
                                    new android.support.v7.view.ContextThemeWrapper(MyFileCabinetActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert))
                                    .setTitle("Viewer for this type not found")
                                    .setMessage("Please install a compatible viewer and try again.")
                                    .setPositiveButton("OK", null).show();
                        }
                    }
                });
            }
            else {
                typeIcon.setImageResource(R.drawable.file_icon);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProgressBar pbProgress = _rowView.findViewById(R.id.pbDownloadProgress);
                        // A download already running for this row is not started again.
                        if (pbProgress.getVisibility() == View.VISIBLE) return;
                        // Disabling the row and showing the progress bar before the call marks the
                        // download as running. Both callbacks in _getBucketItemFile undo these two
                        // steps.
                        _rowView.setEnabled(false);
                        pbProgress.setVisibility(View.VISIBLE);
                        _getBucketItemFile(_hubItem.BucketItemId, _hubItem.FileName, _hubItem.ContentType, pbProgress, _rowView);
                    }
                });
            }

            return _rowView;
        }
    }

    /**
     * Downloads an item's bytes through the shared client, passing it the row's progress bar as
     * well, then writes the bytes to a cache file and opens it. Both callbacks restore the row
     * before anything else, so the row is usable again even if writing or opening the file fails.
     */
    private void _getBucketItemFile(String bucketItemId, final String fileName, final String contentType, final ProgressBar pbProgress, final View rowView) {
        MisarenServiceAPIClient client = MisarenServiceAPIClient.Instance(this);

        client.GetBucketItemFile(bucketItemId, pbProgress, new MisarenStreamingAPIClientCallback() {
            @Override
            public void onSuccess(byte[] response) {
                rowView.setEnabled(true);
                pbProgress.setVisibility(View.GONE);

                // Starts as null and is reset to null on any IOException. The check below is
                // therefore the one signal for whether a written file exists.
                File outputFile = null;

                File cacheDir = getCacheDir();

                try {
                    // The name is split at the last dot. For example, "report.final.pdf" gives
                    // prefix "report.final" and suffix ".pdf". createTempFile inserts a random
                    // number between them, so downloading the same name twice never overwrites
                    // the earlier file.
                    outputFile = HubUtils.CreateTempFileForName(fileName, cacheDir);

                    try (FileOutputStream os = new FileOutputStream(outputFile)) {
                        os.write(response);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    outputFile = null;
                }

                // outputFile is null when the file could not be created or written.
                if (outputFile != null) {
                    // A VmPolicy built with no options has no detections. Setting it replaces any
                    // VM-wide StrictMode policy for the whole process, not just for this screen.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The content URI belongs to this app, and the read grant lets the chosen
                    // viewer open it through this intent.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // getUriForFile requires the authority string to match a FileProvider declared
                    // in the manifest whose paths cover the cache directory; otherwise it throws
                    // IllegalArgumentException. The content type received for the item decides
                    // which apps can resolve the intent.
                    intent.setDataAndType(FileProvider.getUriForFile(MyFileCabinetActivity.this, "com.misaren.hub.fileprovider", outputFile), contentType);

                    // Checking resolveActivity first avoids the ActivityNotFoundException that
                    // startActivity would throw when no viewer handles this content type.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    else {
                        android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(
                                new android.support.v7.view.ContextThemeWrapper(MyFileCabinetActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                        builder2.setTitle("Viewer for this type not found")
                                .setMessage("Please install a compatible viewer and try again.")
                                .setPositiveButton("OK", null);
                        AlertDialog dialog = builder2.create();
                        dialog.show();
                    }
                }
                else {
                    android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(
                            new android.support.v7.view.ContextThemeWrapper(MyFileCabinetActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                    builder2.setTitle("File Download")
                            .setMessage("An unexpected error has occured. Could not create file.")
                            .setPositiveButton("OK", null);
                    AlertDialog dialog = builder2.create();
                    dialog.show();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                rowView.setEnabled(true);
                pbProgress.setVisibility(View.GONE);

                android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(
                        new android.support.v7.view.ContextThemeWrapper(MyFileCabinetActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                builder2.setTitle("File Download")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null);
                AlertDialog dialog = builder2.create();
                dialog.show();
            }
        });
    }
}
