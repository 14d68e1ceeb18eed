/*
 * Shows one block of text on a singer or album page. newInstance stores the text in the argument
 * bundle, onCreate copies it into info, and onCreateView inflates the layout once and puts the
 * text into text_info. Later calls return the same view. The selection hooks from BasePageFragment
 * do nothing here.
 */
package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;

/**
 * Info tab of the singer and album pages: shows the description text it was created with.
 */
public class SingerInfoFragment extends BasePageFragment {
    /**
     * The key under which newInstance stores the text and onCreate reads it back.
     */
    private static final String ARG_INFO = "info";

    private String info;
    private View rootView;

    /**
     * The text goes through setArguments rather than a field, so it survives in the bundle that
     * Android restores when it recreates the fragment.
     */
    public static SingerInfoFragment newInstance(String info) {
        SingerInfoFragment fragment = new SingerInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INFO, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String classNameString() {
        return "SingerInfoFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            info = getArguments().getString(ARG_INFO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and filled only on the first call. Later calls reuse it without
        // setting the text again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_singer_info, container, false);
            ((TextView) rootView.findViewById(R.id.text_info)).setText(info);
        }
        // The cached view may still sit in its old container.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onUnSelected() {
    }
}
