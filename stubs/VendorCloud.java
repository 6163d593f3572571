// Stand-in for the vendor's cloud API (api.vendor.example), for runs only: on 127.0.0.1:80 it answers
// the store login (get_display_host.php) from stubs/cloud.properties and keeps uploaded log zips.
// Start it from the project's root with: java stubs/VendorCloud.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VendorCloud {
    static final Properties stores = new Properties();
    static Path uploadFolder;

    public static void main(String[] args) throws IOException {
        try (FileReader in = new FileReader("stubs/cloud.properties")) {
            stores.load(in);
        }
        uploadFolder = Files.createTempDirectory("smarttable-uploads");
        System.out.println("VendorCloud: uploaded logs go to " + uploadFolder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/get_display_host.php", VendorCloud::displayHost);
        server.createContext("/api/get_display_host.php", VendorCloud::displayHost);
        server.createContext("/upload_log.php", VendorCloud::uploadLog);
        server.createContext("/api/upload_log.php", VendorCloud::uploadLog);
        server.start();
        System.out.println("VendorCloud: listening on 127.0.0.1:80");
    }

    static String caller(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    static String[] store(HttpExchange ex) {
        String row = stores.getProperty(caller(ex));
        return row == null ? null : row.split("\\s*,\\s*");
    }

    static void displayHost(HttpExchange ex) throws IOException {
        String[] store = store(ex);
        String json = store == null
                ? "{\"user_id\":0,\"www_ip\":\"\",\"ip\":\"\"}"
                : "{\"user_id\":" + Integer.parseInt(store[0]) + ",\"www_ip\":\"" + store[1] + "\",\"ip\":\"" + store[2] + "\"}";
        System.out.println("VendorCloud: store login from " + caller(ex) + " -> " + json);
        answer(ex, json);
    }

    static void uploadLog(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (store(ex) == null) {
            System.out.println("VendorCloud: log upload from unknown " + caller(ex) + " refused");
            answer(ex, "Access Denied.");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String name = (query.get("user_id") + "_" + query.get("app")).replaceAll("[^A-Za-z0-9_-]", "") + ".zip";
        Files.write(uploadFolder.resolve(name), body);
        System.out.println("VendorCloud: saved " + body.length + " bytes as " + uploadFolder.resolve(name));
        answer(ex, "OK");
    }

    static void answer(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
