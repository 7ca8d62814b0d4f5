/*
 * Stand-in for Instagram's private API, which can't be had here. It answers the stories tray
 * request (feed/reels_tray/) from a folder: each subfolder is an account and each image file in it
 * one story, read anew at each request. The image addresses point back to this server, which
 * serves the files under /media/. A request without a sessionid cookie gets 403 login_required.
 *
 * Run: java stubs/instagram/standin/InstagramStandIn.java PORT FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class InstagramStandIn {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Instagram stand-in on http://127.0.0.1:" + args[0] + "/api/v1/ serving " + args[1]);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/feed/reels_tray/", exchange -> tray(exchange, folder));
        server.createContext("/media/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/media/".length()));
            if (file.isFile())
                send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
            else
                send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        });
        server.start();
        return server;
    }

    private static void tray(HttpExchange exchange, File folder) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        // Any non-empty sessionid is accepted here; Instagram checks it against a real session.
        if (cookie == null || !cookie.matches("(.*;\\s*)?sessionid=[^;]+.*")) {
            send(exchange, 403, "application/json", "{\"message\":\"login_required\",\"status\":\"fail\"}".getBytes("UTF-8"));
            return;
        }
        String media = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/";
        StringBuilder json = new StringBuilder("{\"tray\":[");
        File[] accounts = folder.listFiles(File::isDirectory);
        Arrays.sort(accounts);
        for (File account : accounts) {
            File[] images = account.listFiles((dir, name) -> name.matches("(?i).+\\.(png|jpe?g)"));
            Arrays.sort(images);
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"user\":{\"username\":\"").append(account.getName()).append("\"},\"items\":[");
            for (int i = 0; i < images.length; i++)
                json.append(i == 0 ? "" : ",").append("{\"image_versions2\":{\"candidates\":[{\"url\":\"")
                        .append(media).append(account.getName()).append('/').append(images[i].getName()).append("\"}]}}");
            json.append("]}");
        }
        send(exchange, 200, "application/json", json.append("],\"status\":\"ok\"}").toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
