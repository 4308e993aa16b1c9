package com.meltania.juz30quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The screen tests' rule. Before each test: the stub feed server, mounted storage, and the host's part (every
 * episode lasts two seconds, and binding reaches a new AudioService, or AudioCacheService by its START intent).
 * After it, the screens built here and the services stop: the app's receivers stay registered with the
 * process-wide LocalBroadcastManager until their owners stop. A fresh harness also starts and ends each test
 * as a new process would: a new LocalBroadcastManager and no cache records.
 */
class ScreenHarness extends ExternalResource {
	final Application app = RuntimeEnvironment.getApplication();
	AudioService audio;
	AudioCacheService cache;
	final List<String> managerActions = new ArrayList<>(); // the actions the playlist managers were asked for
	final List<Intent> audioCommands = new ArrayList<>(); // what the managers' runs found sent to AudioService
	private final boolean fresh;
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();

	ScreenHarness() {
		this(false);
	}

	ScreenHarness(boolean fresh) {
		this.fresh = fresh;
	}

	@Override
	protected void before() throws Exception {
		if (fresh)
			newProcess();
		StubFeedServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		audio = start(AudioService.class);
		cache = start(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		Intent cacheStart = new Intent("com.meltania.juz30quran.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(), cache.onBind(cacheStart));
	}

	@Override
	protected void after() {
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		for (ServiceController<?> service : services)
			service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		if (fresh)
			newProcess();
	}

	private static void newProcess() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
	}

	private <S extends Service> S start(Class<S> type) {
		ServiceController<S> service = Robolectric.buildService(type);
		services.add(service);
		return service.create().get();
	}

	<T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller;
	}

	/** Builds the screen that the intent names. */
	ActivityController<? extends Activity> start(Intent intent) {
		return build(type(intent).asSubclass(Activity.class), intent);
	}

	private static Class<?> type(Intent intent) {
		return ReflectionHelpers.loadClass(ScreenHarness.class.getClassLoader(), intent.getComponent().getClassName());
	}

	/** Taps the row on the dashboard; the intent that the tap starts. */
	static Intent tap(int dashboardRow) {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		row((RecyclerView) dashboard.findViewById(R.id.recycler), dashboardRow).performClick();
		return shadowOf(dashboard).getNextStartedActivity();
	}

	/** Taps the screen's row on the dashboard and starts the screen. */
	<T extends Activity> ActivityController<T> show(Class<T> screen, int dashboardRow) {
		Intent started = tap(dashboardRow);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		ActivityController<T> controller = build(screen, started);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Shows the screen and runs its playlist manager's work. */
	<T extends Activity> ActivityController<T> open(Class<T> screen, int dashboardRow) {
		ActivityController<T> controller = show(screen, dashboardRow);
		runManagers();
		return controller;
	}

	/** Runs each request the screens sent to a playlist manager, as the system would, until none is left. */
	void runManagers() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
			if (isAudioCommand(i))
				audioCommands.add(i);
			if (!name.endsWith("_PlaylistManager"))
				continue;
			managerActions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
			ServiceController<? extends Service> controller = Robolectric.buildService(type(i).asSubclass(Service.class), i);
			Service manager = controller.create().startCommand(0, 1).get();
			shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
			shadowOf(Looper.getMainLooper()).idle();
			controller.destroy();
		}
	}

	/** Taps an episode of the list screen and starts the episode screen that the tap opens. */
	<E extends Activity> E openEpisode(Class<? extends Activity> screen, int dashboardRow, Class<E> episodeScreen, int index) {
		Activity list = open(screen, dashboardRow).get();
		row((RecyclerView) list.findViewById(R.id.recycler), index).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(episodeScreen.getName(), started.getComponent().getClassName());
		E episode = build(episodeScreen, started).get();
		shadowOf(Looper.getMainLooper()).idle();
		return episode;
	}

	static Intent nextAudioCommand(Activity screen) {
		for (Intent i = shadowOf(screen).getNextStartedService(); i != null; i = shadowOf(screen).getNextStartedService()) {
			if (isAudioCommand(i))
				return i;
		}
		return null;
	}

	// a request to AudioService other than the START that binding sends
	private static boolean isAudioCommand(Intent i) {
		return i.getComponent() != null && i.getComponent().getClassName().equals(AudioService.class.getName())
				&& !"com.meltania.juz30quran.audio.action.START".equals(i.getAction());
	}

	static View row(RecyclerView list, int index) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		list.layout(0, 0, 480, 100000);
		return list.getChildAt(index);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String title(View row) {
		return text(row, R.id.title_text);
	}

	static void listsFeed(Activity screen, int episodes) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(episodes, list.getAdapter().getItemCount());
		assertEquals("Episode 1", title(row(list, 0)));
		assertEquals("Episode 2", title(row(list, 1)));
		assertTrue(shareText(screen, 1), shareText(screen, 1).contains("Apr 7, 2020"));
	}

	/** The text that Share (group 4) of the row's context menu sends. */
	static String shareText(Activity screen, int position) {
		shadowOf(screen).clearNextStartedActivities();
		screen.onContextItemSelected(item(4, position));
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Whether the episode screen's options menu offers Delete while its episode is downloaded; the record is reset after. */
	boolean offersDelete(Activity episode, String uri) {
		cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
		cache.setFlagged(uri, true);
		Menu menu = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
				"com.android.internal.view.menu.MenuBuilder").asSubclass(Menu.class), ClassParameter.from(Context.class, episode));
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		boolean offered = menu.findItem(R.id.delete).isVisible();
		cache.setFlagged(uri, false);
		cache.setState(uri, CacheItem.CacheState.NONE);
		return offered;
	}

	static RoboMenuItem item(int group, int id) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setGroupId(group);
		return item;
	}
}
