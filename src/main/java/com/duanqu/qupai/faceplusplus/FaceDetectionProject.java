/*
 * Keeps a list of video segments, each with a start and end time on a shared timeline, runs a
 * native face detector per segment, and answers which faces appear at a given time. Detect creates
 * a native detector for each segment that still needs one. GetFaces maps a timeline time into the
 * matching segment and reads faces from that detector or from a JSON template file loaded through
 * the inherited reader. GetGeometry turns one face id across all segments into animated quad
 * keyframes. Native detector handles live in each VideoDetail's ptr_ and are released through
 * RefreshVideoDetails or Realse.
 */
package com.duanqu.qupai.faceplusplus;

import android.graphics.Point;
import android.util.Log;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.stage.scene.AnimatedGeometryProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class FaceDetectionProject extends AbstractFaceDetectionFactory {

    public final static String TAG = "FaceDetectionProject";

    /**
     * VideoDurations takes the last entry's end time as the total, so entries are expected in
     * timeline order.
     */
    private ArrayList<VideoDetail> videodetails_;

    public FaceDetectionProject() {
        super();
        videodetails_ = new ArrayList<VideoDetail>();
    }

    /**
     * A video whose file name is already in the list is ignored, so its earlier times, rotation
     * and mirroring stay in force.
     */
    public void AddVideoDetail(String videofile, long start, long end, int rotation, boolean mirrored) {

        if (videodetails_ == null) {
            videodetails_ = new ArrayList<>();
        }
        if (FindVideoDetailByName(videofile) == null) {
            videodetails_.add(new VideoDetail(videofile, start, end, rotation, mirrored));
        }
    }

    /**
     * Only empties the list; native detectors held by the removed entries are not released here,
     * so call Realse first if any were created.
     */
    public void ClearVideoDetail() {
        if (videodetails_ != null) {
            videodetails_.clear();
        }
    }

    public long VideoDurations() {
        long durations = 0;
        if (videodetails_ != null && !videodetails_.isEmpty()) {
            // Returns the end time of the last entry, e.g. segments ending at 3000 and 7000 give
            // 7000; a null or empty list gives 0.
            durations = videodetails_.get(videodetails_.size() - 1).endtime_;
        }
        return durations;
    }

    /**
     * Rebuilds the list in vlist's order, keeping the existing entry for each file name already
     * present so its detector handle, detected flag and loaded template survive; the caller's
     * vlist is emptied at the end.
     */
    public void RefreshVideoDetails(ArrayList<VideoDetail> vlist) {
        if (vlist != null) {
            if (videodetails_ == null) {
                videodetails_ = new ArrayList<>();
                // With no previous list there is nothing to reuse or release, so vlist's entries
                // are taken over as they are.
                videodetails_.addAll(vlist);
            } else {
                ArrayList<VideoDetail> newvideolist = new ArrayList<>();
                for (VideoDetail v : vlist) {
                    VideoDetail video = FindVideoDetailByName(v.videofile_);
                    if (video != null) {
                        newvideolist.add(video);
                        // Removing the match leaves behind only entries that vlist no longer
                        // names, which the loop below releases.
                        videodetails_.remove(video);
                    } else {
                        newvideolist.add(v);
                    }
                }
                // release the native detectors of videos no longer in the list
                for (VideoDetail detail : videodetails_) {
                    if (detail.ptr_ != 0) {
                        _nativeRealseDetect(detail.ptr_);
                    }
                }
                videodetails_.clear();
                videodetails_.addAll(newvideolist);
            }
            vlist.clear();
        }
    }

    /**
     * Linear search by exact file name; returns null when no entry matches or the list is null.
     */
    public VideoDetail FindVideoDetailByName(String videofile) {
        if (videodetails_ != null) {
            for (VideoDetail detail : videodetails_) {
                if (detail.videofile_.equals(videofile)) {
                    return detail;
                }
            }
        }

        return null;
    }

    /**
     * Only segments not yet detected and whose output file does not exist get a new detector; the
     * others keep their current ptr_.
     */
    public void Detect() {
        for (VideoDetail v : videodetails_) {
            if (!v.detected_ && !FileExists(v.outputfile_)) {
                // The native detector is kept in ptr_ and released by RefreshVideoDetails
                // when the video drops out of the list, or by Realse.
                v.ptr_ = _nativeCreateDetect();
                _nativeDetect(v.ptr_, v.videofile_, v.rotation_, v.mirrored_, v.outputfile_);
                // Setting detected_ stops a later Detect call from creating a second detector for
                // the same segment.
                v.detected_ = true;
            }
        }
    }

    /**
     * Returns the frame for a timeline time, or null when no segment contains the time or the
     * chosen segment has no data source.
     */
    public FacesFrame GetFaces(long timestamp) {

        FacesFrame facesframe = null;

        if (videodetails_ != null) {

            for (VideoDetail v : videodetails_) {

                // Spans are half-open, so a time equal to endtime_ belongs to the following
                // segment; the time is then made segment-relative, e.g. 4500 in a segment starting
                // at 3000 becomes 1500.
                if (timestamp >= v.starttime_ && timestamp < v.endtime_) {
                    timestamp -= v.starttime_;

                    // The detector's own list is preferred, the cached template comes next, and
                    // the output file is read and cached only when neither has data.
                    if (!_nativeEmpytOfFacesList(v.ptr_)) {
                        facesframe = _nativeFaces(v.ptr_, timestamp);
                        break;
                    } else if (v.template_ != null) {
                        facesframe = GetFacesByTemplate(v.template_, timestamp);
                        break;
                    } else {
                        if (FileExists(v.outputfile_)) {
                            v.template_ = ReadFacesTemplate(v.outputfile_);
                            facesframe = GetFacesByTemplate(v.template_, timestamp);
                            break;
                        }
                    }
                }

            }

        } else {
            Log.e(TAG, "GetFaces videodetails null");
        }

        return facesframe;
    }
    
    /**
     * Builds keyframes for face id across all segments: a first pass counts keys to size the
     * buffers, and a second pass writes one time value and one quad of 36 floats per key. Returns
     * null when a segment has neither a template nor an output file.
     */
    public AnimatedGeometryProvider GetGeometry(DynamicImage img, int id)
    {
        AnimatedGeometryProvider geom = new AnimatedGeometryProvider();
        
        int facecount = 0;
        int nonfacecount = 0;
        for (VideoDetail v : videodetails_) {
            
            if (v.template_ == null) {
                if (FileExists(v.outputfile_)) {
                    v.template_ = ReadFacesTemplate(v.outputfile_);
                } else {
                    return null;
                }
            }
            ArrayList<FacesFrame> subfaceslist = v.template_.frameleaf;
            
            // frames without the face get extra empty keys next to neighbours that have it
            for (int i=0; i<subfaceslist.size(); i++) {
                FacesFrame framedata = subfaceslist.get(i);
                Face f = framedata.findFaceById(id);
                if (f == null) {
                    if (i>0 && subfaceslist.get(i -1).findFaceById(id)!=null)
                        ++ nonfacecount;
                    if (i+1 < subfaceslist.size() && subfaceslist.get(i +1).findFaceById(id)!=null)
                        ++ nonfacecount;
                }
            }
            // Every frame yields one key whether or not it has the face, so the total is frames
            // plus the extra empty keys; e.g. frames with, without and with the face give 3 + 2 =
            // 5 keys, matching what the second pass writes.
            facecount += v.template_.frameleaf.size();
        }
        
        // The key count must equal the number of put calls below, otherwise a FloatBuffer put
        // overflows or part of the data stays unwritten.
        geom.setLayout(facecount+nonfacecount, 4, 36);
        
        // Both byte arrays are viewed as floats in native byte order; each put advances the
        // position, so keys land strictly in write order.
        FloatBuffer buffert =  ByteBuffer.wrap(geom.timeData).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer bufferv =  ByteBuffer.wrap(geom.arrayData).order(ByteOrder.nativeOrder()).asFloatBuffer();
        
        
        for (VideoDetail v : videodetails_) {
            
            if (v.template_ == null) {
                if (FileExists(v.outputfile_)) {
                    v.template_ = ReadFacesTemplate(v.outputfile_);
                } else {
                    geom = null;
                    break;
                }
            }
            
            ArrayList<FacesFrame> faceslist = v.template_.frameleaf;
            
            for (int i=0; i<faceslist.size(); i++) {
                FacesFrame f = faceslist.get(i);
                Log.i(TAG,"time data : "+(f.timestamp+v.starttime_));
                // Key times are the frame time shifted onto the timeline and divided by 1000, e.g.
                // frame time 500 in a segment starting at 2000 gives 2.5.
                float timedata = (f.timestamp+v.starttime_) / 1000.0f;
               
                Face face = f.findFaceById(id);
                if (face != null) {
                    Log.i(TAG,"buffer: " +timedata + "-" + 1 );

                    // Points 32, 13 and 25 are used as rightPupil, leftPupil and mouthTop, so a
                    // face with fewer than 33 points throws IndexOutOfBoundsException here.
                    Point rightPupil = face.allpoint.get(32);
                    Point leftPupil = face.allpoint.get(13);
                    Point mouthTop = face.allpoint.get(25);
                    float imgwidth = f.width;
                    float imgheight = f.height;

                    // Each coordinate is divided by the frame size and scaled to 480, e.g. x 360
                    // in a 720-wide frame becomes 240.
                    float leftPupil_x = (leftPupil.x * (1.f / imgwidth)) * 480;
                    float leftPupil_y = (leftPupil.y * (1.f / imgheight)) * 480;
                    float rightPupil_x = (rightPupil.x * (1.f / imgwidth)) * 480;
                    float rightPupil_y = (rightPupil.y * (1.f / imgheight)) * 480;
                    float mouthTop_x = (mouthTop.x * (1.f / imgwidth)) * 480;
                    float mouthTop_y = (mouthTop.y * (1.f / imgheight)) * 480;

                    // adjust center point
                    float center_x = (rightPupil_x + leftPupil_x) * 0.5f;
                    float center_y = (rightPupil_y + leftPupil_y) * 0.5f;

                    float dx = rightPupil_x - center_x;
                    float dy = rightPupil_y - center_y;
                    // Because the center is the midpoint, pupilsdis is half the distance between
                    // the two points, e.g. 100 for points at x 100 and 300 on the same row.
                    float pupilsdis = (float) Math.hypot(dx, dy);

                    float dx1 = mouthTop_x - center_x;
                    float dy1 = mouthTop_y - center_y;
                    float mouthtoppupil = (float) Math.hypot(dx1, dy1);
                    // The center's x grows by img.fx times pupilsdis and its y shrinks by img.fy
                    // times mouthtoppupil.
                    center_x = center_x + img.fx * pupilsdis;
                    center_y = center_y + (-1 * img.fy) * mouthtoppupil;

                    // yy is half the vertical gap between the two points, so Axy / pupilsdis is a
                    // sine and A is the tilt in radians; points on one row give A = 0.
                    float yy = rightPupil_y - (rightPupil_y + leftPupil_y) * 0.5f;
                    float Axy = yy * -1;
                    float A = (float) Math.asin(Axy / pupilsdis);

                    float half_w = img.fw;
                    float half_h = ((img.h / img.w) * img.fw);
                    // img.a is converted from degrees to radians, e.g. 90 becomes about 1.571,
                    // then added to A and the sum negated.
                    float Ai = (float) (img.a / 180.0f * Math.PI);
                    
                    float rotation = (A + Ai) * -1;
                    Log.d(TAG, "rotation: " + rotation);
                    Log.d(TAG, "A: " + (rotation * 180 / Math.PI));

                    Log.e(TAG, "center: " + center_x + "," + center_y);

                    buffert.put(timedata);

                    // Four vertices of nine floats each: the shared center, this corner's offset
                    // of ±0.5 × pupilsdis × half_w or half_h, the rotation, a zero, then corner
                    // values of 0 or 1 and a trailing zero. E.g. pupilsdis 100 and img.fw 2 put
                    // the corners 100 left and right of the center.
                    float[] verticesdata = {

                            center_x, center_y, -0.5f * pupilsdis * half_w, -0.5f * pupilsdis * half_h,
                            rotation, 0,
                            0, 1, 0,
                            // Vertex 2: 1, -1
                            center_x, center_y, 0.5f * pupilsdis * half_w, -0.5f * pupilsdis * half_h,
                            rotation, 0,
                            1, 1, 0,
                            // Vertex 3: -1, 1
                            center_x, center_y, -0.5f * pupilsdis * half_w, 0.5f * pupilsdis * half_h,
                            rotation, 0,
                            0, 0, 0,
                            // Vertex 4: 1, 1
                            center_x, center_y, 0.5f * pupilsdis * half_w, 0.5f * pupilsdis * half_h,
                            rotation, 0,
                            1, 0, 0,
                    };

                    bufferv.put(verticesdata);
                    
                    
                } else {
                    // When the previous frame had the face, an all-zero quad is first keyed at
                    // that frame's time, so that timestamp carries two keys: the real quad and
                    // this zero one.
                    if (i > 0 && faceslist.get(i - 1).findFaceById(id) != null) {
                        float timedataBefore = (faceslist.get(i - 1).timestamp+v.starttime_) / 1000.0f;
                        buffert.put(timedataBefore);
                        float[] verticesdata =
                            {
                                    0, 0, 0, 0,
                                    0, 0, 0, 0,
                                    0,
                                    0, 0, 0, 0,
                                    0, 0, 0, 0,
                                    0,
                                    0, 0, 0, 0,
                                    0, 0, 0, 0,
                                    0,
                                    0, 0, 0, 0,
                                    0, 0, 0, 0,
                                    0,
                            };

                        bufferv.put(verticesdata);
                        Log.i(TAG,"buffer before: " +timedataBefore + "-" + 0 );
                    }
                    // The frame's own key is always an all-zero quad of the same 36 floats as a
                    // face quad, keeping every key the same size.
                    buffert.put(timedata);
                    
                    float[] verticesdata =
                        {
                                0, 0, 0, 0,
                                0, 0, 0, 0,
                                0,
                                0, 0, 0, 0,
                                0, 0, 0, 0,
                                0,
                                0, 0, 0, 0,
                                0, 0, 0, 0,
                                0,
                                0, 0, 0, 0,
                                0, 0, 0, 0,
                                0,
                        };

                    bufferv.put(verticesdata);
                        
                    Log.i(TAG,"buffer: " +timedata + "-" + 0 );
                    

                    // Mirrors the case above: an extra zero key at the next face frame's time,
                    // written before that frame's own quad, which later gets the same time.
                    if (i + 1 < faceslist.size() && faceslist.get(i + 1).findFaceById(id) != null) {
                        
                        float timedataAfter = (faceslist.get(i + 1).timestamp+v.starttime_) / 1000.0f;
                        buffert.put(timedataAfter);
                        
                        float[] verticesdatarayend =
                            {
                                    0, 0, 0, 0,
                                    0, 0, 0, 0,
                                    0,
                                    0, 0, 0, 0,
                                    0, 0, 0, 0,
                                    0,
                                    0, 0, 0, 0,
                                    0, 0, 0, 0,
                                    0,
                                    0, 0, 0, 0,
                                    0, 0, 0, 0,
                                    0,
                            };

                        bufferv.put(verticesdatarayend);
                        Log.i(TAG,"buffer after: " +timedataAfter + "-" + 0 );
                    }
                }

            }

        }

        

        return geom;
        
    }
    

    /**
     * Picks the face with the largest distance between points 1 and 6; the first of equal faces
     * wins, and if every distance is 0 the result stays null because the comparison is strict.
     * Null or empty input also gives null.
     */
    Face GetBigFaceByFrame(FacesFrame framedata) {
        Face bigface = null;
        if (framedata == null || framedata.facesleaf == null || framedata.facesleaf.size() == 0) {
            bigface = null;
            Log.w(TAG, "FacesFrame null");
        } else {
            double faceLenght = 0f;

            for (Face f : framedata.facesleaf) {
                double len = Math.hypot(f.allpoint.get(6).x - f.allpoint.get(1).x, f.allpoint.get(6).y - f.allpoint.get(1).y);
                if (len > faceLenght) {
                    faceLenght = len;
                    bigface = f;
                }
            }
        }
        return bigface;
    }

    /**
     * True only when every segment's detector reports done; an empty list gives true.
     */
    public boolean DetectFinish() {

        for (VideoDetail v : videodetails_) {
            if (!_nativeDetectFinish(v.ptr_)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any segment's detector reports a face; an empty list gives false.
     */
    public boolean HaveFace() {

        for (VideoDetail v : videodetails_) {
            if (_nativeHaveFace(v.ptr_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps times before the first frame or at or after the last one to those frames, otherwise
     * finds the frame whose half-open span up to the next frame holds the time. E.g. frames at 0,
     * 40 and 80: 50 gives the frame at 40, 100 gives the frame at 80. The scan expects ascending
     * timestamps and returns null if no span matches.
     */
    private FacesFrame GetFacesByTemplate(FacesTemplate template, long timestamp) {

        FacesFrame facesframe = null;

        if (template == null || template.frameleaf == null) {
            Log.e(TAG, "GetFacesByTemplate template or frameleaf null");
        } else {
            int size = template.frameleaf.size();

            if (size == 0) {
                facesframe = null;
            } else if (timestamp < template.frameleaf.get(0).timestamp) {
                Log.w(TAG, "timestamp < min");
                facesframe = template.frameleaf.get(0);
            } else if (timestamp >= template.frameleaf.get(size - 1).timestamp) {
                Log.w(TAG, "timestamp >= max");
                facesframe = template.frameleaf.get(size - 1);
            } else {

                for (int i = 0; i < (size - 1); ++i) {
                    FacesFrame frame = template.frameleaf.get(i);
                    FacesFrame nextframe = template.frameleaf.get(i + 1);

                    if (timestamp >= frame.timestamp && timestamp < nextframe.timestamp) {
                        facesframe = frame;
                        break;
                    }
                }
            }

        }

        return facesframe;
    }

    /**
     * Returns the frames with start <= timestamp < end in template order; null when the template
     * has no frames, but an empty list when frames exist and none fall in range.
     */
    private ArrayList<FacesFrame> GetFacesListByTemplate(FacesTemplate template, long start, long end) {
        ArrayList<FacesFrame> facesframe = null;
        if (template == null || template.frameleaf == null) {
            Log.e(TAG, "GetFacesListByTemplate template or frameleaf null");
        } else {
            int size = template.frameleaf.size();
            if (size == 0) {
                facesframe = null;
            } else {
                facesframe = new ArrayList<FacesFrame>();

                for (FacesFrame f : template.frameleaf) {
                    if (f.timestamp >= start && f.timestamp < end) {
                        facesframe.add(f);
                    }
                }
            }
        }
        return facesframe;
    }

    private boolean FileExists(String file) {
        File f = new File(file);
        return f.exists();
    }

    /**
     * Null when the file is missing or cannot be parsed, since readObject logs the failure and
     * returns null.
     */
    public FacesTemplate ReadFacesTemplate(String path) {
        File file = new File(path);
        if (file.exists()) {
            return readObject(file, FacesTemplate.class);
        } else
            return null;

    }

    /**
     * Zeroing ptr_ after each release makes a repeated call skip entries already released; the
     * entries themselves stay in the list.
     */
    public void Realse() {
        if (videodetails_ == null) {
            Log.e(TAG, "Realse videodetails is null");
        } else {
            for (VideoDetail detail : videodetails_) {
                if (detail.ptr_ != 0) {
                    _nativeRealseDetect(detail.ptr_);
                    detail.ptr_ = 0;
                }
            }
        }
    }

    private native long _nativeCreateDetect();

    private native void _nativeRealseDetect(long ptr);

    private native void _nativeDetect(long detect_ptr, String videofile, int rotation, boolean mirrored, String outfile);

    private native boolean _nativeHaveFace(long detect_ptr);

    private native boolean _nativeDetectFinish(long detect_ptr);

    private native boolean _nativeEmpytOfFacesList(long detect_ptr);

    /**
     * Takes a segment-relative time, as GetFaces passes it after subtracting the segment's start.
     */
    private native FacesFrame _nativeFaces(long detect_ptr, long timestamp);

    private native ArrayList<FacesFrame> _nativeFacesList(long detect_ptr, long starttime, long endtime);
    
    private native int _nativeNonFaceCount(long detect_ptr);
}
