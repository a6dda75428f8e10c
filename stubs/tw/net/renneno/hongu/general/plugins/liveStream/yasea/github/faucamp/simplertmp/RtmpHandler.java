/*
 * Stand-in for yasea's RTMP events (see SrsPublisher): hands the publisher's events to the
 * listener that LiveActivity is.
 */
package tw.net.renneno.hongu.general.plugins.liveStream.yasea.github.faucamp.simplertmp;

import java.io.IOException;
import java.net.SocketException;

/**
 * Calls the listener directly on the calling thread, whereas yasea's handler is an Android Handler
 * that queues each event as a message.
 */
public class RtmpHandler {

    private final RtmpListener listener;

    public RtmpHandler(RtmpListener listener) {
        this.listener = listener;
    }

    public void notifyRtmpConnecting(String msg) {
        listener.onRtmpConnecting(msg);
    }

    public void notifyRtmpConnected(String msg) {
        listener.onRtmpConnected(msg);
    }

    public void notifyRtmpStopped() {
        listener.onRtmpStopped();
    }

    public interface RtmpListener {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }
}
