/*
 * Keeps a selection flag for a paged fragment; setSelected stores it and calls onSelected or
 * onUnSelected immediately, and onResume calls onSelected again while the fragment stays selected.
 */
package com.dalsanix.cherrymusic.activitys;

public abstract class BasePageFragment extends BaseFragment {
    protected boolean mSelected = false;

    public void setSelected(boolean selected) {
        mSelected = selected;
        if (selected) {
            onSelected();
        } else {
            onUnSelected();
        }
    }

    protected boolean isSelected() {
        return mSelected;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSelected()) {
            onSelected();
        }
    }

    public abstract void onSelected();

    public abstract void onUnSelected();

}
