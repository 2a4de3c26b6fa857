/*
 * Stand-in for the remote panel, a server that commands other machines, so that runs and tests
 * have one on this machine. It serves plain HTTP on loopback under /tv/, shows a random 12-digit
 * pairing code, holds the one token paired with it, shows each status that Bridge syncs and hands
 * the queued command back in the next sync's reply.
 * Start by hand: java stubs/Panel.java [port], 8042 by default; then type a command to queue it
 * (level 3, setTemp 72, mode temp, timer 2, timer 0), or unlink to forget the token.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Panel {
    public final String code = String.format("%012d", (long) (new SecureRandom().nextDouble() * 1e12));
    public final HttpServer http;
    /** The paired token, the last status and ack received, and the command waiting for a sync. */
    public volatile String token, d = "{}", ack, cmd;
    int id;

    public Panel(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/tv/", this::handle);
        http.start();
        System.out.println("Painel: código de pareamento " + code);
    }

    synchronized void handle(HttpExchange x) throws IOException {
        String b = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r = null;
        String p = x.getRequestURI().getPath();
        int status = 404;
        if (p.equals("/tv/pair")) {
            status = 403;
            if (code.equals(str(raw(b, "pin")))) {
                token = str(raw(b, "token"));
                r = "{\"ok\":true}";
            }
        } else if (p.equals("/tv/sync")) {
            status = 403;
            if (token != null && token.equals(str(raw(b, "token")))) {
                d = raw(b, "d");
                ack = str(raw(b, "ack"));
                System.out.println("Painel: allow " + raw(b, "allow") + "  ack " + ack + "  d " + d);
                r = "{\"ok\":true" + (cmd == null ? "" : ",\"cmd\":" + cmd) + "}";
                cmd = null;
            }
        }
        byte[] o = (r == null ? "{\"ok\":false}" : r).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(r == null ? status : 200, o.length);
        try (OutputStream s = x.getResponseBody()) {
            s.write(o);
        }
    }

    /**
     * Takes a typed line: "unlink", or a key and a value, which becomes the command, stamped with
     * the mode, unit and prior value of the last status as the real panel would.
     */
    public synchronized void line(String s) {
        String[] w = s.trim().split("\\s+");
        if (w[0].equals("unlink")) token = null;
        else if (w.length == 2) {
            String v = w[1].matches("-?[0-9]+") ? w[1] : "\"" + w[1] + "\"";
            cmd = "{\"id\":" + ++id + ",\"k\":\"" + w[0] + "\",\"v\":" + v + ",\"mode\":" + raw(d, "mode") +
                    ",\"unit\":" + raw(d, "tempUnit") + ",\"prior\":" + raw(d, w[0].equals("timer") ? "timerActive" : w[0]) + "}";
            System.out.println("Painel: comando " + cmd);
        }
    }

    /** The JSON text of k's value in a flat object, or of the one object d that a sync holds. */
    static String raw(String j, String k) {
        Matcher m = Pattern.compile("\"" + k + "\":(\"(?:[^\"\\\\]|\\\\.)*\"|\\{[^}]*\\}|[^,}]*)").matcher(j);
        return m.find() ? m.group(1) : null;
    }

    static String str(String raw) {
        return raw == null || !raw.startsWith("\"") ? raw : raw.substring(1, raw.length() - 1);
    }

    public static void main(String[] a) throws IOException {
        Panel p = new Panel(a.length > 0 ? Integer.parseInt(a[0]) : 8042);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String s; (s = in.readLine()) != null; ) p.line(s);
    }
}
