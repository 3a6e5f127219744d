/*
 * A plain stand-in for the remote services the app reads (Reddit, Google News, Twitter,
 * OpenWeatherMap, the quote and history feeds, Google Directions), so the app's code runs where
 * those services can't be reached. Point the app at it with the system property
 * clockwise.serviceBase (e.g. http://127.0.0.1:8089). It listens on the loopback address only.
 *
 * It answers each GET with a file from the data folder: the request path with every '/' made
 * '_' (/r/android/.rss -> _r_android_.rss), or, when the folder holds one, that name + '_' + a
 * query value, the first such value in query order, raw as sent (/rss/search?q=technology ->
 * _rss_search_technology). Anything else gets 404.
 *
 * Run: java stubs/standin/StandInServer.java <port> <data folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StandInServer {

    public static HttpServer start(int port, final File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getRawPath().replace('/', '_');
                File file = new File(dataDir, name);
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String pair : query.split("&")) {
                        File withValue = new File(dataDir, name + "_" + pair.substring(pair.indexOf('=') + 1));
                        if (withValue.isFile()) {
                            file = withValue;
                            break;
                        }
                    }
                }
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
                // The data files are XML feeds or JSON
                exchange.getResponseHeaders().set("Content-Type",
                        (body.length > 0 && body[0] == '<' ? "application/xml" : "application/json") + "; charset=UTF-8");
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server on port " + args[0] + " serving " + args[1]);
    }
}
