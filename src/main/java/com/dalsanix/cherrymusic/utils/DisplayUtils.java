package com.dalsanix.cherrymusic.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Screen sizes, dp to px, and the heights of the app's cover images, each a fixed proportion of
 * the width it is shown at.
 */
public class DisplayUtils {

    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest instead of truncating. For example, 7dp at density 1.5 is
        // 10.5, which becomes 11.
        return (int) (dipValue * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    //精选封面 16:9
    public static int getSelectionCoverHeight(int width) {
        // Multiplying before dividing keeps precision. A width of 1080 gives 607 (607.5 rounded
        // down).
        return width * 9 / 16;
    }

    //精选页顶部轮播 2:1
    public static int getBestTopCoverHeight(int width) {
        return width / 2;
    }

    //精选页两栏广告 4:3
    public static int getColumnCoverHeight(int width) {
        return width * 3 / 4;
    }

    //独立音乐人 3:2
    public static int getIndepMusicianImgHeight(int width) {
        return width * 2 / 3;
    }

    //电台图片 4:3
    public static int getRadioCoverHeight(int width) {
        return width * 3 / 4;
    }

    //歌手/专辑封面 4:3
    public static int getSingerCoverHeight(int width) {
        return width * 3 / 4;
    }

    /**
     * Sets the list's height to the sum of all its rows and dividers, so a list inside a scrolling
     * parent shows every row. Call after the adapter is set or its data changed.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Needs an adapter to be set; with none set, this throws.
        ListAdapter adapter = listView.getAdapter();
        // Once the list is laid out, rows fit within its width. Before the first layout the width
        // is 0, so rows measure at their natural width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView inflates a new row for every position on each call.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: n rows take n-1 dividers, and an empty list takes none.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }
}
