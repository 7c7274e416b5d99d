/*
 * Holds app-wide state in static fields, plus the helpers the screens share. Each open* method
 * fills its field once from the application context and then leaves it alone, so screens may call
 * them freely. The preference readers need openPreferences to have run first, and the favorite and
 * viewed writers need openDatabase. There are two network paths: parseComments reads a comments
 * page into Comments items, and getBitmap fetches an image into a FileCache and decodes a scaled
 * copy for ImageLoader's threads. Failures come back as error text or null rather than as
 * exceptions.
 */
package com.gartevia.liveleakviewer.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.gartevia.liveleakviewer.R;
import com.gartevia.liveleakviewer.VideoDetailActivity;
import com.gartevia.liveleakviewer.content.Comments;
import com.gartevia.liveleakviewer.content.Database;
import com.gartevia.liveleakviewer.content.Videos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * State and helpers shared by every screen: preferences, the favorites database, the executors,
 * the image loader, and the small actions (links, sharing, clipboard) the screens offer.
 */
public class Common {

	/**
	 * Every write to favorites.db holds this lock, so a backup never copies a half-written file.
	 */
	public static final Object sDataLock = new Object();

	/**
	 * The feeds' base URLs, in the order of R.array.rss_feeds. Each already carries a query
	 * string, since callers append "&page=N".
	 */
	public static final String[] feeds = {
			"http://www.liveleak.com/rss?featured=1",
			"http://www.liveleak.com/rss?selection=recent",
			"http://www.liveleak.com/rss?selection=popular" };

	/**
	 * Packed as ARGB with alpha 0xff, so the colour is fully opaque.
	 */
	public static final int COLOR_BLUE = 0xff18d7e5;

	/**
	 * Each of these stays null until its open* method runs; the readers below use myPrefs and the
	 * writers use db without checking.
	 */
	public static SharedPreferences myPrefs;
	public static SQLiteDatabase db;
	public static ExecutorService internalExecutor, networkExecutor;
	public static ImageLoader imageLoader;

	/**
	 * vibrateOn stays false until checkVibrateSetting reads the "vibrate" setting, so vibrate()
	 * does nothing before that.
	 */
	private static Vibrator vibrator;
	private static boolean vibrateOn;

	/**
	 * parseComments returns this for any IOException, which includes the connection and read
	 * timeouts set by getHttpParams.
	 */
	private static final String NETWORK_ERROR = "Please check your network connection and try again. You may receive this message if the connection timed "
			+ "out due to a poor signal. If your connection is good, try accessing the site via the web browser to ensure it is not offline.";

	/**
	 * The application context is kept, not the caller, so this static reference does not hold on
	 * to a finished screen. The first call wins; later calls change nothing.
	 */
	public static void openPreferences(Context context) {
		if (myPrefs == null)
			myPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static void openDatabase(Context context) {
		// A closed handle is replaced by a fresh writable one; an open one is reused.
		if (db == null || !db.isOpen())
			db = new Database(context.getApplicationContext()).getWritableDatabase();
	}

	/**
	 * Internal tasks (database work, the player's progress polling, which lasts while a video
	 * plays) and network loads each run side by side; database writes hold sDataLock.
	 */
	public static void openExecutors(Context context) {
		// The cached pool adds a thread when none is idle and reuses idle ones, so long-running
		// work such as progress polling does not hold up other internal tasks.
		if (internalExecutor == null)
			internalExecutor = Executors.newCachedThreadPool();
		// At most four network loads run at once; further ones wait in the pool's queue.
		if (networkExecutor == null)
			networkExecutor = Executors.newFixedThreadPool(4);
	}

	public static void openVibrator(Context context) {
		if (vibrator == null)
			vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static void openImageLoader(Context context) {
		if (imageLoader == null)
			imageLoader = new ImageLoader(context.getApplicationContext());
	}

	/**
	 * Shows the overflow menu in the action bar even on devices with a menu key.
	 */
	public static void getOverflowMenu(Activity activity) {
		try {
			ViewConfiguration config = ViewConfiguration.get(activity);
			// Reflection clears the framework's private menu-key flag, so the action bar acts as
			// if no hardware menu key exists and shows its overflow button.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			// Devices without the field already show the overflow menu
		}
	}

	public static void checkFullscreenSetting(Window window) {
		// The flag is added or cleared on every call, so a resumed screen follows the stored value
		// even if another screen changed it; the default is windowed.
		if (myPrefs.getBoolean("fullscreen", false))
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * The choice is stored, so checkFullscreenSetting keeps it on every screen's onResume.
	 */
	public static void toggleFullscreen(Window window) {
		// commit writes synchronously, so the stored value is already flipped when
		// checkFullscreenSetting reads it back.
		myPrefs.edit().putBoolean("fullscreen", !myPrefs.getBoolean("fullscreen", false)).commit();
		checkFullscreenSetting(window);
	}

	public static void checkVibrateSetting() {
		vibrateOn = myPrefs.getBoolean("vibrate", true);
	}

	public static void vibrate() {
		// A 30 ms pulse, skipped when the setting is off or openVibrator has not run.
		if (vibrateOn && vibrator != null)
			vibrator.vibrate(30);
	}

	public static boolean isAnimationEnabled() {
		return myPrefs.getBoolean("animation", true);
	}

	public static boolean isSafeModeOn(Context context) {
		// An unset value counts as on. The context argument is not read.
		return myPrefs.getBoolean("safe_mode", true);
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A null active network, meaning no connection at all, counts as not WiFi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * WiFi or 4G (LTE).
	 */
	public static boolean isConnectionFast(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// isWifi looks up the active network on its own; info here serves only the mobile case,
		// where only the LTE subtype counts as fast.
		return isWifi(context) || (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE);
	}

	/**
	 * Connection and read timeouts from the "timeout" setting, in seconds.
	 */
	public static HttpParams getHttpParams() {
		HttpParams params = new BasicHttpParams();
		// The setting is stored as a string of seconds: the default "30" gives 30 × 1000 = 30000
		// ms for both connecting and each read. A value that is not a whole number makes parseInt
		// throw.
		int timeout = Integer.parseInt(myPrefs.getString("timeout", "30")) * 1000;
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		return params;
	}

	/**
	 * A feed line or HTML fragment to its plain text: CDATA markers and tags are removed, then
	 * entities decoded, so an escaped tag such as a search highlight survives as a tag.
	 */
	public static String cleanString(String line) {
		if (line == null)
			return "";
		// Example: "<![CDATA[<b>Crash</b> &lt;em&gt;now&lt;/em&gt;]]>" loses the markers and the
		// real <b> tags, giving "Crash &lt;em&gt;now&lt;/em&gt;"; the decoding then yields "Crash
		// <em>now</em>".
		String text = line.replace("<![CDATA[", "").replace("]]>", "").replaceAll("<[^>]*>", "");
		// &amp; is decoded last, so "&amp;lt;" ends as the literal text "&lt;" instead of being
		// decoded twice into "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&nbsp;", " ").replace("&amp;", "&").trim();
	}

	public static boolean isStringValid(String s) {
		// Null, empty and whitespace-only strings are all invalid.
		return s != null && s.trim().length() > 0;
	}

	/**
	 * Expanding one group collapses the others.
	 */
	public static ExpandableListView.OnGroupExpandListener listExpandListener(final ExpandableListView lv, final int count) {
		return new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Only positions below count, which is fixed when the listener is made, are
				// checked; a group added later at a higher position is not collapsed.
				for (int i = 0; i < count; i++) {
					if (i != groupPosition && lv.isGroupExpanded(i))
						lv.collapseGroup(i);
				}
			}
		};
	}

	public static void openVideoDetail(Context context, String url) {
		Intent intent = new Intent(context, VideoDetailActivity.class);
		// The URL is the key into Videos.ITEM_MAP, so the item must have gone through
		// Videos.addItem before the detail screen opens.
		intent.putExtra("ID", url);
		startActivity(context, intent);
	}

	/**
	 * An intent that nothing handles tells the user instead of crashing.
	 */
	public static void startActivity(Context context, Intent intent) {
		try {
			// Only ActivityNotFoundException becomes a toast; any other failure from startActivity
			// still propagates.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "No application can handle this request", Toast.LENGTH_SHORT).show();
		}
	}

	public static void openLink(Context context, String url, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// setDataAndType sets both at once, since setData and setType each clear the other.
		if (type != null)
			intent.setDataAndType(Uri.parse(url), type);
		else
			intent.setData(Uri.parse(url));
		startActivity(context, intent);
	}

	public static void shareLink(Context context, String subject, String text, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// text must not be null. It is trimmed and joined to the link by one space, so " Watch
		// this \n" becomes "Watch this " followed by the link.
		intent.putExtra(Intent.EXTRA_TEXT, text.trim() + " " + link);
		startActivity(context, Intent.createChooser(intent, "Share via"));
	}

	public static void openLocation(Context context, String location) {
		// The 0,0 coordinates leave the position to the query. Uri.encode escapes the free text,
		// so "Port Town, Coast" becomes "Port%20Town%2C%20Coast".
		openLink(context, "geo:0,0?q=" + Uri.encode(location), null);
	}

	public static void copyToClipboard(ClipboardManager clipboard, Context context, String text) {
		// The copied text also serves as the clip's label.
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
		Toast.makeText(context, "Copied to clipboard: " + text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the image in a dialog titled with the plain text of the title.
	 */
	public static void openImage(Activity activity, String url, String title) {
		View view = activity.getLayoutInflater().inflate(R.layout.popup_image, null);
		// The loader is created here if no screen has made it yet, since this may be the first
		// image shown.
		openImageLoader(activity);
		imageLoader.DisplayLargeImage(url, view.findViewById(R.id.popup_image));
		new AlertDialog.Builder(activity).setTitle(cleanString(title)).setView(view)
				.setPositiveButton(R.string.button_ok, null).show();
	}

	public static void downloadFile(Context context, String title, String url) {
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(cleanString(title));
		request.setDescription(url);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The file is named after the URL's last path segment, so a URL ending in
		// "/media/clip.mp4" is saved as clip.mp4 in the public Downloads folder.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		Toast.makeText(context, "Downloading " + uri.getLastPathSegment(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * @return null on success, else the error text. A duplicate carries SQLite's code 19
	 *         (SQLITE_CONSTRAINT), which the callers look for.
	 */
	public static String addFavorite(Videos.VideoItem item) {
		// Only the feed (rss_*) fields are stored; the page (url_*) fields and the boolean flags
		// are not.
		ContentValues values = new ContentValues();
		values.put(Database.C_TITLE, item.rss_title);
		values.put(Database.C_URL, item.rss_url);
		values.put(Database.C_THUMBNAIL, item.rss_thumbnail);
		values.put(Database.C_DATE, item.rss_date);
		values.put(Database.C_UPLOADER, item.rss_uploader);
		values.put(Database.C_DESCRIPTION, item.rss_description);
		values.put(Database.C_TAGS, item.rss_tags);
		return insert(Database.TABLE_FAVORITES, values);
	}

	public static String removeFavorite(Videos.VideoItem item) {
		try {
			synchronized (sDataLock) {
				// Rows are matched by URL. A URL with no row deletes nothing and still returns
				// null.
				db.delete(Database.TABLE_FAVORITES, Database.C_URL + " = ?", new String[] { item.rss_url });
			}
			return null;
		} catch (Exception e) {
			return e.toString();
		}
	}

	public static String addViewed(Videos.VideoItem item) {
		ContentValues values = new ContentValues();
		// Only the URL is recorded for a viewed item.
		values.put(Database.C_URL, item.rss_url);
		return insert(Database.TABLE_VIEWED, values);
	}

	private static String insert(String table, ContentValues values) {
		try {
			synchronized (sDataLock) {
				// insertOrThrow is used because plain insert reports a failed row as -1 instead of
				// throwing, which would hide a duplicate from the constraint branch below.
				db.insertOrThrow(table, null, values);
			}
			return null;
		} catch (SQLiteConstraintException e) {
			return "error code 19 (SQLITE_CONSTRAINT): " + e.getMessage();
		} catch (Exception e) {
			return e.toString();
		}
	}

	/**
	 * Fetches a comments page. Top-level comments go into comments.ITEMS with their replies; with
	 * isReply, the page's comments replace the parent's REPLIES.
	 *
	 * @return null on success, else the error text
	 */
	public static String parseComments(HttpGet httpGet, Comments comments, boolean isReply, Comments.CommentItem parent) {
		try {
			// The entity is read as UTF-8, and getHttpParams applies the timeout setting to this
			// request.
			String html = EntityUtils.toString(new DefaultHttpClient(getHttpParams()).execute(httpGet, new BasicHttpContext()).getEntity(), "UTF-8");
			org.jsoup.nodes.Document doc = Jsoup.parse(html);
			if (isReply) {
				// Clearing first makes a reload of one comment's replies replace what was shown
				// instead of repeating it; loadMore is then cleared so the parent stops offering
				// its link.
				parent.REPLIES.clear();
				for (Element c : doc.select("div.comment"))
					parent.REPLIES.add(readComment(c, true));
				parent.loadMore = false;
			} else {
				// The :not(.reply) filter keeps nested replies from also being read as top-level
				// comments; each reply is read only through its parent's div.replies.
				for (Element c : doc.select("div.comment:not(.reply)")) {
					Comments.CommentItem item = readComment(c, false);
					for (Element r : c.select("div.replies > div.comment"))
						item.REPLIES.add(readComment(r, true));
					// comments is not cleared here, so a later page's comments follow the ones
					// already held.
					comments.addItem(item);
				}
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return NETWORK_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
	}

	private static Comments.CommentItem readComment(Element c, boolean reply) {
		// Removing div.replies from a copy makes every select below match only this comment's own
		// elements. For example, a parent without a load_more link is not flagged because one of
		// its replies has one. c itself stays intact for the replies loop in parseComments.
		Element own = c.clone();
		own.select("div.replies").remove();
		Comments.CommentItem item = new Comments.CommentItem();
		// data-id is read from c directly; the removal does not affect it.
		item.id = c.attr("data-id");
		// user and text keep their inner HTML; location, date and votes are plain text.
		item.user = own.select("span.user").html();
		item.avatar = own.select("img.avatar").attr("src");
		item.flag = own.select("img.flag").attr("src");
		item.location = own.select("span.location").text();
		item.date = own.select("span.date").text();
		item.votes = own.select("span.votes").text();
		item.text = own.select("div.text").html();
		// Each flag is set by the mere presence of its marker element.
		item.newUser = !own.select("img.new_user").isEmpty();
		item.premium = !own.select("img.premium").isEmpty();
		item.troll = !own.select("img.troll").isEmpty();
		item.loadMore = !own.select("a.load_more").isEmpty();
		item.reply = reply;
		return item;
	}

	/**
	 * Downloads the image through the file cache and decodes it scaled down near size pixels.
	 *
	 * @return the bitmap, or null on failure
	 */
	public static Bitmap getBitmap(String url, int size, FileCache fileCache) {
		// A null or blank URL returns null without touching the cache.
		if (!isStringValid(url))
			return null;
		File file = fileCache.getFile(url);
		try {
			// A missing or zero-length file counts as not cached, so an empty file left by a
			// failed download is fetched again.
			if (!file.exists() || file.length() == 0) {
				// This request uses default HTTP params, not the timeout setting.
				InputStream in = new DefaultHttpClient(new BasicHttpParams()).execute(new HttpGet(url)).getEntity().getContent();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				out.close();
				in.close();
			}
			// The first decode reads only the dimensions and allocates no pixels.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// The sample size doubles while one more halving would keep both sides at least size.
			// Example: a 1000×800 image with size 100 goes 1→2 (500×400), 2→4 (250×200), 4→8
			// (125×100), then stops because 1000/8/2 = 62 < 100, so it decodes at 125×100.
			while (bounds.outWidth / options.inSampleSize / 2 >= size && bounds.outHeight / options.inSampleSize / 2 >= size)
				options.inSampleSize *= 2;
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			// A file that does not decode is deleted, so the next call downloads it again instead
			// of failing on it each time.
			if (bitmap == null)
				file.delete();
			return bitmap;
		} catch (Exception e) {
			// Any failure, including a broken download, removes the partial file for the same
			// reason.
			file.delete();
			return null;
		}
	}
}
