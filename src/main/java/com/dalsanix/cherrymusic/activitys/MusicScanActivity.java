/*
 * Lets the user start a music scan and shows its progress: the scan button starts
 * MusicScanService, choosing a duration-filtered or plain scan action from the checkbox, and a
 * local broadcast receiver updates the file count and restores the controls when the service
 * reports it is done. Buttons stay disabled from the start of a scan until the done broadcast
 * arrives. The filter button opens MusicScanFilterActivity. The receiver is registered in onCreate
 * and unregistered in onDestroy. A recursive directory walk can also hand mp3/aac files to the
 * system media scanner and then trigger the same service start through a Handler.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.models.LocalSong;
import com.dalsanix.cherrymusic.services.MusicScanService;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class MusicScanActivity extends BaseActivity implements View.OnClickListener {


    @Override
    String classNameString() {
        return "MusicScanActivity";
    }

    private TextView fileCount;

    private Button scanBtn;

    private Button filterBtn;

    private CheckBox checkBtn;

    private ImageButton back;

    private GifImageView gifImageView;

    private MusicScanFilterActivity fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_scan);
        scanBtn = (Button) findViewById(R.id.scan_btn);
        filterBtn = (Button) findViewById(R.id.filter_btn);
        checkBtn = (CheckBox) findViewById(R.id.check_box);
        back = (ImageButton) findViewById(R.id.back);
        gifImageView = (GifImageView) findViewById((R.id.gif_view));
        fileCount = (TextView) findViewById(R.id.file_count);

        // The checkbox gets no listener; its state is read only when a scan request is built.
        scanBtn.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
        back.setOnClickListener(this);


        // init Receiver
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.dalsanix.cherrymusic.services.SCAN_BROADCAST":
                        // A missing "count" extra reads as 0, so the label then shows zero files.
                        int count = intent.getIntExtra("count", 0);
                        fileCount.setText(String.format(getString(R.string.music_scan_file_count), count));
                        break;
                    case "com.dalsanix.cherrymusic.services.SCAN_DONE_BROADCAST":
                        gifImageView.setVisibility(View.INVISIBLE);
                        scanBtn.setEnabled(true);
                        filterBtn.setEnabled(true);
                        break;

                    case Intent.ACTION_MEDIA_SCANNER_FINISHED:
                        Intent intent1 = new Intent(MusicScanActivity.this, MusicScanService.class);
                        if(checkBtn.isChecked()) {
                            intent1.setAction("com.dalsanix.cherrymusic.services.ACTION_SCAN_WITH_DURAION_FILTER");
                        }else {
                            intent1.setAction("com.dalsanix.cherrymusic.services.ACTION_SCAN");
                        }
                        startService(intent1);
                        break;
                }
            }
        };

        // Only the two app-defined actions are added, and registration goes through
        // LocalBroadcastManager, so this receiver hears broadcasts sent inside this app process.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalsanix.cherrymusic.services.SCAN_BROADCAST");
        intentFilter.addAction("com.dalsanix.cherrymusic.services.SCAN_DONE_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(mediaReceiver, intentFilter);
    }



    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Same action choice as the scan button: checked box selects the duration-filter
            // action, unchecked the plain scan.
            Intent intent = new Intent(MusicScanActivity.this, MusicScanService.class);
            if(checkBtn.isChecked()) {
                intent.setAction("com.dalsanix.cherrymusic.services.ACTION_SCAN_WITH_DURAION_FILTER");
            }else {
                intent.setAction("com.dalsanix.cherrymusic.services.ACTION_SCAN");
            }
            startService(intent);
        }
    };

    private BroadcastReceiver mediaReceiver;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.scan_btn:
                gifImageView.setImageResource(R.drawable.gif_pet_loading);
                gifImageView.setVisibility(View.VISIBLE);
                // The count label is reset to 0 before the service starts, so progress broadcasts
                // from this scan overwrite a fresh value.
                fileCount.setText(String.format(getString(R.string.music_scan_file_count),0));
                // Both buttons stay disabled until SCAN_DONE_BROADCAST re-enables them, which
                // keeps a second scan or a filter change from starting while one runs.
                scanBtn.setEnabled(false);
                filterBtn.setEnabled(false);
                Intent intent = new Intent(this, MusicScanService.class);
                if(checkBtn.isChecked()) {
                    intent.setAction("com.dalsanix.cherrymusic.services.ACTION_SCAN_WITH_DURAION_FILTER");
                }else {
                    intent.setAction("com.dalsanix.cherrymusic.services.ACTION_SCAN");
                }
                startService(intent);
                break;
            case R.id.filter_btn:
                startActivity(new Intent(MusicScanActivity.this, MusicScanFilterActivity.class));
                break;
        }
    }

    //递归遍历目录，对其中的 mp3/aac 文件发起媒体扫描
    private void checkAudioFile(File f){
        if (f.isDirectory()){
            File[] fileArr = f.listFiles();
            // listFiles returns null for an unreadable directory; that directory is skipped but
            // its handler message is still sent.
            if (fileArr != null){
                for (int i=0;i<fileArr.length;i++){
                    File f1 = fileArr[i];
                    if (f1.isFile()){
                        String fileName = f1.getName();
                        if(fileName.endsWith(".mp3")|| fileName.endsWith(".aac")) {
                            fileScan(f1.getAbsolutePath());
                        }
                    }else{
                        checkAudioFile(f1);
                    }
                }
            }
            mHandler.sendEmptyMessage(0);
        }

    }

    // 手动扫描
    private void  fileScan(String path) {
        Uri data = Uri.parse("file://"+path);
        // Sent with the Context's sendBroadcast, not the local manager, so the system media
        // scanner can receive it.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,data));
    }


    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the receiver from touching views of a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaReceiver);
        super.onDestroy();
    }

    /**
     * Shows LocalSong titles and artists from the list passed to the constructor, using the artist
     * list row layout.
     */
    private class ScanListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private ArrayList<LocalSong> listdata;
        public ScanListAdapter(Context context, ArrayList<LocalSong> listdata) {
            this.listdata = listdata;
            this.inflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            return listdata.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list give null instead of throwing.
            if (position >= 0 && position < listdata.size()) {
                return listdata.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled view is reused only when its tag holds a ViewHolder; otherwise a new row
            // is inflated and tagged.
            if (convertView == null || convertView.getTag() == null) {
                convertView = this.inflater.inflate(R.layout.item_artist_list, null);
                viewHolder = new ViewHolder(convertView);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            viewHolder.title.setText(listdata.get(position).getTitle());
            viewHolder.artist.setText(listdata.get(position).getArtist());
            return convertView;
        }

        class ViewHolder {
            TextView title;
            TextView artist;

            public ViewHolder(View view) {
                // Title goes into the artist_song view and artist into artist_name of
                // item_artist_list.
                this.title = (TextView) view.findViewById(R.id.artist_song);
                this.artist = (TextView) view.findViewById(R.id.artist_name);
            }
        }
    }
}
