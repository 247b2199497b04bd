/*
 * Signs the user in with Google for purchase access. A nonce from the purchase server goes into a
 * Credential Manager request for a Google ID token, and that token is exchanged for a server
 * session. Session, account and expiry are stored in private preferences. Progress reaches the
 * result callback on the UI thread as state and message pairs: loading, signed-in, signed-out or
 * error. A generation counter ties each async step to the attempt that started it, so signOut() or
 * a newer attempt makes late results be ignored. The synchronized methods and the block in
 * complete() keep preference writes from interleaving with sign-out.
 */
package com.selnotro.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONObject;

final class GooglePurchaseAccount {
    private final Activity activity;
    private final SharedPreferences prefs;
    private final BiConsumer<String, String> result;
    private final CredentialManager manager;
    /**
     * A single thread runs server calls in order, so a sign-out call queued after a session
     * exchange runs after it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private CancellationSignal cancellation;
    /**
     * busy allows one attempt at a time; closed stops all further callbacks.
     */
    private volatile boolean closed, busy;
    private volatile long generation;

    GooglePurchaseAccount(Activity activity, BiConsumer<String, String> result) {
        this.activity = activity;
        this.result = result;
        manager = CredentialManager.create(activity);
        prefs = activity.getSharedPreferences("iron-play-account", Context.MODE_PRIVATE);
    }

    /**
     * Signed in only with a future expiry, a non-empty session and a 64-character lowercase hex
     * account. Once expired, session() and accountId() return "".
     */
    boolean isSignedIn() {
        return prefs.getLong("expires", 0) > System.currentTimeMillis()
                && !prefs.getString("session", "").isEmpty()
                && prefs.getString("account", "").matches("[a-f0-9]{64}");
    }
    String session() { return isSignedIn() ? prefs.getString("session", "") : ""; }
    String accountId() { return isSignedIn() ? prefs.getString("account", "") : ""; }
    /**
     * Body shared by every server call: the package name plus the device code from OfflineLicence.
     */
    private JSONObject request() throws Exception {
        return new JSONObject().put("package", activity.getPackageName())
                .put("device", new OfflineLicence(activity).getDeviceCode());
    }
    /**
     * closed is checked again on the UI thread because close() may run between posting and
     * delivery.
     */
    private void emit(String state, String message) {
        if (!closed) activity.runOnUiThread(() -> {
            if (!closed) result.accept(state, message);
        });
    }

    synchronized void signIn() {
        if (closed || busy) return;
        // Each attempt takes a new generation, and any later bump makes its callbacks stale.
        long attempt = ++generation;
        busy = true;
        emit("loading", "Opening Google sign-in…");
        worker.execute(() -> {
            try {
                JSONObject challenge = PlayServerClient.call("/api/play/challenge", request(), "");
                String nonce = challenge.getString("nonce");
                // A nonce outside 32–128 characters is handled like an unreachable server.
                if (nonce.length() < 32 || nonce.length() > 128) throw new Exception();
                activity.runOnUiThread(() -> {
                    // Dropped if signOut() or close() ran while the nonce was being fetched.
                    if (closed || generation != attempt) return;
                    try {
                        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(BuildConfig.PLAY_GOOGLE_CLIENT_ID)
                                .setNonce(nonce).build();
                        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
                        cancellation = new CancellationSignal();
                        // The executor passed here makes Credential Manager deliver its callbacks
                        // on the UI thread.
                        manager.getCredentialAsync(activity, request, cancellation,
                                command -> activity.runOnUiThread(command),
                                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                    public void onResult(GetCredentialResponse response) {
                                        if (closed || generation != attempt) return;
                                        try {
                                            GoogleIdTokenCredential token = GoogleIdTokenCredential.createFrom(
                                                    response.getCredential().getData());
                                            complete(token.getIdToken(), attempt);
                                        } catch (Exception ignored) {
                                            busy = false;
                                            emit("error", "Google sign-in could not be read. Please try again.");
                                        }
                                    }
                                    public void onError(GetCredentialException ignored) {
                                        // Only generation is checked. A cancel from signOut()
                                        // arrives after generation was bumped and is dropped, so
                                        // no second signed-out message is shown.
                                        if (generation != attempt) return;
                                        busy = false;
                                        emit("signed-out", "Google sign-in was not completed. Your workouts and activation have not changed.");
                                    }
                                });
                    } catch (Exception ignored) {
                        busy = false;
                        emit("error", "Google sign-in could not open. Please try again.");
                    }
                });
            } catch (Exception ignored) {
                busy = false;
                emit("error", "Google sign-in is unavailable. Please try again when connected.");
            }
        });
    }

    /**
     * Saves access only while the stored session still equals the one the data was fetched for, so
     * a response for a session signed out in the meantime is not kept.
     */
    synchronized boolean saveAccess(String signed, String expected) {
        return !closed && !expected.isEmpty() && session().equals(expected)
                && PlayAccess.save(activity, signed, System.currentTimeMillis());
    }
    /**
     * Same session guard as saveAccess(), so a stale caller cannot wipe access for a newer
     * sign-in.
     */
    synchronized void clearAccess(String expected) {
        if (closed || expected.isEmpty() || !session().equals(expected)) return;
        activity.getSharedPreferences("iron-play-access", Context.MODE_PRIVATE).edit().clear().commit();
    }
    private void complete(String idToken, long attempt) {
        // Runs on the worker. busy is cleared in finally only if this attempt is still current, so
        // an attempt that was replaced never clears the flag of the newer one.
        worker.execute(() -> {
            try {
                JSONObject response = PlayServerClient.call("/api/play/session",
                        request().put("googleIdToken", idToken), "");
                String session = response.getString("session");
                String account = response.getString("accountId");
                long expires = response.getLong("expiresAt");
                // Rejects sessions outside 32–256 characters, a malformed account, or an expiry
                // that is past or over 31 days away. An expiry of now plus 32 days exceeds 31 ×
                // 86,400,000 ms and fails.
                if (session.length() < 32 || session.length() > 256 || !account.matches("[a-f0-9]{64}")
                        || expires <= System.currentTimeMillis()
                        || expires > System.currentTimeMillis() + 31L * 86_400_000L) throw new Exception();
                // Uses the same monitor as signOut(), so a sign-out cannot slip between the
                // generation test and the write.
                synchronized (this) {
                    if (closed || generation != attempt) return;
                    if (!prefs.edit().putString("session", session).putString("account", account)
                            .putLong("expires", expires).commit()) throw new Exception();
                    // Access stored for any earlier account is discarded once a new session is
                    // saved.
                    activity.getSharedPreferences("iron-play-access", Context.MODE_PRIVATE).edit().clear().commit();
                }
                emit("signed-in", "Signed in with Google. Checking your purchases…");
            } catch (Exception ignored) {
                emit("error", "Google sign-in could not be verified. Please try again.");
            } finally { if (generation == attempt) busy = false; }
        });
    }
    /**
     * Bumps generation first so in-flight steps are ignored. The session is captured before the
     * local state is cleared, so the server sign-out can still name it.
     */
    synchronized void signOut() {
        if (closed) return;
        generation++;
        busy = false;
        if (cancellation != null) cancellation.cancel();
        String session = session();
        prefs.edit().clear().commit();
        activity.getSharedPreferences("iron-play-access", Context.MODE_PRIVATE).edit().clear().commit();
        worker.execute(() -> {
            // Best effort only: local state is already gone, and server failures are ignored.
            try { if (!session.isEmpty()) PlayServerClient.call("/api/play/signout", request(), session); }
            catch (Exception ignored) {}
        });
        // Clears the credential state on the UI thread and ignores the result either way.
        activity.runOnUiThread(() -> manager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null,
                command -> activity.runOnUiThread(command),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    public void onResult(Void ignored) {}
                    public void onError(ClearCredentialException ignored) {}
                }));
        emit("signed-out", "Signed out of Google purchases. Your workouts and manual activation are kept.");
    }
    synchronized void close() {
        closed = true;
        if (cancellation != null) cancellation.cancel();
        // shutdown() still runs tasks already queued, such as a server sign-out, but accepts no
        // new ones.
        worker.shutdown();
    }
}
