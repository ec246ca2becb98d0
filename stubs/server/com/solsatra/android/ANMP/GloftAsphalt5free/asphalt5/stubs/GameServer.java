/*
 * Streams bytes from byteAt through zlib in 64 KiB blocks, with a daemon thread for each request.
 * The constructor starts listening at once, and url reports the port actually bound, which is the
 * one to use when port 0 is passed. Stop ends the server without waiting.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the game's download server, which is not rebuilt. On loopback, at one path, it
 * answers with one zlib stream of length bytes, each computed from its position (byteAt): the
 * game's files back to back. The stream is stored, not compressed, so that little of it is on its
 * way when the server stops. Any other path answers 404.
 */
public class GameServer {
    private final HttpServer server;

    private final String path;

    public GameServer(int port, String path, long length) throws IOException {
        this.path = path;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals(path)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            byte[] block = new byte[65536];
            try (OutputStream out = new DeflaterOutputStream(exchange.getResponseBody(), new Deflater(Deflater.NO_COMPRESSION))) {
                for (long position = 0; position < length; position += block.length) {
                    int size = (int) Math.min(block.length, length - position);
                    for (int i = 0; i < size; i++) {
                        block[i] = byteAt(position + i);
                    }
                    out.write(block, 0, size);
                }
            } catch (IOException e) {
                // the client hung up
            }
            exchange.close();
        });
        // each request on a thread of its own, which ends with it
        this.server.setExecutor(request -> {
            Thread thread = new Thread(request);
            thread.setDaemon(true);
            thread.start();
        });
        this.server.start();
    }

    public static byte byteAt(long position) {
        return (byte) (position ^ position >>> 8 ^ position >>> 16);
    }

    public String url() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + this.path;
    }

    public void stop() {
        this.server.stop(0);
    }
}
