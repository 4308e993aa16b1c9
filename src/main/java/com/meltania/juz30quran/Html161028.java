/*
 * Shows HTML pages in a WebView. The start page is one of three: a page path passed in the
 * launching intent, the saved WebView history, or a default URL resource. onCreate sets up the
 * WebView, cookies and downloads. A chrome client handles geolocation prompts by holding the
 * WebView's callback until the runtime permission answer arrives. A view client sends app links
 * and special schemes to other apps, loads ordinary pages in place, and replays the last
 * navigation when the page asks for about:blank. The clients and the activity share some fields:
 * currentUrl for refresh and retry, loading for the menu spinner, and resumed to decide whether an
 * error dialog may be shown.
 */
package com.meltania.juz30quran;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.meltania.juz30quran.ads.AdConfig;

import java.lang.reflect.InvocationTargetException;

public class Html161028 extends AndromoActivity
{
	/**
	 * Both location permissions are requested together with request code 1, and
	 * onRequestPermissionsResult only takes results with that same code.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so every instance of this screen shares one checker; shouldShowAds asks it on each
     * call.
     */
    private static AdGate consentChecker = new AdGate();

    WebView webView;
    MenuItem refreshItem;
    int index = -1;
    private int mode = -1;
	/**
	 * Starts false, so sms and smsto links use openIntentForUri and the generic external-scheme
	 * branch of handleUrl is skipped.
	 */
	private boolean handleExternalSchemes = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it because
	 * the menu can be built after a page has already started loading.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling in
	 * AppWebChromeClient; while false, every site prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together, so they turn on and off as one.
	 */
	private boolean zoomEnabled = true;

	/**
	 * The last page that started loading, other than about:blank. Refresh, the Retry button and
	 * showConnectionError's failing-page check all read it.
	 */
	private String currentUrl;
    /**
     * True between onResume and onPause; showConnectionError only shows its dialog while this is
     * true.
     */
    private boolean resumed;
	/**
	 * These two fields hold the WebView's geolocation request while the system permission dialog
	 * or the rationale dialog is open; both are reset to null after a permission result.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

    @Override
    protected final boolean isHomeEnabled()
    {
        return false;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html161028_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return consentChecker.isAllowed(this, "none");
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

    /**
     * Replaces the refresh icon with a spinner layout and does nothing before the menu exists;
     * onPageFinished puts the icon back by setting a null action view.
     */
    protected final void startRefreshAnimation()
    {
        if (this.refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html161028_activity_title);

		// The sync manager instance must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own data directory, named by package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookies only exist from API 21, so they are set only
		// there.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always
		// hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is passed to another app as ACTION_VIEW with the URL and MIME type; if no app
		// takes that pair, the URL alone goes to IntentFactory.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentFactory.openUrl(Html161028.this.webView.getContext(), url);
				}
			}
		});

        String url = "";
		Intent intent = getIntent();
		if (intent != null)
			url = intent.getStringExtra("com.meltania.juz30quran.NAVIGATION_PAGE");
		if (url!=null && !url.equals(""))
			webView.loadUrl("file:///android_asset/Html161028" + url);
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html161028_webview_content));

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so that startRefreshAnimation and onPageFinished can swap its action view later.
		this.refreshItem = menu.findItem(R.id.refresh);
		
		// A page may already be loading by the time the menu is built, so the spinner is applied
		// here too.
		if (loading)
			startRefreshAnimation();
		
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The field is set to null after destroy so onKeyDown, refresh, onSaveInstanceState and
        // invokeWebViewMethod skip the dead view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
    
    //override the hardware back button to check if a back
    //history was available on the webview
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history; the activity only handles it when there
        // is nothing left to go back to.
        if(keyCode==KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // reload content in webview
                if (webView != null) {
					// After a load error the view shows about:blank, and onPageStarted never
					// stores that, so loading currentUrl retries the real page where reload would
					// only reload the blank one.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
                }

				return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
		// Looks up WebView's no-argument onPause by name through reflection; if it is missing or
		// throws, the exception is swallowed and the pause goes on.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Handles only request code 1, and only while a site prompt is waiting; any other result
		// goes to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// Granted needs at least one result, all of them granted: [GRANTED, DENIED] gives
			// false, and an empty array, as from an interrupted request, also gives false.
			boolean granted = grantResults.length > 0;
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			//noinspection MissingPermission
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Clearing the pending prompt makes a later result with code 1 fall through to the
			// superclass.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    }

    @Override
    public void onResume() {
        super.onResume();
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
		// saveState writes the back and forward list into the bundle, which onCreate restores when
		// no page extra is given.
		super.onSaveInstanceState(savedInstanceState);
		if (webView != null)
			webView.saveState(savedInstanceState);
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

    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Nothing special should happen here
            } catch (IllegalAccessException e) {
                // Nothing special should happen here
            } catch (InvocationTargetException e) {
                // Nothing special should happen here
            }
        }
    }

    /**
     * Answers WebView requests for location access and for more database storage.
     */
    final class AppWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both location permissions are already granted, so the site is allowed at once with
			// no dialog.
			if (ContextCompat.checkSelfPermission(Html161028.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(Html161028.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				//noinspection MissingPermission
				callback.invoke(origin, true, false);
				return;
			}

			// The request is stored before asking, because the answer comes back later in
			// onRequestPermissionsResult or in a dialog listener.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// When the system says to explain first, a dialog is shown: OK requests the
			// permissions, and Cancel or dismissing the dialog denies the site.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html161028.this, Manifest.permission.ACCESS_FINE_LOCATION)
				|| ActivityCompat.shouldShowRequestPermissionRationale(Html161028.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html161028.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};
				new android.support.v7.app.AlertDialog.Builder(Html161028.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
			} else {
				ActivityCompat.requestPermissions(Html161028.this, locationPermissions, 1);
			}
		}

    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Grants twice the estimated size; for example, an estimate of 5 MB sets the quota to
    		// 10 MB.
    		quotaUpdater.updateQuota(estimatedSize*2);
    	}
    }
    
    /**
     * Decides which navigations load in the WebView and which go to other apps, and turns load
     * errors into a retry dialog.
     */
    final class AppWebViewClient extends WebViewClient {
        /**
         * The last URL routed, including ones handed to other apps, so an about:blank navigation
         * can replay it.
         */
        String lastNavigatedUrl = "";

		/**
		 * Records the URI first, then builds the intent through IntentFactory.createIntent with
		 * the scheme; any exception shows a toast and returns false.
		 */
		private boolean openIntentForUri(Uri uri, String errorUriScheme) {
			lastNavigatedUrl = uri.toString();
			try {
				Intent intent = IntentFactory.createIntent(uri, errorUriScheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Records the URI, then starts a plain intent; an error id of 0 suppresses the failure
		 * toast.
		 */
		private boolean launchIntent(String intentAction, Uri uri, int notFoundErrorId) {
			lastNavigatedUrl = uri.toString();
			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (notFoundErrorId != 0)
					Toast.makeText(getApplicationContext(), notFoundErrorId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Acts only when the failing URL is the current page, so errors for other URLs leave the
		 * page alone. The page is replaced by about:blank, and the dialog only appears while the
		 * activity is resumed and not finishing.
		 */
		private void showConnectionError(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161028.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");

					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null)
								view.loadUrl(currentUrl);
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
         * Returns true when the navigation was handled here and the WebView must not load it, or
         * false to let the WebView load it. App URIs are checked first, then fixed schemes, then
         * the generic external branch, then the asset and about:blank cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UriChecks.isAppUri(uri)) {
				if (!IntentFactory.openAppUri(Html161028.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastNavigatedUrl = uri.toString();
				return true;
			}

			// tel links always open the dialer, whatever handleExternalSchemes is set to.
			if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory2.buildUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// With handleExternalSchemes set, sms and smsto skip this branch and are handled by
			// the generic one below.
			if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openIntentForUri(IntentFactory2.buildUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Web URIs load in the WebView; any other URI is normalized and handed to another app.
			// Every non-web path returns true, even after a failure.
			if (handleExternalSchemes) {
				Uri iUri = uri;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastNavigatedUrl = uriString;
						return false;
					}

					iUri = IntentFactory2.normalize(uri);
					uriString = iUri.toString();

					try {
						IntentFactory.openUrl(view.getContext(), uriString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastNavigatedUrl = uriString;
					return true;
				} catch (Exception e) {
					// The failure toast uses the best name it has: the formatted original for web
					// URIs, else the normalized URI if normalizing got that far, else the
					// original.
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastNavigatedUrl = uriString;
						return true;
					}
					if (iUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(iUri)), Toast.LENGTH_SHORT).show();
						lastNavigatedUrl = uriString;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastNavigatedUrl = uriString;
					return true;
				}
			}

			// This exact asset URL loads in the WebView without updating lastNavigatedUrl.
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			}

			// about:blank is never loaded as asked. If the last navigation used one of the listed
			// app or intent schemes it is routed through handleUrl again, otherwise the last URL
			// is reloaded. Since this branch never records about:blank, the recursion sees a
			// different URL.
			if ("about:blank".equalsIgnoreCase(uriString)) {
				Uri uriLastNavigated = Uri.parse(lastNavigatedUrl);
				boolean isCustomId = false;
				if (uriLastNavigated != null) {
					String schemeLastNavigated = uriLastNavigated.getScheme();
					isCustomId = "andromo".equals(schemeLastNavigated) || "tel".equals(schemeLastNavigated) || "mailto".equals(schemeLastNavigated)
							|| "geo".equals(schemeLastNavigated) || "market".equals(schemeLastNavigated) || "vnd.youtube".equals(schemeLastNavigated)
							|| "sms".equals(schemeLastNavigated) || "smsto".equals(schemeLastNavigated);
				}
				if (isCustomId) {
					handleUrl(view, uriLastNavigated);
				} else {
					view.loadUrl(lastNavigatedUrl);
				}
				return true;
			}

            // Every other URL loads in the WebView and becomes the last navigation.
            lastNavigatedUrl = uriString;
            return false;
        }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if(urlString!=null && !urlString.equals("")) {
				Uri uri = Uri.parse(urlString);
				return handleUrl(view, uri);
			}
			lastNavigatedUrl = urlString;
			return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored, so refresh and Retry still point at the page that failed.
            if (!url.equals("about:blank"))
                currentUrl = url;
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// drop the WebView whose renderer is gone
			if (webView != null) {
				if (webView.getParent() instanceof android.view.ViewGroup) {
					((android.view.ViewGroup) webView.getParent()).removeView(webView);
				}
				webView.destroy();
				webView = null;
			}
			return true;
		}

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
}
