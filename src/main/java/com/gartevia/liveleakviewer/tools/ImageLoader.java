/*
 * Shows remote images in ImageViews and in Html text without blocking the main thread. display
 * records which URL a view last asked for and serves a memory-cache hit at once. Otherwise it
 * shows a placeholder while one of three pool threads runs Common.getBitmap through the FileCache.
 * The result is cached and posted to the main looper, where it is set only if the view still wants
 * that URL. URLImageParser shares the large cache and the same pool.
 */
package com.gartevia.liveleakviewer.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartevia.liveleakviewer.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images in the background through the file cache. Small images (thumbnails, avatars) and
 * large ones (description images, the image viewer) are kept in separate memory caches.
 */
public class ImageLoader {

	/**
	 * These are the decode targets passed to Common.getBitmap, which halves the image only while
	 * both sides stay at or above them.
	 */
	private final int SMALL_SIZE = 100, LARGE_SIZE = 600;
	/**
	 * Neither map evicts: clearCache empties the small cache and the files, and clearLargeCache
	 * empties the large cache.
	 */
	private final Map<String, Bitmap> smallCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Map<String, Bitmap> largeCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * The URL each view should show last, so a recycled row gets its own image only.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final FileCache fileCache;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplaySmallImage(String url, ImageView imageView) {
		display(url, imageView, smallCache, SMALL_SIZE);
	}

	void DisplayLargeImage(String url, ImageView imageView) {
		display(url, imageView, largeCache, LARGE_SIZE);
	}

	public void clearCache() {
		smallCache.clear();
		fileCache.clear();
	}

	public void clearLargeCache() {
		largeCache.clear();
	}

	private void display(final String url, final ImageView imageView, final Map<String, Bitmap> cache, final int size) {
		// The URL is recorded before the cache check, so any load still pending for an earlier URL
		// of this view finds itself superseded.
		imageViews.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.icon_loading);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = Common.getBitmap(url, size, fileCache);
				// On failure the loading placeholder stays.
				if (loaded == null)
					return;
				cache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// This runs on the main thread; a recycled view that now wants another URL
						// is left alone.
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	/**
	 * An image getter for Html.fromHtml: each image starts empty and appears in the text once
	 * loaded.
	 */
	public class URLImageParser implements Html.ImageGetter {
		private final TextView container;

		public URLImageParser(TextView container) {
			this.container = container;
		}

		@Override
		public Drawable getDrawable(final String source) {
			final URLDrawable urlDrawable = new URLDrawable();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// The large cache is checked on the worker thread, so even a cache hit appears
					// only after the posted update.
					Bitmap cached = largeCache.get(source);
					final Bitmap loaded = cached != null ? cached : Common.getBitmap(source, LARGE_SIZE, fileCache);
					if (loaded == null)
						return;
					largeCache.put(source, loaded);
					handler.post(new Runnable() {
						@Override
						public void run() {
							urlDrawable.drawable = new BitmapDrawable(container.getResources(), loaded);
							urlDrawable.drawable.setBounds(0, 0, loaded.getWidth(), loaded.getHeight());
							// The wrapper and the inner drawable both get the bitmap's size; the
							// returned wrapper's bounds decide how much room the text gives the
							// image.
							urlDrawable.setBounds(0, 0, loaded.getWidth(), loaded.getHeight());
							// Setting the same text again lays it out with the image's size
							container.setText(container.getText());
						}
					});
				}
			});
			return urlDrawable;
		}
	}

	static class URLDrawable extends BitmapDrawable {
		Drawable drawable;

		@Override
		public void draw(Canvas canvas) {
			// Nothing is drawn until the bitmap arrives, and the wrapper's bounds start empty.
			if (drawable != null)
				drawable.draw(canvas);
		}
	}
}
