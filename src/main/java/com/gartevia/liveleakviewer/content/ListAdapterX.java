/*
 * Shows videos as an expandable list, with one group per video holding the title, thumbnail and
 * action buttons, and one child holding the date and description. A scroll listener keeps
 * isScrolling current; while it is set, getGroupView blanks the thumbnail and drops all row
 * handlers. 50 ms after scrolling stops, a timer calls notifyDataSetChanged on the UI thread so
 * visible rows are bound again in full. The favorite button runs AddFavorite or RemoveFavorite on
 * Common.internalExecutor, and their results update the item's flag and the button icon.
 * textIsSelectable is shared by all rows, so one long press on any title makes every title
 * selectable.
 */
package com.gartevia.liveleakviewer.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevia.liveleakviewer.R;
import com.gartevia.liveleakviewer.tools.Common;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ListAdapterX extends BaseExpandableListAdapter {  
	
    private final Activity activity;
    private final ExpandableListView lv;
    private final ArrayList<Videos.VideoItem> data;
    private final LayoutInflater inflater;
    
    /**
     * Written by the scroll listener and read by getGroupView and the delayed refresh; true for
     * any state other than idle, so both touch scrolling and flinging count.
     */
    private boolean isScrolling;
	/**
	 * Starts false and is only ever set to true, by a title long press; from then on titles lose
	 * their tap-to-expand handler.
	 */
	private boolean textIsSelectable;
    
    public ListAdapterX(final Activity activity, ArrayList<Videos.VideoItem> data, ExpandableListView lv) {
    	this.activity = activity;
    	this.data = data;
    	this.lv = lv;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sets up Common.imageLoader, which getGroupView uses to load thumbnails.
        Common.openImageLoader(activity);
        
        // Installing this listener replaces any scroll listener the list already had.
        this.lv.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){}
	        
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	                isScrolling = true;
	            } else {
	            	isScrolling = false;
	                // refresh the rows shortly after scrolling stops
	                final Timer timer = new Timer();
	                timer.schedule(new TimerTask() {
	                    @Override
	                    public void run() {
	                        // The timer's one task has run, so its thread ends
	                        timer.cancel();
	                        activity.runOnUiThread(new Runnable() {
	                            @Override
                                public void run() {
	                            	// isScrolling is checked again on the UI thread because a new
	                            	// scroll may have started within the 50 ms; the refresh is
	                            	// then skipped, and the next idle state schedules another.
	                            	if(!isScrolling) {
	                            		ListAdapterX.this.notifyDataSetChanged();
	                            	}
	                            }
	                        });
	                    }
	                }, 50);
	            }
	        }
        });
    }
    
    public boolean areAllItemsEnabled() { return true; }
    
    public boolean isChildSelectable(int groupPosition, int childPosition) { return false; }
    
    /**
     * Ids equal positions: a group's id is its position, and its single child's id is the same
     * group position.
     */
    public boolean hasStableIds() { return true; }

	@Override
    public Object getChild(int groupPosition, int childPosition) { return groupPosition; }

	@Override
	public long getChildId(int groupPosition, int childPosition) { return groupPosition; }
    
    /**
     * Every video has exactly one child row.
     */
    @Override
    public int getChildrenCount(int groupPosition) { return 1; }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {    	
        if (convertView == null) { convertView = inflater.inflate(R.layout.activity_video_list_item_child, null); }
        
        final TextView description = convertView.findViewById(R.id.video_list_description);
        // Viewed videos get gray text and others light gray; the text is the date, a blank line,
        // then the description or "No description".
        description.setTextColor(data.get(groupPosition).isViewed? Color.GRAY : Color.LTGRAY);
        description.setText(data.get(groupPosition).rss_date + "\n" + "\n");
        final String rss_desc = data.get(groupPosition).rss_description;
        
        if(Common.isStringValid(rss_desc)) {
        	description.append(rss_desc);
        } else {
        	description.append("No description");
        }

        return convertView;
    }
   
    @Override
    public Object getGroup(int groupPosition) { return groupPosition; }
    
    @Override
    public int getGroupCount() { return data.size(); }

    @Override
    public long getGroupId(int groupPosition) { return groupPosition; }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {    	
        if (convertView == null) { convertView = inflater.inflate(R.layout.activity_video_list_item, null); }
        
        final Videos.VideoItem video = data.get(groupPosition);

        final TextView title = convertView.findViewById(R.id.video_list_title);
        final ImageView preview = convertView.findViewById(R.id.video_list_preview);
        final ImageView indicator = convertView.findViewById(R.id.video_list_indicator);
        final TextView extra = convertView.findViewById(R.id.video_list_extra);
        final ImageButton share = convertView.findViewById(R.id.video_list_share);
        final ImageButton favorite = convertView.findViewById(R.id.video_list_favorite);
        final ImageButton open = convertView.findViewById(R.id.video_list_open);
        
        final RelativeLayout layout = convertView.findViewById(R.id.video_list_layout);
        // Expanded rows get a bottom border and show the uploader line; collapsed rows hide it
        // with INVISIBLE, so its space stays reserved.
        layout.setBackgroundDrawable(isExpanded? activity.getResources().getDrawable(R.drawable.border_bottom) : null);
        
        title.setTextColor(video.isViewed? Color.GRAY : Color.WHITE);
        extra.setTextColor(Common.COLOR_BLUE);
        extra.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);
        
        indicator.setImageResource(isExpanded? R.drawable.icon_up : R.drawable.icon_down);
        indicator.setVisibility(View.VISIBLE);
        
        if(Common.isStringValid(video.rss_title)) {

        	// Highlight spans are rewritten before Html.fromHtml renders the title, so <span
        	// class="highlight">x</span> becomes x in bold with the accent color.
        	if (video.rss_title.contains("<span")) {
        		title.setText(Html.fromHtml(video.rss_title.replace("<span class=\"highlight\">", "<font color='#18d7e5'><b>").replace("</span>", "</b></font>")), TextView.BufferType.SPANNABLE);
        	} else {
        		title.setText(Html.fromHtml(video.rss_title), TextView.BufferType.SPANNABLE);
        	}
        } else {
        	title.setText("N/A");
        }

        preview.setBackgroundResource(video.isViewed ? R.drawable.border_image_viewed : R.drawable.border_image);
        toggleFavoriteIcon(favorite, video.isFavorite);
        
        // Full binding happens only while idle; during a scroll, thumbnail loading and all
        // handlers are skipped until the delayed refresh rebinds the rows.
        if(!isScrolling) {
			// The listener captures the expanded state of this binding; each later binding
			// installs a new one with the current state.
			convertView.setOnClickListener(groupExpandListener(isExpanded, lv, groupPosition)); // Clicking on row expands/contracts it
			
			title.setTextIsSelectable(textIsSelectable);

			// While titles are selectable they get no click or long-click handler, so touches go
			// to text selection.
			title.setOnClickListener(textIsSelectable? null : groupExpandListener(isExpanded, lv, groupPosition)); // Clicking on title expands/contracts the row
			title.setOnLongClickListener(textIsSelectable? null : new View.OnLongClickListener() { // Allow highlighting title text

				public boolean onLongClick(View v) {
					// The flag is adapter-wide: this title switches at once, and other titles pick
					// it up when they are next bound.
					textIsSelectable = true;
					title.setOnLongClickListener(null);
					title.setTextIsSelectable(textIsSelectable);
					Toast.makeText(activity, "Text selection is now enabled", Toast.LENGTH_SHORT).show();
					return true;
				}
			});

        	Common.imageLoader.DisplaySmallImage(video.rss_thumbnail, preview);
			
			extra.setText(Common.isStringValid(video.rss_uploader) ? "Posted by " + video.rss_uploader : "Posted by N/A");
			
			// Preview, share and open look up the item by position when clicked.
			preview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Common.openVideoDetail(activity, data.get(groupPosition).rss_url);
					return;
				}
			});
			
			favorite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The favorite flag is read when the button is tapped, so once a task has
					// finished, the next tap runs the opposite task.
					if (video.isFavorite) {
						new RemoveFavorite(favorite).executeOnExecutor(Common.internalExecutor, groupPosition);
					} else {
						new AddFavorite(favorite).executeOnExecutor(Common.internalExecutor, groupPosition);
					}	
					
					return;
				}
			});
			
			share.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Common.shareLink(activity, "LiveLeak", "Link:", data.get(groupPosition).rss_url);
					return;
				}
			});
        			
			open.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Common.openVideoDetail(activity, data.get(groupPosition).rss_url);
					return;
				}
			});
        } else {
        	// Clears the thumbnail so a recycled row does not show another video's image while
        	// scrolling.
        	preview.setImageResource(android.R.color.transparent);
        	preview.setOnClickListener(null);
        	convertView.setOnClickListener(null);
        	title.setOnClickListener(null);
			title.setOnLongClickListener(null);
        	preview.setOnClickListener(null);
        	favorite.setOnClickListener(null);
        	share.setOnClickListener(null);
        	open.setOnClickListener(null);
        }//if
        
        return convertView;
    }
    
    /**
     * Returns a listener that collapses the group if it was expanded when bound and expands it
     * otherwise.
     */
    private View.OnClickListener groupExpandListener(final boolean isExpanded, final ExpandableListView lv, final int groupPosition) {
    	return new View.OnClickListener() {
    		public void onClick(View v) {
    			if(isExpanded) {
    				lv.collapseGroup(groupPosition);
    			} else {
    				lv.expandGroup(groupPosition);
    			}
        		return;
    		}
    	};
    }
    
    private void toggleFavoriteIcon(ImageView favorite, final boolean isFavorite) {
    	favorite.setImageResource(isFavorite ? R.drawable.icon_favorite_on : R.drawable.icon_favorite_off);
    }

    /**
     * Runs Common.addFavorite for the item at the given position off the UI thread. A null result
     * means success, so the item's flag and the icon are then set on the UI thread; a result
     * containing "19" is shown as a duplicate and anything else as an error.
     */
    public class AddFavorite extends AsyncTask<Integer, Void, String> {
        private int pos;
        private ImageView favorite;

        public AddFavorite(ImageView favorite) {
            this.favorite = favorite;
        }

        @Override
        protected synchronized String doInBackground(Integer... positions) {
        	pos = positions[0];
            return Common.addFavorite(data.get(pos));
        }

        @Override
        protected void onPostExecute(String result) {
        	// A cancelled task changes neither the data nor the icon.
        	if(!isCancelled()) {
	            if(result == null) {
	            	data.get(pos).isFavorite = true;
	                toggleFavoriteIcon(favorite, true);
	                
	            } else if (result.contains("19")) { // SQLITE_CONSTRAINT
	                Toast.makeText(activity, "Duplicate item", Toast.LENGTH_SHORT).show();
	            } else {
	                Toast.makeText(activity, "Error: " + result, Toast.LENGTH_SHORT).show();
	            }//if
        	}//if
        }//onPostExecute
    }
	
	/**
	 * Removal counterpart of AddFavorite; any non-null result is shown as an error, and the item
	 * keeps its favorite flag.
	 */
	public class RemoveFavorite extends AsyncTask<Integer, Void, String> {
        private int pos;
        private ImageView favorite;

        public RemoveFavorite(ImageView favorite) {
            this.favorite = favorite;
        }

        @Override
        protected synchronized String doInBackground(Integer... positions) {
        	pos = positions[0];
            return Common.removeFavorite(data.get(pos));
        }

        @Override
        protected void onPostExecute(String result) {
        	if(!isCancelled()) {
	            if(result == null) {
	            	data.get(pos).isFavorite = false;
	                toggleFavoriteIcon(favorite, false);
	                
	            } else {
	                Toast.makeText(activity, "Error: " + result, Toast.LENGTH_SHORT).show();
	            }//if
        	}//if
        }//onPostExecute
    }
}

// END OF FILE
