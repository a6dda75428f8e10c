/*
 * Stand-in for yasea's recorder events (see SrsPublisher): the listener that LiveActivity is.
 */
package tw.net.renneno.hongu.general.plugins.liveStream.yasea;

import java.io.IOException;

public class SrsRecordHandler {

    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }
}
