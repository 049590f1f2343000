// Stand-in for Google's sign-in service: thrown when the device has no android ID.
package com.google.android.googlelogin;

public class GoogleLoginServiceNotFoundException extends Exception {
    public GoogleLoginServiceNotFoundException(String message) {
        super(message);
    }
}
