package com.gartevia.liveleakviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsFeedSpinnerAndPager() {
		VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		assertEquals(3, activity.getActionBar().getNavigationItemCount());
		assertNotNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());
	}
}
