// Replacement for a download library's core, as DownloadsFragment and DownloadRequest call it.
package lib.downloads.core;

/**
 * Holds the executors that the downloads run on.
 */
public class DownloadCore {
    private static final DownloadCore INSTANCE = new DownloadCore();

    public final DefaultExecutors executors = new DefaultExecutors();

    public static DownloadCore getInstance() {
        return INSTANCE;
    }
}
