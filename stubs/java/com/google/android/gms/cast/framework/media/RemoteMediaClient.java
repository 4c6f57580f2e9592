// Stand-in for the Cast framework's RemoteMediaClient (not served here; see README).
// No session exists here, so none is ever made; a load would fail as on a closed channel.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaClient {
    private static final int NOT_CONNECTED = 17;

    public interface MediaChannelResult extends Result {
    }

    private RemoteMediaClient() {
    }

    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        final Status status = new Status(NOT_CONNECTED);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public void stop() {
    }
}
