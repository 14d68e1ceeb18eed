/*
 * Adapts a list of Selection entries to ListView cards built from layout_selection_item. The
 * constructor derives the cover height from the screen width, and that height is applied to each
 * newly inflated card. Entries that are null or have best_id -1 render as an empty plain View.
 * Every other entry shows its content text, an optional listen count and a Glide-loaded cover.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

import java.util.ArrayList;

public class SelectionAdapter extends BaseAdapter {

	private final ArrayList<Selection> selectionArrayList;
	private final LayoutInflater inflater;
	private Context context;

	/**
	 * Cover height in pixels, replaced in the constructor by the value derived from the screen
	 * width.
	 */
	private int imageHeight = -1;

	public SelectionAdapter(Context context,
			ArrayList<Selection> selectionArrayList,
			SelectionBtnListener handler) {
		this.context = context;
		this.selectionArrayList = selectionArrayList;
		inflater = LayoutInflater.from(context);

		int screenWidth = DisplayUtils.getScreenWidth(context);
		imageHeight = DisplayUtils.getSelectionCoverHeight(screenWidth);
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

			// The height is set only at inflation; recycled views keep what they already have.
			ViewGroup.LayoutParams params = holder.image.getLayoutParams();
			params.height = imageHeight;
			holder.image.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Selection selection = selectionArrayList.get(position);
		// The bare View that replaces a placeholder entry has no tag, so when it comes back as
		// convertView the tag check inflates a proper card.
		if (selection == null || selection.getBest_id() == -1) {
			convertView = new View(context);
		} else {
			holder.textContent.setText(selection.getContent());

			// A negative count hides the text. Zero or more is formatted through the listen_count
			// string, for example 0 is still shown.
			if (selection.getListen_count() < 0) {
				holder.textListen.setVisibility(View.GONE);
			} else {
				String listenCount = context.getString(R.string.listen_count,
						selection.getListen_count());
				holder.textListen.setText(listenCount);
				holder.textListen.setVisibility(View.VISIBLE);
			}

			// An empty image path skips the network load and shows bg_selection directly.
			if (!TextUtils.isEmpty(selection.getImg())) {
				Glide.with(context).load(HttpURLUtil.getFullURL(selection.getImg()))
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.placeholder(R.drawable.bg_selection)
						.error(R.drawable.bg_selection).into(holder.image);
			} else {
				holder.image.setImageResource(R.drawable.bg_selection);
			}
		}

		return convertView;
	}

	class ViewHolder {
		final ImageView image;
		final TextView textContent;
		final TextView textListen;

		public ViewHolder(View convertView) {
			image = (ImageView) convertView.findViewById(R.id.image);
			textContent = (TextView) convertView
					.findViewById(R.id.text_content);
			textListen = (TextView) convertView.findViewById(R.id.text_listen);
		}
	}

	/**
	 * Clears the caller's own list, because the adapter holds that same instance; getCount then
	 * returns 0.
	 */
	public void destroy() {
		selectionArrayList.clear();
	}
}
