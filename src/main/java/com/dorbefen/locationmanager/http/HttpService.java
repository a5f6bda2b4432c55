/*
 * Sends one JSON body by POST and returns the status code, leaving callers to decide what counts
 * as success.
 */
package com.dorbefen.locationmanager.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the app's server.
 */
public class HttpService {
    private static final int TIMEOUT_MS = 30000;

    // Returns the HTTP status of the answer.
    public static int post(String url, String json) throws IOException {
        // openConnection does not connect yet, so the timeouts below take effect when
        // getOutputStream opens the connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // Closing the stream finishes the body before the status is read, and getResponseCode
            // then waits for the answer within the read timeout.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // Runs on success and on IOException alike, releasing the connection.
            connection.disconnect();
        }
    }
}
