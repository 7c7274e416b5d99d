/*
 * Launches the list activity with the launcher's MAIN intent and waits for the first feed page to
 * load. It then prints the app name and the selected feed among all the feeds. Finally it prints
 * either the first page's row count with each row's title and extra line, or the page's message
 * when no adapter was set.
 */
package com.gartevia.liveleakviewer;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the system starts it from the launcher, under Robolectric and against the
 * stand-in site, and prints what the screen shows. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.freshApp();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, launch).setup().get();
		String[] feeds = activity.getResources().getStringArray(R.array.rss_feeds);
		// loadedList returns once the page has an adapter or shows its empty view, so rows is null
		// when the page came up empty.
		ExpandableListView lv = TestSupport.loadedList(activity, 0);
		ExpandableListAdapter rows = lv.getExpandableListAdapter();
		System.out.println("== " + activity.getString(R.string.app_name) + " ==");
		System.out.println("Feed: " + feeds[activity.getActionBar().getSelectedNavigationIndex()] + " (of " + String.join(", ", feeds) + ")");
		// A null adapter means the empty view is showing, so its message is printed in place of a
		// count, and the loop below prints nothing.
		System.out.println(activity.getString(R.string.title_page) + " 1: " + (rows == null ? TestSupport.message(TestSupport.page(activity, 0)) : rows.getGroupCount() + " videos"));
		for (int i = 0; rows != null && i < rows.getGroupCount(); i++) {
			android.view.View row = rows.getGroupView(i, false, null, lv);
			System.out.println(" - " + TestSupport.text(row, R.id.video_list_title) + " | " + TestSupport.text(row, R.id.video_list_extra));
		}
	}
}
