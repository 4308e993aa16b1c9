/*
 * Checks the six HTML screens by reaching each one as a user would: open taps the screen's row on
 * a new Dashboard and builds the activity from the intent the tap started. Tests then drive the
 * WebView's client and chrome client directly through Robolectric shadows. They cover which page
 * loads, how link schemes become intents or toasts, the retry dialog and refresh menu after a
 * failed load, a lost renderer, and geolocation prompts. Most tests loop over SCREENS so each
 * screen class is held to the same behaviour.
 */
package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {
	/**
	 * Each name is a screen class's simple name, an entry of activity_000_classes and the asset
	 * folder holding its pages.
	 */
	private static final String[] SCREENS = { "Html157303", "Html158628", "Html159191", "Html159193", "Html161028",
			"Html161044" };

	/** Taps the screen's row on the dashboard and builds the activity that the tap starts. */
	@SuppressWarnings("unchecked")
	private static Activity open(String screen) throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		List<String> classes = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes));
		RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		list.layout(0, 0, 480, 100000);
		// Works because the layout above is tall enough to create a child per row; a name missing
		// from the array gives index -1, a null child and a NullPointerException.
		list.getChildAt(classes.indexOf(screen)).performClick();
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		// The started intent names its class only as a string, so it is loaded by name and cast
		// unchecked.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	private static WebView webView(Activity screen) {
		return (WebView) screen.findViewById(R.id.webView1);
	}

	private static void opensAndLoadsItsPage(String screen) throws Exception {
		Activity activity = open(screen);
		assertEquals(screen, activity.getClass().getSimpleName());
		assertEquals("file:///android_asset/" + screen + "/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
		// Opening and closing the asset throws IOException when no such file is packaged, so the
		// loaded URL is known to point at a real page.
		activity.getAssets().open(screen + "/index.html").close();
	}

	@Test
	public void html157303OpensAndLoadsItsPage() throws Exception {
		opensAndLoadsItsPage("Html157303");
	}

	@Test
	public void html158628OpensAndLoadsItsPage() throws Exception {
		opensAndLoadsItsPage("Html158628");
	}

	@Test
	public void html159191OpensAndLoadsItsPage() throws Exception {
		opensAndLoadsItsPage("Html159191");
	}

	@Test
	public void html159193OpensAndLoadsItsPage() throws Exception {
		opensAndLoadsItsPage("Html159193");
	}

	@Test
	public void html161028OpensAndLoadsItsPage() throws Exception {
		opensAndLoadsItsPage("Html161028");
	}

	@Test
	public void html161044OpensAndLoadsItsPage() throws Exception {
		opensAndLoadsItsPage("Html161044");
	}

	/** Taps a link and returns the intent that the screen started for it. */
	private static Intent tap(Activity screen, String url) {
		WebView web = webView(screen);
		// True means the screen handled the link itself; the URL is the failure message, so a
		// broken scheme is named in the report.
		assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		// Null when the screen started nothing, which the toast test uses.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static void assertView(String action, String data, Intent intent) {
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
	}

	@Test
	public void linksGoWhereTheirSchemeSays() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			WebView web = webView(activity);
			WebViewClient client = shadowOf(web).getWebViewClient();
			assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/" + screen + "/more.html"));
			// False means the WebView loads these itself: the screen's own asset pages and
			// ordinary https pages.
			assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/"));
			// The plus sign comes back percent-encoded as %2B in the dial intent's data.
			assertView(Intent.ACTION_DIAL, "tel:%2B15550100", tap(activity, "tel:+15550100"));
			assertView(Intent.ACTION_VIEW, "mailto:contact@example.com", tap(activity, "mailto:contact@example.com"));
			assertView(Intent.ACTION_VIEW, "geo:21.4,39.8", tap(activity, "geo:21.4,39.8"));
			assertView(Intent.ACTION_VIEW, "market://details?id=x", tap(activity, "market://details?id=x"));
			Intent sms = tap(activity, "sms:5550100?body=Salaam");
			// The body query is moved into the sms_body extra and dropped from the intent's data.
			assertView(Intent.ACTION_SENDTO, "sms:5550100", sms);
			assertEquals("Salaam", sms.getStringExtra("sms_body"));
			Intent own = tap(activity, "andromo://Html158628/more.html");
			assertEquals(Html158628.class.getName(), own.getComponent().getClassName());
			// The app's own scheme is routed by host to the screen class Html158628, with the path
			// passed as the navigation page.
			assertEquals("/more.html", own.getStringExtra("com.meltania.juz30quran.NAVIGATION_PAGE"));
		}
		Intent own = tap(open("Html161044"), "andromo://Html158628/more.html");
		Activity page = Robolectric.buildActivity(Html158628.class, own).setup().get();
		// Following that intent loads more.html from Html158628's folder instead of its
		// index.html.
		assertEquals("file:///android_asset/Html158628/more.html", shadowOf(webView(page)).getLastLoadedUrl());
	}

	@Test
	public void linkWithNoAppShowsTheScreensToast() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			// With checking on, Robolectric throws ActivityNotFoundException for intents no
			// activity resolves, which is when the screen falls back to a toast; it is switched
			// off again before the next screen is opened.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			String[][] cases = { { "tel:5550100", "No phone dialer is available on this device." },
					{ "mailto:a@example.com", "No email app is set up on this device." },
					{ "geo:21.4,39.8", "No app was found to open this map location." },
					{ "market://details?id=x", "No app store was found to open this link." },
					{ "sms:5550100", "No app was found to open this link." },
					{ "andromo://Nowhere/a.html", "Failed to open andromo://Nowhere/a.html" } };
			for (String[] c : cases) {
				assertNull(tap(activity, c[0]));
				// The message names the screen and URL; an unknown host in the app's own scheme
				// gets "Failed to open" followed by the whole URL.
				assertEquals(screen + " " + c[0], c[1], ShadowToast.getTextOfLatestToast());
			}
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	@Test
	public void failedPageShowsRetryAndRefreshReloadsIt() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			// Runs work posted during start-up, such as the options menu set-up, before the client
			// is driven.
			shadowOf(Looper.getMainLooper()).idle();
			WebView web = webView(activity);
			WebViewClient client = shadowOf(web).getWebViewClient();
			String page = "file:///android_asset/" + screen + "/more.html";
			client.onPageStarted(web, page, null);
			// onPageStarted shows a progress view on the refresh item, and onPageFinished removes
			// it again.
			View spinner = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView();
			assertNotNull(screen, spinner);
			client.onPageFinished(web, page);
			assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());

			int dialogs = ShadowDialog.getShownDialogs().size();
			client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", page + "#image");
			// An error for a URL other than the page (here the page with a fragment) must not show
			// a dialog.
			assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
			client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", page);
			// An error for the page itself replaces it with about:blank and shows the retry
			// dialog.
			assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The positive button reloads the failed page, not about:blank.
			assertEquals(page, shadowOf(web).getLastLoadedUrl());

			web.loadUrl("about:blank");
			assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
			// Even with about:blank showing, Refresh reloads the last real page.
			assertEquals(page, shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void aLostRendererTakesItsPageOffTheScreenAndBackStillWorks() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			WebView web = webView(activity);
			// Returning true tells the WebView the loss was handled; afterwards the screen no
			// longer finds webView1.
			assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
			assertNull(screen, webView(activity));
			// Back must still be consumed with no WebView left to go back in.
			assertTrue(screen, activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		}
	}

	@Test
	public void locationPromptIsRefusedWhileGeolocationIsOff() throws Exception {
		for (String screen : SCREENS) {
			// The anonymous callback can only write through a final holder, so origin and allow
			// land in this array.
			final Object[] answer = new Object[2];
			shadowOf(webView(open(screen))).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
					new GeolocationPermissions.Callback() {
						@Override
						public void invoke(String origin, boolean allow, boolean retain) {
							answer[0] = origin;
							answer[1] = allow;
						}
					});
			assertEquals("https://www.example.com", answer[0]);
			assertEquals(Boolean.FALSE, answer[1]);
		}
	}
}
