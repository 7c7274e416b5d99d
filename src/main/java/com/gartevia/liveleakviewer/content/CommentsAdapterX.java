/*
 * Shows top-level comments as expandable groups whose children are each comment's replies. Group
 * and child rows both go through one binder, which fills a recycled row layout with text, colours,
 * margins, images and listeners. While the list scrolls, the binder skips images and listeners. A
 * scroll listener refreshes the list once scrolling stops, so rows then get the full binding.
 * Tapping a group toggles it and may start a background fetch of more replies; the running task
 * sits in a field so the binder can show a spinner on that group's last reply.
 */
package com.gartevia.liveleakviewer.content;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.gartevia.liveleakviewer.R;
import com.gartevia.liveleakviewer.content.Comments.CommentItem;
import com.gartevia.liveleakviewer.tools.Common;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;

/**
 * Adapter for comments in an expandable list view
 */
public class CommentsAdapterX extends BaseExpandableListAdapter {

	// variables
	private final Activity activity;
	/**
	 * Group positions index straight into this list, and a group's child positions index into that
	 * item's REPLIES.
	 */
	private final ArrayList<CommentItem> data;
	private final LayoutInflater inflater;
	private final ExpandableListView lv;
	private final ClipboardManager clipboard;

	/**
	 * These are raw pixel values passed to setMargins and setPadding.
	 */
	private final int LEFT_PAD = 7, BOTTOM_PAD = 10, PADDING = 5;

	/**
	 * Non-null only while a reply fetch runs; its groupPOS picks the group whose last reply shows
	 * the spinner.
	 */
	private LoadMoreReplies loadMoreReplies;
	/**
	 * Once a long press sets textIsSelectable, it stays true for the adapter's lifetime.
	 * isScrolling is written by the scroll listener and read by the binder and the delayed
	 * refresh.
	 */
	private boolean textIsSelectable, isScrolling;

	public CommentsAdapterX(final Activity activity, ArrayList<CommentItem> data, ExpandableListView lv) {
		this.activity = activity;
		this.data = data;
		this.lv = lv;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Runs before any row is bound; getCommentView later displays images through
		// Common.imageLoader.
		Common.openImageLoader(activity);

		this.lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != SCROLL_STATE_IDLE) {
					isScrolling = true;
				} else {
					isScrolling = false;
					// The 50 ms delay lets a quick new fling set isScrolling again, which skips
					// the refresh. Otherwise every visible row is rebound with the images and
					// listeners skipped during the scroll.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The timer's one task has run, so its thread ends
							timer.cancel();
							// The timer runs on its own thread, and notifyDataSetChanged must run
							// on the UI thread.
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (!isScrolling) {
										notifyDataSetChanged();
									}
								}
							});
						}
					}, 50);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose REPLIES list is empty has no child rows to expand into.
		return data.get(groupPosition).REPLIES.size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return getCommentView(groupPosition, childPosition, false, convertView, parent, true);
	}

	/**
	 * Binds one row for a group or a reply. Every field is reset on each call because convertView
	 * may still hold another comment's state.
	 */
	private View getCommentView(final int groupPosition, final int childPosition, boolean isExpanded, View convertView, ViewGroup parent,
			final boolean isReply) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_videodetail_comment_item, null);
		}

		final CommentItem comment;

		// For a group row, childPosition is ignored; getGroupView passes 0.
		if (isReply) {
			comment = data.get(groupPosition).REPLIES.get(childPosition);
		} else {
			comment = data.get(groupPosition);
		}

		final TextView user = convertView.findViewById(R.id.comment_list_user);
		final TextView text = convertView.findViewById(R.id.comment_list_text);
		final TextView date = convertView.findViewById(R.id.comment_list_date);
		final TextView location = convertView.findViewById(R.id.comment_list_location);
		final TextView votes = convertView.findViewById(R.id.comment_list_votes);
		final ImageView avatar = convertView.findViewById(R.id.comment_list_avatar);
		final ImageView flag = convertView.findViewById(R.id.comment_list_flag);
		final ImageView extra = convertView.findViewById(R.id.comment_list_extra);
		final ProgressBar loadMoreProgress = convertView.findViewById(R.id.comment_load_more_progress);
		final RelativeLayout details = convertView.findViewById(R.id.comment_details);
		final ImageView indicator = convertView.findViewById(R.id.comment_list_indicator);

		if (!Common.isAnimationEnabled()) {
			disableLayoutAnimation(false, details);
		}

		// The spinner shows on the last reply of the group being loaded, never on the group row.
		loadMoreProgress.setVisibility(loadMoreReplies != null && groupPosition == loadMoreReplies.groupPOS && isReply && isLastReply(groupPosition, childPosition) ? View.VISIBLE : View.GONE);

		date.setTextColor(Color.GRAY);
		location.setTextColor(Color.LTGRAY);
		user.setTextColor(Color.WHITE);
		text.setTextColor(Color.WHITE);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) avatar.getLayoutParams();
		text.setPadding(0, PADDING, PADDING, PADDING);

		indicator.setImageResource(isExpanded ? R.drawable.icon_up : R.drawable.icon_down);
		// A group avatar gets a left margin of 7 and a reply avatar gets 47, so replies sit
		// indented under their parent.
		layoutParams.setMargins(isReply ? 47 : LEFT_PAD, PADDING, PADDING, BOTTOM_PAD);
		avatar.setLayoutParams(layoutParams);
		// Only group rows with at least one reply show the up or down arrow.
		indicator.setVisibility(!isReply && comment.REPLIES.size() > 0 ? View.VISIBLE : View.GONE);

		user.setText(Common.isStringValid(comment.user) ? Html.fromHtml(comment.user) : "N/A", BufferType.NORMAL);
		date.setText(Common.isStringValid(comment.date) ? Html.fromHtml(comment.date) : "N/A", BufferType.NORMAL);
		text.setText(Common.isStringValid(comment.text) ? Html.fromHtml(comment.text) : "N/A", BufferType.NORMAL);

		try {
			// The brackets are stripped before parsing. "(12)" gives 12 and green, and "(-3)"
			// gives -3 and red. Unparsable text such as "(x)" throws, which falls back to 0 and
			// gray. The finally block still shows the raw string, or "(0)" when it is not valid.
			setVotesColor(Common.isStringValid(comment.votes) ? Integer.parseInt(comment.votes.replace("(", "").replace(")", "")) : 0, votes);
		} catch (NumberFormatException e) {
			setVotesColor(0, votes);
		} finally {
			votes.setText(Common.isStringValid(comment.votes) ? comment.votes : "(0)", BufferType.NORMAL);
		}

		// The full binding runs only while the list is idle. During scrolling the else branch
		// blanks images and drops listeners until the post-scroll refresh rebinds the row.
		if (!isScrolling) {
			// Reply rows get no row click. Group rows toggle expansion on click.
			convertView.setOnClickListener(isReply ? null : groupExpandListener(isExpanded, lv, groupPosition, comment));
			// A group with two replies and no long press yet gets false here, so a tap on its text
			// expands the group. Replies, and groups without replies, get selectable text.
			text.setTextIsSelectable(shouldTextBeSelectable(isReply, comment));
			text.setOnClickListener(shouldTextBeSelectable(isReply, comment) ? null : groupExpandListener(isExpanded, lv, groupPosition, comment));
			text.setOnLongClickListener(shouldTextBeSelectable(isReply, comment) ? null : new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The flag is adapter-wide, so after one long press every row binds with
					// selectable text on its next bind. Text taps then stop expanding groups,
					// while the row click still does.
					textIsSelectable = true;
					text.setOnLongClickListener(null);
					text.setTextIsSelectable(shouldTextBeSelectable(isReply, comment));
					Toast.makeText(activity, "Text selection is now enabled", Toast.LENGTH_SHORT).show();
					return true;
				}
			});

			// A fixed default picture is used when the comment has no valid avatar.
			Common.imageLoader.DisplaySmallImage(Common.isStringValid(comment.avatar) ? comment.avatar : "http://edge.liveleak.com/80281E/u/u/ll2/no_profile_image.png", avatar);

			avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Common.openImage(activity, comment.avatar, comment.user);
				}
			});

			// The flag is hidden and set to a solid colour when absent, so a recycled row never
			// shows the previous comment's flag.
			if (Common.isStringValid(comment.flag)) {
				flag.setVisibility(View.VISIBLE);
				Common.imageLoader.DisplaySmallImage(comment.flag, flag);
			} else {
				flag.setVisibility(View.GONE);
				flag.setImageResource(R.color.Black);
			}

			// At most one badge is shown, checked in the order new user, premium, troll.
			if (comment.newUser) {
				extra.setVisibility(View.VISIBLE);
				Common.imageLoader.DisplaySmallImage("http://edge.liveleak.com/80281E/u/u/ll2/new_user_icon.png", extra);
			} else if (comment.premium) {
				extra.setVisibility(View.VISIBLE);
				Common.imageLoader.DisplaySmallImage("http://edge.liveleak.com/80281E/u/u/ll2/premium_star_icon.gif", extra);
			} else if (comment.troll) {
				extra.setVisibility(View.VISIBLE);
				Common.imageLoader.DisplaySmallImage("http://edge.liveleak.com/80281E/u/u/ll2/troll.gif", extra);
			} else {
				extra.setVisibility(View.GONE);
				extra.setImageResource(R.color.Black);
			}

			// A valid location is underlined. A tap opens it, and a long press copies it to the
			// clipboard.
			if (Common.isStringValid(comment.location)) {
				SpannableString span = new SpannableString(comment.location);
				span.setSpan(new UnderlineSpan(), 0, span.length(), 0);
				location.setText(span);

				location.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Common.openLocation(activity, comment.location);
					}
				});

				location.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Common.copyToClipboard(clipboard, activity, comment.location);
						return true;
					}
				});
			} else {
				// Listeners are cleared so a recycled row does not act on an earlier comment's
				// location.
				location.setText("N/A");
				location.setOnClickListener(null);
				location.setOnLongClickListener(null);
			}
		} else {
			// The raw location is set here without the "N/A" fallback. The images are made
			// transparent until the next full bind.
			location.setText(comment.location);
			location.setOnClickListener(null);
			location.setOnLongClickListener(null);
			avatar.setOnClickListener(null);
			avatar.setImageResource(android.R.color.transparent);
			flag.setImageResource(android.R.color.transparent);
			extra.setVisibility(View.GONE);
			extra.setImageResource(android.R.color.transparent);
			text.setOnClickListener(null);
			text.setOnLongClickListener(null);
			convertView.setOnClickListener(null);
		}

		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return data.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return getCommentView(groupPosition, 0, isExpanded, convertView, parent, false);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * isExpanded is the state captured when the row was bound, so the click toggles relative to
	 * what the row showed then.
	 */
	private OnClickListener groupExpandListener(final boolean isExpanded, final ExpandableListView lv, final int groupPosition, final CommentItem comment) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExpanded) {
					lv.collapseGroup(groupPosition);
				} else {
					lv.expandGroup(groupPosition);
				}

				// loadMore is cleared before the task starts, so a second tap cannot start another
				// fetch for this group. The last group never triggers a fetch.
				if (comment.loadMore && !isLastComment(groupPosition)) {
					comment.loadMore = false;
					loadMoreReplies = new LoadMoreReplies(groupPosition);
					loadMoreReplies.executeOnExecutor(Common.networkExecutor);
				}
			}
		};
	}

	private boolean isLastComment(int groupPosition) {
		return groupPosition == data.size() - 1;
	}

	/**
	 * With three replies, only child index 2 counts as last.
	 */
	private boolean isLastReply(int groupPosition, int childPosition) {
		return childPosition == data.get(groupPosition).REPLIES.size() - 1;
	}

	/**
	 * Removing the layout transition stops the details layout from animating its changes.
	 */
	private void disableLayoutAnimation(boolean deviceIsMin11, RelativeLayout layout) {
		layout.setLayoutTransition(null);
	}

	/**
	 * Only the sign matters: positive gives green, negative gives red, and zero gives gray.
	 */
	private void setVotesColor(int votes, TextView textView) {
		if (votes > 0) {
			textView.setTextColor(activity.getResources().getColor(R.color.Green));
		} else if (votes < 0) {
			textView.setTextColor(activity.getResources().getColor(R.color.Red));
		} else {
			textView.setTextColor(activity.getResources().getColor(R.color.Gray));
		}
	}

	/**
	 * Reply text is always selectable. Group text is selectable only after a long press or when
	 * the group has no replies.
	 */
	private boolean shouldTextBeSelectable(boolean isReply, CommentItem comment) {
		return (isReply || textIsSelectable || comment.REPLIES.size() == 0);
	}

	/**
	 * Loads the replies of a parent comment in the background.
	 */
	private class LoadMoreReplies extends AsyncTask<Integer, Void, String> {
		/**
		 * The parent comment's id is appended to this prefix to form the request.
		 */
		private final String URL = "http://www.liveleak.com/comment?a=browse&items_per_page=100&ajax=1&parent_comment_id=";
		/**
		 * Read by getCommentView on the UI thread to place the spinner.
		 */
		public final int groupPOS;
		private final CommentItem parentComment;
		private final String parentID;
		private HttpGet httpGet;

		/**
		 * The parent item is captured when the task is created, before it runs in the background.
		 */
		public LoadMoreReplies(int groupPosition) {
			this.groupPOS = groupPosition;
			this.parentComment = data.get(groupPOS);
			this.parentID = parentComment.id;
		}

		@Override
		protected synchronized String doInBackground(Integer... params) {
			String result = null;

			// When the parent id is not valid, no request is made and the result stays null;
			// onPostExecute still runs and refreshes.
			if (Common.isStringValid(parentID)) {
				try {
					// When safe mode is off, an extra query parameter is added.
					httpGet = new HttpGet(Common.isSafeModeOn(activity) ? URL + parentComment.id : URL + parentComment.id + "&safe_mode=off");
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					// HttpGet throws IllegalArgumentException for a malformed URI, and the task
					// then returns a message instead of a parse result.
					return "An illegal argument error has occurred";
				}

				// This runs on the network executor thread, so the parse must not touch any views.
				result = Common.parseComments(httpGet, null, true, parentComment);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. Clearing the field hides the spinner, and clearing loadMore
			// stops a repeat fetch; the refresh then shows the current replies.
			if (loadMoreReplies != null) {
				loadMoreReplies = null;
			}

			if (parentComment != null) {
				parentComment.loadMore = false;
			}

			notifyDataSetChanged();
		}
	}

}
