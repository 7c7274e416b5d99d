package com.gartevia.liveleakviewer;

import android.view.View;

/**
 * Retries loading video information
 *
 */
class InfoRefreshListener implements View.OnClickListener {
    final VideoDetailActivity.InfoFragment outer;

    InfoRefreshListener(VideoDetailActivity.InfoFragment outer) {
        this.outer = outer;
    }

    /**
     * Restarts info loading
     *
     * @param view view for which retry was clicked
     */
    @Override
    public void onClick(View view) {
        // Start loading the information
        outer.startLoadInfo();
        // The empty view is hidden after the load starts, and VideoDetailActivity.instance must be
        // set by then.
        VideoDetailActivity.instance.hideView(outer.empty);
    }
}
