/*
 * Tests SupportBridge against a local SupportServer that is started before each activity and
 * stopped afterwards. Each request carries an id, and its answer comes back to the page as a
 * window.ironSupportResponse(id, json) call, which reply finds among the recorded scripts. The
 * tests check that a posted message is listed back, that the owner count is answered on the owner
 * phone only, and that bad input or a certificate that fails the pin gets the unavailable error.
 */
package com.selnotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnotro.stubs.Phone;
import com.selnotro.stubs.PhoneKeyStore;
import com.selnotro.stubs.RecordingWebView;
import com.selnotro.stubs.SupportServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * The token is 64 lowercase hex characters, the form that requests here accept.
     */
    private static final String TOKEN = "0123456789abcdef".repeat(4);
    private SupportServer server;
    private SupportBridge support;

    @Before
    public void start() throws Exception {
        server = new SupportServer().open();
        support = Phone.bridge(Phone.start().get(), "IronSupport");
    }

    @After
    public void stop() { server.stop(); }

    /** The reply that the page's window.ironSupportResponse got for this id, or null. */
    private static JSONObject reply(String id) throws Exception {
        Phone.settle();
        JSONObject found = null;
        for (String script : RecordingWebView.take()) {
            // The text between the first "(" and the last ")" is wrapped in brackets and parsed as
            // a JSON array, whose first element is the id and whose second is the reply as a JSON
            // string.
            JSONArray arguments = new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
            if (script.startsWith("window.ironSupportResponse(") && arguments.getString(0).equals(id)) found = new JSONObject(arguments.getString(1));
        }
        return found;
    }

    private static void assertUnavailable(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("ok"));
        assertTrue(reply.getJSONObject("data").getString("error").startsWith("Support is unavailable."));
    }

    @Test
    public void aPostedMessageIsListedBack() throws Exception {
        support.requestAsync("1", "POST", TOKEN, "{\"text\":\"My watch won't sync\"}");
        // The server's status codes are passed through, so the create gives 201 and the non-JSON
        // body below gives 400.
        assertEquals(201, reply("1").getInt("status"));
        support.requestAsync("2", "GET", TOKEN, "");
        JSONObject listed = reply("2");
        assertTrue(listed.getBoolean("ok"));
        assertEquals("My watch won't sync", listed.getJSONObject("data").getJSONArray("messages").getJSONObject(0).getString("text"));
        support.requestAsync("3", "POST", TOKEN, "not json");
        assertEquals(400, reply("3").getInt("status"));
    }

    @Test
    public void theOwnerCountAnswersTheOwnerPhoneOnly() throws Exception {
        Phone.makeOwner();
        support.requestAsync("1", "POST", TOKEN, "{\"text\":\"Hello\"}");
        reply("1");
        support.ownerCountAsync("2");
        assertEquals(1, reply("2").getJSONObject("data").getInt("count"));
        // Installing a different key store makes this phone stop counting as the owner, so the
        // same count request is then refused.
        PhoneKeyStore.install();
        assertFalse(support.isOwner());
        support.ownerCountAsync("3");
        assertUnavailable(reply("3"));
    }

    @Test
    public void badRequestsAnswerUnavailableAndAMalformedIdNothing() throws Exception {
        // A malformed id such as x1 gets no reply at all, while a bad method, a bad token or a
        // body of 20,001 characters gets the unavailable error.
        support.requestAsync("x1", "GET", TOKEN, "");
        assertNull(reply("x1"));
        support.requestAsync("1", "PUT", TOKEN, "");
        assertUnavailable(reply("1"));
        support.requestAsync("2", "GET", "not-a-token", "");
        assertUnavailable(reply("2"));
        support.requestAsync("3", "POST", TOKEN, "x".repeat(20_001));
        assertUnavailable(reply("3"));
    }

    @Test
    public void aCertificateThatIsNotPinnedAnswersUnavailable() throws Exception {
        // The pin property is replaced before the request, so the connection to the test server
        // has to be refused.
        System.setProperty("iron.support.pin", "00".repeat(32));
        support.requestAsync("1", "GET", TOKEN, "");
        assertUnavailable(reply("1"));
    }
}
