/*
 * Lists the hub items that still await a read receipt and lets the user open and acknowledge each
 * one. On first creation the items are moved out of the saved registration into
 * _readReceiptPendingList. From then on they travel between instances as JSON in the saved state.
 * The adapter builds each row with the item's name and description, an expand toggle when the
 * description is cut off, a headline button that opens a link or downloads a file into the cache
 * and hands it to a viewer, and a checkbox that sends the receipt. _acknowledgedItems records
 * checked items so that rebuilt rows stay checked.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.MisarenStreamingAPIClientCallback;
import com.misaren.hub.data.model.HubItem;
import com.misaren.hub.data.model.HubRegistration;
import com.misaren.hub.data.model.ResponseBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class ReadReceiptsActivity extends NavigationDrawersActivity
{

    /**
     * Backing list of the adapter. onCreate gives the adapter this same list object, so the field
     * must be assigned (restored or filled) before the adapter is built.
     */
    private ArrayList<HubItem> _readReceiptPendingList = new ArrayList<HubItem>();
    /**
     * Items whose receipt was sent by this instance. Membership uses HubItem's equals and
     * hashCode. onSaveInstanceState does not write it, so a recreated activity starts with it
     * empty.
     */
    private HashSet<HubItem> _acknowledgedItems = new HashSet<HubItem>();
    private ListView _lvReadReceipts;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_read_receipts, frameLayout);

        // The pending items are copied into this activity's own list. The saved registration is
        // then written back with its pending list set to null, so from here on these items exist
        // only in this activity and in the state it saves for its next instance.
        if (savedInstanceState != null)
        {
            // Restores the list from the JSON written in onSaveInstanceState. The TypeToken keeps
            // the generic element type, so Gson builds HubItem objects rather than maps.
            _readReceiptPendingList = new Gson().fromJson(savedInstanceState.getString("ReadReceiptPendingList"), new TypeToken<ArrayList<HubItem>>(){}.getType());
        }
        else
        {
            HubRegistration hubReg = HubUtils.GetCurrentHubRegistration(getApplicationContext());
            _readReceiptPendingList.addAll(hubReg.ReadReceiptPendingList);
            hubReg.ReadReceiptPendingList = null;
            HubUtils.SaveCurrentHubRegistration(hubReg, getApplicationContext());
        }

        _lvReadReceipts = (ListView) findViewById(R.id.lvReadReceipts);
        // The adapter and the activity share one list object, so the rows show exactly what was
        // restored or copied above.
        CompanyDocLinkListAdapter adapter = new CompanyDocLinkListAdapter (ReadReceiptsActivity.this, _readReceiptPendingList);
        _lvReadReceipts.setAdapter(adapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads, with Gson on both sides.
        outState.putString("ReadReceiptPendingList", new Gson().toJson(_readReceiptPendingList));
    }

    /**
     * Downloads one bucket item's bytes and opens them in an external viewer. The caller has
     * already disabled rowView and shown pbProgress. Both callbacks undo that first, so the row
     * can start another download whether this one succeeds or fails. The progress bar is also
     * handed to the client call.
     */
    private void _getBucketItemFile (String bucketItemId, final String fileName, final String contentType, final ProgressBar pbProgress, final View rowView)
    {
        MisarenServiceAPIClient.Instance(this).GetBucketItemFile(bucketItemId, pbProgress, new MisarenStreamingAPIClientCallback()
        {
            @Override
            public void onSuccess(byte[] result)
            {
                rowView.setEnabled(true);
                pbProgress.setVisibility(View.GONE);

                // file doubles as the success flag. It stays null, or is reset to null, when
                // creating or writing fails, and that null selects the error dialog below.
                File file = null;
                File cacheDir = getCacheDir();
                try
                {
                    // The temp file keeps the name's extension, so the viewer sees it.
                    file = HubUtils.CreateTempFileForName(fileName, cacheDir);
                    // try-with-resources closes the stream even when write throws. The IOException
                    // is then caught by the outer block, which clears file.
                    try (FileOutputStream fos = new FileOutputStream(file))
                    {
                        fos.write(result);
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    file = null;
                }

                if (file != null)
                {

                    StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
                    StrictMode.setVmPolicy(vmPolicy);
                    // FileProvider.getUriForFile below throws IllegalArgumentException unless a
                    // provider with this authority is declared and its paths cover the cache
                    // directory.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Grants the receiving viewer read access to the content URI, which it could
                    // not open otherwise.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // content URI from the FileProvider so an external viewer can read the cached file
                    intent.setDataAndType(FileProvider.getUriForFile(ReadReceiptsActivity.this, "com.misaren.hub.fileprovider", file), contentType);
                    try
                    {
                        // ActivityNotFoundException means no installed app handles this content
                        // type, so the user gets a dialog instead of a crash.
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex)
                    {
                        AlertDialog.Builder alertMessage = new AlertDialog.Builder(new ContextThemeWrapper(ReadReceiptsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                        alertMessage.setTitle("Viewer for this type not found")
                                .setMessage("Please install a compatible viewer and try again.")
                                .setPositiveButton("OK", null);
                        AlertDialog dialog = alertMessage.create();
                        dialog.show();
                    }
                }
                else
                {
                    AlertDialog.Builder alertMessage = new AlertDialog.Builder(new ContextThemeWrapper(ReadReceiptsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                    alertMessage.setTitle("File Download")
                            .setMessage("An unexpected error has occured. Could not create file.")
                            .setPositiveButton("OK", null);
                    AlertDialog dialog = alertMessage.create();
                    dialog.show();
                }
            }

            @Override
            public void onFailure(String errorMessage)
            {
                // Same cleanup as onSuccess, then the client's error text is shown as it is.
                rowView.setEnabled(true);
                pbProgress.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ReadReceiptsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                builder.setTitle("File Download")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Builds one read_receipt_list_item row per pending item and wires its link, download, expand
     * and acknowledge behaviour.
     */
    public class CompanyDocLinkListAdapter extends ArrayAdapter<HubItem>
    {
        public CompanyDocLinkListAdapter(Activity context, ArrayList<HubItem> companyDocument)
        {
            super(context, R.layout.read_receipt_list_item, companyDocument);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A fresh row is inflated on every call and convertView is never reused, so every
            // listener below is attached to a new view. State that must survive scrolling
            // therefore lives in _acknowledgedItems, not in the row.
            LayoutInflater inflater = getLayoutInflater();
            final View _rowView = inflater.inflate(R.layout.read_receipt_list_item, parent, false);
            final HubItem _hubItem = getItem(position);

            Button btnCoDocLinkHeadline = (Button) _rowView.findViewById(R.id.btnCoDocLinkHeadline);
            btnCoDocLinkHeadline.setText(_hubItem.Name);

            // The same description goes into a preview view and a full view. The row click handler
            // below shows one and hides the other.
            final TextView _tvCoDocLinkPreview = (TextView) _rowView.findViewById(R.id.tvCoDocLinkPreview);
            _tvCoDocLinkPreview.setText(_hubItem.Description);

            final TextView _tvCoDocLinkFull = (TextView) _rowView.findViewById(R.id.tvCoDocLinkFull);
            _tvCoDocLinkFull.setText(_hubItem.Description);

            final ImageView _imgExpand = (ImageView) _rowView.findViewById(R.id.imgExpand);
            ViewTreeObserver vto = _tvCoDocLinkPreview.getViewTreeObserver();
            // Ellipsis can only be measured after the preview text is laid out, so the check waits
            // for the first global layout pass.
            vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Removed at once so the check, and the click listener it may add, run a
                        // single time for this row.
                        _tvCoDocLinkPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (_tvCoDocLinkPreview.getLayout().getEllipsisCount(0) > 0)
                        {
                            _imgExpand.setVisibility(View.VISIBLE);

                            _rowView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        LinearLayout _layoutTextPreview = _rowView.findViewById(R.id.layoutTextPreview);
                                        if (_layoutTextPreview.getVisibility() == View.VISIBLE)
                                        {
                                            _layoutTextPreview.setVisibility(View.GONE);
                                            _tvCoDocLinkFull.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            _layoutTextPreview.setVisibility(View.VISIBLE);
                                            _tvCoDocLinkFull.setVisibility(View.GONE);
                                        }
                                    }
                                });
                        }
                        else
                        {
                            // INVISIBLE rather than GONE keeps the icon's space, so rows line up
                            // whether or not they can expand.
                            _imgExpand.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            );

            final ImageView _imgHubItemType = (ImageView) _rowView.findViewById(R.id.imgHubItemType);
            // type 2 is a link, anything else is a downloadable file
            if (_hubItem.TypeId == 2)
            {
                _imgHubItemType.setImageResource(R.drawable.co_link_icon);
                btnCoDocLinkHeadline.setOnClickListener (new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Reference is parsed as the URI to open. Any app that handles ACTION_VIEW
                        // for it may receive it.
                        Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(_hubItem.Reference));
                        try
                        {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex)
                        {
                            new AlertDialog.Builder(new ContextThemeWrapper(ReadReceiptsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert))
                                    .setTitle("Viewer for this type not found")
                                    .setMessage("Please install a compatible viewer and try again.")
                                    .setPositiveButton("OK", null).show();
                        }
                    }
                });
            }
            else
            {
                _imgHubItemType.setImageResource(R.drawable.file_icon);
                btnCoDocLinkHeadline.setOnClickListener (new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        final ProgressBar _pbProgress = (ProgressBar) _rowView.findViewById(R.id.pbDownloadProgress);
                        // A download already running for this row is not started again.
                        if (_pbProgress.getVisibility() == View.VISIBLE) return;
                        // The row is disabled and the bar shown before the request.
                        // _getBucketItemFile's callbacks reverse both.
                        _rowView.setEnabled(false);
                        _pbProgress.setVisibility(View.VISIBLE);

                        _getBucketItemFile(_hubItem.BucketItemId, _hubItem.FileName, _hubItem.ContentType, _pbProgress, _rowView);
                    }
                });
            }

            final CheckBox _chkAcknowledge = (CheckBox) _rowView.findViewById(R.id.chkAcknowledge);
            // A rebuilt row shows an item already acknowledged as checked.
            _chkAcknowledge.setChecked(_acknowledgedItems.contains(_hubItem));
            _chkAcknowledge.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        // The item is recorded before the request is sent. The box stays checked
                        // and cannot be cleared even if the server rejects the receipt or the call
                        // fails.
                        _acknowledgedItems.add(_hubItem);
                        MisarenServiceAPIClient.Instance(ReadReceiptsActivity.this).AddHubItemReadReceipt(_hubItem.HubItemId, _hubItem.IsEeSpecificItem, new MisarenAPIClientCallback() {
                            @Override
                            public void onSuccess(ResponseBase result)
                            {
                                // A response can arrive and still report failure. In that case its
                                // Messages() text is shown.
                                if (! result.IsSuccessful)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ReadReceiptsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                                    builder.setTitle("Failure")
                                            .setMessage(result.Messages())
                                            .setPositiveButton("OK", null);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }

                            @Override
                            public void onFailure(String errorMessage)
                            {
                                // Errors are shown only while the current registration is still
                                // logged in. Otherwise they pass silently.
                                if (HubUtils.IsCurrentRegistrationLoggedIn(ReadReceiptsActivity.this))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ReadReceiptsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                                    builder.setTitle("Failure")
                                            .setMessage(errorMessage)
                                            .setPositiveButton("OK", null);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }
                        });

                    } else {
                        // Unchecking is reverted, so an acknowledged item always shows as checked.
                        // The listener is off meanwhile, so the receipt is not sent again.
                        buttonView.setOnCheckedChangeListener(null);
                        _chkAcknowledge.setChecked(true);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
            });

            return _rowView;
        }

    }

}
