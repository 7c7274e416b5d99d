package com.gartevia.liveleakviewer;

import android.view.View;
import android.widget.Spinner;

/**
 * Reloads comments with the sort type currently selected in the spinner
 *
 */
class CommentsSpinnerClickListener implements View.OnClickListener {
    final VideoDetailActivity.CommentsFragment outer;
    private final Spinner spinner;

    CommentsSpinnerClickListener(VideoDetailActivity.CommentsFragment outer, Spinner spinner) {
        this.outer = outer;
        this.spinner = spinner;
    }

    /**
     * Reloads comments with the spinner's selected sorting when clicked
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // getSelectedItemPosition() returns AdapterView.INVALID_POSITION (-1) when nothing is
        // selected, and that value reaches selectItem unchecked.
        outer.selectItem(spinner.getSelectedItemPosition());
    }
}
