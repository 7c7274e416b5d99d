/*
 * Robolectric tests of the home-screen widget that play the system's part by hand. The shadow
 * manager ignores null view updates. system() keeps starting the services the app queued and
 * running the main looper. Each call to factory() builds the list's factory from
 * WidgetViewsService so the rows can be read. Every test starts from one widget created and
 * processed in setUp, then configures widgets, clicks their buttons or fires alarms. It checks the
 * widget view, the rows, the activities started and the broadcasts sent. WidgetService's static
 * videos and currentPages are cleared first so no test sees another's data.
 */
package com.gartevia.liveleakviewer;

import static com.gartevia.liveleakviewer.TestSupport.idle;
import static com.gartevia.liveleakviewer.TestSupport.text;
import static com.gartevia.liveleakviewer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The system's part of a widget is done here as the system does it: broadcasts reach the
 * provider, a started service is created and started, the list's factory is bound, alarms fire.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HostAppWidgetManager.class)
public class WidgetTest {

	/**
	 * The system's AppWidgetManager takes null views (the provider sends them before each
	 * redraw), where Robolectric's would apply them; the host keeps the widget's view until the
	 * next ones.
	 */
	@Implements(AppWidgetManager.class)
	public static class HostAppWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		@Override
		protected void updateAppWidget(int appWidgetId, RemoteViews views) {
			if (views != null)
				super.updateAppWidget(appWidgetId, views);
		}
	}

	private Application app;
	private AppWidgetManager manager;
	/**
	 * The service is built once, from the first start intent, and every later start goes to that
	 * same instance.
	 */
	private ServiceController<WidgetService> service;
	/**
	 * This is the widget created in setUp, which each test uses and some tests add others beside.
	 */
	private int widget;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		// WidgetService keeps its data in static fields that outlive a test; clearing them keeps
		// one test's loaded videos and pages out of the next.
		WidgetService.videos = null;
		WidgetService.currentPages = null;
		// Creating the widget has the provider handle its update; system() then starts whatever
		// services that left queued.
		widget = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
		system();
	}

	/**
	 * Starts the services the app asked for, while Robolectric delivers the app's broadcasts to
	 * the manifest's provider, until the widgets' loads are done.
	 */
	private void system() throws Exception {
		// Idling first runs the broadcasts and posted work already queued, which is what queues
		// service starts.
		idle();
		// Each start intent is taken once. idle() runs after every onStartCommand, so a service
		// start queued while handling one is picked up on the next turn.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; idle()) {
			if (service == null)
				service = Robolectric.buildService(WidgetService.class, start).create();
			service.get().onStartCommand(start, 0, 1);
		}
		// The sleep gives work done off the main thread time to post back before the looper runs
		// again.
		Thread.sleep(300);
		idle();
		// Work that finished during the pause can queue more starts, so the method calls itself
		// until none is waiting.
		if (shadowOf(app).peekNextStartedService() != null)
			system();
	}

	/**
	 * Places a widget and picks its feed and refresh interval on its configure screen.
	 */
	private int addWidget(int feed, int refresh) throws Exception {
		// The manager assigns a new id, and the provider's update and services for it are handled
		// before its configure screen opens.
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
		system();
		configure(id, feed, refresh);
		return id;
	}

	private void configure(int id, int feed, int refresh) throws Exception {
		// The configure screen reads which widget it sets up from this extra.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetConfigure screen = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
		((Spinner) screen.findViewById(R.id.spinner_feed)).setSelection(feed);
		((Spinner) screen.findViewById(R.id.spinner_refresh)).setSelection(refresh);
		// Clicking add stores the choices, for example the refresh choice under the preferences
		// named WIDGET plus the id, as the first test checks; system() then handles what that
		// queued.
		screen.findViewById(R.id.button_add).performClick();
		system();
	}

	private View widgetView() {
		// This is the view from the last non-null RemoteViews, since HostAppWidgetManager drops
		// null updates.
		return shadowOf(manager).getViewFor(widget);
	}

	/**
	 * A new factory is built on each call, and onDataSetChanged is called on it before any rows
	 * are asked for, so counts and views reflect the widget's current data.
	 */
	private RemoteViewsService.RemoteViewsFactory factory() {
		Intent bind = new Intent(app, WidgetViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetViewsService.class, bind).create().get().onGetViewFactory(bind);
		factory.onDataSetChanged();
		return factory;
	}

	private String rowTitle(int position) {
		// The row's RemoteViews are applied into a throwaway parent to get a real view whose text
		// can be read.
		View row = factory().getViewAt(position).apply(app, new FrameLayout(app));
		return text(row, R.id.video_list_title);
	}

	/**
	 * Each poll runs system() first, so services queued by a finished load start before the
	 * factory is asked for its count; for example, waitForList(5) returns once the first page
	 * lists five rows.
	 */
	private void waitForList(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				system();
				return factory().getCount() == count;
			}
		});
	}

	@Test
	public void configureListsThePageAndMovesToTheNext() throws Exception {
		// A configure screen that is finished without pressing add has to report RESULT_CANCELED.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		WidgetConfigure left = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
		left.finish();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());

		WidgetConfigure screen = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
		Spinner feed = (Spinner) screen.findViewById(R.id.spinner_feed);
		// Index 1 of the feed spinner is expected to be Recent; the Open button test below relies
		// on the same index order.
		assertEquals("Recent", feed.getAdapter().getItem(1));
		// With no choice made, the refresh spinner starts at index 2, which is the value that add
		// stores as refresh 2 below.
		assertEquals(2, ((Spinner) screen.findViewById(R.id.spinner_refresh)).getSelectedItemPosition());
		screen.findViewById(R.id.button_add).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(widget, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(2, app.getSharedPreferences("WIDGET" + widget, Context.MODE_PRIVATE).getInt("refresh", -1));
		system();

		// The first page lists five rows; after the next button the second page lists two.
		waitForList(5);
		assertEquals("Featured", text(widgetView(), R.id.button_title_refresh));
		assertEquals("Page 1", text(widgetView(), R.id.text_page_number));
		assertEquals("Storm floods harbour district", rowTitle(0));
		View row = factory().getViewAt(0).apply(app, new FrameLayout(app));
		assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.video_list_title)).getCurrentTextColor());

		// The next button's click goes through system() before the list is read, so the reload it
		// asks for has run.
		widgetView().findViewById(R.id.button_next).performClick();
		system();
		waitForList(2);
		assertEquals("Page 2", text(widgetView(), R.id.text_page_number));
		assertEquals("Car crash caught on dashcam", rowTitle(1));

		// The open button starts the list activity at the widget's own feed and page: Channel 0,
		// and Page 1, the zero-based index of the page the widget labels Page 2.
		widgetView().findViewById(R.id.button_open).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra("Channel", -1));
		assertEquals(1, open.getIntExtra("Page", -1));
	}

	@Test
	public void openingARowOpensItsVideoAndAFavoriteRedrawsTheWidget() throws Exception {
		waitForList(5);
		// EXTRA_INDEX 1 picks the second row, and the intent goes straight to a new provider
		// instance, as a row click would arrive.
		Intent tap = WidgetProvider.getIntent(app, widget, 1, "open").putExtra(WidgetProvider.EXTRA_INDEX, 1);
		new WidgetProvider().onReceive(app, tap);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals("http://www.liveleak.com/view?i=ll_0002", detail.getStringExtra("ID"));

		VideoDetailActivity a = Robolectric.buildActivity(VideoDetailActivity.class, detail).setup().get();
		TestSupport.loadedList(a, 0);
		// Only refresh broadcasts addressed to this widget's id are counted; exactly two means
		// both the opening of the row and the favorite have been reported.
		shadowOf(a).clickMenuItem(R.id.videodetail_more_favorite);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int refreshes = 0;
				for (Intent sent : shadowOf(app).getBroadcastIntents())
					if ("refresh".equals(sent.getAction()) && sent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == widget)
						refreshes++;
				// one for the viewed mark, one for the favorite
				return refreshes == 2;
			}
		});
		system();
		View row = factory().getViewAt(1).apply(app, new FrameLayout(app));
		// The redrawn second row shows the filled favorite icon and a gray title, while the first
		// test shows an unopened row's title in white.
		assertEquals(R.drawable.icon_favorite_on, shadowOf(((ImageView) row.findViewById(R.id.video_list_favorite)).getDrawable()).getCreatedFromResId());
		assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.video_list_title)).getCurrentTextColor());

		// With this widget's loaded videos removed, the same tap has no row to open, so no
		// activity starts; the list is then expected back at five rows.
		WidgetService.videos.remove(widget);
		new WidgetProvider().onReceive(app, tap);
		assertNull(shadowOf(app).getNextStartedActivity());
		waitForList(5);
	}

	@Test
	public void eachWidgetsOpenButtonOpensItsOwnFeed() throws Exception {
		// The widget from setUp gets feed 2, and the two added widgets get feeds 1 and 0; each
		// one's open button must start the list on its own Channel at Page 0.
		configure(widget, 2, 1);
		int recent = addWidget(1, 0);
		int featured = addWidget(0, 3);
		int[] feeds = { 2, 1, 0 };
		int[] widgets = { widget, recent, featured };
		for (int i = 0; i < widgets.length; i++) {
			shadowOf(manager).getViewFor(widgets[i]).findViewById(R.id.button_open).performClick();
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(VideoListActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(feeds[i], open.getIntExtra("Channel", -1));
			assertEquals(0, open.getIntExtra("Page", -1));
		}
	}

	/**
	 * Fires the alarms due over the next minutes as the system does, and counts each widget's
	 * reloads.
	 */
	private Map<Integer, Integer> reloadsOver(int minutes) throws Exception {
		// Alarms fire one at a time in trigger order, with the clock advanced to each trigger
		// first. An alarm set again while one is handled is picked up by the next peek if it falls
		// before end.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long end = SystemClock.elapsedRealtime() + minutes * 60000L;
		for (ShadowAlarmManager.ScheduledAlarm next; (next = alarms.peekNextScheduledAlarm()) != null && next.triggerAtTime <= end;) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(next.triggerAtTime - SystemClock.elapsedRealtime()));
			alarms.fireAlarm(next);
			system();
		}
		// Every ACTION_RELOAD broadcast sent since the application started is counted per widget
		// id, including any sent while the widgets were set up.
		Map<Integer, Integer> reloads = new HashMap<Integer, Integer>();
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (WidgetProvider.ACTION_RELOAD.equals(sent.getAction()))
				reloads.merge(sent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), 1, Integer::sum);
		return reloads;
	}

	@Test
	public void eachWidgetReloadsAtItsOwnInterval() throws Exception {
		configure(widget, 2, 1);
		int never = addWidget(1, 0);
		int hourly = addWidget(0, 3);
		// Over 120 minutes the widget at refresh choice 1 is expected to reload 8 times, which
		// fits one reload every 15 minutes. The widget at choice 3 is expected to reload twice,
		// which fits one an hour, and the widget at choice 0 is expected never to reload.
		Map<Integer, Integer> reloads = reloadsOver(120);
		assertEquals(Integer.valueOf(8), reloads.get(widget));
		assertEquals(Integer.valueOf(2), reloads.get(hourly));
		assertNull(reloads.get(never));
		// After the reloads, the setUp widget, now on feed 2, must still list its two rows.
		waitForList(2);
	}
}
