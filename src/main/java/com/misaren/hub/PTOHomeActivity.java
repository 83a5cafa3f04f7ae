/*
 * Shows the signed-in user's PTO balances as an animated card list, with buttons that open the
 * request, open-requests and approved-requests screens. onCreate inflates this screen into the
 * content_frame container, which must already exist in the layout the base activity set up. It
 * then hides the balance list and asks the service client for balances. The asynchronous callback
 * fills in the greeting header and binds a PtoBalanceListAdapter, or puts the service's messages
 * or the error text into the message view.
 */
package com.misaren.hub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.EePtoBalance;
import com.misaren.hub.data.model.HubRegistration;
import com.misaren.hub.data.model.PtoBalanceListResponse;
import com.misaren.hub.data.model.ResponseBase;

import java.util.ArrayList;

public class PTOHomeActivity extends NavigationDrawersActivity {
    private RecyclerView _rvPtoBalances;
    private LinearLayout _layoutPtoBalanceList;
    private TextView _tvwPtoBalancesHeader;
    private TextView _tvwMessage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set home screen.
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.content_frame);
        LayoutInflater layoutInflater = getLayoutInflater();
        layoutInflater.inflate(R.layout.activity_pto_home, frameLayout);

        // Get references to UI controls.
        _tvwPtoBalancesHeader = (TextView)findViewById(R.id.tvPtoBalancesHeader);
        _tvwMessage = (TextView)findViewById(R.id.tvMessage);
        _tvwMessage.setText("");

        // Hide pto balances until the data is loaded.
        _layoutPtoBalanceList = (LinearLayout)findViewById(R.id.layoutPtoBalances);
        // Stays GONE, taking no space, until a successful response with at least one balance makes
        // it visible. An empty or null list leaves it hidden and shows no message.
        _layoutPtoBalanceList.setVisibility(View.GONE);
        
        // Setup the list of PTO balances..
        _rvPtoBalances = (RecyclerView)findViewById(R.id.rvPtoBalances);
        _setupPtoBalanceList();
    }

    private void _setupPtoBalanceList()
    {
        // Reset the message text.
        _tvwMessage.setText("");

        // Get the PTO balance list.
        MisarenServiceAPIClient svcClient = MisarenServiceAPIClient.Instance(this);
        // The callback runs later and touches the views looked up in onCreate, which is why
        // onCreate calls this method only after those lookups.
        svcClient.GetPTOBalanceList(new MisarenAPIClientCallback() {

            public void onSuccess(ResponseBase response) {

                // The cast relies on this request passing a PtoBalanceListResponse to onSuccess;
                // any other type would throw ClassCastException.
                PtoBalanceListResponse ptoBalanceListResponse = (PtoBalanceListResponse)response;
                _tvwMessage.setText("");

                // A failed reply shows the service's own messages. A successful reply with no
                // balances matches neither inner branch, so only the cleared message remains.
                if (ptoBalanceListResponse.IsSuccessful) {
                    if ((ptoBalanceListResponse.BalanceList != null) && (ptoBalanceListResponse.BalanceList.size() > 0))
                    {
                        // Get current user info for home screen message.
                        HubRegistration currentHubRegistration = HubUtils.GetCurrentHubRegistration(getApplicationContext());

                        // Show the pto balances.
                        _tvwPtoBalancesHeader.setText("Hey, " + currentHubRegistration.FirstName + "! Here are your current PTO balances.");
                        _tvwPtoBalancesHeader.setVisibility(View.VISIBLE);
                        _layoutPtoBalanceList.setVisibility(View.VISIBLE);

                        // The adapter keeps a reference to the response's list, so its item count
                        // and rows come straight from BalanceList.
                        PtoBalanceListAdapter adapter = new PtoBalanceListAdapter(ptoBalanceListResponse.BalanceList);
                        _rvPtoBalances.setAdapter(adapter);

                    }
                } else {
                    _tvwMessage.setText(ptoBalanceListResponse.Messages());
                }

            }
            public void onFailure(String errorMessage) {
                _tvwMessage.setText(errorMessage);
            }
        });
    }

    /**
     * These three click handlers take a View, the signature Android's android:onClick layout
     * attribute requires. Each starts its screen without finishing this one.
     */
    public void HandleRequestPTOClick(View view)
    {
        Intent nextScreenIntent = new Intent(getApplicationContext(), PTORequestActivity.class);
        startActivity(nextScreenIntent);
    }

    public void HandleOpenPTORequestsClick(View view)
    {
        Intent nextScreenIntent = new Intent(getApplicationContext(), PTOOpenRequestsActivity.class);
        startActivity(nextScreenIntent);
    }

    public void HandleApprovedPTORequestsClick(View view)
    {
        Intent nextScreenIntent = new Intent(getApplicationContext(), PTOApprovedActivity.class);
        startActivity(nextScreenIntent);
    }
    
    // Used to bind PTO balance data to the list.
    public class PtoBalanceListAdapter extends RecyclerView.Adapter<PtoBalanceListAdapter.PtoBalanceListViewHolder> {
        /**
         * Holds the list passed in by the callback; getItemCount and onBindViewHolder both read it
         * directly.
         */
        private ArrayList<EePtoBalance> _ptoBalanceList;

        public PtoBalanceListAdapter(ArrayList<EePtoBalance> ptoBalanceList) {
            _ptoBalanceList = ptoBalanceList;
        }

        @Override
        public int getItemCount() {
            return _ptoBalanceList.size();
        }

        @Override
        public void onBindViewHolder(PtoBalanceListViewHolder ptoBalanceListViewHolder, int i) {
            EePtoBalance ptoBalance = _ptoBalanceList.get(i);
            ptoBalanceListViewHolder.ptoBucketName.setText(ptoBalance.Bucket.Name);
            // AvailableHours is cast to int, which drops the fraction: 7.9 hours shows as "7".
            ptoBalanceListViewHolder.ptoBucketValue.setText(Integer.toString((int)ptoBalance.AvailableHours));
            // The slide-in starts every time a row is bound, including when a row that was
            // scrolled away is bound again.
            setAnimation(ptoBalanceListViewHolder.itemView, i);
        }

        private void setAnimation(View viewToAnimate, int position)
        {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
            // Rows start half a second apart: row 0 starts at once and row 2 starts after 1000 ms.
            animation.setStartOffset(position * 500);

            viewToAnimate.startAnimation(animation);
        }

        @Override
        public PtoBalanceListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false so that the RecyclerView, not the inflater, adds the card to
            // the parent, while the parent still supplies the layout params.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pto_balance_card, viewGroup, false);
            return new PtoBalanceListViewHolder(itemView);
        }

        public class PtoBalanceListViewHolder extends RecyclerView.ViewHolder {
            protected TextView ptoBucketName;
            protected TextView ptoBucketValue;

            /**
             * Looks up both text views once per card, so each bind only has to set their text.
             */
            public PtoBalanceListViewHolder(View itemView) {
                super(itemView);
                ptoBucketName =  (TextView) itemView.findViewById(R.id.tvPtoBalanceType);
                ptoBucketValue = (TextView) itemView.findViewById(R.id.tvPtoBalanceValue);
            }
        }
    }
}
