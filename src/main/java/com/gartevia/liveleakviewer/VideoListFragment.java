/*
 * Fills an expandable list with video items, either by reading a feed page over HTTP and scanning
 * it line by line for tags, or by reading the stored favorites table. onCreate reads the
 * arguments, and onViewCreated calls getPage, which resets items and starts LoadFavorites or
 * LoadPage on a Common executor. Each task's onPreExecute builds the adapter over items.ITEMS and
 * shows the progress bar as the empty view, doInBackground appends to that same list, and
 * onPostExecute either attaches the adapter or shows the empty view with a button that runs
 * getPage again. The loadPage field tracks a running feed task so onDestroy can cancel it.
 */
package com.gartevia.liveleakviewer;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartevia.liveleakviewer.content.ListAdapterX;
import com.gartevia.liveleakviewer.content.Videos;
import com.gartevia.liveleakviewer.tools.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

/**
 * A fragment showing a list of videos, either from a feed page or from the
 * stored favorites.
 */
public class VideoListFragment extends Fragment {

	/**
	 * getPage replaces this before every load, and the adapter is built in onPreExecute around its
	 * ITEMS list, so the adapter always wraps the list that the current task fills.
	 */
	private Videos items;
	private ListAdapterX adapter;
	private Activity activity;

	private ExpandableListView lv;
	private ProgressBar pb;
	/**
	 * Set only while a feed task is running; onCancelled and onPostExecute clear it.
	 */
	private LoadPage loadPage;
	private LinearLayout empty;

	private String page;
	/**
	 * Appended to the feed URL as the page parameter; it has no default, unlike page.
	 */
	private String pageNum;

	private boolean favorites;

	/**
	 * The page value "favorites" switches the fragment to stored favorites; any other non-empty
	 * value is taken as a feed base URL, and pageNum is the page number added to it.
	 */
	public static VideoListFragment newInstance(String page, String pageNum) {
		VideoListFragment f = new VideoListFragment();
		Bundle args = new Bundle();
		args.putString("page", page);
		args.putString("pageNum", pageNum);
		f.setArguments(args);
		return f;
	}

	/**
	 * Used by the retry and refresh buttons: it starts a new load, then hides the message so the
	 * progress bar can take its place.
	 */
	private View.OnClickListener emptyClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPage();
				empty.setVisibility(View.GONE);
			}
		};
	}

	// Load the appropriate results into the view
	private void getPage() {
		// Each load fills a fresh list, so a retry or a new view does not add to the last one
		items = new Videos();
		if (favorites) {
			new LoadFavorites().executeOnExecutor(Common.internalExecutor);
		} else {
			// Check whether the current fragment contains content that should be loaded
			if (page.length() > 0) {
				// page and pageNum arrive in doInBackground as params[0] and params[1]; when page
				// is empty no task starts and the list stays blank.
				loadPage = (LoadPage) new LoadPage().executeOnExecutor(Common.networkExecutor, page, pageNum);
			}
		}
	}

	/**
	 * True when the favorites table has a row with this URL; a query error is swallowed and counts
	 * as false. It is called on the background thread for each parsed item.
	 */
	private boolean isFavorite(String URL) {
		Cursor cursor = null;
		try {
			cursor = Common.db.rawQuery("SELECT * FROM favorites WHERE url = ?", new String[]{URL});
			if (cursor.moveToFirst()) {
				return true;
			}
		} catch (Exception e) {
			// Do nothing
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Same lookup against the viewed table, used by both loaders to mark rows already watched.
	 */
	private boolean isViewed(String URL) {
		Cursor cursor = null;
		try {
			cursor = Common.db.rawQuery("SELECT * FROM viewed WHERE url = ?", new String[]{URL});
			if (cursor.moveToFirst()) {
				return true;
			}
		} catch (Exception e) {
			// Do nothing
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Defaulting page to "" keeps page.length() and page.equals() in this class from failing
        // when the argument is absent.
        page = getArguments().getString("page", "");
		pageNum = getArguments().getString("pageNum");
		if (page.equals("favorites")) {
			favorites = true;
		}
		activity = getActivity();
		items = new Videos();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// lv, pb and empty are set here, and the load starts from onViewCreated afterwards,
		// because both tasks touch these views in onPreExecute.
		View v = inflater.inflate(R.layout.fragment_xlist, container, false);
		lv = v.findViewById(R.id.xlist);
		pb = v.findViewById(R.id.loading);
		empty = v.findViewById(R.id.emptyView);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the worker, and the read loop also stops at its next
		// isCancelled() check; onCancelled then aborts the HTTP request.
		if (loadPage != null) {
			loadPage.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows from the adapter's current data when the fragment comes back to the
		// front.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getPage();
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		lv.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Downloads one feed page and turns it into VideoItems; doInBackground returns null on success
	 * or a user-facing error message.
	 */
	public class LoadPage extends AsyncTask<String, Void, String> {
		private HttpGet httpGet;

		private final String KEY_TITLE = "<title>";
		private final String KEY_DATE = "<pubDate>";
		private final String KEY_URL = "<link>";
		private final String KEY_UPLOADER = "<dc:creator>";
		private final String KEY_DESCRIPTION = "<description>";
		private final String KEY_IMAGE = "<media:thumbnail";
		private final String KEY_TAGS = "Tags";
		private final String START_OF_ITEM = "<item>";

		@Override
		protected synchronized String doInBackground(String... params) {
			BufferedReader reader = null;
			try {
				// This is the base URL of the feed to be parsed into item objects
				String url = params[0];
				// This is the page number, which is viewable at the bottom of the view
				String pNum = params[1];

				// For example, base "X?a=1" with page "2" becomes "X?a=1&page=2" in safe mode, or
				// "X?a=1&safe_mode=off&page=2" otherwise; the leading "&" expects the base to
				// already hold a query string.
				url = Common.isSafeModeOn(activity) ? url + "&page=" + pNum : url + "&safe_mode=off" + "&page=" + pNum;
				httpGet = new HttpGet(url);
				HttpResponse response = new DefaultHttpClient(Common.getHttpParams()).execute(httpGet, new BasicHttpContext());
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				// A line-based state machine: a line containing <item> opens a new item, the first
				// matching key in the else-if chain fills a field, and a line containing "Tags"
				// closes the item and adds it. Lines are ignored until an item opens, and items
				// without a Tags line are never added.
				boolean startItem = false;
				Videos.VideoItem temp = null;
				while (!isCancelled()) {
					// This holds the current read line
					String line;
					if ((line = reader.readLine()) != null) {
						if (startItem) {
							if (line.contains(KEY_TITLE)) {
								temp.rss_title = Common.cleanString(line);
							} else if (line.contains(KEY_DATE)) {
								temp.rss_date = Common.cleanString(line);
							} else if (line.contains(KEY_URL)) {
								temp.rss_url = Common.cleanString(line);
							} else if (line.contains(KEY_UPLOADER)) {
								temp.rss_uploader = Common.cleanString(line);
							} else if (line.contains(KEY_DESCRIPTION)) {
								temp.rss_description = Common.cleanString(line);
							} else if (line.contains(KEY_IMAGE)) {
								// Expects a line like <media:thumbnail url="..." width=...: +5
								// skips the five characters url=" and -2 drops the closing quote
								// and the space before width=.
								int startUrl = line.indexOf("url=") + 5;
								int endUrl = line.indexOf("width=") - 2;
								temp.rss_thumbnail = Common.cleanString(line.substring(startUrl, endUrl));
							} else if (line.contains(KEY_TAGS)) {
								temp.rss_tags = Common.cleanString(line);
								// The favorite and viewed flags come from the database, looked up
								// by the item's link.
								temp.isFavorite = isFavorite(temp.rss_url);
								temp.isViewed = isViewed(temp.rss_url);
								items.addItem(temp);
								startItem = false;
							}
						} else if (line.contains(START_OF_ITEM)) {
							// Found the beginning of a new item
							startItem = true;
							temp = new Videos.VideoItem();
						}
					} else {
						break;
					}
				}
				// Reading finished or was cancelled without error
				return null;
			} catch (ClientProtocolException e) {
				// Each error becomes a message string, which onPostExecute shows after "Error: "
				// together with a Retry button.
				e.printStackTrace();
				return "A client protocol error has occurred";
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return "An illegal argument error has occurred";
			} catch (IOException e) {
				e.printStackTrace();
				return "Please check your network connection and try again. " +
						"You may receive this message if the connection timed " +
						"out due to a poor signal. If your connection is good, try " +
						"accessing the site via the web browser to ensure it is not offline.";
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return "An illegal argument error has occurred";
			} finally {
				// Closes the stream on every exit, whether after success, an error or
				// cancellation.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Aborting the request unblocks a read that is still waiting on the network.
			if (httpGet != null) {
				httpGet.abort();
			}
			if (loadPage != null) {
				loadPage = null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Dropping the reference keeps onDestroy from cancelling a task that has already
			// finished.
			if (loadPage != null) {
				loadPage = null;
			}
			// Make sure the task wasn't cancelled when this code is reached
			if (!isCancelled()) {
				// Success
				if (result == null) {
					// Handle new page
					if (items.ITEMS.size() > 0) {
						// The adapter already holds the filled list from onPreExecute; the expand
						// listener gets the group count as it stands now.
						lv.setAdapter(adapter);
						lv.setOnGroupExpandListener(Common.listExpandListener(lv, adapter.getGroupCount()));
					}
					// Handle no results
					else {
						// An empty page hides the spinner and shows the no-data message with a
						// Refresh button that reloads.
						pb.setVisibility(View.GONE);
						lv.setEmptyView(empty);
						((TextView) empty.findViewById(R.id.tv_message)).setText(getString(R.string.no_data_msg));
						((TextView) empty.findViewById(R.id.b_retry)).setText("Refresh");
						empty.findViewById(R.id.b_retry).setOnClickListener(emptyClickListener());
					}
				}
				// Failed to load
				else {
					pb.setVisibility(View.GONE);
					lv.setEmptyView(empty);
					((TextView) empty.findViewById(R.id.tv_message)).setText("Error: " + result);
					((TextView) empty.findViewById(R.id.b_retry)).setText("Retry");
					empty.findViewById(R.id.b_retry).setOnClickListener(emptyClickListener());
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Created on the UI thread before the background work starts, so the list the worker
			// appends to is the one this adapter shows.
			adapter = new ListAdapterX(activity, items.ITEMS, lv);
			lv.setEmptyView(pb);
		}
	}

	/**
	 * Loads every saved favorite, newest first by _id, marking each one as a favorite and checking
	 * the viewed table. It is never stored in loadPage, so onDestroy does not cancel it.
	 */
	public class LoadFavorites extends AsyncTask<String, Void, String> {

		@Override
		synchronized protected String doInBackground(String... params) {
			Cursor cursor = null;
			try {
				cursor = Common.db.query("favorites", null, null, null, null, null, "_id DESC");
				int titleCol = cursor.getColumnIndex("title");
				int dateCol = cursor.getColumnIndex("date");
				int urlCol = cursor.getColumnIndex("url");
				int uploaderCol = cursor.getColumnIndex("uploader");
				int descCol = cursor.getColumnIndex("description");
				int thumbCol = cursor.getColumnIndex("thumbnail");
				int tagsCol = cursor.getColumnIndex("tags");

				while (cursor.moveToNext()) {
					Videos.VideoItem temp = new Videos.VideoItem();
					temp.rss_title = cursor.getString(titleCol);
					temp.rss_date = cursor.getString(dateCol);
					temp.rss_url = cursor.getString(urlCol);
					temp.rss_uploader = cursor.getString(uploaderCol);
					temp.rss_description = cursor.getString(descCol);
					temp.rss_tags = cursor.getString(tagsCol);
					temp.rss_thumbnail = cursor.getString(thumbCol);
					temp.isFavorite = true;
					temp.isViewed = isViewed(temp.rss_url);
					items.addItem(temp);
				}
				return null;
			} catch (Exception e) {
				// Any failure, such as a missing table or column, becomes the message shown after
				// "Error: ".
				return e.toString();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				// Success
				if (result == null) {
					// Handle new page
					if (items.ITEMS.size() > 0) {
						lv.setAdapter(adapter);
						lv.setOnGroupExpandListener(Common.listExpandListener(lv, adapter.getGroupCount()));
					}
					// Handle no results
					else {
						pb.setVisibility(View.GONE);
						lv.setEmptyView(empty);
						((TextView) empty.findViewById(R.id.tv_message)).setText("No favorites");
						// An empty favorites list hides the button, since loading again would give
						// the same result.
						empty.findViewById(R.id.b_retry).setVisibility(View.GONE);
					}
				}
				// Failed to read the favorites
				else {
					pb.setVisibility(View.GONE);
					lv.setEmptyView(empty);
					((TextView) empty.findViewById(R.id.tv_message)).setText("Error: " + result);
					((TextView) empty.findViewById(R.id.b_retry)).setText("Retry");
					empty.findViewById(R.id.b_retry).setOnClickListener(emptyClickListener());
				}
			}
		}

		@Override
		protected void onPreExecute() {
			adapter = new ListAdapterX(activity, items.ITEMS, lv);
			lv.setEmptyView(pb);
		}
	}
}
