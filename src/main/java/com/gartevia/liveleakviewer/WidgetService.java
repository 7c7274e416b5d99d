package com.gartevia.liveleakviewer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.gartevia.liveleakviewer.content.Videos;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Widget Service: holds each widget's list and page while the widgets live, and reloads each
 * widget at the refresh interval chosen on its configure screen.
 */
public class WidgetService extends Service {

	/**
	 * Widget id to its current list of videos, and to its current page
	 */
	public static Map<Integer, ArrayList<Videos.VideoItem>> videos;
	public static Map<Integer, Integer> currentPages;

	@Override
	public void onCreate() {
		super.onCreate();
		if (videos == null)
			videos = new ConcurrentHashMap<Integer, ArrayList<Videos.VideoItem>>();
		if (currentPages == null)
			currentPages = new ConcurrentHashMap<Integer, Integer>();
	}

	/**
	 * The provider starts this before each load, which (re)schedules every widget's auto refresh;
	 * the alarm starts it with ACTION_AUTO_UPDATE, which asks the provider to reload that widget.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int appWidgetId = intent == null ? AppWidgetManager.INVALID_APPWIDGET_ID
				: intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (intent != null && WidgetProvider.ACTION_AUTO_UPDATE.equals(intent.getAction())) {
			sendBroadcast(WidgetProvider.getIntent(this, appWidgetId, 1, WidgetProvider.ACTION_RELOAD));
			return START_STICKY;
		}
		int[] minutes = getResources().getIntArray(R.array.refresh_intervals_int);
		AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		for (int id : AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, WidgetProvider.class))) {
			int interval = minutes[getSharedPreferences(WidgetProvider.PREF_PREFIX + id, MODE_PRIVATE)
					.getInt(WidgetProvider.PREF_REFRESH, WidgetProvider.DEFAULT_REFRESH_INDEX)] * 60000;
			// A "never" choice has an interval of 0 and schedules nothing
			if (interval > 0) {
				Intent update = new Intent(this, WidgetService.class).setAction(WidgetProvider.ACTION_AUTO_UPDATE)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
				alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval,
						PendingIntent.getService(this, id, update, PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
