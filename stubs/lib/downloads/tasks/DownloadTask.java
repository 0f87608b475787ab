// Replacement for a download library's clean-up task, as DownloadsFragment schedules it.
package lib.downloads.tasks;

import android.util.Log;

import java.io.File;

/**
 * Deletes the partly written file of a cancelled download.
 */
public class DownloadTask implements Runnable {
    public final int downloadId;
    public final String filePath;

    public DownloadTask(int downloadId, String filePath) {
        this.downloadId = downloadId;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        boolean deleted = new File(filePath).delete();
        Log.i("DownloadTask", "download " + downloadId + ": " + filePath + (deleted ? " deleted" : " not found"));
    }
}
