/*
 * Provides the shared frame for the app's signed-in screens: a drawer layout with a left menu of
 * sections and a right menu of document folders. The left menu is built from the current
 * registration's role flags. Each row is tagged with its title, and the click listener switches on
 * that tag to start the matching activity. The drawers are locked against swiping and open only
 * through the two toggle methods, each of which first closes the other drawer. Every resume
 * rechecks the login, and destroying the activity notifies the shared service client.
 */
package com.misaren.hub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.HubRegistration;

import java.util.ArrayList;

public class NavigationDrawersActivity extends AppCompatActivity {
    private DrawerLayout _drawerLayout;
    private ListView _drawerListLeft;
    private ListView _drawerListRight;

    private final String TOC_CLOCK = "Clock";
    private final String TOC_PTO = "PTO";
    private final String TOC_TIMESHEETS = "Timesheets";
    private final String TOC_COMPANY_NEWS = "Company News";
    private final String TOC_DIRECTORY = "Directory";
    private final String TOC_SETTINGS = "Settings";
    private final String TOC_LOGOUT = "Log Out";
    private final String FOLDER_PAYSTUBS = "Pay Stubs";
    private final String FOLDER_W2S = "W2s";
    private final String FOLDER_FILE_CABINET = "My File Cabinet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call this onCreate first and then inflate their own layout into
        // content_frame, so this content view must be set before any of them calls findViewById.
        setContentView(R.layout.activity_navigation_drawers);

        // Runs before _drawerLayout is assigned. This is fine because _addDrawerItems looks up its
        // own views and never uses that field.
        _addDrawerItems();
        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // While locked closed, the drawers cannot be opened by swiping from the edge, but
        // openDrawer calls from the toggle methods still open them.
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking on every resume, not only at creation, catches a session that expired while the
        // activity was in the background or behind another screen.
        _checkLoginStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each destroyed screen in this hierarchy reports to the single client instance, including
        // activities closed with finish on logout.
        MisarenServiceAPIClient.Instance(this).OnActivityDestroy();
    }

    /**
     * Handles an expired session if the current registration is not logged in
     */
    private void _checkLoginStatus() {
        if (!HubUtils.IsCurrentRegistrationLoggedIn(getApplicationContext())) {
            HubUtils.ExecuteCurrentRegistrationSessionExpired(NavigationDrawersActivity.this);
        }
    }

    /**
     * Fills the left (TOC) drawer according to the registration's roles and the right (folder) drawer
     */
    private void _addDrawerItems() {
        _drawerListLeft = (ListView) findViewById(R.id.lvLeftDrawer);
        _drawerListRight = (ListView) findViewById(R.id.lvRightDrawer);

        // The header is added before setAdapter because older platform versions require that
        // order. The adapter never tags it, so the click listener ignores taps on it.
        View headerView = getLayoutInflater().inflate(R.layout.toc_list_header, _drawerListLeft, false);
        _drawerListLeft.addHeaderView(headerView);

        HubRegistration hubRegistration = HubUtils.GetCurrentHubRegistration(getApplicationContext());
        TextView tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvUserName.setText("Hi, " + hubRegistration.FirstName + "!");

        ArrayList<String> sectionTitles = new ArrayList<>();
        ArrayList<Integer> imageIds = new ArrayList<>();

        // The two lists are parallel: every title added is paired with one image added in the same
        // order, because getView reads both at the same position. For example, a registration with
        // no role flags gets three rows: Company News, Settings and Log Out.
        if (hubRegistration.HasTimeEntryRole) {
            sectionTitles.add(TOC_CLOCK);
            imageIds.add(R.drawable.toc_clock_icon);
        }
        if (hubRegistration.HasPtoRole) {
            sectionTitles.add(TOC_PTO);
            imageIds.add(R.drawable.toc_calendar_icon);
        }
        if (hubRegistration.HasTimesheetRole) {
            sectionTitles.add(TOC_TIMESHEETS);
            imageIds.add(R.drawable.toc_timesheet_icon);
        }

        sectionTitles.add(TOC_COMPANY_NEWS);
        imageIds.add(R.drawable.toc_companynews_icon);

        if (hubRegistration.HasCoDirectoryRole) {
            sectionTitles.add(TOC_DIRECTORY);
            imageIds.add(R.drawable.toc_directory_icon);
        }
        sectionTitles.add(TOC_SETTINGS);
        imageIds.add(R.drawable.toc_settings_icon);

        sectionTitles.add(TOC_LOGOUT);
        imageIds.add(R.drawable.toc_logout_icon);

        // now sectionTitles contains all TOC titles and
        // imageIds contains all IDs of respective images in the specified order

        CustomListAdapter adapter = new CustomListAdapter(this, R.layout.toc_list_item,
                sectionTitles.toArray(new String[sectionTitles.size()]), imageIds.toArray(new Integer[imageIds.size()]));
        _drawerListLeft.setAdapter(adapter);
        _drawerListLeft.setOnItemClickListener(new DrawerItemClickListener());

        // The right drawer lists the same three folders for every registration and keeps the same
        // title-and-image pairing.
        sectionTitles = new ArrayList<>();
        sectionTitles.add(FOLDER_PAYSTUBS);
        sectionTitles.add(FOLDER_W2S);
        sectionTitles.add(FOLDER_FILE_CABINET);

        imageIds = new ArrayList<>();
        imageIds.add(R.drawable.folder_paystub_icon);
        imageIds.add(R.drawable.folder_w2_icon);
        imageIds.add(R.drawable.folder_locker_icon);

        adapter = new CustomListAdapter(this, R.layout.folder_list_item,
                sectionTitles.toArray(new String[sectionTitles.size()]), imageIds.toArray(new Integer[imageIds.size()]));
        _drawerListRight.setAdapter(adapter);
        _drawerListRight.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Both toggles take a View, the signature Android requires for a click handler named in a
     * layout's onClick attribute. Closing the other drawer first leaves at most one open, and the
     * target drawer then flips between open and closed.
     */
    public void HandleTOCToggle(View v) {
        if(_drawerLayout.isDrawerOpen(_drawerListRight))
            _drawerLayout.closeDrawer(_drawerListRight);

        if (_drawerLayout.isDrawerOpen(_drawerListLeft))
            _drawerLayout.closeDrawer(_drawerListLeft);
        else
            _drawerLayout.openDrawer(_drawerListLeft);
    }

    public void HandleFolderToggle(View v) {
        if(_drawerLayout.isDrawerOpen(_drawerListLeft))
            _drawerLayout.closeDrawer(_drawerListLeft);

        if (_drawerLayout.isDrawerOpen(_drawerListRight))
            _drawerLayout.closeDrawer(_drawerListRight);
        else
            _drawerLayout.openDrawer(_drawerListRight);
    }

    private class DrawerItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows without a tag, such as the left header, return here without closing the
            // drawers.
            if (view.getTag() == null)
                return;

            String navigator = (String) view.getTag();
            Intent intent = null;

            // Switching on a String works because each TOC_ and FOLDER_ field is final with a
            // constant initializer, which makes it a compile-time constant usable as a case label.
            // A tag that matches no case still falls through to closing the drawers.
            switch (navigator) {
                case TOC_CLOCK:
                    intent = new Intent(getApplicationContext(), ClockInOutActivity.class);
                    startActivity(intent);
                    break;

                case TOC_PTO:
                    intent = new Intent(getApplicationContext(), PTOHomeActivity.class);
                    startActivity(intent);
                    break;

                case TOC_TIMESHEETS:
                    intent = new Intent(getApplicationContext(), TimesheetActivity.class);
                    startActivity(intent);
                    break;

                case TOC_COMPANY_NEWS:
                    intent = new Intent(getApplicationContext(), CompanyNewsActivity.class);
                    startActivity(intent);
                    break;

                case TOC_DIRECTORY:
                    intent = new Intent(getApplicationContext(), CompanyDirectoryActivity.class);
                    startActivity(intent);
                    break;

                case TOC_SETTINGS:
                    intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(intent);
                    break;

                case FOLDER_PAYSTUBS:
                    intent = new Intent(getApplicationContext(), HistoryActivity.class);

                    // Both folder entries open the same history screen and differ only in the
                    // HistoryTagId extra it receives.
                    intent.putExtra("HistoryTagId", new Integer(2));

                    startActivity(intent);
                    break;

                case FOLDER_W2S:
                    intent = new Intent(getApplicationContext(), HistoryActivity.class);

                    intent.putExtra("HistoryTagId", new Integer(4));

                    startActivity(intent);
                    break;

                case FOLDER_FILE_CABINET:
                    intent = new Intent(getApplicationContext(), MyFileCabinetActivity.class);

                    startActivity(intent);
                    break;

                case TOC_LOGOUT:
                    // Log out the current registration and return to the hub selector
                    HubUtils.LogOutCurrentRegistration(getApplicationContext());

                    intent = new Intent(getApplicationContext(), HubSelectorActivity.class);
                    startActivity(intent);
                    // finish removes this activity from the back stack after the selector has been
                    // started.
                    finish();
                    break;
            }

            _drawerLayout.closeDrawers();
        }
    }

    //CUSTOM TOC ARRAY ADAPTER FOR MAINTAINING CUSTOM LAYOUT
    public class CustomListAdapter extends ArrayAdapter<String> {
        /**
         * The title and image arrays must have the same length, since getView reads _imageIds at
         * each title's position.
         */
        private final Activity _context;
        private final String[] _sectionTitles;
        private final Integer[] _imageIds;
        private final int _itemLayout;

        public CustomListAdapter(Activity context, int itemLayout, String[] sectionTitles, Integer[] imageIds) {
            super(context, itemLayout, sectionTitles);
            _context = context;
            _sectionTitles = sectionTitles;
            _imageIds = imageIds;
            _itemLayout = itemLayout;
        }

        public View getView(int position, View view, ViewGroup parent) {
            View rowView = _context.getLayoutInflater().inflate(_itemLayout, parent, false);
            // The tag is the row's title, and DrawerItemClickListener reads it to choose the
            // screen. Changing a constant therefore changes both the visible label and the
            // navigation key.
            rowView.setTag(_sectionTitles[position]);

            TextView tvSection = (TextView) rowView.findViewById(R.id.textViewSection);
            ImageView imgSection = (ImageView) rowView.findViewById(R.id.imageViewSection);

            tvSection.setText(_sectionTitles[position]);
            imgSection.setImageResource(_imageIds[position]);

            return rowView;
        }
    }
}
