/*
 * Connects a WebView page to Google Play Billing and to the app's purchase server. JavaScript
 * calls arrive on the @JavascriptInterface methods and hop to the UI thread. connect needs
 * configuration and a signed-in Google account, then opens billing, and load asks the server to
 * restore access before querying owned subscriptions, then one-time purchases, then prices. Found
 * or completed purchases go through process, which has the server verify the token and stores the
 * entitlement via GooglePurchaseAccount. Every change goes through emit, which pushes getState's
 * JSON to the page; server work runs on one background thread and is dropped once closed is set or
 * the session changes.
 */
package com.selnotro.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayBillingBridge implements PurchasesUpdatedListener {
    private final Activity activity;
    private final WebView web;
    private final BillingClient client;
    private final GooglePurchaseAccount account;
    /**
     * One thread serializes all server calls, so restore, verify and referral requests never
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * details, offers and prices are keyed by plan name ("monthly", "yearly", "lifetime"); only
     * prices is locked, because getState reads it from JavaScript threads.
     */
    private final Map<String, ProductDetails> details = new HashMap<>();
    private final Map<String, String> offers = new HashMap<>();
    private final Map<String, String> prices = new HashMap<>();
    /**
     * Tokens under verification; a concurrent set because process adds from billing callbacks
     * while the worker removes.
     */
    private final Set<String> verifying = ConcurrentHashMap.newKeySet();
    /**
     * state and message are written from the worker and billing callbacks and read from JavaScript
     * threads, hence volatile.
     */
    private volatile String state = "setup";
    private volatile String message = "Google Play purchases are not available yet.";
    private volatile boolean closed;
    private volatile boolean connecting;
    /**
     * Set once restore or a Play query finds a relevant purchase; it stops price loading and
     * blocks buy.
     */
    private volatile boolean owned;
    private long lastRefresh;

    public PlayBillingBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // A sign-in restarts connect so purchases restore at once; every other account state is
        // passed straight to the page.
        this.account = new GooglePurchaseAccount(activity, (state, message) -> {
            if (closed) return;
            if (state.equals("signed-in")) connect();
            else emit(state, message);
        });
        // Purchase results arrive in onPurchasesUpdated; pending one-time purchases are enabled so
        // process can report the PENDING state.
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    private boolean configured() {
        return BuildConfig.PLAY_BILLING_ENABLED;
    }

    @JavascriptInterface
    public String getState() {
        JSONObject data = new JSONObject();
        JSONObject products = new JSONObject();
        try {
            // The lock keeps load's clear and loadProducts' puts from interleaving with this
            // iteration.
            synchronized (prices) { for (String key : prices.keySet()) products.put(key, prices.get(key)); }
            data.put("status", state).put("message", message).put("configured", configured()).put("products", products).put("signedIn", account.isSignedIn());
        } catch (JSONException ignored) {}
        return data.toString();
    }

    /**
     * state and message are stored even after close so getState stays current; only the page
     * notification is skipped.
     */
    private void emit(String state, String message) {
        this.state = state;
        this.message = message;
        if (closed) return;
        // closed is checked again because close may run between posting and running, and getState
        // is read at run time so the page gets the latest state.
        activity.runOnUiThread(() -> { if (!closed) web.evaluateJavascript("window.ironPlayBillingChanged?.(" + getState() + ")", null); });
    }

    @JavascriptInterface
    public void refresh() { activity.runOnUiThread(this::connect); }

    public void resume() {
        // lastRefresh starts at 0, so the first resume always refreshes; a resume 30 seconds after
        // a load does nothing, one 61 seconds after reconnects.
        if (System.currentTimeMillis() - lastRefresh > 60_000) refresh();
    }

    /**
     * Checks run in order: closed, configured, signed in, already connected, connection already
     * pending; each earlier failure reports its own status.
     */
    private void connect() {
        if (closed) return;
        if (!configured()) { emit("setup", "Google Play purchases are not available yet."); return; }
        if (!account.isSignedIn()) { emit("signed-out", "Sign in with Google to buy or restore access. Your workouts stay on this device."); return; }
        if (client.isReady()) { load(); return; }
        // Prevents a second startConnection while one is pending; cleared in the setup callback.
        if (connecting) return;
        connecting = true; emit("loading", "Connecting to Google Play…");
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                connecting = false;
                if (closed) return;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) load();
                else emit("error", "Unable to connect to Google Play. Please try again.");
            }
            // A disconnect only reports an error; the next refresh goes through connect again.
            @Override public void onBillingServiceDisconnected() { if (!closed) emit("error", "Google Play disconnected. Please try again."); }
        });
    }

    /**
     * Clearing every cached offer and ownership flag before the restore call, and emitting
     * "loading", stops buy from using stale offers while the reload runs.
     */
    private void load() {
        lastRefresh = System.currentTimeMillis();
        details.clear(); offers.clear(); synchronized (prices) { prices.clear(); }
        owned = false;
        emit("loading", "Checking your purchases…");
        // The session is captured on the calling thread; later steps compare against it so a
        // sign-out or account switch during the network call discards stale results.
        String session = account.session();
        worker.execute(() -> {
            try {
                JSONObject request = new JSONObject().put("package", activity.getPackageName()).put("device", new OfflineLicence(activity).getDeviceCode());
                JSONObject restored = PlayServerClient.call("/api/play/restore", request, session);
                if (closed || !account.session().equals(session) || session.isEmpty()) return;
                if (restored.optBoolean("found")) {
                    // A found entitlement must be acknowledged by the server and stored, otherwise
                    // the catch tells the user to restore rather than buy again.
                    if (!restored.optBoolean("acknowledged") || !account.saveAccess(restored.getString("entitlement"), session)) throw new Exception();
                    owned = true;
                    emit("success", "Purchase restored. Your access is ready.");
                } else account.clearAccess(session);
                activity.runOnUiThread(() -> {
                    // Chain: subscriptions, then one-time purchases, then prices; each step runs
                    // only after the previous query succeeded, and a failed query emits an error
                    // and ends the chain.
                    if (!closed && account.session().equals(session)) queryOwned(BillingClient.ProductType.SUBS, () -> queryOwned(BillingClient.ProductType.INAPP, this::loadProducts));
                });
            } catch (Exception ignored) { emit("error", "Unable to check your Google account purchases. Restore purchases to retry; do not buy again."); }
        });
    }

    private void queryOwned(String type, Runnable next) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (result, purchases) -> {
            if (closed) return;
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { emit("error", "Unable to check your purchases. Please try again."); return; }
            // Each relevant purchase marks the account as owning access and is sent for
            // verification; other products are ignored.
            for (Purchase purchase : purchases) if (relevant(purchase)) { owned = true; process(purchase); }
            next.run();
        });
    }

    /**
     * A purchase counts if any of its product ids is one of the two membership products.
     */
    private boolean relevant(Purchase p) { return p.getProducts().contains("iron_membership") || p.getProducts().contains("iron_lifetime"); }

    private void loadProducts() {
        // Owners are never shown prices; the last status stays, for example "success" from restore
        // or "verifying" from process.
        if (owned) return;
        List<QueryProductDetailsParams.Product> products = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder().setProductId("iron_lifetime").setProductType(BillingClient.ProductType.INAPP).build());
        // Only the lifetime product is requested here.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (result, found) -> {
            if (closed) return;
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { emit("error", "Unable to load Google Play prices. Please try again."); return; }
            for (ProductDetails item : found.getProductDetailsList()) {
                if (item.getProductId().equals("iron_membership") && item.getSubscriptionOfferDetails() != null) {
                    for (ProductDetails.SubscriptionOfferDetails offer : item.getSubscriptionOfferDetails()) {
                        String plan = offer.getBasePlanId();
                        // Only a base plan (no offer id) for monthly or yearly with a single
                        // infinitely recurring phase is kept, so trial and introductory offers are
                        // skipped.
                        if ((plan.equals("monthly") || plan.equals("yearly")) && offer.getOfferId() == null) {
                            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                            if (phases.size() == 1 && phases.get(0).getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                                details.put(plan, item); offers.put(plan, offer.getOfferToken());
                                synchronized (prices) { prices.put(plan, phases.get(0).getFormattedPrice()); }
                            }
                        }
                    }
                } else if (item.getProductId().equals("iron_lifetime") && item.getOneTimePurchaseOfferDetailsList() != null) {
                    List<ProductDetails.OneTimePurchaseOfferDetails> options = item.getOneTimePurchaseOfferDetailsList();
                    // Exactly one one-time offer is required, so an ambiguous listing shows no
                    // lifetime price.
                    if (options.size() == 1) { details.put("lifetime", item); offers.put("lifetime", options.get(0).getOfferToken()); synchronized (prices) { prices.put("lifetime", options.get(0).getFormattedPrice()); } }
                }
            }
            // "ready" is the only state in which buy proceeds; with no usable offers the page gets
            // "setup".
            emit(details.isEmpty() ? "setup" : "ready", details.isEmpty() ? "Paid plans are not available in Google Play yet." : "Google Play will confirm the price before payment.");
        });
    }

    @JavascriptInterface
    public void buy(String plan) {
        activity.runOnUiThread(() -> {
            if (closed) return;
            // Only "lifetime" is accepted, and only when configured, signed in, not already owning
            // access, in state "ready" and with loaded details.
            if (!"lifetime".equals(plan) || !configured() || !account.isSignedIn() || owned || !state.equals("ready") || !details.containsKey(plan)) { emit("error", "This plan is not available to buy. Refresh purchases and try again."); return; }
            ProductDetails item = details.get(plan);
            BillingFlowParams.ProductDetailsParams chosen = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(item).setOfferToken(offers.get(plan)).build();
            // The status is emitted before checkout opens; the outcome arrives later through
            // onPurchasesUpdated.
            emit("checkout", "Complete or cancel the purchase in Google Play.");
            // The account id is attached to the purchase, linking it to the signed-in Google
            // account.
            BillingResult result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(chosen)).setObfuscatedAccountId(account.accountId()).build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) emit("error", "Google Play could not open checkout. Refresh purchases and try again.");
        });
    }

    /**
     * Restore is a full reload, which asks the server before querying Google Play.
     */
    @JavascriptInterface public void restore() { refresh(); }
    @JavascriptInterface public void signIn() { if (configured()) account.signIn(); else emit("setup", "Google Play purchases are not available yet."); }
    @JavascriptInterface public void signOut() { account.signOut(); }

    /**
     * Referral updates use a separate page callback from billing status.
     */
    private void referralResult(JSONObject result) {
        if (!closed) activity.runOnUiThread(() -> { if (!closed) web.evaluateJavascript("window.ironReferralChanged?.(" + result.toString() + ")", null); });
    }
    /**
     * Local failures use the same JSON shape as a server status, with enabled and eligible false.
     */
    private void referralMessage(String message) { try { referralResult(new JSONObject().put("enabled", false).put("eligible", false).put("message", message)); } catch (JSONException ignored) {} }

    @JavascriptInterface public void referralStatus() { referralRequest(""); }

    @JavascriptInterface public void applyReferral(String code) {
        // Null or over-40-character codes are rejected before any network call; an empty code
        // means a status check only.
        if (code == null || code.length() > 40) { referralMessage("Enter a valid referral code."); return; }
        referralRequest(code);
    }

    private void referralRequest(String code) {
        if (closed) return;
        if (!configured()) { referralMessage("Referral rewards will be available when paid memberships launch."); return; }
        String session = account.session();
        // Referrals need a server session, so nothing is sent while signed out.
        if (session.isEmpty()) { referralMessage("Sign in with Google purchases to check your referral eligibility or enter a friend's code."); return; }
        worker.execute(() -> {
            try {
                JSONObject request = new JSONObject().put("package", activity.getPackageName()).put("device", new OfflineLicence(activity).getDeviceCode());
                // The claim response is discarded; status is fetched afterwards so the page sees
                // the resulting eligibility, and a failed claim skips status and shows the catch
                // message.
                if (!code.isEmpty()) { request.put("code", code); PlayServerClient.call("/api/play/referrals/claim", request, session); request.remove("code"); }
                JSONObject result = PlayServerClient.call("/api/play/referrals/status", request, session);
                if (!closed && account.session().equals(session)) referralResult(result);
            } catch (Exception ignored) { if (!closed && account.session().equals(session)) referralMessage("Unable to check referrals. Check the code and connection, then try again."); }
        });
    }

    @JavascriptInterface public void copyReferral(String code) {
        // Only codes of the form IRON- followed by three groups of four characters from A-Z and
        // 2-9 are copied; shareReferral uses the same pattern.
        if (code == null || !code.matches("IRON-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")) return;
        activity.runOnUiThread(() -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("IRON referral code", code));
        });
    }

    @JavascriptInterface public void shareReferral(String code) {
        if (code == null || !code.matches("IRON-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")) return;
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "Join me on IRON Fitness: https://workout-app.example/\nMy referral code is " + code + ". Enter it in About > Refer a friend before your first paid subscription payment.");
                activity.startActivity(Intent.createChooser(intent, "Refer a friend"));
            } catch (Exception dismissed) { referralMessage("Use Copy code to share your referral."); }
        });
    }

    @JavascriptInterface public void manage() {
        activity.runOnUiThread(() -> {
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=com.selnotro.app"))); }
            catch (Exception ignored) { emit("error", "Open Google Play → Payments & subscriptions to manage your membership."); }
        });
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (closed) return;
        // A cancelled checkout leaves access unchanged.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) { emit("cancelled", "Purchase cancelled. Your access has not changed."); return; }
        // Already-owned triggers a full connect, which restores the existing purchase.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) { connect(); return; }
        // OK with a list processes relevant purchases; OK with a null list falls through to the
        // error, as does any other code.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) { for (Purchase purchase : purchases) if (relevant(purchase)) { owned = true; process(purchase); } return; }
        emit("error", "Purchase could not be completed. Check Google Play and try again.");
    }

    private void process(Purchase purchase) {
        // Pending purchases are only reported; any other non-purchased state is ignored silently.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) { emit("pending", "Payment is pending. Access will unlock after Google confirms payment."); return; }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        // The same token may arrive from a query and from an update; only the first starts a
        // verification, and finally releases it so a later refresh can retry.
        if (!verifying.add(purchase.getPurchaseToken())) return;
        emit("verifying", "Verifying your purchase…");
        worker.execute(() -> {
            try {
                JSONObject request = new JSONObject().put("package", activity.getPackageName()).put("device", new OfflineLicence(activity).getDeviceCode())
                        .put("product", purchase.getProducts().contains("iron_lifetime") ? "iron_lifetime" : "iron_membership")
                        .put("purchaseToken", purchase.getPurchaseToken());
                // The session is read when the task runs, not when the purchase arrived.
                String session = account.session();
                JSONObject verified = PlayServerClient.call("/api/play/verify", request, session);
                // A close or session change during the call drops the result silently, with no
                // status emitted.
                if (!closed && !session.isEmpty() && account.session().equals(session)) {
                    if (!verified.optBoolean("acknowledged") || !account.saveAccess(verified.getString("entitlement"), session)) throw new Exception();
                    emit("success", "Purchase verified. Your access is ready.");
                }
            } catch (Exception ignored) {
                emit("error", "Your purchase could not be verified yet. Please use Restore purchases when connected. Do not buy again.");
            } finally { verifying.remove(purchase.getPurchaseToken()); }
        });
    }

    /**
     * closed is set first so queued callbacks and tasks return early; shutdown lets queued worker
     * tasks finish, and the closed checks then discard their results.
     */
    public void close() { closed = true; account.close(); client.endConnection(); worker.shutdown(); }
}
