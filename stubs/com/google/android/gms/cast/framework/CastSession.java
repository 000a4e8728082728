package com.google.android.gms.cast.framework;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.UUID;

/** Stand-in for the Google Cast SDK's CastSession (not served here): a session with the Cast device of one route. */
public class CastSession {

    final MediaRouter.RouteInfo route;
    final String sessionId = UUID.randomUUID().toString();
    private final RemoteMediaClient remoteMediaClient;

    CastSession(MediaRouter.RouteInfo route) {
        this.route = route;
        remoteMediaClient = new RemoteMediaClient(route.getName());
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
