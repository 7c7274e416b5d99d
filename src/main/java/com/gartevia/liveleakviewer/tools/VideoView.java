/*
 * Wraps one MediaPlayer at a time on this SurfaceView and tracks its state, so callers can ask for
 * position, duration or playback without calling the player in a state where it would fail.
 * setVideoURI releases the old player and builds a new one. The new player's inner listeners
 * update the state before passing events to the outer ones, then an asynchronous prepare starts.
 * The surface callbacks attach or detach the display whenever the surface comes or goes, whether
 * that happens before or after the player exists.
 */
package com.gartevia.liveleakviewer.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays one URL at a time through a MediaPlayer drawn on this surface. The listeners it was given
 * are kept across release(), so a released video set up again reports to the same listeners.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Only PREPARED, PLAYING, PAUSED and COMPLETED count as playback states.
	 */
	private static final int STATE_ERROR = -1, STATE_IDLE = 0, STATE_PREPARING = 1, STATE_PREPARED = 2,
			STATE_PLAYING = 3, STATE_PAUSED = 4, STATE_COMPLETED = 5;

	private int state = STATE_IDLE;
	private MediaPlayer player;
	private SurfaceHolder holder;

	private OnPreparedListener onPreparedListener;
	private OnCompletionListener onCompletionListener;
	private OnErrorListener onErrorListener;
	private OnBufferingUpdateListener onBufferingUpdateListener;
	private OnInfoListener onInfoListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Releases any current video and prepares the new one; onPrepared follows when it is ready.
	 */
	public void setVideoURI(String url, Context context) {
		release();
		player = new MediaPlayer();
		player.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The state changes before the listener runs, so a listener that calls start() in
				// onPrepared finds the player ready.
				state = STATE_PREPARED;
				if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
			}
		});
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				state = STATE_COMPLETED;
				if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
			}
		});
		player.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				state = STATE_ERROR;
				// Returning true marks the error handled, which keeps MediaPlayer from also
				// calling onCompletion; with no outer listener the error is still treated as
				// handled.
				return onErrorListener == null || onErrorListener.onError(mp, what, extra);
			}
		});
		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(mp, percent);
			}
		});
		player.setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
			}
		});
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(context, Uri.parse(url));
			// The surface may not exist yet; surfaceCreated attaches it later.
			if (holder != null) player.setDisplay(holder);
			player.setScreenOnWhilePlaying(true);
			state = STATE_PREPARING;
			player.prepareAsync();
		} catch (Exception e) {
			// A failed setup keeps the player but marks an error, so isInPlaybackState stays
			// false. The listener gets MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO as the extra.
			state = STATE_ERROR;
			if (onErrorListener != null)
				onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	public void start() {
		// This also restarts a completed video, since COMPLETED counts as a playback state.
		if (isInPlaybackState()) {
			player.start();
			state = STATE_PLAYING;
		}
	}

	public void pause() {
		if (isPlaying()) {
			player.pause();
			state = STATE_PAUSED;
		}
	}

	public void seekTo(int msec) {
		if (isInPlaybackState()) player.seekTo(msec);
	}

	/**
	 * Frees the player; the listeners stay for the next setVideoURI.
	 */
	public void release() {
		if (player != null) {
			// reset stops and clears the player before release frees it.
			player.reset();
			player.release();
			player = null;
		}
		state = STATE_IDLE;
	}

	public int getDuration() {
		// Returns -1 until a duration can be read; getCurrentPosition reports 0 in the same case.
		return isInPlaybackState() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isInPlaybackState() ? player.getCurrentPosition() : 0;
	}

	public boolean isPlaying() {
		return isInPlaybackState() && player.isPlaying();
	}

	public boolean isPreparing() {
		return state == STATE_PREPARING;
	}

	public boolean isInPlaybackState() {
		return player != null && state != STATE_ERROR && state != STATE_IDLE && state != STATE_PREPARING;
	}

	public boolean isPlaybackComplete() {
		return state == STATE_COMPLETED;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		onCompletionListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		onErrorListener = l;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		onBufferingUpdateListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		onInfoListener = l;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The holder is kept so that a player created later can use it.
		holder = surfaceHolder;
		if (player != null) player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
		// The player loses its display while the surface is gone; its playback state is unchanged.
		if (player != null) player.setDisplay(null);
	}
}
