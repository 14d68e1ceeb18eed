/*
 * Shared state for header listeners: the list, the outer header and its recorded height.
 */
package com.dalsanix.cherrymusic.views;

import android.view.View;
import android.widget.ListView;

public class ListViewHeaderViewBinder {

    ListView mListView;

    View outView;

    int minHeaderHeight;

}
