/*
 * Saves one event to the database on a background thread. The event id and both parameters are
 * fixed when the task is constructed.
 */
package com.dalsanix.cherrymusic.event;

import android.os.AsyncTask;

import com.dalsanix.cherrymusic.database.DB;

public class AddEventTask extends AsyncTask<String, Void, Void> {

    private int event_id;

    private String param1;

    private String param2;

    public AddEventTask(int event_id, String param1, String parma2) {
        this.event_id = event_id;
        this.param1 = param1;
        this.param2 = parma2;
    }

    @Override
    protected Void doInBackground(String... params) {
        DB.get().addEvent(event_id, param1, param2);
        return null;
    }

}
