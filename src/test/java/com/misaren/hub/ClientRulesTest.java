/*
 * Checks two client rules: how ResponseBase.Messages builds the text shown for a service reply
 * parsed by Gson, and how the private _setupGetParameters of MisarenHttpClientManager turns a
 * JSONObject into a GET query string, reached by reflection.
 */
package com.misaren.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.misaren.hub.data.MisarenHttpClientManager;
import com.misaren.hub.data.model.ResponseBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** The service's messages and the query string of a GET. */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {
    private static String messages(String json) {
        return new Gson().fromJson(json, ResponseBase.class).Messages();
    }

    @Test
    public void messagesJoinTheBrokenRulesOverTheMessage() {
        assertEquals("A B ", messages("{\"Message\":\"M\",\"BrokenRules\":[{\"Message\":\"A\"},{\"Message\":\"B\"}]}"));
        // A broken rule with no Message of its own still adds the word "null" and its trailing
        // space, since the text is built by string concatenation.
        assertEquals("null ", messages("{\"BrokenRules\":[{}]}"));
        assertEquals("M", messages("{\"Message\":\"M\",\"BrokenRules\":[]}"));
        // With neither a Message nor BrokenRules the result is null, not an empty string.
        assertNull(messages("{}"));
    }

    @Test
    public void getParametersAreEncodedIntoTheQueryString() throws Exception {
        MisarenHttpClientManager client = new MisarenHttpClientManager(RuntimeEnvironment.getApplication());
        Method setup = MisarenHttpClientManager.class.getDeclaredMethod("_setupGetParameters", JSONObject.class);
        setup.setAccessible(true);
        // Form encoding turns the space into "+", so "a b" becomes "?id=a+b".
        assertEquals("?id=a+b", setup.invoke(client, new JSONObject().put("id", "a b")));
        String two = (String) setup.invoke(client, new JSONObject().put("tagID", 4).put("x&y", "1=2"));
        // JSONObject keeps no fixed key order, so both orders are accepted; "&" and "=" inside a
        // key or value are percent-encoded so they cannot split a pair.
        assertEquals(true, two.equals("?tagID=4&x%26y=1%3D2") || two.equals("?x%26y=1%3D2&tagID=4"));
    }
}
