/*
 * Stand-in for the IRON admin on the PC, the server that SupportBridge talks to: HTTPS on this
 * machine at port 8443 with its own self-signed certificate (pass pin() on as iron.support.pin).
 * /messages keeps messages per bearer token (POST adds the JSON body, GET lists them);
 * /owner/challenge issues a nonce for an owner key and /owner/count answers the number of messages
 * held once the key is the registered owner's (iron.support.owner) and signed that nonce.
 */
package com.selnotro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportServer extends LocalHttps {
    public static final int PORT = 8443;
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    /** Issued, unused nonces, each with the owner key that asked for it. */
    private final Map<String, String> nonces = new HashMap<>();

    public SupportServer() throws Exception {
        super(PORT, "localhost");
        server.createContext("/messages", this::messages);
        server.createContext("/owner/challenge", this::challenge);
        server.createContext("/owner/count", this::count);
    }

    /** Starts the server and points SupportBridge's settings at it. */
    public SupportServer open() throws Exception {
        start();
        System.setProperty("iron.support.host", "127.0.0.1");
        System.setProperty("iron.support.pin", pin());
        return this;
    }

    private void messages(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.matches("Bearer [0-9a-f]{64}")) { json(exchange, 401, error("A support token is required.")); return; }
        String token = authorization.substring(7);
        synchronized (this) {
            List<JSONObject> mine = messages.computeIfAbsent(token, key -> new ArrayList<>());
            if (exchange.getRequestMethod().equals("GET")) { json(exchange, 200, "{\"messages\":" + new JSONArray(mine) + "}"); return; }
            if (!exchange.getRequestMethod().equals("POST")) { json(exchange, 405, error("Use GET or POST.")); return; }
            try {
                JSONObject message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                mine.add(message.put("id", mine.size() + 1).put("receivedAt", System.currentTimeMillis()));
                json(exchange, 201, message.toString());
            } catch (Exception malformed) { json(exchange, 400, error("The message must be a JSON object.")); }
        }
    }

    private void challenge(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("X-Owner-Key");
        if (key == null || key.isEmpty()) { json(exchange, 400, error("X-Owner-Key is required.")); return; }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String nonce = hex(random);
        synchronized (this) { nonces.put(nonce, key); }
        json(exchange, 200, "{\"nonce\":\"" + nonce + "\"}");
    }

    private void count(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("X-Owner-Key");
        String nonce = exchange.getRequestHeaders().getFirst("X-Owner-Nonce");
        String signature = exchange.getRequestHeaders().getFirst("X-Owner-Signature");
        try {
            byte[] encoded = Base64.getDecoder().decode(key);
            if (!hex(MessageDigest.getInstance("SHA-256").digest(encoded)).equals(System.getProperty("iron.support.owner"))) { json(exchange, 403, error("This phone is not the registered owner.")); return; }
            synchronized (this) {
                // A nonce counts once, and only for the key that asked for it.
                if (nonce == null || !key.equals(nonces.remove(nonce))) { json(exchange, 403, error("The challenge is unknown or used.")); return; }
            }
            String proof = "IRON-owner-v1\n" + nonce + "\n" + exchange.getRequestMethod() + "\n/owner/count\n" + hex(MessageDigest.getInstance("SHA-256").digest(new byte[0]));
            PublicKey owner = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(owner);
            verifier.update(proof.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(signature))) { json(exchange, 403, error("The owner signature does not verify.")); return; }
            int count = 0;
            synchronized (this) { for (List<JSONObject> list : messages.values()) count += list.size(); }
            json(exchange, 200, "{\"count\":" + count + "}");
        } catch (Exception malformed) { json(exchange, 400, error("The owner proof is malformed.")); }
    }

    private static String error(String message) { return "{\"error\":" + JSONObject.quote(message) + "}"; }
}
