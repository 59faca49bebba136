/*
 * Sends every video cloud request as a JSON POST and hands the parsed answer back on the main
 * thread. One shared instance owns the Gson, the main-thread Handler and the session token, and
 * creates the three API objects, which call back into its post methods. Each request runs off the
 * main thread, on a new thread or on a given executor. It builds the body from the current token
 * and the data, requires HTTP 200, reads the body as UTF-8 and parses it into the requested type.
 * Any IOException or RuntimeException on the way becomes an onError call on the main thread.
 */
package com.syvoria.video.openapi;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * The video cloud client: one JSON POST a request, to &lt;address&gt;/openapi/&lt;method&gt;, with the
 * session token and the request's data; the answer's body is the response object.
 */
public class ConfigManager {
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final ConfigManager instance = new ConfigManager();
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built here so all API objects share this manager's token, Gson and handler.
     */
    private final OpenApi openApi = new OpenApi(this);
    private final DeviceApi deviceApi = new DeviceApi(this);
    private final DeviceControlApi deviceControlApi = new DeviceControlApi(this);
    /**
     * Read by send when each request is built, so a setToken call affects only requests sent after
     * it.
     */
    private String token = "";

    public static ConfigManager getInstance() {
        return instance;
    }

    /** The video cloud's address; the system property "openapi.url" points it elsewhere. */
    public static String getServerUrl() {
        // The property is read on every send, so setting it changes the address from the next
        // request on.
        return System.getProperty("openapi.url", "https://openapi.easy4ip.com:443");
    }

    public OpenApi getOpenApi() {
        return openApi;
    }

    public DeviceApi getDeviceApi() {
        return deviceApi;
    }

    public DeviceControlApi getDeviceControlApi() {
        return deviceControlApi;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** Runs the request on its own thread and answers on the main thread. */
    <T> void post(final String method, final Object data, final Class<T> type, final ApiCallback<T> callback) {
        // A new thread per request, so requests made through this overload can finish and answer
        // in any order.
        post(new Executor() {
            @Override
            public void execute(Runnable request) {
                new Thread(request).start();
            }
        }, method, data, type, callback);
    }

    /** Runs the request with that executor (one that keeps the order of its requests, say) and answers on the main thread. */
    <T> void post(Executor executor, final String method, final Object data, final Class<T> type, final ApiCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A malformed body makes Gson throw a RuntimeException, which the catch below
                    // turns into onError like a network failure.
                    final T response = gson.fromJson(send(method, data), type);
                    // Posting through the main-looper Handler is what puts both callbacks on the
                    // main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response);
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    // Only IOException and RuntimeException are caught; any other Throwable ends
                    // the worker without calling the callback.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    private String send(String method, Object data) throws IOException {
        // The body is always {"token": ..., "data": ...}; data is the request object turned into
        // JSON.
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        // A Map becomes a JSON object of its entries; a RequestData class becomes an object of its
        // public fields.
        body.add("data", gson.toJsonTree(data));
        HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + "/openapi/" + method).openConnection();
        // The 5000 ms limit covers connecting only; reading the answer uses the connection's
        // default read timeout.
        conn.setConnectTimeout(5000);
        // Needed before getOutputStream, or the connection refuses to take a request body.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        // Closing the stream finishes the body before getResponseCode sends the request and waits
        // for the status.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200, even another 2xx, becomes an IOException such as "deviceSdStatus:
        // HTTP 500".
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException(method + ": HTTP " + conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4096-byte chunks until read returns -1 at the end of the body.
            for (int n; (n = in.read(buffer)) != -1; )
                text.write(buffer, 0, n);
            // Decoding only after all bytes are collected keeps a multi-byte character split
            // across two reads intact.
            return text.toString("UTF-8");
        }
    }
}
