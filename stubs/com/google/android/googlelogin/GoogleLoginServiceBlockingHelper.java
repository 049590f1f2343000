// Stand-in for Google's sign-in service: gives the device's android ID.
package com.google.android.googlelogin;

import android.content.Context;
import android.provider.Settings;

public class GoogleLoginServiceBlockingHelper {
    private final String mAndroidId;

    public GoogleLoginServiceBlockingHelper(Context context)
            throws GoogleLoginServiceNotFoundException {
        mAndroidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (mAndroidId == null) {
            throw new GoogleLoginServiceNotFoundException("no android ID");
        }
    }

    public long getAndroidId() {
        return Long.parseLong(mAndroidId, 16);
    }

    public void close() {
    }
}
