/*
 * Exposes Bluetooth LE advertising to uni-app JavaScript as a module. initBleAdapter must run
 * first: it stores the context, adapter and advertiser that startAppAdvertising reads.
 * startAppAdvertising parses a JSON string, turns its manufacturer entries into one manufacturer
 * ID and a byte payload, and starts a connectable, high-power advertisement. If the advertise
 * permission is missing, it asks for it and returns without advertising. One callback is created
 * once and reused, so every start first stops the advertisement begun earlier with it.
 */
package com.fendetra.galrenex;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Collection;
import java.util.Iterator;

public class GalrenexBluetoothManager extends UniModule {

    private static final String TAG = "GalrenexBluetoothManager";
    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    private AdvertiseCallback mAdvertiseCallback;

    @UniJSMethod(uiThread = false)
    public void initBleAdapter() {
        Log.i(TAG, "---initBleAdapter---");
        // Fills the fields that startAppAdvertising reads, so calling that method before this one
        // leaves mContext and mBluetoothAdapter null.
        mContext = mUniSDKInstance.getContext();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // This can be null, for example when Bluetooth is off, so startAppAdvertising fetches it
        // again whenever it is still null.
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
    }

    private byte[] getArray2ByteArray(JSONArray array){
        byte[] bytes = new byte[array.size()];
        for (int i = 0; i < array.size(); i++) {
            int v = array.getIntValue(i);
            // The cast keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0.
            bytes[i] = (byte) v;
        }
        return bytes;
    }

    private byte[] getObject2ByteArray(JSONObject object){
        Collection<Object> values = object.values();
        byte[] bytes = new byte[values.size()];
        Iterator<Object> iterator = values.iterator();
        int index =0;
        while (iterator.hasNext()){
            // Each value must unbox to an Integer, or the cast throws. Bytes follow the object's
            // iteration order, which matches the JSON key order only because the string was parsed
            // with Feature.OrderedField.
            int v = (int) iterator.next();
            bytes[index] = (byte) v;
            index++;
        }
        return bytes;
    }

    @UniJSMethod(uiThread = false)
    public void startAppAdvertising(String bleAdvertisingSettings) {
        // Feature.OrderedField keeps the key order of nested objects, which sets the byte order of
        // the payload.
        JSONObject paramObject = (JSONObject) ((JSONObject) JSONObject.parse(bleAdvertisingSettings, Feature.OrderedField)).get("advertiseRequest");
        JSONArray manufacturerData = (JSONArray) ((paramObject != null) ? paramObject.get("manufacturerData") : null);
        if (manufacturerData == null || manufacturerData.isEmpty())
            return;

        int id = 0;
        byte[] manufacturerSpecificData = new byte[0];
        // Each item overwrites the id, so the last item's id is the one advertised. Its data is
        // used too, unless it has none, in which case an earlier item's data stays (empty if none has any).
        for (int i = 0; i < manufacturerData.size(); i++) {
            JSONObject item = (JSONObject) manufacturerData.get(i);
            String manufacturerId = (String) item.get("manufacturerId");
            JSONObject manufacturerSpecificDataRes = (JSONObject) item.get("manufacturerSpecificData");
            // The first two characters, such as a "0x" prefix, are dropped and the rest is read as
            // hex: "0x1A2B" gives 6699. A null ID or non-hex text throws.
            id = Integer.parseInt(manufacturerId.substring(2), 16);
            if(manufacturerSpecificDataRes != null){
                manufacturerSpecificData = getObject2ByteArray(manufacturerSpecificDataRes);
            }
        }

        if (mBluetoothLeAdvertiser == null) {
            mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        }

        if (mAdvertiseCallback == null) {
            mAdvertiseCallback = createAdvertiseCallback();
        }

        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.addManufacturerData(id,manufacturerSpecificData);
        // The timeout is in milliseconds, so the advertisement stops on its own after half a
        // second.
        AdvertiseSettings settings = new AdvertiseSettings.Builder().
                setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setTimeout(500)
                .build();

        // Nothing here restarts advertising once the user answers, so the JavaScript side has to
        // call this method again after the grant.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions( (Activity) mUniSDKInstance.getContext(),new String[]{Manifest.permission.BLUETOOTH_ADVERTISE},REQUEST_CODE);
            Log.i(TAG, "checkSelfPermission fail");
            return;
        }

        // Starting again with a callback that is already advertising fails, so stopping first lets
        // a repeated call replace the running advertisement.
        mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        mBluetoothLeAdvertiser.startAdvertising(settings, builder.build(), mAdvertiseCallback);
    }

    /**
     * Both overrides only log, so the JavaScript caller gets no report of success or failure.
     */
    private AdvertiseCallback createAdvertiseCallback() {
        return new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.i(TAG, "start success");
                super.onStartSuccess(settingsInEffect);
            }

            @Override
            public void onStartFailure(int errorCode) {
                Log.e(TAG, "fail" + errorCode);
                super.onStartFailure(errorCode);
            }
        };
    }


    /**
     * Links the request made in startAppAdvertising to the result handler below.
     */
    final int REQUEST_CODE = 10086;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with other request codes pass straight to the superclass; the super call runs in
        // every case.
        if (requestCode == REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (Manifest.permission.BLUETOOTH_ADVERTISE.equals(permission)) {

                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
