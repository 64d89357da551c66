/*
 * Loads the raw licences resource as UTF-8 text into the screen's text view when the activity is
 * created, then gives focus to the scrolling container so a remote can scroll it.
 */
package com.example.beam.receiver;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/** Shows the bundled open-source licence attributions (resource res/raw/licences). */
public final class LicencesActivity extends Activity {

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licences);
        String text;
        try {
            // Any failure opening or reading the resource lands in the catch below and leaves the
            // text view empty rather than ending the activity.
            InputStream in = getResources().openRawResource(R.raw.licences);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8), 8192)) {
                StringWriter out = new StringWriter();
                char[] buffer = new char[8192];
                // read returns -1 at end of stream, which ends the loop; each pass copies only the
                // chars actually read.
                for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                    out.write(buffer, 0, read);
                }
                text = out.toString();
            }
        } catch (Throwable t) {
            text = "";
        }
        ((TextView) findViewById(R.id.licences_text)).setText(text);
        findViewById(R.id.licences_scroll).requestFocus();
    }
}
