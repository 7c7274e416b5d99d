package com.gartevia.liveleakviewer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.gartevia.liveleakviewer.content.Database;
import com.gartevia.liveleakviewer.content.Videos;
import com.gartevia.liveleakviewer.tools.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Video List Widget
 * 
 */
public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Actions and Preferences
	 */
	private final String ACTION_OPEN = "open";
	public static final String ACTION_PAGE = "page";
	public static final String ACTION_AUTO_UPDATE = "auto_update";
	public static final String ACTION_REFRESH = "refresh";
	public static final String ACTION_RELOAD = "reload";
	public static final String PREF_PREFIX = "WIDGET";
	public static final String PREF_FEED= "feed";
	public static final String PREF_REFRESH = "refresh";
	
	/**
	 * Preference Defaults
	 */
	public static final int DEFAULT_REFRESH_INDEX = 2;
	
	/**
	 * Data
	 */
	private Context context;
	/**
	 * This is set only in onUpdate, and updateWidgets depends on it.
	 */
	private int[] appWidgetIds;
	private AppWidgetManager appWidgetManager;
	
	/**
	 * Extras
	 */
	public static final String EXTRA_PAGE = "pagenum";
	public static final String EXTRA_INDEX = "index";
	
	/**
	 * Gets the current RSS feed position of a specific widget
	 * @param appWidgetID Widget ID
	 * @return RSS Feed Position
	 */
	private int getFeedPosition(int appWidgetID) {
		// Each widget has its own preferences file, so widget 17 reads "WIDGET17". A missing value
		// selects feed 0.
		SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX + appWidgetID , Context.MODE_PRIVATE);	
		return prefs.getInt(PREF_FEED, 0);		
	}
	
	/**
	 * Gets a intent to launch the VideoList Activity
	 * @param appWidgetId Widget ID (Distinct for each widget)
	 * @param feedPOS Current Feed Position
	 * @param pageNum Current Page Number
	 * @return Intent to launch a VideoListActivity
	 */
	private Intent getLaunchIntent(int appWidgetId, int feedPOS, int pageNum) {
		Intent launchIntent = new Intent(context,VideoListActivity.class);		
		launchIntent.putExtra("appWidgetId", appWidgetId);
		launchIntent.putExtra("Channel", feedPOS);
		// The activity gets one less than the widget's page, so widget page 3 sends 2.
		launchIntent.putExtra("Page", pageNum - 1);
		return launchIntent;
	}
	
	/**
	 * Gets a RemoteViews Intent to start the WidgetViewsService
	 * @param appWidgetId Widget ID
	 * @return Intent to start the Widget Views Service
	 */
	private Intent getRemoteViewsIntent(int appWidgetId) {
		Intent svcIntent = new Intent(context, WidgetViewsService.class);
		// The random action makes each service intent unequal under Intent.filterEquals, which
		// ignores extras. Without it, intents for different widgets would match, and the system
		// could reuse one list factory with another widget's id.
		svcIntent.setAction(Double.toString(Math.random() * 10000));		
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return svcIntent;
	}

	/**
	 * Identifies this widget for messages through Broadcast Receivers
	 */
	public static Intent getIntent(Context context, int appWidgetId, int page,
			String action) {
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(EXTRA_PAGE, page);
		return intent;
	}
	
	@Override
	public void onEnabled(Context context) {		
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Get the widget's App Widget ID
		int appWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// LoadPage reads context and appWidgetManager from these fields, so they must be set
		// before any updateWidget call.
		context = ctx;
		appWidgetManager = AppWidgetManager.getInstance(context);
		String action = intent.getAction();
		// ACTION_OPEN comes from a list tap. The template intent built in createRemoteViews is
		// merged with the item's fill-in extra EXTRA_INDEX.
		if (action.equals(ACTION_OPEN)) {
			int viewIndex = intent.getIntExtra(EXTRA_INDEX, 0);
			// If no list is cached for this widget, the index cannot be resolved, so the feed is
			// reloaded instead of opening a video.
			if (WidgetService.videos != null
					&& WidgetService.videos.get(appWidgetId) != null) {
				Videos.VideoItem vid = WidgetService.videos.get(appWidgetId).get(viewIndex);
				if (vid != null) {
					Intent launchIntent = new Intent(context,
							VideoDetailActivity.class);
					launchIntent.putExtra("ID", vid.rss_url);
					launchIntent.putExtra("appWidgetId", appWidgetId);
					launchIntent.putExtra("pagenum", intent.getIntExtra(EXTRA_PAGE, 1));
					launchIntent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(launchIntent);
				}
			} else
				updateWidget(appWidgetId, context, false);

		} else if (action.equals(ACTION_PAGE)) {
			// The page is stored before reloading, because the LoadPage constructor reads it from
			// WidgetService.currentPages.
			setPageNumber(appWidgetId, intent);
			updateWidget(appWidgetId, context, false);
			
		} else if (action.equals(ACTION_REFRESH))
			updateWidget(appWidgetId, context, true);
		else if (action.equals(ACTION_RELOAD))
			updateWidget(appWidgetId, context, false);
		
		// Called last so the standard widget broadcasts still reach onUpdate and the other
		// callbacks. The custom actions above are not among the ones it dispatches.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.appWidgetManager = appWidgetManager;
		this.appWidgetIds = appWidgetIds;
		this.context = context;

		updateWidgets();
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public void updateWidget(int appWidgetId, Context ctx, boolean refresh) {
		new LoadPage(getFeedPosition(appWidgetId), appWidgetId,
				refresh).execute();
	}

	private void updateWidgets() {
		for (int appWidgetId : appWidgetIds)
			updateWidget(appWidgetId, context, false);
	}
		
	private void setPageNumber(int appWidgetId, Intent intent) {
		// With no map, the page is not recorded and LoadPage falls back to page 1.
		if (WidgetService.currentPages != null)
			WidgetService.currentPages.put(appWidgetId,
					intent.getIntExtra(EXTRA_PAGE, 1));
	}

	public class LoadPage extends AsyncTask<String, Void, String> {

		/**
		 * Data
		 */
		private Videos items;
		private HttpGet httpGet;
		private Cursor cursor;
		private SQLiteDatabase db;
		private String error;
		
		/**
		 * Data Tokens
		 */
		private final String KEY_TITLE = "<title>";
		private final String KEY_DATE = "<pubDate>";
		private final String KEY_URL = "<link>";
		private final String KEY_UPLOADER = "<dc:creator>";
		private final String KEY_DESCRIPTION = "<description>";
		private final String KEY_IMAGE = "<media:thumbnail";
		private final String KEY_TAGS = "Tags";
		private final String START_OF_ITEM = "<item>";
		
		/**
		 * Misc
		 */
		private final String currentFeedURL;
		private final String currentFeedTitle;
		private final int currentPage;
		private final int feedPOS;
		private final int appWidgetId;
		private final boolean refresh;

		/**
		 * Constructs a new LoadPage Async task
		 * @param channel Current Feed Position
		 * @param appWidgetId Current Widget ID
		 * @param refresh Whether only the views are redrawn, without reloading the feed
		 */
		public LoadPage(int channel, int appWidgetId, boolean refresh) {
			feedPOS = channel;
			// channel indexes both Common.feeds and R.array.rss_feeds, so the two arrays must stay
			// in the same order and length. An out-of-range position throws here.
			currentFeedURL = Common.feeds[channel];
			currentFeedTitle = context.getResources().getStringArray(R.array.rss_feeds)[channel];
			// Falls back to page 1 when no page is stored for this widget or the map is absent.
			currentPage = WidgetService.currentPages != null && WidgetService.currentPages.get(appWidgetId) != null ? 
					WidgetService.currentPages.get(appWidgetId) : 1;
			this.appWidgetId = appWidgetId;
			this.refresh = refresh;
		}

		/**
		 * Closes All Database Resources
		 */
		private void closeDatabaseResources() {
			if (db != null) {
				if (db.isOpen())
					db.close();
				db = null;
			}
			if (cursor != null) {
				if (!cursor.isClosed())
					cursor.close();
				cursor = null;
			}
		}	

		/**
		 * Updates the RemoteViews of this widget, and registers all their click
		 * listeners.
		 */
		private void createRemoteViews() {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);			

			/* Set Views */
			views.setTextViewText(R.id.button_title_refresh, currentFeedTitle);
			views.setTextViewText(R.id.text_page_number, "Page "
					+ currentPage);			

			/* Set Intents */
			PendingIntent pendingIntentPage = PendingIntent
					.getBroadcast(context, (int) (Math.random() * 10000),
							WidgetProvider.getIntent(context, appWidgetId,
									currentPage, ACTION_PAGE),
							PendingIntent.FLAG_UPDATE_CURRENT);
			// On page 1 the previous button gets no click intent, because each update replaces the
			// whole view set.
			if (currentPage > 1) {
				// Only used when going backward			
				PendingIntent pendingIntentPagePrev = PendingIntent
						.getBroadcast(context, (int) (Math.random() * 10000),
								WidgetProvider.getIntent(context, appWidgetId,
										currentPage - 1, ACTION_PAGE),
								PendingIntent.FLAG_UPDATE_CURRENT);				
				views.setOnClickPendingIntent(R.id.button_previous,			
						pendingIntentPagePrev);
			}

			PendingIntent pendingIntentPageNext = PendingIntent
					.getBroadcast(context, (int) (Math.random() * 10000),
							WidgetProvider.getIntent(context, appWidgetId,
									currentPage + 1, ACTION_PAGE),
							PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pendingIntentLaunch = PendingIntent
					.getActivity(
							context,
							appWidgetId,
							getLaunchIntent(appWidgetId, feedPOS,
									currentPage).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
							PendingIntent.FLAG_UPDATE_CURRENT);
			/* Assign Click Listeners */
			views.setOnClickPendingIntent(R.id.button_open, pendingIntentLaunch);
			// Tapping the title sends the current page again, which reloads it.
			views.setOnClickPendingIntent(R.id.button_title_refresh,
					pendingIntentPage);
			views.setOnClickPendingIntent(R.id.button_next,
					pendingIntentPageNext);

			// The empty view appears whenever the factory reports 0 items, as after a failed load.
			// The retry button stays hidden here.
			views.setEmptyView(R.id.list, R.id.emptyView);
            views.setTextViewText(R.id.tv_message, (error == null ? "No Data" : "Error: " + error) + "\nTap top of widget to refresh");
            views.setViewVisibility(R.id.b_retry, View.GONE);
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					(int) ((Math.random() * 10000)), WidgetProvider.getIntent(context, appWidgetId,
									currentPage, ACTION_OPEN),
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(R.id.list, pendingIntent);
			views.setRemoteAdapter(appWidgetId, R.id.list,
					getRemoteViewsIntent(appWidgetId));

			appWidgetManager.updateAppWidget(appWidgetId, null);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

		@Override
		protected synchronized String doInBackground(String... params) {
			// Not refreshing
			if (!refresh) {
				BufferedReader in = null;
				try {
					// Creates a new http get request
					httpGet = new HttpGet(currentFeedURL + "&page=" + currentPage);				
					// Creates a new http client
					DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
					HttpResponse response = client.execute(httpGet, new BasicHttpContext());
					// Obtain a reference to the response entity, and then an
					// input stream from that reference
					in = new BufferedReader(new InputStreamReader(response
							.getEntity().getContent()));
					// Keep reading to check for VideoItem objects
					boolean startedReadingItem = false;
					Videos.VideoItem vid = null;
					while (!isCancelled()) {
						String lineOfData = in.readLine();
						// If at end of data
						if (lineOfData == null)
							break;

						if (startedReadingItem) {
							if (lineOfData.contains(KEY_TITLE))
								vid.rss_title = Common.cleanString(lineOfData);
							else if (lineOfData.contains(KEY_DATE))
								vid.rss_date = Common.cleanString(lineOfData);
							else if (lineOfData.contains(KEY_URL))
								vid.rss_url = Common.cleanString(lineOfData);
							else if (lineOfData.contains(KEY_UPLOADER))
								vid.rss_uploader = Common
										.cleanString(lineOfData);
							else if (lineOfData.contains(KEY_DESCRIPTION))
								vid.rss_description = Common.cleanString(lineOfData);
							else if (lineOfData.contains(KEY_IMAGE))
								vid.rss_thumbnail = 
										 Common.cleanString(
												lineOfData.substring(
														lineOfData.indexOf("url=") + 5,
														lineOfData.indexOf("width=") - 2));
							else if (lineOfData.contains(KEY_TAGS)) {
								vid.rss_tags = Common.cleanString(lineOfData);
								// Favorite and viewed flags are looked up as each item completes,
								// using the database opened in onPreExecute.
								vid.isFavorite = isFavorite(vid.rss_url);
								vid.isViewed = isViewed(vid.rss_url);

								items.addItem(vid);
								startedReadingItem = false;
							}
						} else if (lineOfData.contains(START_OF_ITEM)) {

							startedReadingItem = true;
							vid = new Videos.VideoItem();
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return "A client protocol error has occurred";
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return "An illegal argument error has occurred";
				} catch (IOException e) {
					e.printStackTrace();
					return "Please check your network connection and try again. You may receive this message if the connection timed out due to a poor signal. If your connection is good, try accessing the site via the web browser to ensure it is not offline.";
				} catch (java.lang.IllegalArgumentException e) {
					e.printStackTrace();

					return "An illegal argument error has occurred";
				}  finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					closeDatabaseResources();
				}
			}
			// Null is returned both after a full load and when only redrawing. Error paths return
			// a message instead; what was parsed before the failure is not stored.
			return null;

		}

		/**
		 * Stores the loaded videos and redraws the widget.
		 */
		@Override
		protected void onPostExecute(String result) {
			// When refresh is true, onPreExecute never creates items, so only the existing cached
			// list is redrawn. The refresh check keeps items from being dereferenced in that case.
			if(!refresh && result == null && WidgetService.videos != null)
				WidgetService.videos.put(appWidgetId, items.ITEMS);
			error = result;
			createRemoteViews();
		}

		/** Defines tasks to pre-execute */
		@Override
		protected void onPreExecute() {
			// Only create a new version of the video list when the feed
			// is being reloaded rather than just redrawn.
			if(!refresh) {
				// Have the service active
				Intent serviceIntent = new Intent(context.getApplicationContext(), WidgetService.class); 
				context.startService(serviceIntent);
				
				db = new Database(context)
						.getWritableDatabase();
				items = new Videos();
	
				// Dropping the old list makes the factory report 0 items, which shows the empty
				// view until onPostExecute stores the new list.
				if (WidgetService.videos != null)
					WidgetService.videos.remove(appWidgetId);			
			}				
		}

		/**
		 * Checks if a particular video is a favorite
		 * 
		 * @param URL
		 *            URL of Video
		 * @return A boolean if this video is in the Favorites table.
		 */
		private boolean isFavorite(String URL) {
			String query = "SELECT * FROM favorites WHERE url = ?";
			try {
				// Any matching row means true. A query error counts as false.
				if (cursor != null) cursor.close();
				cursor = db.rawQuery(query, new String[] { URL });
				if (cursor.moveToFirst())
					return true;

			} catch (Exception e) {
			}
			return false;
		}

		/**
		 * Checks if a particular video is already viewed
		 * 
		 * @param URL
		 *            URL of Video
		 * @return A boolean if this video is in the Viewed table.
		 */
		private boolean isViewed(String URL) {
			String query = "SELECT * FROM viewed WHERE url = ?";
			try {
				if (cursor != null) cursor.close();
				cursor = db.rawQuery(query, new String[] { URL });
				if (cursor.moveToFirst())
					return true;

			} catch (Exception e) {
			}
			return false;
		}
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

}
