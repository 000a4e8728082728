/*
 * Drives the plugin through HostActivity under Robolectric, one action per exec call, and checks
 * each answer's status and message. Routes come from the cast.devices property set before the
 * activity is built, and exec returns null when no answer comes within about two seconds. Tests
 * that read session must call init before connect, since init's listener only catches sessions
 * started after it.
 */
package cordova.plugin.castSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastSenderPluginTest {

    private static final String ROUTE = "com.google.android.gms/.cast.media.CastMediaRouteProviderService:";
    private static final String URL = "http://127.0.0.1/live.m3u8?c=1";

    private HostActivity host;
    /**
     * Set by init's listener when a Cast session starts; null until a connect after init.
     */
    private CastSession session;

    @Before
    public void setUp() {
        // The second name holds a double quote, so castId and name escaping is checked.
        System.setProperty("cast.devices", "Living Room,Kit\"chen");
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * getStatus gives an int, so the expected status is compared by ordinal.
     */
    private static void assertAnswer(Status status, String message, PluginResult answer) {
        assertEquals(status.ordinal(), answer.getStatus());
        assertEquals(message, answer.getStrMessage());
    }

    /** Runs init, and keeps the session that the Cast framework then starts. */
    @SuppressWarnings("unchecked")
    private void init() throws Exception {
        assertAnswer(Status.ERROR, "", host.exec("init", "{}"));
        CastContext.getSharedInstance(host).getSessionManager().addSessionManagerListener(
                (SessionManagerListener<CastSession>) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {SessionManagerListener.class}, new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                                if (method.getName().equals("onSessionStarted")) {
                                    session = (CastSession) args[0];
                                }
                                // equals and hashCode run on the handler so the proxy can sit in
                                // the session manager's set; every listener method is void, so
                                // null is returned for them.
                                return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
                            }
                        }), CastSession.class);
    }

    private PluginResult play(String token, long tokenLifetime) throws Exception {
        // URL already has a query, so play("a", 60000) sends ...?c=1&t=a with tokenLifetime 60000.
        return host.exec("play", "{\"url\":\"" + URL + "&t=" + token + "\",\"tokenLifetime\":" + tokenLifetime + "}");
    }

    @Test
    public void initAnswersErrorWithNoSessionToResume() throws Exception {
        long start = System.currentTimeMillis();
        init();
        // With no session to resume, init waits at least one second before answering ERROR.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void initResumesTheSessionOfARouteSelectedBeforeIt() throws Exception {
        // Connect before init gets no answer within two seconds, yet init then resumes that
        // route's session and answers OK.
        assertNull(host.exec("connect", "{\"castId\":\"" + ROUTE + "Living Room\"}"));
        assertAnswer(Status.OK, "", host.exec("init", "{}"));
        long start = System.currentTimeMillis();
        assertAnswer(Status.OK, "", host.exec("init", "{}"));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void getCastListAnswersTheCastRoutesOnly() throws Exception {
        PluginResult answer = host.exec("getCastList", "{}");
        assertEquals(Status.OK.ordinal(), answer.getStatus());
        JSONArray list = new JSONArray(answer.getStrMessage());
        // The phone's route is left out, so three routes give two entries, in property order.
        assertEquals(2, list.length());
        assertEquals(ROUTE + "Living Room", list.getJSONObject(0).getString("id"));
        assertEquals("Kit\"chen", list.getJSONObject(1).getString("name"));
    }

    @Test
    public void getCastListAnswersAnEmptyArrayWithNoDevices() throws Exception {
        System.setProperty("cast.devices", "");
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertAnswer(Status.OK, "[]", host.exec("getCastList", "{}"));
    }

    @Test
    public void connectAnswersOnceTheSessionStarts() throws Exception {
        init();
        // The quote is escaped inside the JSON string and arrives unescaped in the route name.
        assertAnswer(Status.OK, "", host.exec("connect", "{\"castId\":\"" + ROUTE + "Kit\\\"chen\"}"));
        assertEquals("Kit\"chen", MediaRouter.getInstance(host).getSelectedRoute().getName());
        assertEquals(Status.JSON_EXCEPTION.ordinal(), host.exec("connect", "{}").getStatus());
    }

    @Test
    public void playLoadsOrQueuesOnTheSessionsReceiver() throws Exception {
        init();
        assertAnswer(Status.ERROR, "", play("a", 60000));
        host.exec("connect", "{\"castId\":\"" + ROUTE + "Living Room\"}");
        RemoteMediaClient receiver = session.getRemoteMediaClient();

        assertAnswer(Status.OK, "Living Room", play("a", 60000));
        assertTrue(receiver.isPlaying());
        assertEquals(URL + "&t=a", receiver.getMediaInfo().getContentId());

        // Same stream while the first token lives: queued, the receiver keeps the first url.
        assertAnswer(Status.OK, "Living Room", play("b", 0));
        // a's 60000 ms lifetime still runs, so b is only appended to the receiver's queue.
        assertEquals(URL + "&t=a", receiver.getMediaInfo().getContentId());

        // The token of the last play has expired: the new url is loaded.
        Thread.sleep(5);
        // The last play, b, had a 0 ms lifetime, so 5 ms later its token has expired and c is
        // loaded.
        assertAnswer(Status.OK, "Living Room", play("c", 60000));
        assertEquals(URL + "&t=c", receiver.getMediaInfo().getContentId());
    }

    @Test
    public void exitEndsTheSessionAndSelectsTheDefaultRoute() throws Exception {
        // Exit as the first action, on a route that was selected before the plugin ran.
        MediaRouter router = MediaRouter.getInstance(host);
        // Index 1 is Living Room, the first Cast route; index 0 is the phone.
        router.selectRoute(router.getRoutes().get(1));
        // Exit as the first action gives no answer, yet the router goes back to the phone's route.
        assertNull(host.exec("exit", "{}"));
        assertFalse(router.getSelectedRoute().getId().contains("Cast"));

        init();
        host.exec("connect", "{\"castId\":\"" + ROUTE + "Living Room\"}");
        assertAnswer(Status.OK, "", host.exec("exit", "{}"));
        assertFalse(MediaRouter.getInstance(host).getSelectedRoute().getId().contains("Cast"));
    }

    @Test
    public void executeRejectsUnknownActionsAndArgumentsThatAreNoObject() throws Exception {
        assertEquals(Status.INVALID_ACTION.ordinal(), host.exec("pause", "{}").getStatus());
        // The argument must be a JSON object; an array answers JSON_EXCEPTION.
        assertEquals(Status.JSON_EXCEPTION.ordinal(), host.exec("init", "[]").getStatus());
    }
}
