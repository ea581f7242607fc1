/* Stand-in for Google Play services' ApiException (not served here): a failed API call. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
