// Stand-in for an analytics service's hit builder, as the screens call it.
package analytics.client.sdk.extra;

import analytics.client.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the fields of one hit.
 */
public class TrackBuilder {
    public final Map<String, String> fields = new LinkedHashMap<>();

    /**
     * A screen view hit: the screen's path and title.
     */
    public static class ScreenView {
        public final TrackBuilder builder;
        public final String path;
        public String title;

        public ScreenView(TrackBuilder builder, String path) {
            this.builder = builder;
            this.path = path;
        }

        public void send(Tracker tracker) {
            builder.fields.put("screen", path);
            builder.fields.put("title", title);
            tracker.send(builder.fields);
        }
    }
}
