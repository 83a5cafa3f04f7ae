/*
 * Checks the pending read-receipt list: it appears after a clock-in or a login, survives
 * recreation of the activity, opens each item's link or file, and sends an acknowledgement when a
 * box is checked. A sent acknowledgement empties the pending list and cannot be unchecked. A send
 * that fails because the service is down is reported in a Failure dialog.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;

/** Items waiting for a read receipt, acknowledged one by one. */
public class ReadReceiptsTest extends HubTestBase {
    @Test
    public void afterClockInThePendingItemIsAcknowledged() {
        // DANA first clocks in after choosing a department and job, and only then is sent to the
        // single pending item, the Employee Handbook.
        ClockInOutActivity clock = loginAs(DANA, "6640", ClockInOutActivity.class);
        waitForClockView(clock, R.id.layoutClockIn);
        selectDepartmentAndJob(clock);
        clock.HandleClockInClick(null);
        ReadReceiptsActivity receipts = follow(clock, ReadReceiptsActivity.class);
        ListView list = receipts.findViewById(R.id.lvReadReceipts);
        assertEquals(1, list.getCount());
        assertEquals("Employee Handbook", text(row(list, 0), R.id.btnCoDocLinkHeadline));

        CheckBox acknowledge = row(list, 0).findViewById(R.id.chkAcknowledge);
        acknowledge.setChecked(true);
        // The acknowledgement is sent asynchronously; once it is done nothing remains pending.
        waitFor("the receipt", () -> pendingReceipts(receipts).isEmpty());
        acknowledge.setChecked(false);
        // After acknowledging, unchecking the box has no effect and it stays checked.
        assertTrue(acknowledge.isChecked());
    }

    @Test
    public void pendingItemsOutliveRecreationAndOpenTheirLinkOrFile() throws Exception {
        loginAs(BLAIR, "7302", ReadReceiptsActivity.class);
        // Recreating the receipts screen rebuilds it, and the three pending items are still
        // listed.
        ReadReceiptsActivity receipts = (ReadReceiptsActivity) started.recreate().get();
        ListView list = receipts.findViewById(R.id.lvReadReceipts);
        assertEquals(3, list.getCount());

        // Makes Robolectric check that some installed activity handles each started intent, so a
        // file type with no viewer shows the not-found message.
        shadowOf(app).checkActivities(true);
        row(list, 2).findViewById(R.id.btnCoDocLinkHeadline).performClick();
        assertTrue(dialogTexts().contains("Viewer for this type not found"));

        // With a PDF viewer installed, the second item opens dd.pdf.
        installViewer("application/pdf");
        row(list, 1).findViewById(R.id.btnCoDocLinkHeadline).performClick();
        assertOpened(receipts, "application/pdf", "dd.pdf");

        // The file cabinet's first item opens the same PDF.
        MyFileCabinetActivity cabinet = start(MyFileCabinetActivity.class);
        ListView items = cabinet.findViewById(R.id.lvFileCabinet);
        waitFor("the cabinet", () -> items.getVisibility() == View.VISIBLE && items.getCount() > 0);
        row(items, 0).findViewById(R.id.btnCoDocLinkHeadline).performClick();
        assertOpened(cabinet, "application/pdf", "dd.pdf");
    }

    @Test
    public void aFailedReceiptShowsInADialog() {
        ReadReceiptsActivity receipts = loginAs(BLAIR, "7302", ReadReceiptsActivity.class);
        // The service is stopped before the box is checked, so the acknowledgement cannot be sent.
        standIn.stop();
        ((CheckBox) row((ListView) receipts.findViewById(R.id.lvReadReceipts), 0).findViewById(R.id.chkAcknowledge)).setChecked(true);
        waitForDialog("the failure", "Failure");
        assertTrue(dialogTexts().contains("Could not connect to the server."));
    }
}
