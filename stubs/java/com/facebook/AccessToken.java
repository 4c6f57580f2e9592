// Stand-in for the Facebook SDK's AccessToken (not served here; see README).
// No Facebook account exists here, so no token is ever made.
package com.facebook;

public final class AccessToken {
    private AccessToken() {
    }
}
