/*
 * Supplies the receiver's name and identity: a random UUID created on first request and kept in
 * the receiver preferences, and a display name from the device name setting or the model.
 */
package com.example.beam.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

import kotlin.text.StringsKt;

/** Receiver identity: display name and a persisted UUID. */
public final class Prefs {
    private Prefs() {}

    /** Stable device UUID, generated once and stored. */
    public static synchronized String uuid(Context c) {
        SharedPreferences p = c.getSharedPreferences("receiver", Context.MODE_PRIVATE);
        String u = p.getString("uuid", null);
        if (u != null) return u;
        String fresh = UUID.randomUUID().toString();
        // apply updates the in-memory preferences at once, so with the method synchronized a
        // second caller finds this value instead of making another.
        p.edit().putString("uuid", fresh).apply();
        return fresh;
    }

    public static String friendlyName(Context c) {
        String n = null;
        try {
            n = Settings.Global.getString(c.getContentResolver(), "device_name");
        } catch (Throwable ignored) {}
        // A device name of only spaces falls through to the model; "  Den " becomes "Den (Beam)".
        if (n != null) {
            String trimmed = StringsKt.trim((CharSequence) n).toString();
            if (trimmed.length() > 0) return trimmed + " (Beam)";
        }
        String m = Build.MODEL;
        return (m != null && !StringsKt.isBlank(m) ? m : "Android TV") + " (Beam)";
    }

}
