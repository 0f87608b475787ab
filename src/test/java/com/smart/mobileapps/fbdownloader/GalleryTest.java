/*
 * Checks the gallery screen against files placed in the external Movies folder: an empty folder
 * shows the empty view, a file gets a row with a thumbnail, and tapping a row starts a viewer with
 * a content URI, or shows a toast when nothing can handle it. showGalleryWith copies the app's
 * placeholder image under a chosen name, so the same PNG serves as picture.png and as clip.mp4. It
 * then opens the gallery and idles the main looper, so the list is filled before the test reads
 * it.
 */
package com.smart.mobileapps.fbdownloader;

import static android.os.Looper.getMainLooper;
import static com.smart.mobileapps.fbdownloader.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    final File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    @After
    public void tearDown() {
        // Resets Glide so thumbnail loads do not carry over between tests.
        Glide.tearDown();
    }

    RecyclerView showGalleryWith(String fileName) throws Exception {
        movies.mkdirs();
        Files.copy(Paths.get("src/main/res/mipmap/placeholder.png"), new File(movies, fileName).toPath());
        activity.findViewById(R.id.gallery_button).performClick();
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(R.id.gallery_list);
    }

    @Test
    public void theGridShowsTheMoviesFolderWithThumbnails() throws Exception {
        activity.findViewById(R.id.gallery_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view_gallery).getVisibility());
        // The gallery is left while it is still empty, so the row found next shows that the folder
        // is read again each time the screen is opened.
        activity.findViewById(R.id.help_button).performClick();

        RecyclerView grid = showGalleryWith("picture.png");
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view_gallery).getVisibility());
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.thumbnail);
        // Thumbnails load in the background, so the test waits for the drawable.
        waitUntil(() -> thumbnail.getDrawable() != null);
    }

    @Test
    public void aTapPlaysTheFileThroughTheFileProviderOrToastsWithoutAPlayer() throws Exception {
        RecyclerView grid = showGalleryWith("clip.mp4");
        // The file is named .mp4, so the expected type is video/mp4 even though its bytes are a
        // PNG.
        grid.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // A content: URI from the file provider rather than a file: path, with Movies under the
        // provider's external root.
        assertEquals("content://com.smart.mobileapps.fbdownloader.GenericFileProvider/external/Movies/clip.mp4", play.getDataString());
        assertEquals("video/mp4", play.getType());
        // The flags are masked, so other flags may be set as well.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Makes Robolectric resolve started intents and throw ActivityNotFoundException when none
        // matches, which sends the second tap down the toast path.
        shadowOf(activity.getApplication()).checkActivities(true);
        grid.getChildAt(0).performClick();
        assertEquals(activity.getString(0x7f0f003c), ShadowToast.getTextOfLatestToast());
    }
}
