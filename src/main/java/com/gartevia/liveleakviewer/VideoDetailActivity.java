/*
 * Shows one video item in a screen split between a video player with overlay controls on top and a
 * pager below it, with an info page and a comments page. onCreate looks the item up by the
 * intent's "ID" extra. The info page's task then fetches the item's page and parses media links
 * into mVideos and details into mItem. Only after that does the pager grow to two pages, and one
 * of three things happens: the action bar lists the videos, the auto-play rule runs, or the bottom
 * pane fills the screen. Playback starts in setDataSource and continues in onPrepared. The nested
 * static fragments and tasks reach this screen through the static instance field.
 */
package com.gartevia.liveleakviewer;

import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevia.liveleakviewer.content.Comments;
import com.gartevia.liveleakviewer.content.CommentsAdapterX;
import com.gartevia.liveleakviewer.content.InfoAdapterX;
import com.gartevia.liveleakviewer.content.Videos;
import com.gartevia.liveleakviewer.tools.Common;
import com.gartevia.liveleakviewer.tools.VideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

/**
 * setVideoListeners registers the activity as every player callback, so the MediaPlayer listener
 * methods below act on whichever player mVideo holds at the time.
 */
public class VideoDetailActivity extends FragmentActivity implements OnErrorListener, OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener, OnNavigationListener, OnInfoListener {

    /**
     * isBuffering is set and cleared by onInfo, and while it is set, playback checks and the
     * controls are blocked. isVisible follows onResume and onPause and gates play().
     * releaseVideo(true) sets resumeVideo, and it makes the next play() reload the last source
     * instead of starting the old player.
     */
    private boolean isBuffering, isInLandscape, isVisible, resumeVideo;
    /**
     * An appWidgetId of 0 means the screen was not opened from a widget. When it is non-zero,
     * refreshWidget sends both values in its broadcast.
     */
    private int appWidgetId, appWidgetPage;
    private ActionBar actionBar;
    /**
     * Holds the running info task so onStop can cancel it when the screen finishes. The task
     * clears this field itself when it ends or is cancelled.
     */
    private InfoFragment.LoadInfo loadInfo;
    /**
     * CommentsFragment.onCreate stores an unstarted task here, and the pager listener runs it the
     * first time the comments page is shown. The task clears the field when it ends or is
     * cancelled.
     */
    private CommentsFragment.LoadComments loadComments;
    /**
     * Media links found on the item page, in the order first seen and without duplicates. mediaPOS
     * indexes this list, and the "Video #n" labels in the action bar follow the same order.
     */
    private final ArrayList<String> mVideos = new ArrayList<String>();
    private Comments comments;
    private ImageButton mFullScreen, mPlay;
    private ImageView mDefinition, mInitialPlay;
    private LinearLayout detailLayout;
    /**
     * These are the live layout parameter objects read once in setContent. The layout methods
     * change their margins in place and then apply them again to the views.
     */
    private LinearLayout.LayoutParams bottomParams, topParams;
    private Menu mMenu;
    private PagerAdapterBottom mPagerAdapterBottom;
    /**
     * The running progress poller. play() starts a new one only when this is null or the old one
     * has stopped.
     */
    private ProgressUpdater mUpdater;
    /**
     * The source last handed to the player, with any HD and rate change, so a resume reloads it.
     */
    private String mVideoURL;
    private RelativeLayout mControls, mLayout;
    /**
     * The pending auto-hide for the media controls. showMediaControls cancels and replaces it on
     * every call.
     */
    private Timer mcTimer;
    private TextView mElapsed, mProgressDetail, mTotal;
    private Videos.VideoItem mItem;
    private VideoView mVideo;
    private ProgressBar mProgress;
    private SeekBar mSeek;
    private ViewPager mViewPagerBottom;
    /**
     * Set in onCreate and again in onResume. The static fragments and tasks reach the activity
     * through this field, so they act on the screen in front.
     */
    static VideoDetailActivity instance;
    /**
     * resumePOS is the last known position in milliseconds; setElapsed updates it on each progress
     * tick, and releaseVideo sets it before a release that keeps state. mediaPOS is the index of
     * the selected video in mVideos.
     */
    private int resumePOS = 0, mediaPOS = 0;
    /**
     * Written in place of the "rate=200" query value in MP4 links. For example, "...&rate=200"
     * becomes "...&rate=1500".
     */
    private final int DOWNLOAD_RATE = 1500;

    /**
     * Runs after playback completes. It moves the screen to the info pane only when the
     * "info_maximize" preference is on; the default is off.
     */
    private void checkAutoMaximizeInfo() {
        if (Common.myPrefs.getBoolean("info_maximize", false)) maximizeBottom();
    }

    private void checkAutoMaximizeLandscape() {
        if (shouldLandscapeMaximize()) maximizeTop();
    }

    /**
     * Reads the "auto_play" preference, which defaults to "Never". "Always" plays at once, "WiFi
     * Only" plays only when Common.isWifi reports true, and "WiFi or 4G" plays only when
     * Common.isConnectionFast reports true. Any other value, like a failed network check, only
     * shows the play overlay. For example, "WiFi Only" on mobile data leaves the overlay waiting
     * for a tap.
     */
    private void checkAutoPlay() {
        if (shouldAutoPlayNever()) setInitialVideo(true);
        else if (shouldAutoPlayAlways()) playVideo();
        else if (shouldAutoPlayOnWifi()) {
            if (Common.isWifi(VideoDetailActivity.this)) playVideo();
            else setInitialVideo(true);
        } else if (shouldAutoPlayOnWifi4G()) {
            if (Common.isConnectionFast(VideoDetailActivity.this)) playVideo();
            else setInitialVideo(true);
        } else setInitialVideo(true);
    }

    /**
     * Returns true when at least one media link was found. With toast set, an empty list also
     * shows the "no videos" message, which the menu actions use to explain why nothing happened.
     */
    private boolean containsVideo(boolean toast) {
        if (mVideos.size() > 0) return true;
        else {
            if (toast)
                Toast.makeText(instance, getString(R.string.no_videos_msg), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * The adapter starts with a count of one, so only the info page exists until LoadInfo
     * succeeds. An offscreen limit of 2 keeps both pages alive once the comments page is added.
     */
    private void createBottomAdapter() {
        mPagerAdapterBottom = new PagerAdapterBottom(getSupportFragmentManager());
        mViewPagerBottom.setAdapter(mPagerAdapterBottom);
        mViewPagerBottom.setOffscreenPageLimit(2);
    }

    /**
     * Every "270p" in the link becomes "720p", and the HD icon is shown. For example,
     * "clip_270p.mp4" turns into "clip_720p.mp4". A link without "270p" is returned unchanged, and
     * the SD icon is shown.
     */
    private String enableHD(String url) {
        if (url.contains("270p")) {
            setDefinitionIcon(true);
            return url.replace("270p", "720p");
        } else setDefinitionIcon(false);
        return url;
    }

    /**
     * Returns the top margin, in pixels, for the pane that sits under the overlaid action bar: 60
     * in landscape and 72 in portrait. splitScreen and maximizeBottom read it again after each
     * orientation change.
     */
    private int getActionBarHeight() {
        return isInLandscape ? 60 : 72;
    }

    /**
     * Returns 0 when there is no player or it is not ready, so setTotal would then show "00:00"
     * with a seek range of zero.
     */
    private int getDuration() {
        return mVideo != null && mVideo.isInPlaybackState() ? mVideo.getDuration() : 0;
    }

    private void hideActionBar() {
        if (actionBar != null && actionBar.isShowing())
            actionBar.hide();
    }

    /**
     * The action bar is hidden together with the controls only when the video fills the screen, so
     * the bar stays visible in split view.
     */
    private void hideMediaControls() {
        hideView(mControls);
        if (isVideoFullScreened()) hideActionBar();
    }

    /**
     * Package-level and final so that the static fragments can call it through instance.
     */
    final void hideView(View v) {
            v.setVisibility(View.GONE);
    }

    /**
     * Tapping the idle video area either hands the link to another app, when the "video_external"
     * preference is on, or plays it here.
     */
    private OnClickListener initialPlayListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExternalPlayerEnabled()) openVideoWith();
                else playVideo();
            }
        };
    }

    private boolean isActivityVisible() {
        return isVisible;
    }

    /**
     * The layout has three states, told apart only by view visibility. The bottom pane is
     * maximized when the video area is hidden, the video is maximized when the pager is hidden,
     * and the screen is split when both are shown.
     */
    private boolean isBottomFullScreened() {
        return mLayout.getVisibility() != View.VISIBLE;
    }

    private boolean isExternalPlayerEnabled() {
        return Common.myPrefs.getBoolean("video_external", false);
    }

    /**
     * Excludes buffering, so seeking and pausing are ignored while the player refills its buffer.
     */
    private boolean isInPlaybackState() {
        return mVideo != null && mVideo.isInPlaybackState() && !isBuffering;
    }

    /**
     * A null configuration counts as portrait.
     */
    private boolean isLandscape(Configuration config) {
        return config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isMCVisible() {
        return mControls.getVisibility() == View.VISIBLE;
    }

    private boolean isPlaying() {
        return mVideo != null && mVideo.isPlaying();
    }

    private boolean isProgressBarShowing() {
        return mProgress.getVisibility() == View.VISIBLE;
    }

    private boolean isProgressDetailShowing() {
        return mProgressDetail.getVisibility() == View.VISIBLE;
    }

    private boolean isSplitScreened() {
        return !isVideoFullScreened() && !isBottomFullScreened();
    }

    /**
     * Each format check guards the index first, so an index past the list returns false instead of
     * throwing. Each then tests the link for a substring.
     */
    private boolean isVideoFLV(int pos) {
        return mVideos.size() > pos && mVideos.get(pos).contains(".flv");
    }

    private boolean isVideoFullScreened() {
        return mViewPagerBottom.getVisibility() != View.VISIBLE;
    }

    private boolean isVideoMP4(int pos) {
        return mVideos.size() > pos && mVideos.get(pos).contains(".mp4");
    }

    private boolean isVideoYouTube(int pos) {
        return mVideos.size() > pos && mVideos.get(pos).contains("youtube.com");
    }

    /**
     * Hides the video area and pushes the pager down by the action bar height. The bar is shown
     * first because this pane always sits under it.
     */
    private void maximizeBottom() {
        showActionBar();
        hideView(mLayout);
        mViewPagerBottom.setVisibility(View.VISIBLE);
        bottomParams.setMargins(0, getActionBarHeight(), 0, 0);
        mViewPagerBottom.setLayoutParams(bottomParams);
    }

    /**
     * Hides the pager and sets the video's top margin to zero, so the video reaches under the
     * overlaid action bar. The fullscreen button then shows the split icon for the way back.
     */
    private void maximizeTop() {
        hideView(mViewPagerBottom);
        mLayout.setVisibility(View.VISIBLE);
        mFullScreen.setImageResource(R.drawable.icon_splitscreen);
        topParams.setMargins(0, 0, 0, 0);
        mLayout.setLayoutParams(topParams);
    }

    /**
     * Taps on the player or its area toggle the controls. Showing them also restarts the
     * three-second hide timer.
     */
    private OnClickListener MCClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMCVisible()) showMediaControls();
                else hideMediaControls();
            }
        };
    }

    /**
     * When videos exist, the layout is maximized either way, and "back_splitscreen" is on (the
     * default), Back first returns to the split view. A second Back then leaves the screen. With
     * no videos, Back always leaves.
     */
    @Override
    public void onBackPressed() {
        if (containsVideo(false) && !isSplitScreened() && Common.myPrefs.getBoolean("back_splitscreen", true))
            splitScreen();
        else
            super.onBackPressed();
    }

    /**
     * pos is the buffered share in percent, and the secondary progress is scaled to the seek range
     * in milliseconds. For example, a max of 120000 with pos 25 gives 30000. The percent label is
     * shown only while the loading spinner is visible.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int pos) {
        mSeek.setSecondaryProgress((int) (mSeek.getMax() * (pos * 0.01)));
        if (isProgressBarShowing()) {
            if (!isProgressDetailShowing()) {
                mProgressDetail.setText(pos + "%");
                mProgressDetail.setVisibility(View.VISIBLE);
                mProgressDetail.bringToFront();
            } else mProgressDetail.setText(pos + "%");
        }
    }

    /**
     * Shows the pause or play icon to match the stopped player, brings the bar back, and may
     * switch to the info pane.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        updatePlayIcon();
        showActionBar();
        checkAutoMaximizeInfo();
    }

    /**
     * The margins depend on orientation, so the current state is laid out again. In split view, a
     * turn to landscape may also maximize the video when there is one. When the video is
     * maximized, its margin is zero in both orientations, so nothing is redone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isInLandscape = isLandscape(newConfig);
        if (isSplitScreened()) {
            splitScreen();
            if (containsVideo(false) && isInLandscape) checkAutoMaximizeLandscape();
        } else if (isBottomFullScreened()) maximizeBottom();
    }

    /**
     * The order matters here. instance is set before the Common setup calls that take it. The
     * overlay action bar feature is requested before setContent sets the content view, since
     * Android requires window features before content. isInLandscape is read before splitScreen
     * uses the bar height.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Common.openDatabase(instance);
        Common.getOverflowMenu(instance);
        Common.openVibrator(instance);
        Common.openPreferences(instance);
        Common.openExecutors(instance);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        isInLandscape = isLandscape(this.getResources().getConfiguration());
        setContent();
        // When ITEM_MAP is empty, mItem stays null and no action bar is set up; with no item the
        // menu stays empty. An appWidgetId of 0 means the screen was not opened from a widget.
        if (!Videos.ITEM_MAP.isEmpty()) {
            Intent intent = this.getIntent();
            mItem = Videos.ITEM_MAP.get(intent.getStringExtra("ID"));
            appWidgetId = intent.getIntExtra("appWidgetId", 0);
            appWidgetPage = intent.getIntExtra("pagenum", 1);
            setupActionBar();
        }
        splitScreen();

        // Marks the item viewed once per opening. The check skips items already flagged.
        if (mItem != null && !mItem.isViewed)
            new AddViewed().executeOnExecutor(Common.internalExecutor, mItem.rss_url);
    }

    /**
     * The menu is kept for setFavoriteIcon. Without an item, nothing is inflated, so the
     * item-dependent actions cannot be chosen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mMenu = menu;
        if (mItem == null) return true;
        getMenuInflater().inflate(R.menu.videodetail_more, menu);
        if (mItem.isFavorite) setFavoriteIcon(true);
        else setFavoriteIcon(false);
        return true;
    }

    /**
     * Asks the backup service to back up app data again, since favorites and viewed flags may have
     * changed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        new BackupManager(this).dataChanged();
    }

    /**
     * The player is reset first, which drops keep-screen-on, nulls mVideo and shows the play
     * overlay. A what of 226900 with extra 226902 gets its own dialog. For FLV, it offers to open
     * the link elsewhere. For other formats, it offers a refresh that reopens this item and
     * finishes this screen. Every other case shows a titled dialog that offers an external player.
     * The dialogs read mediaPOS when tapped, not when the error happens.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resetVideo();
        String err_msg = "Playback Error";
        if (what == 226900) {
            switch (extra) {
                case 226902:
                    if (isVideoFLV(mediaPOS)) {
                        new AlertDialog.Builder(VideoDetailActivity.instance)
                                .setTitle(R.string.video_error_title)
                                .setMessage("Your phone may not support this video format (FLV). You will have to download a third-party video player from the market such as MX Player. Do you want to open this video in another application?")
                                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Common.openLink(instance, mVideos.get(mediaPOS), null);
                                    }
                                })
                                .setNegativeButton(R.string.button_no, null)
                                .show();
                        return true;
                    } else new AlertDialog.Builder(VideoDetailActivity.instance)
                            .setTitle(R.string.video_error_title)
                            .setMessage("The video link may have expired. Please refresh the page or try again.")
                            .setPositiveButton(R.string.button_refresh, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Common.openVideoDetail(instance, mItem.rss_url);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.button_ok, null)
                            .show();
                    return true;
            }
        } else {
            // Known extras pick the dialog title. Any other value keeps "Playback Error".
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    err_msg = "Unsupported File";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    err_msg = "Malformed File";
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    err_msg = "File Or Network Issue";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    err_msg = "Timed Out";
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    err_msg = "File Not Valid";
                    break;
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    err_msg = "Bad Interleaving";
                    break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoDetailActivity.instance);
        builder.setTitle(err_msg)
                .setMessage(getResources().getString(R.string.video_error_msg))
                .setPositiveButton(R.string.videodetail_more_openvideo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Common.openLink(VideoDetailActivity.instance, mVideos.get(mediaPOS), "video/*");
                    }
                })
                .setNegativeButton(R.string.button_ok, null)
                .show();
        return true;
    }

    /**
     * The buffering flag and spinner follow the player's start and end notices. The flag also
     * blocks showMediaControls and seeking until buffering ends.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                isBuffering = true;
                setProgressBar(true);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                isBuffering = false;
                setProgressBar(false);
                break;
        }
        return true;
    }

    /**
     * This is called from the list navigation that LoadInfo sets up when it finds more than one
     * video, and it is the only route to checkAutoPlay in that case. The old player is released
     * without saving state, so the newly chosen video starts from the beginning.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        mediaPOS = itemPosition;
        releaseVideo(false);
        checkAutoPlay();
        return true;
    }

    /**
     * Every id returns true, including unhandled ones. Home calls the superclass's back handling
     * directly, so it leaves the screen even when the layout is maximized.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.videodetail_more_rotate:
                rotateLayout();
                break;
            case R.id.videodetail_more_openurl:
                Common.openLink(instance, mItem.rss_url, null);
                break;
            case R.id.videodetail_more_openvideo:
                openVideoWith();
                break;
            case R.id.videodetail_more_sharevideo:
                Common.shareLink(instance, "LiveLeak", "Link: ", mItem.rss_url);
                break;
            case R.id.videodetail_more_downloadmedia:
                if (containsVideo(true)) {
                    if (!isVideoYouTube(mediaPOS))
                        Common.downloadFile(instance, mItem.url_title, mVideos.get(mediaPOS));
                    else
                        Toast.makeText(instance, getString(R.string.youtube_download_msg), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.videodetail_more_fullscreentop:
                if (containsVideo(true)) maximizeTop();
                break;
            case R.id.videodetail_more_fullscreenbottom:
                maximizeBottom();
                break;
            case R.id.videodetail_more_splitscreen:
                if (containsVideo(true)) splitScreen();
                break;
            case R.id.videodetail_more_fullscreen:
                Common.toggleFullscreen(getWindow());
                break;
            case R.id.videodetail_more_settings:
                Intent settingsIntent = new Intent(this, PreferencesActivity.class);
                startActivity(settingsIntent);
                break;
            // The task is chosen from the item's current flag, and each task updates the flag and
            // icon only if its database call succeeds.
            case R.id.videodetail_more_favorite:
                if (mItem.isFavorite)
                    new RemoveFavorite().executeOnExecutor(Common.internalExecutor);
                else new AddFavorite().executeOnExecutor(Common.internalExecutor);
                break;
        }
        return true;
    }

    /**
     * The flag is cleared before pausing, so any later play() call does nothing until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        if (isPlaying()) pause(false);
    }

    /**
     * The "video_maximize" preference defaults to "Landscape Only". "Always" maximizes in both
     * orientations, that default maximizes only in landscape, and other values never do. The total
     * time can only be read once the player is prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (isInLandscape) {
            if (shouldAlwaysMaximize() || shouldLandscapeMaximize())
                maximizeTop();
        } else if (shouldAlwaysMaximize()) maximizeTop();
        setProgressBar(false);
        setTotal();
        showMediaControls();
        // On a resume, resumeVideo must be cleared before play(). Otherwise play() would take its
        // reload branch and load the source again instead of starting.
        if (resumeVideo) {
            seekTo(resumePOS);
            resumeVideo = false;
            play(false);
        } else play(false);
    }

    /**
     * Only the feed fields and flags were saved, so the page details are scraped again by
     * LoadInfo. The action bar is set up again to restore the title.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A screen that had no item saved none.
        if (!savedInstanceState.containsKey("url")) return;
        mItem = new Videos.VideoItem();
        mItem.rss_title = savedInstanceState.getString("title");
        mItem.rss_date = savedInstanceState.getString("date");
        mItem.rss_url = savedInstanceState.getString("url");
        mItem.rss_uploader = savedInstanceState.getString("uploader");
        mItem.rss_description = savedInstanceState.getString("description");
        mItem.rss_thumbnail = savedInstanceState.getString("thumbnail");
        mItem.rss_tags = savedInstanceState.getString("tags");
        mItem.isFavorite = savedInstanceState.getBoolean("favorite");
        mItem.isViewed = savedInstanceState.getBoolean("viewed");
        mItem.isHD = savedInstanceState.getBoolean("hd");
        setupActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another detail screen, such as one opened by the refresh in onError, may have replaced
        // instance. Setting it again points the fragments and tasks back at this screen.
        instance = this;
        Common.checkFullscreenSetting(getWindow());
        Common.checkVibrateSetting();
        isVisible = true;
        // A player that was released with its state kept is still referenced, so the controls come
        // back with a play button that reloads and resumes.
        if (mVideo != null) showMediaControls();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match the ones read in onRestoreInstanceState. The "url" key
        // doubles as the marker that an item was saved.
        if (mItem == null) return;
        savedInstanceState.putString("title", mItem.rss_title);
        savedInstanceState.putString("date", mItem.rss_date);
        savedInstanceState.putString("url", mItem.rss_url);
        savedInstanceState.putString("uploader", mItem.rss_uploader);
        savedInstanceState.putString("description", mItem.rss_description);
        savedInstanceState.putString("thumbnail", mItem.rss_thumbnail);
        savedInstanceState.putString("tags", mItem.rss_tags);
        savedInstanceState.putBoolean("favorite", mItem.isFavorite);
        savedInstanceState.putBoolean("viewed", mItem.isViewed);
        savedInstanceState.putBoolean("hd", mItem.isHD);
    }

    /**
     * When finishing, the large image cache is cleared, both page tasks are cancelled and the
     * player is fully reset. Otherwise the player is released but its position is kept for a
     * resume.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (isFinishing()) {
            Common.imageLoader.clearLargeCache();
            if (loadInfo != null) loadInfo.cancel(true);
            if (loadComments != null) loadComments.cancel(true);
            releaseVideo(false);
        } else releaseVideo(true);
    }

    private void openVideoWith() {
        if (containsVideo(true)) {
            if (isVideoYouTube(mediaPOS)) Common.openLink(instance, mVideos.get(mediaPOS), null);
            else Common.openLink(instance, mVideos.get(mediaPOS), "video/*");
        }
    }

    /**
     * silent skips the icon update. The seek bar drag uses it so the icon does not flicker while
     * the user scrubs.
     */
    private void pause(boolean silent) {
        if (isInPlaybackState())
            mVideo.pause();
        if (!silent)
            updatePlayIcon();
    }

    /**
     * Does nothing while the screen is hidden. After a release that kept state, the stored source
     * is reloaded, and onPrepared does the actual start. A ready player that finished at its end
     * is first rewound to 0, so Play replays it. While preparing or buffering, nothing happens.
     */
    private void play(boolean silent) {
        if (isActivityVisible()) {
            if (resumeVideo) {
                mVideo.setVideoURI(mVideoURL, instance);
                setProgressBar(true);
                hideMediaControls();
            } else if (isInPlaybackState()) {
                if (mVideo.isPlaybackComplete() && mVideo.getCurrentPosition() == mVideo.getDuration())
                    mVideo.seekTo(0);
                mVideo.start();
                // Only one poller runs at a time. A new one starts when none exists or the last
                // one ended because playback stopped.
                if (mUpdater == null || (mUpdater != null && !mUpdater.isRunning()))
                    mUpdater = (ProgressUpdater) new ProgressUpdater().executeOnExecutor(Common.internalExecutor);
                if (!silent)
                    updatePlayIcon();
            }
        }
    }

    /**
     * Each tap vibrates, restarts the auto-hide countdown, and toggles between pause and play.
     */
    private OnClickListener playListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.vibrate();
                showMediaControls();
                if (isPlaying()) pause(false);
                else play(false);
            }
        };
    }

    /**
     * YouTube links keep the overlay and ask before opening outside the app. MP4 links choose HD
     * from the "hd_options" preference, compared with the R.array.hd_options entries, whose
     * default is entry 1. Entry 0 uses the item's HD flag, entry 1 needs Wi-Fi, entry 2 needs a
     * fast connection, and entry 3 never uses HD. FLV links load as they are.
     */
    private void playVideo() {
        if (isVideoYouTube(mediaPOS)) {
            setInitialVideo(true);
            new AlertDialog.Builder(instance)
                    .setTitle("Embedded YouTube Video")
                    .setMessage("Do you want to launch this video?")
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Common.openLink(instance, mVideos.get(mediaPOS), null);
                        }
                    })
                    .setNegativeButton(R.string.button_no, null)
                    .setCancelable(true)
                    .show();
        } else {
            setInitialVideo(false);
            if (isVideoMP4(mediaPOS)) {
                String url = mVideos.get(mediaPOS);
                final String[] options = getResources().getStringArray(R.array.hd_options);
                final String hd_option = Common.myPrefs.getString("hd_options", options[1]);
                if (hd_option.equals(options[0])) {
                    if (mItem.isHD) url = enableHD(url);
                    else setDefinitionIcon(false);
                } else if (hd_option.equals(options[1])) {
                    if (Common.isWifi(VideoDetailActivity.instance)) url = enableHD(url);
                    else setDefinitionIcon(false);
                } else if (hd_option.equals(options[2])) {
                    if (Common.isConnectionFast(VideoDetailActivity.instance)) url = enableHD(url);
                    else setDefinitionIcon(false);
                } else if (hd_option.equals(options[3])) setDefinitionIcon(false);

                // For example, with entry 1 on Wi-Fi, "a_270p.mp4?rate=200" becomes
                // "a_720p.mp4?rate=1500" before loading.
                url = url.replace("rate=200", "rate=" + DOWNLOAD_RATE);
                setDataSource(url);
            } else if (isVideoFLV(mediaPOS)) setDataSource(mVideos.get(mediaPOS));
        }
    }

    /**
     * Only screens opened from a widget tell it to refresh, so favorite and viewed changes show up
     * there.
     */
    private void refreshWidget() {
        if (appWidgetId != 0) {
            sendBroadcast(WidgetProvider.getIntent(instance, appWidgetId, appWidgetPage, "refresh"));
        }
    }

    /**
     * With saveState, a player that was ready keeps its reference, position and resume flag after
     * release, so play() can reload it. Every other case nulls the player and shows the play
     * overlay.
     */
    private void releaseVideo(boolean saveState) {
        if (mVideo != null) {
            isBuffering = false;
            if (saveState) {
                if (mVideo.isInPlaybackState()) {
                    resumeVideo = true;
                    resumePOS = mVideo.getCurrentPosition();
                    mVideo.release();
                } else {
                    mVideo.release();
                    resetVideo();
                }
            } else {
                mVideo.release();
                resetVideo();
            }
        }
    }

    /**
     * Listeners are detached before mVideo is nulled, so that later callbacks from the released
     * player do not reach this screen. A null mVideo makes isPlaying and the other state checks
     * return false.
     */
    private void resetVideo() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resumeVideo = false;
        hideMediaControls();
        if (mVideo != null) {
            setVideoListeners(false);
            setVideoView(false);
            mVideo = null;
        }
        setInitialVideo(true);
    }

    /**
     * Requests the opposite of the current orientation. The requested orientation then stays fixed
     * until changed again.
     */
    private void rotateLayout() {
        if (isLandscape(getResources().getConfiguration()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Each call builds a fresh listener with its own isPaused flag. A drag pauses only a playing
     * video and resumes only what it paused.
     */
    private OnSeekBarChangeListener seekListener() {
        return new OnSeekBarChangeListener() {
            private boolean isPaused;

            @Override
            public void onProgressChanged(SeekBar bar, int pos, boolean fromUser) {
                // Only user changes seek, because setElapsed also moves this bar on every progress
                // tick and would otherwise seek on each one.
                if (fromUser) {
                    setElapsed(pos);
                    seekTo(pos);
                    showMediaControls();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (isPlaying()) {
                    pause(true);
                    isPaused = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (isPaused) {
                    play(true);
                    isPaused = false;
                }
            }
        };
    }

    /**
     * Ignored while buffering or not ready. Callers rely on onPrepared to apply a saved position.
     */
    private void seekTo(int pos) {
        if (isInPlaybackState()) mVideo.seekTo(pos);
    }

    private void setContent() {
        setContentView(R.layout.activity_videodetail);
        mViewPagerBottom = findViewById(R.id.pager);
        // The listener removes itself after starting the comments task, so the comments load only
        // once from here. While loadComments is null, selecting the page does nothing.
        mViewPagerBottom.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                switch (page) {
                    case 1:
                        // Comments are loaded the first time their page is shown
                        if (loadComments != null) {
                            loadComments.execute("http://www.liveleak.com/comment?a=browse&container_id=comment_container&&ajax=1&sort_by=highest_score&item_token=", mItem.rss_url);
                            mViewPagerBottom.setOnPageChangeListener(null);
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
        detailLayout = findViewById(R.id.videodetail_layout);
        mLayout = findViewById(R.id.video_layout);
        mProgress = findViewById(R.id.video_Progress);
        mProgressDetail = findViewById(R.id.video_ProgressDetail);
        mInitialPlay = findViewById(R.id.video_Play);
        mControls = findViewById(R.id.player_MediaControls);
        mSeek = findViewById(R.id.player_Seek);
        mElapsed = findViewById(R.id.player_Elapsed);
        mPlay = findViewById(R.id.player_Play);
        mFullScreen = findViewById(R.id.player_Fullscreen);
        mTotal = findViewById(R.id.player_Total);
        mDefinition = findViewById(R.id.player_Definition);

        // When animations are turned off, the layout transition on the detail layout is removed,
        // so pane changes happen at once.
        if (!Common.isAnimationEnabled())
            disableLayoutAnimation(false);

        bottomParams = (LinearLayout.LayoutParams) mViewPagerBottom.getLayoutParams();
        topParams = (LinearLayout.LayoutParams) mLayout.getLayoutParams();

        createBottomAdapter();
    }

    /**
     * Keeps the screen on from loading onward, until resetVideo or onError clears the flag.
     * Listeners are attached before the source is set, so the prepare callback reaches onPrepared.
     * The link is stored so that a resume can reload it.
     */
    private void setDataSource(String url) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mVideo = findViewById(R.id.video_Player);
        setVideoView(true);
        setProgressBar(true);
        setVideoListeners(true);
        mVideoURL = url;
        mVideo.setVideoURI(url, instance);
    }

    private void setDefinitionIcon(boolean isHD) {
        if (isHD)
            mDefinition.setImageDrawable(getResources().getDrawable(R.drawable.icon_hd));
        else
            mDefinition.setImageDrawable(getResources().getDrawable(R.drawable.icon_sd));
    }

    /**
     * Also records the position for a resume. Minutes and seconds come from the milliseconds; for
     * example, 75500 shows as "01:15".
     */
    private void setElapsed(int pos) {
        resumePOS = pos;
        mSeek.setProgress(pos);
        mElapsed.setText(String.format("%02d:%02d", pos / 1000 / 60, (pos / 1000) % 60));
    }

    /**
     * Needs the menu from onCreateOptionsMenu with the favorite item inflated. The title matches
     * the action the next tap will take.
     */
    private void setFavoriteIcon(boolean isFavorite) {
        if (isFavorite)
            mMenu.findItem(R.id.videodetail_more_favorite).setIcon(getResources().getDrawable(R.drawable.action_favorite_on)).setTitle("Remove from favorites");
        else
            mMenu.findItem(R.id.videodetail_more_favorite).setIcon(getResources().getDrawable(R.drawable.action_favorite_off)).setTitle("Add to favorites");
    }

    /**
     * When visible, both the overlay and the whole video area start playback on a tap. When
     * hidden, both listeners are cleared, and setVideoListeners later puts the control toggle on
     * the video area.
     */
    private void setInitialVideo(boolean visible) {
        if (visible) {
            setProgressBar(false);
            mInitialPlay.setVisibility(View.VISIBLE);
            mInitialPlay.bringToFront();
            mInitialPlay.setOnClickListener(initialPlayListener());
            mLayout.setOnClickListener(initialPlayListener());
            mLayout.requestFocus();
        } else {
            hideView(mInitialPlay);
            mInitialPlay.setOnClickListener(null);
            mLayout.setOnClickListener(null);
        }
    }

    private void disableLayoutAnimation(boolean on) {
        detailLayout.setLayoutTransition(null);
    }

    /**
     * Turning the listeners off also hides the controls, so no stale controls stay on screen after
     * a reset.
     */
    private void setPlaySeekListeners(boolean on) {
        if (on) {
            mSeek.setOnSeekBarChangeListener(seekListener());
            mPlay.setOnClickListener(playListener());
        } else {
            mSeek.setOnSeekBarChangeListener(null);
            mPlay.setOnClickListener(null);
            hideMediaControls();
        }
    }

    /**
     * Hiding the spinner also hides the percent label that onBufferingUpdate shows next to it.
     */
    private void setProgressBar(boolean visible) {
        if (visible) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.bringToFront();
        } else {
            hideView(mProgress);
            hideView(mProgressDetail);
        }
    }

    /**
     * The seek range is the duration in milliseconds, so the progress values from the player map
     * directly onto it. For example, 185000 ms shows as "03:05".
     */
    private void setTotal() {
        int dur = getDuration();
        mSeek.setMax(dur);
        mTotal.setText(String.format("%02d:%02d", dur / 1000 / 60, (dur / 1000) % 60));
    }

    /**
     * A screen without an action bar is finished. The title is the cleaned feed title, or the app
     * name when there is none.
     */
    private void setupActionBar() {
        actionBar = getActionBar();
        if (actionBar == null) {
            finish();
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (mItem != null)
            actionBar.setTitle(mItem.rss_title != null ? Common.cleanString(mItem.rss_title) : getResources().getString(R.string.app_name));
    }

    /**
     * Switches all player and control callbacks on or off together. resetVideo turns them off
     * before dropping the player.
     */
    private void setVideoListeners(boolean on) {
        if (on) {
            mVideo.setOnErrorListener(instance);
            mVideo.setOnCompletionListener(instance);
            mVideo.setOnPreparedListener(instance);
            mVideo.setOnBufferingUpdateListener(instance);
            mVideo.setOnInfoListener(instance);
            mVideo.setOnClickListener(MCClickListener());
            mLayout.setOnClickListener(MCClickListener());
            mFullScreen.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMediaControls();
                    toggleVideoFullscreen();
                }
            });
            mControls.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMediaControls();
                }
            });
            setPlaySeekListeners(true);
        } else {
            mVideo.setOnErrorListener(null);
            mVideo.setOnCompletionListener(null);
            mVideo.setOnPreparedListener(null);
            mVideo.setOnBufferingUpdateListener(null);
            mVideo.setOnInfoListener(null);
            mVideo.setOnClickListener(null);
            mLayout.setOnClickListener(null);
            mFullScreen.setOnClickListener(null);
            mControls.setOnClickListener(null);
            setPlaySeekListeners(false);
        }
    }

    private void setVideoView(boolean visible) {
        if (mVideo != null) {
            if (visible)
                mVideo.setVisibility(View.VISIBLE);
            else
                hideView(mVideo);
        }
    }

    /**
     * Each check compares one stored preference string with a fixed choice, using the same default
     * as its siblings.
     */
    private boolean shouldAlwaysMaximize() {
        return Common.myPrefs.getString("video_maximize", "Landscape Only").equals("Always");
    }

    private boolean shouldAutoPlayAlways() {
        return Common.myPrefs.getString("auto_play", "Never").equals("Always");
    }

    private boolean shouldAutoPlayNever() {
        return Common.myPrefs.getString("auto_play", "Never").equals("Never");
    }

    private boolean shouldAutoPlayOnWifi() {
        return Common.myPrefs.getString("auto_play", "Never").equals("WiFi Only");
    }

    private boolean shouldAutoPlayOnWifi4G() {
        return Common.myPrefs.getString("auto_play", "Never").equals("WiFi or 4G");
    }

    private boolean shouldLandscapeMaximize() {
        return Common.myPrefs.getString("video_maximize", "Landscape Only").equals("Landscape Only");
    }

    private void showActionBar() {
        if (actionBar != null && !actionBar.isShowing())
            actionBar.show();
    }

    /**
     * Nothing happens without a player, or while it buffers or prepares. Each call cancels the
     * previous timer, so the three-second countdown restarts from the latest tap.
     */
    private void showMediaControls() {
        if (mVideo != null && !isBuffering && !mVideo.isPreparing()) {
            mControls.setVisibility(View.VISIBLE);
            mControls.bringToFront();
            showActionBar();
            if (mcTimer != null) {
                mcTimer.cancel();
                mcTimer.purge();
                mcTimer = null;
            }
            // Hide the controls again after three seconds
            final Timer timer = mcTimer = new Timer();
            mcTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so hiding views is posted to the
                    // UI thread, which also drops the field unless a newer timer holds it.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideMediaControls();
                            if (mcTimer == timer) mcTimer = null;
                        }
                    });
                    timer.cancel();
                }
            }, 3000);
        }
    }

    /**
     * The video area is pushed below the overlaid action bar, and the pager takes the rest of the
     * screen with no margin. Both must be visible for isSplitScreened to hold.
     */
    private void splitScreen() {
        showActionBar();
        mLayout.setVisibility(View.VISIBLE);
        topParams.setMargins(0, getActionBarHeight(), 0, 0);
        mLayout.setLayoutParams(topParams);
        mViewPagerBottom.setVisibility(View.VISIBLE);
        bottomParams.setMargins(0, 0, 0, 0);
        mViewPagerBottom.setLayoutParams(bottomParams);
        mFullScreen.setImageResource(R.drawable.icon_fullscreen);
    }

    /**
     * Toggles between the video-maximized state and the split view. From the bottom-maximized
     * state, the video is maximized.
     */
    private void toggleVideoFullscreen() {
        if (!isVideoFullScreened()) maximizeTop();
        else splitScreen();
    }

    private void updatePlayIcon() {
        mPlay.setImageResource(isPlaying() ? R.drawable.icon_pause : R.drawable.icon_play);
    }

    /**
     * If the feed title is missing, the title, date and description are filled from the scraped
     * page fields before saving. A null result means success. A result containing "19" is reported
     * as a duplicate, and any other text is shown as an error.
     */
    public class AddFavorite extends AsyncTask<String, Void, String> {
        @Override
        protected synchronized String doInBackground(String... urls) {
            if (!Common.isStringValid(mItem.rss_title)) {
                mItem.rss_title = Common.cleanString(mItem.url_title);
                mItem.rss_date = Common.cleanString(mItem.url_added);
                mItem.rss_description = Common.cleanString(mItem.url_description);
            }
            return Common.addFavorite(mItem);
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled()) {
                if (result == null) {
                    mItem.isFavorite = true;
                    setFavoriteIcon(true);
                    refreshWidget();
                } else if (result.contains("19"))
                    Toast.makeText(instance, "Duplicate item", Toast.LENGTH_SHORT).show();
                else Toast.makeText(instance, "Error: " + result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Marks the item viewed only if the database call returns null. A failure leaves the flag
     * unset and shows nothing.
     */
    public class AddViewed extends AsyncTask<String, Void, String> {
        @Override
        protected synchronized String doInBackground(String... urls) {
            return Common.addViewed(mItem);
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled() && result == null) {
                mItem.isViewed = true;
                refreshWidget();
            }
        }
    }

    /**
     * A static fragment that reaches the activity only through instance. It shows the comments
     * list with a header for sort order and refresh.
     */
    public static class CommentsFragment extends Fragment {
        private CommentsAdapterX adapter;
        private ExpandableListView lv;
        private View header;
        private ProgressBar pb;
        LinearLayout empty;

        private static final String SORT_HIGHEST_SCORE = "http://www.liveleak.com/comment?a=browse&container_id=comment_container&&ajax=1&sort_by=highest_score&item_token=";
        private static final String SORT_NEWEST = "http://www.liveleak.com/comment?a=browse&container_id=comment_container&&ajax=1&sort_by=newest&item_token=";
        private static final String SORT_OLDEST = "http://www.liveleak.com/comment?a=browse&container_id=comment_container&&ajax=1&sort_by=oldest&item_token=";
        /**
         * Comments are first loaded by the pager listener. Spinner selection callbacks are ignored
         * until this flag is cleared, so the spinner's first callback does not load them again.
         */
        boolean isFirstSelection = true;

        static CommentsFragment newInstance() {
            return new CommentsFragment();
        }

        /**
         * Attaches the current adapter, hides the empty view, and reloads with the highest-score
         * order.
         */
        private OnClickListener emptyClickListener() {
            return new OnClickListener() {
                @Override
                public void onClick(View v) {
                    lv.setAdapter(adapter);
                    instance.hideView(empty);
                    loadComments(SORT_HIGHEST_SCORE);
                }
            };
        }

        /**
         * The sort base and the item link are passed to the task. The running task is stored in
         * instance.loadComments so that onStop can cancel it.
         */
        final void loadComments(String sort) {
            instance.loadComments = (LoadComments) new LoadComments().executeOnExecutor(Common.networkExecutor, sort, instance.mItem.rss_url);
        }

        /**
         * Gives the screen a fresh comment store, and stores an unstarted task that the pager
         * listener runs when this page is first shown.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            instance.comments = new Comments();
            instance.loadComments = new LoadComments();
        }

        /**
         * The header holds the sort spinner and a refresh button. Refresh attaches the adapter
         * again, hides the empty view, and reloads with the sort currently chosen.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View v = inflater.inflate(R.layout.fragment_xlist, container, false);
            lv = v.findViewById(R.id.xlist);
            header = inflater.inflate(R.layout.activity_videodetail_comment_header, lv, false);
            final Spinner spinner = header.findViewById(R.id.spinner_feed);
            Button refresh = header.findViewById(R.id.button_Refresh);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(instance, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.comments_sort));
            pb = v.findViewById(R.id.loading);
            empty = v.findViewById(R.id.emptyView);

            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (!isFirstSelection) selectItem(pos);
                    isFirstSelection = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> a) {}
            });
            refresh.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    lv.setAdapter(adapter);
                    instance.hideView(empty);
                    selectItem(spinner.getSelectedItemPosition());
                }
            });
            lv.addHeaderView(header);
            return v;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Positions 0, 1 and 2 select the highest-score, newest and oldest sort. Any other
         * position loads nothing.
         */
        final void selectItem(int pos) {
            switch (pos) {
                case 0:
                    loadComments(SORT_HIGHEST_SCORE);
                    break;
                case 1:
                    loadComments(SORT_NEWEST);
                    break;
                case 2:
                    loadComments(SORT_OLDEST);
                    break;
            }
        }

        public class LoadComments extends AsyncTask<String, Void, String> {
            private HttpGet httpGet;
            private final String EXCESS_URL = "http://www.liveleak.com/view?i=";

            /**
             * The request is the sort base plus the item link with EXCESS_URL removed; an item
             * link made of that prefix and a token leaves just the token. "&safe_mode=off" is
             * added when Common.isSafeModeOn returns false. A malformed link is turned into an
             * error message.
             */
            @Override
            protected synchronized String doInBackground(String... urls) {
                try {
                    httpGet = new HttpGet(Common.isSafeModeOn(instance) ? urls[0] + urls[1].replace(EXCESS_URL, "") : urls[0] + urls[1].replace(EXCESS_URL, "") + "&safe_mode=off");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return "An illegal argument error has occurred";
                }
                return Common.parseComments(httpGet, instance.comments, false, null);
            }

            /**
             * Aborting the request ends a blocked network read. The screen's reference is dropped,
             * so onStop does not cancel this task again.
             */
            @Override
            protected void onCancelled() {
                if (httpGet != null) httpGet.abort();
                if (instance.loadComments != null) instance.loadComments = null;
            }

            /**
             * The screen's reference is cleared whether or not the task was cancelled. With
             * comments, the list shows them. With none, the empty view offers Refresh. On an
             * error, it shows the message and offers Retry.
             */
            @Override
            protected void onPostExecute(final String result) {
                if (instance.loadComments != null) instance.loadComments = null;
                if (!isCancelled()) {
                    if (result == null) {
                        if (instance.comments.ITEMS.size() > 0) {
                            lv.setAdapter(adapter);
                            lv.setOnGroupExpandListener(Common.listExpandListener(lv, adapter.getGroupCount()));
                        } else {
                            instance.hideView(pb);
                            lv.setEmptyView(empty);
                            ((TextView) empty.findViewById(R.id.tv_message)).setText(getString(R.string.no_comments_msg));
                            ((TextView) empty.findViewById(R.id.b_retry)).setText("Refresh");
                            empty.findViewById(R.id.b_retry).setOnClickListener(new CommentsRefreshListener(CommentsFragment.this));
                        }
                    } else {
                        instance.hideView(pb);
                        lv.setEmptyView(empty);
                        ((TextView) empty.findViewById(R.id.tv_message)).setText("Error: " + result);
                        ((TextView) empty.findViewById(R.id.b_retry)).setText("Retry");
                        empty.findViewById(R.id.b_retry).setOnClickListener(new CommentsRefreshListener(CommentsFragment.this));
                    }
                }
            }

            /**
             * A reload detaches the old adapter and clears the shared item list before the new
             * adapter is built over that same list. The progress bar acts as the empty view while
             * loading.
             */
            @Override
            protected void onPreExecute() {
                if (adapter != null) {
                    adapter = null;
                    lv.setAdapter(adapter);
                    instance.comments.ITEMS.clear();
                }
                adapter = new CommentsAdapterX(instance, instance.comments.ITEMS, lv);
                lv.setEmptyView(pb);
            }
        }
    }

    /**
     * A static fragment for the info page. A load starts whenever its view is created, so a
     * recreated view fetches the page again.
     */
    public static class InfoFragment extends Fragment {
        private InfoAdapterX adapter;
        private ExpandableListView lv;
        private ProgressBar pb;
        LinearLayout empty;

        static InfoFragment newInstance() {
            return new InfoFragment();
        }

        /**
         * Attaches the existing adapter again and starts another load.
         */
        private OnClickListener emptyClickListener() {
            return new OnClickListener() {
                @Override
                public void onClick(View v) {
                    lv.setAdapter(adapter);
                    startLoadInfo();
                }
            };
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View v = inflater.inflate(R.layout.fragment_xlist, container, false);
            lv = v.findViewById(R.id.xlist);
            pb = v.findViewById(R.id.loading);
            empty = v.findViewById(R.id.emptyView);
            startLoadInfo();
            return v;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Needs an item with a valid link. The adapter is built over the item before the task
         * fills in its page fields, and it is attached only after success.
         */
        final void startLoadInfo() {
            if (instance.mItem != null && Common.isStringValid(instance.mItem.rss_url)) {
                adapter = new InfoAdapterX(instance, instance.mItem);
                instance.loadInfo = (LoadInfo) new LoadInfo().executeOnExecutor(Common.networkExecutor, instance.mItem.rss_url);
            } else
                Toast.makeText(instance, "An error occurred. Please try again.", Toast.LENGTH_SHORT).show();
        }

        /**
         * Reads the item page line by line and matches fixed markers. It fills the media list and
         * the item's page fields, and returns null on success or a message on failure.
         */
        private class LoadInfo extends AsyncTask<String, Void, String> {
            private boolean hasTitle;
            private HttpGet httpGet;
            private final String END_OF_URL                = "&ajax=1&safe_mode=off";
            private final String KEY_FLV                   = ".flv";
            private final String KEY_MP4                   = ".mp4";
            private final String KEY_HD                    = "hd_video_icon";
            private final String KEY_MEDIA                 = "file: ";
            private final String KEY_YOUTUBE               = "http://www.youtube.com/embed";
            private final String END_OF_YOUTUBE_OLD        = "embed/";
            private final String END_OF_YOUTUBE_NEW        = "watch?v=";
            private final String START_OF_TEXT             = "body_text";
            private final String END_OF_TEXT               = "</p>";
            private final String EXTRA_TEXT                = "<div class=\"clear\" style=";
            private final String KEY_TITLE                 = "<span class=\"section_title\"";
            private final String KEY_ADDED                 = "Added:";
            private final String START_OF_SPAN             = "<span>";
            private final String START_OF_SPAN_ALT         = "<span";
            private final String END_OF_SPAN               = "</span>";
            private final String KEY_OCCURRED              = "Occurred On:";
            private final String BREAK_SLASH               = "<br />";
            private final String KEY_LOCATION              = "Location:";
            private final String KEY_HREF                  = "href=";
            private final String KEY_VIEWS                 = "Views:";
            private final String START_OF_STRONG           = "<strong>";
            private final String END_OF_STRONG             = "</strong>";
            private final String KEY_COMMENTS              = "Comments:";
            private final String KEY_VOTES                 = "Votes:";
            private final String KEY_FAVORITES             = "Favorites:";
            private final String KEY_SHARED                = "Shared:";
            private final String KEY_UPDATES               = "Updates:";
            private final String KEY_DELETED               = "This item has been deleted";

            // Strips scripts, centered blocks, styles, spans and the wrapper div from the description
            private String cleanScript (String html) {
                // Each pass cuts from the first opening tag to the end of the last closing tag, so
                // text between separate blocks goes too. For example,
                // "a<script>x</script>b<script>y</script>c" becomes "ac". There are at most eleven
                // passes per tag, and an index error stops that tag's loop.
                int x = 0;
                while(html.contains("<script") && x <= 10) {
                    try {
                        String first = html.substring(0, html.indexOf("<script"));
                        String second = html.substring(html.lastIndexOf("</script>") + 9);
                        html = first + second;
                        x++;
                    } catch (IndexOutOfBoundsException ibe) {
                        ibe.printStackTrace();
                        break;
                    }
                }
                x = 0;
                while(html.contains("<center") && x <= 10) {
                    try {
                        String first = html.substring(0, html.indexOf("<center"));
                        String second = html.substring(html.lastIndexOf("</center>") + 9);
                        html = first + second;
                        x++;
                    } catch (IndexOutOfBoundsException ibe) {
                        ibe.printStackTrace();
                        break;
                    }
                }
                x = 0;
                while(html.contains("<style>") && x <= 10) {
                    try {
                        String first = html.substring(0, html.indexOf("<style>"));
                        String second = html.substring(html.lastIndexOf("</style>") + 8);
                        html = first + second;
                        x++;
                    } catch (IndexOutOfBoundsException ibe) {
                        ibe.printStackTrace();
                        break;
                    }
                }
                x = 0;
                while(html.contains("<span>") && x <= 10) {
                    try {
                        String first = html.substring(0, html.indexOf("<span>"));
                        String second = html.substring(html.lastIndexOf("</span>") + 7);
                        html = first + second;
                        x++;
                    } catch (IndexOutOfBoundsException ibe) {
                        ibe.printStackTrace();
                        break;
                    }
                }
                x = 0;
                // For the wrapper div, the cut runs from its start to the last "</div>" that
                // follows it.
                while(html.contains("<div id=\"wrapper\"") && x <= 10) {
                    try {
                        String first = html.substring(0, html.indexOf("<div id=\"wrapper\""));
                        String mid = html.substring(html.indexOf("<div id=\"wrapper\""));
                        String second = mid.substring(mid.lastIndexOf("</div>") + 6);
                        html = first + second;
                        x++;
                    } catch (IndexOutOfBoundsException ibe) {
                        ibe.printStackTrace();
                        break;
                    }
                }
                // Finally removes the body text div opener, every "</div>", and paragraph tags,
                // then trims.
                return html.replace("<div id=\"body_text\">", "").replace("</div>", "").replace("<p>", "").replace("</p>","").trim();
            }

            /**
             * Lines longer than six characters have each "<br />" replaced by a space. Shorter
             * lines get one appended. For example, "<br />" alone is exactly six characters and
             * becomes "<br /><br />".
             */
            private String getInformation(String line) {
                return line.length() > 6 ? line.replace(BREAK_SLASH, " ") : line + BREAK_SLASH;
            }

            private String getText(String line) {
                return line.trim();
            }

            /**
             * Adds a link only if an equal one is not already present, so the first-seen order
             * fixes the video numbering.
             */
            private void addVideo(String newURL) {
                boolean exists = false;
                for (String url : instance.mVideos) {
                    if (url.equals(newURL)) exists = true;
                }
                if (!exists) instance.mVideos.add(newURL);
            }

            @Override
            protected synchronized String doInBackground(String... urls) {
                BufferedReader responseReader = null;
                try {
                    // The item link plus END_OF_URL gives the request. The loop stops on cancel or
                    // at the end of the response.
                    httpGet = new HttpGet(urls[0] + END_OF_URL);
                    responseReader = new BufferedReader(new InputStreamReader(new DefaultHttpClient(Common.getHttpParams()).execute(httpGet, new BasicHttpContext()).getEntity().getContent()));
                    String line, media = "", text = "";
                    boolean nextLineText = false, endOfText = false;
                    while (!isCancelled() && ((line = responseReader.readLine()) != null)) {
                        // GET VIDEO
                        if (line.contains(KEY_MEDIA) && (line.contains(KEY_MP4) || line.contains(KEY_FLV))) {
                            try {
                                media = line.substring(line.indexOf(KEY_MEDIA) + KEY_MEDIA.length() + 1, line.length() - 2);
                                addVideo(media);
                            } catch (IndexOutOfBoundsException ibe) {
                                ibe.printStackTrace();
                            }
                        }

                        // GET YOUTUBE
                        else if (line.contains(KEY_YOUTUBE)) {
                            String newLine = line;
                            try {
                                while (newLine.contains(KEY_YOUTUBE)) {
                                    newLine = newLine.substring(newLine.indexOf(KEY_YOUTUBE));
                                    media = newLine.substring(0, newLine.indexOf("?")).replace(END_OF_YOUTUBE_OLD, END_OF_YOUTUBE_NEW);
                                    addVideo(media);
                                    newLine = newLine.substring(KEY_YOUTUBE.length());
                                }
                            } catch (IndexOutOfBoundsException ibe2) {
                                ibe2.printStackTrace();
                            }
                        }

                        // GET EXTENDED TEXT
                        if (nextLineText) {
                            if (line.contains(END_OF_TEXT)) endOfText = true;
                            if (line.contains(EXTRA_TEXT)) {
                                text += line.substring(0, line.indexOf(EXTRA_TEXT));
                                instance.mItem.url_description = text;
                                nextLineText = false;
                            }
                            else {
                                try {
                                    if (endOfText) text += getText(line);
                                    else text += getInformation(line);
                                } catch (IndexOutOfBoundsException ibe) {
                                    ibe.printStackTrace();
                                }
                                nextLineText = true;
                            }
                            continue;
                        }

                        // GET DESCRIPTION
                        if (line.contains(START_OF_TEXT)) {
                            if (line.contains(END_OF_TEXT)) endOfText = true;
                            if (line.contains(EXTRA_TEXT)) {
                                text += getText(line.substring(0, line.indexOf(EXTRA_TEXT)));
                                instance.mItem.url_description = text;
                                nextLineText = false;
                            }
                            else {
                                try {
                                    if (endOfText) text += line;
                                    else text += getInformation(line);
                                } catch (IndexOutOfBoundsException ibe) {
                                    ibe.printStackTrace();
                                }
                                nextLineText = true;
                            }
                            continue;
                        }

                        // GET TITLE
                        if (line.contains(KEY_TITLE) && !hasTitle) {
                            if (line.contains(KEY_HD)) instance.mItem.isHD = true;
                            try {
                                instance.mItem.url_title = getText(line);
                            } catch (IndexOutOfBoundsException ibe) {
                                ibe.printStackTrace();
                            }
                            hasTitle = true;
                            continue;
                        }

                        // GET ADDED
                        if (line.contains(KEY_ADDED)) {
                            try {
                                line = line.substring(line.indexOf(KEY_ADDED) + KEY_ADDED.length());
                                line = line.substring(line.indexOf(END_OF_SPAN) + END_OF_SPAN.length());
                                instance.mItem.url_added = getText(line.substring(0, line.indexOf(START_OF_SPAN)));
                            } catch (IndexOutOfBoundsException ibe) {
                                ibe.printStackTrace();
                            }

                            // GET OCCURED ON
                            if (line.contains(KEY_OCCURRED)) {
                                try {
                                    line = line.substring(line.indexOf(KEY_OCCURRED) + KEY_OCCURRED.length());
                                    line = line.substring(line.indexOf(END_OF_SPAN) + END_OF_SPAN.length());
                                    instance.mItem.url_occurred = getText(line.substring(0, line.indexOf(BREAK_SLASH)));
                                } catch (IndexOutOfBoundsException ibe) {
                                    ibe.printStackTrace();
                                }
                            }

                            // GET LOCATION
                            if (line.contains(KEY_LOCATION)) {
                                try {
                                    line = line.substring(line.indexOf(KEY_LOCATION) + KEY_LOCATION.length());
                                    line = line.substring(line.indexOf(KEY_HREF) + KEY_HREF.length() + 1);
                                    line = line.substring(line.indexOf(">") + 1);
                                    instance.mItem.url_location = Common.cleanString(line.substring(0, line.indexOf(START_OF_SPAN)));
                                } catch (IndexOutOfBoundsException ibe) {
                                    ibe.printStackTrace();
                                }
                            }

                            // GET VIEWS
                            try {
                                line = line.substring(line.indexOf(KEY_VIEWS) + KEY_VIEWS.length());
                                line = line.substring(line.indexOf(END_OF_STRONG) + END_OF_STRONG.length());
                                instance.mItem.url_views = getText(line.substring(0, line.indexOf(START_OF_STRONG) - 2));
                            } catch (IndexOutOfBoundsException ibe) {
                                ibe.printStackTrace();
                            }

                            // GET COMMENTS
                            try {
                                line = line.substring(line.indexOf(KEY_COMMENTS) + KEY_COMMENTS.length());
                                line = line.substring(line.indexOf(END_OF_STRONG) + END_OF_STRONG.length());
                                instance.mItem.url_comments = getText(line.substring(0, line.indexOf(START_OF_STRONG) - 2));
                            } catch (IndexOutOfBoundsException ibe) {
                                ibe.printStackTrace();
                            }

                            // GET VOTES
                            try {
                                line = line.substring(line.indexOf(KEY_VOTES) + KEY_VOTES.length());
                                line = line.substring(line.indexOf(END_OF_STRONG) + END_OF_STRONG.length());
                                line = line.substring(line.indexOf(">") + 1);
                                instance.mItem.url_votes = getText(line.substring(0, line.indexOf(END_OF_SPAN)));
                            } catch (IndexOutOfBoundsException ibe) {
                                ibe.printStackTrace();
                            }

                            // GET FAVORITES
                            try {
                                line = line.substring(line.indexOf(KEY_FAVORITES) + KEY_FAVORITES.length());
                                line = line.substring(line.indexOf(END_OF_STRONG) + END_OF_STRONG.length());
                                line = line.substring(line.indexOf(">") + 1);
                                instance.mItem.url_favorites = getText(line.substring(0, line.indexOf(END_OF_SPAN)));
                            } catch (IndexOutOfBoundsException ibe) {
                                ibe.printStackTrace();
                            }

                            // GET SHARED
                            try {
                                line = line.substring(line.indexOf(KEY_SHARED) + KEY_SHARED.length());
                                line = line.substring(line.indexOf(END_OF_STRONG) + END_OF_STRONG.length());
                                instance.mItem.url_shared = getText(line.substring(0, line.indexOf(START_OF_STRONG) - 2));
                            } catch (IndexOutOfBoundsException ibe) {
                                ibe.printStackTrace();
                            }

                            // GET UPDATES
                            try {
                                line = line.substring(line.indexOf(KEY_UPDATES) + KEY_UPDATES.length());
                                line = line.substring(line.indexOf(END_OF_STRONG) + END_OF_STRONG.length());
                                instance.mItem.url_updates = getText(line.substring(0, line.indexOf(START_OF_SPAN_ALT) - 2));
                            } catch (IndexOutOfBoundsException ibe) {
                                ibe.printStackTrace();
                            }
                            continue;
                        }
                        // A deleted item stops the scan and returns its message, which shows on
                        // the info page.
                        if (line.contains(KEY_DELETED)) return "This item has been deleted";
                    }
                    // With no scraped description, the feed description is used. Otherwise the
                    // scraped one is stripped, two breaks are put before each edge link, and runs
                    // of breaks are collapsed.
                    if (!Common.isStringValid(instance.mItem.url_description)) {
                        instance.mItem.url_description = instance.mItem.rss_description;
                    } else {
                        instance.mItem.url_description = cleanScript(instance.mItem.url_description);
                        instance.mItem.url_description = instance.mItem.url_description.replace("<a href=\"http://edge", "<br /><br /><a href=\"http://edge");
                        instance.mItem.url_description = removeMultipleLineBreaks(instance.mItem.url_description);
                    }
                } catch (ClientProtocolException cpe) {
                    cpe.printStackTrace();
                    return "A client protocol error has occurred";
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                    return "An illegal argument error has occurred";
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    return "Please check your network connection and try again. You may receive this message if the connection timed " +
                            "out due to a poor signal. If your connection is good, try accessing the site via the web browser to ensure it " +
                            "is not offline.";
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                    return "An illegal argument error has occurred";
                } finally {
                    // The reader is closed on every path, including the early return for a deleted
                    // item.
                    if (responseReader != null) {
                        try {
                            responseReader.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }

                    }
                }
                return null;
            }

            /**
             * Aborting the request ends a blocked read, and the screen's reference is dropped so
             * that it is not cancelled twice.
             */
            @Override
            protected void onCancelled() {
                if (httpGet != null) httpGet.abort();
                if (instance.loadInfo != null) instance.loadInfo = null;
            }

            /**
             * On success, the info list is attached and its first group opened. The comments page
             * is then added, and media handling starts. With several videos, the action bar lists
             * "Video #1", "Video #2" and so on, and onNavigationItemSelected handles the choice.
             * With one video, the auto-play rule runs. With none, the info pane fills the screen.
             */
            @Override
            protected void onPostExecute(String result) {
                if (instance.loadInfo != null) instance.loadInfo = null;
                if (!isCancelled()) {
                    if (result == null) {
                        lv.setAdapter(adapter);
                        lv.setOnGroupExpandListener(Common.listExpandListener(lv, adapter.getGroupCount()));
                        lv.expandGroup(0);
                        instance.mPagerAdapterBottom.setCount(2);
                        if (instance.containsVideo(false)) {
                            if (instance.mVideos.size() > 1) {
                                ArrayList<String> mediaArray = new ArrayList<String>();
                                for(int i = 0; i < instance.mVideos.size(); i++) mediaArray.add("Video #" + (i+1));
                                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(instance, android.R.layout.simple_spinner_dropdown_item, mediaArray);
                                instance.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                                instance.actionBar.setListNavigationCallbacks(spinnerAdapter, instance);
                            } else instance.checkAutoPlay();
                        } else instance.maximizeBottom();
                    } else {
                        instance.hideView(pb);
                        lv.setEmptyView(empty);
                        ((TextView) empty.findViewById(R.id.tv_message)).setText("Error: " + result);
                        ((TextView) empty.findViewById(R.id.b_retry)).setText("Retry");
                        empty.findViewById(R.id.b_retry).setOnClickListener(new InfoRefreshListener(InfoFragment.this));
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                lv.setEmptyView(pb);
            }

            /**
             * Every run of one or more "<br />", each followed by any whitespace, becomes exactly
             * two breaks. For example, "a<br />b" becomes "a<br /><br />b", and three breaks in a
             * row also become two.
             */
            private String removeMultipleLineBreaks(String description) {
                return description.replaceAll("(<br />\\s*)+", "<br /><br />");
            }
        }
    }

    /**
     * The bottom pages. The count starts at 1 (info only), and LoadInfo raises it to 2. Positions
     * beyond the handled ones yield a null fragment or title.
     */
    public class PagerAdapterBottom extends FragmentStatePagerAdapter {
        private int count = 1;

        public PagerAdapterBottom(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = InfoFragment.newInstance();
                    break;
                case 1:
                    fragment = CommentsFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "Info";
                    break;
                case 1:
                    title = "Comments";
                    break;
                case 2:
                    title = "Related";
                    break;
            }
            return title;
        }

        /**
         * Any exception from the pager refresh is printed rather than thrown.
         */
        public void setCount(int count) {
            this.count = count;
            try {
                notifyDataSetChanged();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * While the video plays, it publishes the position every 500 ms. It stops when isPlaying turns
     * false after a pause, the end of playback or a reset. play() reads isRunning so that it never
     * starts a second loop.
     */
    private class ProgressUpdater extends AsyncTask<String, Integer, String> {
        private boolean isRunning;
        private final int UPDATE_INTERVAL = 500;

        @Override
        protected String doInBackground(String... urls) {
            try {
                isRunning = true;
                while (isPlaying()) {
                    publishProgress(mVideo.getCurrentPosition());
                    Thread.sleep(UPDATE_INTERVAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public boolean isRunning() {
            return isRunning;
        }

        @Override
        protected void onPostExecute(String result) {
            isRunning = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread and moves the seek bar, the elapsed time and the resume
            // position together.
            setElapsed(values[0]);
        }
    }

    /**
     * Deletes the item from favorites. Only a null result flips the flag, updates the icon and
     * refreshes the widget, and any other text is shown as an error.
     */
    public class RemoveFavorite extends AsyncTask<Integer, Void, String> {
        @Override
        protected synchronized String doInBackground(Integer... urls) {
            return Common.removeFavorite(mItem);
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled()) {
                if (result == null) {
                    mItem.isFavorite = false;
                    setFavoriteIcon(false);
                    refreshWidget();
                } else
                    Toast.makeText(instance, "Error: " + result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
