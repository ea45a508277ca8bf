// Stand-in for the coolapk version page server (https://www.coolapk.com/apk/<pkg>), written from
// tasks/UpdateCheckTask: GET /apk/<pkg> answers a one-line page "<title>(<pkg>) - <version>"
// followed by exactly 19 characters, as the task's parser reads it.
// Versions come from a data file of "<package> <version>" lines, read again on every request.
package com.elmelix.pages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PageServer {

    // The 19 characters the parser cuts off after the version; the page is this one line, so they
    // end the joined first five lines.
    private static final String TAIL = " - app</title><br/>";

    private final HttpServer server;
    private final File dataFile;

    private PageServer(HttpServer server, File dataFile) {
        this.server = server;
        this.dataFile = dataFile;
    }

    public static PageServer start(File dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final PageServer pages = new PageServer(server, dataFile);
        server.createContext("/apk/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                pages.answer(exchange);
            }
        });
        server.start();
        return pages;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apk/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String pkg = exchange.getRequestURI().getPath().substring("/apk/".length());
        String version = findVersion(pkg);
        byte[] body;
        int code;
        if (version == null) {
            code = 404;
            body = ("no page for " + pkg + "\n").getBytes(StandardCharsets.UTF_8);
        } else {
            code = 200;
            body = ("<title>(" + pkg + ") - " + version + TAIL + "\n").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // The version of pkg in the data file, or null when it has no line.
    private String findVersion(String pkg) throws IOException {
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+");
            if (parts.length >= 2 && parts[0].equals(pkg)) {
                return parts[1];
            }
        }
        return null;
    }
}
