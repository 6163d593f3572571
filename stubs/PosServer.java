// Stand-in for the store's POS, for runs only: on 127.0.0.1:8082 it answers the table's requests
// (TableLogin, TablePrinterSet, TableStaffLogin, TableOrder) from stubs/pos.properties and the state it
// keeps while it runs. Start it from the project's root with: java stubs/PosServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosServer {
    static final Map<Integer, String> printers = new LinkedHashMap<>();
    static List<String> staffPasswords;
    static final Map<String, Integer> devicePrinter = new HashMap<>();   // device_id -> printer_id, 0 for none
    static final Map<String, Integer> openTables = new HashMap<>();     // device_id -> people

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (FileReader in = new FileReader("stubs/pos.properties")) {
            settings.load(in);
        }
        for (String printer : settings.getProperty("printers", "").split("\\s*,\\s*")) {
            String[] idName = printer.split(":", 2);
            printers.put(Integer.parseInt(idName[0].trim()), idName[1].trim());
        }
        staffPasswords = Arrays.asList(settings.getProperty("staff_passwords", "").split("\\s*,\\s*"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8082), 0);
        server.createContext("/", PosServer::handle);
        server.start();
        System.out.println("PosServer: listening on 127.0.0.1:8082 with printers " + printers);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String method = form.get("method");
        String content = form.getOrDefault("content", "");
        String device = field(content, "device_id");
        String answer;
        if ("TableLogin".equals(method)) {
            devicePrinter.putIfAbsent(device, 0);
            StringBuilder list = new StringBuilder();
            for (Map.Entry<Integer, String> p : printers.entrySet()) {
                list.append(list.length() == 0 ? "" : ",").append("{\"printer_id\":").append(p.getKey())
                        .append(",\"printer_name\":\"").append(p.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
            }
            int isTablePrinter = devicePrinter.get(device) != 0 ? 1 : 0;
            System.out.println("PosServer: device " + device + " at " + field(content, "device_ip") + " logged in, printer " + devicePrinter.get(device));
            answer = success("{\"is_table_printer\":" + isTablePrinter + ",\"printer_list\":[" + list + "]}");
        } else if ("TablePrinterSet".equals(method)) {
            int printer = Integer.parseInt(field(content, "printer_id"));
            if (printers.containsKey(printer)) {
                devicePrinter.put(device, printer);
                System.out.println("PosServer: device " + device + " prints on " + printer + " (" + printers.get(printer) + ")");
                answer = success("{}");
            } else {
                System.out.println("PosServer: device " + device + " asked for unknown printer " + printer);
                answer = failure("unknown printer");
            }
        } else if ("TableStaffLogin".equals(method)) {
            boolean staff = staffPasswords.contains(field(content, "password"));
            System.out.println("PosServer: staff login on device " + device + (staff ? " accepted" : " refused"));
            answer = staff ? success("{}") : failure("wrong password");
        } else if ("TableOrder".equals(method)) {
            if (devicePrinter.containsKey(device)) {
                int people = Integer.parseInt(field(content, "peoplenum"));
                openTables.put(device, people);
                System.out.println("PosServer: device " + device + " opened a table for " + people + " people");
                answer = success("{}");
            } else {
                System.out.println("PosServer: table order from device " + device + " that has not logged in");
                answer = failure("device not logged in");
            }
        } else {
            System.out.println("PosServer: unknown method " + method);
            answer = failure("unknown method");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String success(String data) {
        return "{\"error_msg\":\"Successes\",\"data\":" + data + "}";
    }

    static String failure(String reason) {
        return "{\"error_msg\":\"" + reason + "\"}";
    }

    // a value of the flat JSON object that the app sends: a string unquoted, or a number
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }
}
