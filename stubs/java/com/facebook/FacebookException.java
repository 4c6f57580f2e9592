// Stand-in for the Facebook SDK's FacebookException (not served here; see README).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
