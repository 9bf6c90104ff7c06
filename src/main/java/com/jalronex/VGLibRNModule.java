/*
 * Exposes Wi-Fi provisioning and device discovery to JavaScript as a React Native native module
 * and relays VGLib events back as device events. Constructing the module calls VGLib.init with the
 * application context and a listener. That listener copies chosen keys of each device or ticket
 * map into a WritableMap and emits it as "deviceOnline", "foundDevice" or "deviceBindTicket". The
 * @ReactMethod methods forward their calls to VGLib and return nothing to JavaScript.
 */
package com.jalronex;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.belveza.iot.VGLib;

import java.util.HashMap;

public class VGLibRNModule extends ReactContextBaseJavaModule {

    static String TAG = "VGLibRNModule ";
    ReactApplicationContext reactContext = null;

    public VGLibRNModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        // VGLib.init throws an Error if this context is null. A later module instance replaces the
        // listener but does not start the listener thread again.
        VGLib.init(MainApplication.getAppContext(), new VGLib.EventListener() {
            @Override
            public void onNewDevice(HashMap<String, String> deviceInfo) {
                Log.i(TAG, "onNewDevice E");

                WritableMap wMap = Arguments.createMap();
                // Keys missing from the map come back from get as null.
                wMap.putString("productId", deviceInfo.get("productId"));
                wMap.putString("did", deviceInfo.get("did"));
                wMap.putString("ip", deviceInfo.get("ip"));
                wMap.putString("mac", deviceInfo.get("mac"));
                wMap.putString("name", deviceInfo.get("name"));

                emit("deviceOnline", wMap);

                Log.i(TAG, "onNewDevice X");
            }

            @Override
            public void onFoundDevice(HashMap<String, String> deviceInfo) {
                Log.i(TAG, "onFoundDevice E");

                WritableMap wMap = Arguments.createMap();
                wMap.putString("productId", deviceInfo.get("productId"));
                wMap.putString("did", deviceInfo.get("did"));
                wMap.putString("ip", deviceInfo.get("ip"));
                wMap.putString("mac", deviceInfo.get("mac"));
                wMap.putString("name", deviceInfo.get("name"));

                emit("foundDevice", wMap);

                Log.i(TAG, "onFoundDevice X");
            }

            @Override
            public void onDeviceBindTicket(HashMap<String, String> ticket) {
                Log.i(TAG, "onDeviceBindTicket E");

                WritableMap wMap = Arguments.createMap();
                wMap.putString("did", ticket.get("did"));
                wMap.putString("ticket", ticket.get("ticket"));
                wMap.putString("ip", ticket.get("ip"));

                emit("deviceBindTicket", wMap);

                Log.i(TAG, "onDeviceBindTicket X");
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules.
        return "VGLibRNModule";
    }

    @ReactMethod
    public void startLink(String ssid, String password) {
        Log.i(TAG, "startLink");
        // The ASCII check happens in VGLib, and a rejected password is only logged there.
        VGLib.startLink(ssid, password);
    }

    @ReactMethod
    public void stopLink() {
        Log.i(TAG, "stopLink");
        VGLib.stopLink();
    }

    @ReactMethod
    public void bindDevice(String did, String userId) {
        Log.i(TAG, "bindDevice");
        // The result code from VGLib is not passed back to JavaScript.
        VGLib.bindDevice(did, userId);
    }

    @ReactMethod
    public void findDevice() {
        Log.i(TAG, "findDevice");
        VGLib.findDevice();
    }

    private void emit(String event, WritableMap params) {
        // Callbacks arrive on VGLib's UDP thread, and the emitter delivers each event to
        // JavaScript subscribers registered under its name.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event, params);
    }
}
