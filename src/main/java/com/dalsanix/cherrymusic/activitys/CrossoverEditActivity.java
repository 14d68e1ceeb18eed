/*
 * Builds a crossover post from a cover slot with a title, further picture slots with optional
 * captions, and a chosen song. Each slot is a card in listLayout backed by the entry at the same
 * index in listData, up to MAX_PIC slots in all. Tapping a slot's image runs pick, then crop, then
 * a background scale to a 720 pixel square JPEG, and filling the last slot appends a new empty
 * one. Drafts are stored through DB under cache_ID, from the save button or when leaving.
 * Publishing checks the first four slots and the song, saves the draft again, uploads each local
 * file in turn, then posts the cover, title, song id and the pics JSON.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.FileUploadUtil;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.http.request.HttpDefaultRequest;
import com.dalsanix.cherrymusic.models.CrossoverContent;
import com.dalsanix.cherrymusic.models.CrossoverEdit;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.ImageSelectUtil;
import com.dalsanix.cherrymusic.utils.KeyBoardUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrossoverEditActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = CrossoverEditActivity.class.getSimpleName();

    /**
     * Index of the slot whose image was tapped, set by that slot's click listener and read when
     * the scaled bitmap comes back, so the pick, crop and scale chain lands in that slot.
     */
    private int CHOOSE_PIC_INDEX;
    private static final int MAX_PIC = 16;//最多可以编辑16张纯图组成一个交错感觉
    private static final int INIT_PIC = 4;//初始时只有四项编辑
    /**
     * Request codes for onActivityResult; the two picker codes are handled by the same branch.
     */
    private static final int SELECT_PIC_KITKAT = 0;
    private static final int SELECT_PIC = 1;
    private static final int CROP_PIC = 2;
    private static final int SELECT_SONG = 3;
    /**
     * Labels shown on empty slots, loaded from resources in onCreate; getPicNumber depends on
     * onCreate having filled it.
     */
    private static String[] picArray;
    private static final int TARGET_BITMAP_SIZE = 720;

    /**
     * First the file the crop activity is told to write, then replaced by the path of the scaled
     * copy, or by null if scaling failed.
     */
    private String cropPath = null;
    private ArrayList<CrossoverContent> listData;
    private LinearLayout listLayout;
    private View layoutSong;
    private ImageView songImage;
    private TextView songArtist;
    private TextView songName;
    private View addMusicText;
    private Song song;
    /**
     * Draft loaded in onCreate when a positive cache_id extra is given; initView reads it only to
     * restore the song.
     */
    private CrossoverEdit cacheEditData = null;
    private ProgressDialog dlg;
    /**
     * Posts work from the upload threads onto the thread that built the activity; onDestroy clears
     * anything still pending.
     */
    private Handler handler = new Handler();
    /**
     * -1 when no draft was passed in; a positive value names the draft row, and each save replaces
     * it with the id DB returns.
     */
    private int cache_ID;

    /**
     * Builds a JSON array with one {pic, pic_text} object per entry after the first, using the
     * uploaded URL and the caption, with a null or empty caption sent as "". It removes element 0
     * from the list it is given. Example: [cover, A with "x", B with no text] gives
     * [{"pic":urlA,"pic_text":"x"},{"pic":urlB,"pic_text":""}]. It returns the bare array string,
     * returns "[]" for zero or one entry, and returns null on JSONException.
     */
    public static String getUploadPicsJson(ArrayList<CrossoverContent> data) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            if (data.size() <= 1) {
                return "[]";
            }
            // Slot 0 is dropped here because its URL and text go to the server as the separate
            // cover and title values.
            data.remove(0);
            for (CrossoverContent content : data) {
                JSONObject obj = new JSONObject();
                String text = content.getText();
                if (TextUtils.isEmpty(text)) {
                    text = "";
                }
                obj.put("pic", content.getUrl());
                obj.put("pic_text", text);
                array.put(obj);
            }
            jsonObject.put("pics", array);
            return array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the label for a slot index, or null once the index passes the end of the resource
     * array.
     */
    private static String getPicNumber(int index) {
        if (index < picArray.length) {
            return picArray[index];
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation so a stale index from an earlier instance cannot point the first
        // picked image at the wrong slot.
        CHOOSE_PIC_INDEX = 0;
        setContentView(R.layout.activity_crossover_edit);
        // Must be loaded before any addListData call below, because each added empty slot reads
        // its label through getPicNumber.
        picArray = getResources().getStringArray(R.array.pic_array);
        Button save = (Button) findViewById(R.id.save);
        ImageButton discard = (ImageButton) findViewById(R.id.discard);
        listLayout = (LinearLayout) findViewById(R.id.list_layout);
        TextView publish = (TextView) findViewById(R.id.publish);
        layoutSong = findViewById(R.id.layout_song);
        addMusicText = findViewById(R.id.add_music_text);
        songImage = (ImageView) findViewById(R.id.artist_image);
        songArtist = (TextView) findViewById(R.id.artist_name);
        songName = (TextView) findViewById(R.id.artist_song);
        findViewById(R.id.add_music).setOnClickListener(this);
        save.setOnClickListener(this);
        discard.setOnClickListener(this);
        publish.setOnClickListener(this);
        //laoding data
        listData = new ArrayList<>();
        cache_ID = getIntent().getIntExtra("cache_id", -1);
        ArrayList<CrossoverContent> models = new ArrayList<>();
        if (cache_ID > 0) {
            cacheEditData = DB.get().queryCrossoverCache(cache_ID);
            if (cacheEditData != null) {
                models = cacheEditData.getContents();
            }
        }
        // Restores the draft's slots in their saved order; addListData stops silently once MAX_PIC
        // slots exist.
        for (CrossoverContent item : models) {
            addListData(item);
        }
        // Pads to INIT_PIC slots because isPublishDataReady reads indexes 0 to 3 directly.
        // Example: a draft with one slot gets three empty ones. A draft with four or more slots
        // gets one empty trailing slot only if its last slot already has a file.
        if (models.size() < INIT_PIC) {
            int len = INIT_PIC - models.size();
            for (int i = 0; i < len; i++) {
                addListData(null);
            }
        } else {
            CrossoverContent item = models.get(models.size() - 1);
            if (!TextUtils.isEmpty(item.getFilePath())) {
                addListData(null);
            }
        }
        // Runs after listData is built; it only restores the song view.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops runnables still queued by the upload chain and cancels HTTP requests that were
        // added under TAG.
        handler.removeCallbacksAndMessages(null);
        cancelRequest(TAG);
    }

    @Override
    String classNameString() {
        return "CrossoverEditActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.discard:
                back();
                break;
            case R.id.save:
                saveInDB(false);
                break;
            case R.id.add_music:
                startSelectSongActivity();
                break;
            case R.id.publish:
                showPublishDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Asks before leaving when a draft row exists or slot 0 has a title or a file. Otherwise it
     * leaves through super.onBackPressed, because this class's onBackPressed calls back() and
     * would loop.
     */
    private void back() {
        if (cache_ID > 0 || !isDataEmpty()) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the slot and song stay as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_PIC_KITKAT:
                case SELECT_PIC:
                    Uri mUri = data.getData();
                    // The picked Uri is resolved to a file path for the crop intent; an empty path
                    // ends the chain with no message.
                    String path = ImageSelectUtil.getPath(this, mUri);
                    if (!TextUtils.isEmpty(path)) {
                        startCropActivity(Uri.fromFile(new File(path)));
                    }
                    break;
                case CROP_PIC:
                    if (!TextUtils.isEmpty(cropPath)) {
                        // The dialog can't be cancelled; onScaleBitmapComplete dismisses it
                        // whether or not scaling worked.
                        dlg = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
                        new ScaleBitmapTask().execute(cropPath);
                    }
                    break;
                case SELECT_SONG:
                    song = data.getParcelableExtra("song");
                    initSongView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the UI thread after ScaleBitmapTask. A null result only dismisses the dialog. On
     * success the slot gets the new file, and its URL is cleared so uploadPicture sends the file
     * again. Filling the last slot appends an empty one. Example: with four slots, filling index 3
     * adds index 4, unless MAX_PIC is reached.
     */
    private void onScaleBitmapComplete(String result) {
        if (dlg != null && dlg.isShowing()) dlg.dismiss();
        cropPath = result;
        if (!TextUtils.isEmpty(cropPath)) {
            listData.get(CHOOSE_PIC_INDEX).setFilePath(cropPath);
            listData.get(CHOOSE_PIC_INDEX).setUrl(null);
            showImage(CHOOSE_PIC_INDEX);
            if (CHOOSE_PIC_INDEX == listData.size() - 1) {
                addListData(null);
            }
        }
    }

    private void startCropActivity(Uri mUri) {
        LogHelper.trace("start crop activity:" + mUri);
        // A new file name in the share directory is made for each crop, and onActivityResult reads
        // it back through cropPath.
        cropPath = StorageUtil.getShareDir() + StorageUtil.createShareImageName();
        if (!TextUtils.isEmpty(cropPath)) {
            // Requests a 1:1 crop written to cropPath; with return-data false, the image comes
            // back as that file and not inside the result intent.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(mUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("output", Uri.fromFile(new File(cropPath)));
            intent.putExtra("return-data", false);
            startActivityForResult(intent, CROP_PIC);
        }
    }

    private void startSelectImageActivity() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // API 19 and later get a different request code, but both codes reach the same branch in
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= 19) {
            startActivityForResult(intent, SELECT_PIC_KITKAT);
        } else {
            startActivityForResult(intent, SELECT_PIC);
        }
    }

    private void startSelectSongActivity() {
        Intent intent = new Intent(this, COSelectSongActivity.class);
        startActivityForResult(intent, SELECT_SONG);
    }

    /**
     * Does nothing while song is null. A song with a cover URL gets a round cover with the CD
     * drawable as placeholder and error image; a song without one gets the holder drawable.
     */
    private void initSongView() {
        if (song != null) {
            addMusicText.setVisibility(View.GONE);
            layoutSong.setVisibility(View.VISIBLE);
            songName.setText(song.getMusic_name());
            songArtist.setText(song.getSinger());
            int id = R.drawable.ic_cd;
            if (!TextUtils.isEmpty(song.getCover())) {
                Glide.with(this)
                        .load(Uri.parse(HttpURLUtil.getFullURL(song.getCover())))
                        .placeholder(id)
                        .transform(new CircleTransform(this))
                        .error(id)
                        .into(songImage);
            } else {
                songImage.setImageResource(R.drawable.crossover_edit_holder);
            }
        }
    }

    /**
     * Rebuilds a Song from the draft's stored fields only when the draft has a music id, so drafts
     * saved without music show the add prompt.
     */
    private void initView() {
        if (cacheEditData != null && !TextUtils.isEmpty(cacheEditData.getMusic_id())) {
            song = new Song();
            song.setCover(cacheEditData.getCover());
            song.setMusic_id(cacheEditData.getMusic_id());
            song.setMusic_name(cacheEditData.getMusic_name());
            song.setSinger(cacheEditData.getSinger_name());
            initSongView();
        }

        
    }

    /**
     * OK saves with finishWhenDone set, so the activity closes once SaveTask finishes; cancel
     * closes with no save. If slot 0 is empty, saveInDB only shows a toast and the activity stays
     * open.
     */
    private void showDiscardDialog() {
        DialogUtil.showDialog(this, getString(R.string.crossover_discard_notice), new DialogUtil.DialogListener() {
            @Override
            public void onOK() {
                //保存到数据库
                saveInDB(true);
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    /**
     * Only OK starts the publish path; cancel just closes the dialog.
     */
    private void showPublishDialog() {
        DialogUtil.showDialog(this, getString(R.string.crossover_publish_notice), new DialogUtil.DialogListener() {
            @Override
            public void onOK() {
                //开始上传
                checkUploadPicture();
            }

            @Override
            public void onCancel() {
                //点击取消
            }
        });
    }

    /**
     * Only slot 0 is examined. Example: an empty cover slot with a picture in slot 2 still counts
     * as empty, so saving is refused and back leaves without asking unless a draft row exists.
     */
    private boolean isDataEmpty() {
        if (listData.size() < 1) {
            return true;
        }
        String text = listData.get(0).getText();
        String path = listData.get(0).getFilePath();
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(path)) {
            return true;
        }
        return false;
    }

    /**
     * Slot 0 needs both a file and a title, slots 1 to 3 need a file, and captions and later slots
     * are not checked. It assumes at least INIT_PIC entries, which onCreate ensures.
     */
    private boolean isPublishDataReady() {
        for (int i = 0; i < INIT_PIC; i++) {
            CrossoverContent item = listData.get(i);
            if (i == 0) {
                if (TextUtils.isEmpty(item.getFilePath()) || TextUtils.isEmpty(item.getText())) {
                    return false;
                }
            } else {
                if (TextUtils.isEmpty(item.getFilePath())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The order matters. Validate, delete the old draft, trim the trailing empty slot from both
     * the views and the list so their indexes stay aligned, save again for a fresh cache_ID that
     * the uploads update, then start uploading at index 0.
     */
    private void checkUploadPicture() {
        //check数据完整性
        if (isPublishDataReady() && song != null) {

        } else {
            Toast.makeText(this, R.string.crossover_edit_publish_notice, Toast.LENGTH_SHORT).show();
            return;
        }
        //清除数据库
        if (cache_ID > 0) {
            DB.get().deleteCrossoverCache(cache_ID);
        }
        //删除最后一张空的文件
        if (TextUtils.isEmpty(listData.get(listData.size() - 1).getFilePath())) {
            listLayout.removeViewAt(listData.size() - 1);
            listData.remove(listData.size() - 1);
        }
        //保存至数据库
        cache_ID = DB.get().saveCrossoverCache(song, listData);
        setResult(RESULT_OK);
        uploadPicture(0);
    }

    //递归形式一张一张上传
    private void uploadPicture(final int index) {
        //查找需要上传的文件
        if (index >= listData.size()) {
            //检测全部上传完成，开始提交请求
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startPostCrossover();
                }
            });
            return;
        }
        final CrossoverContent content = listData.get(index);
        if (!TextUtils.isEmpty(content.getUrl())) {
            uploadPicture(index + 1);
            return;
        }
        // Inside the listener, isInterrupted refers to this Thread and isFinishing to the
        // activity. A cancelled dialog or a closing screen therefore ends the chain without a
        // further upload or DB write.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                String url = HttpDefaultRequest.formatUrlString(HttpURLUtil.getUploadCrossFileURL());
                FileUploadUtil.uploadFile(url, new File(content.getFilePath()), new FileUploadUtil.UploadListener() {
                    @Override
                    public void onProgress(long completeSize, long totalSize) {
                        LogHelper.trace("progress " + (completeSize / (float) totalSize) * 100);
                    }

                    @Override
                    public void onSuccess(String uri) {
                        if (isInterrupted() || isFinishing()) return;
                        LogHelper.trace("uri=" + uri);
                        // The URL is stored both on the slot and in the draft row under the
                        // current cache_ID, so a retry after a failure skips this file.
                        content.setUrl(uri);
                        DB.get().updateCOContentUrl(cache_ID, content.getFilePath(), uri);
                        // The next step starts from the upload callback, so later calls of this
                        // method can run off the UI thread; that is why the dialog and the final
                        // post go through handler.
                        uploadPicture(index + 1);
                    }

                    @Override
                    public void onFail(String error) {
                        if (isInterrupted() || isFinishing()) return;
                        onUploadFail(content.getFilePath(), error);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        };
        // The dialog is created or updated on the handler's thread. An open dialog gets its
        // message updated and its cancel listener rebound to the new thread. Otherwise a
        // cancellable dialog is opened.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!thread.isInterrupted())
                            thread.interrupt();
                    }
                };
                if (dlg != null && dlg.isShowing()) {
                    dlg.setMessage(getString(R.string.uploading_pic, index + 1, listData.size()));
                    dlg.setOnCancelListener(listener);
                }
                else {
                    // The dialog opens with "1 of n" even when earlier slots were skipped, because
                    // it is only created on the first upload that runs.
                    dlg = ProgressDialog.show(CrossoverEditActivity.this, null, getString(R.string.uploading_pic, 1, listData.size()), false, true, listener);
                }
            }
        });
        thread.start();
    }

    /**
     * Ends the chain: it dismisses the dialog and shows a generic toast. The draft keeps every URL
     * saved so far.
     */
    private void onUploadFail(String fileName, String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dlg != null && dlg.isShowing()) dlg.dismiss();
                Toast.makeText(CrossoverEditActivity.this, R.string.upload_crossover_pic_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //检测全部上传完成，post请求
    private void startPostCrossover() {
        // Runs on the handler's thread once all slots have URLs. It reuses the upload dialog if it
        // is still open.
        if (dlg != null && dlg.isShowing()) {
            dlg.setMessage(getString(R.string.publishing_crossover));
        } else {
            dlg = ProgressDialog.show(this, null, getString(R.string.publishing_crossover), false, false);
        }
        // Slot 0 supplies the cover URL and title; song is known to be non-null because
        // checkUploadPicture required it.
        CrossoverContent content = listData.get(0);
        String cover = content.getUrl();
        String title = content.getText();
        String bgm = song.getMusic_id();
        // This call removes slot 0 from the list it is given, so it gets a copy. listData still
        // matches listLayout after this.
        String pics = getUploadPicsJson(new ArrayList<CrossoverContent>(listData));
        LogHelper.trace("pics=" + pics);
        OnHttpResultHandler<Void> getHandler = new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void result) {
                //publish success
                //edited data need to be deleted
                DB.get().deleteCrossoverCache(cache_ID);
                // The draft is deleted even when the activity is already finishing; only the toast
                // and result are skipped.
                if (!isFinishing()) {
                    Toast.makeText(CrossoverEditActivity.this, R.string.publish_crossover_success, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                }
                finish();
            }

            @Override
            public void onError(int code, String message) {
                if (!isFinishing()) onHttpError(code, message);
            }

            @Override
            public void onFinish() {
                if (dlg != null && dlg.isShowing()) dlg.dismiss();
            }
        };
        // Tagged with TAG so onDestroy cancels it if the screen goes away first.
        addRequest(RequestManager.publishCrossover(cover, title, bgm, pics, getHandler), TAG);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Refuses when slot 0 has neither title nor file. Otherwise the result is set to OK before the
     * save runs, and SaveTask gets the current cache_ID so it can replace that draft row.
     */
    private void saveInDB(boolean finishWhenDone) {
        if (isDataEmpty()) {
            //if empty
            Toast.makeText(this, R.string.cover_and_title_no_null, Toast.LENGTH_SHORT).show();
        } else {
            //save in DB
            setResult(RESULT_OK);
            new SaveTask(this, cache_ID, finishWhenDone, song, listData).execute();
        }
    }

    /**
     * Relies on listLayout's child at index matching listData at index. An uploaded URL is shown
     * in preference to the local file, and a slot with neither shows the holder drawable.
     */
    private void showImage(int index) {
        View view = listLayout.getChildAt(index);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        CrossoverContent content = listData.get(index);
        if (!TextUtils.isEmpty(content.getUrl())) {
            Glide.with(this).load(HttpURLUtil.getFullURL(content.getUrl()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.crossover_edit_holder)
                    .error(R.drawable.crossover_edit_holder)
                    .into(image);
        } else if (!TextUtils.isEmpty(content.getFilePath())) {
            Glide.with(this).load(Uri.fromFile(new File(content.getFilePath())))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.crossover_edit_holder)
                    .error(R.drawable.crossover_edit_holder)
                    .into(image);
        } else {
            image.setImageResource(R.drawable.crossover_edit_holder);
        }
    }

    /**
     * Appends one slot, and its card, at the end; nothing happens once MAX_PIC slots exist. A null
     * content becomes a blank entry tied to cache_ID. Every listener captures its own final index,
     * so the mapping holds only while slots are added or removed at the tail, as this class does.
     */
    private void addListData(CrossoverContent content) {
        if (listData.size() >= MAX_PIC) {
            return;
        }
        if (content == null) {
            content = new CrossoverContent(cache_ID, null, null, null);
        }
        listData.add(content);
        final int index = listData.size() - 1;
        View view = getLayoutInflater().inflate(R.layout.item_crossover_edit_list, null);
        // Every card after the first gets a 10dp top margin; the first keeps the layout's own
        // parameters.
        if (index > 0) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            param.topMargin = DisplayUtils.dip2px(this, 10);
            view.setLayoutParams(param);
        }
        listLayout.addView(view, index);

        // Records which slot asked for an image before starting the picker, because the result
        // arrives later through onActivityResult.
        view.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CHOOSE_PIC_INDEX = index;
                startSelectImageActivity();
            }
        });
        final EditText editText = (EditText) view.findViewById(R.id.text);
        // A tap anywhere on the card moves focus to its text field and opens the keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.requestFocus();
                editText.requestFocusFromTouch();
                KeyBoardUtil.open(editText);
            }
        });
        // Slot 0 is the title field: it gets its own hint, larger text and centred gravity.
        // Captions use the content hint at 14sp.
        if (index == 0) {
            editText.setHint(getString(R.string.crossover_edit_content_title));
            editText.setGravity(Gravity.CENTER_VERTICAL);
            editText.setTextSize(16f);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // consume every editor action on the title field
                    return true;
                }
            });
        } else {
            editText.setHint(R.string.crossover_edit_content_hint);
            editText.setGravity(Gravity.NO_GRAVITY);
            editText.setTextSize(14f);
        }
        // Filled before the watcher is attached, so restoring draft text does not pass through
        // afterTextChanged.
        editText.setText(content.getText());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is written back to the slot's model, which is what saving and
                // publishing read.
                listData.get(index).setText(s.toString());
            }
        });

        TextView pic_number = (TextView) view.findViewById(R.id.text_number);
        // The number label appears only on slots created empty. Slots restored with a file or URL
        // hide it.
        if (TextUtils.isEmpty(content.getUrl()) && TextUtils.isEmpty(content.getFilePath())) {
            pic_number.setText(getPicNumber(index));
        } else {
            pic_number.setVisibility(View.GONE);
        }
        showImage(index);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Scales a cropped image on a background thread. The result path, or null on any failure,
     * comes back on the UI thread through onScaleBitmapComplete.
     */
    private class ScaleBitmapTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // Glide decodes the file within 720x720 and blocks on get(); a null bitmap ends
                // the task with null.
                Bitmap bitmap = Glide.with(CrossoverEditActivity.this).load(params[0]).asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(TARGET_BITMAP_SIZE, TARGET_BITMAP_SIZE).get();
                if (bitmap == null) return null;
                try {
                    // createScaledBitmap forces exactly 720x720, which keeps proportions here
                    // because the crop was requested at 1:1.
                    Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, TARGET_BITMAP_SIZE, TARGET_BITMAP_SIZE, true);
                    String result = StorageUtil.getShareDir() + StorageUtil.createShareImageNameJpg();
                    FileOutputStream out = new FileOutputStream(new File(result));
                    // Written as JPEG at quality 90 to a new share-directory file, after which the
                    // crop output is deleted. Only the scaled copy stays on disk.
                    scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    bitmap.recycle();
                    scaleBitmap.recycle();
                    File file = new File(params[0]);
                    file.delete();
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            LogHelper.trace("scale result " + s);
            // A result that arrives while the activity is finishing is dropped without touching
            // the list or dialog.
            if (isFinishing()) return;
            onScaleBitmapComplete(s);
        }
    }

    /**
     * Replaces the draft in the background: it deletes the old row, if any, then saves a new one
     * and returns its id.
     */
    private class SaveTask extends AsyncTask<Void, Void, Integer> {

        private Context context;
        private int cache_id;
        private boolean finishWhenDone;
        private Song song;
        private ArrayList<CrossoverContent> crossoverContents;

        /**
         * Copies the slot list: the first INIT_PIC slots are always kept, and later ones only if
         * they have a file or text. Example: six slots where slot 4 has a picture and slot 5 is
         * empty save as five. The list is new, but the slot objects are shared with listData.
         */
        public SaveTask(Context context, int cache_id, boolean finishWhenDone, Song song, ArrayList<CrossoverContent> crossoverContents) {
            this.context = context;
            this.cache_id = cache_id;
            this.finishWhenDone = finishWhenDone;
            this.song = song;
            this.crossoverContents = new ArrayList<>();
            int size = crossoverContents.size();
            for (int i = 0; i < size; i++) {
                CrossoverContent content = crossoverContents.get(i);
                if (i < INIT_PIC) {
                    this.crossoverContents.add(content);
                } else {
                    if (!TextUtils.isEmpty(content.getFilePath())
                            || !TextUtils.isEmpty(content.getText())) {
                        this.crossoverContents.add(content);
                    }
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Deleting before saving means a failed save could leave no draft; the new id replaces
            // cache_ID only in onPostExecute.
            if (cache_id > 0) {
                DB.get().deleteCrossoverCache(cache_id);
            }
            //save in DB
            return DB.get().saveCrossoverCache(song, crossoverContents);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (isFinishing()) return;
            // Later saves and uploads use the new id, because each save creates a fresh row.
            cache_ID = result;
            Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
            if (finishWhenDone) {
                finish();
            }
        }
    }
}
