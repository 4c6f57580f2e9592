// Stand-in for the Facebook SDK's GraphResponse (not served here; see README).
// No request reaches the Graph API here, so no response is ever made.
package com.facebook;

public final class GraphResponse {
    private GraphResponse() {
    }
}
