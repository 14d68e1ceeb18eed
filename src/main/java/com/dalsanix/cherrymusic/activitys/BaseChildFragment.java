/*
 * Maps a "child shown" flag onto onChildShow and onChildHide. pause() and resume() flip the flag
 * and fire the matching callback at once, while the lifecycle onResume and onPause fire them again
 * only while the flag is true. setChildShown changes the flag without firing either callback.
 */
package com.dalsanix.cherrymusic.activitys;

public abstract class BaseChildFragment extends BaseFragment {

    private boolean childShown = false;

    public boolean isChildShown() {
        return childShown;
    }

    public void setChildShown(boolean childShown) {
        this.childShown = childShown;
    }

    public void pause() {
        this.childShown = false;
        onChildHide();
    }

    public void resume() {
        this.childShown = true;
        onChildShow();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (childShown) {
            onChildShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (childShown) {
            onChildHide();
        }
    }

    public abstract void onChildHide();

    public abstract void onChildShow();
}
