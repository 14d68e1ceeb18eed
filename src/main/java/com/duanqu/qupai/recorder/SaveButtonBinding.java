/*
 * Controls a save button that closes the current project. Clicking reports to the tracker, then
 * calls closeProject. The button is disabled when recording starts and re-evaluated on every clip
 * list change. The constructor registers this binding as a listener with both the clip manager and
 * the recorder.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.media.RecordListener;
import com.duanqu.qupai.media.Recorder9;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.tracking.Tracker;

class SaveButtonBinding implements View.OnClickListener, RecordListener, ClipManager.Listener {
	private final View _View;

    private final ClipManager _ClipManager;

    private final Tracker _Tracker;

    private final Recorder9 _Recorder;

    public SaveButtonBinding(View view, Recorder9 recorder, ClipManager cm, Tracker tracker) {
		_View = view;
		_View.setOnClickListener(this);
		_ClipManager = cm;
        _Tracker = tracker;
        _Recorder = recorder;

        _ClipManager.addListener(this);
		_Recorder.addListener(this);
	}

    @Override
	public void onClick(View v) {
        _Tracker.onClick(v);

		_ClipManager.closeProject();
	}

    @Override
    public void onClipListChange(ClipManager manager, int eventType) {
        // The button is enabled only when at least one clip exists and the recorder reports
        // completion; onRecordStop does not re-enable it.
        _View.setEnabled(!_ClipManager.isEmpty() && _Recorder.isCompleted());
    }

    @Override
    public void onRecordStart(long startTime, Clip videoBean) {
        _View.setEnabled(false);
    }

    @Override
    public void onRecordStop(long partTimes, Clip videoBean) {

    }
}
