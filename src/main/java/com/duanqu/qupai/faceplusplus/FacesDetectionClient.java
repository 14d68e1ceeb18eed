/*
 * Binds to FacesDetectionServer and gets its FaceDetectionProject through the local binder, then
 * forwards calls to it. Until the connection is made, or after it is lost, every forwarding call
 * does nothing or returns null or false. onRecordStop appends each finished clip after the current
 * total duration and starts detection.
 */
package com.duanqu.qupai.faceplusplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.media.RecordListener;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.stage.scene.AnimatedGeometryProvider;

import java.util.ArrayList;

public class FacesDetectionClient implements ServiceConnection, RecordListener {

	public interface FacesDetectionLisnter{
		public void BindComplete(FaceDetectionProject project);
	};
	
	public static final String TAG = "FacesDetectionClient";
	
	private FacesDetectionLisnter lisnter_;
	
	/**
	 * Binding with BIND_AUTO_CREATE starts the service if needed; the matching onDestroy must get
	 * the same Context.
	 */
	public void onCreate(Context c){
		Intent it = new Intent(c,FacesDetectionServer.class);
		c.bindService(it, this, Context.BIND_AUTO_CREATE);
	}
	
	public void onDestroy(Context c){
		c.unbindService(this);
	}
	
	public void SetFacesDetectionListner(FacesDetectionLisnter lisnter){
		lisnter_ = lisnter;
	}
	
	public void AddVideoDetails(String videofile,long starttime,long endtime,int rotation,boolean mirrored){
		if(connected_){
			if(project_ != null)
			project_.AddVideoDetail(videofile,starttime,endtime,rotation,mirrored);
		}
	}
	
	public void ClearVideoDetails(){
		if(connected_ && project_ != null)
			project_.ClearVideoDetail();
	}
	
	public void Detect(){
		if(connected_ && project_ != null)
			project_.Detect();
	}	
	
	public void RefreshVideoDetails(ArrayList<VideoDetail> vlist){
		if(!connected_ || project_ == null || vlist == null)
			return ;
		project_.RefreshVideoDetails(vlist);
	}
	
	public FacesFrame GetFaces(long time){
		return connected_ && project_ != null ? project_.GetFaces(time) : null;
	}
	
	public boolean HaveFaces(){
		return connected_ && project_ != null ? project_.HaveFace() : false;
	}
	
	public boolean Finish(){
		return connected_ && project_ != null ? project_.DetectFinish() : false;
	}
	
	public AnimatedGeometryProvider GetGeometryProvider(DynamicImage img,int id){
		return connected_ && project_ != null ? project_.GetGeometry(img,id) : null;
	}
	
	public FaceDetectionProject FDProject(){
		return project_;
	};
	
	private boolean connected_;
	
	private FaceDetectionProject project_;
		
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		FacesDetectionServer.LocalBinder binder = (FacesDetectionServer.LocalBinder)service;
		project_ = binder.GetFacesProject();
		connected_ = true;
		if(lisnter_ != null)
			lisnter_.BindComplete(project_);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Dropping project_ turns every forwarding call back into a no-op.
		project_ = null;
		connected_ = false;
	}

	@Override
	public void onRecordStart(long startTime, Clip videoBean) {
		
	}

	@Override
	public void onRecordStop(long partTimes, Clip videoBean) {
		if(connected_ && project_ != null){
			long start = project_.VideoDurations();
			project_.AddVideoDetail(videoBean.videoFile, start, start + videoBean.videoTimes, videoBean.getRotation(), videoBean.getMirrored());
			project_.Detect();
		}
	}
}
