/*
 * Shows the stored music scan directories, each with name, path and a checkbox for its filter
 * state, and writes each toggle back to the database. DirsAdapter reads the activity's scanDirs
 * field on every call, and a checkbox click stores the new state with updateScanFilterState and
 * then replaces scanDirs with a fresh query. A tap anywhere on a row is forwarded to its checkbox,
 * so row taps and box taps take the same path. The back button closes the screen.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.MusicScanDir;

import java.util.ArrayList;

public class MusicScanFilterActivity extends BaseActivity{
    /**
     * Shared by the activity and DirsAdapter; replaced by a new list after each toggle, so the
     * adapter always reads the latest one.
     */
    private ArrayList<MusicScanDir> scanDirs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_scan_filter);

        // The directories are loaded in onCreate and reloaded after each toggle made on this
        // screen.
        scanDirs = DB.get().getMusicScanFilterDir();

        DirsAdapter adapter = new DirsAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);

        ImageButton back = (ImageButton) findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        list.setAdapter(adapter);
    }


    private class DirsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        public DirsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // Reads the field at call time, so the count follows a reloaded list.
            return scanDirs.size();
        }

        @Override
        public Object getItem(int i) {
            // Out-of-range positions give null instead of throwing.
            if(i>=0 && i < scanDirs.size()) {
                return scanDirs.get(i);
            }else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView,  ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row is reused only if its tag holds a ViewHolder.
            if(convertView == null || convertView.getTag() == null) {
                convertView = this.inflater.inflate(R.layout.item_scan_filter_list,null);
                viewHolder = new ViewHolder(convertView);

                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // Captured as finals so the listeners below use this row's path as it was at bind
            // time.
            final String name = scanDirs.get(i).getDir_name();
            final String path = scanDirs.get(i).getDir_path();
            final int is_filter = scanDirs.get(i).is_filter();

            viewHolder.name.setText(name);
            viewHolder.path.setText(path);

            final ViewHolder holder = viewHolder;
            // Set on every bind, replacing the listener from the row's previous use, so a recycled
            // checkbox writes to the path it now shows.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled when onClick runs, so isChecked is the new
                    // state. scanDirs is reloaded afterwards, so rebinding a row shows the stored
                    // state.
                    DB.get().updateScanFilterState(path,holder.checkBox.isChecked());
                    scanDirs = DB.get().getMusicScanFilterDir();
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performClick toggles the box and runs its click listener, so the database
                    // update happens for row taps too.
                    holder.checkBox.performClick();
                }
            });


            // Any positive is_filter shows checked; zero or negative shows unchecked. setChecked
            // does not run the click listener, so rebinding writes nothing to the database.
            if(is_filter > 0) {
                viewHolder.checkBox.setChecked(true);
            }else {
                viewHolder.checkBox.setChecked(false);
            }
            return convertView;
        }

        class ViewHolder {
            TextView name;

            TextView path;

            CheckBox checkBox;

            public ViewHolder(View convertView) {
                this.name = (TextView) convertView.findViewById(R.id.name);

                this.path = (TextView) convertView.findViewById(R.id.path);

                this.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
            }
        }
    }

    @Override
    String classNameString() {
        return "MusicScanFilterActivity";
    }
}
