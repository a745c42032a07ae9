/*
 * Each get runs on a shared thread pool, opens a connection with 15-second connect and read
 * timeouts and reads the whole body. Only status 200 counts as success. Any other status or any
 * exception ends in onError with the exception's message. Exactly one callback fires per call,
 * always posted to the main thread, and the connection is disconnected afterwards in every case.
 */
package com.free.base.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP GET on a background thread; the callback runs on the main thread. Java's standard proxy
 * settings (http.proxyHost, http.proxyPort) apply.
 */
public final class HttpClient {
    /**
     * A cached pool makes threads on demand and reuses idle ones, so concurrent requests do not
     * wait for each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private HttpClient() {
    }

    public static void get(final String url, final HttpCallback callback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Thrown into the catch below, so a 404 reaches onError as "HTTP 404 for "
                    // followed by the url.
                    throw new IOException("HTTP " + code + " for " + url);
                }
                String body;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    // Decoded as UTF-8 whatever charset the response headers name.
                    body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
                MAIN_HANDLER.post(() -> callback.onSuccess(body));
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null", so onError never
                // receives null.
                String message = String.valueOf(e.getMessage());
                MAIN_HANDLER.post(() -> callback.onError(message));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    public interface HttpCallback {
        void onSuccess(String response);

        void onError(String message);
    }
}
