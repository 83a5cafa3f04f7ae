/*
 * Opens the company news screen after a login and checks its two lists, company messages and
 * docs/links. A long message expands to its full text and collapses back when tapped again. A link
 * headline starts a view intent for its address, and a file headline is downloaded and opened in a
 * viewer, or produces an error dialog when nothing can view its type.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Company messages and docs/links, expanding, links and file downloads. */
// Cut-off text needs real text measurement.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanyNewsTest extends HubTestBase {
    private CompanyNewsActivity news() {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        CompanyNewsActivity news = start(CompanyNewsActivity.class);
        // The docs list becomes visible once the service has answered, so both lists are filled by
        // then.
        waitFor("the news", () -> news.findViewById(R.id.lvCompanyDocsAndLinks).getVisibility() == View.VISIBLE);
        return news;
    }

    private static View headline(ListView docs, int position) {
        // In a doc row it is the headline button, not the row, that reacts to a tap.
        return row(docs, position).findViewById(R.id.btnCoDocLinkHeadline);
    }

    @Test
    public void activeVisibleItemsListedAndLongTextExpands() {
        CompanyNewsActivity news = news();
        ListView messages = news.findViewById(R.id.lvCompanyMessages);
        ListView docs = news.findViewById(R.id.lvCompanyDocsAndLinks);
        assertEquals(2, messages.getCount());
        assertEquals("Holiday party", text(row(messages, 0), R.id.tvCoMessageHeadline));
        assertEquals(3, docs.getCount());
        assertEquals("Benefits portal", ((android.widget.Button) headline(docs, 2)).getText().toString());

        // A message short enough to fit has no expand icon; the one in row 1 is cut off, so it
        // gets one.
        assertEquals(View.INVISIBLE, row(messages, 0).findViewById(R.id.imgExpand).getVisibility());
        View longOne = row(messages, 1);
        assertEquals(View.VISIBLE, longOne.findViewById(R.id.imgExpand).getVisibility());
        // The first tap hides the cut-off preview and shows the full text; the second tap restores
        // the preview.
        longOne.performClick();
        assertEquals(View.GONE, longOne.findViewById(R.id.layoutTextPreview).getVisibility());
        assertEquals(View.VISIBLE, longOne.findViewById(R.id.tvCoMessageFull).getVisibility());
        longOne.performClick();
        assertEquals(View.VISIBLE, longOne.findViewById(R.id.layoutTextPreview).getVisibility());
        assertEquals(View.GONE, longOne.findViewById(R.id.tvCoMessageFull).getVisibility());
    }

    @Test
    public void linkOpensAViewIntentAndFileOpensInAViewer() throws Exception {
        CompanyNewsActivity news = news();
        ListView docs = news.findViewById(R.id.lvCompanyDocsAndLinks);
        headline(docs, 2).performClick();
        Intent link = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://benefits.example.com/acme", link.getDataString());

        // Doc 0 is a file whose type no installed app can view, so an error dialog appears instead
        // of a viewer.
        headline(docs, 0).performClick();
        waitForDialog("the missing viewer", "Viewer for this type not found");

        // Registering a text/plain viewer lets doc 1 open; assertOpened checks the content URI and
        // that the cached bytes match the "holidays" file.
        installViewer("text/plain");
        headline(docs, 1).performClick();
        assertOpened(news, "text/plain", "holidays");
    }
}
