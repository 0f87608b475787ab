/*
 * Hosts four screens in one container and swaps them when one of four buttons is tapped; buttons
 * and screens are parallel arrays, so the button at index i shows the screen at index i. It also
 * owns the list of download rows: startDownload adds a row and starts a request with this activity
 * as its listener, and onChanged later updates or drops the row whose id matches the request's
 * downloadId. instance is set in onCreate, so it stays null until an activity has been created and
 * then points at the latest one.
 */
package com.smart.mobileapps.fbdownloader;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import analytics.client.sdk.Tracker;

import lib.downloads.DownloadStatus;
import lib.downloads.request.DownloadRequest;

import support.util.FilePaths;

import com.smart.mobileapps.fbdownloader.ui.downloads.DownloadsFragment;
import com.smart.mobileapps.fbdownloader.ui.gallery.GalleryFragment;
import com.smart.mobileapps.fbdownloader.ui.help.HelpFragment;
import com.smart.mobileapps.fbdownloader.ui.home.HomeFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: a row of buttons that switches between the four screens, and the downloads they share.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, DownloadRequest.Listener {

    public static MainActivity instance;
    private static final Tracker tracker = new Tracker();

    /** Each screen is created once and kept, so it keeps its state while another one is shown. */
    private final Fragment[] screens = {new HomeFragment(), new DownloadsFragment(), new GalleryFragment(), new HelpFragment()};
    /**
     * Must stay in the same order as screens, because onClick uses the index of the tapped button
     * as the screen index.
     */
    private final int[] buttons = {R.id.home_button, R.id.downloads_button, R.id.gallery_button, R.id.help_button};
    /**
     * Rows in start order; onChanged removes cancelled and failed ones, so only running and
     * completed downloads remain, and DownloadsTest expects a finished row to stay.
     */
    private final List<DownloadFile> downloads = new ArrayList<>();

    /** A download as the downloads screen shows it. */
    public static class DownloadFile {
        /** The request's downloadId. */
        public int id;
        public String title;
        /** 0 to 100. */
        public int progress;
        public String path;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public List<DownloadFile> getDownloads() {
        return downloads;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // One decoded bitmap is shared by both fragments through their static fields, and it is
        // set before show(0), so it exists before any screen is first shown.
        DownloadsFragment.placeholderBitmap = GalleryFragment.placeholderBitmap =
                BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder);
        for (int button : buttons)
            findViewById(button).setOnClickListener(this);
        // Request code 0; onCreate goes on to show the home screen without waiting for the user's
        // answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        // Index 0 is the home screen, the one shown at start.
        show(0);
    }

    @Override
    public void onClick(View v) {
        // An id that matches no button shows nothing; each button id appears once, so at most one
        // screen is shown per click.
        for (int i = 0; i < buttons.length; i++)
            if (buttons[i] == v.getId())
                show(i);
    }

    private void show(int screen) {
        // replace takes out the current screen's view and puts in this one, and commitNow applies
        // that before returning, so the new screen's views can be found right after a click, as
        // the tests do; the fragment object itself is the one kept in screens.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screens[screen]).commitNow();
    }

    /** Adds a row for the download and starts fetching url into the Movies folder as name. */
    public void startDownload(String name, String url) {
        // For example, with a storage root of /sdcard this is /sdcard/Movies, the same folder
        // GalleryTest fills for the gallery.
        String directory = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).getPath();
        DownloadRequest request = new DownloadRequest(url, directory, name, this);
        DownloadFile file = new DownloadFile();
        // The row takes the request's id before the request starts, and this id is how onChanged
        // finds the row again.
        file.id = request.downloadId;
        file.title = name;
        // For the name image.png this gives .../Movies/image.png, the value DownloadsTest compares
        // with new File(movies, "image.png").getPath().
        file.path = FilePaths.build(directory, name);
        // The row is added before start, because onChanged ignores a change reported for an id
        // that is not yet in the list.
        downloads.add(file);
        request.start();
    }

    /** A cancelled or failed download loses its row; a running or finished one shows its progress. */
    @Override
    public void onChanged(DownloadRequest request) {
        for (DownloadFile file : downloads) {
            if (file.id == request.downloadId) {
                // Removing inside the for-each is followed at once by return, so the iterator is
                // never advanced after the change and no ConcurrentModificationException can
                // occur.
                if (request.status == DownloadStatus.CANCELLED || request.status == DownloadStatus.FAILED)
                    downloads.remove(file);
                else
                    file.progress = request.progress;
                // Stops at the first row with that id; a request with no matching row changes
                // nothing.
                return;
            }
        }
    }
}
