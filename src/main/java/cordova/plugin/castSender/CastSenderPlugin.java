/*
 * Bridges Cordova JavaScript calls to the Google Cast framework on Android. execute stores the
 * callback and dispatches init, getCastList, connect, play or exit, and each call is answered at
 * most once through pluginResult. Init registers session and cast-state listeners on the shared
 * CastContext, then starts a helper activity; the call is answered by that activity's result or by
 * a session callback, whichever comes first. Route lookup, route selection, media loading and
 * disconnect all run on the UI thread through MediaRouter and the CastSession that the session
 * listener keeps current.
 */
package cordova.plugin.castSender;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CastSenderPlugin extends CordovaPlugin {

    /**
     * Request code that ties the LoadCastDevicesActivity result back to initCastListenerResult
     * through onActivityResult.
     */
    private static final int INIT_CAST_LISTENER_ACTIVITY = 1;
    private static final String TAG = "CastSenderPlugin";
    /**
     * Receiver application id passed to categoryForCast to build the route selector's control
     * category.
     */
    private static final String APP_ID = "CC1AD845";

    private Activity activity;
    /**
     * Callback of the most recent execute call; each new call replaces it, so a late session event
     * answers whichever call came last.
     */
    private CallbackContext callbackContext;
    /**
     * Set once a result is sent. Volatile because it is reset in execute and read from the UI
     * thread, the delay thread and the session listener.
     */
    private volatile boolean callbackCalled;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;
    private CastContext mCastContext;
    private CastStateListener mCastStateListener;
    private CastSession mCastSession;
    private final SessionManagerListener<CastSession> mSessionManagerListener = new MySessionManagerListener();
    /**
     * Set by onSessionResuming; it tells the init delay thread and initCast to leave the answer to
     * the resume callback.
     */
    private volatile boolean isResuming = false;
    /**
     * Epoch-millisecond time until which the loaded stream's token is valid; loadUrlToQueue
     * compares the clock against it.
     */
    private long currentExpire = 0;
    private String currentChannelUrl;

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // The callback is stored and the flag cleared before dispatch, so the coming action can
        // answer once.
        this.callbackContext = callbackContext;
        callbackCalled = false;

        // Every action, including init and exit, needs a JSON object string as its first argument;
        // a missing or non-object argument throws JSONException before any dispatch.
        String data = args.getString(0);
        final JSONObject dataObj = new JSONObject(data);
        boolean ret = true;

        if (action.equals("init")) {
            initCast();
        }
        else if(action.equals("getCastList")) {
            getCastList();
        }
        else if(action.equals("connect")) {
            connect(dataObj);
        }
        else if(action.equals("play")) {
            playVideo(dataObj);
        }
        else if(action.equals("exit")) {
            exitCast();
        }
        else {
            // Returning false tells Cordova that the action is unknown.
            ret = false;
        }
        return ret;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the helper activity started by initCastListener are handled here.
        if (INIT_CAST_LISTENER_ACTIVITY == requestCode) {
            initCastListenerResult(resultCode, data);
        }
    }

    /**
     * Init Cast service
     */
    public void initCast() {
        // If a resume was reported and a session exists, init answers success at once; otherwise
        // the stale flag is cleared. The listener setup below runs in both cases, and any later
        // answer for this call is ignored.
        if (isResuming) {
            if (mCastSession != null) {
                pluginResult(true, "");
            }
            else {
                isResuming = false;
            }
        }

        final Activity activity = this.cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Listeners from an earlier init are dropped first, so repeated init calls do not
                // register the same listener twice.
                removeCastListeners();
                // Get the media router service.
                mCastContext = CastContext.getSharedInstance(activity.getApplicationContext());
                mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
                mMediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
                mMediaRouteSelector = new MediaRouteSelector.Builder()
                        .addControlCategory(CastMediaControlIntent.categoryForCast(APP_ID)).build();
                // Logs each change of the cast state reported by the CastContext.
                mCastStateListener = new CastStateListener() {
                    @Override
                    public void onCastStateChanged(int newState) {
                        if (newState == CastState.NO_DEVICES_AVAILABLE) {
                            Log.d(TAG, "no devices available");
                        } else {
                            Log.d(TAG, "casts available");
                        }
                    }
                };
                mCastContext.addCastStateListener(mCastStateListener);

                // Starts the helper activity; its result completes init unless a session callback
                // answers first.
                initCastListener();
            }
        });
    }

    /**
     * Init listener service
     */
    private void initCastListener() {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent loadCastDevicesIntent = new Intent(cordova.getActivity().getApplicationContext(), LoadCastDevicesActivity.class);
                // Passing this plugin as the receiver makes Cordova deliver the result to
                // onActivityResult with this request code.
                cordova.startActivityForResult(CastSenderPlugin.this, loadCastDevicesIntent, INIT_CAST_LISTENER_ACTIVITY);
            }
        });
    }

    /**
     * Handle when initCastListener activity return
     *
     * @param resultCode
     * @param data
     */
    private void initCastListenerResult(int resultCode, Intent data) {
        // Only OK and CANCELED are handled; any other result code leaves the call to be answered
        // by a session event.
        if (Activity.RESULT_OK == resultCode) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                        // Wait one second; a resuming session reports the result itself
                        if (!isResuming) {
                            pluginResult(false, "");
                        }

                    } catch (Exception e) {
                        // An interrupted sleep falls back to the same failure answer unless a
                        // resume is under way.
                        System.err.println(e);
                        if (!isResuming) {
                            pluginResult(false, "");
                        }
                    }
                }
            };

            thread.start();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled helper activity reports failure at once, without the delay.
            pluginResult(false, "");
        }
    }

    /**
     * Get list of cast devices
     */
    public void getCastList() {
        final Activity activity = this.cordova.getActivity();
        // Filled and serialized on the UI thread, where the routes are read.
        final List<Cast> castList = new ArrayList<Cast>();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
                List<MediaRouter.RouteInfo> routeList = mMediaRouter.getRoutes();
                for (MediaRouter.RouteInfo route : routeList) {
                    // Keeps only routes whose id contains the case-sensitive substring "Cast".
                    if (route.getId().indexOf("Cast") > -1) {
                        castList.add(new Cast(route.getId(), route.getName()));
                    }
                }

                // The result data is a JSON array string, for example [{"id":"a","name":"TV"}];
                // with no matching routes it is "[]".
                pluginResult(true, castListToArray(castList));
            }
        });
    }

    /**
     * Transform cast list data to a JSON array string
     *
     * @param castList
     * @return
     */
    private String castListToArray(List<Cast> castList) {
        // Builds the array by hand, adding a comma after every element but the last: three casts
        // give "[" + a + "," + b + "," + c + "]".
        String jsonList = "[";
        for (int i = 0; i < castList.size(); i++) {
            if ((i + 1) == castList.size()) {
                jsonList += castList.get(i).toJson();
            } else {
                jsonList += castList.get(i).toJson() + ",";
            }
        }
        jsonList += "]";

        return jsonList;
    }

    /**
     * Connect to specific cast device
     *
     * @param dataObj
     * @throws JSONException
     */
    private void connect(JSONObject dataObj) throws JSONException {
        // A missing castId throws JSONException, which propagates out of execute.
        String castId = dataObj.getString("castId");
        selectRoute(castId);
    }

    /**
     * Looks the id up among the router's current routes on the UI thread. If none matches, nothing
     * is selected and no result is sent here.
     */
    public void selectRoute(final String routeId) {
        final Activity activity = this.cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
                List<MediaRouter.RouteInfo> routeList = mMediaRouter.getRoutes();
                for (MediaRouter.RouteInfo route : routeList) {
                    if (route.getId().equals(routeId)) {
                        // Stops at the first exact id match.
                        createSession(route);
                        break;
                    }
                }
            }
        });

    }

    /**
     * No result is sent here; connect is answered by the session listener callbacks.
     */
    private void createSession(MediaRouter.RouteInfo routeInfo) {
        // Only select the route when no cast route is selected yet
        if (mMediaRouter.getSelectedRoute().getId().indexOf("Cast") <= -1) {
            mMediaRouter.selectRoute(routeInfo);
        }

    }

    /**
     * Load video
     *
     * @param dataObj
     * @throws JSONException
     */
    private void playVideo(JSONObject dataObj) throws JSONException {
        String url = dataObj.getString("url");
        // tokenLifetime is in milliseconds and is added to the current time: now 1,000,000 plus
        // lifetime 60,000 gives an expire of 1,060,000.
        long tokenLifetime = dataObj.getLong("tokenLifetime");
        long expire = Calendar.getInstance().getTime().getTime() + tokenLifetime;

        play(url, expire);
    }

    /**
     * Load to current cast session
     *
     * @param url
     * @param expire
     */
    private void play(final String url, final long expire) {
        final Activity activity = this.cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no session yet, mCastSession is null, and the outer catch answers
                    // failure.
                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                    remoteMediaClient.requestStatus();

                    try {
                        // URLs are compared only up to the first "&t=", so "a?x=1&t=5" and
                        // "a?x=1&t=9" count as the same stream.
                        if (!remoteMediaClient.getMediaInfo().getContentId().split("&t=")[0].equals(url.split("&t=")[0])) {
                            System.out.println("load");
                            loadUrl(remoteMediaClient, url, expire);
                        } else if (!remoteMediaClient.isPlaying()) {
                            System.out.println("load");
                            loadUrl(remoteMediaClient, url, expire);
                        } else {
                            System.out.println("queue");
                            loadUrlToQueue(remoteMediaClient, url, expire);
                        }

                    } catch (Exception e) {
                        System.out.println("load");
                        loadUrl(remoteMediaClient, url, expire);
                    }

                    // On success the data is the selected route's display name.
                    String castName = mMediaRouter.getSelectedRoute().getName();
                    pluginResult(true, castName);
                } catch (Exception e) {
                    pluginResult(false, "");
                }
            }
        });

    }

    /**
     * Load url to cast client
     *
     * @param remoteMediaClient
     * @param url
     */
    private void loadUrl(RemoteMediaClient remoteMediaClient, String url, long expire) {
        // The new expiry is recorded so that later queue calls can tell when the token has lapsed.
        currentExpire = expire;
        // Loaded as a live HLS stream, with autoplay set by the true argument to load.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/x-mpegurl")
                .build();

        remoteMediaClient.load(mediaInfo, true);
    }

    /**
     * add url to Queue
     *
     * @param remoteMediaClient
     * @param url
     */
    private void loadUrlToQueue(RemoteMediaClient remoteMediaClient, String url, long expire) {
        // If the current token has expired, the new URL is also loaded directly; it is still
        // appended to the queue below.
        if (Calendar.getInstance().getTime().getTime() > currentExpire) {
            loadUrl(remoteMediaClient, url, expire);
        }

        currentExpire = expire;

        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/x-mpegurl")
                .build();

        MediaQueueItem mediaQueueItem = new MediaQueueItem.Builder(mediaInfo).setAutoplay(true).build();
        // Appended with autoplay and empty custom data.
        remoteMediaClient.queueAppendItem(mediaQueueItem, new JSONObject());
    }

    /**
     * Unselect cast
     */
    private void exitCast() {
        final Activity activity = this.cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
                // No result is sent here; the call can be answered by onSessionEnded when the
                // tracked session ends.
                mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
            }
        });

    }


    @Override
    public void onDestroy() {
        // Removes the listeners so that session events no longer reach this plugin.
        removeCastListeners();
    }

    /**
     * Removes the listeners that init registered, before init registers them again and when the
     * plugin is destroyed.
     */
    private void removeCastListeners() {
        if (mCastContext != null) {
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
            mCastContext.removeCastStateListener(mCastStateListener);
        }
    }

    /**
     * Plugin result
     *
     * @param isSuccess
     * @param data
     */
    public synchronized void pluginResult(boolean isSuccess, String data) {
        // Only the first result after each execute is delivered. The method is synchronized so the
        // UI thread, the delay thread and the listener cannot both send.
        if (!callbackCalled) {
            callbackCalled = true;

            if (isSuccess) {
                callbackContext.success(data);
            } else {
                callbackContext.error(data);
            }
        }
    }

    /**
     * Pairs a route id with its display name for the getCastList result.
     */
    private class Cast {
        public String id, name;

        private Cast(String _id, String _name) {
            this.id = _id;
            this.name = _name;
        }

        private String toJson() {
            // JSONObject.quote escapes quotes and backslashes, so any route name yields a valid
            // JSON string.
            return "{" +
                    "\"id\":" + JSONObject.quote(this.id) + "," +
                    "\"name\":" + JSONObject.quote(this.name) +
                    "}";
        }
    }

    /**
     * Keeps mCastSession in step with the framework and turns session events into the pending
     * call's result.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            Log.d(TAG, "Session ended");
            // Only the tracked session clears state and answers; the end of any other session is
            // ignored.
            if (mCastSession == session) {
                mCastSession = null;

                pluginResult(true, "");
            }
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            Log.d(TAG, "Session resumed");
            mCastSession = session;

            pluginResult(true, "");
        }


        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            Log.d(TAG, "Session started");
            mCastSession = session;

            pluginResult(true, "");
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Log.d(TAG, "Session start failed");
            // The framework's error code is sent as the failure data string.
            pluginResult(false, "" + error);
        }

        @Override
        public void onSessionStarting(CastSession session) {
            Log.d(TAG, "Session starting...");
        }

        @Override
        public void onSessionEnding(CastSession session) {
            Log.d(TAG, "Session ending");
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            Log.d(TAG, "Session resuming...");
            isResuming = true;
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            Log.d(TAG, "Session resume failed");
            pluginResult(false, "");
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Log.d(TAG, "Session suspended");
        }
    }

    private void toast(String output) {
        Toast.makeText(cordova.getActivity().getWindow().getContext(), output, Toast.LENGTH_SHORT).show();
    }
}
