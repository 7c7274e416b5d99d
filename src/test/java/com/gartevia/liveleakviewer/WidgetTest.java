package com.gartevia.liveleakviewer;

import static com.gartevia.liveleakviewer.TestSupport.idle;
import static com.gartevia.liveleakviewer.TestSupport.text;
import static com.gartevia.liveleakviewer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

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
	private ServiceController<WidgetService> service;
	private int delivered;
	private int widget;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		WidgetService.videos = null;
		WidgetService.currentPages = null;
		widget = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
		system();
	}

	/**
	 * Starts the services the app asked for and delivers its broadcasts to the provider, until
	 * the widget's loads are done.
	 */
	private void system() throws Exception {
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
			if (service == null)
				service = Robolectric.buildService(WidgetService.class, start).create();
			service.get().onStartCommand(start, 0, 1);
		}
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		while (delivered < sent.size()) {
			Intent intent = sent.get(delivered++);
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(WidgetProvider.class.getName()))
				new WidgetProvider().onReceive(app, intent);
			idle();
			system();
		}
		Thread.sleep(300);
		idle();
		if (shadowOf(app).peekNextStartedService() != null || delivered < sent.size())
			system();
	}

	private View widgetView() {
		return shadowOf(manager).getViewFor(widget);
	}

	private RemoteViewsService.RemoteViewsFactory factory() {
		Intent bind = new Intent(app, WidgetViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetViewsService.class, bind).create().get().onGetViewFactory(bind);
		factory.onDataSetChanged();
		return factory;
	}

	private String rowTitle(int position) {
		View row = factory().getViewAt(position).apply(app, new FrameLayout(app));
		return text(row, R.id.video_list_title);
	}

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
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		WidgetConfigure left = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
		left.finish();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());

		WidgetConfigure screen = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
		Spinner feed = (Spinner) screen.findViewById(R.id.spinner_feed);
		assertEquals("Recent", feed.getAdapter().getItem(1));
		assertEquals(2, ((Spinner) screen.findViewById(R.id.spinner_refresh)).getSelectedItemPosition());
		screen.findViewById(R.id.button_add).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(widget, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(2, app.getSharedPreferences("WIDGET" + widget, Context.MODE_PRIVATE).getInt("refresh", -1));
		system();

		waitForList(5);
		assertEquals("Featured", text(widgetView(), R.id.button_title_refresh));
		assertEquals("Page 1", text(widgetView(), R.id.text_page_number));
		assertEquals("Storm floods harbour district", rowTitle(0));
		View row = factory().getViewAt(0).apply(app, new FrameLayout(app));
		assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.video_list_title)).getCurrentTextColor());

		widgetView().findViewById(R.id.button_next).performClick();
		system();
		waitForList(2);
		assertEquals("Page 2", text(widgetView(), R.id.text_page_number));
		assertEquals("Car crash caught on dashcam", rowTitle(1));

		widgetView().findViewById(R.id.button_open).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra("Channel", -1));
		assertEquals(1, open.getIntExtra("Page", -1));
	}

	@Test
	public void openingARowOpensItsVideoAndAFavoriteRedrawsTheWidget() throws Exception {
		waitForList(5);
		Intent tap = WidgetProvider.getIntent(app, widget, 1, "open").putExtra(WidgetProvider.EXTRA_INDEX, 1);
		new WidgetProvider().onReceive(app, tap);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals("http://www.liveleak.com/view?i=ll_0002", detail.getStringExtra("ID"));

		VideoDetailActivity a = Robolectric.buildActivity(VideoDetailActivity.class, detail).setup().get();
		TestSupport.loadedList(a, 0);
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
		assertEquals(R.drawable.icon_favorite_on, shadowOf(((ImageView) row.findViewById(R.id.video_list_favorite)).getDrawable()).getCreatedFromResId());
		assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.video_list_title)).getCurrentTextColor());

		WidgetService.videos.remove(widget);
		new WidgetProvider().onReceive(app, tap);
		assertNull(shadowOf(app).getNextStartedActivity());
		waitForList(5);
	}

	@Test
	public void autoRefreshReloadsAtTheChosenInterval() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(30 * 60000, alarm.interval);

		app.getSharedPreferences("WIDGET" + widget, Context.MODE_PRIVATE).edit().putInt("refresh", 0).commit();
		service.get().onStartCommand(new Intent(app, WidgetService.class), 0, 2);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		waitForList(5);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(WidgetProvider.ACTION_AUTO_UPDATE, fired.getAction());
		service.get().onStartCommand(fired, 0, 3);
		Intent reload = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(WidgetProvider.ACTION_RELOAD, reload.getAction());
		assertTrue(reload.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == widget);
		system();
		waitForList(5);
	}
}
