// Stand-in for Google Play services' Auth entry points to the Credentials API
// (not served here; see README).
// Credentials live in memory for the process: a request answers the last saved credential with a
// success Status, or, when none was saved, a failed Status (code 4, sign-in required) that has no
// resolution. Results are handed back on the calling thread; nothing shows UI.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api CREDENTIALS_API = new Api("Auth.CREDENTIALS_API");
    public static final CredentialsApi CredentialsApi = new SavedCredentials();

    private Auth() {
    }

    private static final class SavedCredentials implements CredentialsApi {
        private static final int SUCCESS = 0;
        private static final int SIGN_IN_REQUIRED = 4;

        private Credential saved;

        @Override
        public synchronized PendingResult<CredentialRequestResult> request(GoogleApiClient client,
                                                                           CredentialRequest request) {
            final Credential credential = saved;
            final Status status = new Status(credential != null ? SUCCESS : SIGN_IN_REQUIRED);
            return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
                @Override
                public Credential getCredential() {
                    return credential;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public synchronized PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            saved = credential;
            return new PendingResult<Status>(new Status(SUCCESS));
        }
    }
}
