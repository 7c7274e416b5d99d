package com.gartevia.liveleakviewer;

/**
 * Reloads comments when a sort type has been selected
 *
 */
class CommentsSelectionListener implements android.widget.AdapterView.OnItemSelectedListener {
    /**
     * The selection state lives on the fragment, so the skip-first rule holds per fragment
     * instance.
     */
    final VideoDetailActivity.CommentsFragment outer;

    CommentsSelectionListener(VideoDetailActivity.CommentsFragment outer) {
        this.outer = outer;
    }

    /**
     * Callback method to be invoked when an item in this view has been selected. This callback is invoked only when the newly selected position is different from the previously selected position or if there was no previously selected position.
     *
     * @param adapterView AdapterView with observable selection
     * @param view        View within the AdapterView that was clicked
     * @param position    Position of the view in the adapter.
     * @param id          ID of the item in the adapter
     */
    @Override
    public void onItemSelected(final android.widget.AdapterView<?> adapterView, android.view.View view, final int position, long id) {
        // Skip the initial selection made when the spinner is set up
        if (!outer.isFirstSelection)
            outer.selectItem(position);
        else {
            // Only the first callback is dropped. If the flag is not true when the spinner is set
            // up, its initial selection triggers a reload. If it is true later, the user's next
            // real choice is ignored.
            outer.isFirstSelection = false;
        }
    }

    /** Callback method to be invoked when the selection disappears from this view. The selection can disappear for instance when touch is activated or when the adapter becomes empty.
     * @param adapterView The AdapterView that now contains no selected item.
     */
    @Override
    public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
        // Do nothing
    }
}
