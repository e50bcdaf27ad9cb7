/*
 * Stand-in for the channel-list server behind http://channels.example/list.php, which can't be
 * had here. It serves a data file at /list.php as the splash reads it: a JSON array of
 * {id, channelname, channelstream}. The app reaches it through the JVM's proxy setting
 * (http.proxyHost / http.proxyPort), so its URL stays as it is.
 */
package channelserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ChannelServer {

    /** Serves the file at /list.php on a loopback port (0 picks a free one); the file is read on each request. */
    public static HttpServer start(int port, final Path list) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/list.php", exchange -> {
            byte[] body = Files.readAllBytes(list);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Points this JVM's HTTP proxy at the server, so requests for channels.example reach it. */
    public static void useAsProxy(HttpServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }
}
