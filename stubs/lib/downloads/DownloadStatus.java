// Replacement for a download library's request status, as DownloadsFragment and DownloadRequest use it.
package lib.downloads;

public enum DownloadStatus {
    RUNNING, COMPLETED, FAILED, CANCELLED
}
