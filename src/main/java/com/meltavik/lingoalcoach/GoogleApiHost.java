package com.meltavik.lingoalcoach;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Used on Activity level, so Activity lifecycle and callback methods can be
 * handled directly.
 *
 * Encapsulates GoogleApiClient, handles connection and result callbacks,
 * accesses Credential API. Currently implemented to retrieve and save
 * credentials only.
 */
public class GoogleApiHost implements GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener {

    public final static int reqCodeCredentials = 1000;
    public final static int reqCodeCredentialsSave = 1001;

    private GoogleApiClient mCredentialsClient;
    private BGActivity activity;
    // used during login process for retrieved credentials:
    private Credential retrievedCredential;
    private Status retrievedStatus;
    private boolean readyCredentialsClient;
    private boolean readyAppStart;
    private boolean postponeResolution;
    /**
     * These fields are static, so a save asked for on one host can be finished by another host's
     * onConnected.
     */
    private static String emailToSave = "";
    private static String passwordToSave = "";
    Runnable resolutionCallback;


    public GoogleApiHost(BGActivity activity) {
        this.activity = activity;

        // using autoManage eliminates need for onStart()/onStop() connect/disconnect
        mCredentialsClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .enableAutoManage(activity, this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        readyCredentialsClient = true;
        // A pending save takes priority over retrieval in onConnected; a retrieval requested
        // meanwhile stays pending until a later connect.
        if (emailToSave.length() > 0 && passwordToSave.length() > 0) {
            saveCredentialsInt();
        } else {
            if (readyAppStart) {
                retrieveCredentialsInt(!postponeResolution);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    // ----  Credential retrieval  ----

    public void retrieveCredentials(boolean immediate) {
        readyAppStart = true;
        // A call made before connecting is kept in readyAppStart and postponeResolution and runs
        // from onConnected.
        this.postponeResolution = !immediate;
        if (readyCredentialsClient) {
            retrieveCredentialsInt(immediate);
        }
    }

    /**
     * Requests the saved password credentials.
     *
     * @param immediate true to hand a retrieved credential to the sign-in and start a needed
     *                  resolution at once; false to keep the credential or status for later
     */
    private void retrieveCredentialsInt(final boolean immediate) {
        // Clears the pending flag and the previous result, so isPendingResolution is false until
        // the new result arrives.
        readyAppStart = false;
        retrievedCredential = null;
        retrievedStatus = null;

        if (mCredentialsClient == null) {
            return;
        }

        CredentialRequest request = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();

        Auth.CredentialsApi.request(mCredentialsClient, request).setResultCallback(
                new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(CredentialRequestResult result) {
                        // With immediate the result is handed on at once instead of kept, so the
                        // stored fields are cleared again.
                        if (immediate) {
                            retrievedCredential = null;
                            retrievedStatus = null;
                        }
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            // Successfully read a Credential without prompting the user
                            Credential credential = result.getCredential();
                            if (immediate) {
                                onCredentialRetrieved(credential);
                            } else {
                                retrievedCredential = credential;
                            }
                        } else {
                            // the status may need a resolution, e.g. the user picking a credential
                            if (immediate) {
                                resolveResult(status);
                            } else {
                                retrievedStatus = status;
                            }
                        }
                    }
                });
    }

    /**
     * Passes a password credential (one without account type) on to the sign-in.
     */
    private void onCredentialRetrieved(Credential credential) {
        // Only credentials without an account type carry a password; others, such as Google
        // sign-in accounts, are ignored.
        String accountType = credential.getAccountType();
        if (accountType == null) {
            String email = credential.getId();
            String password = credential.getPassword();
            showSignin(email, password);
        }
    }

    /**
     *
     * @return  true if request is recognized (supposed to be used in activity.onActivityResult())
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, boolean immediate) {
        if (requestCode == reqCodeCredentials) {
            if (resultCode == Activity.RESULT_OK) {
                Credential credential = data
                        .getParcelableExtra("com.google.android.gms.credentials.Credential");
                if (immediate) {
                    onCredentialRetrieved(credential);
                } else {
                    retrievedCredential = credential;
                }

            } else {
                Log.e("poly", "Credential Read: NOT OK");
            }
            // The callback runs whether or not a credential was picked, so resolveSavedPassword
            // always completes.
            // Cleared before it runs, so a later result does not run it again.
            if (resolutionCallback != null) {
                Runnable callback = resolutionCallback;
                resolutionCallback = null;
                callback.run();
            }
            return true;
        }
        return false;
    }

    /**
     *
     * @return  true if current retrievedCredential is yet pending resolution
     */
    public boolean isPendingResolution() {
        // True when no credential was read directly but a status was kept, so a resolution may
        // still give one.
        return retrievedCredential == null && retrievedStatus != null;
    }

    /**
     * Starts the pending resolution and runs the callback once it has finished;
     * without a resolvable status the callback is run at once.
     */
    public void resolveSavedPassword(Runnable callback) {
        // Cleared first so a callback from an earlier call cannot run when a later resolution
        // returns.
        resolutionCallback = null;
        if (retrievedCredential == null && retrievedStatus != null &&
                retrievedStatus.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            resolutionCallback = callback;
            resolveResult(retrievedStatus);
        } else {
            callback.run();
        }
    }

    public String getEmail() {
        return retrievedCredential == null ? "" : retrievedCredential.getId();
    }

    public String getPassword() {
        return retrievedCredential == null ? "" : retrievedCredential.getPassword();
    }

    /**
     * retrievedStatus is null before a failed retrieval finishes, and resolveResult then throws
     * NullPointerException.
     */
    public boolean startResolution() {
        return resolveResult(retrievedStatus);
    }

    /**
     * Starts the resolution of a resolvable status.
     *
     * @return true if the resolution was started
     */
    private boolean resolveResult(Status status) {
        // Only RESOLUTION_REQUIRED starts the chooser UI; other failures return false without
        // showing anything.
        if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED /* resolvable status */) {
            try {
                status.startResolutionForResult(activity, reqCodeCredentials);
                return true;
            } catch (IntentSender.SendIntentException ex) {
                Log.e("poly", "STATUS: Failed to send resolution.", ex);
                return false;
            }
        } else {
            Log.e("poly", "no credentials retrieved");
            return false;
        }
    }

    private void showSignin(String email, String password) {
    }

    // ----  Credential saving  ----
    public void saveCredentials(String email, String password) {
        emailToSave = email;
        passwordToSave = password;
        saveCredentialsInt();
    }

    /**
     * CredentialsApi.save might show UI to save credentials when there is a conflict
     * (meaning that there is a credential with the same account ID already saved
     * with a different password).
     */
    private void saveCredentialsInt() {
        // An empty email or password stops the save; before the client connects the values stay
        // and onConnected saves them.
        if (!readyCredentialsClient || mCredentialsClient == null ||
                emailToSave.length() == 0 || passwordToSave.length() == 0) {
            return;
        }

        // no account type is set
        Credential credential = new Credential.Builder(emailToSave)
                .setPassword(passwordToSave)
                .build();

        // Cleared before the asynchronous save so the next onConnected does not save the same
        // credential again.
        emailToSave = "";
        passwordToSave = "";

        Auth.CredentialsApi.save(mCredentialsClient, credential).setResultCallback(
                new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            Log.d("poly", "credentials saved");
                        } else if (status.hasResolution()) {
                            // Try to resolve the save request. This will prompt the user if
                            // the credential is new.
                            try {
                                status.startResolutionForResult(activity, reqCodeCredentialsSave);
                            } catch (IntentSender.SendIntentException ex) {
                                Log.e("poly", "Failed to send resolution for saving credentials.", ex);
                            }
                        } else {
                            Log.e("poly", "Saving credentials failed");
                        }
                    }
                });
    }
}
