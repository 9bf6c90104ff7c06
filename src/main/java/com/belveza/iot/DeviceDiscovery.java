/*
 * Turns text messages framed by a fixed "VENGAS:<kind>:" prefix and a ":VENGAE" suffix into string
 * maps of device details, returning null for anything ignored. Announce and find messages share
 * one set of recently seen messages, so an exact repeat arriving within 800 ms is dropped; each
 * entry is removed later by a callback posted to the main looper. All three parsers record the
 * sender IP per device id, which getIp reads back. A product regex set beforehand filters announce
 * and find results only.
 */
package com.belveza.iot;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class DeviceDiscovery {
    /**
     * Created lazily on the first getInstance call and shared by every caller afterwards.
     */
    private static DeviceDiscovery instance = null;
    String productRegex = null;
    /**
     * Synchronized because entries are removed from main-looper callbacks, not only from the
     * parsing call.
     */
    Set<String> recentMessages = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Keyed by device id; a later message from the same id replaces the stored IP.
     */
    Map<String, String> ipByDid = Collections.synchronizedMap(new HashMap<String, String>());

    private DeviceDiscovery() {

    }

    public static DeviceDiscovery getInstance() {
        if (instance == null)
            instance = new DeviceDiscovery();
        return instance;
    }

    public HashMap<String, String> parseAnnounce(String message, String ip) {
        HashMap<String, String> result = null;
        // The length check keeps the body substring valid: the prefix is 16 characters and the
        // suffix 7, so at least 23 are needed, and the two markers cannot overlap.
        if (message.startsWith("VENGAS:ANNOUNCE:") && message.endsWith(":VENGAE")
                && message.length() >= "VENGAS:ANNOUNCE:".length() + ":VENGAE".length()) {
            // An exact repeat is rejected before any parsing, even if its contents are valid.
            if (recentMessages.contains(message)) {
               Log.i("VGlibcore", "filtered announce " + message);
                return null;
            }
            recentMessages.add(message);
            // drop identical messages repeated within 800 ms
            try {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recentMessages.remove(message);
                    }
                }, 800);
            } catch (Exception e) {
               Log.e("VGlibcore", e.getMessage());
            }
            String body = message.substring("VENGAS:ANNOUNCE:".length(), message.length() - ":VENGAE".length());
            // Expected layout is productId#mac#did with an optional Base64 name; split drops
            // trailing empty fields, so "p#m#" yields two fields and is rejected.
            String[] fields = body.split("#");
            if (fields.length < 3) {
                Log.i("VGlibcore", "malformed announce, ignore");
                return null;
            }
            String deviceName = "My Device";
            // Exactly four fields are needed for a name; five or more keep the default and ignore
            // the extras.
            if (fields.length == 4) {
                deviceName = new String(android.util.Base64.decode(fields[3], android.util.Base64.DEFAULT));
            }
            String productId = fields[0];
            if (productRegex != null) {
                Log.i("VGlibcore", "regex "+productRegex);
                Log.i("VGlibcore", "match "+productId.matches(productRegex));
            }
            // matches must cover the whole id, so regex "AB" rejects "AB12" while "AB.*" accepts
            // it.
            if (productRegex != null && !productId.matches(productRegex)) {
                Log.i("VGlibcore", "found product "+productId+", ignore");
                return null;
            }
            String mac = fields[1];
            String did = fields[2];
            result = new HashMap<>();
            result.put("productId", productId);
            result.put("did", did);
            result.put("mac", mac);
            result.put("name", deviceName);
            result.put("ip", ip);
            ipByDid.put(did, ip);
        }
        return result;
    }

    public void setProductRegex(String regex) {
        this.productRegex = regex;
    }

    /**
     * Returns null for an id that no parser has recorded yet.
     */
    public String getIp(String did) {
        return ipByDid.get(did);
    }

    /**
     * Same layout and filtering as parseAnnounce, but duplicates are dropped without logging; the
     * different prefix keeps its entries apart from announce ones in the shared set.
     */
    public HashMap<String, String> parseFind(String message, String ip) {
        HashMap<String, String> result = null;
        if (message.startsWith("VENGAS:FIND:") && message.endsWith(":VENGAE")
                && message.length() >= "VENGAS:FIND:".length() + ":VENGAE".length()) {
            if (recentMessages.contains(message)) {
                return null;
            }
            recentMessages.add(message);
            // drop identical messages repeated within 800 ms
            try {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recentMessages.remove(message);
                    }
                }, 800);
            } catch (Exception e) {
                Log.e("VGLib", e.getMessage());
            }
            String body = message.substring("VENGAS:FIND:".length(), message.length() - ":VENGAE".length());
            String[] fields = body.split("#");
            if (fields.length < 3) {
                Log.i("VGlibcore", "malformed find, ignore");
                return null;
            }
            String deviceName = "My Device";
            if (fields.length == 4) {
                deviceName = new String(android.util.Base64.decode(fields[3], android.util.Base64.DEFAULT));
            }
            String productId = fields[0];
            if (productRegex != null) {
                Log.i("VGlibcore", "regex "+productRegex);
                Log.i("VGlibcore", "match "+productId.matches(productRegex));
            }
            if (productRegex != null && !productId.matches(productRegex)) {
                Log.i("VGlibcore", "found product "+productId+", ignore");
                return null;
            }
            String mac = fields[1];
            String did = fields[2];
            result = new HashMap<>();
            result.put("productId", productId);
            result.put("did", did);
            result.put("mac", mac);
            result.put("name", deviceName);
            result.put("ip", ip);
            ipByDid.put(did, ip);
        }
        return result;
    }

    /**
     * Bind replies are neither deduplicated nor filtered by product; the body is did#ticket and
     * any further fields are ignored.
     */
    public HashMap<String, String> parseBind(String message, String ip) {
        HashMap<String, String> result = null;
        if (message.startsWith("VENGAS:BIND:") && message.endsWith(":VENGAE")
                && message.length() >= "VENGAS:BIND:".length() + ":VENGAE".length()) {
            String body = message.substring("VENGAS:BIND:".length(), message.length() - ":VENGAE".length());
            String[] fields = body.split("#");
            if (fields.length < 2) {
                Log.i("VGlibcore", "malformed bind, ignore");
                return null;
            }
            result = new HashMap<>();
            result.put("did", fields[0]);
            result.put("ticket", fields[1]);
            result.put("ip", ip);
            // Overwrites any IP stored for this id by an earlier announce or find.
            ipByDid.put(fields[0], ip);
        }

        return result;
    }
}
