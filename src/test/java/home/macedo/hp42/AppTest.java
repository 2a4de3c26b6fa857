package home.macedo.hp42;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Module;
import stubs.Panel;

/** The app's jobs, from the launcher through Main and Bridge to the stand-ins, then Bridge's rules. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    // Set before Bridge loads, which reads them once.
    static final int LOCAL = port("hp42.local", ""), REMOTE = port("hp42.remote", "/tv/");
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences Main and Bridge write, read here to check the token, allow and run
     * keys.
     */
    SharedPreferences p = Bridge.pref(app);
    Module mod;
    Panel pan;
    Main m;
    /**
     * Null until start() runs, so down() destroys only a service that a test created.
     */
    ServiceController<Bridge> svc;

    /** Points a setting at a free loopback port. */
    static int port(String k, String path) {
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty(k, "http://127.0.0.1:" + s.getLocalPort() + path);
            return s.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void up() throws IOException {
        mod = new Module(LOCAL);
        pan = new Panel(REMOTE);
        // A new process starts with these.
        Bridge.pin = "";
        Bridge.state = "Aguardando conexão…";
        // setup() takes Main through create, start and resume, so its views are ready to click.
        m = Robolectric.buildActivity(Main.class,
                app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    @After
    public void down() {
        if (svc != null) svc.destroy();
        mod.http.stop(0);
        pan.http.stop(0);
    }

    /** Runs one more tick on the service's own thread, after any it has scheduled, then redraws. */
    void tick() throws Exception {
        // get() blocks until this tick finishes and rethrows any exception it threw; idling the
        // main looper for 800 ms then lets posted screen updates run.
        svc.get().pool.submit(svc.get()::tick).get();
        shadowOf(m.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    /** Types the code, presses the action button and creates the Bridge it asked for. */
    void start(String code) throws Exception {
        m.code.setText(code);
        m.action.performClick();
        // Only create() is called, not a start command; the tick below does the first round of
        // work.
        svc = Robolectric.buildService(Bridge.class, shadowOf(app).getNextStartedService()).create();
        tick();
    }

    String info() {
        return m.info.getText().toString();
    }

    /** Presses "Desvincular nesta TV", then the dialog's button b. */
    void unlink(int b) {
        ArrayList<View> v = new ArrayList<>();
        // Finds the button by its label under col; get(0) throws if it is missing, which fails the
        // test.
        m.col.findViewsWithText(v, "Desvincular nesta TV", View.FIND_VIEWS_WITH_TEXT);
        v.get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(b).performClick();
        shadowOf(m.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    @Test
    public void opensUnpaired() {
        assertEquals("No painel, abra Conexão → Gerar código e digite os 12 números abaixo.", info());
        assertEquals(View.VISIBLE, m.code.getVisibility());
        assertEquals("Conectar TV Box", m.action.getText().toString());
    }

    @Test
    public void pairs() throws Exception {
        // Eleven digits: the field shows an error and no service is started.
        m.code.setText("12345678901");
        m.action.performClick();
        assertEquals("Use 12 números", m.code.getError().toString());
        assertNull(shadowOf(app).getNextStartedService());
        start(pan.code);
        assertEquals(42, shadowOf(svc.get()).getLastForegroundNotificationId());
        // The token is 64 lowercase hex characters and equals what Panel stored from the pair
        // request.
        assertTrue(p.getString("token", "").matches("[0-9a-f]{64}"));
        assertEquals(p.getString("token", ""), pan.token);
        assertEquals(View.GONE, m.code.getVisibility());
    }

    @Test
    public void forwardsStatus() throws Exception {
        start(pan.code);
        // pan.d is the status from the last sync. The module reports mode "Manual", which arrives
        // as "manual"; ipAddress is left out, and the length check shows every other key is
        // forwarded: 24 keys in the reading, 23 in d.
        JSONObject d = new JSONObject(pan.d);
        assertEquals("manual", d.get("mode"));
        assertFalse(d.has("ipAddress"));
        assertEquals(mod.r.size() - 1, d.length());
        assertTrue(info(), info().startsWith("Conectado  •  "));
        // With the module server stopped, the next tick's read fails and the status line names the
        // module's address.
        mod.http.stop(0);
        tick();
        assertEquals("Sem resposta do módulo em 192.168.0.110. Nova tentativa automática.", info());
    }

    @Test
    public void relaysCommandOnlyWhenAllowed() throws Exception {
        // allow starts unchecked, so this click enables relayed commands.
        m.allow.performClick();
        start(pan.code);
        // Queues command 1; the first tick's sync receives it and sets the module's level, and the
        // second tick's sync reports the ack "1:sent".
        pan.line("level 4");
        tick();
        assertEquals(4, mod.r.get("level"));
        tick();
        assertEquals("1:sent", pan.ack);
        // With allow unchecked, command 2 still arrives but is not sent, so the level stays 4 and
        // the ack reads "2:blocked".
        m.allow.performClick();
        pan.line("level 5");
        tick();
        tick();
        assertEquals(4, mod.r.get("level"));
        assertEquals("2:blocked", pan.ack);
    }

    @Test
    public void pausesAndResumes() throws Exception {
        start(pan.code);
        assertEquals("Pausar serviço", m.action.getText().toString());
        m.action.performClick();
        // Robolectric only records stopService, so the test destroys the service itself.
        assertNotNull(shadowOf(app).getNextStoppedService());
        svc.destroy();
        shadowOf(m.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("Dispositivo vinculado. Serviço pausado.", info());
        assertEquals("Retomar leituras", m.action.getText().toString());
        pan.d = null;
        // Once paired, the code field is hidden, so an empty code resumes with the saved token;
        // clearing pan.d proves a new sync arrived.
        start("");
        assertNotNull(pan.d);
        assertTrue(info(), info().startsWith("Conectado"));
    }

    @Test
    public void unlinksOnThisTv() throws Exception {
        m.allow.performClick();
        start(pan.code);
        // The negative button leaves the token, allow and run untouched; the positive one clears
        // them, unchecks allow, stops the service and shows the code field again.
        unlink(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(p.contains("token") && p.getBoolean("allow", false) && p.getBoolean("run", false));
        unlink(AlertDialog.BUTTON_POSITIVE);
        assertFalse(p.contains("token") || p.getBoolean("allow", false) || m.allow.isChecked() || p.getBoolean("run", false));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(View.VISIBLE, m.code.getVisibility());
    }

    void assertRefused() {
        // The default of true makes an absent run key fail too, so run must be saved as false.
        assertFalse(p.contains("token") || p.getBoolean("run", true));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertEquals("Falha de pareamento. Gere um novo código no painel.", info());
    }

    @Test
    public void panelRefusalUnpairs() throws Exception {
        // Picks all zeros unless the panel's code happens to be that, so the code never matches
        // and the pair request gets 403.
        start(pan.code.equals("000000000000") ? "000000000001" : "000000000000");
        assertRefused();
        svc.destroy();
        start(pan.code);
        assertTrue(p.contains("token"));
        // After a good pairing the panel forgets the token, so the next sync is refused the same
        // way.
        pan.line("unlink");
        tick();
        assertRefused();
    }

    /** path() for command c, in the reading's mode and unit, against the reading with e's keys changed. */
    static String path(String c, String e) throws Exception {
        // The command starts in manual mode and Fahrenheit with id 1. The reading defaults to
        // level 2, setTemp 72, timer off and a powered device with no error, and e's keys override
        // those.
        return Bridge.path(merge("{id:1,mode:'manual',unit:'F'}", c), merge("{mode:'manual',tempUnit:'F',"
                + "level:2,setTemp:72,timerActive:false,power:true,childLock:false,error:false,initialized:true,"
                + "heartbeatResponded:true}", e));
    }

    static JSONObject merge(String a, String b) throws Exception {
        JSONObject x = new JSONObject(a), y = new JSONObject(b);
        // Each key of b is copied into a, replacing a key of the same name.
        for (Iterator<String> i = y.keys(); i.hasNext(); ) {
            String k = i.next();
            x.put(k, y.get(k));
        }
        return x;
    }

    @Test
    public void pathDropsStaleCommandsAndUnsafeHeater() throws Exception {
        // Level 3 goes through when prior matches the reading's level 2; a command whose mode,
        // unit or prior no longer matches the reading gives null.
        assertEquals("/level?val=3", path("{k:'level',v:3,prior:2}", "{}"));
        assertNull(path("{k:'level',v:3,prior:2,mode:'temp'}", "{}"));
        assertNull(path("{k:'level',v:3,prior:2,unit:'C'}", "{}"));
        assertNull(path("{k:'level',v:3,prior:1}", "{}"));
        // Each of these device states alone blocks the command.
        for (String e : new String[]{"{power:false}", "{childLock:true}", "{error:true}", "{initialized:false}",
                "{heartbeatResponded:false}"})
            assertNull(e, path("{k:'level',v:3,prior:2}", e));
    }

    @Test
    public void pathKeepsEachKeyInItsRangeAndModes() throws Exception {
        // Levels 0 and 6 are refused, and level is refused in temp mode. setTemp passes at 95 F
        // and 10 C in temp mode, but fails at 49 F in thermostat mode, at 72 C, and in manual
        // mode.
        assertNull(path("{k:'level',v:0,prior:2}", "{}"));
        assertNull(path("{k:'level',v:6,prior:2}", "{}"));
        assertNull(path("{k:'level',v:3,prior:2,mode:'temp'}", "{mode:'temp'}"));
        assertEquals("/settemp?val=95&unit=F", path("{k:'setTemp',v:95,prior:72,mode:'temp'}", "{mode:'temp'}"));
        assertNull(path("{k:'setTemp',v:49,prior:72,mode:'thermostat'}", "{mode:'thermostat'}"));
        assertEquals("/settemp?val=10&unit=C", path("{k:'setTemp',v:10,prior:22,mode:'temp',unit:'C'}",
                "{mode:'temp',tempUnit:'C',setTemp:22}"));
        assertNull(path("{k:'setTemp',v:72,prior:22,mode:'temp',unit:'C'}", "{mode:'temp',tempUnit:'C',setTemp:22}"));
        assertNull(path("{k:'setTemp',v:80,prior:72}", "{}"));
        // Mode weekly is accepted; eco is not.
        assertEquals("/mode/weekly", path("{k:'mode',v:'weekly',prior:'manual'}", "{}"));
        assertNull(path("{k:'mode',v:'eco',prior:'manual'}", "{}"));
    }

    @Test
    public void pathCancelsOrSetsTheTimer() throws Exception {
        // Timer 0 cancels only a running timer; 24 hours sets an off timer and 25 is refused; a
        // timer cannot be set while one runs or in thermostat mode.
        assertEquals("/timer/cancel", path("{k:'timer',v:0,prior:true}", "{timerActive:true}"));
        assertNull(path("{k:'timer',v:0,prior:false}", "{}"));
        assertEquals("/timer/set?hours=24&type=off", path("{k:'timer',v:24,prior:false}", "{}"));
        assertNull(path("{k:'timer',v:25,prior:false}", "{}"));
        assertNull(path("{k:'timer',v:2,prior:true}", "{timerActive:true}"));
        assertNull(path("{k:'timer',v:2,prior:false,mode:'thermostat'}", "{mode:'thermostat'}"));
    }

    @Test
    public void readRefusesAnotherDeviceOrMissingKey() throws Exception {
        mod.r.put("ipAddress", "192.168.0.111");
        try {
            Bridge.read();
            fail();
        } catch (IOException e) {
        }
        mod.r.put("ipAddress", "192.168.0.110");
        mod.r.remove("heartbeatResponded");
        try {
            Bridge.read();
            fail();
        } catch (IOException e) {
        }
    }
}
