/*
 * Checks that the ANR broadcast starts BugReportService only when a recipient is set, using Device
 * to write the setting and send the broadcast.
 */
package com.android.bugreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BugReportReceiverTest {
    @Test
    public void anrStartsServiceOnlyWithRecipient() {
        // With the recipient set to an empty string, the broadcast must start no service, so
        // sendAnr gives null.
        Device.setUp("", null, null);
        assertNull(Device.sendAnr());

        // Setting an address overwrites the earlier value in the same test, and only the started
        // component's class name is compared.
        Device.setUp("dev@example.com", null, null);
        assertEquals(BugReportService.class.getName(),
                Device.sendAnr().getComponent().getClassName());
    }
}
