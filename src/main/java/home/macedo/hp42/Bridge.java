/*
 * Runs a foreground service that polls the local heater module every seven seconds, forwards its
 * status to the remote panel and may relay one command back. tick first pairs once, trading the
 * 12-digit pin set by Main for a stored random token. It then uses read to fetch and filter the
 * module's status, and send to post it with the token, the allow flag and the previous command's
 * acknowledgement. path checks any returned command against a fresh reading before it goes to the
 * module. The static pin and state, and the preferences "run", "allow" and "token", are shared
 * with Main, and a 403 from the panel unpairs and stops the service.
 */
package home.macedo.hp42;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Bridge extends Service {
    // The system properties hp42.local and hp42.remote point a run or a test at other peers.
    static final String local = System.getProperty("hp42.local", "http://192.168.0.110");
    static final String remote = System.getProperty("hp42.remote", "https://hp42-monitor.example/tv/");
    /**
     * Static and volatile so that writes from Main's UI thread and from the pool thread are seen
     * by each other; pin is cleared after pairing or a denial.
     */
    static volatile String pin = "", state = "Aguardando conexão…";

    SharedPreferences p;
    volatile boolean alive = true;
    /**
     * A single-thread scheduler means ticks never overlap, so ack and the preference reads need no
     * locking.
     */
    ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
    /**
     * Carries the last relayed command's outcome ("id:blocked", "id:unknown" or "id:sent") into
     * the next sync; it is cleared only once the panel accepts that sync.
     */
    String ack = "";

    static SharedPreferences pref(Context c) {
        return c.getSharedPreferences("hp", MODE_PRIVATE);
    }

    static void start(Context c) {
        Intent i = new Intent(c, Bridge.class);
        // From API 26 a background start must be a foreground start, which onCreate completes by
        // calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        p = pref(this);
        Notification n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("hp42", "Monitor HP42", NotificationManager.IMPORTANCE_LOW));
            n = new Notification.Builder(this, "hp42")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle("HP42 • Casa")
                    .setContentText("Coleta de leituras ativa. Abra o aplicativo para pausar.")
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Main.class),
                            PendingIntent.FLAG_IMMUTABLE))
                    .setOngoing(true).build();
        } else
            n = new Notification.Builder(this)
                    .setSmallIcon(getApplicationInfo().icon).setContentTitle("HP42 • Casa")
                    .setContentText("Coleta de leituras ativa. Abra o aplicativo para pausar.")
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Main.class),
                            PendingIntent.FLAG_IMMUTABLE))
                    .setOngoing(true).build();
        startForeground(42, n);
        // Starts at once with a 7 s delay measured from the end of each tick, so a slow tick
        // postpones the next one instead of queuing ticks.
        pool.scheduleWithFixedDelay(this::tick, 0, 7, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent i, int f, int s) {
        // The system recreates the service after killing it; tick still checks "run", so a restart
        // after a pause does nothing.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        alive = false;
        pool.shutdownNow();
        super.onDestroy();
    }

    /**
     * Separates a pairing or authorization refusal from ordinary network failures, so tick can
     * unpair instead of retrying.
     */
    static class Denied extends IOException {
    }

    static String send(String path, JSONObject body) throws Exception {
        // A null body means a GET to the local module; any body means a JSON POST to the remote
        // panel path.
        HttpURLConnection c = (HttpURLConnection) new URL((body == null ? local : remote) + path).openConnection();
        try {
            c.setUseCaches(false);
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            c.setInstanceFollowRedirects(false);
            c.setReadTimeout(5000);
            c.setConnectTimeout(5000);
            c.setRequestProperty("Cache-Control", "no-store");
            if (body != null) {
                byte[] b = body.toString().getBytes("UTF-8");
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(b.length);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(b);
                }
            }
            int code = c.getResponseCode();
            // Only a 403 from the panel becomes Denied; a 403 from the module is an ordinary
            // failure.
            if (body != null && code == 403) throw new Denied();
            if (code != 200) throw new IOException();
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[2048];
                for (int n; (n = in.read(b)) != -1; ) {
                    out.write(b, 0, n);
                    // Caps the response: eight full 2048-byte chunks reach exactly 16384 bytes and
                    // pass, but a ninth chunk fails the read.
                    if (out.size() > 16384) throw new IOException();
                }
                return out.toString("UTF-8");
            }
        } finally {
            c.disconnect();
        }
    }

    static JSONObject read() throws Exception {
        JSONObject d = new JSONObject(send("/status", null)), x = new JSONObject();
        // Rejects the reply unless it reports the expected address and the key fields, so another
        // device at that address is not taken for the heater.
        if (!"192.168.0.110".equals(d.optString("ipAddress")) || !d.has("manualAutoTempEnabled")
                || !d.has("heartbeatResponded") || !d.has("currentTemp") || !d.has("level"))
            throw new IOException();
        // Only the listed keys are copied; opt returns null for an absent key and put with null
        // stores nothing, so missing keys stay missing.
        for (String k : "currentTemp setTemp tempUnit auxTemp auxHumidity manualAutoTempEnabled manualUseAuxTemp manualOnTemp manualOffTemp mode level timerActive timerHours timerMinutes power error errorCode childLock initialized heartbeatResponded wifiRSSI mqttConnected firmwareVersion".split(" "))
            x.put(k, d.opt(k));
        // Lowercases mode so path's comparisons against lowercase names match; a missing mode
        // throws and fails the tick.
        x.put("mode", d.getString("mode").toLowerCase(Locale.ROOT));
        return x;
    }

    /**
     * Returns the module request for a panel command, or null. A command whose mode, unit or prior
     * value differs from the current reading is dropped, because the heater changed after the
     * panel issued it.
     */
    static String path(JSONObject c, JSONObject d) throws Exception {
        String m = d.getString("mode"), t = d.getString("tempUnit"), k = c.getString("k");
        boolean on = d.getBoolean("power") && !d.getBoolean("childLock") && !d.getBoolean("error")
                && d.getBoolean("initialized") && d.getBoolean("heartbeatResponded");
        if (!on || !m.equals(c.getString("mode")) || !t.equals(c.getString("unit")) ||
                !d.get(k.equals("timer") ? "timerActive" : k).equals(c.get("prior"))) return null;
        if (k.equals("mode")) {
            String v = c.getString("v");
            return v.matches("temp|manual|thermostat|weekly") ? "/mode/" + v : null;
        }
        // getInt throws on a non-numeric v, which ends the tick through the generic catch with ack
        // left as blocked.
        int v = c.getInt("v");
        if (k.equals("level") && m.equals("manual") && v >= 1 && v <= 5) return "/level?val=" + v;
        // Bounds follow the unit: v=72 with unit F gives "/settemp?val=72&unit=F", while 72 with
        // unit C is out of range and returns null.
        if (k.equals("setTemp") && m.matches("temp|thermostat") && (("F".equals(t) && v >= 50 && v <= 95) ||
                ("C".equals(t) && v >= 10 && v <= 35))) return "/settemp?val=" + v + "&unit=" + t;
        if (k.equals("timer")) {
            // v=0 cancels an active timer; 1–24 sets an off-timer only when none is active.
            if (v == 0 && d.getBoolean("timerActive")) return "/timer/cancel";
            if (!d.getBoolean("timerActive") && m.matches("manual|temp") && v >= 1 && v <= 24)
                return "/timer/set?hours=" + v + "&type=off";
        }
        return null;
    }

    boolean running() {
        // Joins the service's own alive flag, false after onDestroy, with the user's "run"
        // preference; it is rechecked after each network call so a pause mid-tick stops further
        // effects.
        return alive && p.getBoolean("run", false);
    }

    void tick() {
        if (!running()) return;
        String stage = "painel";
        try {
            String t = p.getString("token", "");
            if (t.isEmpty()) {
                String c = pin;
                // A pin without 12 digits is treated as a denial, so the service unpairs and stops
                // instead of retrying forever.
                if (!c.matches("[0-9]{12}")) throw new Denied();
                // Two random UUIDs with their dashes removed give a 64-hex-character token.
                t = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
                if (!new JSONObject(send("pair", new JSONObject().put("pin", c).put("token", t))).getBoolean("ok"))
                    throw new IOException();
                if (!running()) return;
                // commit writes synchronously, so the token is stored before the pin is discarded.
                p.edit().putString("token", t).commit();
                pin = "";
            }
            stage = "módulo em 192.168.0.110";
            JSONObject d = read();
            if (!running()) return;
            stage = "painel";
            // Marks the sync start, so a command is sent only if everything completes within 5 s
            // of it.
            long start = SystemClock.elapsedRealtime();
            JSONObject reply = new JSONObject(send("sync", new JSONObject().put("token", t)
                    .put("allow", p.getBoolean("allow", false)).put("d", d).put("ack", ack)));
            if (!reply.getBoolean("ok")) throw new IOException();
            ack = "";
            state = "Conectado  •  " + DateFormat.format("HH:mm:ss", System.currentTimeMillis()) +
                    "     Forno  " + d.optString("currentTemp") + "°" + d.optString("tempUnit") +
                    "     Auxiliar  " + d.optString("auxTemp", "—") + "     H0" + d.optString("level");
            JSONObject c = reply.optJSONObject("cmd");
            if (c == null) return;
            // Set to blocked before any check, so every early return below reports the command as
            // not executed.
            ack = c.getString("id") + ":blocked";
            if (!running() || !p.getBoolean("allow", false)) return;
            // Validates against a fresh reading rather than d, since the sync round trip may have
            // taken time.
            stage = "módulo em 192.168.0.110";
            JSONObject now = read();
            stage = "painel";
            String out = path(c, now);
            if (out == null || SystemClock.elapsedRealtime() - start > 5000 ||
                    !running() || !p.getBoolean("allow", false)) return;
            // If the send below fails, the module may or may not have acted, hence unknown rather
            // than blocked.
            ack = c.getString("id") + ":unknown";
            stage = "módulo";
            send(out, null);
            ack = c.getString("id") + ":sent";
        } catch (Denied e) {
            // Acts only while still running; a denial after the user paused is ignored.
            if (running()) {
                p.edit().remove("token").putBoolean("run", false).commit();
                pin = "";
                state = "Falha de pareamento. Gere um novo código no painel.";
                stopSelf();
            }
        } catch (Exception e) {
            // Other failures only update the message, and the next scheduled tick retries; stage
            // names which endpoint failed.
            state = "Sem resposta do " + stage + ". Nova tentativa automática.";
        }
    }
}
