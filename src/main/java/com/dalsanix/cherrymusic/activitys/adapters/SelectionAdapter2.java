/*
 * Adapts Selection entries to cards with a title, listen count, favourite button and play button,
 * forwarding clicks to a SelectionBtnListener. Covers load through a FadeInImageLoader backed by
 * this adapter's own BitmapCache and the app's request queue. On every bind, the play icon follows
 * MusicController.isCurrentSelectionPlaying and the favourite button's selected state follows
 * app.isMyFav. Entries that are null or have best_id -1 render as an empty untagged View.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.images.BitmapCache;
import com.dalsanix.cherrymusic.images.FadeInImageLoader;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

import java.util.ArrayList;

public class SelectionAdapter2 extends BaseAdapter {

	private final ArrayList<Selection> selectionArrayList;
	private final LayoutInflater inflater;
	private Context context;

	/**
	 * Set in the constructor: the screen width, less two 4dp margins and 20 more, goes through
	 * getSelectionCoverHeight, and 20 is added back. For a 1080px screen where 4dp is 12px, 1080 -
	 * 24 - 20 = 1036 is passed in, and the result is raised by 20.
	 */
	private int imageHeight = -1;
	private MusicController controller;

	private final int icPlayID;
	private final int icPauseID;
	private final SelectionBtnListener handler;
	/**
	 * Owned by this adapter and released in destroy.
	 */
	private BitmapCache bitmapCache;
	private FadeInImageLoader imageLoader;
	private CherryMusicApp app;
	
	public SelectionAdapter2(Context context,
			ArrayList<Selection> selectionArrayList,
			SelectionBtnListener handler) {
		this.context = context;
		this.selectionArrayList = selectionArrayList;
		this.inflater = LayoutInflater.from(context);
		this.app = (CherryMusicApp) context.getApplicationContext();
		this.handler = handler;

		int screenWidth = DisplayUtils.getScreenWidth(context);
		imageHeight = DisplayUtils.getSelectionCoverHeight(screenWidth
				- DisplayUtils.dip2px(context, 4) * 2 - 20) + 20;

		controller = ((CherryMusicApp) context.getApplicationContext())
				.getMusicController();
		icPlayID = R.drawable.theme_pink_ic_play;
		icPauseID = R.drawable.theme_pink_pause;

		bitmapCache = new BitmapCache();
		imageLoader = new FadeInImageLoader(app.getRequestQueue(), bitmapCache);
	}

	@Override
	public int getCount() {
		return selectionArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return selectionArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.layout_selection_item,
					parent, false);
			holder = new ViewHolder(convertView);

			ViewGroup.LayoutParams params = holder.image.getLayoutParams();
			params.height = imageHeight;
			holder.image.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Selection selection = selectionArrayList.get(position);
		// The replacement View has no tag, so when it returns as convertView a real card is
		// inflated.
		if (selection == null || selection.getBest_id() == -1) {
			convertView = new View(context);
		} else {
			holder.textName.setText(selection.getTitle());

			if (selection.getListen_count() < 0) {
				holder.textListen.setVisibility(View.GONE);
			} else {
				String listenCount = app.getString(R.string.listen_count,
						selection.getListen_count());
				holder.textListen.setText(listenCount);
				holder.textListen.setVisibility(View.VISIBLE);
			}

			// The favourite key is the best_id as a string, so id 12 is looked up as "12"; the
			// button's tag keeps the int id.
			boolean isMyFav = app.isMyFav("" + selection.getBest_id());
			holder.btnFav.setSelected(isMyFav);
			holder.btnFav.setTag(selection.getBest_id());
			// The listeners are replaced on each bind so that they capture the entry now at this
			// position. The click sends the opposite of the button's current selected state as the
			// requested state, together with the button itself.
			holder.btnFav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (handler != null) {
						handler.onFav(holder.btnFav, selection.getBest_id(),
								selection, !holder.btnFav.isSelected());
					}
				}
			});

			holder.btnPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (handler != null) {
						handler.onPlay(selection);
					}
				}
			});

			// Shows the pause icon only for the selection the controller reports as playing, and
			// the play icon for every other card.
			if (controller.isCurrentSelectionPlaying(selection.getBest_id())) {
				holder.btnPlay.setImageResource(icPauseID);
			} else {
				holder.btnPlay.setImageResource(icPlayID);
			}

			if (!TextUtils.isEmpty(selection.getImg())) {
			     // bg_selection serves as both the default and the error image while the fading
			     // load runs.
			     imageLoader.get(HttpURLUtil.getFullURL(selection.getImg()), FadeInImageLoader.getImageListener(holder.image, R.drawable.bg_selection, R.drawable.bg_selection));
			} else {
				holder.image
						.setImageResource(R.drawable.bg_selection);
			}
		}

		return convertView;
	}

	class ViewHolder {
		final ImageView image;
		final TextView textName;
		final TextView textListen;
		final ImageButton btnFav;
		final ImageButton btnPlay;
		final View viewLine;

		public ViewHolder(View convertView) {
			image = (ImageView) convertView.findViewById(R.id.image);
			textName = (TextView) convertView.findViewById(R.id.text_name);
			textListen = (TextView) convertView.findViewById(R.id.text_listen);
			btnFav = (ImageButton) convertView.findViewById(R.id.btn_fav);
			btnPlay = (ImageButton) convertView.findViewById(R.id.btn_play);
			viewLine = convertView.findViewById(R.id.view_line);
		}
	}

	/**
	 * Clears the caller's list and the bitmap cache and drops the controller; getView must not run
	 * afterwards.
	 */
	public void destroy() {
		app = null;
		controller = null;
		selectionArrayList.clear();
		bitmapCache.destroy();
	}
}
