/*
 * Shows one HTML page in a WebView, loaded from a string resource URL or from an asset path passed
 * in the launch intent, and sends clicked links with special schemes to other apps by Intent.
 * onCreate builds the WebView with two local clients: ChromeClient answers storage-quota and
 * geolocation prompts, and PageViewClient routes URLs, tracks loading and reacts to load errors.
 * The activity and both clients share fields: currentUrl feeds Refresh and Retry, pageLoading and
 * refreshItem drive the menu spinner, resumed gates the error dialog, and geoCallback with
 * geoOrigin carry a pending location request from the prompt to onRequestPermissionsResult.
 */
package com.meltania.juz30quran;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.Toast;

public class Html157303 extends com.meltania.juz30quran.AndromoActivity {

    /**
     * Static, so every instance of this activity asks the same gate whether ads may show.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches to answer
     * the pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils only while it still holds -1.
     */
    int configValue = -1;
    android.view.MenuItem refreshItem;
    android.webkit.WebView webView;
    /**
     * Last page URL that began loading, never about:blank, so Refresh and the error dialog's Retry
     * reopen the real page rather than the blank page shown after an error.
     */
    private String currentUrl;
    /**
     * Set in onResume and cleared in onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;
    private int pendingState = -1;
    /**
     * While false, sms and smsto links take the launchIntent branch of handleUrl and the
     * external-open branch is skipped.
     */
    private boolean externalOpen = false;
    private boolean pageLoading = false;
    /**
     * While false, ChromeClient denies every geolocation prompt and onCreate leaves WebView
     * geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four WebView settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt that is waiting on the system permission dialog; set with
     * geoOrigin in ChromeClient, invoked and cleared in onRequestPermissionsResult.
     */
    private android.webkit.GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Rejects a page path if any segment, in the raw or the URL-decoded form, is ".." after
     * trimming; segments split on / or \. For example "/a/%2E%2E/b" decodes to "/a/../b" and is
     * rejected, while "/index.html" gives segments "" and "index.html" and is accepted.
     */
    private static boolean isAssetPagePath(String page) {
        String[] forms = new String[]{page, Uri.decode(page)};
        for (String form : forms) {
            for (String segment : form.split("[/\\\\]")) {
                if ("..".equals(segment.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Calls the named public no-argument WebView method by reflection and ignores lookup and
     * invocation failures; it does nothing once webView is null, as after onDestroy or a lost
     * render process.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = android.webkit.WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (java.lang.IllegalAccessException e) {
            } catch (java.lang.reflect.InvocationTargetException e) {
            }
        }
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.meltania.juz30quran.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.meltania.juz30quran.R.string.Html157303_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.meltania.juz30quran.R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(com.meltania.juz30quran.R.id.contentAdLayout), com.meltania.juz30quran.ads.AdConfig.DEFAULT);
    }

    /**
     * Puts the refresh_spinner layout in place of the refresh item while a page loads;
     * onPageFinished sets the action view back to null.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_spinner);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup runs once per instance, since any later value differs from -1.
        if (this.configValue == -1) {
            this.configValue = AppUtils.getActivityIndex(this, getClass().getName());
        }
        setActivityTitle(com.meltania.juz30quran.R.string.Html157303_activity_title);
        // CookieSyncManager must exist before getInstance is used in onPageFinished, onPause and
        // onResume.
        android.webkit.CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        final class ChromeClient extends android.webkit.WebChromeClient {

            @Override
            public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                                      android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the page's estimated need; an estimate of 5 MB becomes a 10 MB
                // quota.
                quotaUpdater.updateQuota(estimatedSize * 2L);
            }

            @Override
            public final void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
                DialogInterface.OnClickListener onClickListener;
                DialogInterface.OnCancelListener onCancelListener;

                // Disabled geolocation falls through to a denial; if both location permissions are
                // already granted (0 means granted) the origin is allowed without retaining the
                // choice.
                if (geolocationEnabled) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(Html157303.this, "android.permission.ACCESS_FINE_LOCATION") != 0 || android.support.v4.content.ContextCompat.checkSelfPermission(Html157303.this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                        // The prompt's answer is deferred, so the callback and origin are kept
                        // until the permission result or the dialog answers them.
                        Html157303.this.geoCallback = callback;
                        Html157303.this.geoOrigin = origin;
                        // When Android says a rationale is due, a dialog explains first and the
                        // system request happens only after OK; otherwise the request goes out
                        // directly.
                        if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html157303.this, "android.permission.ACCESS_FINE_LOCATION") || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html157303.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                            String message = Html157303.this.getString(R.string.location_permission_request);
                            onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Both buttons share this listener, so the button id picks the
                                    // action: OK requests the permissions, Cancel denies the
                                    // stored origin.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            android.support.v4.app.ActivityCompat.requestPermissions(Html157303.this, locationPermissions, 1);
                                            return;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            geoCallback.invoke(geoOrigin, false, false);
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            };
                            // Dismissing the dialog without a button also denies, so the page is
                            // never left without an answer.
                            onCancelListener = new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                            };
                            new android.support.v7.app.AlertDialog.Builder(Html157303.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                            return;
                        }
                        android.support.v4.app.ActivityCompat.requestPermissions(Html157303.this, locationPermissions, 1);
                        return;
                    }
                    callback.invoke(origin, true, false);
                    return;
                }
                callback.invoke(origin, false, false);
            }
        }
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        final class PageViewClient extends android.webkit.WebViewClient {

            /**
             * URL most recently opened or handed off; when a navigation to about:blank is
             * requested, handleUrl reopens this URL.
             */
            String lastUrl = "";

            /**
             * Acts only when the failing URL equals currentUrl, so a failed image or script on a
             * page that loaded causes no dialog. The WebView is cleared to about:blank, which
             * onPageStarted does not record, so Retry still reloads the failed page.
             */
            private void showErrorDialog(final android.webkit.WebView webView, String url) {
                if (currentUrl != null && currentUrl.equals(url)) {
                    webView.loadUrl("about:blank");
                    // Showing a dialog for a paused or finishing activity is skipped; the page
                    // stays blank until Refresh.
                    if (resumed && !isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html157303.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (currentUrl != null) {
                                    webView.loadUrl(currentUrl);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            }

            /**
             * Returns true when the WebView must not load the URI itself and false to let it load.
             * Checks run in order: app URIs, then tel, sms and smsto (only while externalOpen is
             * false), mailto, geo, market and vnd.youtube, then the external-open branch, then the
             * webkit asset URL, then about:blank, and anything else loads in the WebView.
             */
            private boolean handleUrl(android.webkit.WebView webView, Uri uri) {
                String scheme = uri.getScheme();
                String url2 = uri.toString();
                if (!UriChecks.isAppUri(uri)) {
                    if ("tel".equals(scheme)) {
                        // ACTION_DIAL opens the dialer with the number filled in and places no
                        // call.
                        launchActivity(Intent.ACTION_DIAL, IntentFactory2.buildUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                        // handleUrl returns true whatever launchActivity returns, so a link with
                        // no app to handle it shows a toast but still never loads in the WebView.
                        return true;
                    } else if (!externalOpen && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                        launchIntent(IntentFactory2.buildUri(uri, 5432), scheme);
                        return true;
                    } else if ("mailto".equals(scheme)) {
                        launchActivity(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5418), R.string.no_email_clients_configured);
                        return true;
                    } else if ("geo".equals(scheme)) {
                        launchActivity(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                        return true;
                    } else if ("market".equals(scheme)) {
                        launchActivity(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                        return true;
                    } else if ("vnd.youtube".equals(scheme)) {
                        launchActivity(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                        return true;
                    } else if (externalOpen) {
                        String openString = null;
                        Uri safeUri = null;
                        try {
                            // With external open on, web URIs still load inside the WebView and
                            // every other URI is normalized and handed to another app.
                            if (UriChecks.isWebUri(uri)) {
                                lastUrl = url2;
                                return false;
                            }
                            safeUri = IntentFactory2.normalize(uri);
                            openString = safeUri.toString();
                            try {
                                IntentFactory.openUrl(webView.getContext(), openString);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = openString;
                            return true;
                        } catch (Exception e) {
                            Context applicationContext;
                            String message;
                            if (UriChecks.isWebUri(uri)) {
                                applicationContext = getApplicationContext();
                                message = getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayString(uri)));
                            } else if (safeUri != null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(safeUri)), Toast.LENGTH_SHORT).show();
                                lastUrl = openString;
                                return true;
                            } else {
                                applicationContext = getApplicationContext();
                                message = getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri));
                            }
                            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
                            lastUrl = url2;
                            return true;
                        }
                    } else if ("file:///android_asset/webkit/".equals(url2)) {
                        return false;
                    } else {
                        // A blank page replaces the last URL: reopen that URL, externally for special schemes.
                        if ("about:blank".equalsIgnoreCase(url2)) {
                            Uri uri2 = Uri.parse(lastUrl);
                            if (uri2 != null) {
                                String scheme2 = uri2.getScheme();
                                boolean isExternalScheme;
                                // The andromo scheme counts here as well as the schemes routed
                                // above, so reopening such a URL launches the other app again.
                                if (!"andromo".equals(scheme2) && !"tel".equals(scheme2) && !"mailto".equals(scheme2) && !"geo".equals(scheme2) && !"market".equals(scheme2) && !"vnd.youtube".equals(scheme2) && !"sms".equals(scheme2) && !"smsto".equals(scheme2)) {
                                    isExternalScheme = false;
                                } else {
                                    isExternalScheme = true;
                                }
                                if (isExternalScheme) {
                                    handleUrl(webView, uri2);
                                } else {
                                    webView.loadUrl(lastUrl);
                                }
                            } else {
                                webView.loadUrl(lastUrl);
                            }
                            // The blank page itself is never loaded through this path.
                            return true;
                        }
                        // Any other URL is recorded and loaded in the WebView.
                        lastUrl = url2;
                        return false;
                    }
                } else if (!IntentFactory.openAppUri(Html157303.this, uri)) {
                    Context applicationContext2 = getApplicationContext();
                    Object[] objArr2 = new Object[1];
                    objArr2[0] = UriChecks.getDisplayString(uri);
                    Toast.makeText(applicationContext2, getString(R.string.failed_to_open_url, objArr2), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            /**
             * Records the URI before launching so a later about:blank request can relaunch it; a
             * failMessage of 0 means fail without a toast.
             */
            private boolean launchActivity(String action, Uri uri, int failMessage) {
                lastUrl = uri.toString();
                try {
                    Intent intent = new Intent(action, uri);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    if (failMessage != 0) {
                        Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            }

            /**
             * Same pattern as launchActivity for sms and smsto, with the Intent built by
             * IntentFactory.createIntent and a fixed toast on failure.
             */
            private boolean launchIntent(Uri uri, String scheme) {
                lastUrl = uri.toString();
                try {
                    startActivity(IntentFactory.createIntent(uri, scheme));
                    return true;
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            @Override
            public final void onLoadResource(android.webkit.WebView view, String url) {
            }

            @Override
            public final void onPageFinished(android.webkit.WebView view, String url) {
                // Ends the loading state begun in onPageStarted, removes the spinner and flushes
                // cookies to storage.
                pageLoading = false;
                if (refreshItem != null) {
                    android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
                }
                android.webkit.CookieSyncManager.getInstance().sync();
                // After the blank page that follows an error, the WebView's whole history is
                // cleared, so Back cannot step onto it or the failed page.
                if (url.equals("about:blank")) {
                    view.clearHistory();
                }
            }

            @Override
            public final void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                // about:blank is skipped so currentUrl keeps pointing at the page that failed.
                if (!url.equals("about:blank")) {
                    currentUrl = url;
                }
                pageLoading = true;
                updateRefreshItem();
            }

            /**
             * Older callback, which reports only the failing URL; the request-based one below
             * reports every resource, so both rely on the currentUrl check in showErrorDialog.
             */
            @Override
            public final void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                showErrorDialog(view, failingUrl);
            }

            @Override
            @TargetApi(24)
            public final void onReceivedError(android.webkit.WebView webView, android.webkit.WebResourceRequest request, WebResourceError error) {
                showErrorDialog(webView, request.getUrl().toString());
            }

            @Override
            public final boolean onRenderProcessGone(android.webkit.WebView view, android.webkit.RenderProcessGoneDetail detail) {
                // webView here is the activity field. It is detached, destroyed and cleared, and
                // returning true tells the system the loss was handled, so the app process survives.
                // Every later use of webView checks for null.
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
            public final android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            @TargetApi(24)
            public final boolean shouldOverrideUrlLoading(android.webkit.WebView webView, android.webkit.WebResourceRequest request) {
                // Platform callback with a request object; the URL is passed straight to
                // handleUrl.
                return handleUrl(webView, request.getUrl());
            }

            @Override
            public final boolean shouldOverrideUrlLoading(android.webkit.WebView webView, String url) {
                // A null or empty URL is recorded as lastUrl and swallowed.
                if (url == null || url.equals("")) {
                    lastUrl = url;
                    return true;
                }
                return handleUrl(webView, Uri.parse(url));
            }
        }
        webView.setWebViewClient(new PageViewClient());

        // Pages may run JavaScript, open windows from script and keep data in Web SQL and DOM
        // storage; the database path is built from the package name.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Cookies are accepted for web pages and for file: URLs such as the local asset pages.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        android.webkit.CookieManager.getInstance();
        android.webkit.CookieManager.setAcceptFileSchemeCookies(true);

        // From API 21 on, HTTPS pages may load some HTTP content and third-party cookies are
        // accepted.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        // Built-in zoom is on while its on-screen buttons are hidden, so zoom is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are offered to an app that views the URL with its MIME type; if none exists,
        // IntentFactory.openUrl opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }
        });

        // A non-empty NAVIGATION_PAGE extra takes priority over saved state, so a recreated
        // activity reloads that page instead of restoring its history.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.meltania.juz30quran.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html157303_webview_content));
            }
        } else if (isAssetPagePath(navigationPage)) {
            webView.loadUrl("file:///android_asset/" + "Html157303" + navigationPage);
        } else {
            webView.loadUrl(getString(R.string.Html157303_webview_content));
        }
        AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(com.meltania.juz30quran.R.id.contentAdLayout), com.meltania.juz30quran.ads.AdConfig.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // A page can start loading before the menu exists, when updateRefreshItem finds no item,
        // so the spinner is set here if loading is still under way.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Destroyed and nulled so later lifecycle calls and callbacks skip the WebView through
        // their null checks.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key code 4 is the Back key; it walks the WebView's history first and falls back to the
        // default only when there is no earlier page.
        if (keyCode == 4 && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        // Loading currentUrl instead of reload brings back the failed page after
                        // an error has left about:blank on screen; reload is used only when no
                        // page has started yet.
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause is reached by reflection, and cookie syncing stops while the activity is
        // in the background.
        invokeWebViewMethod("onPause");
        android.webkit.CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the geolocation request code with a prompt still pending is handled here; all other
        // results go to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // Access is granted only when results exist and every entry is 0, the granted value;
            // an empty array, as from an interrupted request, denies, and [0, -1] also denies.
            boolean granted = grantResults.length > 0;
            for (int i : grantResults) {
                if (i != 0) {
                    granted = false;
                    break;
                }
            }
            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so a later result cannot answer the same prompt twice.
            geoCallback = null;
            geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reverses onPause: resumes the WebView by reflection, restarts cookie syncing and lets
        // the error dialog show again.
        invokeWebViewMethod("onResume");
        android.webkit.CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView's back and forward history; onCreate restores it only when no
            // navigation page was passed in.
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
}
