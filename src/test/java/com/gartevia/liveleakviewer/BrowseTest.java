/*
 * Robolectric tests that drive VideoListActivity and VideoDetailActivity through feeds, pages,
 * search, deep links and a failed load, with StandInSite answering the app's requests. Each test
 * starts from TestSupport.freshApp. The TestSupport helpers wait for page loads with loadedList
 * and idle, and read views with page, list, text and message.
 */
package com.gartevia.liveleakviewer;

import static com.gartevia.liveleakviewer.TestSupport.list;
import static com.gartevia.liveleakviewer.TestSupport.loadedList;
import static com.gartevia.liveleakviewer.TestSupport.message;
import static com.gartevia.liveleakviewer.TestSupport.page;
import static com.gartevia.liveleakviewer.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void launcherShowsTheDefaultFeedAndSwitchesFeeds() throws Exception {
		// setup() runs the activity through create, start and resume, so the first page starts
		// loading.
		VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		// There is one navigation item per feed in Common.feeds.
		assertEquals(3, activity.getActionBar().getNavigationItemCount());
		// loadedList waits for page 0's list to finish loading before the counts are read.
		ExpandableListView lv = loadedList(activity, 0);
		assertEquals(5, lv.getExpandableListAdapter().getGroupCount());
		View row = lv.getExpandableListAdapter().getGroupView(0, false, null, lv);
		assertEquals("Storm floods harbour district", text(row, R.id.video_list_title));
		assertEquals("Posted by coastwatch", text(row, R.id.video_list_extra));

		// Clicking the row expands it, and the child row then shows the date and the description.
		row.performClick();
		assertTrue(lv.isGroupExpanded(0));
		String child = text(lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv), R.id.video_list_description);
		assertTrue(child.startsWith("Mon, 14 Dec 2026") && child.endsWith("flooded the harbour district overnight."));
		// Expanding group 1 collapses group 0 through Common.listExpandListener.
		lv.getExpandableListAdapter().getGroupView(1, false, null, lv).performClick();
		assertTrue(lv.isGroupExpanded(1));
		assertFalse(lv.isGroupExpanded(0));

		// Item 2 is the third feed; after idle, page 0 holds that feed's two items.
		activity.getActionBar().setSelectedNavigationItem(2);
		TestSupport.idle();
		lv = loadedList(activity, 0);
		assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
		assertEquals("Fireworks over the river", text(lv.getExpandableListAdapter().getGroupView(1, false, null, lv), R.id.video_list_title));
	}

	@Test
	public void pagesSwipeSelectAndRefresh() throws Exception {
		VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		ExpandableListView lv = loadedList(activity, 1);
		// Page titles count from 1, while pager positions count from 0.
		assertEquals("Page 2", pager.getAdapter().getPageTitle(1));
		assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
		assertEquals("Car crash caught on dashcam", text(lv.getExpandableListAdapter().getGroupView(1, false, null, lv), R.id.video_list_title));

		shadowOf(activity).clickMenuItem(R.id.videolist_more_selectpage);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.page_selector)).setValue(3);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(2, pager.getCurrentItem());
		loadedList(activity, 2);
		assertEquals("No videos were found on this page.", message(page(activity, 2)));
		assertEquals("Refresh", text(page(activity, 2), R.id.b_retry));

		pager.setCurrentItem(1);
		// Refresh reloads the current page in place rather than jumping to the first one.
		shadowOf(activity).clickMenuItem(R.id.videolist_more_refresh);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, loadedList(activity, 1).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aFeedSwitchStartsAtTheFirstPage() throws Exception {
		// The Channel and Page extras open feed 0 at pager position 1.
		Intent widgetOpen = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class).putExtra("Channel", 0).putExtra("Page", 1);
		ActivityController<VideoListActivity> controller = Robolectric.buildActivity(VideoListActivity.class, widgetOpen).setup();
		VideoListActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());

		// Switching feeds resets the pager to position 0, and the page picker then offers page 1.
		activity.getActionBar().setSelectedNavigationItem(1);
		TestSupport.idle();
		assertEquals(0, pager.getCurrentItem());
		shadowOf(activity).clickMenuItem(R.id.videolist_more_selectpage);
		assertEquals(1, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.page_selector)).getValue());
		shadowOf(activity).clickMenuItem(R.id.videolist_more_refresh);
		assertEquals(0, pager.getCurrentItem());

		pager.setCurrentItem(2);
		// recreate rebuilds the activity; the pager position survives through saved state rather
		// than the launch extras.
		controller.recreate();
		TestSupport.idle();
		assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void searchListsMatchingItems() throws Exception {
		VideoListActivity launcher = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		// The search action starts a second VideoListActivity, built here from the captured
		// intent. It shows the search bar and loads nothing until a query is given.
		shadowOf(launcher).clickMenuItem(R.id.videolist_more_search);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		VideoListActivity search = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_Layout).getVisibility());
		assertEquals(View.GONE, page(search, 0).findViewById(R.id.loading).getVisibility());

		EditText field = (EditText) search.findViewById(R.id.search_key_edittext);
		field.setText("car crash");
		// Enter submits the query, and only the one matching item is listed.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ExpandableListView lv = loadedList(search, 0);
		assertEquals(1, lv.getExpandableListAdapter().getGroupCount());
		assertEquals("Car crash caught on dashcam", text(lv.getExpandableListAdapter().getGroupView(0, false, null, lv), R.id.video_list_title));

		// The clear button empties the field, and the go button submits just as Enter does.
		search.findViewById(R.id.search_key_button_clear).performClick();
		assertEquals("", field.getText().toString());
		field.setText("volcano");
		search.findViewById(R.id.search_key_button_go).performClick();
		assertEquals("Drone flies over erupting volcano", text(loadedList(search, 0).getExpandableListAdapter().getGroupView(0, false, null, lv), R.id.video_list_title));
	}

	@Test
	public void deepLinkOpensTheItem() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.liveleak.com/view?i=ll_0002"));
		// Only create() runs: the view link makes the list screen start the detail screen for the
		// linked item and finish itself.
		VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, view).create().get();
		assertTrue(activity.isFinishing());
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		VideoDetailActivity screen = Robolectric.buildActivity(VideoDetailActivity.class, detail).setup().get();
		ExpandableListView info = loadedList(screen, 0);
		// The detail screen's info list shows a number read from the item's page in child 4 of
		// group 1.
		assertEquals("48,901", text(info.getExpandableListAdapter().getChildView(1, 4, false, null, info), R.id.info_text));
	}

	@Test
	public void feedErrorRetriesOnceTheSiteIsBack() throws Exception {
		// StandInSite is stopped so that the raw socket below can take over port 80 on 127.0.0.1.
		StandInSite.stop();
		// In the site's place, feed pages that break off after their first two items
		final ServerSocket broken = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		Thread server = new Thread(() -> {
			try {
				while (true) {
					try (Socket s = broken.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Request lines are read up to the blank line that ends the headers before
						// any answer is sent.
						while (!request.readLine().isEmpty()) {}
						String item = "<item>\n<title>Part</title>\n<link>http://www.liveleak.com/view?i=ll_0001</link>\n<media:Tags>a</media:Tags>\n";
						// Content-Length promises 9999 bytes, but far fewer are sent before the
						// socket closes. The app's read therefore fails with an IOException and
						// shows the network error text with "Error: " in front.
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 9999\r\n\r\n" + item + item).getBytes());
					}
				}
			} catch (IOException closed) {
			}
		});
		server.start();
		VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		View page = page(activity, 0);
		loadedList(activity, 0);
		assertTrue(message(page).startsWith("Error: Please check your network connection"));
		assertEquals("Retry", text(page, R.id.b_retry));

		// The port is free once the thread has left its accept
		broken.close();
		// Joining makes sure the thread has finished before the site starts again.
		server.join();
		StandInSite.start();
		// Retry reloads the same page, now from the restored site, and the empty view is hidden
		// again.
		page.findViewById(R.id.b_retry).performClick();
		assertEquals(5, loadedList(activity, 0).getExpandableListAdapter().getGroupCount());
		assertEquals(View.GONE, page.findViewById(R.id.emptyView).getVisibility());
		// list returns the page's list without waiting, and it still holds the five items.
		assertEquals(5, list(activity, 0).getExpandableListAdapter().getGroupCount());
	}
}
