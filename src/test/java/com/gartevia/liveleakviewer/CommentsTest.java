/*
 * Robolectric tests of the comments page, the second pager page of the detail screen. Each test
 * opens a launcher row's detail screen, switches the pager to page 1 and waits for the comment
 * list to load. The tests cover how a comment row is drawn and what its parts do when tapped,
 * expanding a comment to fetch more replies, and reloading through the sort spinner or the Refresh
 * button. They also cover a screen that comes back to the front reloading its own item's comments,
 * and the empty and network-error states with their retry button.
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

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/**
	 * Opens the detail screen of a launcher row and waits for its info to load.
	 */
	private VideoDetailActivity open(int row) throws Exception {
		// Returns only the activity. Tests that must drive pause, stop or restart call screen
		// instead, because they need the controller.
		return screen(row).get();
	}

	/**
	 * Builds the launcher feed and clicks the open button of the given group row. It then builds
	 * the detail activity from the intent the feed started. The last loadedList waits for page 0,
	 * the info list, so a caller opens the comments page only after the item itself has loaded.
	 */
	private ActivityController<VideoDetailActivity> screen(int row) throws Exception {
		VideoListActivity feed = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ExpandableListView lv = loadedList(feed, 0);
		lv.getExpandableListAdapter().getGroupView(row, false, null, lv).findViewById(R.id.video_list_open).performClick();
		// getNextStartedActivity hands over the intent the click above started, so the detail
		// screen is built exactly as the launcher asked for it.
		ActivityController<VideoDetailActivity> a = Robolectric.buildActivity(VideoDetailActivity.class, shadowOf(feed).getNextStartedActivity()).setup();
		loadedList(a.get(), 0);
		return a;
	}

	private static ExpandableListView showComments(VideoDetailActivity a) throws Exception {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		return loadedList(a, 1);
	}

	private static String firstUser(ExpandableListView lv) {
		return text(lv.getExpandableListAdapter().getGroupView(0, false, null, lv), R.id.comment_list_user);
	}

	@Test
	public void commentsLoadSortAndExpandReplies() throws Exception {
		final VideoDetailActivity a = open(0);
		final ExpandableListView lv = showComments(a);
		final ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		// Three top-level comments. Group 0 has positive votes, drawn green, and group 2 has
		// negative votes, drawn red with its extra view shown.
		assertEquals(3, adapter.getGroupCount());
		View first = adapter.getGroupView(0, false, null, lv);
		assertEquals("harbourlocal", text(first, R.id.comment_list_user));
		assertEquals("The water reached our door.", text(first, R.id.comment_list_text));
		assertEquals("(+12)", text(first, R.id.comment_list_votes));
		assertEquals(a.getResources().getColor(R.color.Green), ((TextView) first.findViewById(R.id.comment_list_votes)).getCurrentTextColor());
		assertEquals(View.VISIBLE, first.findViewById(R.id.comment_list_indicator).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.comment_list_flag).getVisibility());
		View troll = adapter.getGroupView(2, false, null, lv);
		assertEquals(a.getResources().getColor(R.color.Red), ((TextView) troll.findViewById(R.id.comment_list_votes)).getCurrentTextColor());
		assertEquals(View.VISIBLE, troll.findViewById(R.id.comment_list_extra).getVisibility());
		// Before expanding, group 0 has two children. Expanding it starts a load that adds a third
		// reply, so the test polls for a count of 3 rather than asserting at once.
		assertEquals(2, adapter.getChildrenCount(0));

		first.performClick();
		assertTrue(lv.isGroupExpanded(0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getChildrenCount(0) == 3;
			}
		});
		assertEquals("fireman_joe", text(adapter.getChildView(0, 2, true, null, lv), R.id.comment_list_user));

		// Each part of a comment row has its own action. The avatar opens a dialog titled with the
		// user name. A tap on the location starts a geo intent whose query is the URL-encoded
		// place, with the comma as %2C and the space as %20. A long press copies the plain place
		// text to the clipboard.
		first.findViewById(R.id.comment_list_avatar).performClick();
		assertEquals("harbourlocal", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		first.findViewById(R.id.comment_list_location).performClick();
		assertEquals("geo:0,0?q=Lisbon%2C%20Portugal", shadowOf(a).getNextStartedActivity().getDataString());
		first.findViewById(R.id.comment_list_location).performLongClick();
		assertEquals("Lisbon, Portugal", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		// The sort spinner is on page 1. idle() lets the selection callback run and start a
		// reload, and the wait then holds until a different comment heads the list.
		Spinner sort = (Spinner) page(a, 1).findViewById(R.id.spinner_feed);
		sort.setSelection(1);
		idle();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getExpandableListAdapter() != null && "quietreader".equals(firstUser(lv));
			}
		});
		// Sort 2 is checked by the order of the first two groups, not only by the first one.
		Callable<Boolean> oldestFirst = new Callable<Boolean>() {
			public Boolean call() {
				return lv.getExpandableListAdapter() != null && "harbourlocal".equals(firstUser(lv))
						&& "stormchaser".equals(text(lv.getExpandableListAdapter().getGroupView(1, false, null, lv), R.id.comment_list_user));
			}
		};
		sort.setSelection(2);
		idle();
		// Refresh once the sort's own load is in, as a person would
		waitFor(oldestFirst);
		// A refresh must keep the chosen sort, so the same order is expected once it has loaded.
		page(a, 1).findViewById(R.id.button_Refresh).performClick();
		waitFor(oldestFirst);
	}

	@Test
	public void backOnAnEarlierScreenItsRefreshLoadsItsOwnComments() throws Exception {
		// Two detail screens are opened in turn, each showing its comments. The second is
		// destroyed and the first is brought back. The first screen's Refresh must then load its
		// own item's three comments, not the second item's.
		ActivityController<VideoDetailActivity> first = screen(0);
		showComments(first.get());
		first.pause().stop();
		ActivityController<VideoDetailActivity> second = screen(1);
		showComments(second.get());
		second.pause().stop().destroy();
		first.restart().start().resume();

		// The comments page is selected again on the resumed screen before its page-1 views are
		// read.
		final ExpandableListView lv = showComments(first.get());
		page(first.get(), 1).findViewById(R.id.button_Refresh).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only an attached adapter is awaited. The user and the group count below show
				// which item's comments arrived.
				return lv.getExpandableListAdapter() != null;
			}
		});
		assertEquals("harbourlocal", firstUser(lv));
		assertEquals(3, lv.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void noCommentsAndErrorRetry() throws Exception {
		// Row 2 has no comments. The page shows a message, and its retry button is labelled
		// Refresh instead of Retry.
		VideoDetailActivity empty = open(2);
		showComments(empty);
		assertEquals("There are no comments yet.", message(page(empty, 1)));
		assertEquals("Refresh", text(page(empty, 1), R.id.b_retry));

		VideoDetailActivity a = open(1);
		// StandInSite is stopped before the comments page opens, so that page's load fails with
		// the network message. After StandInSite.start(), the retry button loads the item's single
		// comment and hides the empty view.
		StandInSite.stop();
		showComments(a);
		assertTrue(message(page(a, 1)).startsWith("Error: Please check your network connection"));
		StandInSite.start();
		page(a, 1).findViewById(R.id.b_retry).performClick();
		final ExpandableListView lv = loadedList(a, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getExpandableListAdapter() != null && lv.getExpandableListAdapter().getGroupCount() == 1;
			}
		});
		assertEquals("geologist", firstUser(lv));
		assertEquals(View.GONE, page(a, 1).findViewById(R.id.emptyView).getVisibility());
	}
}
