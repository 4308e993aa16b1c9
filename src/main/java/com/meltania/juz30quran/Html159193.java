/*
 * Shows bundled HTML asset pages or a configured start page in a WebView, with a banner ad slot
 * below it. onCreate sets up the WebView, cookies and a download handler, then picks what to show:
 * the NAVIGATION_PAGE extra appended to the asset path, else the saved WebView state, else the
 * content string resource. ChromeClient answers storage quota and geolocation prompts. For
 * geolocation it parks the callback in pendingLocationCallback and pendingLocationOrigin until a
 * dialog or onRequestPermissionsResult answers it. WebClient drives the refresh spinner, records
 * reloadUrl, and passes every navigation through handleUrl, which sends non-web schemes to other
 * apps.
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

@SuppressWarnings("SameParameterValue")
public class Html159193  extends AndromoActivity {

	/**
	 * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
	 * key "none".
	 */
	private static AndromoActivity.AdGate sharedHelper = new AndromoActivity.AdGate();
	/**
	 * Requested together with request code 1, the only code onRequestPermissionsResult handles
	 * itself.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getActivityIndex only while it is
	 * still -1.
	 */
	int navigationMode = -1;
	private int navigationIndex = -1;
	/**
	 * When true, handleUrl lets web URLs load in place and sends every other non-special URL out
	 * through IntentFactory.openUrl. When false, sms and smsto links go to openExternalApp and
	 * unknown URLs load in the WebView.
	 */
	private boolean externalHandler = false;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created mid-load still gets the
	 * spinner in onCreateOptionsMenu.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and ChromeClient's prompt handling; while false
	 * every site prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held across the asynchronous permission request and cleared once onRequestPermissionsResult
	 * answers it.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	WebView webView;
	MenuItem refreshItem;

	/**
	 * True only between onResume and onPause; showNoConnectionDialog shows no dialog while false.
	 */
	private boolean resumed;

	/**
	 * Looks up a public no-argument WebView method by name and calls it reflectively. A missing
	 * method or an exception thrown inside it is swallowed, so the call becomes a no-op, as it is
	 * when webView was nulled by onDestroy or onRenderProcessGone.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null)
			return;

		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException ignore) {
		} catch (IllegalAccessException ignore) {
		} catch (InvocationTargetException ignore) {
		}
	}

	@Override
	protected final boolean isHomeEnabled() {
		return false;
	}

	@Override
	public  final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html159193_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return sharedHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		AdManager.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout),
				AdConfig.DEFAULT);
	}

	/**
	 * Replaces the refresh item with a spinner layout; onPageFinished restores it by setting the
	 * action view to null.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (navigationMode == -1)
			navigationMode = AppUtils.getActivityIndex(this, getClass().getName());

		setActivityTitle(R.string.Html159193_activity_title);

		//noinspection AndroidLintDeprecation
		CookieSyncManager.createInstance(this);

		// create UI
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content mode and third-party cookie settings only exist from API 21, so older
		// devices skip them.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available through built-in zoom, but the on-screen zoom buttons are
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to an app that can view the URL with its MIME type; if none
        // matches, the URL is opened through IntentFactory instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no app for this content type, open the URL instead
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }
        });
		String page = "";
		final Intent createIntent = getIntent();
		if (createIntent != null)
			page = createIntent.getStringExtra("com.meltania.juz30quran.NAVIGATION_PAGE");
		if (page != null && !page.equals("")) {
			page = "file:///android_asset/Html159193" + page;
			webView.loadUrl(page);
		} else {
			// Restoring state brings back the page and its back history after recreation, paired
			// with saveState in onSaveInstanceState.
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html159193_webview_content));
		}

		AdManager.loadBanner(this,
			(LinearLayout)findViewById(R.id.contentAdLayout),
			AdConfig.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so updateRefreshIcon and onPageFinished can swap its action view later.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			updateRefreshIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Nulling after destroy makes the later null checks in lifecycle and menu handlers skip
		// the destroyed view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when there is none does the activity handle
		// the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Last page URL seen by onPageStarted other than about:blank; used by refresh and by
	 * showNoConnectionDialog.
	 */
	private String reloadUrl;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// After a failed load the WebView sits on about:blank, so reload() would only
				// reload the blank page; loading reloadUrl retries the real page.
				if (reloadUrl != null)
					webView.loadUrl(reloadUrl);
				else
					webView.reload();
			}
			return  true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		//noinspection deprecation
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handled here only for request code 1 with a parked callback and origin; any other result
		// goes to the superclass.
		if ((requestCode ==1) && (pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
			boolean allOk = true;
			// Every entry must be granted, e.g. {GRANTED, DENIED} gives false.
			if ((grantResults.length > 0)) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allOk = false;
						break;
					}
				}
			} else allOk = false; // zero length array; assume we're denied
			// The last argument false tells the WebView not to retain the decision, so the site is
			// asked again next time.
			pendingLocationCallback.invoke(pendingLocationOrigin, allOk, false);
			// Cleared so a later result for code 1 cannot answer a prompt twice.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		//noinspection deprecation
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (webView != null)
			webView.saveState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	final class ChromeClient extends WebChromeClient {
		/**
		 * Grants estimatedSize * 2 whatever the current quota, e.g. an estimate of 3,000,000 bytes
		 * yields 6,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url,
											String databaseIdentifier,
											long currentQuota,
											long estimatedSize,
											long totalUsedQuota,
											WebStorage.QuotaUpdater quotaUpdater) {
			// allow twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Answers at once when geolocation is off or both location permissions are held; otherwise
		 * parks the callback and asks the user, with a rationale dialog first if Android says one
		 * is due.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Html159193.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(Html159193.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// app already has permission
					callback.invoke(origin, true, false);
				} else {
					// Stored before either request path so the dialog buttons or
					// onRequestPermissionsResult can answer the site.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html159193.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html159193.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// user has denied permission in the past, explain
						String permissionRequest = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK continues to the system permission request with code 1;
								// Cancel denies the site at once.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html159193.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
								}
							}
						};
						new AlertDialog.Builder(Html159193.this)
								.setMessage(permissionRequest)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									// Dismissing the dialog by back or outside touch also denies
									// the site.
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
									}
								})
								.create()
								.show();
                    } else
						// no rationale needed, just request it
						ActivityCompat.requestPermissions(Html159193.this, locationPermissions, 1);
				}
			} else
				// not enabled
				callback.invoke(origin, false, false);
		}
	}

	/**
	 * Acts only when the failing URL equals reloadUrl, the page itself, so failed subresources
	 * with other URLs are ignored. It blanks the view and offers a retry dialog only while resumed
	 * and not finishing; Retry reloads reloadUrl.
	 */
	private void showNoConnectionDialog(final WebView view, String url) {
		if ((reloadUrl != null) && (reloadUrl.equals(url))) {
			// onPageStarted does not record about:blank into reloadUrl, and onPageFinished clears
			// history on it, so Back does not return to the blank page.
			view.loadUrl("about:blank");
			if (resumed && !isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Html159193.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (reloadUrl != null)
							view.loadUrl(reloadUrl);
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

	final class WebClient extends WebViewClient {

		/**
		 * Last URL handleUrl routed; an about:blank navigation replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			//noinspection deprecation
			CookieSyncManager.getInstance().sync();
			// Clearing history here drops the failed page and the blank from Back navigation.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank"))
				reloadUrl = url;
			loading = true;
			updateRefreshIcon();
		}

		@Override
		public void onReceivedError(final WebView view,
									int errorCode,
									String description,
									String failingUrl) {
			showNoConnectionDialog(view, failingUrl);
		}

		/**
		 * Newer callback for the same error; it also fires for subresources, which
		 * showNoConnectionDialog filters out by URL.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view,
									WebResourceRequest request,
									WebResourceError error) {
			int errorCode = error.getErrorCode();
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		/**
		 * Detaches and destroys the dead WebView; returning true reports the crash as handled, so
		 * Android does not kill the app process. Afterwards the webView null checks make
		 * lifecycle, back and refresh handling skip it.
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
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Shares handleUrl with the String-based callback below.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so nothing loads.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Records lastUrl and launches the intent. On any failure it shows the given message
		 * unless the id is 0 and returns false; handleUrl ignores that result and still consumes
		 * the URL.
		 */
		private boolean startIntent(String action, Uri uri, int noAppFoundResourceId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (noAppFoundResourceId != 0)
					Toast.makeText(getApplicationContext(), noAppFoundResourceId, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		private boolean openExternalApp(Uri uri, String intentType) {
			lastUrl = uri.toString();
			try {
				Intent targetIntent = IntentFactory.createIntent(uri, intentType);

				startActivity(targetIntent);
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Returns true when the WebView must not load the URL and false to let it load. Checks run
		 * in order: app URIs, tel, sms/smsto (only without externalHandler), mailto, geo, market,
		 * vnd.youtube, the externalHandler branch, the asset webkit path, about:blank, then
		 * everything else loads.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecks.isAppUri(uri)) {
				if (!IntentFactory.openAppUri(Html159193.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if("tel".equals(scheme)) {
				// ACTION_DIAL only opens the dialer with the number; it does not place the call.
				startIntent(Intent.ACTION_DIAL, IntentFactory2.buildUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!externalHandler) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					openExternalApp(IntentFactory2.buildUri(uri, 5432), scheme);
					return true;
				}
			}
			if("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory2.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Web URIs load in place. Others are normalized and opened externally; a missing app
			// only shows a toast. Any other exception falls through to the failure toasts below,
			// which still consume the URL.
			if (externalHandler) {
				Uri dispatchUri = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					dispatchUri = IntentFactory2.normalize(uri);
					url =  dispatchUri.toString();
					try {
						IntentFactory.openUrl(view.getContext(), url);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				} catch (Exception ignore) {
				}
				if (UriChecks.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else {
					if (dispatchUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(dispatchUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// A blank page following a special-scheme link re-dispatches that link through
			// handleUrl; otherwise lastUrl is loaded in the WebView, and the blank itself is
			// always consumed.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastuuri = Uri.parse(lastUrl);
				boolean android = false;
				if (lastuuri != null) {
					String sch = lastuuri.getScheme();
					android =  "andromo".equals(sch)
							|| "tel".equals(sch)
							|| "mailto".equals(sch)
							|| "geo".equals(sch)
							|| "market".equals(sch)
							|| "vnd.youtube".equals(sch)
							|| "sms".equals(sch)
							|| "smsto".equals(sch);
				}
				if (android)
					handleUrl(view, lastuuri);
				else
					view.loadUrl(lastUrl);
				return true;
			}
			// Recorded so a later about:blank can return to this page.
			lastUrl = url;
			return false;
		}

	}
}
