/*
 * Builds a fixed-size final page for a pager. It inflates its layout into itself, sets a styled
 * notice text, and sizes both itself and its background view to the given pager width and height.
 * Callers then fill in the title and author with setContent and attach a click handler to the
 * report button.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;

public class CrossoverDetailFinalPage extends RelativeLayout{
	
	private TextView title;
	private TextView author;
	
	private Button report;

	public CrossoverDetailFinalPage(Context context, int pager_width,
			int pager_height) {
		super(context);
		init(context, pager_width, pager_height);
	}

	private void init(Context context, int pager_width, int pager_height) {
		LayoutInflater.from(context).inflate(R.layout.page_crossover_show_final, this);
		title = (TextView) findViewById(R.id.title);
		author = (TextView) findViewById(R.id.author);
		TextView tView = (TextView) findViewById(R.id.notice);
		report = (Button) findViewById(R.id.report);
		
		// Html.fromHtml turns the font tags into colored spans, so some characters show in a
		// darker gray than the rest.
		tView.setText(Html.fromHtml("<font color='#dedcdd'>我们一起</font><font color='#a4a4a4'>越</font><font color='#dedcdd'>过这个世</font><font color='#a4a4a4'>界</font><font color='#dedcdd'>的冷漠</font>"));
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(pager_width, pager_height);
		setLayoutParams(layoutParams);
		View layout = findViewById(R.id.background);
		// The cast expects the background view to carry RelativeLayout.LayoutParams.
		RelativeLayout.LayoutParams params = (LayoutParams) layout.getLayoutParams();
		params.width = pager_width;
		params.height = pager_height;
		layout.setLayoutParams(params);
	}
	
	public void setContent(String title,String author){
		this.title.setText(title);
		this.author.setText(author);
	}
	
	public void setReportClickListener(OnClickListener clickListener){
		report.setOnClickListener(clickListener);
	}

}
