/*
 * Broadcast receiver that resets the first_more_category flag in the AppGlobalSetting preferences,
 * setting it from 1 to 0. Any other stored value, or a missing key, is left as it is.
 */
package com.duanqu.qupai.editor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class GuideTipReceiver extends BroadcastReceiver {

	private static final String SETTING = "AppGlobalSetting";
	private static final String FIRST_MORE_CLICKED = "first_more_category";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences sp = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
		int firstDiyClicked = sp.getInt(FIRST_MORE_CLICKED, 0);
		// commit writes the preference synchronously on the receiving thread.
		if(firstDiyClicked == 1)
			sp.edit().putInt(FIRST_MORE_CLICKED, 0).commit();
		
	}

}
