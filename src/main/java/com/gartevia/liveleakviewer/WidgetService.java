package com.gartevia.liveleakviewer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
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

	/**
	 * The interval, in milliseconds, that a widget's alarm was last armed with, in its preferences
	 */
	private static final String PREF_ARMED = "armed";

	@Override
	public void onCreate() {
		super.onCreate();
		if (videos == null)
			videos = new ConcurrentHashMap<Integer, ArrayList<Videos.VideoItem>>();
		if (currentPages == null)
			currentPages = new ConcurrentHashMap<Integer, Integer>();
	}

	/**
	 * The provider starts this before each load, which arms the auto refresh of each widget whose
	 * alarm is not yet set at its chosen interval; an alarm already set keeps its time, so one
	 * widget's loads don't put off another's. The alarm starts it with ACTION_AUTO_UPDATE, which
	 * asks the provider to reload that widget.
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
			SharedPreferences prefs = getSharedPreferences(WidgetProvider.PREF_PREFIX + id, MODE_PRIVATE);
			int interval = minutes[prefs.getInt(WidgetProvider.PREF_REFRESH, WidgetProvider.DEFAULT_REFRESH_INDEX)] * 60000;
			Intent update = new Intent(this, WidgetService.class).setAction(WidgetProvider.ACTION_AUTO_UPDATE)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			if (interval == prefs.getInt(PREF_ARMED, -1)
					&& (interval == 0 || PendingIntent.getService(this, id, update, PendingIntent.FLAG_NO_CREATE) != null))
				continue;
			PendingIntent operation = PendingIntent.getService(this, id, update, PendingIntent.FLAG_UPDATE_CURRENT);
			// A "never" choice has an interval of 0: it schedules nothing and drops an earlier alarm
			if (interval > 0)
				alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, operation);
			else
				alarms.cancel(operation);
			prefs.edit().putInt(PREF_ARMED, interval).commit();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
