/*
 * Lets the http tests check what a client sent. The single context on "/" records the method,
 * path, raw query, headers and body of each request, then replies with the preset status, body and
 * optional Set-Cookie. Tests set those fields before a request and read the recorded ones after
 * the client thread is joined.
 */
package com.elmenia.util.http;

import android.content.Context;

import com.elmenia.R;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * A localhost server that answers every request with the status, body and Set-Cookie given, and
 * keeps the last request.
 */
class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Defaults: status 200 and an empty JSON object; a null setCookie sends no Set-Cookie header.
     */
    int status = 200;
    String response = "{}";
    String setCookie;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; each
     * request overwrites the previous one's values.
     */
    volatile String method, path, query;
    volatile Headers headers;
    volatile byte[] body;

    TestServer(int port) throws IOException {
        // A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            // Reads the whole request body before answering.
            body = exchange.getRequestBody().readAllBytes();
            if (setCookie != null)
                exchange.getResponseHeaders().add("Set-Cookie", setCookie);
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the string length.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** On the port of R.string.wnd_server, where the app server requests go. */
    static TestServer forWndServer(Context context) throws IOException {
        return new TestServer(URI.create(context.getString(R.string.wnd_server)).getPort());
    }

    String url() {
        // Uses the port actually bound, so it works for any port passed in.
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    String bodyText() {
        // ISO-8859-1 maps each byte to one char, so binary parts survive into the text.
        return new String(body, StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() {
        // Stops with no delay.
        server.stop(0);
    }
}
