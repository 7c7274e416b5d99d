/*
 * Builds the detail screen for one video as an expandable list with up to three sections: a
 * description block, ten labeled detail rows, and one row per comma-separated tag. getGroupCount
 * and getChildrenCount derive the list's shape from the video item, and getChildView fills rows
 * from the same fields, so the counts and the switch cases must stay in step. The description is
 * rendered once from HTML, cached in infoView and returned on every later request. getSpannable
 * turns its http links into spans that open either an image viewer or a link. Tag rows open a
 * video list for that tag, and location and tag rows copy their text on a long press.
 */
package com.gartevia.liveleakviewer.content;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevia.liveleakviewer.R;
import com.gartevia.liveleakviewer.VideoListActivity;
import com.gartevia.liveleakviewer.tools.Common;

import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class InfoAdapterX extends BaseExpandableListAdapter {

    private final Activity activity;
    private final Videos.VideoItem data;
    private final LayoutInflater inflater;
    /**
     * Used by the long-press handlers on the location and tag rows to copy their text.
     */
    private final ClipboardManager clipboard;
    /**
     * Padding in pixels applied to all four sides of each section header.
     */
    private final int PADDING = 10;
    /**
     * Built on the first getChildView call for group 0 and reused for the adapter's lifetime, so
     * later changes to the video item never reach the description text.
     */
    private View infoView;

    public InfoAdapterX(Activity activity, Videos.VideoItem data) {
        this.activity = activity;
        this.data = data;

        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sets up the shared Common.imageLoader, whose URLImageParser the description uses, so it
        // must be ready before getChildView first runs for group 0.
        Common.openImageLoader(activity);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Returns the row count per section, and getChildView relies on it for its index ranges: one
     * description row, a fixed ten detail rows matching cases 0 to 9, and one row per tag entry;
     * any other position gets 0.
     */
    public int getChildrenCount(int groupPosition) {
        int ret = 0;
        switch(groupPosition) {
            case 0:
                ret = 1;
                break;
            case 1:
                ret = 10;
                break;
            case 2:
                if(Common.isStringValid(data.rss_tags)) {
                    // For "war, news," split drops the trailing empty string and yields 2 rows,
                    // while an inner empty entry as in "a,,b" still counts as a row.
                    ret = data.rss_tags.split(",").length;
                }
                break;
        }
        return ret;
    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String FORMAT_TITLE, FORMAT_HEADER;

        // Group 0 ignores convertView and always returns the cached infoView, filling it only
        // once.
        if(groupPosition == 0) {
            if(infoView  == null) {
                infoView = inflater.inflate(R.layout.activity_videodetail_info_item_description, null);
                final TextView info_text = infoView.findViewById(R.id.info_text);

                String header_title = data.url_title;
                String header_added = data.url_added;
                String header_uploader = data.rss_uploader;
                String header_location = data.url_location;

                // Only the title goes through Jsoup's basic-with-images whitelist before being
                // rendered as HTML; the other header fields are inserted as they are, and a
                // missing location becomes an empty string rather than N/A.
                header_title = Common.isStringValid(header_title) ? Jsoup.clean(header_title, Whitelist.basicWithImages()) : "N/A";
                header_added = Common.isStringValid(header_added) ? header_added : "N/A";
                header_uploader = Common.isStringValid(header_uploader) ? header_uploader : "N/A";
                header_location = Common.isStringValid(header_location) ? header_location : "";
                // A missing description is written back into the shared video item as "No
                // description", so anything else reading data sees that text afterwards.
                data.url_description = Common.isStringValid(data.url_description) ? data.url_description : "No description";

                // A line break is put before each "<img" so images in the title start on their own
                // line.
                FORMAT_TITLE = "<big><b><font color='#FFFFFF'>" + header_title.replace("<img", "<br><img") + "</font></b></big><br><br>";
                // Upper-casing with Locale.US keeps the location text independent of the device
                // language.
                FORMAT_HEADER = "<font color='#18d7e5'>Posted " + header_added + " by " + header_uploader + "<br><br>" + "<b>" + header_location.toUpperCase(Locale.US) + "</b> - </font><br><br>";

                if(data.url_description.contains("http://")) {
                    info_text.setMovementMethod(LinkMovementMethod.getInstance());
                    System.gc();
                } else {
                    info_text.setMovementMethod(ArrowKeyMovementMethod.getInstance());
                }

                // Title, header and description are joined into one HTML string, images load
                // through a parser bound to info_text, and getSpannable swaps the http links for
                // the app's own handlers.
                info_text.setText(getSpannable(FORMAT_TITLE + FORMAT_HEADER + data.url_description, Common.imageLoader.new URLImageParser(info_text), "http"), TextView.BufferType.SPANNABLE);
            }
            return infoView;
        }

        // A recycled view may be the cached description view, which has a different layout, so it
        // is never reused for a detail or tag row and a fresh child layout is inflated instead.
        if(convertView == null || convertView == infoView) {
            convertView = inflater.inflate(R.layout.activity_videodetail_info_item_child, null);
        }

        final TextView title = convertView.findViewById(R.id.info_title);
        final TextView info = convertView.findViewById(R.id.info_text);
        // Child views are recycled between detail and tag rows, so colors, handlers and
        // selectability are set again on every call rather than relying on what the view last
        // held.
        title.setTextColor(Color.GRAY);
        info.setTextColor(Color.WHITE);
        info.setOnLongClickListener(null); // reset the OnLongClickListener
        info.setOnClickListener(null); // reset the OnClickListener
        info.setTextIsSelectable(true);

        // Each detail case takes its label from string resources and shows the matching field, or
        // N/A when Common.isStringValid rejects it.
        if(groupPosition == 1) {
            switch (childPosition) {
                case 0:
                    title.setVisibility(View.VISIBLE);
                    title.setText(activity.getResources().getString(R.string.info_added) + ": ");
                    if(Common.isStringValid(data.url_added)) { info.setText(data.url_added); }
                    else { info.setText("N/A"); }
                    break;
                case 1:
                    title.setVisibility(View.VISIBLE);
                    title.setText(activity.getResources().getString(R.string.info_occurred) + ": ");
                    if(Common.isStringValid(data.url_occurred)) { info.setText(data.url_occurred); }
                    else { info.setText("N/A"); }
                    break;
                case 2:
                    title.setVisibility(View.VISIBLE);
                    title.setText(activity.getResources().getString(R.string.info_uploader) + ": ");
                    if(Common.isStringValid(data.rss_uploader)) { info.setText(data.rss_uploader); }
                    else { info.setText("N/A"); }
                    break;
                case 3:
                    title.setVisibility(View.VISIBLE);
                    title.setText(activity.getResources().getString(R.string.info_location) + ": ");
                    // The location row is not selectable; it shows underlined text, opens the
                    // location on a tap and copies it on a long press.
                    info.setTextIsSelectable(false);
                    if(Common.isStringValid(data.url_location)) {
                        SpannableString  span = new SpannableString(data.url_location);
                        span.setSpan(new UnderlineSpan(), 0, span.length(), 0);
                        info.setText(span);
                        info.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Common.openLocation(activity, data.url_location);
                            }
                        });
                        info.setOnLongClickListener(new View.OnLongClickListener() {
                            public boolean onLongClick(View v) {
                                Common.copyToClipboard(clipboard, activity, data.url_location);
                                return true;
                            }
                        });
                    } else { info.setText("N/A"); info.setOnClickListener(null); }
                    break;
                case 4:
                    title.setVisibility(View.VISIBLE);
                    title.setText(activity.getResources().getString(R.string.info_views) + ": ");
                    if(Common.isStringValid(data.url_views)) { info.setText(data.url_views); }
                    else { info.setText("N/A"); }
                    break;
                case 5:
                    title.setVisibility(View.VISIBLE);
                    title.setText(activity.getResources().getString(R.string.info_comments) + ": ");
                    if(Common.isStringValid(data.url_comments)) { info.setText(data.url_comments); }
                    else { info.setText("N/A"); }
                    break;
                case 6:
                    title.setVisibility(View.VISIBLE);
                    title.setText(activity.getResources().getString(R.string.info_votes) + ": ");
                    if(Common.isStringValid(data.url_votes)) { info.setText(data.url_votes); }
                    else { info.setText("N/A"); }
                    break;
                case 7:
                    title.setVisibility(View.VISIBLE);
                    title.setText(activity.getResources().getString(R.string.info_favorites) + ": ");
                    if(Common.isStringValid(data.url_favorites)) { info.setText(data.url_favorites); }
                    else { info.setText("N/A"); }
                    break;
                case 8:
                    title.setVisibility(View.VISIBLE);
                    title.setText(activity.getResources().getString(R.string.info_shared) + ": ");
                    if(Common.isStringValid(data.url_shared)) { info.setText(data.url_shared); }
                    else { info.setText("N/A"); }
                    break;
                case 9:
                    title.setVisibility(View.VISIBLE);
                    title.setText(activity.getResources().getString(R.string.info_updates) + ": ");
                    if(Common.isStringValid(data.url_updates)) { info.setText(data.url_updates); }
                    else { info.setText("N/A"); }
                    break;
            }
        } else if (groupPosition == 2) {
            // Tag rows have no label; the underlined tag text alone fills the row.
            title.setVisibility(View.GONE);
            info.setTextIsSelectable(false);
            if(Common.isStringValid(data.rss_tags)) {
                // The index comes from the same split as in getChildrenCount, so childPosition
                // stays in range while rss_tags is unchanged. An entry that is blank after trim
                // (as in "a,,b") leaves a row with no text and no handlers.
                final String tag = data.rss_tags.split(",")[childPosition].toUpperCase(Locale.US).trim();
                if(Common.isStringValid(tag)) {
                    SpannableString  span = new SpannableString(tag);
                    span.setSpan(new UnderlineSpan(), 0, span.length(), 0);
                    info.setText(span);
                    // A tap opens the list for the upper-cased, trimmed tag, and a long press
                    // copies that same text.
                    info.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openTag(tag);
                        }
                    });
                    info.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            Common.copyToClipboard(clipboard, activity, tag);
                            return true;
                        }
                    });
                } else info.setText("");
            }
        }

        return convertView;
    }

    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    public int getGroupCount() {
        // The tags section exists only when rss_tags is valid, the same test getChildrenCount uses
        // before returning rows for group 2.
        return (Common.isStringValid(data.rss_tags)) ? 3 : 2; // tags section is optional
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Section headers show an up arrow below the text and a bottom border while expanded, and a
     * down arrow with no border while collapsed; the title text is chosen by position: 0
     * description, 1 details, 2 tags.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		  
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_videodetail_info_item, null);
        }
        
        final TextView title = convertView.findViewById(R.id.info_title);
        title.setTextColor(Color.WHITE);

        Drawable d;

        if (isExpanded) {
          d = activity.getResources().getDrawable(R.drawable.text_icon_up);
          
        } else {
          d = activity.getResources().getDrawable(R.drawable.text_icon_down);
        }
        
        title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, d);
        title.setCompoundDrawablePadding(5);
        title.setBackgroundDrawable(isExpanded? activity.getResources().getDrawable(R.drawable.border_bottom) : null);
        title.setPadding(PADDING, PADDING, PADDING, PADDING);

        switch(groupPosition) {
            case 0:
                title.setText(activity.getResources().getString(R.string.info_description));
                break;
            case 1:
                title.setText(activity.getResources().getString(R.string.info_details));
                break;
            case 2:
                title.setText(activity.getResources().getString(R.string.info_tags));
                break;
        }

        return convertView;
    }

    /**
     * Ids are positional. getChildId returns the child's own position.
     */
    public boolean hasStableIds() { return true; }
	
    public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

    /**
     * Vibrates, then starts VideoListActivity with the tag under the "String" extra and the fixed
     * value 100 under "Channel".
     */
    private void openTag(String tag) {
        Common.vibrate();
        Intent intent = new Intent(activity, VideoListActivity.class);
        intent.putExtra("Channel", 100);
        intent.putExtra("String", tag);
        Common.startActivity(activity, intent);
    }

    /**
     * Parses the HTML with the given image getter, then replaces each link whose URL starts with
     * scheme plus "://" with a MyUrlSpan subclass over the same range and with the same flags;
     * links with other schemes keep their plain URLSpan. The cast relies on Html.fromHtml
     * returning a SpannableStringBuilder.
     */
    private SpannableStringBuilder getSpannable(String html, Html.ImageGetter imgGetter, String scheme) {
        SpannableStringBuilder b = (SpannableStringBuilder) Html.fromHtml(html, imgGetter, null);

        for (URLSpan s: b.getSpans(0, b.length(), URLSpan.class)) {
            final String s_url = s.getURL();

            if (s_url.startsWith(scheme+"://")) {
                try {
                    URLSpan newSpan = new MyUrlSpan(s_url.substring(scheme.length()+3)){
                      
                        // Uses the full s_url, not the span's stripped URL. A URL containing .jpg,
                        // .jpeg, .gif or .png anywhere, not only at the end, opens in the image
                        // viewer titled with the video title; any other URL opens as a link.
                        public void onClick(View view) {
                          
                            if((s_url.contains(".jpg") || s_url.contains(".jpeg") || s_url.contains(".gif") || s_url.contains(".png"))) {
                                Log.i("test", s_url + " contains image ext");
                                Common.openImage(activity, s_url, data.url_title);
                            } else {                            
                                Common.openLink(activity, s_url, null);
                            }
                        }
                      
                        // Shows the full URL in a long toast and reports the long click as
                        // handled.
                        public boolean onLongClick(View v) {
                            Toast.makeText(activity, "URL: " + s_url, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    };

                    // The new span is added before the old one is removed, because getSpanStart,
                    // getSpanEnd and getSpanFlags can only find s while it is still attached.
                    b.setSpan(newSpan, b.getSpanStart(s), b.getSpanEnd(s), b.getSpanFlags(s));
                    b.removeSpan(s);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }

        return b;
    }

    /**
     * A URLSpan that is also a long-click listener; its own onLongClick does nothing and returns
     * false, and the anonymous subclass in getSpannable overrides both click handlers.
     */
    public class MyUrlSpan extends URLSpan implements View.OnLongClickListener {
        public MyUrlSpan(String string) {
            super(string);
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

}

// END OF FILE
