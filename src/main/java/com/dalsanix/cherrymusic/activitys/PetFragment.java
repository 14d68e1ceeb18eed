/*
 * Builds the pet home from values stored by SettingUtil and the local database, refreshes them
 * from the server, and reacts to local broadcasts. The view, its listeners and the receiver are
 * created once per instance. onChildShow and onChildHide start and stop the pet's gif cycle, which
 * a Handler drives with two messages: begin decodes a gif on a worker thread, and end returns to
 * the still picture and, while music plays, schedules the next begin. Actions go to the host
 * through OnPetFragmentListener. Renaming and changing a decoration send a request under TAG
 * behind a cancellable progress dialog, and the stored values change only on success.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.CursorPetDressupAdapter;
import com.dalsanix.cherrymusic.activitys.listener.OnPetFragmentListener;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.DalsanixNotification;
import com.dalsanix.cherrymusic.models.Pet;
import com.dalsanix.cherrymusic.models.PetDecLevel;
import com.dalsanix.cherrymusic.services.ListenCounter;
import com.dalsanix.cherrymusic.utils.LevelUtil;
import com.dalsanix.cherrymusic.utils.PopupWindowUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.dalsanix.cherrymusic.views.LevelView;

import java.util.ArrayList;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The pet home: the pet with its current decoration, its name (tap to rename), level and
 * listening experience, and the entries to tasks, dress-up, soulmate and the decoration's web
 * skill. Dress-up lists the decorations the pet has got and lets it wear one.
 */
public class PetFragment extends BaseChildFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Every request of this fragment is added under this tag, so cancelRequest(TAG) in onDestroy
     * cancels them all.
     */
    private static final String TAG = PetFragment.class.getSimpleName();
    /**
     * Id of the dress-up list's cursor loader.
     */
    private static final int LOADER_DRESSUP = 0;
    private static final int MESSAGE_BEGIN_GIF = 1;
    private static final int MESSAGE_END_GIF = 2;
    /**
     * Shared by the gif delays and the gif choice, including the choice made on the worker thread.
     */
    private static final Random RANDOM = new Random();

    /**
     * Built-in gifs played by a pet that wears no decoration level.
     */
    public static final int[] defaultGifs = {R.drawable.gif_pet_loading};

    /**
     * Time before a pet plays its next gif, in milliseconds: 5 to 15 seconds.
     */
    public static int getRandomGifDelay() {
        // nextInt(10000) gives 0 to 9999, so the delay runs from 5000 to 14999 ms.
        return 5000 + RANDOM.nextInt(10000);
    }

    private View rootView;
    private ImageView imagePet;
    private TextView textName;
    private LevelView levelView;
    private TextView textExp;
    private TextView textNextLevel;
    private TextView textNew;
    private TextView textTaskCount;
    private TextView textSoulmateCount;
    private View btnSkill;
    private View layoutDressup;
    private ListView mListView;
    private CursorPetDressupAdapter mAdapter;

    /**
     * Null when the host does not implement the interface, and again after detach.
     */
    private OnPetFragmentListener listener;
    /**
     * The level of the worn decoration, or null when none is worn; beginGif then plays a built-in
     * gif.
     */
    private PetDecLevel petLevel;
    /**
     * Paths of the level's downloaded gifs; null when there is no level or the gifs are not
     * downloaded.
     */
    private ArrayList<String> gifs;
    /**
     * Whether the dress-up list should be open; it is kept even while the view does not exist yet.
     */
    private boolean showDressUp = false;
    /**
     * The progress dialog of the latest request; dismissDlg closes it when that request finishes.
     */
    private ProgressDialog dlg;

    /**
     * Runs on the main thread, where the gif messages touch the views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_BEGIN_GIF:
                    beginGif();
                    break;
                case MESSAGE_END_GIF:
                    onGifEnd();
                    break;
            }
        }
    };

    public static PetFragment newInstance() {
        return new PetFragment();
    }

    @Override
    String classNameString() {
        return "PetFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement OnPetFragmentListener leaves listener null; every use
        // checks for that.
        try {
            // The cast throws ClassCastException for a host without the interface; the catch keeps
            // the fragment working without a listener.
            listener = (OnPetFragmentListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pending gif messages are dropped so none runs once the fragment has no activity.
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and the receiver are set up once per instance and kept while the task,
        // soulmate or skill pages cover this one; onDestroy unregisters the receiver.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pet, container, false);
            // The views must exist before the receiver and the load can update them.
            init(rootView);
            registerPetReceiver();
            loadPet();
        }
        // A view can have only one parent, and adding the cached view again while it still sits in
        // its old container would throw.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void init(View rootView) {
        imagePet = (ImageView) rootView.findViewById(R.id.image_pet);
        textName = (TextView) rootView.findViewById(R.id.text_name);
        // Fake bold thickens the name without needing a bold typeface.
        textName.getPaint().setFakeBoldText(true);
        levelView = (LevelView) rootView.findViewById(R.id.level_view);
        textExp = (TextView) rootView.findViewById(R.id.text_exp);
        textNextLevel = (TextView) rootView.findViewById(R.id.text_next_level);
        textNew = (TextView) rootView.findViewById(R.id.text_new);
        textTaskCount = (TextView) rootView.findViewById(R.id.text_task_count);
        textSoulmateCount = (TextView) rootView.findViewById(R.id.text_soulmate_count);
        btnSkill = rootView.findViewById(R.id.btn_skill);
        layoutDressup = rootView.findViewById(R.id.layout_dressup);
        mListView = (ListView) rootView.findViewById(android.R.id.list);
        // The empty view shows while the loader has no rows.
        mListView.setEmptyView(rootView.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(this);

        imagePet.setOnClickListener(this);
        textName.setOnClickListener(this);
        btnSkill.setOnClickListener(this);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_task).setOnClickListener(this);
        rootView.findViewById(R.id.btn_dressup).setOnClickListener(this);
        rootView.findViewById(R.id.btn_soulmate).setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies a dress-up choice made through showDressUp before the view existed.
        updateDressUp();
        // The tip is shown once ever, after the pet is laid out so the popup can be placed over it.
        if (SettingUtil.isShowTipPet(getApp())) {
            SettingUtil.setShowTipPet(getApp(), false);
            imagePet.post(new Runnable() {
                @Override
                public void run() {
                    // The post can run after the fragment has left its activity, so it is checked
                    // again here.
                    if (!isFragmentDetach()) {
                        PopupWindowUtil.showAtCenterWindow(getActivity(), R.string.tip_pet, imagePet);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterPetReceiver();
        cancelRequest(TAG);
        // Pending gif messages are dropped here as well as in onDetach.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Experience is the listening time in seconds; while the listen counter is of type 0 the time
     * not yet sent to the server is counted too, as on the soulmate page.
     */
    private int getMyExp() {
        int exp = SettingUtil.getPetExp(getApp());
        if (ListenCounter.get().getType() == 0) {
            // A stored 3600 with 120 unsent seconds gives 3720.
            exp += ListenCounter.get().getListenCount();
        }
        return exp;
    }

    private void updatePetInfo() {
        String name = SettingUtil.getPetName(getApp());
        if (TextUtils.isEmpty(name)) {
            textName.setText(R.string.pet_name_empty);
        } else {
            textName.setText(name);
        }
        int exp = getMyExp();
        int level = LevelUtil.getLevel(exp);
        levelView.setLevel(level);
        textExp.setText(getString(R.string.pet_exp, LevelUtil.getShowText(getActivity(), exp)));
        // The next-level text shows how much experience is still needed: the experience of level +
        // 1 minus the current one.
        textNextLevel.setText(getString(R.string.pet_next_level,
                LevelUtil.getShowText(getActivity(), LevelUtil.getExp(level + 1) - exp), level + 1));
        // The new marker stays until the dress-up list is opened.
        textNew.setVisibility(SettingUtil.isPetNew(getApp()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the decoration the pet wears (only the first one counts, as elsewhere) and its level,
     * which gives the pet's picture, gifs and web skill.
     */
    private void updatePetHead() {
        // Each row holds a position id at [0] and a decoration id at [1], as modifyDec builds
        // them.
        Integer[][] decs = DB.get().getPetDec(getMyNumber());
        petLevel = null;
        if (decs != null && decs.length > 0) {
            petLevel = DB.get().getPetDecLevelByDecID(decs[0][1]);
        }
        gifs = null;
        // Gifs are used only once the download setting reports them as downloaded.
        if (petLevel != null && SettingUtil.isPetGifDownload(getApp())) {
            gifs = StorageUtil.getLevelGifs(petLevel);
        }
        // The skill button shows only for a level that has a module.
        btnSkill.setVisibility(petLevel != null && !TextUtils.isEmpty(petLevel.getModule())
                ? View.VISIBLE : View.GONE);
        // The still picture shows first; gifs come later from the handler.
        setHeadNoGif();
    }

    private void setHeadNoGif() {
        if (petLevel == null || TextUtils.isEmpty(petLevel.getImg())) {
            imagePet.setImageResource(R.drawable.ic_default_head);
        } else {
            // The level's picture loads with a placeholder while loading and the default head on
            // failure.
            Glide.with(this).load(Uri.parse(HttpURLUtil.getFullURL(petLevel.getImg())))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_pet_loading)
                    .error(R.drawable.ic_default_head)
                    .into(imagePet);
        }
    }

    /**
     * Plays one gif: a built-in one without a decoration level, otherwise a random downloaded gif
     * of the level. Decoding runs off the main thread.
     */
    private void beginGif() {
        // Drops a pending begin, so a tap does not lead to a second gif soon after.
        handler.removeMessages(MESSAGE_BEGIN_GIF);
        // The worker reads copies taken here, so a change of petLevel or gifs during decoding
        // cannot mix one level with another level's gifs.
        final PetDecLevel level = petLevel;
        final ArrayList<String> levelGifs = gifs;
        new Thread() {
            @Override
            public void run() {
                super.run();
                GifDrawable drawable = null;
                if (level == null) {
                    int i = RANDOM.nextInt(defaultGifs.length);
                    drawable = GifDrawable.createFromResource(getResources(), defaultGifs[i]);
                } else if (levelGifs != null && levelGifs.size() > 0) {
                    try {
                        drawable = new GifDrawable(levelGifs.get(RANDOM.nextInt(levelGifs.size())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final GifDrawable gifDrawable = drawable;
                // The result goes back to the main thread through the handler before any view is
                // touched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFragmentDetach()) {
                            return;
                        }
                        if (gifDrawable != null) {
                            imagePet.setImageDrawable(gifDrawable);
                            // The gif is shown for one loop.
                            handler.removeMessages(MESSAGE_END_GIF);
                            // getDuration is the length of one loop in ms, after which the end
                            // message brings back the still picture.
                            handler.sendEmptyMessageDelayed(MESSAGE_END_GIF, gifDrawable.getDuration());
                        } else {
                            // No next gif is scheduled on this path.
                            setHeadNoGif();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * After a gif the pet shows its still picture; while music plays and the pet is shown, the
     * next gif follows after a random delay.
     */
    private void onGifEnd() {
        if (!isFragmentDetach()) {
            // The next gif needs both the page shown and music playing or preparing; otherwise the
            // cycle stops here.
            if (isChildShown() && getApp().getMusicController().isPlayingOrPrepare()) {
                handler.removeMessages(MESSAGE_BEGIN_GIF);
                handler.sendEmptyMessageDelayed(MESSAGE_BEGIN_GIF, getRandomGifDelay());
            }
            setHeadNoGif();
        }
    }

    @Override
    public void onChildShow() {
        updatePetInfo();
        DalsanixNotification notification = getApp().getDalsanixNotification();
        // Without a notification both counts are 0 and stay hidden.
        showCount(textTaskCount, notification == null ? 0 : notification.getTask());
        showCount(textSoulmateCount, notification == null ? 0 : notification.getSoulmate());
        updatePetHead();
        if (getApp().getMusicController().isPlayingOrPrepare()) {
            // The first gif comes after a random delay, and only while music plays or prepares.
            handler.sendEmptyMessageDelayed(MESSAGE_BEGIN_GIF, getRandomGifDelay());
        }
    }

    /**
     * The counts of the app's notification poll beside the task and soulmate buttons; a count of
     * 0 shows nothing.
     */
    private static void showCount(TextView text, int count) {
        text.setText(String.valueOf(count));
        text.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onChildHide() {
        // Both messages are dropped so no gif begins or ends while the page is hidden, and the
        // still picture stays.
        handler.removeMessages(MESSAGE_BEGIN_GIF);
        handler.removeMessages(MESSAGE_END_GIF);
        setHeadNoGif();
    }

    /**
     * Opens or closes the dress-up list. Before the view exists the choice is kept and applied
     * when it is created.
     */
    public void showDressUp(boolean show) {
        showDressUp = show;
        // layoutDressup is set in init, so it is null until the view exists.
        if (layoutDressup != null) {
            updateDressUp();
        }
    }

    /**
     * A new adapter is made on each opening, because the adapter reads the pet's experience and
     * decoration once; the loader shows the decorations got so far, up to the next level.
     */
    private void updateDressUp() {
        if (showDressUp) {
            layoutDressup.setVisibility(View.VISIBLE);
            // Opening the list counts as seeing the new decorations, so the new marker is cleared.
            SettingUtil.setPetNew(getApp(), false);
            textNew.setVisibility(View.GONE);
            // The adapter starts with no cursor; onLoadFinished gives it the rows.
            mAdapter = new CursorPetDressupAdapter(getActivity(), null);
            mListView.setAdapter(mAdapter);
            // Restarting rather than init makes onCreateLoader run again with the current
            // experience.
            getLoaderManager().restartLoader(LOADER_DRESSUP, null, this);
        } else {
            layoutDressup.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleBackPress() {
        // A back press closes an open dress-up list before anything else.
        if (showDressUp) {
            showDressUp(false);
            return true;
        }
        return super.handleBackPress();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The experience is read when the loader is made, which is why updateDressUp restarts it.
        return DB.get().getShowPetDecLevelLoader(getActivity(), getMyExp());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // mAdapter is null until the list has been opened once.
        if (mAdapter != null) {
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // A stale or missing cursor row ends the click here.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        PetDecLevel item = DB.get().getPetDecLevelByCursor(cursor);
        // A decoration above the pet's experience is shown locked and can't be worn yet.
        if (item.getExp() > getMyExp()) {
            Toast.makeText(getActivity(), getString(R.string.pet_dec_locked,
                    LevelUtil.getLevel(item.getExp())), Toast.LENGTH_SHORT).show();
            return;
        }
        // The new flag is cleared in the database before the save request is sent.
        if (item.ismNew()) {
            DB.get().updatePetDecLevelNew(item.getPos_id(), item.getDec_id(), false);
        }
        modifyDec(item);
    }

    /**
     * The picked decoration takes the place of the one worn at the same position; the others
     * stay. The server gets every worn decoration as "pos_id_dec_id".
     */
    private void modifyDec(PetDecLevel item) {
        Integer[][] oldDecs = DB.get().getPetDec(getMyNumber());
        ArrayList<Integer[]> list = new ArrayList<>();
        if (oldDecs != null) {
            for (Integer[] dec : oldDecs) {
                if (dec[0] != item.getPos_id()) {
                    list.add(dec);
                }
            }
        }
        // Worn [[1,10],[2,20]] and a pick of position 2 with decoration 25 give [[2,25],[1,10]]
        // and keys "2_25", "1_10"; the pick goes first, and updatePetHead reads the first row.
        list.add(0, new Integer[]{item.getPos_id(), item.getDec_id()});
        final Integer[][] decs = list.toArray(new Integer[list.size()][]);
        String[] keys = new String[decs.length];
        for (int i = 0; i < decs.length; i++) {
            keys[i] = decs[i][0] + "_" + decs[i][1];
        }

        final Request<Void> request = RequestManager.petModifyDec(keys, new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (!isFragmentDetach()) {
                    // The database is updated only after the server accepts, using the same rows
                    // that were sent.
                    DB.get().updatePetDec(getMyNumber(), decs);
                    mAdapter.updateList();
                    updatePetHead();
                    Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!isFragmentDetach()) {
                    onHttpError(code, message);
                }
            }

            @Override
            public void onFinish() {
                dismissDlg();
            }
        });
        // The dialog is shown before the request is queued, so onFinish always has a dialog to
        // close.
        showDlg(request);
        addRequest(request, TAG);
    }

    private void onRenameClicked() {
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine(true);
        String name = SettingUtil.getPetName(getApp());
        if (!TextUtils.isEmpty(name)) {
            editText.setText(name);
            // The current name comes pre-selected, so typing replaces it.
            editText.setSelection(0, name.length());
        }
        new AlertDialog.Builder(getActivity()).setView(editText)
                .setTitle(R.string.pet_input_name)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString().trim();
                        // An empty or blank name is dropped without a request.
                        if (!TextUtils.isEmpty(newName)) {
                            modifyName(newName);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private void modifyName(final String name) {
        final Request<Void> request = RequestManager.petModify(name, new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (!isFragmentDetach()) {
                    SettingUtil.setPetName(getApp(), name);
                    updatePetInfo();
                    Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!isFragmentDetach()) {
                    onHttpError(code, message);
                }
            }

            @Override
            public void onFinish() {
                dismissDlg();
            }
        });
        showDlg(request);
        addRequest(request, TAG);
    }

    /**
     * Cancelling the dialog cancels the request.
     */
    private void showDlg(final Request request) {
        // The dialog is not indeterminate and can be cancelled; cancelling cancels the request.
        dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), false, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        request.cancel();
                    }
                });
    }

    private void dismissDlg() {
        // A dialog already closed by cancelling is not dismissed again.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    /**
     * Refreshes the pet's name and experience from the server; the stored values are shown until
     * then.
     */
    private void loadPet() {
        addRequest(RequestManager.pet(new OnHttpResultHandler<Pet>() {
            @Override
            public void onSuccess(Pet result) {
                // A null result leaves the stored values as they are.
                if (!isFragmentDetach() && result != null) {
                    SettingUtil.setPetName(getApp(), result.getName());
                    SettingUtil.setPetExp(getApp(), result.getExp());
                    updatePetInfo();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!isFragmentDetach()) {
                    onHttpError(code, message);
                }
            }

            @Override
            public void onFinish() {
            }
        }), TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // The host first tries to pop a page; when it has none, the activity is finished.
                if (listener == null || !listener.onPetBackClicked()) {
                    getActivity().finish();
                }
                break;
            case R.id.image_pet:
                beginGif();
                break;
            case R.id.text_name:
                onRenameClicked();
                break;
            case R.id.btn_task:
                if (listener != null) {
                    listener.onTaskClicked();
                }
                break;
            case R.id.btn_dressup:
                // The button toggles the list: closing happens here, opening goes through the
                // host, which brings back the pet home first.
                if (showDressUp) {
                    showDressUp(false);
                } else if (listener != null) {
                    listener.onDressUpBtnClicked();
                }
                break;
            case R.id.btn_soulmate:
                if (listener != null) {
                    listener.onSoulmateClicked();
                }
                break;
            case R.id.btn_skill:
                if (listener != null && petLevel != null) {
                    // The skill page gets the module's URL with the user's token and the
                    // decoration id.
                    listener.replaceFragment(WebPetFragment.newInstance(
                            HttpURLUtil.getUrlPetModule(petLevel.getModule(), getToken()),
                            petLevel.getDec_id()));
                }
                break;
        }
    }

    /**
     * Experience, name and decoration updates refresh the page and new notification counts show
     * beside their buttons; a logout or an expired token closes the pet screen.
     */
    private final BroadcastReceiver petReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dalsanix.cherrymusic.ACTION_LOGOUT")
                    || action.equals("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE")) {
                // Logout or an expired token makes the host leave the pet screen.
                if (listener != null) {
                    listener.showPetFragment(false);
                }
            } else if (action.equals("com.dalsanix.cherrymusic.action.EXP_UPDATE")) {
                updatePetInfo();
            } else if (action.equals("com.dalsanix.cherrymusic.ACTION_GIF_DOWNLOAD_DONE")) {
                updatePetHead();
            } else if (action.equals("com.dalsanix.cherrymusic.ACTION_NEW_NOTIFICATION")) {
                // Missing extras count as 0, which hides the count.
                showCount(textTaskCount, intent.getIntExtra("task", 0));
                showCount(textSoulmateCount, intent.getIntExtra("soulmate", 0));
            } else if (intent.getIntExtra("state", -1) == 2) {
                // ACTION_PET, ACTION_PET_DEC and ACTION_PET_DEC_LEVEL report 2 once saved.
                updatePetInfo();
                updatePetHead();
                // An open dress-up list is rebuilt so it shows the saved values.
                if (showDressUp) {
                    updateDressUp();
                }
            }
        }
    };

    private void registerPetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_LOGOUT");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE");
        filter.addAction("com.dalsanix.cherrymusic.action.EXP_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_GIF_DOWNLOAD_DONE");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_PET");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_PET_DEC");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_PET_DEC_LEVEL");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_NEW_NOTIFICATION");
        // Local broadcasts stay inside the app's own process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(petReceiver, filter);
    }

    private void unregisterPetReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(petReceiver);
    }
}
