/*
 * Runs MainActivity's downloads against a loopback HTTP server that is started before each test.
 * It then checks the file in the Movies folder, the row list from getDownloads, the downloads
 * screen's list and the request queue. Each test gets a new instance, and with it a new activity,
 * server and latch. The large response holds back three quarters of its bytes until stop counts
 * the latch down or 10 seconds pass, which keeps that download running while a test cancels it.
 * waitUntil from MainActivityTest lets background transfers go on while the main looper runs their
 * callbacks.
 */
package com.smart.mobileapps.fbdownloader;

import static android.os.Looper.getMainLooper;
import static com.smart.mobileapps.fbdownloader.MainActivityTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import lib.downloads.DownloadStatus;
import lib.downloads.queue.RequestQueue;
import lib.downloads.request.DownloadRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Downloads from a local server: /image.png whole, /large.bin a quarter at once and the rest when released. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    final byte[] image = Files.readAllBytes(Paths.get("src/main/res/mipmap/placeholder.png"));
    /**
     * 4,000,000 zero bytes; the first quarter, 1,000,000 bytes, is sent at once, so progress can
     * reach 25 before the server waits.
     */
    final byte[] large = new byte[4_000_000];
    final CountDownLatch release = new CountDownLatch(1);
    final File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * The same list object the activity changes, so the tests see rows being added and removed
     * without calling getDownloads again.
     */
    List<MainActivity.DownloadFile> downloads = activity.getDownloads();
    HttpServer server;
    String base;

    /**
     * Needed because the image field's initializer can throw IOException, and a checked exception
     * thrown in a field initializer must be declared by every constructor.
     */
    public DownloadsTest() throws Exception {
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path, such as /missing.bin, gets null and so a 404.
            byte[] body = path.equals("/image.png") ? image : path.equals("/large.bin") ? large : null;
            // A length of -1 means the 404 is sent with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body == large) {
                    out.write(large, 0, large.length / 4);
                    out.flush();
                    // Blocks this handler's thread until stop counts the latch down or 10 seconds
                    // pass; after that the remaining 3,000,000 bytes are written.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(large, large.length / 4, large.length - large.length / 4);
                } else if (body != null) {
                    out.write(body);
                }
            } catch (Exception e) {
                // Reached when writing fails, for example once the client has cancelled and closed
                // its connection, or when the wait is interrupted.
                exchange.close();
            }
        });
        // A cached pool, so a handler held on the latch does not keep other requests waiting.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Frees any handler still waiting on the latch before the server stops.
        release.countDown();
        server.stop(0);
        // Resets Glide's shared state, so thumbnail loads from one test do not carry over into the
        // next.
        Glide.tearDown();
    }

    @Test
    public void downloadWritesTheBytesIntoMoviesAndKeepsTheFinishedRow() throws Exception {
        activity.startDownload("image.png", base + "/image.png");
        MainActivity.DownloadFile row = downloads.get(0);
        // Completion shows as the row reaching 100, because onChanged copies the progress of a
        // request that was neither cancelled nor failed.
        waitUntil(() -> row.progress == 100);
        assertArrayEquals(image, Files.readAllBytes(new File(movies, "image.png").toPath()));
        assertEquals(new File(movies, "image.png").getPath(), row.path);
        // The finished row is still the only row, unlike cancelled or failed ones, which are
        // removed.
        assertEquals(List.of(row), downloads);
        assertFalse(RequestQueue.getInstance().requests.containsKey(row.id));
    }

    @Test
    public void aFailingDownloadLeavesNoRowAndNoFile() throws Exception {
        activity.startDownload("missing.bin", base + "/missing.bin");
        // The server answers 404, so the download fails and its row is dropped.
        waitUntil(downloads::isEmpty);
        assertFalse(new File(movies, "missing.bin").exists());
    }

    @Test
    public void theListShowsTheRowsAndRedrawsAfterLeavingAndComingBack() throws Exception {
        activity.findViewById(R.id.downloads_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        activity.startDownload("image.png", base + "/image.png");
        waitUntil(() -> downloads.get(0).progress == 100);
        // A row made by hand, with id 0 and no path and no request behind it, added straight to
        // the shared list.
        MainActivity.DownloadFile starting = new MainActivity.DownloadFile();
        starting.title = "starting.mp4";
        starting.progress = 5;
        downloads.add(starting);

        // Leaving and coming back rebuilds the downloads screen's view, and that view must show
        // the rows from the shared list.
        activity.findViewById(R.id.home_button).performClick();
        activity.findViewById(R.id.downloads_button).performClick();
        // Advances the main looper's clock by a second, so work the screen posted for that time
        // runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = activity.findViewById(R.id.download_list);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("image.png 100%", rowText(list, 0));
        assertEquals("starting.mp4 5%", rowText(list, 1));
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.icon);
        // A thumbnail loaded from the downloaded file is not created from a resource, so
        // getCreatedFromResId gives -1; waitUntil allows for the load to happen in the background.
        waitUntil(() -> thumbnail.getDrawable() != null && shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == -1);
        ImageView placeholder = list.getChildAt(1).findViewById(R.id.icon);
        // The row without a path keeps a drawable that was created from a resource.
        assertEquals(0x7f0d0000, shadowOf(placeholder.getDrawable()).getCreatedFromResId());

        // Changed directly on the row, with nothing telling the list; one more second of looper
        // time must be enough for the screen to redraw it.
        starting.progress = 7;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("starting.mp4 7%", rowText(list, 1));
    }

    @Test
    public void tappingARowCancelsItsDownload() throws Exception {
        activity.findViewById(R.id.downloads_button).performClick();
        activity.startDownload("large.bin", base + "/large.bin");
        MainActivity.DownloadFile row = downloads.get(0);
        // 25 is what the first quarter of the body gives; the rest is held back, so the download
        // is still running here.
        waitUntil(() -> row.progress >= 25);
        // Taken while the request is still in the queue, so its state can be checked after the
        // cancel.
        DownloadRequest request = RequestQueue.getInstance().requests.get(row.id);
        File file = new File(row.path);
        assertTrue(file.exists());

        // Lets the list lay out its row before the row is tapped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((RecyclerView) activity.findViewById(R.id.download_list)).getChildAt(0).performClick();
        // Polled because removing the row and deleting the partial file may complete after the
        // click returns.
        waitUntil(() -> downloads.isEmpty() && !file.exists());
        assertEquals(DownloadStatus.CANCELLED, request.status);
        // Checks that the background task was cancelled as well as the status being set.
        assertTrue(request.future.isCancelled());
        assertFalse(RequestQueue.getInstance().requests.containsKey(row.id));
    }

    static String rowText(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // For example "image.png 100%": the title and percent texts joined by a space.
        return ((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.percent)).getText();
    }
}
