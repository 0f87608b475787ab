// Replacement for a download library's cancel event, as DownloadsFragment posts it.
package lib.downloads.request;

/**
 * Tells the request's listener, on the thread that runs it, that the request was cancelled.
 */
public class CancelEvent implements Runnable {
    public final DownloadRequest request;

    public CancelEvent(DownloadRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        request.listener.onChanged(request);
    }
}
