/*
 * Configures a home-screen widget: it reads the widget id from the launching intent and opens a
 * preferences file named for that id. When Add is pressed, it saves the feed and refresh spinner
 * positions, broadcasts a WidgetProvider intent for page 1, and returns RESULT_OK with the id.
 */
package com.gartevia.liveleakviewer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

public class WidgetConfigure extends Activity {
	
	private int mAppWidgetId;
	
	private Spinner spinner_feed;
	private Spinner spinner_refresh;
	private Button button_add;
	
	private SharedPreferences.Editor prefsEditor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widgetconfigure);
		// Set first, so leaving without pressing Add reports cancellation to the launcher.
		setResult(RESULT_CANCELED);
		
		spinner_feed = findViewById(R.id.spinner_feed);
		spinner_refresh = findViewById(R.id.spinner_refresh);
		button_add = findViewById(R.id.button_add);
		
		spinner_feed.setSelection(0);
		spinner_refresh.setSelection(WidgetProvider.DEFAULT_REFRESH_INDEX);
		
		button_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefsEditor.putInt("feed", spinner_feed.getSelectedItemPosition());
				prefsEditor.putInt("refresh", spinner_refresh.getSelectedItemPosition());
				prefsEditor.commit();
				sendBroadcast(WidgetProvider.getIntent(WidgetConfigure.this, mAppWidgetId, 1, "page"));
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});
		
		final Intent intent = getIntent();
		// Read after the listener is set but before any click can happen, so the listener sees the
		// right id.
		mAppWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		// One preferences file per widget id, so several widgets keep separate feed and refresh
		// settings.
		prefsEditor = getSharedPreferences("WIDGET" + mAppWidgetId, MODE_PRIVATE).edit();
	}
}
