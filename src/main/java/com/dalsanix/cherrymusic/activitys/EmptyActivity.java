/*
 * A bare activity that only shows the layout_test_view layout and has no logic of its own.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.os.Bundle;

import com.dalsanix.cherrymusic.R;

public class EmptyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_test_view);
	}
}
