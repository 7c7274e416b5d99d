package com.gartevia.liveleakviewer;

import android.view.View;

/**
 * Retries loading comments
 *
 */
class CommentsRefreshListener implements View.OnClickListener {
    final VideoDetailActivity.CommentsFragment outer;

    CommentsRefreshListener(VideoDetailActivity.CommentsFragment outer) {
        this.outer = outer;
    }

    /**
     * Reloads comments sorted by highest score and hides the empty view
     *
     * @param view View passed
     */
    @Override
    public void onClick(View view) {
        // Retrying always uses the highest_score sort, whatever the spinner currently shows.
        outer.loadComments("http://www.liveleak.com/comment?a=browse&container_id=comment_container&&ajax=1&sort_by=highest_score&item_token=");
        // VideoDetailActivity.instance must be set before this click arrives.
        VideoDetailActivity.instance.hideView(outer.empty);

    }
}
