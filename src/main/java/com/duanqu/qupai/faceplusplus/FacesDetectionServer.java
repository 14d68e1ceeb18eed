/*
 * Service that owns one FaceDetectionProject for its whole lifetime: it creates the project in
 * onCreate, hands it to bound clients through LocalBinder, and calls its Realse in onDestroy.
 */
package com.duanqu.qupai.faceplusplus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class FacesDetectionServer extends Service {

	public static final String TAG = "FacesDetectionServer";
	 
	 public class LocalBinder extends Binder {
		 FacesDetectionServer GetService(){
			 return FacesDetectionServer.this;
		 }
		 
		 /**
		  * Returns the project created in onCreate; the client reads it through this method.
		  */
		 FaceDetectionProject GetFacesProject(){
			 return project_;
		 }
	 }
	 
	@Override
	public IBinder onBind(Intent intent) {
		return binder_;
	}
	
	@Override
	public void onCreate(){
		project_ = new FaceDetectionProject();
		super.onCreate();
	}
	
	@Override
	public void onDestroy(){
		project_.Realse();
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		
		return super.onUnbind(intent);
	}

	private final IBinder binder_ = new LocalBinder();
	
	private FaceDetectionProject project_;
	
}
