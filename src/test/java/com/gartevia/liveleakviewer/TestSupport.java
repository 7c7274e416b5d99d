package com.gartevia.liveleakviewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gartevia.liveleakviewer.tools.Common;

import java.security.Security;
import java.util.concurrent.Callable;

import site.StandInSite;

/**
 * Test helpers: the stand-in site, a fresh start of Common's shared state for each test's
 * application, and waiting for background loads.
 */
final class TestSupport {

	static void freshApp() throws Exception {
		// A load cancelled in the middle of a look-up reads the hosts file as empty (the JVM's
		// reader of it stops at the interrupt); that miss is not to be cached for the loads after it
		Security.setProperty("networkaddress.cache.negative.ttl", "0");
		StandInSite.start();
		Common.myPrefs = null;
		Common.db = null;
		Common.imageLoader = null;
	}

	/**
	 * Runs the main looper until the condition holds, as background loads finish.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The view of the pager's page at pos.
	 */
	static View page(FragmentActivity activity, int pos) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pos)).getView();
	}

	static ExpandableListView list(FragmentActivity activity, int pos) {
		return (ExpandableListView) page(activity, pos).findViewById(R.id.xlist);
	}

	static ExpandableListView loadedList(final FragmentActivity activity, final int pos) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = page(activity, pos);
				return v != null && (list(activity, pos).getExpandableListAdapter() != null
						|| v.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
			}
		});
		return list(activity, pos);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String message(View page) {
		return page.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE ? text(page, R.id.tv_message) : "";
	}
}
