/*
 * Covers the PTO screens: the home screen's balances and buttons, a request built from calendar
 * days, type, hours and a message, and the open and upcoming lists. pickDay reaches the
 * CalendarView's listener by reflection, because a tap on a day cannot be simulated directly. The
 * request test submits, then opens the open-requests screen to find its entry. The validation test
 * checks the messages in order and the hour stepping buttons, including under a German locale,
 * then stops the service to leave no PTO type to choose.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Locale;

/** PTO home, a request, the open requests and the upcoming PTO. */
public class PtoTest extends HubTestBase {
    /** A tap on a day of the calendar: the view tells its date-change listener. */
    private static void pickDay(CalendarView calendar, int year, int month, int day) throws Exception {
        // The date-change listener is kept on the calendar's private delegate rather than on the
        // view itself.
        Field delegateField = CalendarView.class.getDeclaredField("mDelegate");
        delegateField.setAccessible(true);
        Object delegate = delegateField.get(calendar);
        Class<?> type = delegate.getClass();
        // hasField sees only fields a class declares itself, so the loop climbs the superclasses
        // until one of them declares the listener. Some ancestor must declare it.
        while (!hasField(type, "mOnDateChangeListener"))
            type = type.getSuperclass();
        Field listenerField = type.getDeclaredField("mOnDateChangeListener");
        listenerField.setAccessible(true);
        ((CalendarView.OnDateChangeListener) listenerField.get(delegate)).onSelectedDayChange(calendar, year, month, day);
        // idle() lets the screen finish handling the chosen day before the test reads the list.
        idle();
    }

    private static boolean hasField(Class<?> type, String name) {
        for (Field field : type.getDeclaredFields())
            if (field.getName().equals(name))
                return true;
        return false;
    }

    private PTOHomeActivity ptoHome() {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        PTOHomeActivity home = start(PTOHomeActivity.class);
        // The screen is treated as loaded once the balances layout becomes visible.
        waitFor("the balances", () -> home.findViewById(R.id.layoutPtoBalances).getVisibility() == View.VISIBLE);
        return home;
    }

    private <T extends android.app.Activity> T openFromHome(PTOHomeActivity home, Runnable button, Class<T> screen) {
        button.run();
        return follow(home, screen);
    }

    @Test
    public void homeGreetsAndListsTheBalances() {
        PTOHomeActivity home = ptoHome();
        assertEquals("Hey, Alex! Here are your current PTO balances.", text(home, R.id.tvPtoBalancesHeader));
        RecyclerView balances = home.findViewById(R.id.rvPtoBalances);
        assertEquals(3, balances.getAdapter().getItemCount());
        // Lets the RecyclerView lay out its rows before their child views are read.
        idle();
        assertEquals("Vacation", text(balances.getChildAt(0), R.id.tvPtoBalanceType));
        assertEquals("56", text(balances.getChildAt(0), R.id.tvPtoBalanceValue));

        openFromHome(home, () -> home.HandleRequestPTOClick(null), PTORequestActivity.class);
        openFromHome(home, () -> home.HandleOpenPTORequestsClick(null), PTOOpenRequestsActivity.class);
        openFromHome(home, () -> home.HandleApprovedPTORequestsClick(null), PTOApprovedActivity.class);
    }

    @Test
    public void requestWithTwoDaysOneRemovedJoinsTheOpenRequests() throws Exception {
        PTOHomeActivity home = ptoHome();
        PTORequestActivity request = openFromHome(home, () -> home.HandleRequestPTOClick(null), PTORequestActivity.class);
        RadioGroup types = request.findViewById(R.id.rgPtoBuckets);
        waitFor("the PTO types", () -> types.getChildCount() > 0);
        // Three types are offered, the first (Vacation) is preselected, and the third is Personal.
        assertEquals(3, types.getChildCount());
        assertEquals("Vacation", ((RadioButton) types.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) types.getChildAt(0)).isChecked());
        assertEquals("Personal", ((RadioButton) types.getChildAt(2)).getText().toString());

        CalendarView calendar = request.findViewById(R.id.cvPto);
        // CalendarView months are zero-based, so 1 means February 2027. Picking 2 February a
        // second time still leaves three dates, so a day already chosen is not added twice.
        pickDay(calendar, 2027, 1, 1);
        pickDay(calendar, 2027, 1, 2);
        pickDay(calendar, 2027, 1, 3);
        pickDay(calendar, 2027, 1, 2);
        ListView days = request.findViewById(R.id.lvSelectedPtoDates);
        assertEquals(3, days.getCount());
        assertEquals(View.VISIBLE, days.getVisibility());
        // Dates are shown as MM/dd/yyyy.
        assertEquals("02/01/2027", text(row(days, 0), R.id.txtSelectedPtoDate));
        // Removing the middle row (2 February) leaves 1 and 3 February.
        row(days, 1).findViewById(R.id.btnRemovePtoDate).performClick();
        idle();
        assertEquals(2, days.getCount());
        assertEquals("02/03/2027", text(row(days, 1), R.id.txtSelectedPtoDate));

        types.getChildAt(2).performClick();
        type(request, R.id.txtPtoHours, "7.5");
        type(request, R.id.txtPtoMessage, "Long weekend");
        // The hours 7.5 must still reach the service as a number under this locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        request.HandleSubmitPTO(null);
        waitForDialog("the confirmation", "Your PTO Request has been submitted.");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        follow(request, PTOHomeActivity.class);

        PTOOpenRequestsActivity open = start(PTOOpenRequestsActivity.class);
        ListView requests = open.findViewById(R.id.lvPtoOpenRequests);
        waitFor("the open requests", () -> requests.getVisibility() == View.VISIBLE);
        // One request was already open, and the new one follows it at row 1.
        assertEquals(2, requests.getCount());
        View added = row(requests, 1);
        assertEquals("02/01/2027, 02/03/2027", text(added, R.id.tvPtoDaysRequested));
        assertEquals("Personal", text(added, R.id.tvPtoType));
        // The total is the hours per day times the days: 7.5 × 2 = 15.
        assertEquals("15", text(added, R.id.tvPtoTotalHours));
    }

    @Test
    public void requestChecksDateThenTypeThenHoursAndStepsTheHours() throws Exception {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        PTORequestActivity request = start(PTORequestActivity.class);
        waitFor("the PTO types", () -> ((RadioGroup) request.findViewById(R.id.rgPtoBuckets)).getChildCount() > 0);
        request.HandleSubmitPTO(null);
        // A date is checked first, before the hours or the type.
        assertEquals("Please select at least one date.", text(request, R.id.tvMessage));
        pickDay(request.findViewById(R.id.cvPto), 2027, 2, 1);
        // Text that is not a number or is empty gets the invalid-value message; 24.01 and -1 get
        // the range message.
        String[][] hours = {{"abc", "Please enter a valid PTO hour value."}, {"", "Please enter a valid PTO hour value."},
                {"24.01", "PTO hours must be between 0-24"}, {"-1", "PTO hours must be between 0-24"}};
        for (String[] check : hours) {
            type(request, R.id.txtPtoHours, check[0]);
            request.HandleSubmitPTO(null);
            assertEquals(check[1], text(request, R.id.tvMessage));
        }

        // Stepped hours stay readable as numbers where the device writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY);
        // Each step moves by 0.01 and shows two decimals with a dot: 8 goes to 8.01 or 7.99,
        // 23.995 goes up to 24.00, and 0 going down stays at 0.00. Empty or unreadable text
        // becomes 0.00 rather than stepping.
        String[][] steps = {{"8", "+", "8.01"}, {"8", "-", "7.99"}, {"23.995", "+", "24.00"}, {"0", "-", "0.00"},
                {"", "+", "0.00"}, {"abc", "-", "0.00"}};
        for (String[] step : steps) {
            type(request, R.id.txtPtoHours, step[0]);
            if (step[1].equals("+"))
                request.HandleIncrementPtoHours(null);
            else
                request.HandleDecrementPtoHours(null);
            // The input and the button form the failure message, so a failing case names itself.
            assertEquals(step[0] + step[1], step[2], text(request, R.id.txtPtoHours));
        }

        // With the service down no PTO type can be offered, so none is chosen.
        standIn.stop();
        PTORequestActivity noTypes = start(PTORequestActivity.class);
        // The failed type request is shown as a message; the test waits for it before picking a
        // day.
        waitFor("the failed type list", () -> text(noTypes, R.id.tvMessage).length() > 0);
        pickDay(noTypes.findViewById(R.id.cvPto), 2027, 2, 1);
        noTypes.HandleSubmitPTO(null);
        assertEquals("Please select a PTO type.", text(noTypes, R.id.tvMessage));
    }

    @Test
    public void upcomingPtoIsListed() {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        PTOApprovedActivity upcoming = start(PTOApprovedActivity.class);
        ListView list = upcoming.findViewById(R.id.lvPtoApprovedRequests);
        waitFor("the upcoming PTO", () -> list.getVisibility() == View.VISIBLE);
        // ALEX has two upcoming entries; each row reads as date, hours and type.
        assertEquals(2, list.getCount());
        assertEquals("12/28/2027 - 8 hours of Vacation", text(row(list, 0), R.id.tvPtoApprovedInfo));
    }

    @Test
    public void withoutRequestsOrUpcomingPtoTheMessagesShow() {
        // CASEY has neither open requests nor upcoming PTO, so each screen shows its empty-list
        // message in place of a list.
        loginAs(CASEY, "5519", ClockInOutActivity.class);
        PTOOpenRequestsActivity open = start(PTOOpenRequestsActivity.class);
        waitFor("the message", () -> text(open, R.id.tvMessage).length() > 0);
        assertEquals("No open PTO Requests.", text(open, R.id.tvMessage));
        PTOApprovedActivity none = start(PTOApprovedActivity.class);
        waitFor("the message", () -> text(none, R.id.tvMessage).length() > 0);
        assertEquals("No upcoming PTOs are available.", text(none, R.id.tvMessage));
    }
}
