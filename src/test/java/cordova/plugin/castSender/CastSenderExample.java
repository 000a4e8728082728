package cordova.plugin.castSender;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the session file named by -Dsession (one action a line, as "action {json}") through the
 * plugin in its Cordova host, and prints each action's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CastSenderExample {

    @Test
    public void run() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session", "examples/session.txt")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // The split is at the first space only, so JSON with spaces stays whole; a line with
            // no space sends "" as the argument.
            String[] parts = line.trim().split(" ", 2);
            PluginResult answer = host.exec(parts[0], parts.length > 1 ? parts[1] : "");
            // The status is kept as an ordinal. Null means no answer came within the two seconds
            // HostActivity.exec waits.
            System.out.println(parts[0] + " -> " + (answer == null ? "no answer"
                    : PluginResult.Status.values()[answer.getStatus()] + " " + answer.getMessage()));
        }
    }
}
