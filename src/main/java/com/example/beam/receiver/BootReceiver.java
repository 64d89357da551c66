/*
 * Calls ReceiverService.start when the system reports boot completion, unless the private "receiver"
 * preferences set "boot" to false. It always starts when this app's package is replaced.
 */
package com.example.beam.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/** Starts the receiver after boot (unless the "boot" preference is off) and after an app update. */
public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    String action = intent.getAction();
    if (action == null) return;
    switch (action) {
      case Intent.ACTION_BOOT_COMPLETED:
        if (context.getSharedPreferences("receiver", Context.MODE_PRIVATE)
                .getBoolean("boot", true)) {
          ReceiverService.start(context);
        }
        break;
      case Intent.ACTION_MY_PACKAGE_REPLACED:
        ReceiverService.start(context);
        break;
      default:
        break;
    }
  }
}
