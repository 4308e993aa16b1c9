/*
 * Shows HTML content in a WebView inside an activity. onCreate configures JavaScript, storage,
 * cookies, zoom and a download handler, then loads one of three things: an asset page named in the
 * launching intent, the saved WebView state, or a default URL from resources. PageChromeClient
 * answers storage-quota and geolocation prompts. A geolocation prompt that needs a runtime
 * permission is parked in geoCallback and geoOrigin until onRequestPermissionsResult or the
 * rationale dialog answers it. PageViewClient sends every navigation through handleUrl, which
 * passes special schemes to other apps by intent and lets other URLs load in place; its page
 * callbacks keep isLoading, failedUrl and the refresh spinner current and route load errors to
 * showRetryDialog. The lifecycle methods pause and resume the WebView and cookie sync, save its
 * state and destroy it, and they null the field so later null checks skip it.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html161044 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, which is the code
     * onRequestPermissionsResult matches to find a parked geolocation prompt.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance of this activity shares it; it is consulted only by shouldShowAds.
     */
    private static AdGate helper = new AdGate();
    private int unusedIndex = -1;
    /**
     * Starts at -1 and is filled in onCreate from the activity index looked up by this class's
     * name; the -1 check there keeps a value that is already set.
     */
    int sessionId = -1;
    /**
     * Chooses between two paths in handleUrl. When false, sms and smsto links are launched through
     * launchUriIntent. When true, those links skip that branch and fall into the external-open
     * branch with other non-web URIs.
     */
    private boolean useExternalIntents = false;
    WebView webView;
    /**
     * Holds the URL of the latest page start other than about:blank, set in onPageStarted. Once
     * set it is never reset to null, so the refresh item reloads it, and showRetryDialog acts only
     * on errors for this URL.
     */
    private String failedUrl;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
     * in the middle of a load shows the spinner at once.
     */
    private boolean isLoading = false;
    /**
     * Set in onResume and cleared in onPause; the retry dialog is shown only while it is true.
     */
    private boolean isResumed;
    MenuItem refreshItem;
    /**
     * Read in onCreate and on each geolocation prompt. While it is false, the WebView's
     * geolocation setting is left untouched and every prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings in onCreate; the on-screen zoom buttons are hidden
     * whatever its value.
     */
    private boolean zoomEnabled = true;
    /**
     * The geolocation prompt waiting for a permission answer, stored together with geoOrigin. It
     * is set only when a permission is missing and is cleared after onRequestPermissionsResult
     * answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and invokes it, so "onPause" calls
     * WebView.onPause(). A failed lookup or invocation is swallowed and becomes a no-op, and
     * nothing runs while webView is null, as it is after destruction or renderer loss.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
        }
    }

    @Override
    protected final boolean isHomeEnabled() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from a string-array resource, so it is fixed by resources rather
        // than by code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html161044_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is decided by the shared AdGate, given this activity and the fixed key
        // "none".
        return helper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        // The superclass's ad loading runs first, then a banner is placed in contentAdLayout with
        // the default ad config.
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), com.meltania.juz30quran.ads.AdConfig.DEFAULT);
    }

    /**
     * Chrome-side callbacks: database quota is raised on demand, and page geolocation prompts
     * become Android runtime permission requests.
     */
    final class PageChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the size the page estimates, so an estimate of 5 MB yields 10
            // MB; currentQuota and totalUsedQuota are not considered.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // There are three outcomes. The prompt is denied at once when geolocation is off,
            // granted at once when both location permissions are held, and otherwise parked while
            // the user is asked.
            if (geolocationEnabled) {
                // Request location access permissions if necessary
                boolean hasPermissions =
                        ContextCompat.checkSelfPermission(
                                Html161044.this,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                                Html161044.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED;
                if (hasPermissions) {
                    // The arguments are origin, allow and retain; with retain false the grant is
                    // not remembered, so the page is asked again next time.
                    callback.invoke(origin, true, false);
                } else {
                    // Save the request objects
                    geoCallback = callback;
                    // These are kept in fields because the answer comes later in a different
                    // callback. A second prompt that arrives before that answer replaces them.
                    geoOrigin = origin;

                    // Check if rationale notice needs to be shown
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Html161044.this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) || ActivityCompat.shouldShowRequestPermissionRationale(
                            Html161044.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    )) {
                        // Show rationale notice first
                        final String rationale = getString(R.string.location_permission_request);
                        // One listener serves both buttons: OK hands off to the system permission
                        // request, and Cancel denies the parked prompt using the saved fields.
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user's answer to this request arrives in
                                        // onRequestPermissionsResult under request code 1.
                                        ActivityCompat.requestPermissions(Html161044.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button, for example with the
                        // back key, reaches the cancel listener and also denies the prompt.
                        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(Html161044.this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create();
                        dialog.show();
                    } else {
                        // Request permissions
                        ActivityCompat.requestPermissions(Html161044.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is disabled
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Page-history navigation happens in onKeyDown, which consumes the back key while the
        // WebView can go back; otherwise the key reaches this default handling.
        super.onBackPressed();
    }

    /**
     * Swaps the refresh icon for a spinner layout, and onPageFinished swaps it back. It does
     * nothing until the options menu has created refreshItem.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (sessionId == -1) {
            sessionId = AppUtils.getActivityIndex(this, getClass().getName());
        }

        setActivityTitle(R.string.Html161044_activity_title);

        // Set up CookieSyncManager
        CookieSyncManager.createInstance(this);

        // CookieSyncManager is created just before this because onPause, onResume and
        // onPageFinished all call its getInstance().
        webView = findViewById(R.id.webView1);
        // Without this client, quota and geolocation callbacks would not reach PageChromeClient.
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Every link navigation now goes through PageViewClient.handleUrl instead of the WebView's
        // default handling of links.
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's own data folder.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies are API 21 additions, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable/disable zoom control
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        // With zoomEnabled true, pages are laid out at their viewport width and zoomed out to fit
        // the screen.
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself. Each one is offered to any app that can view
        // the URL with its MIME type, and IntentFactory.openUrl is the fallback when no app
        // matches.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load URI from intent (if preset)
        String startUri = "";
        Intent intent = getIntent();
        if (intent != null) {
            // When the extra is absent, getStringExtra returns null, which the next check handles.
            startUri = intent.getStringExtra("com.meltania.juz30quran.NAVIGATION_PAGE");
        }
        if (startUri != null && !startUri.equals("")) {
            startUri = "file:///android_asset/Html161044".concat(startUri);
            webView.loadUrl(startUri);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // This default is used only on a fresh start with no page named in the intent.
            webView.loadUrl(getString(R.string.Html161044_webview_content));
        }

        // Load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), com.meltania.juz30quran.ads.AdConfig.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu item is kept so page callbacks can switch the spinner on and off; if a page is
        // already loading, the spinner is shown at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // Nulling the field makes refresh, onSaveInstanceState, onKeyDown and the reflection
            // helper skip the destroyed view.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Returning true consumes the back key, so the activity stays open while page history
            // remains.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                if (webView != null) {
                    // failedUrl names the latest page started, not only failed ones. Loading it
                    // works even after showRetryDialog replaced the page with about:blank, where
                    // reload() would only reload the blank page.
                    if (failedUrl != null) {
                        webView.loadUrl(failedUrl);
                    } else {
                        webView.reload();
                    }
                }
                // The item counts as handled even when webView is null and nothing is loaded.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Going through the reflection helper means a null webView is simply skipped here.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Clearing this stops showRetryDialog from opening dialogs while the activity is paused.
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A result is consumed here only when a parked prompt exists; otherwise it falls
                // through to the superclass. Every entry must be granted: {GRANTED, DENIED} gives
                // false, and an empty array, as from an interrupted request, also gives false.
                if (geoCallback != null && geoOrigin != null) {
                    boolean result = true;
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                result = false;
                                break;
                            }
                        }
                    } else {
                        result = false;
                    }
                    geoCallback.invoke(geoOrigin, result, false);
                    // Clearing both fields keeps a later code-1 result from reaching a prompt that
                    // has already been answered.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // No pending geolocation request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        // This mirrors onPause by restarting cookie syncing and reopening the window for retry
        // dialogs.
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // onCreate restores this state only when the intent names no page.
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

    /**
     * Decides for each navigation whether the WebView loads the URL or it goes to another app, and
     * reports page progress and errors back to the activity's fields.
     */
    final class PageViewClient extends WebViewClient {
        /**
         * The last URL handled or loaded. When about:blank is requested, navigation returns to it:
         * loaded again, or passed through handleUrl again if it has a special scheme.
         */
        String lastUrl = "";

        /**
         * Returns true when it has dealt with the URI itself and the WebView must not load it, or
         * false to let the WebView load it. The checks run in order: app URIs, tel, sms and smsto
         * (only while useExternalIntents is false), mailto, geo, market, vnd.youtube, external
         * mode, the webkit asset folder, about:blank, and finally a normal load.
         */
        private boolean handleUrl(WebView view, Uri resourceUri) {
            String scheme = resourceUri.getScheme();
            String urlText = resourceUri.toString();

            if (UriChecks.isAppUri(resourceUri)) {
                // Open as Andromo resource
                if (!IntentFactory.openAppUri(Html161044.this, resourceUri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriChecks.getDisplayString(resourceUri)
                            ),
                            Toast.LENGTH_SHORT
                    ).show();
                }
                // The URI is recorded even when opening fails, so a later about:blank replays it.
                lastUrl = resourceUri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Open as number
                resourceUri = UriChecks.toDialUri(resourceUri);
                resourceUri = IntentFactory2.buildUri(resourceUri, 5432);
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                launchActionIntent(Intent.ACTION_DIAL, resourceUri, R.string.dialer_not_available);
                return true;
            } else if (!useExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                resourceUri = IntentFactory2.buildUri(resourceUri, 5432);
                // sms and smsto intents are built by IntentFactory.createIntent from the URI and
                // its scheme rather than from a fixed action.
                launchUriIntent(resourceUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                resourceUri = IntentFactory2.buildUri(resourceUri, 5418);
                launchActionIntent(Intent.ACTION_VIEW, resourceUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                resourceUri = IntentFactory2.buildUri(resourceUri, 5418);
                launchActionIntent(Intent.ACTION_VIEW, resourceUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                resourceUri = IntentFactory2.buildUri(resourceUri, 5432);
                launchActionIntent(Intent.ACTION_VIEW, resourceUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                resourceUri = IntentFactory2.buildUri(resourceUri, 5383);
                launchActionIntent(Intent.ACTION_VIEW, resourceUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalIntents) {
                // Open externally (ignoring Andromo handling)
                String uriString = null;
                // Declared outside the try so the catch can tell whether normalization finished,
                // which decides which URI the failure toast shows.
                Uri externalUri = null;
                try {
                    // Check for an internal loop (important!)
                    if (UriChecks.isWebUri(resourceUri)) {
                        // URIs that UriChecks treats as web URIs are only recorded and left for
                        // the WebView to load.
                        lastUrl = urlText;
                        return false;
                    }

                    // Normalize the URI
                    externalUri = IntentFactory2.normalize(resourceUri);
                    uriString = externalUri.toString();
                    try {
                        IntentFactory.openUrl(view.getContext(), uriString);
                    } catch (ActivityNotFoundException e) {
                        // No app installed to handle this link
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    // The normalized form is recorded, so a later about:blank replays that form
                    // rather than the raw link.
                    lastUrl = uriString;
                } catch (Exception x) {
                    // There are three failure messages: a formatted display string for a web URI,
                    // otherwise the normalized URI if it exists, else the raw one.
                    if (UriChecks.isWebUri(resourceUri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriChecks.formatForDisplay(
                                                UriChecks.getDisplayString(resourceUri)
                                        )
                                ),
                                Toast.LENGTH_SHORT
                        ).show();
                        lastUrl = urlText;
                    } else {
                        if (externalUri != null) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(
                                            R.string.failed_to_open_url,
                                            UriChecks.getDisplayString(externalUri)
                                    ),
                                    Toast.LENGTH_SHORT
                            ).show();
                            lastUrl = uriString;
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(
                                            R.string.failed_to_open_url,
                                            UriChecks.getDisplayString(resourceUri)
                                    ),
                                    Toast.LENGTH_SHORT
                            ).show();
                            lastUrl = urlText;
                        }
                    }
                }
                // The external branch always reports the link as handled, even when nothing could
                // open it.
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlText)) {
                // This one asset URL loads in the WebView without updating lastUrl.
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlText)) {
                // A request for about:blank is replaced by a replay of lastUrl. For example, after
                // a tel link the dialer is launched again, while after an ordinary page that page
                // is loaded.
                boolean select = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String tempScheme = lastUri.getScheme();
                    select = "andromo".equals(tempScheme) ||
                            "tel".equals(tempScheme) ||
                            "mailto".equals(tempScheme) ||
                            "geo".equals(tempScheme) ||
                            "market".equals(tempScheme) ||
                            "vnd.youtube".equals(tempScheme) ||
                            "sms".equals(tempScheme) ||
                            "smsto".equals(tempScheme);
                }
                if (select) {
                    // Last url had a special scheme, handle it again
                    handleUrl(view, lastUri);
                } else {
                    // Restore last WebView url
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Normal load in WebView
                lastUrl = urlText;
                // The URL is recorded so a later about:blank can come back to this page.
                return false;
            }
        }

        /**
         * Sets lastUrl before launching, so even a failed launch is what about:blank later
         * replays. Any exception, not only a missing app, leads to the toast, and a toastMessageId
         * of 0 suppresses it; handleUrl ignores the boolean result.
         */
        private boolean launchActionIntent(String action, Uri resourceUri, int toastMessageId) {
            lastUrl = resourceUri.toString();
            try {
                Intent i = new Intent(action, resourceUri);
                startActivity(i);
                return true;
            } catch (Exception x) {
                if (toastMessageId != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            toastMessageId,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
            return false;
        }

        /**
         * Works like launchActionIntent, but IntentFactory.createIntent builds the intent from the
         * URI and scheme, and a failure always shows the generic no-app toast.
         */
        private boolean launchUriIntent(Uri resourceUri, String scheme) {
            lastUrl = resourceUri.toString();
            try {
                Intent i = IntentFactory.createIntent(resourceUri, scheme);
                startActivity(i);
                return true;
            } catch (Exception x) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT
                ).show();
            }
            return false;
        }

        /**
         * Acts only when the failing URL equals failedUrl, the page last started. Errors for its
         * parts with other URLs, such as a failing logo.png on page a.html, are ignored, while a
         * failure of a.html itself blanks the view and offers Retry.
         */
        private void showRetryDialog(final WebView view, final String resourceName) {
            if (failedUrl != null && failedUrl.equals(resourceName)) {
                // The error page is replaced by a blank page, and onPageFinished clears history
                // once about:blank finishes, so back cannot step into the failed page.
                view.loadUrl("about:blank");

                // Prompt the user to retry
                if (isResumed && !isFinishing()) {
                    // This runs only while the activity is resumed and not finishing, so no dialog
                    // is shown over a background or closing activity.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161044.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (failedUrl != null) {
                                // failedUrl is read when Retry is tapped, not when the dialog was
                                // built.
                                view.loadUrl(failedUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog dlg = builder.create();
                    dlg.show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {}

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Setting the action view to null removes the spinner and restores the refresh icon.
            isLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            // Cookies are flushed to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                // about:blank is skipped so that failedUrl still names the real page when
                // showRetryDialog blanks the view.
                failedUrl = url;
            }
            isLoading = true;
            // Shows the spinner if the menu exists; otherwise isLoading lets onCreateOptionsMenu
            // show it later.
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks funnel into showRetryDialog with the failing URL as a string.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // This overload also reports errors for sub-resources, and showRetryDialog's
            // comparison with failedUrl filters those out.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroy the engine instance
            if (webView != null) {
                // The WebView cannot be used once its renderer is gone. It is detached, and after
                // this the field is null, which callWebViewMethod, refresh and onSaveInstanceState
                // check for.
                if (webView.getParent() instanceof android.view.ViewGroup) {
                    ((android.view.ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
            }

            // Don't crash the app
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route to handleUrl; this one receives the URL already parsed.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL bypasses handleUrl: the load is cancelled and lastUrl takes that
            // value.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }
}
