/*
 * Calls GetBucketItemFile three times on one logged-in session: a known item, an unknown one, then
 * the known one again after the server restarts.
 */
package com.misaren.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misaren.hub.data.MisarenServiceAPIClient;
import com.misaren.hub.data.MisarenStreamingAPIClientCallback;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.HubStandIn;

/** The streaming call's outcomes: the bytes on 200, expiry on 401, a message on any other status. */
public class StreamingDownloadTest extends HubTestBase {
    /**
     * A single slot the anonymous callback can write, holding the bytes on success or the message
     * on failure. It is reset to null before each call so waitFor sees only the new answer.
     */
    private final Object[] outcome = new Object[1];

    private void download(MyFileCabinetActivity activity, String bucketItemId) {
        outcome[0] = null;
        MisarenServiceAPIClient.Instance(activity).GetBucketItemFile(bucketItemId, null, new MisarenStreamingAPIClientCallback() {
            @Override
            public void onSuccess(byte[] result) {
                outcome[0] = result;
            }

            @Override
            public void onFailure(String message) {
                outcome[0] = message;
            }
        });
    }

    @Test
    public void okUnknownAndUnauthorized() throws Exception {
        loginAs(ALEX, "4821", ClockInOutActivity.class);
        MyFileCabinetActivity activity = start(MyFileCabinetActivity.class);

        download(activity, "BI-2001");
        waitFor("the bytes", () -> outcome[0] != null);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/offer_letter")), (byte[]) outcome[0]);

        download(activity, "BI-9999");
        waitFor("the failure", () -> outcome[0] != null);
        // HubState.bucketItemContents answers 404 for an id that no visible item has; the client
        // is expected to turn that into this generic message.
        assertEquals("An unexpected error has occured. Please try again.", outcome[0]);

        // The server restarts on the same port so the client still reaches it. The fresh HubState
        // has no sessions, so the old token gets a 401.
        int port = standIn.port();
        standIn.stop();
        standIn = HubStandIn.start(port);
        download(activity, "BI-2001");
        // The test waits on the logout, not the outcome, because on a 401 neither callback is
        // expected to fire.
        waitFor("the expiry", () -> !HubUtils.GetCurrentHubRegistration(app).IsLoggedIn);
        assertTrue(dialogTexts().contains("Session Expired"));
        assertEquals(null, outcome[0]);
    }
}
