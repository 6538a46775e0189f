/*
 * post hands each request to one daemon worker, so SDK requests run one after another in the order
 * they were posted. send opens the connection, adds the customer id header and an HMAC signature
 * from sign, writes the body and reads the reply. The callback then hears once per request:
 * onRequestCompleted for a 2xx status, or onRequestFailed with the status and body otherwise, or
 * with -1 and the exception text when any step throws.
 */
package app.analytics.core.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.cache.strings.KeyNames;

/**
 * Posts a JSON body, signed for the customer, on one background thread shared by every SDK
 * request; the callback is told on that thread.
 */
public class HttpHelper {
    /**
     * Applies to connecting and to each read separately, so a slow reply can take longer than 10 s
     * in total.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * A single worker means a slow or unreachable server holds up every later SDK request queued
     * behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "aly-http");
        // Daemon, so a queued or stuck request does not keep the process from exiting.
        t.setDaemon(true);
        return t;
    });

    public static void post(final String url, final String customerId, final String secretKey,
                            final String body, final HttpCallback callback) {
        EXECUTOR.execute(() -> send(url, customerId, secretKey, body, callback));
    }

    /** Hex HMAC-SHA256 of the body made with the secret key. */
    private static String sign(String secretKey, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, so the 32-byte HMAC-SHA256 becomes a 64-character
            // signature.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void send(String url, String customerId, String secretKey, String body,
                             HttpCallback callback) {
        int code;
        String text;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty(KeyNames.HEADER_CUSTOMER_ID, customerId);
            // The signature covers exactly the UTF-8 bytes written below, so the body must not
            // change between signing and writing.
            conn.setRequestProperty(KeyNames.HEADER_SIGNATURE, sign(secretKey, body));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            code = conn.getResponseCode();
            // Bodies of 400 and above come on the error stream, which may be null; the text is
            // then empty.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] chunk = new byte[4096];
                    // Copies 4096-byte chunks until read returns -1 at end of stream.
                    for (int n; (n = is.read(chunk)) > 0; ) {
                        buf.write(chunk, 0, n);
                    }
                }
            }
            text = buf.toString("UTF-8");
            conn.disconnect();
        } catch (Exception e) {
            // A bad URL, a timeout, a refused connection or a null argument all end here with -1
            // instead of an HTTP status.
            callback.onRequestFailed(String.valueOf(e), -1);
            return;
        }
        // 3xx statuses count as failures, with whatever body came on the input stream.
        if (code >= 200 && code < 300) {
            callback.onRequestCompleted(text, code);
        } else {
            callback.onRequestFailed(text, code);
        }
    }
}
