/*
 * Drives GalrenexBluetoothManager under Robolectric the way the host would: it feeds JSON to
 * startAppAdvertising and reads the outcome back from the shadow BLE advertiser and the shadow
 * activity. setUp gives every test a granted BLUETOOTH_ADVERTISE permission and an attached
 * instance. The advertise and advertised helpers build the request and check that exactly one
 * manufacturer entry was sent. The tests cover parsed data, which item wins, empty requests,
 * permission handling and replacing a running advertisement.
 */
package com.fendetra.galrenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GalrenexBluetoothManagerTest {

    private Activity activity;
    private GalrenexBluetoothManager module;
    private ShadowBluetoothLeAdvertiser advertiser;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new GalrenexBluetoothManager();
        // The instance is assigned before any module method runs, matching the order in which the
        // host sets it up.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.initBleAdapter();
        // Granting here lets tests advertise by default; the permission test denies it again
        // midway.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        // The advertiser's shadow records the request count and the last advertising data that the
        // assertions inspect.
        advertiser = shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeAdvertiser());
    }

    /** Starts advertising with the given items, written with single quotes for readability. */
    private void advertise(String items) {
        // For example, advertise("") sends {"advertiseRequest":{"manufacturerData":[]}} once the
        // quotes are swapped.
        module.startAppAdvertising(("{'advertiseRequest':{'manufacturerData':[" + items + "]}}").replace('\'', '"'));
    }

    private byte[] advertised(int id) {
        AdvertiseData data = advertiser.getLastAdvertisingData();
        // Exactly one manufacturer entry must be present, so the returned bytes belong to the only
        // item advertised; a missing id yields null.
        assertEquals(1, data.getManufacturerSpecificData().size());
        return data.getManufacturerSpecificData().get(id);
    }

    @Test
    public void advertisesManufacturerData() {
        advertise("{'manufacturerId':'0x0A5B','manufacturerSpecificData':{'a':1,'b':2}}");
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        // Hex 0x0A5B is 2651 in decimal, and the values 1 and 2 come out in the order of keys a
        // and b.
        assertArrayEquals(new byte[] {1, 2}, advertised(2651));
    }

    @Test
    public void lastItemIdWinsWithDataInKeyOrderCutToLowByte() {
        advertise("{'manufacturerId':'0x0001','manufacturerSpecificData':{'a':9}},"
                + "{'manufacturerId':'0x0A5B','manufacturerSpecificData':{'z':300,'a':255,'m':7}}");
        // Bytes follow insertion key order z, a, m, not sorted order, and keep only the low byte:
        // 300 becomes 44 (300 - 256) and 255 becomes -1.
        assertArrayEquals(new byte[] {44, -1, 7}, advertised(2651));

        advertise("{'manufacturerId':'0x0001','manufacturerSpecificData':{'a':9}},{'manufacturerId':'0x0002'}");
        // The id comes from the last item (0x0002), while the data {9} comes from the earlier item
        // that had data.
        assertArrayEquals(new byte[] {9}, advertised(2));

        advertise("{'manufacturerId':'0x0002'}");
        // An id with no data is still advertised, with an empty payload.
        assertArrayEquals(new byte[0], advertised(2));
    }

    @Test
    public void nothingAdvertisedWithoutRequestOrManufacturerData() {
        module.startAppAdvertising("{}");
        module.startAppAdvertising("{\"advertiseRequest\":{}}");
        advertise("");
        // A missing request, a request without manufacturerData and an empty list all start
        // nothing.
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestsAdvertisePermissionInsteadOfAdvertisingWhileNotGranted() {
        advertise("{'manufacturerId':'0x0A5B','manufacturerSpecificData':{'a':1}}");
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        advertise("{'manufacturerId':'0x0001','manufacturerSpecificData':{'a':2}}");
        // After the permission is denied, the second call does not replace the first
        // advertisement, so the bytes are still {1} under 2651.
        assertArrayEquals(new byte[] {1}, advertised(2651));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_ADVERTISE}, request.requestedPermissions);
        assertEquals(10086, request.requestCode);
    }

    @Test
    public void secondCallReplacesTheRunningAdvertisement() {
        advertise("{'manufacturerId':'0x0A5B','manufacturerSpecificData':{'a':1}}");
        advertise("{'manufacturerId':'0x0A5B','manufacturerSpecificData':{'a':2}}");
        // The request count stays at 1 after two starts, while the data shown comes from the
        // second call.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        assertArrayEquals(new byte[] {2}, advertised(2651));
        // Idling the main looper runs the pending advertise callbacks, so their log lines exist
        // before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GalrenexBluetoothManager")) {
            messages.add(item.msg);
        }
        assertEquals(2, Collections.frequency(messages, "start success"));
    }
}
