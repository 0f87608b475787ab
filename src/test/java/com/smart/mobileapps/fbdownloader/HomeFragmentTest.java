/*
 * Drives the home screen's WebView through Robolectric's ShadowWebView and calls the fragment's
 * page and chrome clients directly instead of loading real pages. One test follows a page load
 * from start to finish: a single reload on the first finish, the injected script on the next, then
 * the history buttons and the page being restored after a switch of screens. Another covers the
 * search field. The last calls the JavaScript bridge named debug the way a page would and checks
 * where it offers a download. Each test gets a fresh activity, whose home screen is the fragment
 * in the container.
 */
package com.smart.mobileapps.fbdownloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.smart.mobileapps.fbdownloader.ui.home.HomeFragment;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    static final String HOME = "https://m.facebook.com/home.php";
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * Valid right after setup, because MainActivity shows the home screen in onCreate.
     */
    HomeFragment home = (HomeFragment) MainActivityTest.shown(activity);

    @Test
    public void loadsHomeSwitchesUserAgentOnceInjectsAfterEachLoadAndRestoresThePage() {
        ShadowWebView web = shadowOf(home.webView);
        assertEquals(HOME, web.getLastLoadedUrl());
        // Called directly, as the WebView would call it when a load starts; this is what shows the
        // loading dialog.
        home.pageClient.onPageStarted(home.webView, HOME, null);
        AlertDialog loading = home.loadingDialog;
        assertTrue(loading.isShowing());
        home.chromeClient.onProgressChanged(home.webView, 40);
        assertEquals(40, home.progressBar.getProgress());

        // The first finish changes the user agent and reloads, without running any script yet.
        home.pageClient.onPageFinished(home.webView, HOME);
        assertTrue(home.webView.getSettings().getUserAgentString().contains("Firefox"));
        assertEquals(1, web.getReloadInvocations());
        assertNull(web.getLastEvaluatedJavascript());
        // The second finish must not reload again; only now is the script injected and the dialog
        // closed, so the user agent change happens once.
        home.pageClient.onPageFinished(home.webView, HOME);
        assertEquals(1, web.getReloadInvocations());
        assertTrue(web.getLastEvaluatedJavascript().contains("debug.add(this.src)"));
        assertFalse(loading.isShowing());

        // Fills the shadow's history, so back and next have entries to move between.
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory("https://m.facebook.com/watch/");
        activity.findViewById(R.id.back_button).performClick();
        assertEquals(HOME, home.webView.getUrl());
        activity.findViewById(R.id.next_button).performClick();
        assertEquals("https://m.facebook.com/watch/", home.webView.getUrl());

        // Switching away and back gives the fragment a new WebView with a different shadow, and
        // that WebView must load the last URL instead of HOME.
        activity.findViewById(R.id.gallery_button).performClick();
        activity.findViewById(R.id.home_button).performClick();
        assertNotSame(web, shadowOf(home.webView));
        assertEquals("https://m.facebook.com/watch/", shadowOf(home.webView).getLastLoadedUrl());
        assertEquals("https://m.facebook.com/watch/", home.webView.getUrl());
    }

    @Test
    public void searchLoadsTheEncodedTermAndHidesTheKeyboardButNotForAnEmptyField() {
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown first, so the test can tell whether a search hides it.
        keyboard.showSoftInput(home.searchField, 0);
        // With an empty field the search does nothing: no new URL is loaded and the keyboard stays
        // up.
        activity.findViewById(R.id.search_button).performClick();
        assertEquals(HOME, shadowOf(home.webView).getLastLoadedUrl());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        home.searchField.setText("cat videos");
        activity.findViewById(R.id.search_button).performClick();
        // The space is percent-encoded as %20, not as +.
        assertEquals("https://www.facebook.com/search/videos/?q=cat%20videos", shadowOf(home.webView).getLastLoadedUrl());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        home.searchField.setText("dogs");
        // The keyboard's done action searches just like the button.
        home.searchField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("https://www.facebook.com/search/videos/?q=dogs", shadowOf(home.webView).getLastLoadedUrl());
    }

    @Test
    public void theBridgeOffersDownloadsOnlyOnFacebookPagesAndRefusesBlobSources() throws Exception {
        HomeFragment.DebugBridge bridge = (HomeFragment.DebugBridge) shadowOf(home.webView).getJavascriptInterface("debug");
        // Keeps the loading dialog from showing, so getLatestAlertDialog can only return a dialog
        // that the bridge opened.
        home.showLoadingDialog = false;
        // A page on another host, where the bridge must not offer the source.
        home.pageClient.onPageStarted(home.webView, "https://example.com/", null);
        bridge.add("https://video.example/v/clip.mp4");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        home.pageClient.onPageStarted(home.webView, HOME, null);
        // A blob: source is refused with a toast and no dialog.
        onBridgeThread(() -> bridge.add("blob:https://m.facebook.com/1234"));
        assertEquals(activity.getString(0x7f0f003d), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A server that never answers keeps the download running while the row is checked.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Called from a background thread, as the page's script would call it; the dialog is
            // there once the main looper has idled.
            onBridgeThread(() -> bridge.add("http://127.0.0.1:" + silent.getLocalPort() + "/v/clip.mp4?x=1"));
            // The dialog's positive button is what starts the download and adds its row.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            // The title drops the path and the query: /v/clip.mp4?x=1 gives clip.mp4.
            assertEquals("clip.mp4", activity.getDownloads().get(0).title);
        }
    }

    /** Calls the bridge as page JavaScript does: from a thread without a Looper. */
    static void onBridgeThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        // join waits until the call has returned; the idle that follows then runs whatever it
        // posted to the main thread, such as a toast or a dialog.
        thread.join();
        shadowOf(getMainLooper()).idle();
    }
}
