package cordova.plugin.castSender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app's part under Robolectric: a CordovaActivity as the app template's MainActivity, with
 * plugin.xml's feature added to its config as cordova prepare does, and the plugin's answers
 * kept in place of the page's JavaScript.
 */
public class HostActivity extends CordovaActivity {

    /**
     * Answers may come from the plugin's threads, so a blocking queue lets exec wait on them with
     * a timeout.
     */
    private final BlockingQueue<PluginResult> answers = new LinkedBlockingQueue<PluginResult>();
    private int callbackCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CordovaActivity creates appView on its first loadUrl. Without this call, exec would find
        // no plugin manager.
        loadUrl(launchUrl);
    }

    @Override
    protected void loadConfig() {
        // Super goes first: it reads the app's config.xml and fills pluginEntries, and
        // plugin.xml's entries are added after.
        super.loadConfig();
        ConfigXmlParser parser = new ConfigXmlParser();
        try (InputStream in = new FileInputStream("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(in, "UTF-8");
            parser.parse(xml);
        } catch (Exception e) {
            // The plugin must not run without its own feature entry, so a failure to read
            // plugin.xml stops the activity.
            throw new IllegalStateException(e);
        }
        pluginEntries.addAll(parser.getPluginEntries());
    }

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // The callbackId is ignored. exec clears the queue first, so only answers to the
                // current action count.
                answers.add(result);
            }
        };
    }

    /**
     * Runs one action as cordova.exec does, does Android's part for the helper activity and
     * returns the first answer within about two seconds, or null.
     */
    public PluginResult exec(String action, String json) throws InterruptedException {
        answers.clear();
        // Sent as cordova.exec sends it: the json text as one string in an array, so "{}" becomes
        // ["{}"].
        appView.getPluginManager().exec("CastSender", action, "CastSender" + ++callbackCount, "[" + JSONObject.quote(json) + "]");
        long end = System.currentTimeMillis() + 2000;
        PluginResult answer = null;
        while (answer == null && System.currentTimeMillis() < end) {
            // Robolectric only records an activity started for a result. The helper is created
            // here with that intent, and its result is passed back.
            ShadowActivity.IntentForResult started = shadowOf(this).getNextStartedActivityForResult();
            if (started != null) {
                Activity helper = Robolectric.buildActivity(LoadCastDevicesActivity.class, started.intent).create().get();
                onActivityResult(started.requestCode, shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());
            }
            // This runs the work posted to the main looper, such as a resumed session's callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            answer = answers.poll(10, TimeUnit.MILLISECONDS);
        }
        return answer;
    }
}
