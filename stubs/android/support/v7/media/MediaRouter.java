package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the support library's media router (not served here). Its routes are the default
 * route (the phone itself), selected at the start, and one Cast route per device named in the
 * system property cast.devices (names separated by commas).
 */
public final class MediaRouter {

    public static final int UNSELECT_REASON_DISCONNECTED = 1;

    private static final Map<Context, MediaRouter> routers = new WeakHashMap<Context, MediaRouter>();

    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private RouteInfo selectedRoute;

    private MediaRouter() {
        selectedRoute = new RouteInfo("DEFAULT_ROUTE", "Phone");
        routes.add(selectedRoute);
        for (String name : System.getProperty("cast.devices", "").split(",")) {
            if (!name.trim().isEmpty()) {
                routes.add(new RouteInfo("com.google.android.gms/.cast.media.CastMediaRouteProviderService:" + name.trim(), name.trim()));
            }
        }
    }

    /** One router per application context. */
    public static synchronized MediaRouter getInstance(Context context) {
        Context application = context.getApplicationContext();
        MediaRouter router = routers.get(application);
        if (router == null) {
            router = new MediaRouter();
            routers.put(application, router);
        }
        return router;
    }

    /**
     * Takes no selector here, unlike the support library, whose addCallback also takes a
     * MediaRouteSelector to filter routes.
     */
    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<RouteInfo>(routes);
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        RouteInfo unselected = selectedRoute;
        selectedRoute = route;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onRouteUnselected(this, unselected);
            callback.onRouteSelected(this, route);
        }
    }

    /** Selects the default route again. */
    public void unselect(int reason) {
        selectRoute(routes.get(0));
    }

    public static class RouteInfo {
        private final String id, name;

        private RouteInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Both callbacks are abstract here, so every subclass must implement both; in the support
     * library, Callback's methods have empty bodies that subclasses override as needed.
     */
    public abstract static class Callback {
        public abstract void onRouteSelected(MediaRouter router, RouteInfo route);

        public abstract void onRouteUnselected(MediaRouter router, RouteInfo route);
    }
}
