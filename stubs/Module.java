/*
 * Stand-in for the heater module, a device on the local network, so that runs and tests have one
 * on this machine. It serves plain HTTP on loopback and holds one reading: GET /status returns it,
 * and each request that Bridge.path can produce changes it and answers 200; anything else is 404.
 * Start by hand: java stubs/Module.java [port], 8110 by default.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Module {
    /** The reading, in the device's own spelling; it reports the address that Bridge expects. */
    public final Map<String, Object> r = new LinkedHashMap<>();
    public final HttpServer http;

    public Module(int port) throws IOException {
        Object[] kv = {"ipAddress", "192.168.0.110", "mode", "Manual",
                "tempUnit", "F", "currentTemp", 68, "setTemp", 72, "auxTemp", 66, "auxHumidity", 40,
                "manualAutoTempEnabled", false, "manualUseAuxTemp", false, "manualOnTemp", 66,
                "manualOffTemp", 74, "level", 2, "timerActive", false, "timerHours", 0, "timerMinutes", 0,
                "power", true, "error", false, "errorCode", 0, "childLock", false, "initialized", true,
                "heartbeatResponded", true, "wifiRSSI", -58, "mqttConnected", false, "firmwareVersion", "2.1.4"};
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    synchronized void handle(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath(), q = x.getRequestURI().getQuery(), m;
        boolean ok = true;
        try {
            if (p.startsWith("/mode/") && (m = p.substring(6)).matches("temp|manual|thermostat|weekly"))
                r.put("mode", Character.toUpperCase(m.charAt(0)) + m.substring(1));
            else if (p.equals("/level")) r.put("level", Integer.parseInt(arg(q, "val")));
            else if (p.equals("/settemp")) {
                r.put("setTemp", Integer.parseInt(arg(q, "val")));
                r.put("tempUnit", arg(q, "unit"));
            } else if (p.equals("/timer/cancel")) {
                r.put("timerActive", false);
                r.put("timerHours", 0);
            } else if (p.equals("/timer/set") && "off".equals(arg(q, "type"))) {
                r.put("timerActive", true);
                r.put("timerHours", Integer.parseInt(arg(q, "hours")));
            } else ok = p.equals("/status");
        } catch (NumberFormatException e) {
            ok = false;
        }
        if (ok && !p.equals("/status")) System.out.println("Módulo: " + x.getRequestURI() + " -> " + json());
        byte[] b = (ok ? json() : "{}").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(ok ? 200 : 404, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    static String arg(String q, String k) {
        Matcher m = Pattern.compile("(?:^|&)" + k + "=([^&]*)").matcher(q == null ? "" : q);
        return m.find() ? m.group(1) : "";
    }

    String json() {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Object> e : r.entrySet()) {
            Object v = e.getValue();
            s.append(s.length() == 0 ? "{" : ",").append('"').append(e.getKey()).append("\":")
                    .append(v instanceof String ? "\"" + v + "\"" : v);
        }
        return s.append("}").toString();
    }

    public static void main(String[] a) throws IOException {
        Module m = new Module(a.length > 0 ? Integer.parseInt(a[0]) : 8110);
        System.out.println("Módulo em http://127.0.0.1:" + m.http.getAddress().getPort() + "/status: " + m.json());
    }
}
