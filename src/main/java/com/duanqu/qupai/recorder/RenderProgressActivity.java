/*
 * Full-screen progress screen that renders a project into output files through a queue of
 * RenderTasks and returns an EditorResult to the calling fragment. onCreate connects to the
 * project manager and sets the project URI. When the project connection reports a change, onChange
 * queues the tasks for the requested mode and starts the first one. Each completion is routed
 * through TaskHandler, which disposes the finished task and then starts the next queued task or
 * builds the result and finishes. Each task's progress start and total map its progress onto a
 * single 0 to 100 bar.
 */
package com.duanqu.qupai.recorder;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.frontend.android.RenderTask;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.ProjectManagerClient;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.utils.Assert;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

public class RenderProgressActivity extends Activity
        implements RenderTask.OnCompletionListener, RenderTask.OnProgressListener,
        ProjectConnection.OnChangeListener {

    /**
     * Intent extra key for the render mode; onCreate falls back to RENDER_MODE_THUMBNAIL when the
     * extra is absent.
     */
    public static final String RENDER_MODE = "RENDER_MODE";
    public static final int RENDER_MODE_EXPORT = 0;
    public static final int RENDER_MODE_THUMBNAIL = 1;
    /**
     * Message codes sent from onCompletion to TaskHandler: start the next queued task, or finish
     * with a result.
     */
    private static final int PICK_RENDER_TASK = 0;
    private static final int COMPLETE_RENDER_TASK = 1;

    /**
     * The result comes back to the fragment under requestCode. CLEAR_TOP with SINGLE_TOP reuses an
     * instance already at the top instead of stacking a new one.
     */
    public static void launch(Fragment fragment, int requestCode, Uri data, int renderMode) {
        Intent intent = new Intent(fragment.getActivity(), RenderProgressActivity.class);
        intent.setData(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(RENDER_MODE, renderMode);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The create info supplies the output duration limit, the bitrate and the watermark
        // settings used by the tasks.
        VideoSessionClient comp = Bootstrap.getVideoSessionClient(this);
        _CreateInfo = comp.getCreateInfo();
        setContentView(R.layout.activity_qupai_render_progress);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binding starts here; _ClipManager was already built on _PMClient during field
        // initialisation.
        _PMClient.onCreate(this);
        _ProjectClient = new ProjectClient(this, _ClipManager, comp.getAssetRepository(), comp.getObjectMapper());
        _ProjectClient.setDurationLimit(comp.getCreateInfo().getOutputDurationLimit());

        Uri uri = getIntent().getData();
        _ClipManager.setProjectUri(uri);
        // The listener is added after the URI is set; rendering begins only in onChange.
        _ClipManager.addOnChangeListener(this);
        _TaskHandler = new TaskHandler();
        _RenderMode = getIntent().getIntExtra(RENDER_MODE, RENDER_MODE_THUMBNAIL);
        _RenderProgress = (ProgressBar) findViewById(R.id.renderProgress);
        _RenderText = (TextView) findViewById(R.id.renderText);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the activity drops and disposes every task still waiting in the queue; a
        // stop alone leaves the queue, so an export goes on after its thumbnail pass.
        clearTaskList();
        _ClipManager.removeOnChangeListener(this);
        _ProjectClient.onDestroy();
        // The manager client is unbound last, after the listener and the project client are
        // released.
        _PMClient.onDestroy(this);
    }

    /**
     * A repeated completion for the task already handled is ignored, so a task is not disposed
     * twice and a second queued task is not started. Whether to start the next task or finish is
     * decided here from the queue size. The work is posted to TaskHandler, which was created on
     * the main thread, so the task is stopped and disposed outside its own callback.
     */
    @Override
    public void onCompletion(RenderTask task) {
        if (task == _CurrentTask) {
            return;
        }
        _CurrentTask = task;
        Message msg = Message.obtain();
        if (_RenderTaskDeque.size() != 0) {
            msg.what = PICK_RENDER_TASK;
        } else {
            msg.what = COMPLETE_RENDER_TASK;
        }
        msg.obj = task;
        _TaskHandler.sendMessage(msg);
    }

    /**
     * The export video task writes a YUV scene and a sound file as its sources. Its progress
     * starts at 20 and spans 80, so it fills 20 to 100 after the export-thumbnail task's 0 to 20.
     */
    private void enableExportTask() {
        String export_path = _ProjectClient.getRenderOutputFilePath();
        SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 15;
        SoundProjectFactory.SoundOptions sound_opt = _ProjectClient.newSoundOptions();
        File video_file = _ProjectClient.writeYUVScene(scene_opt);
        File audio_file = _ProjectClient.writeSound(sound_opt);
        RenderTask task = new RenderTask();
        task.setVideoBitrate(_CreateInfo.getOutputVideoBitrate());
        task.setSource(video_file.getAbsolutePath(), audio_file.getAbsolutePath());
        task.setOutputURL(export_path);
        task.setProgressStart(20);
        task.setProgressTotal(80);
        _RenderTaskDeque.add(task);
    }

    /**
     * Eight thumbnail frames with no audio source; this task alone covers the whole 0 to 100
     * range.
     */
    private void enablePreviewThumbnailTask() {
        SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 0;
        scene_opt.frameCount = 8;
        File thumbnail_file = _ProjectClient.writeScene(scene_opt);
        String preview_thumbnail_path = _ProjectClient.getPreviewThumbnailPath();
        RenderTask task = new RenderTask();
        task.setSource(thumbnail_file.getAbsolutePath(), null);
        task.setOutputURL(preview_thumbnail_path);
        task.setProgressStart(0);
        task.setProgressTotal(100);
        _RenderTaskDeque.add(task);
    }

    /**
     * Ten frames, matching the ten thumbnail names that complete() builds. The watermark path and
     * position are set on the project client before the scene is written. Progress spans 0 to 20.
     */
    private void enableExportThumbnailTask() {
        SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
        scene_opt.flags = 15;
        scene_opt.frameCount = 10;
        _ProjectClient.setWaterMarkPath(_CreateInfo.getWaterMarkPath());
        _ProjectClient.setWaterMarkPosition(_CreateInfo.getWaterMarkPosition());
        File thumbnail_file = _ProjectClient.writeScene(scene_opt);
        String export_thumbnail_path = _ProjectClient.getExportThumbnailPath();
        RenderTask task = new RenderTask();
        task.setSource(thumbnail_file.getAbsolutePath(), null);
        task.setOutputURL(export_thumbnail_path);
        task.setProgressStart(0);
        task.setProgressTotal(20);
        _RenderTaskDeque.add(task);
    }

    /**
     * Each queued task is stopped and disposed before the queue is emptied.
     */
    private void clearTaskList() {
        for (RenderTask task : _RenderTaskDeque) {
            task.stop();
            task.dispose();
        }
        _RenderTaskDeque.clear();
    }

    /**
     * Duration is divided by 1000 and rounded, so 12600 becomes 13. The export thumbnail path is
     * used as a format pattern and filled with 1 to 10. After setResult, finish and a zero
     * transition close the screen without animation.
     */
    private void complete() {
        Project project = _ProjectClient.getProject();
        EditorResult result = new EditorResult();
        result.setDuration(Math.round((float) project.getDuration() / 1000));
        result.setTimestamp();
        result.setWithMV(project.getResolvedMV() != null);
        result.setExportPath(project.getExportPath());
        String export_thumbnail_path = project.getExportThumbnailPath();
        if (export_thumbnail_path != null) {
            String[] thumb_list = new String[10];
            for (int i = 0; i < thumb_list.length; ++i) {
                thumb_list[i] = String.format(export_thumbnail_path, i + 1);
            }
            result.setExportThumbnail(thumb_list);
        }
        Intent in = new Intent();
        in.putExtra("qupai.edit.result", result.get());
        in.setData(project.getUri());
        setResult(RESULT_OK, in);
        finish();
        overridePendingTransition(0, 0);
    }

    //更新进度
    @Override
    public void onProgress(RenderTask task, float time) {
        // Example: for the export task (start 20, total 80), at half its duration this gives 20 +
        // 0.5 * 80 = 60. The cast truncates fractions.
        int currentProgress = (int) (task.getProgressStart() + time / task.getDuration() * task.getProgressTotal());
        _RenderText.setText(currentProgress + "%");
        _RenderProgress.setProgress(currentProgress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //当handling event（转码中）不响应滑动屏幕等操作
        return true;
    }

    @Override
    public void onChange(ProjectConnection pc, Project project) {
        // The project client is started before any scene or sound is written for the tasks.
        _ProjectClient.onStart();
        switch (_RenderMode) {
            case RENDER_MODE_EXPORT:
                enableExportThumbnailTask();
                enableExportTask();
                break;
            case RENDER_MODE_THUMBNAIL:
                enablePreviewThumbnailTask();
                break;
            default:
                // An unknown mode queues nothing and returns before the queue is read.
                Assert.fail();
                return;
        }
        // Both modes queue at least one task, so remove() has a head to take. In export mode the
        // thumbnail task runs first because it was queued first.
        RenderTask task = _RenderTaskDeque.remove();
        task.setOnCompletionListener(this);
        task.setOnProgressListener(this);
        task.start();
    }

    //目的：移除队列中每一项
    class TaskHandler extends Handler {
        /**
         * The finished task carried in msg.obj is stopped and disposed before the next task
         * starts. The next task gets the same completion and progress listeners.
         */
        public void handleMessage(Message msg) {
            ((RenderTask) msg.obj).stop();
            ((RenderTask) msg.obj).dispose();
            RenderTask task;
            switch (msg.what) {
                case PICK_RENDER_TASK:
                    task = _RenderTaskDeque.removeFirst();
                    task.setOnCompletionListener(RenderProgressActivity.this);
                    task.setOnProgressListener(RenderProgressActivity.this);
                    task.start();
                    break;
                case COMPLETE_RENDER_TASK:
                    complete();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private TaskHandler _TaskHandler;
    private ProjectClient _ProjectClient;
    private final ProjectManagerClient _PMClient = new ProjectManagerClient();
    private final ProjectConnection _ClipManager = new ProjectConnection(_PMClient);
    private int _RenderMode;
    private ProgressBar _RenderProgress;
    private TextView _RenderText;
    private Deque<RenderTask> _RenderTaskDeque = new ArrayDeque<RenderTask>();
    /**
     * The last task reported to onCompletion, used to drop duplicate completions.
     */
    private RenderTask _CurrentTask = null;
    private VideoSessionCreateInfo _CreateInfo;
}
