/*
 * An Android activity that shows bundled or configured HTML in a WebView and sends non-web links
 * (app URIs, tel, sms, mailto, geo, market, vnd.youtube) to other apps through intents. onCreate
 * sets up the WebView and picks what to load: a navigation-page extra, saved history, or the
 * configured start URL. ArchiveWebViewClient keeps currentUrl and lastUrl up to date, and refresh,
 * the error dialog's Retry and the about:blank recovery all depend on those two fields.
 * ArchiveChromeClient stores a pending geolocation callback, which onRequestPermissionsResult or
 * its dialog listeners later answer. The webView field can be nulled by onDestroy or
 * onRenderProcessGone, so later uses check it for null.
 */
package com.meltania.juz30quran;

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

public class Html158628 extends AndromoActivity
{
    /**
     * Both permissions are checked together and requested together with request code 1. A
     * geolocation prompt is granted at once only when both are already held.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Static, so a single AdGate instance is shared by every instance of this activity.
     */
    private static AdGate andromoHelper = new AdGate();

    @Override
    protected final boolean isHomeEnabled()
    {
        return false;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // **************** Html158628 DEFINITION ****************

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html158628_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return andromoHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

    WebView webView;
    /**
     * The last URL other than about:blank reported by onPageStarted. Refresh and Retry reload it,
     * and showConnectionError ignores errors for any other URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. showConnectionError shows no dialog while it is false.
     */
    private boolean isResumed;
    int selectedIndex = -1;
    private int lastIndex = -1;
    /**
     * While false, sms and smsto links go to launchExternalApp, and handleUrlScheme skips the
     * intent-translation block.
     */
    private boolean intentSchemesEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. It lets onCreateOptionsMenu show the
     * spinner when the menu is built in the middle of a load.
     */
    private boolean isPageLoading = false;
    /**
     * Null until onCreateOptionsMenu runs. Page callbacks that arrive before that only record
     * isPageLoading.
     */
    MenuItem refreshItem;
    /**
     * While false, the WebView geolocation setting stays off and ArchiveChromeClient denies every
     * geolocation prompt.
     */
    private boolean geolocationEnabled = false;

    protected final void updateRefreshItem()
    {
        // Replaces the refresh icon with the spinner layout. onPageFinished restores the icon by
        // setting the action view back to null.
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html158628_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases are stored under the app's private data directory, with the path built from
        // the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true); // Enable cookies for WebView
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies need API 21. Compatibility mode lets HTTPS
        // pages load some HTTP subresources.
        if(Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // zoomEnabled is a field initialised at construction, so it is already true here even
        // though it is declared further down. Display controls are turned off, so zooming works by
        // pinch only, without on-screen buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself. The URL is handed to an app that can view
        // its MIME type, and IntentFactory.openUrl is the fallback when no app resolves.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch(ActivityNotFoundException e)
                {
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }
        });
        // getStringExtra returns null when the extra is absent, which is why both null and empty
        // are treated as "no page".
        String pageSuffix = "";
        Intent intent = getIntent();
        if(intent != null)
            pageSuffix = intent.getStringExtra("com.meltania.juz30quran.NAVIGATION_PAGE");
        if((pageSuffix == null) || (pageSuffix.equals("")))
        {
            // With no page suffix, saved history is restored (for example after rotation), and the
            // configured start URL is loaded only on a fresh start.
            if(savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Html158628_webview_content));
        }
        else
        {
            String url = "file:///android_asset/Html158628" + pageSuffix;
            webView.loadUrl(url);
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after onPageStarted has already fired, so the spinner is applied
        // here if a load is in progress.
        if(isPageLoading)
            updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // webView may already be null after onRenderProcessGone.
        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through WebView history first. The activity handles the key only when there
        // is no page to go back to.
        if((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if(itemId != R.id.refresh)
            return super.onOptionsItemSelected(item);
        else if(webView != null)
        {
            // Loads currentUrl instead of calling reload(), so after an error has replaced the
            // page with about:blank the failed URL is fetched again. reload() is used only before
            // any page has started.
            if(currentUrl != null)
                webView.loadUrl(currentUrl);
            else
                webView.reload();
        }
        // The refresh item is reported as handled even when webView is null.
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView by reflection. Nothing happens if webView is null or the method
        // cannot be called.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    private GeolocationPermissions.Callback geoCallback = null;

    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                // Without a pending callback, the result belongs to another caller and goes to the
                // superclass.
                if((geoCallback != null) && (geoOrigin != null))
                {
                    // Android delivers an empty result array when the request is interrupted, and
                    // that is treated as a denial.
                    if(grantResults.length > 0)
                    {
                        // Every result must be granted. A single denial denies the origin, and the
                        // final false tells the WebView not to remember the decision.
                        boolean allPermissionsGranted = true;
                        for(int permResult : grantResults)
                            if(permResult != PackageManager.PERMISSION_GRANTED)
                            {
                                allPermissionsGranted = false;
                                break;
                            }
            
                        geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
                    }
                    else
                        geoCallback.invoke(geoOrigin, false, false);
                    // Cleared so that a later result cannot answer a callback that has already
                    // been used.
                    geoCallback = null;
                    geoOrigin = null;
                }
                else
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resumes the WebView by reflection. This pairs with the pause in onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the WebView history, which onCreate restores when no navigation-page extra is
        // given.
        if(webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    final class ArchiveChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size. For example, an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
        {
            if(geolocationEnabled)
            {
                // Check permission before enabling geolocation
    
                if((ContextCompat.checkSelfPermission(Html158628.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Html158628.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED))
                {
                    callback.invoke(origin, true, false);
                    return;
                }
    
                // Stored before asking, because the answer arrives later in
                // onRequestPermissionsResult or in the dialog listeners below.
                geoCallback = callback;
                geoOrigin = origin;
    
                // The rationale dialog appears when the system reports that an explanation should
                // be shown. OK starts the request, while Cancel or dismissing the dialog denies
                // the origin.
                if(ActivityCompat.shouldShowRequestPermissionRationale(Html158628.this, locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Html158628.this, locationPermissions[1]))
                {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the same request code 1 that
                                        // onRequestPermissionsResult matches on.
                                        ActivityCompat.requestPermissions(Html158628.this, locationPermissions, 1);
                                        break;
    
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                    AlertDialog dialog = new AlertDialog.Builder(Html158628.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
    
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        })
                        .create();
                    dialog.show();
                }
                else
                    ActivityCompat.requestPermissions(Html158628.this, locationPermissions, 1);
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    final class ArchiveWebViewClient extends WebViewClient
    {
        /**
         * The last URL this client handled or passed to the WebView, including URIs sent to
         * external apps. The about:blank branch of handleUrlScheme replays or reloads it.
         */
        String lastUrl = "";

        private void showConnectionError(final WebView view, final String url)
        {
            // Errors for URLs other than the current page, such as a failing image or script, are
            // ignored, so only a failing main page is replaced.
            if((currentUrl == null) || (!currentUrl.equals(url)))
                return;

            // Blanks the page before the visibility check, so the WebView's own error page is
            // hidden even when no dialog can be shown.
            view.loadUrl("about:blank");

            // The dialog is skipped while the activity is paused or finishing.
            if((!isResumed) || isFinishing())
                return;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html158628.this);
            dialogBuilder.setTitle("No Internet connection");
            dialogBuilder.setMessage("Please check your connection and try again.");
            dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // currentUrl still holds the failed URL, because onPageStarted does not
                    // overwrite it with about:blank.
                    if(currentUrl != null)
                        view.loadUrl(currentUrl);
                }

            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }

            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            isPageLoading = false;
            if(refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

            // Writes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank error page has loaded means Back leaves the activity
            // instead of returning to the failed page.
            if(url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap)
        {
            // about:blank is excluded so that currentUrl keeps the page that failed, for Retry and
            // refresh.
            if(!url.equals("about:blank"))
                currentUrl = url;
            isPageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String url)
        {
            // Older callback form. Both forms pass the URL to showConnectionError, which decides
            // whether it matters.
            showConnectionError(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, WebResourceRequest webRequest, WebResourceError webError)
        {
            webError.getErrorCode();

            // This form is also called for subresources, and showConnectionError's currentUrl
            // check filters those out.
            String url = webRequest.getUrl().toString();
            showConnectionError(view, url);
        }

        private boolean launchExternalApp(Uri uri, String scheme)
        {
            // Recorded before launching, even if the launch then fails, so that an about:blank
            // navigation afterwards can replay this URI.
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentFactory.createIntent(uri, scheme);
                startActivity(intent);
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * A toast id of 0 makes the failure silent. The return value reports whether an activity
         * was started.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int noAppFoundToastId)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            }
            catch(Exception e)
            {
                if(noAppFoundToastId != 0)
                    Toast.makeText(getApplicationContext(), noAppFoundToastId, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returning true keeps the app process alive after the renderer dies. The WebView is
         * detached, destroyed and nulled, so every later use must check webView for null.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // The WebView's render process is gone, so the WebView can no longer be used
            if(Html158628.this.webView != null)
            {
                // Detached from its parent before being destroyed, so the layout no longer holds
                // the dead view.
                if (Html158628.this.webView.getParent() instanceof android.view.ViewGroup)
                {
                    ((android.view.ViewGroup) Html158628.this.webView.getParent()).removeView(Html158628.this.webView);
                }
                Html158628.this.webView.destroy();
                // Nulling the field makes onDestroy, onKeyDown, refresh and invokeWebViewMethod
                // skip the WebView.
                Html158628.this.webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Both shouldOverrideUrlLoading forms share handleUrlScheme, so links are routed the
            // same way whichever callback the platform uses.
            Uri uri = request.getUrl();
            return handleUrlScheme(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed, so the WebView does not navigate.
            if((url == null) || (url.equals("")))
            {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlScheme(view, uri);
        }

        /**
         * Returns true when the link was handled here and the WebView must not navigate, and false
         * to let the WebView load it. Checks run in this order: app URIs, tel, sms/smsto (only
         * while intent schemes are off), mailto, geo, market, vnd.youtube, then intent
         * translation, then the asset and about:blank special cases.
         */
        private boolean handleUrlScheme(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();
            int noAppFoundToastId = 0;

            if(UriChecks.isAppUri(uri))
            {
                if(IntentFactory.openAppUri(Html158628.this, uri) == false)
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                // lastUrl is recorded even when opening fails, and the link is consumed either
                // way.
                lastUrl = uri.toString();
                return true;
            }
            else if("tel".equals(scheme))
            {
                noAppFoundToastId = R.string.dialer_not_available;
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchIntentOrToast(Intent.ACTION_DIAL, IntentFactory2.buildUri(UriChecks.toDialUri(uri), 5432), noAppFoundToastId);
                return true;
            }

            // While intentSchemesEnabled is true, sms links skip this branch and are handled by
            // the translation block below.
            if((intentSchemesEnabled == false) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
            {
                launchExternalApp(IntentFactory2.buildUri(uri, 5432), scheme);
                return true;
            }
            else if("mailto".equals(scheme))
            {
                noAppFoundToastId = R.string.no_email_clients_configured;
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5418), noAppFoundToastId);
                return true;
            }
            else if("geo".equals(scheme))
            {
                noAppFoundToastId = R.string.no_app_found_to_open_map_location;
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5418), noAppFoundToastId);
                return true;
            }
            else if("market".equals(scheme))
            {
                noAppFoundToastId = R.string.no_app_found_to_open_market_link;
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5432), noAppFoundToastId);
                return true;
            }
            else if("vnd.youtube".equals(scheme))
            {
                noAppFoundToastId = R.string.no_app_found_to_open_url;
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5383), noAppFoundToastId);
                return true;
            }

            // In intent mode, web URIs still load in the WebView. Any other URI is normalised by
            // IntentFactory2 and opened outside the app.
            if(intentSchemesEnabled)
            {
                Uri translatedUri = null;
                String translatedUrl = null;
                try
                {
                    if(UriChecks.isWebUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    translatedUri = IntentFactory2.normalize(uri);
                    translatedUrl = translatedUri.toString();

                    // Only ActivityNotFoundException is caught here. Other exceptions from openUrl
                    // reach the outer catch.
                    try
                    {
                        IntentFactory.openUrl(view.getContext(), translatedUrl);
                    }
                    catch(android.content.ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = translatedUrl;
                    return true;
                }
                catch(Exception e)
                {
                    // Every failure is reported with a toast and the link is consumed. lastUrl
                    // becomes the translated URL when translation got that far, and the original
                    // URL otherwise.
                    if(UriChecks.isWebUri(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if(translatedUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(translatedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = translatedUrl;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }
            // The bundled webkit asset folder URL is left for the WebView to load.
            if("file:///android_asset/webkit/".equals(url))
                return false;
            else if("about:blank".equalsIgnoreCase(url))
            {
                boolean shouldRestoreLastUrl = false;
                Uri prevUri = Uri.parse(lastUrl);

                if(prevUri != null)
                {
                    String prevUriScheme = prevUri.getScheme();
                    if(("andromo".equals(prevUriScheme)) || ("tel".equals(prevUriScheme)) || ("mailto".equals(prevUriScheme)) || ("geo".equals(prevUriScheme)) || ("market".equals(prevUriScheme)) || ("vnd.youtube".equals(prevUriScheme)) || ("sms".equals(prevUriScheme)) || ("smsto".equals(prevUriScheme)))
                        shouldRestoreLastUrl = true;
                }

                if(shouldRestoreLastUrl)
                    handleUrlScheme(view, prevUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            }
            // Every other URL is recorded and left for the WebView to load.
            lastUrl = url;
            return false;
        }
    }

    /**
     * Initialised at construction, before onCreate reads it.
     */
    private boolean zoomEnabled = true;

    /**
     * Calls a public no-argument WebView method by name. Reflection errors and exceptions thrown
     * by the method are swallowed, so a missing method turns the call into a no-op.
     */
    private void invokeWebViewMethod(String name)
    {
        if(webView == null)
            return;

        try
        {
            Class webViewClass = WebView.class;
            Method method = webViewClass.getMethod(name);
            method.invoke(webView);
        }
        catch(NoSuchMethodException e)
        {

        }
        catch(IllegalAccessException e)
        {

        }
        catch (InvocationTargetException e)
        {

        }
    }
}
