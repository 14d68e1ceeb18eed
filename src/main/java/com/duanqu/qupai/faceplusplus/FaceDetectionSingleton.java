/*
 * Keeps a timeline of recorded clips as VideoDetail entries, runs native face detection on each
 * clip and answers face queries in whole-recording time. onRecordStop appends each new clip after
 * the current total duration and calls Detect, which gives every undetected clip its own native
 * detector handle. GetFaces maps a timestamp to one clip and to that clip's local time, then reads
 * faces from the native handle, a cached FacesTemplate or the clip's output file. GetGeometry and
 * GetSimpleGeometry turn every template frame into a time value and one four-corner quad for an
 * overlay image. The shared state is videodetails_, and native handles are freed in
 * RefreshVideoDetails and Realse.
 */
package com.duanqu.qupai.faceplusplus;

import android.graphics.Point;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.media.RecordListener;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.stage.scene.AnimatedGeometryProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class FaceDetectionSingleton extends AbstractFaceDetectionFactory implements RecordListener {

	public static final String TAG = "FaceDetectionSingleton";
	
	/**
	 * The holder class is initialized on the first call, so the single instance is built lazily
	 * and only once by the JVM's class initialization rules.
	 */
	public static final FaceDetectionSingleton GetInstance(){
		return SingletonHolder.instance;
	}
	
	private static class SingletonHolder{
		private static final FaceDetectionSingleton instance = new FaceDetectionSingleton();
	};
	
	private FaceDetectionSingleton(){
		
	}
	
	/**
	 * Entries are keyed by file name: a second call with the same file is ignored even if its
	 * times differ.
	 */
	public void AddVideoDetail(String videofile,long starttime,long endtime,int rotation,boolean mirrored){
		if(videodetails_ == null){
			videodetails_ =  new ArrayList<VideoDetail>();
		}
		VideoDetail topdetail = FindVideoDetailByName(videofile);
		if(topdetail == null)
			videodetails_.add(new VideoDetail(videofile,starttime,endtime,rotation,mirrored));
	}
	
	public void ClearVideoDetail(){
		videodetails_.clear();
	}
	
	/**
	 * Uses the end time of the last entry, so entries must be appended in time order; for clips
	 * ending at 3000 and 5000 this returns 5000, and an empty list gives 0.
	 */
	public long VideoDurations(){
		if(videodetails_ == null || videodetails_.isEmpty())
			return 0;
		VideoDetail back = videodetails_.get(videodetails_.size()-1);
		return back.endtime_;
	}
	
	/**
	 * Rebuilds the list in vlist's order, keeping existing entries (with their handles, detected
	 * flag and cached template) when the file name matches, and taking vlist's own objects for new
	 * files.
	 */
	public void RefreshVideoDetails(ArrayList<VideoDetail> vlist){
		if(vlist == null)
			return ;
		if(videodetails_ == null){
			videodetails_ = new ArrayList<VideoDetail>();
			videodetails_.addAll(vlist);
		}
		else
		{
			ArrayList<VideoDetail> newvideolist = new ArrayList<VideoDetail>();
			for(VideoDetail v:vlist){
				VideoDetail video = FindVideoDetailByName(v.videofile_);
				if(video != null){
					newvideolist.add(video);
					// Removing each match here leaves in videodetails_ only the clips absent from
					// vlist, which are exactly the handles released below.
					videodetails_.remove(video);
					continue;
				}
				newvideolist.add(v);
			}
			for(VideoDetail l:videodetails_){
				_nativeRealseDetect(l.ptr_);
			}
			videodetails_.clear();
			videodetails_.addAll(newvideolist);
		}
		// The caller's list is emptied, so it can't be reused after this call.
		vlist.clear();
	}
	
	/**
	 * Linear search comparing by equals, returning the first match, or null when nothing matches.
	 */
	public VideoDetail FindVideoDetailByName(String videofile){
		if(videodetails_ != null){
			for(VideoDetail v:videodetails_){
				if(v.videofile_.equals(videofile)){
					return v;
				}
			}
		}
		return null;
	}

	@Override
	public void onRecordStart(long startTime, Clip videoBean) {
		
	}

	@Override
	public void onRecordStop(long partTimes, Clip videoBean) {
		long start = VideoDurations();
		// Start is the current total duration, so a clip recorded after 3000 ms of earlier clips
		// covers 3000..3000 + videoTimes.
		AddVideoDetail(videoBean.videoFile, start, start + videoBean.videoTimes, videoBean.getRotation(), videoBean.getMirrored());
		Detect();
	}
	
	private ArrayList<VideoDetail> videodetails_ = new ArrayList<VideoDetail>();

	public void Detect(){
		// only videos not yet detected and without an output file
		for(VideoDetail v:videodetails_){
			// An existing output file counts as done, so clips whose results were already saved
			// never get a native handle here.
			if(v.detected_ == false && FileExists(v.outputfile_) == false){
				v.ptr_ = _nativeCreateDetect();
				_nativeDetect(v.ptr_,v.videofile_,v.rotation_,v.mirrored_,v.outputfile_);
				v.detected_ = true;
			}
		}
	}
	
	/**
	 * timestamp is on the whole-recording timeline; each clip covers the half-open range
	 * [starttime_, endtime_). With a clip spanning 3000..5000, a timestamp of 3500 becomes local
	 * time 500.
	 */
	public FacesFrame GetFaces(long timestamp){
		if(videodetails_ == null){
			Log.e(TAG,"GetFaces videodetails null");
			return null;
		}
		for(VideoDetail v:videodetails_){
			if(timestamp >= v.starttime_ && timestamp < v.endtime_){
				timestamp = timestamp - v.starttime_;
				// Live native results come first; the cached template is used next, and the output
				// file is read and cached only when neither is available.
				if(_nativeEmpytOfFacesList(v.ptr_) != true){
					return _nativeFaces(v.ptr_, timestamp);
				}
				else if(v.template_ != null){
					FacesTemplate template = v.template_;
					return GetFacesByTemplate(template,timestamp);
				}
				else if(FileExists(v.outputfile_)){
					v.template_ = ReadFacesTemplate(v.outputfile_);
					FacesTemplate template = v.template_;
					return GetFacesByTemplate(template,timestamp);
				}
			}
		}
		// Reached when no clip covers the timestamp, or when the covering clip has no faces from
		// any source.
		return null;
	}

	/**
	 * Frames are added only from templates that were cached before this loop reached the clip;
	 * reading the file here only fills the cache for later calls.
	 */
	public ArrayList<FacesFrame> GetFacesList(long start,long end){
		ArrayList<FacesFrame> faceslist = new ArrayList<FacesFrame>();
		for(VideoDetail v:videodetails_){
			if(v.template_ != null){
				ArrayList<FacesFrame> frames = GetFacesListByTemplate(v.template_,start,end);
				if(frames != null)
					faceslist.addAll(frames);
			}
			if(FileExists(v.outputfile_)){
				v.template_ = ReadFacesTemplate(v.outputfile_);
				for(FacesFrame frame:v.template_.frameleaf){
					
				}
			}

		}
		return faceslist;
	}
	
	/**
	 * The first pass loads every template and counts frames so the layout can be sized before any
	 * data is written; if any clip has neither a template nor an output file, null is returned.
	 */
	public AnimatedGeometryProvider GetGeometry(DynamicImage img){
		AnimatedGeometryProvider geom = new AnimatedGeometryProvider();
		int frame_count = 0;
		for(VideoDetail d:videodetails_){
			if(d.template_ == null){
				if(FileExists(d.outputfile_) == false){
					return null;
				}
				d.template_ = ReadFacesTemplate(d.outputfile_);
			}
			frame_count += d.template_.frameleaf.size();
		}
		
		// Each frame writes four corners of nine floats, so (4+5)*4 = 36 floats per frame.
		geom.setLayout(frame_count, 4, (4+5)*4);
		// Both views write straight into the provider's byte arrays in native byte order.
		FloatBuffer time_data = ByteBuffer.wrap(geom.timeData).order(ByteOrder.nativeOrder()).asFloatBuffer();
		FloatBuffer array_data = ByteBuffer.wrap(geom.arrayData).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for(VideoDetail v:videodetails_){
			if(v.template_ == null){
				if(FileExists(v.outputfile_) == false){
					return null;
				}
				v.template_ = ReadFacesTemplate(v.outputfile_);
			}
			ArrayList<FacesFrame> faceslist = v.template_.frameleaf;
			for(FacesFrame f:faceslist){
				/// time data 
				Log.i(TAG, "time data : " + (f.timestamp + v.starttime_));
				// Frame times are moved onto the whole-recording timeline and turned into seconds:
				// a frame at 200 ms in a clip starting at 3000 gives 3.2.
				float time = (f.timestamp + v.starttime_)/1000.0f;
				time_data.put(time);
				
				/// coord data
				Face face = f.findFaceById(0);
				// Only the face with id 0 is placed here; frames without it fall through to the
				// centered empty quad.
				if(face != null){
					Point leftEyePupil = face.allpoint.get(13);
					Point rightEyePupil = face.allpoint.get(32);
					Point mouthUpperLipTop = face.allpoint.get(25);
					
					float video_w = f.width;
					float video_h = f.height;
					
					// Points are scaled from video pixels into a 480-unit square, for example x =
					// 360 in a 720-wide frame becomes 240.
					float le_x = leftEyePupil.x * (1f / video_w) * 480;
					float le_y = leftEyePupil.y * (1f / video_h) * 480;
					float re_x = rightEyePupil.x * (1f / video_w) * 480;
					float re_y = rightEyePupil.y * (1f / video_h) * 480;
						
					float m_x = mouthUpperLipTop.x * (1f / video_w) * 480;
					float m_y = mouthUpperLipTop.y * (1f / video_h) * 480;
					
					float center_x = (le_x+re_x)*0.5f;
					float center_y = (le_y+re_y)*0.5f;
					
					// dw is half the distance between the two eye points, and dh is the distance
					// from their midpoint to the mouth point; these set the overlay's scale.
					float dw = (float)Math.hypot(re_x - center_x , re_y - center_y);
					float dh = (float)Math.hypot(m_x - center_x , m_y - center_y);
					
					// The image anchor is shifted from the eye midpoint by fx half-eye-widths
					// along x and by fy mouth distances upward, since y is subtracted.
					float img_x = dw * img.fx + center_x;
					float img_y = - dh * img.fy + center_y;
					
					float vre_y = re_y - center_y; 
					// The right eye's vertical offset over dw is the sine of the head tilt, so
					// level eyes give 0.
					float face_rot = -1 * (float)Math.asin(vre_y / dw);
					float fw = img.fw;
					// fh keeps the image's aspect ratio: for a 200x100 image with fw 2, fh is 1.
					float fh = img.h / img.w * img.fw;
					
					// The image angle a is converted from degrees to radians and added to the face
					// tilt before the sign flip.
					float img_rot = (float)(img.a / 180 * Math.PI);
					float rot = -(face_rot + img_rot);
					
					Log.d(TAG,"rotation: " + rot);
					Log.d(TAG,"A: " + rot * 180.0f / Math.PI);
					// For each corner: the anchor, the corner's half-size offset scaled by dw, the
					// rotation, then four per-corner constants.
					float geoarray[] = {
								img_x,img_y,
								-0.5f * dw * fw, -0.5f * dw * fh ,rot,
								0,0,1,0,
								
								img_x,img_y,
								0.5f * dw * fw, -0.5f * dw * fh ,rot,
								0,1,1,0,
								
								img_x,img_y,
								-0.5f * dw * fw,0.5f * dw * fh ,rot,
								0,0,0,0,
								
								img_x,img_y,
								0.5f * dw * fw,0.5f * dw * fh ,rot,
								0,1,0,0
							};
					array_data.put(geoarray);
				}
				else{
					// Without a face, all four corners sit at 240,240 with zero size, so the quad
					// shrinks to a point at the center of the 480-unit space while the frame count
					// stays aligned with the time data.
					float geoarray[] = {
							240, 240,
							0, 0, 0,
							0, 0, 1, 0,
							
							240, 240,
							0, 0, 0,
							0, 1, 1, 0,
							
							240, 240,
							0, 0, 0,
							0, 0, 0, 0,
							
							240, 240,
							0, 0, 0,
							0, 1, 0, 0
						};
					array_data.put(geoarray);
				}
				
				
				
			}
		}
		return geom;
	}
	
	/**
	 * Same layout as GetGeometry, but it uses the largest face in each frame, raw frame
	 * coordinates with no 480 scaling, and a fixed rotation taken only from the image angle.
	 */
	AnimatedGeometryProvider GetSimpleGeometry(DynamicImage data){
		if(data == null) return null;

		float rot = (float)(data.a / 180 * Math.PI);
		
		AnimatedGeometryProvider geom = new AnimatedGeometryProvider();
		int frame_count = 0;
		for(VideoDetail d:videodetails_){
			if(d.template_ == null){
				if(FileExists(d.outputfile_) == false){
					return null;
				}
				d.template_ = ReadFacesTemplate(d.outputfile_);
			}
			frame_count += d.template_.frameleaf.size();
		}
		
		geom.setLayout(frame_count, 4, (4+5)*4);
		FloatBuffer time_data = ByteBuffer.wrap(geom.timeData).order(ByteOrder.nativeOrder()).asFloatBuffer();
		FloatBuffer array_data = ByteBuffer.wrap(geom.arrayData).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for(VideoDetail v:videodetails_){
			if(v.template_ == null){
				if(FileExists(v.outputfile_) == false){
					return null;
				}
				v.template_ = ReadFacesTemplate(v.outputfile_);
			}
			ArrayList<FacesFrame> faceslist = v.template_.frameleaf;
			for(FacesFrame f:faceslist){
				/// time data 
				Log.i(TAG, "time data : " + (f.timestamp + v.starttime_));
				float time = (f.timestamp + v.starttime_)/1000.0f;
				time_data.put(time);
				
				/// coord data
				Face face = GetBigFaceByFrame(f);
				if(face != null){
					Point leftEyePupil = face.allpoint.get(13);
					Point rightEyePupil = face.allpoint.get(32);
					Point mouthUpperLipTop = face.allpoint.get(25);
					
					// The anchor takes x from the mouth point and y from the left eye; dw and dh
					// are plain axis differences, not distances.
					float y = leftEyePupil.y;
					float x = mouthUpperLipTop.x;
					float dw = rightEyePupil.x - x;
					float dh = mouthUpperLipTop.y - y;
					
					x = data.fx * dw + x;
					y = -data.fy * dh + y;
					
					float fw = data.fw;
					float fh = data.h / data.w * data.fw;
					float geoarray[] = {
								x,y,
								-0.5f * dw * fw, -0.5f * dw * fh ,rot,
								0,0,1,0,
								
								x,y,
								0.5f * dw * fw, -0.5f * dw * fh ,rot,
								0,1,1,0,
								
								x,y,
								-0.5f * dw * fw,0.5f * dw * fh ,rot,
								0,0,0,0,
								
								x,y,
								0.5f * dw * fw,0.5f * dw * fh ,rot,
								0,1,0,0
							};
					array_data.put(geoarray);
				}
				else{
					float geoarray[] = {
							240, 240,
							0, 0, 0,
							0, 0, 1, 0,
							
							240, 240,
							0, 0, 0,
							0, 1, 1, 0,
							
							240, 240,
							0, 0, 0,
							0, 0, 0, 0,
							
							240, 240,
							0, 0, 0,
							0, 1, 0, 0
						};
					array_data.put(geoarray);
				}
				
				
				
			}
		}
		return geom;
	}
	
	/**
	 * Picks the face with the greatest distance between landmarks 1 and 6; on a tie the first face
	 * wins, and if every distance is 0 the result is null.
	 */
	Face GetBigFaceByFrame(FacesFrame frame){
		if(frame == null || frame.facesleaf == null || frame.facesleaf.size() == 0){
			Log.w(TAG,"FacesFrame null");
			return null;
		}
		
		double distance = 0;
		Face face = null;
		
		for(Face f:frame.facesleaf){
			double d = Math.hypot(f.allpoint.get(6).x - f.allpoint.get(1).x , f.allpoint.get(6).y - f.allpoint.get(1).y);
			if(d > distance){
				distance = d;
				face = f;
			}
		}
		
		return face;
	}
	
	/**
	 * True only if every clip's handle reports finished; an empty list gives true.
	 */
	public boolean DetectFinish(){
		for(VideoDetail v:videodetails_){
			if(_nativeDetectFinish(v.ptr_) == false)
				return false;
		}
		return true;
	}
	
	/**
	 * True once any clip's handle reports a face; an empty list gives false.
	 */
	public boolean HaveFace(){
		for(VideoDetail v:videodetails_){
			if(_nativeHaveFace(v.ptr_) == true)
				return true;
		}
		return false;
	}
	
	/**
	 * Assumes frames are sorted by timestamp and returns the last frame at or before timestamp,
	 * clamped to the ends: with frames at 0, 40 and 80, a time of 50 gives the frame at 40 and a
	 * time of 90 gives the frame at 80.
	 */
	private FacesFrame GetFacesByTemplate(FacesTemplate template,long timestamp){
		if(template == null || template.frameleaf == null)
		{
			Log.e(TAG,"GetFacesByTemplate template or frameleaf null");
			return null;
		}
		int size = template.frameleaf.size();
		if(size == 0)
			return null;
		if(timestamp < template.frameleaf.get(0).timestamp){
			Log.w(TAG,"timestamp < min");
			return template.frameleaf.get(0);
		}
		if(timestamp >= template.frameleaf.get(size - 1).timestamp){
			Log.w(TAG,"timestamp >= max");
			return template.frameleaf.get(size - 1);
		}
		for(int i = 0; i < size - 1; ++i){
			FacesFrame left = template.frameleaf.get(i);
			FacesFrame right = template.frameleaf.get(i+1);
			if(timestamp >= left.timestamp && timestamp < right.timestamp){
				return left;
			}
		}
		// Reached only when frames are not in ascending timestamp order.
		return null;
	}
	
	/**
	 * Collects frames in [start, end) on the template's own clip-local time; a missing or empty
	 * template gives null, while no matches give an empty list.
	 */
	private ArrayList<FacesFrame> GetFacesListByTemplate(FacesTemplate template,long start,long end){
		ArrayList<FacesFrame> faceslist = null;
		if(template == null || template.frameleaf == null){
			Log.e(TAG,"GetFacesListByTemplate template or frameleaf null");
			return faceslist;
		}
		int size = template.frameleaf.size();
		if(size == 0)
			return faceslist;
		faceslist = new ArrayList<FacesFrame>();
		for(FacesFrame f:template.frameleaf){
			if(f.timestamp >= start && f.timestamp < end){
				faceslist.add(f);
			}
		}
		return faceslist;
	}
	
	private boolean FileExists(String file){
		File f = new File(file);
		return f.exists();
	}
	
	/**
	 * Returns null when the file is absent; otherwise the result of readObject for FacesTemplate.
	 */
	public FacesTemplate ReadFacesTemplate(String uri){
		File file = new File(uri);
		if(file.exists()){
			return readObject(file,FacesTemplate.class);
		}
		return null;
    }
	
	/**
	 * Native detectors are referred to by a long handle stored in VideoDetail.ptr_.
	 */
	private native long _nativeCreateDetect();
	
	private native void _nativeDetect(long ptr,final String videofile,int rotation,boolean mirrored,final String outputfile);
	
	private native void _nativeRealseDetect(long ptr);
	
	private native FacesFrame _nativeFaces(long ptr,long timestamp);
	
	private native boolean _nativeHaveFace(long ptr);
	
	private native boolean _nativeEmpytOfFacesList(long ptr);
	
	private native ArrayList<FacesFrame> _nativeFacesList(long ptr,long start,long end);
	
	private native boolean _nativeDetectFinish(long ptr);
	
	/**
	 * Each clip's handle is released, but the entries stay in the list.
	 */
	public void Realse(){
		if(videodetails_ == null)
		{
			Log.e(TAG,"Realse videodetails is null");
			return ;
		}
		for(VideoDetail v:videodetails_){
			_nativeRealseDetect(v.ptr_);
		}
	}
}
