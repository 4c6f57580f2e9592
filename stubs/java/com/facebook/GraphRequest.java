// Stand-in for the Facebook SDK's GraphRequest (not served here; see README).
// Nothing goes over the network: executeAsync only logs, and the callback is never called.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public final class GraphRequest {
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Log.w("GraphRequest", "no network here: /me request not sent");
    }
}
