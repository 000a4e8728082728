/*
 * Finishes at once with RESULT_OK and an empty intent, so the plugin's activity round trip reaches
 * initCastListenerResult.
 */
package cordova.plugin.castSender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoadCastDevicesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backToCordova(RESULT_OK);
    }

    /**
     * Destroy and return to cordova plugin
     * @param resultCode
     */
    private void backToCordova(int resultCode) {
        setResult(resultCode, new Intent());
        finish();
    }
}
