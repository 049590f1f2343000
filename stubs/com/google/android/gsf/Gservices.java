// Stand-in for Google's services settings: reads the platform's global settings.
package com.google.android.gsf;

import android.content.ContentResolver;
import android.provider.Settings;

public class Gservices {
    public static String getString(ContentResolver resolver, String key) {
        return Settings.Global.getString(resolver, key);
    }
}
