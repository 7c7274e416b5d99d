package com.gartevia.liveleakviewer.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Videos {

	/**
	 * Every video added to any list, by its rss_url. The detail screen finds its item here from
	 * the "ID" extra.
	 */
	public static final Map<String, VideoItem> ITEM_MAP = Collections.synchronizedMap(new HashMap<String, VideoItem>());

	/**
	 * An list of VideoItem objects.
	 */
	public ArrayList<VideoItem> ITEMS = new ArrayList<VideoItem>();

	public void addItem(VideoItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.rss_url, item);
	}

	/**
	 * A video item: the rss_* fields come from a feed or favorites, the url_* fields from the
	 * item's own page.
	 */
	public static class VideoItem {
		public boolean isFavorite, isViewed, isHD;
		public String rss_title, rss_date, rss_url, rss_uploader, rss_description, rss_thumbnail, rss_tags;
		public String url_title, url_added, url_occurred, url_location, url_views, url_comments, url_votes,
				url_favorites, url_shared, url_updates, url_description;

		@Override
		public String toString() {
			return rss_title;
		}

	}

}
