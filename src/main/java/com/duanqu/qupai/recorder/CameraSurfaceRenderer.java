/*
 * Renders the camera preview into a GLSurfaceView, with an optional multi-pass skin-smoothing
 * filter. onSurfaceCreated builds an external OES texture wrapped in a SurfaceTexture and hands it
 * to the sink, along with the offscreen textures, framebuffers and shader programs. Each new
 * camera frame calls requestRender, and onDrawFrame latches that frame. With smoothing on, the
 * frame goes through an offscreen copy and two blur passes, then is combined with a level bitmap
 * texture on the screen framebuffer; with smoothing off, it is drawn straight to the screen.
 * setConfiguration supplies the geometry, and the value from setAspectRatio selects the smoothing
 * level and blur radius.
 */
package com.duanqu.qupai.recorder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.duanqu.qupai.android.camera.SurfaceTextureCameraSink;
import com.duanqu.qupai.beautyskin.gl.BeautySkinning;
import com.duanqu.qupai.beautyskin.gl.GlFilter;
import com.duanqu.qupai.beautyskin.gl.GlFrameBuffer;
import com.duanqu.qupai.beautyskin.gl.GlProgram;
import com.duanqu.qupai.beautyskin.gl.GlTexture;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraSurfaceRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    public CameraSurfaceRenderer(GLSurfaceView surfaceview, SurfaceTextureCameraSink sink) {
        mResources = surfaceview.getResources();
        mSurfaceView = surfaceview;
        mSink = sink;
    }

    private static final String tag = "CameraSurfaceRenderer";

    public void setAspectRatio(int aspectRatio) {
        this.mIncomingAspectRatio = aspectRatio;
    }

    public void setIsBeautySkin(Boolean isBeautySkinning) {
        this.isBeautySkin = isBeautySkinning;
    }

    public void setConfiguration(int previewWidth, int previewHeight, int rotation, Rect displayCrop) {
        // A crop with zero width or zero height is ignored, and the previous crop stays in use.
        if (displayCrop.left !=  displayCrop.right && displayCrop.bottom != displayCrop.top) {
            mPreviewDisplayCrop = displayCrop;
        }
        // For 90 or 270 the sizes are swapped into display orientation: a 640x480 preview at 90 is
        // stored as width 480, height 640. In this branch a zero input keeps the field's current
        // value.
        if (rotation == 90 || rotation == 270) {
            mPreviewWidth = previewHeight == 0 ? mPreviewWidth : previewHeight;
            mPreviewHeight = previewWidth == 0 ? mPreviewHeight : previewWidth;
        } else {
            mPreviewWidth = previewWidth == 0 ? mPreviewHeight : previewWidth;
            mPreviewHeight = previewHeight == 0 ? mPreviewWidth : previewHeight;
        }
    }

    /**
     * The level is mIncomingAspectRatio / 20, so values 0 to 139 give levels 0 to 6; for example,
     * 80 gives level 4 and 120 gives level 6. Values outside this range fail the array lookups.
     * The level texture and blur program are rebuilt only when the level changes: level 2 uses
     * radius mBlurRadius2Level[2] = 2. This method is called from onDrawFrame, so the GL objects
     * are created on the GL thread.
     */
    public void changeSkinLevel() {
        int level = mIncomingAspectRatio / 20;
        if (mLevel != level) {
            mLevel = level;
            mBlurRadius = mBlurRadius2Level[mLevel];
            mThirdSmoothLevelTexture = new GlTexture(mBeautySkinLevel[mLevel]);
            mSecondGaussProgram = new GlProgram(GlFilter.getVertexShaderForOptimizedBlurOfRadius(mBlurRadius, mSigma),
                    GlFilter.getFragmentShaderForOptimizedBlurOfRadius(mBlurRadius, mSigma));
        }
    }

    /**
     * Tells the sink before releasing the SurfaceTexture, then nulls the field so further calls do
     * nothing.
     */
    public void destroySufaceTexture () {
        if(mSurfaceTexture != null) {
            mSink.onSurfaceTextureDestroyed(mSurfaceTexture);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GLSurfaceView calls onSurfaceCreated again whenever its GL context is recreated, so any
        // previous SurfaceTexture is handed back to the sink and released before a new one is
        // made.
        destroySufaceTexture();
        Log.d(tag, "onSurfaceCreated done");
        // Must run before the level texture below, which indexes mBeautySkinLevel.
        setBeautySkin7Level();
        mOriginalTexture = new GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture = new SurfaceTexture(mOriginalTexture.getID());
        mSurfaceTexture.setOnFrameAvailableListener(this);

        // Uses the current mLevel (4 by default), so the level texture matches the blur radius
        // already in mBlurRadius.
        mThirdSmoothLevelTexture = new GlTexture(mBeautySkinLevel[mLevel]);
        /**
         * the preview GlFrameBuffer is used to gaussian blur
         */
        //初始化Texture和FrameBuffer
        mFristCameraTexture = new GlTexture(GLES20.GL_TEXTURE_2D);
        mFirstCameraFrameBuffer = new GlFrameBuffer(mFristCameraTexture.getID());

        // Two separate blur targets let the second blur pass read the first pass's output while
        // writing to a different buffer.
        mSecondGaussTexture1 = new GlTexture(GLES20.GL_TEXTURE_2D);
        mSecondGaussFrameBuffer1 = new GlFrameBuffer(mSecondGaussTexture1.getID());

        mSecondGaussTexture2 = new GlTexture(GLES20.GL_TEXTURE_2D);
        mSecondGaussFrameBuffer2 = new GlFrameBuffer(mSecondGaussTexture2.getID());

        //初始化三个Shader(GlProgram)
        mFirstCameraProgram = new GlProgram(GlFilter.getStandardVertShader(),GlFilter.getStandardFragShader());
        //设置高斯模糊程度的GlProgram
        mSecondGaussProgram = new GlProgram(GlFilter.getVertexShaderForOptimizedBlurOfRadius(mBlurRadius, mSigma),
                GlFilter.getFragmentShaderForOptimizedBlurOfRadius(mBlurRadius, mSigma));
        mThirdSmoothLevelProgram = new GlProgram(GlFilter.getBeautySkinningVertShader(),GlFilter.getBeautySkinningFragShader());
        mBeautySkinning = new BeautySkinning();

        // The sink is told last, once every texture, buffer and program exists, because frames
        // arriving from then on trigger onDrawFrame.
        mSink.onSurfaceTextureAvailable(mSurfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(tag, "onSurfaceChanged"+width+"X"+height);
    }

    /**
     * updateTexImage latches the newest camera frame into mOriginalTexture, and getTransformMatrix
     * fetches the texture-coordinate transform for that frame, which the first pass applies.
     */
    public void onDrawFrame(GL10 gl0) {
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mSTMatrix);
        // changeSkinLevel runs first so the blur program and level texture reflect the latest
        // setAspectRatio value before any pass uses them.
        if (isBeautySkin) {
            changeSkinLevel();
            /**
             * camera texture into mFirstCameraFrameBuffer
             */
            mBeautySkinning.drawFisrtCameraTexture(mFirstCameraProgram, mFirstCameraFrameBuffer.getID(),
                    mOriginalTexture.getID(), GlProgram.getVertexArray(mPreviewWidth, mPreviewHeight),
                    GlProgram.mTextureCoord, mSTMatrix, GlProgram.getScaleTranslation(mPreviewDisplayCrop));
            /**
             * gaussian blur pass into mSecondGaussFrameBuffer1
             */
            mBeautySkinning.drawSecondGaussTexture(mSecondGaussProgram, mSecondGaussFrameBuffer1.getID(),
                    mFristCameraTexture.getID(), GlProgram.mVertexLocation,
                    GlProgram.mTextureCoord, 0.0029166667f, 0.0029166667f);
            /**
             * gaussian blur pass into mSecondGaussFrameBuffer2
             */
            mBeautySkinning.drawSecondGaussTexture(mSecondGaussProgram, mSecondGaussFrameBuffer2.getID(),
                    mSecondGaussTexture1.getID(), GlProgram.mVertexLocation,
                    GlProgram.mTextureCoord, -0.0029166667f, 0.0029166667f);
            // Target 0 is the window's default framebuffer. This pass combines the unblurred
            // first-pass texture, the twice-blurred texture and the level bitmap texture.
            mBeautySkinning.drawThirdSmoothLevelTexture(mThirdSmoothLevelProgram, 0,
                    mFristCameraTexture.getID(), mSecondGaussTexture2.getID(), mThirdSmoothLevelTexture.getID(),
                    GlProgram.mVertexLocation, GlProgram.mTextureCoord);
        } else {
            // Without smoothing, the camera texture is drawn directly to the window, skipping all
            // offscreen buffers.
            mBeautySkinning.drawFisrtCameraTexture(mFirstCameraProgram, 0, mOriginalTexture.getID(),
                    GlProgram.getVertexArray(mPreviewWidth, mPreviewHeight),
                    GlProgram.mTextureCoord, mSTMatrix, GlProgram.getScaleTranslation(mPreviewDisplayCrop));
        }
    }

    /**
     * Seven bitmaps are loaded, one for each level 0 to 6 that changeSkinLevel can produce.
     */
    public void setBeautySkin7Level() {
        mBeautySkinLevel = new Bitmap[7];
        mBeautySkinLevel[0] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_1);
        mBeautySkinLevel[1] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_2);
        mBeautySkinLevel[2] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_3);
        mBeautySkinLevel[3] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_4);
        mBeautySkinLevel[4] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_5);
        mBeautySkinLevel[5] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_6);
        mBeautySkinLevel[6] = BitmapFactory.decodeResource(mResources, R.drawable.beauty_qupai_7);
    }

    /**
     * This callback can arrive on any thread; requestRender may be called from any thread and
     * schedules onDrawFrame on the GL thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mSurfaceView.requestRender();
    }


    private GLSurfaceView mSurfaceView;
    private SurfaceTextureCameraSink mSink;
    private Resources mResources;
    /**
     * preview texture
     */
    private GlTexture mOriginalTexture;
    private GlTexture mFristCameraTexture;
    private GlTexture mSecondGaussTexture1;
    private GlTexture mSecondGaussTexture2;
    private GlTexture mThirdSmoothLevelTexture;
    /**
     * preview frame buffer
     */
    private GlFrameBuffer mFirstCameraFrameBuffer;
    private GlFrameBuffer mSecondGaussFrameBuffer1;
    private GlFrameBuffer mSecondGaussFrameBuffer2;
    /**
     * drawing shader
     */
    private GlProgram mFirstCameraProgram;
    private GlProgram mSecondGaussProgram;
    private GlProgram mThirdSmoothLevelProgram;
    /**
     * drawing tools
     */
    private BeautySkinning mBeautySkinning;
    /**
     * values
     */
    private final float[] mSTMatrix = new float[16];
    /**
     * setIsBeautySkin must not receive null, because onDrawFrame unboxes this value.
     */
    private Boolean isBeautySkin = false;
    /**
     * These defaults stay in use until setConfiguration supplies real values.
     */
    private int mPreviewWidth = 480;
    private int mPreviewHeight = 640;
    private Rect mPreviewDisplayCrop = new Rect(0, 0, 480, 480);
    /**
     * Read only by changeSkinLevel, which divides it by 20 to pick the level.
     */
    private int mIncomingAspectRatio;
    private SurfaceTexture mSurfaceTexture;
    /**
     * mLevel must be declared before mBlurRadius because the initializer below reads it: the
     * starting radius is mBlurRadius2Level[4] = 3.
     */
    private int mLevel = 4;
    private final int[] mBlurRadius2Level = {1, 1, 2, 3, 3, 3, 4};
    private int mBlurRadius = mBlurRadius2Level[mLevel];
    private float mSigma = 2.0f;
    private Bitmap[] mBeautySkinLevel;
}
