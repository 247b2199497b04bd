/*
 * Tests the purchase and tester side: PlayBillingBridge's placeholder answers and its
 * purchase-result mapping, TesterBridge's stored choice, PlayAccess token validation,
 * GooglePurchaseAccount's signed-in rules, and TesterAccess's saved window. Results sent to the
 * page are read from RecordingWebView's recorded scripts by last, which settles pending work and
 * drains the recording. PlayAccess is checked against a fixed NOW with freshly generated RSA keys,
 * while the tester and account checks use the real clock.
 */
package com.selnotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.selnotro.stubs.Phone;
import com.selnotro.stubs.RecordingWebView;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAndTesterTest {
    /**
     * NOW is a fixed epoch-millisecond time used only for the PlayAccess checks.
     */
    private static final long DAY = 86_400_000L, NOW = 1_800_000_000_000L;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Phone.start().get();
        Phone.settle();
        // Draining the recorded scripts here means last sees only scripts run by the test itself.
        RecordingWebView.take();
    }

    /** The payloads of the page callbacks of this name since the last call. */
    private static String last(String callback) throws Exception {
        Phone.settle();
        String found = null;
        for (String script : RecordingWebView.take())
            if (script.startsWith("window." + callback + "?.(")) found = script.substring(callback.length() + 10, script.length() - 1);
        return found;
    }

    @Test
    public void purchasesSayTheyAreNotAvailableInThisBuild() throws Exception {
        PlayBillingBridge billing = Phone.bridge(activity, "IronPlayBilling");
        JSONObject state = new JSONObject(billing.getState());
        assertEquals("setup", state.getString("status"));
        assertFalse(state.getBoolean("configured"));
        assertFalse(state.getBoolean("signedIn"));
        billing.signIn();
        assertEquals("Google Play purchases are not available yet.", new JSONObject(last("ironPlayBillingChanged")).getString("message"));
        billing.signOut();
        assertEquals("signed-out", new JSONObject(last("ironPlayBillingChanged")).getString("status"));
        billing.referralStatus();
        assertEquals("Referral rewards will be available when paid memberships launch.", new JSONObject(last("ironReferralChanged")).getString("message"));
        // A referral code of IRON- followed by 36 letters is refused as invalid.
        billing.applyReferral("IRON-" + "A".repeat(36));
        assertEquals("Enter a valid referral code.", new JSONObject(last("ironReferralChanged")).getString("message"));
    }

    @Test
    public void purchaseResultsAnswerCancelledOwnedAndFailed() throws Exception {
        PlayBillingBridge billing = Phone.bridge(activity, "IronPlayBilling");
        // Response codes map in order: USER_CANCELED to cancelled, ITEM_ALREADY_OWNED to setup,
        // ERROR to error, and OK with a null purchase list to error.
        String[] expected = {"cancelled", "setup", "error", "error"};
        int[] codes = {BillingClient.BillingResponseCode.USER_CANCELED, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                BillingClient.BillingResponseCode.ERROR, BillingClient.BillingResponseCode.OK};
        for (int i = 0; i < codes.length; i++) {
            billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(codes[i]).build(), null);
            assertEquals(expected[i], new JSONObject(last("ironPlayBillingChanged")).getString("status"));
        }
    }

    @Test
    public void theTesterChoiceAndCompletionAreKept() throws Exception {
        TesterBridge tester = Phone.bridge(activity, "IronTester");
        assertFalse(tester.isEnabled());
        // Choosing yes records the choice and leaves it pending until it is answered.
        tester.choose(true, "{}");
        JSONObject state = new JSONObject(last("ironTesterChanged"));
        assertEquals("yes", state.getString("choice"));
        assertTrue(state.getBoolean("pending"));
        tester.acknowledgeCompletion();
        assertTrue(new JSONObject(tester.getState()).getBoolean("completionSeen"));
        tester.choose(false, "{}");
        assertEquals("no", new JSONObject(last("ironTesterChanged")).getString("choice"));
    }

    /**
     * Builds a token as prefix.payload.signature: the JSON bytes and their SHA256withRSA
     * signature, each in URL-safe Base64 without padding.
     */
    private static String token(KeyPair keys, String prefix, JSONObject payload) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(bytes);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        return prefix + "." + url.encodeToString(bytes) + "." + url.encodeToString(signer.sign());
    }

    /**
     * The access payload names the package, device and plan, and carries issuedAt, validUntil and
     * accessExpiry in epoch milliseconds.
     */
    private static JSONObject access(String plan, long issued, long until, long expiry) throws Exception {
        return new JSONObject().put("package", "com.selnotro.app").put("device", "IRON-1").put("plan", plan)
                .put("issuedAt", issued).put("validUntil", until).put("accessExpiry", expiry);
    }

    @Test
    public void aPlayAccessTokenMustBeSignedAndNameThisAppDevicePlanAndWindow() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair(), other = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // Two tokens pass: a lifetime plan with expiry 0 and a one-day window, and a monthly plan
        // issued five minutes after NOW with a seven-day window and a 30-day expiry.
        assertNotNull(PlayAccess.validateFor(token(keys, "IRONPLAY1", access("lifetime", NOW, NOW + DAY, 0)), NOW, key, "com.selnotro.app", "IRON-1"));
        assertNotNull(PlayAccess.validateFor(token(keys, "IRONPLAY1", access("monthly", NOW + 5 * 60_000, NOW + 7 * DAY + 5 * 60_000, NOW + 30 * DAY)), NOW, key, "com.selnotro.app", "IRON-1"));
        // Each token breaks one rule: the prefix is wrong, it is signed by the other key, it names
        // another package, it names another device, the plan is weekly, it is issued 5 minutes and
        // 1 ms ahead, its window ended at NOW, its window is 7 days and 1 ms, a lifetime plan has
        // an expiry, or a yearly plan's expiry ends 1 ms before its window does.
        List<String> refused = List.of(
                token(keys, "IRONPLAY2", access("lifetime", NOW, NOW + DAY, 0)),
                token(other, "IRONPLAY1", access("lifetime", NOW, NOW + DAY, 0)),
                token(keys, "IRONPLAY1", access("lifetime", NOW, NOW + DAY, 0).put("package", "com.other")),
                token(keys, "IRONPLAY1", access("lifetime", NOW, NOW + DAY, 0).put("device", "IRON-2")),
                token(keys, "IRONPLAY1", access("weekly", NOW, NOW + DAY, NOW + DAY)),
                token(keys, "IRONPLAY1", access("lifetime", NOW + 5 * 60_000 + 1, NOW + DAY, 0)),
                token(keys, "IRONPLAY1", access("lifetime", NOW - DAY, NOW, 0)),
                token(keys, "IRONPLAY1", access("lifetime", NOW, NOW + 7 * DAY + 1, 0)),
                token(keys, "IRONPLAY1", access("lifetime", NOW, NOW + DAY, NOW + 30 * DAY)),
                token(keys, "IRONPLAY1", access("yearly", NOW, NOW + DAY, NOW + DAY - 1)));
        for (String signed : refused) assertNull(signed, PlayAccess.validateFor(signed, NOW, key, "com.selnotro.app", "IRON-1"));
        assertNull(PlayAccess.validateFor(token(keys, "IRONPLAY1", access("lifetime", NOW, NOW + DAY, 0)), NOW, "", "com.selnotro.app", "IRON-1"));
    }

    @Test
    public void aPurchaseAccountIsSignedInOnlyWithALiveSessionAndAWellFormedAccount() {
        GooglePurchaseAccount account = new GooglePurchaseAccount(activity, (state, message) -> { });
        SharedPreferences prefs = activity.getSharedPreferences("iron-play-account", 0);
        // Signing in needs a non-empty session, a 64-character lowercase account and an expiry in
        // the future; the uppercase account and the past expiry each fail, and session() then
        // returns an empty string.
        prefs.edit().putString("session", "s".repeat(40)).putString("account", "a".repeat(64)).putLong("expires", System.currentTimeMillis() + DAY).commit();
        assertTrue(account.isSignedIn());
        assertEquals("s".repeat(40), account.session());
        prefs.edit().putString("account", "A".repeat(64)).commit();
        assertFalse(account.isSignedIn());
        prefs.edit().putString("account", "a".repeat(64)).putLong("expires", System.currentTimeMillis() - 1).commit();
        assertFalse(account.isSignedIn());
        assertEquals("", account.session());
        prefs.edit().putLong("expires", System.currentTimeMillis() + DAY).putString("session", "").commit();
        assertFalse(account.isSignedIn());
    }

    /**
     * A server reply that accepts a window running from start for length, with the server's time.
     */
    private static JSONObject window(long start, long length, long server) throws Exception {
        return new JSONObject().put("accepted", true).put("startsAt", start).put("endsAt", start + length).put("serverTime", server);
    }

    @Test
    public void aTesterWindowIsSavedOnceAndCountsDownOnTheServerClock() throws Exception {
        long now = System.currentTimeMillis();
        // Saves are refused for a window 1 ms short of LENGTH, a start of 0, a server time 1 ms
        // before the start, and a reply that is not accepted.
        assertFalse(TesterAccess.save(activity, window(now, TesterAccess.LENGTH - 1, now)));
        assertFalse(TesterAccess.save(activity, window(0, TesterAccess.LENGTH, now)));
        assertFalse(TesterAccess.save(activity, window(now, TesterAccess.LENGTH, now - 1)));
        assertFalse(TesterAccess.save(activity, new JSONObject().put("accepted", false)));
        // A day and a minute left: the page is told two days.
        long start = now - TesterAccess.LENGTH + DAY + 60_000;
        assertTrue(TesterAccess.save(activity, window(start, TesterAccess.LENGTH, now)));
        // Once a window is saved, a different start is refused, while the same window saves again.
        assertFalse(TesterAccess.save(activity, window(start + 1, TesterAccess.LENGTH, now)));
        assertTrue(TesterAccess.save(activity, window(start, TesterAccess.LENGTH, now)));
        JSONObject state = TesterAccess.state(activity);
        assertEquals("active", state.getString("status"));
        assertEquals(2, state.getLong("daysLeft"));
        // The clock was seen a day on before it was set back: it does not run back.
        TesterAccess.prefs(activity).edit().putLong("last-time", now + DAY).commit();
        assertEquals(1, TesterAccess.state(activity).getLong("daysLeft"));
        TesterAccess.prefs(activity).edit().clear().commit();
        // After the preferences are cleared, a window that ended 1 ms before now still saves, and
        // it reads as completed with 0 days left.
        assertTrue(TesterAccess.save(activity, window(now - TesterAccess.LENGTH - 1, TesterAccess.LENGTH, now)));
        state = TesterAccess.state(activity);
        assertEquals("completed", state.getString("status"));
        assertEquals(0, state.getLong("daysLeft"));
    }
}
