package com.misaren.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.misaren.hub.data.MisarenAPIClientCallback;
import com.misaren.hub.data.MisarenHttpClientManager;
import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.model.GetHubItemsRequiringReadReceiptResponse;
import com.misaren.hub.data.model.HubItem;
import com.misaren.hub.data.model.ResponseBase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.HubStandIn;

/**
 * Runs each test against a fresh stand-in hub service on the port that BaseURL names, and drives
 * the app the way a person would: start an activity, wait for the service, follow the screen it
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTestBase {
    protected HubStandIn standIn;
    protected Application app;

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String baseUrl = app.getString(R.string.BaseURL);
        standIn = HubStandIn.start(Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf(':') + 1)));
        // The client is a process-wide singleton; each test starts with a new one.
        Field instance = MisarenServiceAPIClient.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider keeps the roots it read in a static cache; each test has a new cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopStandIn() {
        if (standIn != null)
            standIn.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; the service answers on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** The controller of the activity that start or follow opened last. */
    protected static ActivityController<? extends Activity> started;

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started = controller;
        idle();
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /** Waits for the activity to start another screen, checks its class and opens it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        waitFor("a screen after " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return start(expected, next[0]);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The row at the position, as the list shows it (robolectric.properties makes the screen tall). */
    protected static View row(ListView list, int position) {
        idle();
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is shown", row);
        return row;
    }

    protected static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    protected static final String CODE = "MSB-1234";
    protected static final String COMPANY = "ACME";
    protected static final String ALEX = "alex.rivera@acme.test";
    protected static final String BLAIR = "blair.chen@acme.test";
    protected static final String CASEY = "casey.morgan@acme.test";
    protected static final String DANA = "dana.patel@acme.test";

    /** Registration step 1 from the launcher: the admin code opens step 2. */
    protected RegisterHubActivity validate() {
        HubLaunchActivity launch = follow(start(SplashScreenActivity.class), HubLaunchActivity.class);
        type(launch, R.id.txtAdminCode, CODE);
        launch.HandleSubmitCode(null);
        return follow(launch, RegisterHubActivity.class);
    }

    /** Registration step 2: company and email open the selector. */
    protected HubSelectorActivity register(RegisterHubActivity register, String email) {
        type(register, R.id.txtCompanyId, COMPANY);
        type(register, R.id.txtEmailAddress, email);
        register.HandleSubmitCode(null);
        return follow(register, HubSelectorActivity.class);
    }

    /** Taps a registration in the selector and logs in; returns the login screen once sent. */
    protected LoginActivity submitLogin(HubSelectorActivity selector, int position, String accessCode) {
        tapRow((ListView) selector.findViewById(R.id.lvRegistrations), position);
        LoginActivity login = follow(selector, LoginActivity.class);
        type(login, R.id.txtAccessCode, accessCode);
        login.HandleSubmitLogin(null);
        return login;
    }

    /** Registers and logs in from the app's start, and opens the screen the login leads to. */
    protected <T extends Activity> T loginAs(String email, String accessCode, Class<T> entryPoint) {
        T screen = follow(submitLogin(register(validate(), email), 0, accessCode), entryPoint);
        // The entry screen's calls end first, so they cannot take over the next screen's dialogs.
        waitFor("the entry screen's calls", () -> !progressDialog().isShowing());
        return screen;
    }

    /** The client's shared progress dialog, shown while a call runs. */
    protected static Dialog progressDialog() {
        try {
            Field dialog = MisarenHttpClientManager.class.getDeclaredField("_progressDialog");
            dialog.setAccessible(true);
            return (Dialog) dialog.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts the latest shown dialog holds, one a line. */
    protected static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        StringBuilder texts = new StringBuilder();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Waits until the latest shown dialog holds the text. */
    protected static void waitForDialog(String what, String text) {
        waitFor(what, () -> ShadowDialog.getLatestDialog() != null && dialogTexts().contains(text));
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, say) of the latest shown dialog. */
    protected static void pressDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** Asks the service, through the app's client, which items still wait for a receipt. */
    protected static List<HubItem> pendingReceipts(Activity activity) {
        List<HubItem> pending = new ArrayList<>();
        boolean[] done = new boolean[1];
        MisarenServiceAPIClient.Instance(activity).GetHubItemsRequiringReadReceipt(new MisarenAPIClientCallback() {
            @Override
            public void onSuccess(ResponseBase response) {
                pending.addAll(((GetHubItemsRequiringReadReceiptResponse) response).HubDocs);
                done[0] = true;
            }

            @Override
            public void onFailure(String message) {
                fail(message);
            }
        });
        waitFor("the pending receipts", () -> done[0]);
        return pending;
    }

    /** Picks an item in the spinner of a department or org group row, as a tap on it does. */
    protected static void select(ListView orgGroups, int rowIndex, int position) {
        Spinner spinner = row(orgGroups, rowIndex).findViewById(R.id.spnGroupItems);
        spinner.setSelection(position);
        idle();
    }

    /** Submitting first asks for a department, then for a job; each is picked in turn, and a redraw
     *  of the rows keeps both picks. */
    protected static void requireDepartmentThenJob(Activity screen, Runnable submit, int department, int job) {
        ListView orgGroups = screen.findViewById(R.id.lvOrgGroups);
        submit.run();
        assertEquals("Please select a Department.", text(screen, R.id.tvMessage));
        select(orgGroups, 0, department);
        submit.run();
        assertEquals("Please select a Job.", text(screen, R.id.tvMessage));
        select(orgGroups, 1, job);
        redrawKeepsPicks(orgGroups, department, job);
    }

    /** Has the list rebuild its rows, as it does when they scroll back into view, and checks each
     *  rebuilt spinner still shows its pick. */
    protected static void redrawKeepsPicks(ListView orgGroups, int... positions) {
        ((ArrayAdapter<?>) orgGroups.getAdapter()).notifyDataSetChanged();
        idle();
        for (int i = 0; i < positions.length; i++)
            assertEquals(positions[i], ((Spinner) row(orgGroups, i).findViewById(R.id.spnGroupItems)).getSelectedItemPosition());
    }

    /** The texts a spinner offers, in order. */
    protected static List<String> spinnerTexts(ListView orgGroups, int rowIndex) {
        Spinner spinner = row(orgGroups, rowIndex).findViewById(R.id.spnGroupItems);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            texts.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        return texts;
    }

    /** Waits for the clock screen to show one of its two views. */
    protected static void waitForClockView(ClockInOutActivity clock, int layoutId) {
        waitFor("the clock view", () -> clock.findViewById(layoutId).getVisibility() == View.VISIBLE);
    }

    /** Logs in with the time-entry role and waits for the clock-in view. */
    protected ClockInOutActivity clockScreen() {
        ClockInOutActivity clock = loginAs(ALEX, "4821", ClockInOutActivity.class);
        waitForClockView(clock, R.id.layoutClockIn);
        return clock;
    }

    /** Chooses a department and a job on the clock screen or a mulligan screen. */
    protected static void selectDepartmentAndJob(Activity activity) {
        ListView orgGroups = activity.findViewById(R.id.lvOrgGroups);
        select(orgGroups, 0, 1);
        select(orgGroups, 1, 1);
    }

    /** Installs a stand-in viewer app for the data type, since this machine has none. */
    protected void installViewer(String mimeType) throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    /** Waits for the viewer intent of a download and checks the cached file holds the stand-in's bytes. */
    protected void assertOpened(Activity activity, String contentType, String standInFile) throws Exception {
        Intent[] view = new Intent[1];
        waitFor("the viewer", () -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals(contentType, view[0].getType());
        assertEquals("content://com.misaren.hub.fileprovider/downloads/", view[0].getData().toString()
                .substring(0, view[0].getData().toString().lastIndexOf('/') + 1));
        File cached = new File(app.getCacheDir(), view[0].getData().getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files", standInFile)), Files.readAllBytes(cached.toPath()));
    }
}
