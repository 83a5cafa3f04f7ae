/*
 * Opens the history screen for a folder chosen by tag, 2 for pay stubs and 4 for W2s, and checks
 * the rows it lists. A pay stub downloads and opens in a PDF viewer once one is installed, and
 * shows "PDF Reader Not Found" before that. An expired W2 row is marked and does nothing when
 * tapped.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/** Pay stubs and W2s, downloaded and opened as PDFs. */
public class HistoryTest extends HubTestBase {
    private HistoryActivity folder(int tagId) {
        // The HistoryTagId extra chooses which folder the screen loads.
        HistoryActivity history = start(HistoryActivity.class, new Intent(app, HistoryActivity.class).putExtra("HistoryTagId", tagId));
        waitFor("the list", () -> history.findViewById(R.id.lvFolderHistory).getVisibility() == View.VISIBLE);
        return history;
    }

    @Test
    public void payStubDownloadsAndOpensThePdf() throws Exception {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        HistoryActivity payStubs = folder(2);
        ListView list = payStubs.findViewById(R.id.lvFolderHistory);
        assertEquals(2, list.getCount());
        assertEquals("12/04/2026", text(row(list, 0), R.id.tvHistoryTitle));
        // The details line begins with the file name and then an opening parenthesis.
        assertEquals(true, text(row(list, 0), R.id.tvHistoryDetails).startsWith("paystub_2026_12_04.pdf ("));

        // With activity checks on, Robolectric makes an intent that no activity resolves fail the
        // way it does on a device, so the app takes its missing-reader path.
        shadowOf(app).checkActivities(true);
        row(list, 0).performClick();
        waitForDialog("the missing reader", "PDF Reader Not Found");

        installViewer("application/pdf");
        // Row 1 is used because the row 0 attempt already ended in the dialog, and its file must
        // match "paystub_2026_11_20.pdf".
        row(list, 1).performClick();
        assertOpened(payStubs, "application/pdf", "paystub_2026_11_20.pdf");
    }

    @Test
    public void w2sListTheirOwnTagAndTheExpiredOneDoesNotDownload() {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        HistoryActivity w2s = folder(4);
        ListView list = w2s.findViewById(R.id.lvFolderHistory);
        assertEquals(2, list.getCount());
        // The first space-separated word of the details line is the file name.
        assertEquals("w2_2025.pdf", text(row(list, 0), R.id.tvHistoryDetails).split(" ")[0]);
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.tvHistoryExpired).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tvHistoryExpired).getVisibility());
        // performClick returns false when no click listener ran, so the expired row has none and
        // starts no download.
        assertEquals(false, row(list, 1).performClick());
        assertNull(shadowOf(w2s).getNextStartedActivity());
    }
}
