/*
 * Reacts to a broadcast by reading the anr_bugreport_recipient setting from Gservices and starting
 * BugReportService only when that setting holds a non-empty value.
 */
package com.android.bugreport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gsf.Gservices;

public class BugReportReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String dest = Gservices.getString(ctx.getContentResolver(),
                "anr_bugreport_recipient");
        // Start the service only if a recipient is set.
        if (dest != null && !"".equals(dest)) {
            // The service checks the recipient again itself, so a setting cleared after this point
            // still yields no report.
            Intent bugreportIntent = new Intent();
            bugreportIntent.setClass(ctx, BugReportService.class);
            ctx.startService(bugreportIntent);
        }
    }
}
