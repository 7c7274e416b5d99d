/*
 * Robolectric tests of favorites and viewed marks, checked both on screen and in the app's SQLite
 * database through Common.db. The stars in feed rows and the detail screen's menu item add or
 * delete rows in the favorites table. Each test polls the table together with the star icon or the
 * menu title, because the database write and the UI update finish at different moments. The
 * favorites list is reached through the launcher's menu or a Channel extra of 101. Starring the
 * same video twice must leave one row and a duplicate toast.
 */
package com.gartevia.liveleakviewer;

import static com.gartevia.liveleakviewer.TestSupport.idle;
import static com.gartevia.liveleakviewer.TestSupport.loadedList;
import static com.gartevia.liveleakviewer.TestSupport.message;
import static com.gartevia.liveleakviewer.TestSupport.page;
import static com.gartevia.liveleakviewer.TestSupport.text;
import static com.gartevia.liveleakviewer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartevia.liveleakviewer.tools.Common;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	private static int icon(View row) {
		// Resource id of the star's current drawable, compared with icon_favorite_on or
		// icon_favorite_off.
		return shadowOf(((ImageView) row.findViewById(R.id.video_list_favorite)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A waitFor condition that counts every row of favorites. The cursor is closed on each poll,
	 * so repeated polling keeps no cursor open.
	 */
	private static Callable<Boolean> favorites(final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = Common.db.rawQuery("SELECT * FROM favorites", null);
				int n = c.getCount();
				c.close();
				return n == count;
			}
		};
	}

	@Test
	public void starInFeedShowsInFavoritesAndUnstarRemoves() throws Exception {
		ActivityController<VideoListActivity> controller = Robolectric.buildActivity(VideoListActivity.class).setup();
		VideoListActivity feed = controller.get();
		ExpandableListView lv = loadedList(feed, 0);
		// Row 1 starts unstarred. Clicking its star adds one favorites row and turns the icon on.
		View row = lv.getExpandableListAdapter().getGroupView(1, false, null, lv);
		assertEquals(R.drawable.icon_favorite_off, icon(row));
		row.findViewById(R.id.video_list_favorite).performClick();
		waitFor(() -> favorites(1).call() && icon(row) == R.drawable.icon_favorite_on);
		assertEquals(R.drawable.icon_favorite_on, icon(row));

		// recreate() builds a new activity and list, and the star must still show as on.
		controller.recreate();
		feed = controller.get();
		lv = loadedList(feed, 0);
		assertEquals(R.drawable.icon_favorite_on, icon(lv.getExpandableListAdapter().getGroupView(1, false, null, lv)));

		// The favorites menu item starts a list activity with only the saved item. Its title,
		// poster line and description match the feed's.
		shadowOf(feed).clickMenuItem(R.id.videolist_more_favorites);
		VideoListActivity favorites = Robolectric.buildActivity(VideoListActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
		ExpandableListView saved = loadedList(favorites, 0);
		assertEquals(1, saved.getExpandableListAdapter().getGroupCount());
		View savedRow = saved.getExpandableListAdapter().getGroupView(0, false, null, saved);
		assertEquals("Drone flies over erupting volcano", text(savedRow, R.id.video_list_title));
		assertEquals("Posted by skyview", text(savedRow, R.id.video_list_extra));
		assertTrue(text(saved.getExpandableListAdapter().getChildView(0, 0, true, null, saved), R.id.video_list_description)
				.endsWith("A drone records lava fountains from above the crater."));
		// Unstarring from the favorites list deletes the row and turns this row's own icon off.
		savedRow.findViewById(R.id.video_list_favorite).performClick();
		waitFor(() -> favorites(0).call() && icon(savedRow) == R.drawable.icon_favorite_off);
		assertEquals(R.drawable.icon_favorite_off, icon(savedRow));

		// Channel 101 opens the favorites list directly. With none saved, it shows No favorites
		// and hides the retry button.
		VideoListActivity none = Robolectric.buildActivity(VideoListActivity.class, new Intent().putExtra("Channel", 101)).setup().get();
		loadedList(none, 0);
		assertEquals("No favorites", message(page(none, 0)));
		assertEquals(View.GONE, page(none, 0).findViewById(R.id.b_retry).getVisibility());
	}

	@Test
	public void detailMenuSavesTheScrapedItemAndViewedRowsAreDimmed() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.liveleak.com/view?i=ll_0002"));
		// The deep link finishes in onCreate, so the system goes no further with it
		VideoListActivity opener = Robolectric.buildActivity(VideoListActivity.class, link).create().get();
		// The launcher started the detail screen for the linked item, and that intent builds it
		// here.
		VideoDetailActivity a = Robolectric.buildActivity(VideoDetailActivity.class, shadowOf(opener).getNextStartedActivity()).setup().get();
		loadedList(a, 0);
		// The menu item is kept so that its title can be polled after each click.
		final MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.videodetail_more_favorite);
		shadowOf(a).clickMenuItem(R.id.videodetail_more_favorite);
		// The title changes when the write's task is back on the main thread, after the row is in
		waitFor(() -> favorites(1).call() && item.getTitle().toString().startsWith("Remove"));
		assertEquals("Remove from favorites", item.getTitle());
		// The saved row holds the scraped title and the relative date text as shown on the page.
		Cursor c = Common.db.rawQuery("SELECT title, date FROM favorites", null);
		c.moveToFirst();
		assertEquals("Drone flies over erupting volcano", c.getString(0));
		assertEquals("2 days ago", c.getString(1));
		c.close();
		shadowOf(a).clickMenuItem(R.id.videodetail_more_favorite);
		waitFor(() -> favorites(0).call() && item.getTitle().toString().startsWith("Add"));
		assertEquals("Add to favorites", item.getTitle());

		// The item opened above was marked viewed, so feed row 1 is gray while row 0, never opened
		// in this test, stays white.
		VideoListActivity feed = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ExpandableListView lv = loadedList(feed, 0);
		assertEquals(Color.GRAY, ((TextView) lv.getExpandableListAdapter().getGroupView(1, false, null, lv).findViewById(R.id.video_list_title)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) lv.getExpandableListAdapter().getGroupView(0, false, null, lv).findViewById(R.id.video_list_title)).getCurrentTextColor());
	}

	@Test
	public void addingTheSameVideoTwiceIsADuplicate() throws Exception {
		VideoListActivity feed = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ExpandableListView lv = loadedList(feed, 0);
		// Two quick clicks on one star. Only one favorites row may exist, and the second write
		// reports a duplicate.
		View star = lv.getExpandableListAdapter().getGroupView(0, false, null, lv).findViewById(R.id.video_list_favorite);
		star.performClick();
		star.performClick();
		waitFor(favorites(1));
		// After the count settles, the sleep and idle() give the second write time to finish and
		// post its toast on the main thread.
		Thread.sleep(300);
		idle();
		assertEquals("Duplicate item", ShadowToast.getTextOfLatestToast());
	}
}
