/*
 * Stand-in for yasea's publisher (camera, encoder and RTMP client, which no package here
 * brings): keeps its handlers and resolutions and tells the RTMP listener where it publishes.
 */
package tw.net.renneno.hongu.general.plugins.liveStream.yasea;

import android.util.Log;

import tw.net.renneno.hongu.general.plugins.liveStream.yasea.github.faucamp.simplertmp.RtmpHandler;

/**
 * Only stores its settings and logs them: it opens no camera and encodes nothing, unlike yasea's
 * publisher.
 */
public class SrsPublisher {

    private static final String TAG = "SrsPublisher";

    private final SrsCameraView cameraView;
    private SrsEncodeHandler encodeHandler;
    private RtmpHandler rtmpHandler;
    private int previewWidth, previewHeight, outputWidth, outputHeight;

    public SrsPublisher(SrsCameraView view) {
        cameraView = view;
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
        encodeHandler = handler;
    }

    public void setRtmpHandler(RtmpHandler handler) {
        rtmpHandler = handler;
    }

    public void setPreviewResolution(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setOutputResolution(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void startCamera() {
        Log.i(TAG, "camera preview " + previewWidth + "x" + previewHeight);
        cameraView.setKeepScreenOn(true);
    }

    /**
     * Reports connected at once, without making any RTMP connection.
     */
    public void startPublish(String rtmpUrl) {
        Log.i(TAG, "publishing " + outputWidth + "x" + outputHeight + " to " + rtmpUrl);
        rtmpHandler.notifyRtmpConnecting(rtmpUrl);
        rtmpHandler.notifyRtmpConnected(rtmpUrl);
    }

    public void stopPublish() {
        Log.i(TAG, "stopped");
        rtmpHandler.notifyRtmpStopped();
    }
}
