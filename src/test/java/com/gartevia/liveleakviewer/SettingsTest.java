/*
 * Robolectric tests that drive the settings screen and the backup agent through real activity
 * launches. One test opens settings from the list's menu, flips the safe_mode preference, and then
 * checks what a newly built list shows on its first page. The other test marks a favorite and
 * reads the favorites table back from the file the backup agent sees.
 */
package com.gartevia.liveleakviewer;

import static com.gartevia.liveleakviewer.TestSupport.loadedList;
import static com.gartevia.liveleakviewer.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gartevia.liveleakviewer.content.Database;
import com.gartevia.liveleakviewer.tools.Common;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * This runs before each test so that the tests don't share Common's static preferences,
	 * database or image loader.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void safeModeOffOnTheSettingsScreenShowsUnsafeItems() throws Exception {
		VideoListActivity launcher = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		// The menu click only records the intent to start settings; the next line takes that
		// intent from the shadow to build PreferencesActivity.
		shadowOf(launcher).clickMenuItem(R.id.videolist_more_settings);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		ListView prefs = settings.getListView();
		ListAdapter adapter = prefs.getAdapter();
		// The safe_mode row is found by its key rather than its position, then clicked as a user
		// would click it, which toggles the CheckBoxPreference; the assertion below expects it
		// unchecked after that one click.
		for (int i = 0; i < adapter.getCount(); i++) {
			if ("safe_mode".equals(((Preference) adapter.getItem(i)).getKey()))
				prefs.performItemClick(adapter.getView(i, null, prefs), i, adapter.getItemId(i));
		}
		assertFalse(((CheckBoxPreference) settings.findPreference("safe_mode")).isChecked());

		// A list activity built after the change has to pick up the preference. Index 4 is the
		// fifth row of the first page, which is expected to carry this title once the preference
		// is off.
		VideoListActivity feed = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ExpandableListView lv = loadedList(feed, 0);
		assertEquals("Graphic aftermath of highway crash", text(lv.getExpandableListAdapter().getGroupView(4, false, null, lv), R.id.video_list_title));
	}

	@Test
	public void backupFindsTheFavoritesDatabase() throws Exception {
		VideoListActivity feed = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ExpandableListView lv = loadedList(feed, 0);
		// This taps the favorite icon of the first row. The test then runs the main looper until
		// the favorites table holds exactly one row, before any backup is taken.
		lv.getExpandableListAdapter().getGroupView(0, false, null, lv).findViewById(R.id.video_list_favorite).performClick();
		TestSupport.waitFor(() -> Common.db.rawQuery("SELECT * FROM favorites", null).getCount() == 1);

		// FileBackupHelper reads "favorites.db" from the agent's files directory
		BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
		// The one row read from the file in the agent's files directory shows that the favorite
		// just added is in the file the backup helper would copy.
		File backedUp = new File(agent.getFilesDir(), Database.DB_NAME);
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(backedUp.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, copy.rawQuery("SELECT * FROM favorites", null).getCount());
		copy.close();
	}
}
