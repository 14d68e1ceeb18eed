/*
 * Forwards the camera session's preview size, display orientation and display crop to the surface
 * renderer each time a camera device attaches.
 */
package com.duanqu.qupai.recorder;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import com.duanqu.qupai.android.camera.CameraClient;
import com.duanqu.qupai.android.camera.SessionRequest;

public class CameraPreviewDetail
        extends ACameraViewBinding {
    private int mPreviewRotation;
    private Rect mPreviewDisplayCrop;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private CameraSurfaceRenderer mSurfaceRenderer;
    private GLSurfaceView mGLSurfaceview;

    public CameraPreviewDetail(CameraClient holder, GLSurfaceView sufaceview,CameraSurfaceRenderer render) {
        super(holder);
        mGLSurfaceview = sufaceview;
        mSurfaceRenderer = render;
    }

    @Override
    public void onDeviceAttach(CameraClient client) {
        final SessionRequest c = client.get();
        mPreviewWidth = c.previewWidth;
        mPreviewHeight = c.previewHeight;
        mPreviewRotation = c.displayOrientation;
        mPreviewDisplayCrop = _Holder.getPreviewDisplayCrop();

        // queueEvent runs setConfiguration on the GL render thread, the thread where onDrawFrame
        // reads the same renderer fields, instead of the caller's thread.
        mGLSurfaceview.queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceRenderer.setConfiguration(mPreviewWidth,mPreviewHeight,mPreviewRotation,mPreviewDisplayCrop);
            }
        });

    }

}
