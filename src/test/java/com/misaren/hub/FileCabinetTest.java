/*
 * Opens the employee's own file cabinet after a login, checks that two items are listed, and that
 * a link item starts a view of its address while a file item is downloaded and opened in a PDF
 * viewer.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/** The employee's own items, links and files. */
public class FileCabinetTest extends HubTestBase {
    @Test
    public void activeItemsListedWithTheirLinkAndFile() throws Exception {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        MyFileCabinetActivity cabinet = start(MyFileCabinetActivity.class);
        ListView list = cabinet.findViewById(R.id.lvFileCabinet);
        // The list may turn visible before its rows are filled, so both conditions are waited for.
        waitFor("the cabinet", () -> list.getVisibility() == View.VISIBLE && list.getCount() > 0);
        assertEquals(2, list.getCount());

        row(list, 1).findViewById(R.id.btnCoDocLinkHeadline).performClick();
        assertEquals("https://training.example.com/alex", shadowOf(cabinet).getNextStartedActivity().getDataString());

        // A PDF viewer must be registered before the tap, or no viewer would match the downloaded
        // file.
        installViewer("application/pdf");
        row(list, 0).findViewById(R.id.btnCoDocLinkHeadline).performClick();
        assertOpened(cabinet, "application/pdf", "offer_letter");
    }
}
