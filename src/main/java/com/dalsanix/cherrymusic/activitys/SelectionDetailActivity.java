package com.dalsanix.cherrymusic.activitys;

/**
 * Shows one selection, passed in as the "selection" extra, from the related selections of the
 * playing song: the same screen as SelectionActivity, registered under its own name.
 */
public class SelectionDetailActivity extends SelectionActivity {

    /**
     * Returns this screen's own name instead of the one it would inherit from SelectionActivity.
     */
    @Override
    String classNameString() {
        return "SelectionDetailActivity";
    }
}
