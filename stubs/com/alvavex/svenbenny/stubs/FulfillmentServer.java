// Stand-in for the fulfillment server: GET /config, POST /downloads/{id}/complete, static files.
package com.alvavex.svenbenny.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FulfillmentServer {
    private static final Pattern COMPLETE = Pattern.compile("/downloads/([^/]+)/complete");
    /** Each completion posted, as "{id} {body}", e.g. "101 mibId=5001". */
    public static final List<String> completions = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server"));
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, folder));
        server.start();
        System.out.println("fulfillment stand-in on port " + port + " serving " + folder);
        return server;
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher complete = COMPLETE.matcher(path);
        byte[] body = new byte[0];
        int status = 404;
        if ("POST".equals(method) && complete.matches()) {
            String completion = complete.group(1) + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            completions.add(completion);
            System.out.println("download complete: " + completion);
            status = 200;
        } else if ("GET".equals(method)) {
            File file = new File(folder, "/config".equals(path) ? "config.json" : path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                status = 200;
            }
        }
        System.out.println(method + " " + path + " " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
