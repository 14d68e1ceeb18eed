/*
 * Callbacks a host implements for pet screens: swapping fragments, a back press with a boolean
 * result, task and dress-up clicks, showing or hiding the pet fragment, and soulmate sharing and
 * clicks.
 */
package com.dalsanix.cherrymusic.activitys.listener;

import android.support.v4.app.Fragment;

import com.dalsanix.cherrymusic.models.SoulmateFeed;

/**
 * 与宠物交互的引导类
 */
public interface OnPetFragmentListener {
    public void replaceFragment(Fragment fragment);

    public boolean onPetBackClicked();

    public void onTaskClicked();

    public void onDressUpBtnClicked();

    public void showPetFragment(boolean show);

    public void onSoulmateShare(SoulmateFeed feed);

    public void onSoulmateClicked();
}
