/*
 * Runs BugReportService under Robolectric for each mix of recipient, Google account and android
 * ID, then checks the report file and the Gmail inserts the content resolver recorded. Every test
 * goes through runService, which sets the device up through Device and requires the service to
 * stop itself before the recorded inserts are read. The report file is deleted before each test,
 * so its presence and length reflect only that run.
 */
package com.android.bugreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BugReportServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Device.REPORT is a fixed path that outlives a single test, so without this deletion
     * noRecipientCapturesNothing could see a file left by an earlier test.
     */
    @Before
    public void deleteReport() {
        Device.REPORT.delete();
    }

    private List<InsertStatement> runService(String recipient, String account, String androidId)
            throws InterruptedException {
        Device.setUp(recipient, account, androidId);
        // Device.runService polls for up to 30 s for the service to stop itself; false means it
        // never did, and the test fails before any insert is read.
        assertTrue(Device.runService(new Intent(mApp, BugReportService.class)));
        return shadowOf(mApp.getContentResolver()).getInsertStatements();
    }

    @Test
    public void capturesAndMailsReport() throws InterruptedException {
        List<InsertStatement> mails = runService("dev@example.com", "me@gmail.com", "12ab34cd");
        assertTrue(Device.REPORT.length() > 0);
        assertEquals(1, mails.size());
        // The URI ends in the sending account because the Gmail stub builds it from the account
        // argument.
        assertEquals("content://gmail-ls/messages/me@gmail.com", mails.get(0).getUri().toString());
        ContentValues mail = mails.get(0).getContentValues();
        assertEquals("dev@example.com", mail.getAsString("toAddresses"));
        // The stub helper parses the android ID as hex, so "12ab34cd" becomes the long 0x12ab34cd,
        // which the subject shows in decimal.
        assertEquals("ANR Bugreport from " + 0x12ab34cd, mail.getAsString("subject"));
        // Only the report's file URI is looked for inside the joined attachment string; the other
        // fields are not checked.
        assertTrue(mail.getAsString("joinedAttachmentInfos")
                .contains("file:///sdcard/bugreports/auto_bugreport.txt"));
    }

    /**
     * With no Google account the report is still written, but no message is inserted.
     */
    @Test
    public void noGoogleAccountWritesReportWithoutMail() throws InterruptedException {
        assertTrue(runService("dev@example.com", null, "12ab34cd").isEmpty());
        assertTrue(Device.REPORT.length() > 0);
    }

    @Test
    public void noAndroidIdWritesReportWithoutMail() throws InterruptedException {
        // A missing android ID makes the stub helper throw, and the report is still written but no
        // mail is inserted.
        assertTrue(runService("dev@example.com", "me@gmail.com", null).isEmpty());
        assertTrue(Device.REPORT.length() > 0);
    }

    @Test
    public void noRecipientCapturesNothing() throws InterruptedException {
        // Without a recipient the service must still stop itself but write no file, which the
        // deletion before each test makes checkable.
        assertTrue(runService(null, "me@gmail.com", "12ab34cd").isEmpty());
        assertFalse(Device.REPORT.exists());
    }
}
