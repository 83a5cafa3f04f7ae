/*
 * Checks the company directory: the order of the names, which rows carry the more-details marker,
 * and the details screen a marked row opens with its email, text and call actions. It also covers
 * the dashes and legend shown for a missing field. openDirectory must run first, since it sets the
 * list and directory fields that details uses.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The directory list and a contact's details. */
public class CompanyDirectoryTest extends HubTestBase {
    /**
     * Set by openDirectory and used again by each later details call, so several contacts can be
     * opened from the same directory screen.
     */
    private ListView list;
    private CompanyDirectoryActivity directory;

    private void openDirectory() {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        directory = start(CompanyDirectoryActivity.class);
        list = directory.findViewById(R.id.lvCompanyDirectory);
        // The list stays hidden until the service has answered, so visibility shows that the rows
        // are loaded.
        waitFor("the directory", () -> list.getVisibility() == View.VISIBLE);
    }

    private CompanyDirectoryDetailsActivity details(int position) {
        tapRow(list, position);
        // follow waits for the started intent and checks that it targets the details screen before
        // opening it.
        return follow(directory, CompanyDirectoryDetailsActivity.class);
    }

    @Test
    public void namesWithMarkerAndFullDetailsWithTheirActions() {
        openDirectory();
        List<String> names = new ArrayList<>();
        List<Boolean> marked = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(text(row(list, i), R.id.tvCoDirContactName));
            marked.add(row(list, i).findViewById(R.id.tvCoDirListMoreDetails).getVisibility() == View.VISIBLE);
        }
        // The names come in order of surname, from Chen to Rivera.
        assertEquals(Arrays.asList("Blair Chen", "Hal Ito", "Gina Lowell", "Casey Morgan", "Frank Osei", "Dana Patel", "Alex Rivera"), names);
        // Casey Morgan (row 3) and Frank Osei (row 4) carry no marker; the tap on row 4 below
        // shows that an unmarked row opens nothing.
        assertEquals(Arrays.asList(true, true, true, false, false, true, true), marked);

        tapRow(list, 4);
        assertNull(shadowOf(directory).getNextStartedActivity());

        CompanyDirectoryDetailsActivity alex = details(6);
        assertEquals("Alex Rivera", alex.getSupportActionBar().getTitle());
        assertEquals("555-123-4567", text(alex, R.id.btnCallCellPhoneLink));
        // The text button reads "Text " followed by the contact's first name, not the number.
        assertEquals("Text Alex", text(alex, R.id.btnTextCellPhoneLink));
        assertEquals("March 14", text(alex, R.id.tvCoDirBirthday));
        assertEquals("Pizza", text(alex, R.id.tvCoDirFoods));
        assertEquals("Fishing", text(alex, R.id.tvCoDirPastimes));
        assertEquals("Has visited all 50 states.", text(alex, R.id.tvCoDirUniqueFact));
        // The legend explaining dashes stays hidden when every field has a value.
        assertEquals(View.INVISIBLE, alex.findViewById(R.id.tvCoDirItemLegend).getVisibility());

        alex.findViewById(R.id.btnEmailLink).performClick();
        assertEquals("mailto:alex.rivera@acme.test", shadowOf(alex).getNextStartedActivity().getDataString());
        alex.findViewById(R.id.btnTextCellPhoneLink).performClick();
        // The dashes of "555-123-4567" are dropped from the sms: address, giving "5551234567".
        assertEquals("sms:5551234567", shadowOf(alex).getNextStartedActivity().getDataString());
        alex.findViewById(R.id.btnCallCellPhoneLink).performClick();
        // Calling first asks for the CALL_PHONE permission and places no call yet.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(alex).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1000 and a granted result stand for the user allowing the call, and only
        // then does ACTION_CALL start.
        alex.onRequestPermissionsResult(1000, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(alex).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234567", call.getDataString());
    }

    @Test
    public void missingFieldsShowDashesAndTheLegend() {
        openDirectory();
        CompanyDirectoryDetailsActivity gina = details(2);
        assertEquals("gina.lowell@acme.test", text(gina, R.id.btnEmailLink));
        assertEquals("--", text(gina, R.id.btnCallCellPhoneLink));
        assertEquals("--", text(gina, R.id.btnTextCellPhoneLink));
        assertEquals("--", text(gina, R.id.tvCoDirBirthday));
        assertEquals("Tacos", text(gina, R.id.tvCoDirFoods));
        // Gina has at least one dashed field, so the legend is shown.
        assertEquals(View.VISIBLE, gina.findViewById(R.id.tvCoDirItemLegend).getVisibility());
        gina.findViewById(R.id.btnCallCellPhoneLink).performClick();
        // A dashed phone number asks for no permission, so no call can follow.
        assertNull(shadowOf(gina).getLastRequestedPermission());

        CompanyDirectoryDetailsActivity hal = details(1);
        // Hal's seven-digit number has no dashes, and the call button shows it that way.
        assertEquals("5550199", text(hal, R.id.btnCallCellPhoneLink));
        assertEquals("Text Hal", text(hal, R.id.btnTextCellPhoneLink));
        assertEquals("--", text(hal, R.id.btnEmailLink));
    }
}
