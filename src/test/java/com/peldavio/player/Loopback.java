/*
 * Serves the files of one folder over HTTP on loopback and counts every request in hits, so tests
 * can wait for a fetch to reach it. A path with no matching file gets a 404 with no body.
 */
package com.peldavio.player;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

// Servidor HTTP de prueba en loopback: sirve los archivos de una carpeta; lo que falta, 404.
final class Loopback implements AutoCloseable {
    final AtomicInteger hits = new AtomicInteger();
    private final HttpServer server;

    Loopback(File dir) throws Exception {
        // Port 0 lets the system pick a free port; url() reads the bound port back, so each
        // instance has its own address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            File f = new File(dir, ex.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // A length of -1 tells HttpServer that no body follows, so a 404 and an empty existing
            // file both answer without content.
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
    }

    String url(String name) { return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name; }

    @Override public void close() { server.stop(0); }
}
