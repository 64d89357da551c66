/*
 * Shows the receiver's home screen and keeps it current: render fills in the name, network address
 * with UPnP port, overlay warning and boot toggle label, and the refresh runnable repeats it every
 * 1.5 seconds while visible is true. onResume sets visible and schedules the loop, and onPause
 * clears it and removes pending callbacks so the loop stops. onCreate also stores the application
 * context for Playback and starts the receiver service.
 */
package com.example.beam.receiver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The receiver's home screen: pairing instructions, the start-with-TV toggle and a guide to
 * the display-over-apps grant.
 */
public final class ReadyActivity extends Activity {
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself only while visible, so after onPause clears the flag and removes callbacks no
     * further render runs.
     */
    public final Runnable refresh = () -> {
        render();
        if (visible) main.postDelayed(this.refresh, 1500);
    };

    public TextView hint, details, warningText;
    public View warning;
    public Button overlayButton, bootButton;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playback.appContext = getApplicationContext();
        setContentView(R.layout.activity_ready);
        hint = findViewById(R.id.ready_hint);
        details = findViewById(R.id.ready_details);
        warning = findViewById(R.id.ready_warning);
        warningText = findViewById(R.id.ready_warning_text);
        overlayButton = findViewById(R.id.ready_overlay_settings);
        bootButton = findViewById(R.id.ready_boot);

        // Tries the settings screen for this package first, then the general overlay list; the
        // first that starts ends the handler, and if both fail a toast points to the adb command.
        overlayButton.setOnClickListener((v) -> {
            for (Intent intent : kotlin.collections.CollectionsKt.listOf(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())),
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))) {
                try {
                    startActivity(intent);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    // fall back to the next settings screen
                }
            }
            Toast.makeText(this, "This TV has no such setting: use the adb command shown.",
                    Toast.LENGTH_LONG).show();
        });
        bootButton.setOnClickListener((v) -> {
            // The boot flag defaults to true, so the first tap on a fresh install stores false;
            // render then relabels the button.
            boolean on = !getSharedPreferences("receiver", MODE_PRIVATE).getBoolean("boot", true);
            getSharedPreferences("receiver", MODE_PRIVATE).edit().putBoolean("boot", on).apply();
            render();
        });
        findViewById(R.id.ready_licences).setOnClickListener((v) ->
                startActivity(new Intent(this, LicencesActivity.class)));
        ReceiverService.start(this);
    }

    @Override public final void onResume() {
        super.onResume();
        visible = true;
        render();
        // render has just run, so the first repeat comes after 1.5 seconds; the focus choice below
        // reads the warning visibility it set.
        main.postDelayed(refresh, 1500);
        // Focus the overlay button while the warning shows, else start-with-TV.
        (warning.getVisibility() == View.VISIBLE ? overlayButton : bootButton).requestFocus();
    }

    @Override public final void onPause() {
        visible = false;
        main.removeCallbacks(refresh);
        super.onPause();
    }

    public final void render() {
        String name = Prefs.friendlyName(this);
        hint.setText("In Beam Mobile, open a download, tap Cast and choose “" + name + "”.");

        String ip = Net.lanAddress();
        int port = Upnp.port;
        // The port is appended only when positive, so with Upnp.port at 0 the line shows the bare
        // address.
        details.setText("TV name    " + name + "\nAddress    " + (ip == null ? "Not connected to a network"
                : (port > 0 ? ip + ":" + port : ip)));

        // The overlay warning shows only on API level 29 and above when the app may not draw over
        // other apps; below that it stays hidden.
        boolean needOverlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this);
        warning.setVisibility(needOverlay ? View.VISIBLE : View.GONE);
        warningText.setText("Lets videos open while another app is on screen. If the button doesn't open it on this TV, run once from a computer:\n"
                + "adb shell appops set " + getPackageName() + " SYSTEM_ALERT_WINDOW allow");

        bootButton.setText(getSharedPreferences("receiver", MODE_PRIVATE).getBoolean("boot", true)
                ? "Start with TV: On" : "Start with TV: Off");
    }

    /** True while on screen. */
    public static volatile boolean visible;
}
