// Stand-in for the theme server, which cannot be had. A small HTTP server on this machine that
// answers what com.evvivio.util.RequestTransport sends for ThemeRequestSender: a POST to
// /mta?type=req whose body is a PBL.ThemeRequest, answered with a PBL.ThemeResponse.
// The app reads no field of either message, so the answer is the plain message.
//
// Start (from the project root, after the build):
//   java -cp target/classes:<protobuf-java jar> com.melretia.stubs.ThemeServer [port]
// The default port 8765 is the one RequestTransport asks by default.
package com.melretia.stubs;

import com.melretia.pb.PBL;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ThemeServer {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    /** Starts the server on 127.0.0.1:port; port 0 picks a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mta", ThemeServer::handle);
        server.start();
        System.out.println("ThemeServer listening on " + server.getAddress());
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int code = 200;
        try (InputStream in = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod()) || !"type=req".equals(exchange.getRequestURI().getQuery())) {
                throw new IOException("not a theme request: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            PBL.ThemeRequest request = PBL.ThemeRequest.parseFrom(in);
            System.out.println("ThemeServer request: " + request);
            answer = PBL.ThemeResponse.newBuilder().build().toByteArray();
        } catch (IOException e) {
            code = 400;
            answer = String.valueOf(e.getMessage()).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
