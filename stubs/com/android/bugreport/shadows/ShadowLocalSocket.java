// Stand-in for the device's init and dumpstate: once ctl.start has asked for a service,
// its reserved socket accepts a connection and streams a report of the running device.
package com.android.bugreport.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private InputStream mReport;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Unlike LocalSocket, which connects to a real named socket, this stub accepts only the
        // name held in ctl.start and serves this JVM's thread stacks from memory.
        if (!endpoint.getName().equals(SystemProperties.get("ctl.start"))) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        StringBuilder report = new StringBuilder("== dumpstate: " + new Date() + "\n"
                + "Build: " + Build.FINGERPRINT + "\n");
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            report.append("\n\"").append(thread.getKey().getName()).append("\"\n");
            for (StackTraceElement frame : thread.getValue()) {
                report.append("  at ").append(frame).append('\n');
            }
        }
        mReport = new ByteArrayInputStream(report.toString().getBytes());
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (mReport == null) {
            throw new IOException("not connected");
        }
        return mReport;
    }

    @Implementation
    protected void close() {
        mReport = null;
    }
}
