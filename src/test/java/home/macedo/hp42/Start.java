/*
 * Runs the app in its host, Robolectric, the way Android would; not a test, so mvn test leaves it
 * out. It opens Main as the TV launcher does and prints the screen. Given -Dcode, it types the
 * code and presses the action button, ticking "Permitir ajustes" first with -Dallow; it then
 * creates the Bridge that Main asked to start and prints the status line after each tick for
 * -Dsecs seconds (60 by default). Unless set, hp42.local and hp42.remote point at the stand-ins'
 * default ports on this machine.
 */
package home.macedo.hp42;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        System.setProperty("hp42.local", System.getProperty("hp42.local", "http://127.0.0.1:8110"));
        System.setProperty("hp42.remote", System.getProperty("hp42.remote", "http://127.0.0.1:8042/tv/"));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
        Main m = Robolectric.buildActivity(Main.class, launch).setup().get();
        print(m.getWindow().getDecorView(), "");
        String code = System.getProperty("code");
        if (code == null) return;
        if (Boolean.getBoolean("allow") && !m.allow.isChecked()) m.allow.performClick();
        m.code.setText(code);
        m.action.performClick();
        if (m.code.getError() != null) System.out.println("Código: " + m.code.getError());
        Intent i = shadowOf(app).getNextStartedService();
        if (i == null) return;
        ServiceController<Bridge> s = Robolectric.buildService(Bridge.class, i).create().startCommand(0, 1);
        String last = "";
        for (long end = System.nanoTime() + Long.getLong("secs", 60) * 1_000_000_000L; System.nanoTime() < end; ) {
            Thread.sleep(800);
            shadowOf(m.getMainLooper()).idleFor(Duration.ofMillis(800));
            String t = m.info.getText().toString();
            if (!t.equals(last)) System.out.println(last = t);
            if (shadowOf(s.get()).isStoppedBySelf()) break;
        }
        s.destroy();
    }

    static void print(View v, String in) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), in + " ");
        else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 || !(v instanceof EditText) ? t.getText().toString() : "(" + t.getHint() + ")";
            System.out.println(in + (v instanceof CheckBox ? (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + s
                    : v instanceof Button ? "[ " + s + " ]" : s));
        }
    }
}
