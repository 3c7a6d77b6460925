/*
 * Runs the module once from the command line by playing the host's part. It builds an activity,
 * attaches it, calls initBleAdapter and then startAppAdvertising with the JSON from the advertise
 * system property, and prints what reached the shadow advertiser. If the module asked for a
 * permission instead, the run grants it and reports the grant through onRequestPermissionsResult.
 * It then calls startAppAdvertising again, as a page would after the user agreed.
 */
package com.fendetra.galrenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.SparseArray;

import java.util.Arrays;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the uni-app runtime's part: creates the module, hands it its instance and calls it as a
 * page's JavaScript would. Run: mvn -q test -Dtest=UniHostExample -Dadvertise='<json>'
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    @Test
    public void run() {
        // Sends the module's log lines to the console alongside the printed results.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalrenexBluetoothManager module = new GalrenexBluetoothManager();
        module.mUniSDKInstance = new UniSDKInstance(activity);

        module.initBleAdapter();
        module.startAppAdvertising(System.getProperty("advertise"));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A recorded request means the module asked for permission rather than advertising.
        if (request != null) {
            System.out.println("permission requested: " + Arrays.toString(request.requestedPermissions)
                    + " code " + request.requestCode);
            // One PERMISSION_GRANTED result is given for each requested permission, matching the
            // array length the callback expects.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // The shadow grant must come first so that the repeated startAppAdvertising call sees
            // the permission as held.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            module.startAppAdvertising(System.getProperty("advertise"));
        }
        // Idling runs the queued advertise callbacks so that their log output appears.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowBluetoothLeAdvertiser advertiser = shadowOf(
                activity.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeAdvertiser());
        // A count of zero covers an empty or invalid request.
        if (advertiser.getAdvertisementRequestCount() == 0) {
            System.out.println("nothing advertised");
            return;
        }
        SparseArray<byte[]> manufacturers = advertiser.getLastAdvertisingData().getManufacturerSpecificData();
        for (int i = 0; i < manufacturers.size(); i++) {
            // %04X prints each id as four hex digits, so 2651 appears as 0x0A5B.
            System.out.println(String.format("advertising: manufacturer 0x%04X data %s",
                    manufacturers.keyAt(i), Arrays.toString(manufacturers.valueAt(i))));
        }
    }
}
