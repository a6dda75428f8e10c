/*
 * Stand-in for yasea's camera preview (a device no package here brings): a plain View that the
 * layout can hold, where the camera's picture would be drawn.
 */
package tw.net.renneno.hongu.general.plugins.liveStream.yasea;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SrsCameraView extends View {

    public SrsCameraView(Context context) {
        super(context);
    }

    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
