/*
 * Builds its layout in code and gives the user control over the Bridge service. It collects the
 * 12-digit pairing code, toggles the "run" and "allow" preferences, and starts or stops the
 * service. While the activity is visible, refresh redraws the status every 800 ms from the static
 * Bridge.state and the preferences, because the service is not bound and cannot push updates.
 */
package home.macedo.hp42;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class Main extends Activity {
    EditText code;
    CheckBox allow;
    Button action;
    TextView info;
    LinearLayout col;
    SharedPreferences p;
    Handler h = new Handler();

    Runnable refresh = new Runnable() {
        public void run() {
            boolean run = p.getBoolean("run", false), paired = p.contains("token");
            String s = Bridge.state;
            // Failure messages stay visible while paused, since a denial also sets "run" to false.
            info.setText(run || s.startsWith("Falha") ? s : (paired ? "Dispositivo vinculado. Serviço pausado." :
                    "No painel, abra Conexão → Gerar código e digite os 12 números abaixo."));
            // The code field shows only while unpaired and stopped.
            code.setVisibility(run || paired ? View.GONE : View.VISIBLE);
            action.setText(run ? "Pausar serviço" : (paired ? "Retomar leituras" : "Conectar TV Box"));
            // Reschedules itself; onPause removes the pending run and onResume starts it again.
            h.postDelayed(this, 800);
        }
    };

    void add(TextView v, String t, int s, int color) {
        v.setText(t);
        v.setTextSize(s);
        v.setTextColor(color);
        v.setPadding(16, 6, 16, 6);
        col.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        p = Bridge.pref(this);
        ScrollView s = new ScrollView(this);
        s.setFillViewport(true);
        s.setBackgroundColor(0xFF101518);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        // Side padding is one ninth of the screen width, e.g. 1920 px gives 213 px.
        int pad = getResources().getDisplayMetrics().widthPixels / 9;
        col.setPadding(pad, 24, pad, 24);
        s.addView(col);
        setContentView(s);
        add(new TextView(this), "C A S A     /     C O M F O R T B I L T     •     H P 4 2", 14, 0xFFFFAE72);
        add(new TextView(this), "Central do forno", 31, Color.WHITE);
        info = new TextView(this);
        add(info, "", 17, 0xFFCEE3DC);
        info.setMinLines(2);
        code = new EditText(this);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setHint("Código temporário");
        code.setSingleLine();
        add(code, "", 22, Color.WHITE);
        allow = new CheckBox(this);
        allow.setChecked(p.getBoolean("allow", false));
        // Bridge reads "allow" on every tick, so a change applies from the next tick on.
        allow.setOnCheckedChangeListener((v, c) -> p.edit().putBoolean("allow", c).apply());
        add(allow, "Permitir ajustes pelo painel (potência, meta, modo e timer)", 15, Color.WHITE);
        action = new Button(this);
        add(action, "Conectar TV Box", 16, 0xFF141414);
        action.setOnFocusChangeListener((v, f) -> v.setBackgroundColor(f ? 0xFFFFAC69 : 0xFFC0C7C9));
        action.setBackgroundColor(0xFFC0C7C9);
        action.setOnClickListener(v -> {
            // The same button pauses while running and connects or resumes otherwise.
            if (p.getBoolean("run", false)) {
                stop();
                return;
            }
            String c = code.getText().toString().trim();
            // A code is required only when unpaired; when a token exists, Bridge ignores pin.
            if (!p.contains("token") && !c.matches("[0-9]{12}")) {
                code.setError("Use 12 números");
                code.requestFocus();
                return;
            }
            Bridge.pin = c;
            code.setText("");
            Bridge.state = "Conectando…";
            // apply updates the in-memory preferences at once, so the service's first tick already
            // sees "run".
            p.edit().putBoolean("run", true).apply();
            Bridge.start(this);
        });
        Button r = new Button(this);
        add(r, "Desvincular nesta TV", 14, Color.WHITE);
        r.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("Remover a chave local? Para revogar o acesso, use também Desvincular no painel.")
                .setPositiveButton("Remover", (d, w) -> {
                    // Stops the service before clearing the token; unchecking the box makes its
                    // listener write "allow" false again after the clear.
                    stop();
                    p.edit().clear().apply();
                    allow.setChecked(false);
                })
                .setNegativeButton("Voltar", null).show());
        add(new TextView(this), "Rede local  ·  192.168.0.110     /     Envio privado ao monitor-hp42 via HTTPS", 13, 0xFFA5B6BB);
        if (p.contains("token")) action.requestFocus();
        else code.requestFocus();
    }

    void stop() {
        // "run" is set false first, so an in-flight tick stops at its next running() check.
        p.edit().putBoolean("run", false).apply();
        stopService(new Intent(this, Bridge.class));
        Bridge.state = "Pausado";
    }

    protected void onResume() {
        super.onResume();
        refresh.run();
    }

    protected void onPause() {
        h.removeCallbacks(refresh);
        super.onPause();
    }
}
