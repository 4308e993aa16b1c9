/*
 * Shows a bundled or configured web page in a WebView screen, with an ad banner, a refresh menu
 * item and back-key navigation through page history. onCreate configures the WebView and picks the
 * first page from an intent extra, saved state or a string resource. It installs two clients:
 * UrlWebViewClient decides which links load in place and which go to other apps, tracks the
 * current page and offers a retry dialog on load errors, while ChromeWebClient grants storage
 * quota and handles location requests. The fields pageUrl, pageLoading, resumed and refreshItem
 * are shared between the lifecycle callbacks and these clients, and geoCallback with geoOrigin
 * carry a pending location request from the prompt to onRequestPermissionsResult.
 */
package com.meltania.juz30quran;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.meltania.juz30quran.ads.AdConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html159191 extends AndromoActivity {

    
    MenuItem refreshItem;
    WebView webView;
	int lastIndex = -1;

    /**
     * Request code for the location permission request; onRequestPermissionsResult handles only
     * results carrying this code, and passes every other code to the superclass.
     */
    private final static int REQ_LOCATION = 1;
    private final static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one instance serves every instance of this activity; shouldShowAds passes the ad
     * decision to it.
     */
    private static AdGate appHelper = new AdGate();

    /**
     * Last URL whose load started, never about:blank; the refresh item and the Retry button reload
     * it, and showNoConnectionDialog compares failing URLs against it.
     */
    private String pageUrl;
	/**
	 * True between onResume and onPause; the error dialog is shown only while it is true.
	 */
	private boolean resumed;
	private int pendingCode = -1;
    // when true, other schemes are opened in external apps and sms links are left to that path
    private boolean externalSchemesAllowed = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can still show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * As declared it is false, so onCreate leaves geolocation off and the chrome client denies
     * location to every origin.
     */
    private boolean geolocationEnabled = false;
    // Enables zoom, overview mode and wide view port
    private boolean zoomEnabled = true;
    /**
     * A location callback and its origin waiting for the user's permission answer; both are set
     * together in the prompt handler and cleared together after the result arrives.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. Any
     * lookup or invocation failure is swallowed, so a lifecycle callback never fails because of
     * it. It does nothing once webView has been nulled by onDestroy or by a renderer crash.
     */
    private void invokeWebViewMethod(String m) {
        if (webView == null)
            return;

        try {
            Method webviewMethod = WebView.class.getMethod(m);
            webviewMethod.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html159191_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return Html159191.appHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }
    
    /**
     * Replaces the refresh icon with the spinner layout; it does nothing until onCreateOptionsMenu
     * has stored the item, and onPageFinished puts the icon back.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
        }
    }



	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html159191_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance, which throws if createInstance was never called.
        CookieSyncManager.createInstance(Html159191.this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        // The setting is applied only when the flag is on.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database directory from the package name, under the app's private data
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // On API 21 and above, mixed HTTP content is allowed in compatibility mode and third-party
        // cookies are accepted for this view.
        if(Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are switched on only above API level 7, where the setting exists.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // zoomEnabled drives four settings together, while the on-screen zoom buttons stay hidden
        // in every case, so only pinch zoom is visible to the user.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                // Asks for an activity that can view the URL with its reported MIME type; when
                // none is found, IntentFactory.openUrl is given the URL instead.
                final Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                fileIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(fileIntent); //try to open local viewer
                }
                catch (ActivityNotFoundException e) {
                    IntentFactory.openUrl(webView.getContext(), url); //open external viewer
                }
            }
        });

        // Read navigation page from intent
        String navURL = "";
		Intent intent = getIntent();
		if (intent != null) {
			navURL = intent.getStringExtra("com.meltania.juz30quran.NAVIGATION_PAGE");
		}
		if (navURL != null && !navURL.equals("")) {
            // Load this specified page instead of configured one
            String url = "file:///android_asset/Html159191" + navURL;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
            // Restore the state
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html159191_webview_content));
        }

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap the item's action view between the spinner and the
        // plain icon.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed gets its spinner here.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The view is destroyed and the field nulled, so later callbacks that check webView for
        // null skip their work.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up
		// to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loading pageUrl instead of calling reload() brings back the real page when the
                // view is showing about:blank after an error, since pageUrl never holds
                // about:blank.
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
		}
        return super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean callbackInvoked = false;
        // Only a REQ_LOCATION result with a pending callback and origin is handled here;
        // everything else goes to the default handling.
        if (requestCode != REQ_LOCATION || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is granted only when the array is not empty and every entry is granted. For
        // example, {GRANTED, DENIED} gives false, and an empty array from an interrupted request
        // also gives false.
        if (grantResults.length > 0) {
            callbackInvoked = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    callbackInvoked = false;
                    break;
                }
            }
        }
        // The last argument false means the decision is not retained, so the page is asked again
        // next time; the pending pair is then cleared.
        geoCallback.invoke(geoOrigin, callbackInvoked, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saved state is what onCreate restores when no navigation extra is given.
            webView.saveState(outState);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class UrlWebViewClient extends WebViewClient {

        /**
         * Last URL this client handled or replaced; when about:blank is requested, handleUrlScheme
         * replays it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, puts the plain refresh icon back and flushes cookies to
            // storage.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
			CookieSyncManager.getInstance().sync();

			// Drop the history of the blank page
            if (url.equals("about:blank")) {
                // Clearing history after the blank error page loads stops the back key from
                // landing on that blank page.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and Retry still target the page that failed.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }

            pageLoading = true;
            updateRefreshItem();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback and the API 24 one both route to showNoConnectionDialog,
            // which ignores errors that are not for the main page.
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The failing request's URL is compared with pageUrl, so errors from images or scripts
            // on the page are ignored.
            String failingUrl = request.getUrl().toString();
            showNoConnectionDialog(view, failingUrl);
        }

        /**
         * Returning true tells the system the renderer crash was handled, so the app is not
         * killed. The crashed WebView cannot be reused, so it is detached, destroyed and the
         * field is nulled; code that runs later checks webView for null.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                if (webView.getParent() instanceof android.view.ViewGroup) {
                    ((android.view.ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
            }

            return true;
        }
        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

        /**
         * Returns true when the URL was consumed, meaning it was handed to another app or
         * replaced, and false to let the WebView load it. The checks run in a fixed order: app
         * URIs, tel, sms when external schemes are off, mailto, geo, market, vnd.youtube, then the
         * catch-all when external schemes are on, then the webkit asset path, about:blank, and
         * finally ordinary links. Each branch records lastUrl.
         */
        private boolean handleUrlScheme(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlPath = url.toString();

            if (UriChecks.isAppUri(url)) {
                // hand the link over to a separate viewer
                if (!IntentFactory.openAppUri(Html159191.this, url)) {
                    // When the link cannot be opened, a toast shows its display string, and the
                    // link still counts as handled.
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriChecks.getDisplayString(url)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is converted by UriChecks.toDialUri and opened with ACTION_DIAL,
                // which shows the dialer without placing a call.
                startIntentForUri(Intent.ACTION_DIAL,
                        IntentFactory2.buildUri(UriChecks.toDialUri(url), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!externalSchemesAllowed
                    && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only when external schemes are off; with them on, sms links go to the
                // catch-all branch instead. The result of openExternalApp is ignored.
                openExternalApp(IntentFactory2.buildUri(url, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW,
                        IntentFactory2.buildUri(url, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW,
                        IntentFactory2.buildUri(url, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW,
                        IntentFactory2.buildUri(url, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW,
                        IntentFactory2.buildUri(url, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemesAllowed) {
                // Allow other schemes - if it can't be opened, show an error
                // and return true, so we will not get another exception
                String newUrl = null;
                Uri newUri = null;
                try {
                    // Web URIs return false so the WebView loads them in place; any other scheme
                    // is normalized and opened outside, and a missing app gives a toast but still
                    // counts as handled.
                    if (UriChecks.isWebUri(url)) {
                        // return false, will be processed in the WebView
                        lastUrl = urlPath;
                        return false;
                    }

                    newUri = IntentFactory2.normalize(url);
                    newUrl = newUri.toString();
                    try {
                        IntentFactory.openUrl(view.getContext(), newUrl);
                    }
                    catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                }

                // Any other exception lands here, and the toast shows the formatted web URI, the
                // normalized URI if one was built, or the raw URL; every path returns true.
                if (UriChecks.isWebUri(url)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriChecks.formatForDisplay(UriChecks.getDisplayString(url))),
                            Toast.LENGTH_SHORT).show();
                } else if (newUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriChecks.getDisplayString(newUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = newUrl;
                    return true;
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriChecks.getDisplayString(url)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlPath;
                return true;
            }
			// This exact asset directory URL is loaded in place.
			if ("file:///android_asset/webkit/".equals(urlPath)) {
				// returns false, so loading will continue.
				return false; 
			} 
            if ("about:blank".equalsIgnoreCase(urlPath)) {

                // A request for about:blank replays the previous target. An external-scheme target
                // is sent through this method again, which reopens the app, and anything else is
                // loaded into the view.
                url = Uri.parse(lastUrl);
				if (url != null) {
                    scheme = url.getScheme();
					boolean externalScheme = "andromo".equals(scheme) || "tel".equals(scheme)
							|| "mailto".equals(scheme) || "geo".equals(scheme)
							|| "market".equals(scheme) || "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme) || "smsto".equals(scheme);
					if (externalScheme) {
						// Had external scheme and page is about:blank... go
						// back
                        handleUrlScheme(view, url); //opens external app
					} else {
                        view.loadUrl(lastUrl);
                    }
				} else {
                    view.loadUrl(lastUrl);
				}
                return true;
            }
            // Ordinary links are recorded and left to the WebView.
            lastUrl = urlPath;
			return false;
        }

        private void showNoConnectionDialog(final WebView view, String failingUrl) {
            // Only a failure of the page currently being shown is acted on.
            if (pageUrl == null || !pageUrl.equals(failingUrl)) {
                return;
            }

            // The failed page is replaced with a blank one; the dialog is skipped while the
            // activity is not in the foreground or is finishing.
            view.loadUrl("about:blank");
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Html159191.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (pageUrl != null) {
                            // Retry reloads the page that failed, because onPageStarted did not
                            // record the blank page.
                            view.loadUrl(pageUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            return handleUrlScheme(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String target) {
            // A null or empty target is consumed and nothing is loaded.
            if (target == null || target.equals("")) {
                lastUrl = target;
                return true;
            }

            Uri url = Uri.parse(target);
            return handleUrlScheme(view, url);
        }

        /**
         * Records the URI, builds the intent through IntentFactory.createIntent and starts it; any
         * exception gives a toast and a false result.
         */
        private boolean openExternalApp(Uri newUri, String scheme) {
            lastUrl = newUri.toString();
            try {
                Intent intent = IntentFactory.createIntent(newUri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts the given action on the URI; on any failure it shows errMessage as a toast unless
         * errMessage is 0, and returns false.
         */
        private boolean startIntentForUri(String action, Uri newUri, int errMessage) {
            lastUrl = newUri.toString();
            try {
                Intent intent = new Intent(action, newUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errMessage != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            errMessage,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }


    }

    private class ChromeWebClient extends WebChromeClient {

        // grant twice the estimated database size
        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {

            // The new quota is twice the estimate, so an estimated 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With geolocation off, every origin is denied. Otherwise access is allowed at once if
         * both location permissions are already held; if not, the callback is stored and either a
         * rationale dialog or the system permission request is shown, and the answer arrives in
         * onRequestPermissionsResult.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Location is only shared when geolocation is enabled
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html159191.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html159191.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                geoCallback = callback;
                geoOrigin = origin;

                if (ActivityCompat.shouldShowRequestPermissionRationale(Html159191.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html159191.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Only the positive button goes on to the system request; its
                                    // result reaches onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Html159191.this, LOCATION_PERMISSIONS, REQ_LOCATION);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining in the rationale dialog denies the stored origin
                                    // directly, without a system request.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the dialog without pressing a button also denies the
                            // stored origin.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html159191.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(Html159191.this, Html159191.LOCATION_PERMISSIONS, REQ_LOCATION);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }
}
