/*
 * Builds the rows of the widget's video list from the shared map WidgetService.videos, keyed by
 * widget id. The factory takes its widget id from the service intent, then getCount and getViewAt
 * read that widget's list from the map on each call. Each row carries a fill-in intent holding
 * only its position, which merges with the list's pending intent template and reaches
 * WidgetProvider as an open action.
 */
package com.gartevia.liveleakviewer;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gartevia.liveleakviewer.content.Videos;
import com.gartevia.liveleakviewer.tools.Common;
import com.gartevia.liveleakviewer.tools.FileCache;

/**
 * Widget View Listing Service
 * 
 */
public class WidgetViewsService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetFactory(getApplicationContext(), intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	private class WidgetFactory implements RemoteViewsFactory {
		/**
		 * Data
		 */
		private int mAppWidgetId;
		private final FileCache fileCache;
		private final Context mContext;
		
		/** Basic constructor */
		public WidgetFactory(Context context, Intent intent) {
			mContext = context;
			fileCache = new FileCache(context);
			// Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
			mAppWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		@Override
		public void onCreate() {}

		@Override
		public void onDataSetChanged() {}

		@Override
		public void onDestroy() {}

		@Override
		public int getCount() {
			// A null map or no list for this widget gives 0 rows, so the layout's empty view is
			// shown instead.
			if (WidgetService.videos != null
					&& WidgetService.videos.get(mAppWidgetId) != null)
				return WidgetService.videos.get(mAppWidgetId).size();
			return 0;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_video_list_item);
			if (WidgetService.videos != null
					&& WidgetService.videos.get(mAppWidgetId) != null) {
				Videos.VideoItem vid = WidgetService.videos.get(mAppWidgetId).get(
						position);
				if (vid != null) {
					// Viewed videos are drawn gray and unviewed ones white, so the color must be
					// set on every call because row views are rebuilt each time.
					rv.setTextColor(R.id.video_list_title,
							vid.isViewed ? Color.GRAY : Color.WHITE);
					rv.setTextViewText(R.id.video_list_title, vid.rss_title);
					rv.setImageViewResource(R.id.video_list_favorite,
							vid.isFavorite? R.drawable.icon_favorite_on: R.drawable.icon_favorite_off);
					Bitmap thumb = Common.getBitmap(vid.rss_thumbnail, 100, fileCache);
					// Common.getBitmap may return null, and then the preview is filled with the
					// White color resource.
					if (thumb != null)
						rv.setImageViewBitmap(R.id.video_list_preview, thumb);
					else
						rv.setImageViewResource(R.id.video_list_preview,
								R.color.White);
					// Both the title and the preview open the video

					Bundle extras = new Bundle();
					// Only the index is sent, and the provider looks the video up again by index
					// in the same map, so the list must stay unchanged between drawing and
					// tapping.
					extras.putInt(WidgetProvider.EXTRA_INDEX, position);

					Intent fillInIntent = new Intent();
					fillInIntent.putExtras(extras);
					
					rv.setOnClickFillInIntent(R.id.video_list_title,
							fillInIntent);
					rv.setOnClickFillInIntent(R.id.video_list_preview,
							fillInIntent);
				}
			}
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_video_list_item);
			rv.setTextColor(R.id.video_list_title, Color.WHITE);
			rv.setTextViewText(R.id.video_list_title, "Loading...");
			rv.setImageViewResource(R.id.video_list_preview,
					R.drawable.icon_loading);

			return rv;
		}

		@Override
		public int getViewTypeCount() {
			// Must stay 1, since getLoadingView and every row use the same item layout.
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}
}
