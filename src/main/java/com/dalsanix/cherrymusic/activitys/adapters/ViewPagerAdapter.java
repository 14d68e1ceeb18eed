package com.dalsanix.cherrymusic.activitys.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager over a fixed list of already built views. Titles (for a tab layout) and page widths are
 * optional.
 */
public class ViewPagerAdapter extends PagerAdapter {

    /**
     * The same view objects are added and removed again as pages come and go, so none may sit in
     * another parent when added.
     */
    private final ArrayList<? extends View> views;
    private final ArrayList<String> titles;
    private final ArrayList<Float> pageWidths;

    /**
     * @param views      the pages, in order
     * @param titles     page titles, or null for none
     * @param pageWidths each page's width as a fraction of the pager, or null for full width
     */
    public ViewPagerAdapter(ArrayList<? extends View> views, ArrayList<String> titles,
                            ArrayList<Float> pageWidths) {
        this.views = views;
        this.titles = titles;
        this.pageWidths = pageWidths;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in the list, so it can be added again when the page comes back.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // When given, titles must have at least as many entries as views.
        return titles == null ? null : titles.get(position);
    }

    @Override
    public float getPageWidth(int position) {
        // For example 0.5f makes a page half the pager wide, so two fit side by side; pageWidths
        // must match views in length.
        return pageWidths == null ? 1f : pageWidths.get(position);
    }
}
