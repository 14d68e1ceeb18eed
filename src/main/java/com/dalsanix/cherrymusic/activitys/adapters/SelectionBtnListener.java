/*
 * Callbacks that SelectionAdapter2 fires from each card's favourite and play buttons.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.view.View;

import com.dalsanix.cherrymusic.models.Selection;

public interface SelectionBtnListener {

	public void onFav(View v, int id, Selection selection,
			boolean isFav);

	public void onPlay(Selection selection);
}
