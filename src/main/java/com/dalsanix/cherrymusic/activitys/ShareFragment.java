/*
 * Shows a share card with the song name, singer, given text and a cover. The cover can be replaced
 * by picking an image and cropping it. Sharing renders the layout_save view to a PNG in the share
 * directory on a background task, then opens OnekeyShare with that file and records an event.
 * filePath caches the rendered file, and a new crop clears it so the next share renders again.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.utils.ImageSelectUtil;
import com.dalsanix.cherrymusic.utils.ImageUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;

public class ShareFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request codes for onActivityResult. Both picker codes are handled the same way, and CROP_PIC
     * marks the crop result.
     */
    private static final int SELECT_PIC_KITKAT = 0;
    private static final int SELECT_PIC = 1;
    private static final int CROP_PIC = 2;

    private View rootView;
    private ProgressDialog dlg;
    private ImageView imageCover;
    private TextView textView;
    private TextView textAppName;

    private View btnCancel;
    private View btnShare;
    private View btnPhoto;

    private static final String ARG_SONG = "song";
    private static final String ARG_TEXT = "text";

    private Song song;
    private String text;
    /**
     * filePath holds the last rendered card, and null means the next share must render. cropPath
     * is where the crop activity is told to write its output.
     */
    private String filePath = null;
    private String cropPath = null;

    public static ShareFragment newInstance(Song song, String text) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SONG, song);
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String classNameString() {
        return "ShareFragment";
    }

    public ShareFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            song = getArguments().getParcelable(ARG_SONG);
            text = getArguments().getString(ARG_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Built once and reused, and detached from any earlier parent before return, as a View can
        // have only one parent.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_share, container, false);

            imageCover = (ImageView) rootView.findViewById(R.id.image_cover);
            textView = (TextView) rootView.findViewById(R.id.text_view);
            textAppName = (TextView) rootView.findViewById(R.id.text_app_name);

            btnShare = rootView.findViewById(R.id.btn_share);
            btnCancel = rootView.findViewById(R.id.btn_back);
            btnPhoto = rootView.findViewById(R.id.btn_photo);

            btnShare.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            btnPhoto.setOnClickListener(this);

            initText();
            initCoverImage();
        }

        ViewGroup parentView = (ViewGroup) rootView.getParent();
        if (parentView != null) {
            parentView.removeView(rootView);
        }

        return rootView;
    }

    private void initText() {
        textView.setText(text);

        TextView textSong = (TextView) rootView.findViewById(R.id.text_name);
        TextView textSinger = (TextView) rootView.findViewById(R.id.text_singer);
        textSong.setText(song.getMusic_name());
        textSinger.setText(song.getSinger());
    }

    private void initCoverImage() {
        if (song != null) {
            String cover;
            // Local songs get their cover from the database by music id, others from the song
            // itself. Both are expanded by HttpURLUtil.getFullURL, and an empty cover leaves the
            // layout's default image.
            if (song.isPhoneMusic()) {
                cover = DB.get().getLocalMusicCover(song.getMusic_id());
            } else {
                cover = song.getCover();
            }
            if (!TextUtils.isEmpty(cover)) {
                Glide.with(this)
                        .load(android.net.Uri.parse(HttpURLUtil.getFullURL(cover)))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.bg_playing)
                        .error(R.drawable.bg_playing)
                        .into(imageCover);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getActivity().finish();
                break;
            case R.id.btn_share:
                saveBitmap();
                break;
            case R.id.btn_photo:
                startSelectActivity();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // the crop result may come back without an intent
            final Uri selectedImage = data != null ? data.getData() : null;
            switch (requestCode) {
                case SELECT_PIC_KITKAT:
                case SELECT_PIC:
                    // A picked image is resolved to a file path and then cropped. Nothing happens
                    // if the path cannot be resolved.
                    String picPath = ImageSelectUtil.getPath(getActivity(), selectedImage);
                    if (!TextUtils.isEmpty(picPath)) {
                        startCropActivity(Uri.fromFile(new File(picPath)));
                    }
                    break;
                case CROP_PIC:
                    // The rendered card no longer matches the new cover, so it is dropped. The
                    // crop app writes to cropPath rather than returning data, which is why the
                    // file is loaded from there.
                    filePath = null;
                    if (!TextUtils.isEmpty(cropPath)) {
                        Glide.with(this)
                                .load(Uri.fromFile(new File(cropPath)))
                                .placeholder(R.drawable.bg_playing)
                                .error(R.drawable.bg_playing)
                                .into(imageCover);
                    }
                    break;
            }
        }
    }

    private void startSelectActivity() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Both branches launch the same intent; only the request code differs by SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startActivityForResult(intent, SELECT_PIC_KITKAT);
        } else {
            startActivityForResult(intent, SELECT_PIC);
        }
    }

    private void startCropActivity(Uri mUri) {
        LogHelper.trace("start crop activity:" + mUri);

        // A new path is set before the crop starts, because the result handler later reads
        // cropPath.
        cropPath = StorageUtil.getShareDir() + StorageUtil.createShareImageName();
        if (!TextUtils.isEmpty(cropPath)) {
            // The crop ratio matches the cover view's shape: a 600×300 view gives aspectX 1 and
            // aspectY 0.5.
            float aspectY = (float) imageCover.getHeight() / imageCover.getWidth();
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(mUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", aspectY);

            intent.putExtra("output", Uri.fromFile(new File(cropPath)));
            // With return-data false, the crop app saves to the output Uri instead of putting a
            // bitmap in the result intent.
            intent.putExtra("return-data", false);
            startActivityForResult(intent, CROP_PIC);
        }
    }

    private void saveBitmap() {
        // A saved image is reused for later shares, so the view is rendered to a file only once per cover.
        if (!TextUtils.isEmpty(filePath)) {
            sharePhoto(filePath);
        } else {
            // Before rendering, the app name is shown and the buttons are hidden so the captured
            // image has branding but no controls. onSaveBitmapCompleted reverses this.
            textAppName.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
            btnPhoto.setVisibility(View.GONE);
            dlg = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.processing_bitmap));
            new SaveBitmapTask().execute((View) rootView.findViewById(R.id.layout_save));
        }
    }

    private class SaveBitmapTask extends AsyncTask<View, Void, String> {

        @Override
        protected String doInBackground(View... params) {
            // Any exception while rendering or writing sets path to null, which
            // onSaveBitmapCompleted treats as a failure. PNG is lossless, so the quality value of
            // 90 is ignored.
            String path = StorageUtil.getShareDir() + StorageUtil.createShareImageName();
            try {
                Bitmap bitmap = ImageUtil.getBitmapFromView(params[0]);
                FileOutputStream out = new FileOutputStream(new File(path));
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
                path = null;
            }
            if (!TextUtils.isEmpty(path)) {
                // The media-scan broadcast is sent only after a successful write.
                sendScanBroadcasr();
            }

            return path;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // UI updates are skipped when isFragmentDetach reports true, as the task may finish
            // after the fragment left its activity.
            if (!isFragmentDetach()) {
                onSaveBitmapCompleted(result);
            }
        }
    }

    private void sharePhoto(String photoUri) {
        // ShareSDK is initialised on every share before the dialog is built. After showing it, an
        // AddEventTask is run with the song's id.
        ShareSDK.initSDK(getActivity());
        OnekeyShare oks = new OnekeyShare();

        oks.setTitle(getString(R.string.share_lrc_title));
        oks.setText("");
        oks.setImagePath(photoUri);
        oks.show(getActivity());
        new AddEventTask(9, "5", song.getMusic_id()).execute();
    }

    /**
     * Shows the given bitmap on the cover, or the default playing background when it is null.
     */
    private void onProcessBitmapCompleted(Bitmap bitmap) {
        if (bitmap != null) {
            imageCover.setImageBitmap(bitmap);
        } else {
            imageCover.setImageResource(R.drawable.bg_playing);
        }
    }

    private void onSaveBitmapCompleted(String path) {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
        // Storing a null path on failure means the next tap renders again instead of sharing a
        // missing file.
        filePath = path;
        btnCancel.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        btnPhoto.setVisibility(View.VISIBLE);
        textAppName.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(path)) {
            sharePhoto(filePath);
        } else {
            Toast.makeText(getActivity(), R.string.process_bitmap_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendScanBroadcasr() {
        // This runs from the background task, so the activity may already be gone; in that case no
        // broadcast is sent.
        Activity activity = getActivity();
        if (activity != null) {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
        }
    }
}
