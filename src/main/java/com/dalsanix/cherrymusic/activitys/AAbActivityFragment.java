/*
 * Supplies a fragment whose whole view is the inflated fragment_aab layout, with no state or
 * behaviour of its own.
 */
package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsanix.cherrymusic.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class AAbActivityFragment extends Fragment {


    public AAbActivityFragment() {
    }

    /**
     * 为fragment创建视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The false flag returns the inflated layout without attaching it, because the fragment
        // manager adds the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_aab, container, false);
    }
	
}
