/*
 * Captures a dumpstate bug report to a file on the sdcard and mails it to the recipient held in
 * the anr_bugreport_recipient setting. Each start request becomes a message handled in turn on a
 * private HandlerThread. The handler asks init to start dumpstate, copies the output dumpstate
 * writes to its reserved local socket into the file, then sends the file as an attachment through
 * the Gmail provider from the first matching Google account. onCreate must build the handler
 * before onStart queues work, and onDestroy quits the looper.
 */
package com.android.bugreport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Gmail;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;
import com.google.android.gsf.Gservices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BugReportService extends Service {
    private static final boolean LOCAL_LOGV = false;

    private static final String TAG = "BugReport";
    private static final String BUGREPORT_NAME = "auto_bugreport";
    private static final String BUGREPORT_DIR = "/sdcard/bugreports/";
    private static final String BUGREPORT_FILE_NAME = BUGREPORT_NAME + ".txt";
    /**
     * The same file as BUGREPORT_DIR plus BUGREPORT_FILE_NAME, in URI form, so the mail provider
     * can locate the attachment by URI.
     */
    private static final String BUGREPORT_URI_STRING = "file://" + BUGREPORT_DIR + BUGREPORT_FILE_NAME;

    /**
     * Serves both as the init service name passed to ctl.start and as the name of the reserved
     * socket the report is read from.
     */
    private static final String BUGREPORT_SERVICE = "dumpstate";
    private static final String GMAIL_AUTHORITY_PLUS_MESSAGES = "content://gmail-ls/messages/";

    private ContentResolver mContentResolver;

    /**
     * Both are set in onCreate; onStart and onDestroy assume they are already non-null.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    /**
     * Refers to the service itself and is set in onCreate; it serves as the Context for the
     * account and login calls made on the handler thread.
     */
    private BugReportService mInstance;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The recipient is read again here rather than taken from the message, because msg.obj
            // carries intent extras that this handler never reads.
            String dest = Gservices.getString(mContentResolver,
                    "anr_bugreport_recipient");
            // If the destination isn't set or can't be written to don't try to
            // capture a bugreport.
            if (new File(BUGREPORT_DIR).canWrite() && dest != null && !"".equals(dest)) {
                File bugreportFile = new File(BUGREPORT_DIR + BUGREPORT_FILE_NAME);
                // Mail is sent only when the copy reports success, so a failed or partial capture
                // is never attached.
                if (runBugreportService(BUGREPORT_SERVICE, bugreportFile)) {
                    List<String> toAddresses = new ArrayList<String>();
                    toAddresses.add(dest);

                    sendMail(toAddresses, bugreportFile);
                }
            }
            // Runs on every path, including skipped captures; stopSelf with a start id stops the
            // service only if no newer start request has arrived.
            BugReportService.this.stopSelf(msg.arg1);
        }

        private boolean runBugreportService(String serviceName, File target) {
            boolean success = false;

            // Writing ctl.start asks init to launch the named service; the socket may appear some
            // time after this returns.
            SystemProperties.set("ctl.start", serviceName);

            int maxRetry = 10;
            LocalSocket client = new LocalSocket();
            // On Android a socket in the "reserved" namespace corresponds to /dev/socket/.
            LocalSocketAddress address = new LocalSocketAddress(serviceName,
                    LocalSocketAddress.Namespace.RESERVED);
            // dumpstate may not have created its socket yet. Try to connect to it
            // 10 times, with a pause in between attempts. We bail out as soon
            // as we can connect.
            for (int i = 0; i < maxRetry; i++) {
                try {
                    client.connect(address);
                    break;
                } catch (IOException e) {
                    try {
                        // Each failed attempt waits one second, so the wait for dumpstate's socket
                        // is about ten seconds at most; an interrupt only shortens a single wait.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e1) { // Ignore
                    }
                }
            }

            // Now read bugreport data from the client socket.
            try {
                // copyToFile reads until dumpstate closes its end of the socket, and its result
                // becomes this method's return value.
                success = FileUtils.copyToFile(client.getInputStream(), target);
            } catch (IOException e) {
                Log.e(TAG, "Couldn't get bugreport: " + e);
            } finally {
                try {
                    // Closed in finally so the socket is released whether the copy succeeded or
                    // threw.
                    client.close();
                } catch (IOException e) { // Ignore
                }
            }

            return success;
        }

        /**
         * Send the bug report by mail through the first Google account.
         * @param toAddresses Email addresses to send the bug report to.
         */
        private void sendMail(List<String> toAddresses, File bugreportFile) {
            // Create the email message.
            ContentValues values = new ContentValues();

            // Get the account name.
            String accountName = null;
            try {
                final AccountManagerFuture<Account[]> future =
                        AccountManager.get(mInstance).getAccountsByTypeAndFeatures(
                                "com.google", new String[] {"legacy_hosted_or_google"}, null, null);
                // getResult blocks until the account query completes, which is tolerable here
                // because this runs on the handler thread, not the main thread.
                final Account[] googleAccounts = future.getResult();
                // An empty array, like any of the exceptions caught below, leaves accountName
                // null, and the mail step is then skipped.
                if (googleAccounts.length > 0) {
                    final Account googleAccount = googleAccounts[0];
                    accountName = googleAccount.name;
                }
            } catch (OperationCanceledException e) {
                // Ignore
            } catch (IOException e) {
                // Ignore
            } catch (AuthenticatorException e) {
                // Ignore
            }

            // Get the user's android ID.
            GoogleLoginServiceBlockingHelper loginServiceHelper = null;
            // The catch below returns, so androidId is always assigned wherever it is read later.
            final long androidId;
            try {
                loginServiceHelper = new GoogleLoginServiceBlockingHelper(mInstance);
                // The id is needed for the subject line; without the login service the method
                // returns before mailing, even when an account was found.
                androidId = loginServiceHelper.getAndroidId();
            } catch (GoogleLoginServiceNotFoundException e) {
                Log.e(TAG, "Couldn't get google account: " + e);
                return;
            } finally {
                // The helper is still null here when its constructor threw, so close runs only on
                // a helper that was actually created.
                if (loginServiceHelper != null) {
                    loginServiceHelper.close();
                }
            }

            if (accountName != null) {
                // Construct the bug report attachment.
                Gmail.Attachment attachment = new Gmail.Attachment();
                attachment.partId = "br";
                attachment.name = BUGREPORT_NAME;
                attachment.contentType = "text/plain";
                // The size is read from the file at send time, after the copy has finished.
                attachment.size = (int)bugreportFile.length();
                attachment.simpleContentType = "text/plain";
                attachment.origin = Gmail.AttachmentOrigin.LOCAL_FILE;
                attachment.originExtras = BUGREPORT_URI_STRING;

                // The provider expects newline-separated recipients; here the list always holds a
                // single address.
                values.put("toAddresses", TextUtils.join("\n", toAddresses));
                values.put("subject", "ANR Bugreport from " + androidId);
                // The body is the send time in epoch milliseconds, a space, then the build
                // fingerprint.
                values.put("body", System.currentTimeMillis() + " "
                        + Build.FINGERPRINT);
                values.put("joinedAttachmentInfos", attachment.toJoinedString());
                values.put("save", Boolean.FALSE);
                values.put("refMessageId", 0);

                // Send the email.
                Gmail.MessageModification.sendOrSaveNewMessage(mContentResolver, accountName, values,
                                               0L, false);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The capture waits on sockets and sleeps, so it runs on this thread instead of the main
        // thread.
        HandlerThread thread = new HandlerThread("BugReportService");
        thread.start();
        mInstance = this;
        mContentResolver = getContentResolver();
        // getLooper waits for the started thread to prepare its looper, which is why start() must
        // come first.
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Message msg = mServiceHandler.obtainMessage();
        // The start id travels with the message so the handler can pass it to stopSelf once this
        // request is done.
        msg.arg1 = startId;
        msg.obj = intent.getExtras();
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        // Quitting ends the handler thread; any messages still queued are not handled.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through start requests.
        return null;
    }
}
