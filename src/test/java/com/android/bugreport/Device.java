package com.android.bugreport;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

import java.io.File;

/**
 * The start: plays the device and its user under Robolectric, the app's host, then
 * sends the ANR broadcast. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    static final File REPORT = new File("/sdcard/bugreports/auto_bugreport.txt");

    @Test
    public void anr() throws InterruptedException {
        setUp(System.getProperty("recipient"), System.getProperty("account"),
                System.getProperty("androidId"));
        Intent started = sendAnr();
        System.out.println("BugReportService started: " + (started != null));
        if (started != null) {
            runService(started);
            System.out.println(REPORT + ": " + REPORT.length() + " bytes");
        }
        Application app = RuntimeEnvironment.getApplication();
        for (InsertStatement mail : shadowOf(app.getContentResolver()).getInsertStatements()) {
            System.out.println("Gmail: " + mail.getUri() + " " + mail.getContentValues());
        }
    }

    /** Sets what is given and leaves unset what is null. */
    static void setUp(String recipient, String account, String androidId) {
        Application app = RuntimeEnvironment.getApplication();
        if (recipient != null) {
            Settings.Global.putString(app.getContentResolver(), "anr_bugreport_recipient",
                    recipient);
        }
        if (account != null) {
            Account google = new Account(account, "com.google");
            shadowOf(AccountManager.get(app)).addAccount(google);
            shadowOf(AccountManager.get(app)).setFeatures(google,
                    new String[] {"legacy_hosted_or_google"});
        }
        if (androidId != null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    androidId);
        }
        REPORT.getParentFile().mkdirs();
    }

    /** Sends the ANR broadcast and gives the service intent it started, or null. */
    static Intent sendAnr() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("android.intent.action.ANR"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the service as the platform would, until it stops itself or 30 s pass. */
    static boolean runService(Intent intent) throws InterruptedException {
        ServiceController<BugReportService> service =
                Robolectric.buildService(BugReportService.class, intent).create().startCommand(0, 1);
        boolean stopped = false;
        for (int i = 0; i < 300 && !stopped; i++) {
            Thread.sleep(100);
            stopped = shadowOf(service.get()).isStoppedBySelf();
        }
        service.destroy();
        return stopped;
    }
}
