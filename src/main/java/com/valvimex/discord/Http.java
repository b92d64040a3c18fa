package com.valvimex.discord;

import com.valvimex.config.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/** Minimal HTTP client for posting JSON to Discord webhooks and the bot API (no extra dependencies). */
public final class Http {

    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 15_000;
    /** A real User-Agent the way Discord and proxies expect it, instead of HttpURLConnection's default Java one. */
    public static final String USER_AGENT = "CreativeLogger (https://plugin-page.example/logger, 1.2.3)";

    /** An HTTP response. {@code retryAfterSeconds} is the server's {@code Retry-After} header, or -1 if absent. */
    public record Response(int status, String body, double retryAfterSeconds) {
        /**
         * Any 2xx counts as success; redirects and errors do not.
         */
        boolean ok() {
            return status >= 200 && status < 300;
        }
    }

    private Http() {}

    /** POST a JSON body to a webhook URL (no auth). */
    static Response post(Settings settings, String url, String json) throws IOException {
        return post(settings, url, json, null);
    }

    /** POST a JSON body, optionally with an {@code Authorization} header. */
    static Response post(Settings settings, String url, String json, String authorization) throws IOException {
        HttpURLConnection con = open(settings, url);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("User-Agent", USER_AGENT);
        if (authorization != null) con.setRequestProperty("Authorization", authorization);
        con.setDoOutput(true);

        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends a Content-Length and avoids buffering the whole body inside
        // the connection.
        con.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body);
        }
        return read(con);
    }

    /** GET a URL, optionally with an {@code Authorization} header and a User-Agent. */
    public static Response get(Settings settings, String url, String authorization, String userAgent) throws IOException {
        HttpURLConnection con = open(settings, url);
        con.setRequestMethod("GET");
        if (authorization != null) con.setRequestProperty("Authorization", authorization);
        if (userAgent != null) con.setRequestProperty("User-Agent", userAgent);
        return read(con);
    }

    private static HttpURLConnection open(Settings settings, String url) throws IOException {
        // A null settings means a direct connection; otherwise every request, webhook or bot API,
        // goes through the configured proxy.
        Proxy proxy = settings != null ? settings.getProxy() : Proxy.NO_PROXY;
        // Override with -Dcreativelogger.http=<base url> to send every request, with its own path and
        // query, to a fake Discord and Modrinth in tests.
        String base = System.getProperty("creativelogger.http", "");
        if (!base.isBlank()) {
            URI u = URI.create(url);
            url = base + u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
        }
        HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection(proxy);
        con.setConnectTimeout(CONNECT_TIMEOUT_MS);
        con.setReadTimeout(READ_TIMEOUT_MS);
        return con;
    }

    private static Response read(HttpURLConnection con) throws IOException {
        int status = con.getResponseCode();

        double retryAfter = -1;
        // Only a numeric Retry-After is used; a date form or other text leaves -1.
        String ra = con.getHeaderField("Retry-After");
        if (ra != null) {
            try {
                retryAfter = Double.parseDouble(ra);
            } catch (NumberFormatException ignored) {
                // not a number, ignore
            }
        }

        // Error statuses have their body in the error stream; getInputStream would throw for them.
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        String body = "";
        // Some responses have no body stream at all; the body is then an empty string.
        if (in != null) {
            try (InputStream s = in) {
                body = new String(s.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        con.disconnect();
        return new Response(status, body, retryAfter);
    }
}
