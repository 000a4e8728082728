package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Google Cast SDK's SessionManager (not served here): starts a CastSession when
 * the router selects a Cast route, ends it when that route is unselected, and resumes one on a
 * Cast route that is already selected when the CastContext is created.
 */
public class SessionManager extends MediaRouter.Callback {

    private final Set<SessionManagerListener<CastSession>> listeners = new LinkedHashSet<SessionManagerListener<CastSession>>();
    private final CastContext castContext;
    private CastSession session;

    SessionManager(CastContext castContext, MediaRouter router) {
        this.castContext = castContext;
        router.addCallback(this);
        if (CastContext.isCastRoute(router.getSelectedRoute())) {
            final CastSession resumed = session = new CastSession(router.getSelectedRoute());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (SessionManagerListener<CastSession> listener : listeners()) {
                        listener.onSessionResuming(resumed, resumed.sessionId);
                    }
                    for (SessionManagerListener<CastSession> listener : listeners()) {
                        listener.onSessionResumed(resumed, false);
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    private List<SessionManagerListener<CastSession>> listeners() {
        return new ArrayList<SessionManagerListener<CastSession>>(listeners);
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        if (CastContext.isCastRoute(route)) {
            // Starting and started are reported at once on the selecting thread and a start never
            // fails, where the Cast SDK reports the start only once the device has connected.
            CastSession started = session = new CastSession(route);
            for (SessionManagerListener<CastSession> listener : listeners()) {
                listener.onSessionStarting(started);
            }
            for (SessionManagerListener<CastSession> listener : listeners()) {
                listener.onSessionStarted(started, started.sessionId);
            }
            castContext.castStateChanged(true);
        }
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        if (session != null && session.route == route) {
            CastSession ended = session;
            session = null;
            for (SessionManagerListener<CastSession> listener : listeners()) {
                listener.onSessionEnding(ended);
            }
            for (SessionManagerListener<CastSession> listener : listeners()) {
                listener.onSessionEnded(ended, 0);
            }
            castContext.castStateChanged(false);
        }
    }
}
