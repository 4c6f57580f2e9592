// Stand-in for Google Play services' CredentialsApi (not served here; see README).
// The one implementation is Auth.CredentialsApi.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface CredentialsApi {
    PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request);

    PendingResult<Status> save(GoogleApiClient client, Credential credential);
}
