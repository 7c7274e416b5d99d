/*
 * Shows a channel's videos as a swipeable set of numbered pages, with a drop-down list of feeds in
 * the action bar and separate search (100) and favorites (101) modes. A link containing "view?i="
 * opens that video's detail view and closes this screen. The fields channelPOS, pagePOS, pages and
 * channel are shared state: setupActionBar picks the mode, a selection calls reloadFeed, and
 * reloadFeed runs setChannel before refreshPagerAdapter so that each new PagerAdapter builds its
 * fragments from the updated channel string. The page position survives recreation through saved
 * state and is reapplied once through the restoringPagePOS flag.
 */
package com.gartevia.liveleakviewer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.gartevia.liveleakviewer.content.Videos;
import com.gartevia.liveleakviewer.tools.Common;

public class VideoListActivity extends FragmentActivity implements ActionBar.OnNavigationListener {
	private final int		DEFAULT_PAGECOUNT	= 1000;
	/**
	 * Not final: onCreate replaces it with the index of the preferred feed, and
	 * findChannelPosition returns it when no feed matches.
	 */
	private int				DEFAULT_CHANNEL		= 0;
	private final int		DEFAULT_STARTPAGE	= 0;
	private String[]		feeds;
	private SpinnerAdapter	spinnerAdapter;

	private PagerAdapter	mPagerAdapter;
	private ViewPager		mViewPager;
	private ActionBar		actionBar;
	private String			channel;

	private RelativeLayout	searchLayout;
	private EditText		tbSearch;
	private ImageButton		bClear, bSearch;
	/**
	 * Initialised while DEFAULT_CHANNEL is still 0, so it starts at the first feed whatever the
	 * preference is.
	 */
	private int				channelPOS			= DEFAULT_CHANNEL;
	/**
	 * When true, the next refreshPagerAdapter jumps to pagePOS instead of resetting it to the
	 * first page.
	 */
	private boolean			restoringPagePOS;
	private int				pages				= DEFAULT_PAGECOUNT;
	private int				pagePOS				= DEFAULT_STARTPAGE;

	/**
	 * Linear scan with equals that returns the first matching index. When nothing matches it falls
	 * back to DEFAULT_CHANNEL, which is still 0 when onCreate calls this on a fresh instance.
	 */
	private int findChannelPosition(String channel) {
		for (int i = 0; i < feeds.length; i++) {
			if (feeds[i].equals(channel)) {
				return i;
			}
		}
		return DEFAULT_CHANNEL;
	}

	private boolean isSearchEnabled() {
		return searchLayout.getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Common.getOverflowMenu(this);
		Common.openDatabase(this);
		Common.openVibrator(this);
		Common.openPreferences(this);
		Common.openExecutors(this);
		Uri intentData = getIntent().getData();
		// finish() only marks the activity to close, so the rest of onCreate still runs and sets
		// up the views and action bar.
		if (intentData != null) {
			if (intentData.toString().contains("view?i=")) {
				Videos items = new Videos();
				Videos.VideoItem vid = new Videos.VideoItem();
				vid.rss_url = intentData.toString();
				items.addItem(vid);
				Common.openVideoDetail(this, vid.rss_url);
				finish();
			}
		}
		// feeds must be loaded before findChannelPosition and setupActionBar use it, and
		// setContent must run before tbSearch is touched below.
		feeds = getResources().getStringArray(R.array.rss_feeds);
		setContent();

		// Only on first creation; on recreation onRestoreInstanceState calls setupActionBar with
		// the saved values instead.
		if (savedInstanceState == null) {
			String defaultChannel = Common.myPrefs.getString("feed_default", feeds[DEFAULT_CHANNEL]);
			DEFAULT_CHANNEL = findChannelPosition(defaultChannel);
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				channelPOS = DEFAULT_CHANNEL;
			} else {
				// Bundle.getInt returns 0 for a missing key, so an extras bundle without "Channel"
				// opens the first feed.
				channelPOS = extras.getInt("Channel");
				pagePOS = extras.getInt("Page", DEFAULT_STARTPAGE);
				// A page other than the first one sets the flag, so the first adapter opens on
				// that page.
				if (pagePOS != DEFAULT_STARTPAGE) {
					restoringPagePOS = true;
				}
				switch (channelPOS) {
					// search channel
					case 100:
						// The text must be in place before setupActionBar, because the search case
						// there builds the query address from tbSearch at once.
						tbSearch.setText(extras.getString("String"));
						break;
					default:
						break;
				}
			}
			setupActionBar();
		}

		// A two-pane layout is detected by the presence of the detail frame, and the list fragment
		// is switched to activate items on click.
		if (findViewById(R.id.frame_detail) != null) {
			VideoListFragment xListFragment = (VideoListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.xlist);
			xListFragment.setActivateOnItemClick(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.videolist_more, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tells the backup service that app data may have changed, so a backup can be scheduled.
		BackupManager bm = new BackupManager(this);
		bm.dataChanged();
	}

	@Override
	public boolean onNavigationItemSelected(int pos, long itemId) {
		reloadFeed(pos);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.videolist_more_selectpage:
				selectPage().show();
				break;
			case R.id.videolist_more_favorites:
				// Favorites and search open a new instance of this activity with a "Channel" extra
				// instead of switching the current list.
				openFeed(101);
				break;
			case R.id.videolist_more_search:
				openFeed(100);
				break;
			case R.id.videolist_more_fullscreen:
				Common.toggleFullscreen(getWindow());
				break;
			case R.id.videolist_more_settings:
				Intent settingsIntent = new Intent(this, PreferencesActivity.class);
				startActivity(settingsIntent);
				break;
			case R.id.videolist_more_shareapp:
				Common.shareLink(this, "LiveLeak Viewer", "Link: ",
						"https://play.google.com/store/apps/details?id=" + getPackageName());
				break;
			case R.id.videolist_more_rateapp:
				Intent rateIntent = new Intent(Intent.ACTION_VIEW);
				rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
				Common.startActivity(this, rateIntent);
				break;
			case R.id.videolist_more_refresh:
				// Rebuilds the adapter but keeps the current page by setting the restore flag
				// first.
				restoringPagePOS = true;
				refreshPagerAdapter();
				break;
			case android.R.id.home:
				this.onBackPressed();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoringPagePOS = true;
		// Restored before setupActionBar, so a search channel rebuilds its query from the saved
		// text.
		tbSearch.setText(savedInstanceState.getString("searchText", ""));
		pages = savedInstanceState.getInt("pages", DEFAULT_PAGECOUNT);
		pagePOS = savedInstanceState.getInt("pagePOS", DEFAULT_STARTPAGE);
		channelPOS = savedInstanceState.getInt("channelPOS", DEFAULT_CHANNEL);
		setupActionBar();
		mViewPager.setCurrentItem(pagePOS);
	}

	@Override
	public void onResume() {
		super.onResume();
		Common.checkFullscreenSetting(this.getWindow());
		Common.checkVibrateSetting();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Each key is written only when its object exists, and restore falls back to the defaults
		// for any missing key.
		if (mPagerAdapter != null) savedInstanceState.putInt("pages", pages);
		if (mViewPager != null) savedInstanceState.putInt("pagePOS", pagePOS);
		if (actionBar != null) savedInstanceState.putInt("channelPOS", channelPOS);
		if (tbSearch.getText().length() > 0) {
			savedInstanceState.putString("searchText", tbSearch.getText().toString());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The image cache is cleared only when the activity is really ending, not when it stops
		// for a configuration change.
		if (isFinishing()) Common.imageLoader.clearCache();
	}

	private void openFeed(int pos) {
		Common.vibrate();
		Intent intent = new Intent(this, VideoListActivity.class);
		intent.putExtra("Channel", pos);
		Common.startActivity(this, intent);
	}

	/**
	 * A fresh adapter starts at page 0. The saved page is applied once and then the flag is
	 * cleared, so later channel switches start at the first page, and pagePOS with them.
	 */
	private void refreshPagerAdapter() {
		// The adapter's constructor writes its count back into pages, so pages and the adapter
		// stay in step.
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), pages);
		mViewPager.setAdapter(mPagerAdapter);
		if (restoringPagePOS) {
			mViewPager.setCurrentItem(pagePOS);
			restoringPagePOS = false;
		} else
			pagePOS = DEFAULT_STARTPAGE;
	}

	/**
	 * setChannel must run first, because getItem reads channel and the adapter is sized from
	 * pages.
	 */
	private void reloadFeed(int pos) {
		channelPOS = pos;
		setChannel(pos);
		refreshPagerAdapter();
	}

	private AlertDialog selectPage() {
		LayoutInflater li = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The picker shows page numbers from 1, while the pager counts from 0. For example,
		// pagePOS 4 shows as 5, and choosing 5 moves the pager to index 4.
		final View npView = li.inflate(R.layout.number_picker, null);
		NumberPicker np = npView.findViewById(R.id.page_selector);
		np.setMinValue(1);
		np.setMaxValue(DEFAULT_PAGECOUNT);
		np.setValue(pagePOS + 1);
		return new AlertDialog.Builder(this)
				.setTitle("Select page")
				.setView(npView)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						int newPOS = ((NumberPicker) npView.findViewById(R.id.page_selector)).getValue();
						// setCurrentItem fires onPageSelected, which keeps pagePOS in step with
						// the choice.
						mViewPager.setCurrentItem(newPOS - 1);

					}
				}).setNegativeButton("Cancel", null).create();
	}

	private void setChannel(int pos) {
		// Every channel change resets the page count, and favorites then narrow it to a single
		// page.
		pages = DEFAULT_PAGECOUNT;
		// 100 = search, 101 = favorites
		if (pos == 100) {
			if (!isSearchEnabled()) {
				setSearch(true);
			}
			// With empty text the channel becomes an empty string. Otherwise the text is
			// URL-encoded, for example "car crash" becomes "car+crash", and the fallback only
			// swaps spaces for '+'.
			if (tbSearch.getText().length() > 0) {
				String query;
				try {
					query = URLEncoder.encode(tbSearch.getText().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					query = tbSearch.getText().toString().replace(" ", "+");
				}
				channel = "http://www.liveleak.com/rss?q=" + query;
			} else {
				channel = "";
			}
		} else if (pos == 101) {
			pages = 1;
			channel = "favorites";
		} else {
			// Any other position is used directly as an index into Common.feeds.
			channel = Common.feeds[pos];
		}
	}

	private void setContent() {
		setContentView(R.layout.activity_videolist);
		mViewPager = findViewById(R.id.pager);
		// Keeps two pages on each side of the visible one alive while swiping.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageSelected(int pos) {
				// Tracks the visible page so it can be saved, shown in the page picker and
				// restored.
				pagePOS = pos;
			}
		});
		searchLayout = findViewById(R.id.search_Layout);
		tbSearch = findViewById(R.id.search_key_edittext);
		bClear = findViewById(R.id.search_key_button_clear);
		bSearch = findViewById(R.id.search_key_button_go);
	}

	/**
	 * Turning focus on shows the cursor and takes focus. Turning it off also hides the soft
	 * keyboard.
	 */
	private void setEditTextFocus(EditText searchEditText, boolean isFocused) {
		searchEditText.setCursorVisible(isFocused);
		searchEditText.setFocusable(isFocused);
		searchEditText.setFocusableInTouchMode(isFocused);
		if (isFocused) {
			searchEditText.requestFocus();
		} else {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Showing the bar attaches the listeners and hiding it detaches them. A search runs from the
	 * go button or on Enter key-down, and Enter also drops focus. The touch listener returns false
	 * so the field still handles the touch itself.
	 */
	private void setSearch(boolean on) {
		if (on) {
			searchLayout.setVisibility(RelativeLayout.VISIBLE);
			bSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reloadFeed(100);
				}
			});
			bClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setEditTextFocus(tbSearch, true);
					tbSearch.getText().clear();
				}
			});
			tbSearch.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						reloadFeed(100);
						setEditTextFocus(tbSearch, false);
						return true;
					}
					return false;
				}
			});
			tbSearch.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setEditTextFocus(tbSearch, true);
					return false;
				}
			});
		} else {
			searchLayout.setVisibility(RelativeLayout.GONE);
			bSearch.setOnClickListener(null);
			bClear.setOnClickListener(null);
			tbSearch.setOnKeyListener(null);
			tbSearch.setOnTouchListener(null);
		}
	}

	/**
	 * Search and favorites show a title with an up arrow and load their feed by calling
	 * onNavigationItemSelected directly. Other channels use list navigation, and their feed loads
	 * through the same callback once the list reports its selection.
	 */
	private void setupActionBar() {
		actionBar = getActionBar();
		switch (channelPOS) {
			// search channel
			case 100:
				getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setTitle("\tSearch");
				onNavigationItemSelected(100, 0);
				break;
			// favorites channel
			case 101:
				getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setTitle("\tFavorites");
				onNavigationItemSelected(101, 0);
				break;
			default:
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setTitle(null);
				spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.rss_feeds,
						android.R.layout.simple_spinner_dropdown_item);
				actionBar.setListNavigationCallbacks(spinnerAdapter, this);
				actionBar.setSelectedNavigationItem(channelPOS);
				break;
		}
	}

	/**
	 * Each page is a VideoListFragment built from the outer channel and the 1-based page number as
	 * a string. channel is read when each fragment is created, so it must be set before the
	 * adapter is installed.
	 */
	public class PagerAdapter extends FragmentStatePagerAdapter {

		private int			count;
		/**
		 * Taken from the outer activity's resources, which an inner class can reach.
		 */
		private final String	title	= getResources().getString(R.string.title_page);

		public PagerAdapter(FragmentManager fm, int count) {
			super(fm);
			setCount(count);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int pos) {
			return VideoListFragment.newInstance(channel, String.valueOf(pos + 1));
		}

		@Override
		public CharSequence getPageTitle(int pos) {
			return title + " " + (pos + 1);
		}

		/**
		 * Also copies the count into the outer pages field, so saved state records the count
		 * actually in use.
		 */
		private void setCount(int count) {
			this.count = count;
			pages = this.count;
		}
	}
}
