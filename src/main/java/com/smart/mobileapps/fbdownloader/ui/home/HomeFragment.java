/*
 * Hosts a WebView that browses the mobile site, with back, forward and video search controls, and
 * offers to download videos that the page plays. onCreateView fetches a HomeViewModel from the
 * fragment's ModelStore, sets up the WebView, and then restores the saved state or loads the home
 * page. After each page finishes, HomeWebViewClient either switches the user agent once and
 * reloads, or injects a script that reports each playing video's src to DebugBridge.add. add
 * accepts it only while the current page is an https page on the site, and asks the user before
 * handing the name and URL to MainActivity.startDownload. showLoadingDialog and loadingDialog are
 * shared by search, onPageStarted and onPageFinished: a search sets the flag, a page start shows
 * the dialog, and a page finish dismisses it.
 */
package com.smart.mobileapps.fbdownloader.ui.home;

import support.lifecycle.AppModelFactory;
import support.lifecycle.KeyedModelFactory;
import support.lifecycle.Model;
import support.lifecycle.ModelFactory;
import support.lifecycle.ModelStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lib.app.main.ui.home.model.HomeViewModel;

import analytics.client.sdk.extra.TrackBuilder;

import com.karumi.dexter.R;
import com.smart.mobileapps.fbdownloader.MainActivity;

public class HomeFragment extends Fragment implements View.OnClickListener{

    /**
     * Filled in onDestroyView and read by the next onCreateView; it lasts across view recreation
     * because onCreate retains the instance.
     */
    public Bundle savedState;
    public ProgressBar progressBar;
    public EditText searchField;
    public AlertDialog loadingDialog;
    /**
     * Starts true so the very first page load shows the loading dialog; onPageStarted clears it
     * after one use.
     */
    public boolean showLoadingDialog=true;
    public HomeChromeClient chromeClient=new HomeChromeClient();
    public HomeWebViewClient pageClient=new HomeWebViewClient();
    public WebView webView;
    /**
     * Never reset, so the user agent switch in onPageFinished happens at most once per fragment
     * instance.
     */
    public boolean userAgentSet=false;
    /**
     * Written by the page start and finish callbacks and read by DebugBridge.add; volatile keeps
     * the latest write visible across threads.
     */
    private volatile String currentPageUrl;

    private static boolean isFacebookPage(String pageUrl) {
        if (pageUrl == null)
            return false;
        Uri page = Uri.parse(pageUrl);
        String host = page.getHost();
        return "https".equalsIgnoreCase(page.getScheme()) && host != null
                && (host.equalsIgnoreCase("facebook.com") || host.toLowerCase().endsWith(".facebook.com"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //obtain the home view model from the fragment's model store
        Activity activity = getActivity();
        if (activity == null)
            throw new IllegalStateException("Can't create ViewModelProvider for detached fragment");
        Application application = activity.getApplication();
        if (application == null)
            throw new IllegalStateException("Your activity/fragment is not yet attached to Application. You can't request ViewModel before onCreate call.");
        // Created lazily on first use and then shared through the static field.
        if (AppModelFactory.instance == null)
            AppModelFactory.instance = new AppModelFactory(application);
        ModelFactory factory = AppModelFactory.instance;
        ModelStore store = new ViewModelProvider(this).get(ModelStore.class);
        String canonicalName = HomeViewModel.class.getCanonicalName();
        if (canonicalName == null)
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        // The key has the androidx default key format, so the model sits in the same slot the
        // default provider would use.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
        Model viewModel = store.models.get(key);
        // An existing HomeViewModel is reused; otherwise a new one is created and stored, and any
        // model of another type it replaces is cleared.
        if (!HomeViewModel.class.isInstance(viewModel)) {
            viewModel = (factory instanceof KeyedModelFactory) ? ((KeyedModelFactory) factory).create(key, HomeViewModel.class) : factory.create(HomeViewModel.class);
            Model previous = store.models.put(key, viewModel);
            if (previous != null)
                previous.clear();
        }
        HomeViewModel homeViewModel = (HomeViewModel) viewModel;
        View homeView=inflater.inflate(2131427378,container,false);

        progressBar=homeView.findViewById(R.id.web_view_progress);
        progressBar.setMax(100);

        searchField=homeView.findViewById(R.id.search_field);
        //setup webview
        webView=homeView.findViewById(R.id.web_view);

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(pageClient);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Lets page scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        //add bridge between js and java
        webView.addJavascriptInterface(new DebugBridge(),"debug");
        //load page
        if(this.savedState!=null)
            webView.restoreState(savedState);
        else
            webView.loadUrl("https://m.facebook.com/home.php");

        //back, next and search buttons
        homeView.findViewById(R.id.back_button).setOnClickListener(this);
        homeView.findViewById(R.id.next_button).setOnClickListener(this);
        homeView.findViewById(R.id.search_button).setOnClickListener(this);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Done action searches, and unlike the search button it does
                // so even when the field is empty; any other action returns false so default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    showLoadingDialog=true;

                    String searchTerm = searchField.getText().toString();
                    // Uri.encode escapes the term, so "cat videos" becomes q=cat%20videos.
                    webView.loadUrl("https://www.facebook.com/search/videos/?q=" + Uri.encode(searchTerm));
                    //hide soft keyboard
                    InputMethodManager imn = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imn.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        return homeView;
    }

    /**
     * Methods called from page JavaScript, not on the UI thread. add moves itself to the UI thread.
     */
    public class DebugBridge {
        @JavascriptInterface
        public void add(String uri) {
            // The rest reads currentPageUrl and shows a toast or a dialog, so it runs only after
            // being reposted to the WebView's UI thread.
            if(Looper.myLooper()!=Looper.getMainLooper()){
                webView.post(() -> add(uri));
                return;
            }
            Log.e("Debug",uri);

            // Reports are ignored while the current page is not https on the site, so a page on
            // any other host cannot start a download through the bridge.
            if(uri==null || !isFacebookPage(currentPageUrl))
                return;

            // blob: URLs name data held inside the page rather than an address that can be
            // requested again, so the user only gets a message.
            if(uri.startsWith("blob")){
                Toast.makeText(getContext(),2131689533,Toast.LENGTH_LONG).show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(2131689507);
            builder.setMessage(2131689546);
            final String url=uri;

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    String name=Uri.parse(url).getLastPathSegment();
                    if(name!=null)
                        name=name.substring(name.lastIndexOf('/')+1);
                    MainActivity.instance.startDownload(name, url);
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        }

        @JavascriptInterface
        public void log(String msg){
            Log.e("web",msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as savedState and userAgentSet when the
        // activity is recreated.
        setRetainInstance(true);
    }

    //web client override some page event listeners
    public class HomeWebViewClient extends WebViewClient{

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            currentPageUrl = url;
            // For example, landing on .../home.php switches the agent, while
            // .../login.php?next=home does not. This load returns before the script is injected
            // because the reload will finish again.
            if((url.contains("home") && !url.contains("login.php")) && !userAgentSet) {
                 userAgentSet = true;
                 webView.getSettings().setUserAgentString("Mozilla/5.0 (Android 8.0.0; Mobile; rv:61.0) Gecko/61.0 Firefox/68.0");
                 webView.reload();
                 // A dialog still open from onPageStarted is kept rather than doubled; the finish
                 // of the reload dismisses it.
                 if(loadingDialog==null) {
                     AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                     builder.setTitle(2131689512);
                     builder.setMessage(2131689513);
                     builder.setCancelable(false);
                     loadingDialog = builder.create();
                     loadingDialog.show();
                 }
                return;
            }
            // searchvideo sets onplay on every video element to pass its src to debug.add. The
            // MutationObserver reruns it on each DOM change so that videos added later are hooked
            // too, and the last line runs it once right away.
            String script="function searchvideo() {\n" +
                    "var elements = document.getElementsByTagName('video');\n" +
                    "for(var i=0;i<elements.length;i++){\n" +
                    "   elements[i].onplay = function(event) {        debug.add(this.src);\n" +
                    " };\n" +
                    "}\n" +
                    "}\n" +
                    "var mutationObserver = new MutationObserver(function(mutations) {\n" +
                    "  mutations.forEach(function(mutation) {\n" +
                    "    searchvideo();\n" +
                    "  })});\n" +
                    "mutationObserver.observe(document.documentElement, {\n" +
                    "  attributes: false,\n" +
                    "  characterData: true,\n" +
                    "  childList: true,\n" +
                    "  subtree: true,\n" +
                    "  attributeOldValue: false,\n" +
                    "  characterDataOldValue: true\n" +
                    "});\n" +
                    "searchvideo();";
            view.evaluateJavascript(script,null);

            // Nulling the field lets a later page start or user agent switch create a new dialog.
            if(loadingDialog!=null){
                loadingDialog.dismiss();
                loadingDialog=null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //reset progressbar
            super.onPageStarted(view, url, favicon);
            // Updated at page start too, so bridge reports during a load on another host are
            // rejected before that page finishes.
            currentPageUrl = url;
            progressBar.setProgress(0);

            //show dialog
            if(showLoadingDialog) {
                showLoadingDialog=false;
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                builder.setTitle(2131689512);
                builder.setMessage(2131689513);
                builder.setCancelable(false);
                loadingDialog = builder.create();
                loadingDialog.show();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Both overrides return the default result, so requests load from the network as
            // usual.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }
    }

    //webview client override some page event listeners
    public class HomeChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            //update progress bar
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onClick(View v) {
        // Back and forward act only when the history allows; search acts only on non-empty text.
        if(v.getId()==R.id.back_button) {
            if(webView.canGoBack())
                webView.goBack();
        }else if(v.getId()==R.id.next_button) {
            if (webView.canGoForward())
                webView.goForward();
        }else if(v.getId()==R.id.search_button) {
            if(searchField.getText().length()>0) {
                //show dialog
                showLoadingDialog=true;

                String searchTerm = searchField.getText().toString();
                webView.loadUrl("https://www.facebook.com/search/videos/?q=" + Uri.encode(searchTerm));
                //hide soft keyboard
                InputMethodManager imn = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imn.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fresh bundle takes the current page and back or forward history for restoreState in
        // the next onCreateView.
        savedState=new Bundle();
        webView.saveState(savedState);

    }

    @Override
    public void onResume() {
        super.onResume();

        //track screen view
        TrackBuilder trackBuilder = new TrackBuilder();
        TrackBuilder.ScreenView screenView = new TrackBuilder.ScreenView(trackBuilder, "/home");
        screenView.title = "home";
        screenView.send(MainActivity.getTracker());

    }
}
