/*
 * Robolectric tests of the video detail screen, opened from the preview button of a row in the
 * launcher's feed. The tests cover the info page: the description with its image and links, the
 * numbered detail rows, the tags and the location, and marking the item as viewed. They also cover
 * its error and retry paths and the video player's play, pause, seek, full screen and completion.
 * Other tests check the choice between SD and HD sources under the hd_options preference, several
 * videos listed in the action bar's navigation list, player error dialogs, resuming after a stop,
 * and each options menu action. Any media the player loads is first registered with
 * ShadowMediaPlayer under the exact URL the screen builds.
 */
package com.gartevia.liveleakviewer;

import static com.gartevia.liveleakviewer.TestSupport.idle;
import static com.gartevia.liveleakviewer.TestSupport.loadedList;
import static com.gartevia.liveleakviewer.TestSupport.message;
import static com.gartevia.liveleakviewer.TestSupport.page;
import static com.gartevia.liveleakviewer.TestSupport.text;
import static com.gartevia.liveleakviewer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartevia.liveleakviewer.tools.Common;
import com.gartevia.liveleakviewer.tools.VideoView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/**
	 * Base of the video URLs registered with ShadowMediaPlayer. Each test appends a file name and
	 * query, and the screen must request exactly that string for the media to be found.
	 */
	private static final String VIDEOS = "http://edge.liveleak.com/80281E/videos/";
	/**
	 * The launcher activity built in setUp. open() starts detail screens from it, and a test may
	 * read its list again to see a row's viewed colour.
	 */
	private VideoListActivity feed;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		feed = Robolectric.buildActivity(VideoListActivity.class).setup().get();
	}

	/**
	 * Opens the detail screen from the preview of a row of the launcher's feed.
	 */
	private ActivityController<VideoDetailActivity> open(int feedPos, int row) throws Exception {
		// Feed 0 is the one the launcher shows on start. Any other feed is chosen through the
		// action bar's navigation list, and idle() lets that selection start its load before
		// loadedList waits on it.
		if (feedPos != 0) {
			feed.getActionBar().setSelectedNavigationItem(feedPos);
			idle();
		}
		ExpandableListView lv = loadedList(feed, 0);
		lv.getExpandableListAdapter().getGroupView(row, false, null, lv).findViewById(R.id.video_list_preview).performClick();
		// setup() runs create, start and resume, so callers get a visible screen. Callers then
		// wait on loadedList(a, 0) for the info.
		return Robolectric.buildActivity(VideoDetailActivity.class, shadowOf(feed).getNextStartedActivity()).setup();
	}

	/**
	 * Makes a URL known to ShadowMediaPlayer. duration is in milliseconds, and the second
	 * MediaInfo argument of 0 is the preparation delay.
	 */
	private static void media(String url, int duration) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	/**
	 * Gives the resource id an ImageView's current drawable was created from, so icon swaps can be
	 * compared with R.drawable ids.
	 */
	private static int drawable(VideoDetailActivity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Group 1 of the info list holds the detail rows. Row indexes follow the details array in the
	 * first test, so 2 is the poster and 3 the location.
	 */
	private static String detail(ExpandableListView info, int row) {
		return text(info.getExpandableListAdapter().getChildView(1, row, false, null, info), R.id.info_text);
	}

	/**
	 * Preparing and starting the player do not finish within the Play click, so this polls until
	 * the VideoView reports playing.
	 */
	private static void waitForVideo(final VideoDetailActivity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				VideoView v = (VideoView) a.findViewById(R.id.video_Player);
				return v.isPlaying();
			}
		});
	}

	@Test
	public void infoShowsTheItemPageAndMarksItViewed() throws Exception {
		final VideoDetailActivity a = open(0, 0).get();
		assertEquals("Storm floods harbour district", a.getActionBar().getTitle());
		ExpandableListView info = loadedList(a, 0);
		ExpandableListAdapter adapter = info.getExpandableListAdapter();
		// Group 0, the description, starts expanded, so its child view can be read without a
		// click.
		assertTrue(info.isGroupExpanded(0));
		final TextView description = (TextView) adapter.getChildView(0, 0, true, null, info).findViewById(R.id.info_text);
		String shown = description.getText().toString();
		assertTrue(shown, shown.contains("Posted 1 day ago by coastwatch") && shown.contains("LISBON, PORTUGAL"));
		assertTrue(shown.contains("Heavy rain flooded the harbour district overnight. Residents filmed the water rising."));
		// The description's inline image arrives later than the text. The check passes only when
		// exactly one ImageSpan exists and its drawable has a non-zero width, which means the
		// image has been loaded and sized.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ImageSpan[] images = ((Spanned) description.getText()).getSpans(0, description.length(), ImageSpan.class);
				return images.length == 1 && images[0].getDrawable().getBounds().width() > 0;
			}
		});
		// Detail rows 0 to 9 in order. Counts come out formatted, so 15230 shows as 15,230 with a
		// grouping separator.
		String[] details = { "1 day ago", "Dec 13, 2026", "coastwatch", "Lisbon, Portugal", "15,230", "5", "212", "31", "12", "1" };
		for (int i = 0; i < details.length; i++)
			assertEquals(details[i], detail(info, i));
		// Group 2 holds the tags, three for this item, with FLOOD as the second.
		assertEquals(3, adapter.getChildrenCount(2));
		assertEquals("FLOOD", text(adapter.getChildView(2, 1, false, null, info), R.id.info_text));
		// The pager has two pages: info at 0 and comments at 1.
		assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());

		// The viewed mark is written to the viewed table after the load, not as part of it. The
		// test therefore polls the database for the item's URL.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Common.db.rawQuery("SELECT * FROM viewed WHERE url = ?", new String[] { "http://www.liveleak.com/view?i=ll_0001" }).getCount() == 1;
			}
		});
		// The launcher list is read again: a viewed item's title is drawn in Color.GRAY.
		ExpandableListView lv = loadedList(feed, 0);
		assertEquals(Color.GRAY, ((TextView) lv.getExpandableListAdapter().getGroupView(0, false, null, lv).findViewById(R.id.video_list_title)).getCurrentTextColor());
	}

	@Test
	public void tagsLocationAndDescriptionLinks() throws Exception {
		VideoDetailActivity a = open(0, 0).get();
		ExpandableListView info = loadedList(a, 0);
		ExpandableListAdapter adapter = info.getExpandableListAdapter();
		// Tapping the first tag starts a search intent. Building a list activity from that intent
		// shows one matching item.
		adapter.getChildView(2, 0, false, null, info).findViewById(R.id.info_text).performClick();
		Intent search = shadowOf(a).getNextStartedActivity();
		VideoListActivity results = Robolectric.buildActivity(VideoListActivity.class, search).setup().get();
		ExpandableListView lv = loadedList(results, 0);
		assertEquals(1, lv.getExpandableListAdapter().getGroupCount());

		// Detail row 3 is the location, with the same geo-intent tap and clipboard long press as a
		// comment row's location.
		View location = adapter.getChildView(1, 3, false, null, info).findViewById(R.id.info_text);
		location.performClick();
		assertEquals("geo:0,0?q=Lisbon%2C%20Portugal", shadowOf(a).getNextStartedActivity().getDataString());
		location.performLongClick();
		assertEquals("Lisbon, Portugal", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		TextView description = (TextView) adapter.getChildView(0, 0, true, null, info).findViewById(R.id.info_text);
		// The description holds two ClickableSpans. The first opens a dialog titled with the
		// item's title, and the second starts a view intent for the link written in the text.
		ClickableSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class);
		links[0].onClick(description);
		assertEquals("Storm floods harbour district", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		links[1].onClick(description);
		assertEquals("http://www.example.org/floods", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void infoErrorsAndFeedDescriptionFallback() throws Exception {
		// Row 3 is an item the site reports as deleted. The info page shows that error, and its
		// retry button reads Retry.
		VideoDetailActivity deleted = open(0, 3).get();
		loadedList(deleted, 0);
		assertEquals("Error: This item has been deleted", message(page(deleted, 0)));
		assertEquals("Retry", text(page(deleted, 0), R.id.b_retry));

		// With StandInSite stopped, the item's load fails with the network message. After a
		// restart, retry loads the info, hides the empty view and fills the detail rows, with row
		// 2 as the poster.
		StandInSite.stop();
		VideoDetailActivity a = open(0, 2).get();
		loadedList(a, 0);
		assertTrue(message(page(a, 0)).startsWith("Error: Please check your network connection"));
		StandInSite.start();
		page(a, 0).findViewById(R.id.b_retry).performClick();
		ExpandableListView info = loadedList(a, 0);
		assertNotNull(info.getExpandableListAdapter());
		assertEquals(View.GONE, page(a, 0).findViewById(R.id.emptyView).getVisibility());
		assertEquals("citydesk", detail(info, 2));
		// No video: the info is maximized
		assertEquals(View.GONE, a.findViewById(R.id.video_layout).getVisibility());

		// An item that no list holds: the info says so, and the screen builds its menu and saves
		Intent unknown = new Intent(feed, VideoDetailActivity.class).putExtra("ID", "http://www.liveleak.com/view?i=ll_none");
		ActivityController<VideoDetailActivity> none = Robolectric.buildActivity(VideoDetailActivity.class, unknown).setup();
		assertEquals(0, shadowOf(none.get()).getOptionsMenu().size());
		none.pause().saveInstanceState(new Bundle()).stop();
		// The latest toast is the generic error message raised while this unknown item was
		// handled.
		assertEquals("An error occurred. Please try again.", ShadowToast.getTextOfLatestToast());

		// Feed 1 is chosen through the navigation list. For its row 1, the description shown must
		// end with the given sentence.
		VideoDetailActivity noDescription = open(1, 1).get();
		ExpandableListView lv = loadedList(noDescription, 0);
		String shown = text(lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv), R.id.info_text);
		assertTrue(shown.endsWith("The pass stays closed until the ploughs get through."));
	}

	@Test
	public void playerPlaysPausesSeeksAndCompletes() throws Exception {
		// The SD source is registered with 125000 ms, which the total label shows as 02:05, that
		// is 125 s or 2 min 5 s. The definition icon confirms that the SD source was chosen.
		media(VIDEOS + "volcano_270p.mp4?rate=1500", 125000);
		VideoDetailActivity a = open(0, 1).get();
		loadedList(a, 0);
		// The overlay Play button is visible before anything plays. Tapping it sets the source and
		// starts playback.
		assertEquals(View.VISIBLE, a.findViewById(R.id.video_Play).getVisibility());
		a.findViewById(R.id.video_Play).performClick();
		waitForVideo(a);
		VideoView video = (VideoView) a.findViewById(R.id.video_Player);
		assertEquals("02:05", text(a.getWindow().getDecorView(), R.id.player_Total));
		assertEquals(R.drawable.icon_pause, drawable(a, R.id.player_Play));
		assertEquals(R.drawable.icon_sd, drawable(a, R.id.player_Definition));

		// The player bar's own button toggles. Pausing swaps its icon to icon_play, and a second
		// tap resumes playback.
		a.findViewById(R.id.player_Play).performClick();
		assertTrue(!video.isPlaying());
		assertEquals(R.drawable.icon_play, drawable(a, R.id.player_Play));
		a.findViewById(R.id.player_Play).performClick();
		assertTrue(video.isPlaying());

		SeekBar seek = (SeekBar) a.findViewById(R.id.player_Seek);
		// Calls the seek listener directly, as a user drag with fromUser set to true, at 60000 ms.
		// The elapsed label updates at once to 01:00.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 60000, true);
		assertEquals("01:00", text(a.getWindow().getDecorView(), R.id.player_Elapsed));
		idle();
		// The video plays on: a frame of the idle may pass after the seek
		assertEquals(60000, video.getCurrentPosition(), 100);

		// Full screen hides the pager. Back then leaves full screen instead of finishing the
		// activity.
		a.findViewById(R.id.player_Fullscreen).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.pager).getVisibility());
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.pager).getVisibility());
		assertTrue(!a.isFinishing());

		// Advancing the main looper 70 s covers the remaining 65 s of the 125 s video after the
		// seek to 60 s. Playback therefore completes, and the button returns to icon_play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		assertTrue(video.isPlaybackComplete());
		assertEquals(R.drawable.icon_play, drawable(a, R.id.player_Play));
	}

	@Test
	public void hdChoiceFollowsTheSetting() throws Exception {
		// openPreferences must run before Common.myPrefs is used. With hd_options set to When
		// marked HD, this test registers only the 720p URL, so playback succeeds only if the HD
		// source is picked.
		Common.openPreferences(feed);
		Common.myPrefs.edit().putString("hd_options", "When marked HD").commit();
		media(VIDEOS + "volcano_720p.mp4?rate=1500", 30000);
		VideoDetailActivity a = open(0, 1).get();
		loadedList(a, 0);
		a.findViewById(R.id.video_Play).performClick();
		waitForVideo(a);
		assertEquals(R.drawable.icon_hd, drawable(a, R.id.player_Definition));
	}

	@Test
	public void severalVideosOfferAListAndYouTubeAsksFirst() throws Exception {
		// Item 0 has several videos, and the navigation list offers three entries. Entry 1 plays
		// the registered FLV. Entry 2 is an embedded video: Play first asks in a dialog, and its
		// positive button starts a view intent for the video's external page.
		media(VIDEOS + "harbour.flv", 30000);
		VideoDetailActivity a = open(0, 0).get();
		loadedList(a, 0);
		// idle() lets the navigation list be filled after the info loads, before its count is
		// read.
		idle();
		assertEquals(3, a.getActionBar().getNavigationItemCount());
		a.getActionBar().setSelectedNavigationItem(1);
		idle();
		a.findViewById(R.id.video_Play).performClick();
		waitForVideo(a);

		a.getActionBar().setSelectedNavigationItem(2);
		idle();
		a.findViewById(R.id.video_Play).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Embedded YouTube Video", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://www.youtube.com/watch?v=hrb01", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void playerErrorsShowTheirDialogs() throws Exception {
		// The FLV gets a player error scheduled 100 ms into playback with the given codes. The
		// 270p MP4 throws an IOException when it is set as the data source.
		ShadowMediaPlayer.MediaInfo flv = new ShadowMediaPlayer.MediaInfo(30000, 0);
		flv.scheduleErrorAtOffset(100, 226900, 226902);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEOS + "harbour.flv"), flv);
		ShadowMediaPlayer.addException(DataSource.toDataSource(VIDEOS + "harbour_270p.mp4?rate=1500"), new java.io.IOException("gone"));
		VideoDetailActivity a = open(0, 0).get();
		loadedList(a, 0);
		idle();
		a.findViewById(R.id.video_Play).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("File Or Network Issue", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals("video/*", open.getType());

		// Entry 1 plays the FLV until its scheduled error. Idling 1 s passes the 100 ms offset,
		// the error dialog names the format, and the overlay Play button shows again.
		a.getActionBar().setSelectedNavigationItem(1);
		idle();
		a.findViewById(R.id.video_Play).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String msg = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(msg, msg.contains("(FLV)"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.video_Play).getVisibility());
	}

	@Test
	public void resumeAfterStopSeeksBack() throws Exception {
		Common.openPreferences(feed);
		Common.myPrefs.edit().putString("hd_options", "When marked HD").commit();
		// Only the HD source is known, so the resumed video must be set again from it
		media(VIDEOS + "volcano_720p.mp4?rate=1500", 125000);
		ActivityController<VideoDetailActivity> controller = open(0, 1);
		VideoDetailActivity a = controller.get();
		loadedList(a, 0);
		a.findViewById(R.id.video_Play).performClick();
		waitForVideo(a);
		SeekBar seek = (SeekBar) a.findViewById(R.id.player_Seek);
		// Seeks to 40000 ms before stopping. After the restart, Play must set the HD source again
		// and seek back to 40 s, within 100 ms.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 40000, true);
		idle();
		controller.pause().stop();
		controller.restart().start().resume();
		a.findViewById(R.id.player_Play).performClick();
		waitForVideo(a);
		VideoView video = (VideoView) a.findViewById(R.id.video_Player);
		assertEquals(40000, video.getCurrentPosition(), 100);
		assertEquals(R.drawable.icon_hd, drawable(a, R.id.player_Definition));
	}

	@Test
	public void menuActions() throws Exception {
		media(VIDEOS + "volcano_270p.mp4?rate=1500", 30000);
		ActivityController<VideoDetailActivity> controller = open(0, 1);
		VideoDetailActivity a = controller.get();
		loadedList(a, 0);
		// Each menu action is checked through what it leaves behind: the next started intent, a
		// DownloadManager request, a toast, or the window state.
		shadowOf(a).clickMenuItem(R.id.videodetail_more_openurl);
		assertEquals("http://www.liveleak.com/view?i=ll_0002", shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(a).clickMenuItem(R.id.videodetail_more_openvideo);
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals("video/*", video.getType());
		// The video handed to another app differs from the streamed one only in its rate query,
		// 200 instead of 1500.
		assertEquals(VIDEOS + "volcano_270p.mp4?rate=200", video.getDataString());
		shadowOf(a).clickMenuItem(R.id.videodetail_more_sharevideo);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
		// Download enqueues one request and toasts the file name taken from the URL path without
		// its query.
		shadowOf(a).clickMenuItem(R.id.videodetail_more_downloadmedia);
		DownloadManager downloads = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals("Downloading volcano_270p.mp4", ShadowToast.getTextOfLatestToast());

		// Rotate locks the requested orientation to landscape.
		shadowOf(a).clickMenuItem(R.id.videodetail_more_rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		// The layout items each hide one half: bottom full screen hides the video, top full screen
		// hides the pager, and split screen shows both again.
		shadowOf(a).clickMenuItem(R.id.videodetail_more_fullscreenbottom);
		assertEquals(View.GONE, a.findViewById(R.id.video_layout).getVisibility());
		shadowOf(a).clickMenuItem(R.id.videodetail_more_fullscreentop);
		assertEquals(View.GONE, a.findViewById(R.id.pager).getVisibility());
		shadowOf(a).clickMenuItem(R.id.videodetail_more_splitscreen);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pager).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.video_layout).getVisibility());

		shadowOf(a).clickMenuItem(R.id.videodetail_more_fullscreen);
		// The flag is read after a pause and a resume, so full screen must still be set when the
		// activity comes back.
		controller.pause().resume();
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		shadowOf(a).clickMenuItem(R.id.videodetail_more_settings);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Row 2 has no video, so download only toasts and enqueues nothing.
		VideoDetailActivity noVideo = open(0, 2).get();
		loadedList(noVideo, 0);
		shadowOf(noVideo).clickMenuItem(R.id.videodetail_more_downloadmedia);
		assertEquals("This item has no videos.", ShadowToast.getTextOfLatestToast());
	}
}
