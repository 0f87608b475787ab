// Replacement for a download library's request: fetches a URL over HttpURLConnection into a file.
package lib.downloads.request;

import lib.downloads.DownloadStatus;
import lib.downloads.core.DownloadCore;
import lib.downloads.queue.RequestQueue;

import support.util.FilePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One download. While it runs it is held in {@link RequestQueue#requests} under its downloadId.
 */
public class DownloadRequest implements Runnable {

    /**
     * Told on the main thread when the progress or the status changes.
     */
    public interface Listener {
        void onChanged(DownloadRequest request);
    }

    private static final AtomicInteger lastId = new AtomicInteger();

    public final int downloadId = lastId.incrementAndGet();
    public final String url;
    public final String directory;
    public final String fileName;
    public final Listener listener;
    public volatile DownloadStatus status = DownloadStatus.RUNNING;
    /** 0 to 100. */
    public volatile int progress;
    public Future<?> future;

    public DownloadRequest(String url, String directory, String fileName, Listener listener) {
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;
        this.listener = listener;
    }

    /** Queues the request and starts the transfer in the background. */
    public void start() {
        RequestQueue.getInstance().requests.put(downloadId, this);
        future = DownloadCore.getInstance().executors.taskExecutor().submit(this);
    }

    @Override
    public void run() {
        File file = new File(FilePaths.build(directory, fileName));
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            // The file is created before connecting, so a cancel at any time finds it to delete.
            try (OutputStream out = new FileOutputStream(file)) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                long length = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[16384];
                try (InputStream in = connection.getInputStream()) {
                    for (int n; status != DownloadStatus.CANCELLED && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = length > 0 ? (int) (done * 100 / length) : progress;
                        if (percent != progress) {
                            progress = percent;
                            report();
                        }
                    }
                }
            }
            // A cancel is reported by whoever cancelled, who also deletes the file.
            if (status != DownloadStatus.CANCELLED) {
                progress = 100;
                finish(DownloadStatus.COMPLETED);
            }
        } catch (IOException e) {
            if (status != DownloadStatus.CANCELLED) {
                file.delete();
                finish(DownloadStatus.FAILED);
            }
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void finish(DownloadStatus finalStatus) {
        status = finalStatus;
        RequestQueue.getInstance().requests.remove(downloadId);
        report();
    }

    private void report() {
        DownloadCore.getInstance().executors.callbackExecutor.execute(() -> listener.onChanged(this));
    }
}
