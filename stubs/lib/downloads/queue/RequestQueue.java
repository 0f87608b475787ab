// Replacement for a download library's request queue, as DownloadsFragment and DownloadRequest use it.
package lib.downloads.queue;

import lib.downloads.request.DownloadRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running requests by downloadId.
 */
public class RequestQueue {
    private static final RequestQueue INSTANCE = new RequestQueue();

    public final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();

    public static RequestQueue getInstance() {
        return INSTANCE;
    }
}
