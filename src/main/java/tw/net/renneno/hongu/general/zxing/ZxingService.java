package tw.net.renneno.hongu.general.zxing;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Starts zxing's scanner screen for QR codes; the result comes back to the activity's
 * onActivityResult.
 */
public class ZxingService {

    private final Activity activity;

    public ZxingService(Activity activity) {
        this.activity = activity;
    }

    public void initiateZxingScan() {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.initiateScan();
    }
}
