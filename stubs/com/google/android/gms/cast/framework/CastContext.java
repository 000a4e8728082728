package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Stand-in for the Google Cast SDK's CastContext (not served here): one per application, over its media router. */
public class CastContext {

    private static final Map<Context, CastContext> contexts = new WeakHashMap<Context, CastContext>();

    private final MediaRouter router;
    private final SessionManager sessionManager;
    private final List<CastStateListener> castStateListeners = new ArrayList<CastStateListener>();

    private CastContext(Context context) {
        router = MediaRouter.getInstance(context);
        sessionManager = new SessionManager(this, router);
    }

    /**
     * Creates the context on first use with no options, where the Cast SDK reads its options from
     * the app's OptionsProvider and fails without one.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        CastContext castContext = contexts.get(application);
        if (castContext == null) {
            castContext = new CastContext(application);
            contexts.put(application, castContext);
        }
        return castContext;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    static boolean isCastRoute(MediaRouter.RouteInfo route) {
        return route.getId().startsWith("com.google.android.gms/.cast.media.CastMediaRouteProviderService:");
    }

    /** Tells the listeners the state after a session started or ended. */
    void castStateChanged(boolean connected) {
        int state = CastState.NO_DEVICES_AVAILABLE;
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (isCastRoute(route)) {
                state = connected ? CastState.CONNECTED : CastState.NOT_CONNECTED;
            }
        }
        for (CastStateListener listener : new ArrayList<CastStateListener>(castStateListeners)) {
            listener.onCastStateChanged(state);
        }
    }
}
