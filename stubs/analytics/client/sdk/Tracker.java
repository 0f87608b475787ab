// Stand-in for an analytics service's tracker: it records and logs each hit instead of sending it to a server.
package analytics.client.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives the hits that the screens send.
 */
public class Tracker {
    /** Every hit sent, oldest first. */
    public final List<Map<String, String>> sent = new ArrayList<>();

    public void send(Map<String, String> hit) {
        sent.add(hit);
        Log.i("Tracker", hit.toString());
    }
}
