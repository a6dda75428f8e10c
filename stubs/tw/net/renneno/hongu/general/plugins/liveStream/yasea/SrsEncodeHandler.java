/*
 * Stand-in for yasea's encoder events (see SrsPublisher): the listener that LiveActivity is.
 */
package tw.net.renneno.hongu.general.plugins.liveStream.yasea;

public class SrsEncodeHandler {

    private final SrsEncodeListener listener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        this.listener = listener;
    }

    public interface SrsEncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
