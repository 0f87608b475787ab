// Replacement for a download library's path helper, as DownloadsFragment calls it.
package support.util;

import java.io.File;

public class FilePaths {
    /** The path of the file named fileName in directory. */
    public static String build(String directory, String fileName) {
        return new File(directory, fileName).getPath();
    }
}
