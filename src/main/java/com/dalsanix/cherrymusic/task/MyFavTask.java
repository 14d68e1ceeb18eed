/*
 * Downloads the user's favorite selections and writes them to the database in a background
 * AsyncTask. ACTION_MY_FAV local broadcasts carry the progress: state 1 at start, -1 with code and
 * message on error, and 2 after the save. The worker also broadcasts
 * ACTION_TABLE_FAV_SELECTION_UPDATED once the table is rewritten. destroy runs from
 * onSaveMyFavListDone, after storage is done.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Selection;

import java.util.ArrayList;

public class MyFavTask extends Task {
	public MyFavTask(Context context) {
		super(context);
	}

	@Override
	public void run() {
		loadMyFav();
	}

	private void loadMyFav() {
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(
				new Intent("com.dalsanix.cherrymusic.ACTION_MY_FAV").putExtra("state",
						1));
		addRequest(RequestManager
				.getIFavList(new OnHttpResultHandler<ArrayList<Selection>>() {

					@Override
					public void onSuccess(ArrayList<Selection> t) {
						// The downloaded list is saved off the main thread, and completion is
						// reported from onPostExecute.
						new SaveMyFavListTask().execute(t);
					}

					@Override
					public void onError(int status, String errMsg) {
						LocalBroadcastManager.getInstance(mContext)
								.sendBroadcast(
										new Intent("com.dalsanix.cherrymusic.ACTION_MY_FAV")
												.putExtra("state",
														-1)
												.putExtra("code", status)
												.putExtra("message", errMsg));
					}

					// Empty because cleanup follows the save, not the request.
					@Override
					public void onFinish() {
					}

				}));
	}

	private class SaveMyFavListTask extends
			AsyncTask<ArrayList<Selection>, Void, Void> {

		@Override
		protected Void doInBackground(ArrayList<Selection>... params) {
			// params[0] is the one list passed to execute. The table-updated broadcast is sent
			// from the worker thread right after the write.
			DB.get().updateMyFavList(params[0]);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_SELECTION_UPDATED"));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onSaveMyFavListDone();
		}
	}

	/**
	 * Runs on the main thread after the write, then releases the task.
	 */
	private void onSaveMyFavListDone() {
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(
				new Intent("com.dalsanix.cherrymusic.ACTION_MY_FAV").putExtra("state",
						2));
		destroy();
	}
}
