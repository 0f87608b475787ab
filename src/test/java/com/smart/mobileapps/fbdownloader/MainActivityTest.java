/*
 * Checks MainActivity's screen switching and the help screen. It also provides two helpers the
 * other tests use: shown returns the fragment currently in the container, and waitUntil polls a
 * condition while running main-looper work. Screen switching is checked in two ways: by the class
 * of the shown fragment after each button, and by the screen paths the shared tracker recorded,
 * one hit per screen shown, including a return to home.
 */
package com.smart.mobileapps.fbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.smart.mobileapps.fbdownloader.ui.downloads.DownloadsFragment;
import com.smart.mobileapps.fbdownloader.ui.gallery.GalleryFragment;
import com.smart.mobileapps.fbdownloader.ui.help.HelpFragment;
import com.smart.mobileapps.fbdownloader.ui.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until the condition holds, while background work goes on, for 10 s at most. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep make up the 10 s limit; each round first idles the main
        // looper, so callbacks posted by background work get to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails here with no message.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsOnHomeAndEachButtonShowsItsScreenAndSendsItsScreenView() {
        // The tracker is static, so it may still hold hits from activities set up earlier; they
        // are cleared before this activity is created.
        MainActivity.getTracker().sent.clear();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(HomeFragment.class, shown(activity).getClass());

        int[] buttons = {R.id.downloads_button, R.id.gallery_button, R.id.help_button, R.id.home_button};
        Class<?>[] screens = {DownloadsFragment.class, GalleryFragment.class, HelpFragment.class, HomeFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], shown(activity).getClass());
        }
        List<String> paths = new ArrayList<>();
        for (Map<String, String> hit : MainActivity.getTracker().sent)
            paths.add(hit.get("screen"));
        // The first /home comes from the start screen and the second from returning to it, so a
        // hit is expected every time a screen is shown.
        assertEquals(List.of("/home", "/download", "/gallery", "/help", "/home"), paths);
    }

    @Test
    public void helpShowsTheThreeImagesFromTheAssets() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.help_button).performClick();
        for (int id : new int[]{R.id.image1, R.id.image2, R.id.image3}) {
            BitmapDrawable image = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
            assertNotNull(image);
            // Each of the three images must be a bitmap 360 pixels wide.
            assertEquals(360, image.getBitmap().getWidth());
        }
    }
}
