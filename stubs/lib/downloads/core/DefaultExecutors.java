// Replacement for a download library's executors, as DownloadsFragment and DownloadRequest call them.
package lib.downloads.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DefaultExecutors {
    /** Runs the events that reach the app on the main thread. */
    public final Executor callbackExecutor = new Handler(Looper.getMainLooper())::post;

    private final ExecutorService taskExecutor = Executors.newCachedThreadPool();

    /** Runs transfers and file work in the background. */
    public ExecutorService taskExecutor() {
        return taskExecutor;
    }
}
