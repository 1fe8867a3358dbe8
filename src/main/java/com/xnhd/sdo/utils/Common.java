/*
 * Keeps the bridge's settings in one static map under fixed string keys. Each setter stores its
 * argument through set, and Uninit logs the whole map and then drops it. Init must run before any
 * setter, because set writes into the map that Init creates.
 */
package com.xnhd.sdo.utils;

import android.content.DialogInterface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// The bridge's settings, held from Init until Uninit.
public class Common {
    private static final String TAG = "Common";
    private static Map<String, Object> settings;

    public static void Init() {
        // Calling Init again replaces the map, so any earlier settings are lost.
        settings = new HashMap<String, Object>();
        Log.i(TAG, "Init");
    }

    public static void Uninit() {
        // HashMap.toString prints each entry as key=value, for example {publisher=xnhd, gm=true},
        // and the order of the entries is not fixed.
        Log.i(TAG, "Uninit " + settings);
        settings = null;
    }

    private static void set(String name, Object value) {
        // A second call with the same name replaces the earlier value.
        settings.put(name, value);
    }

    public static void SetLoginPanel(boolean show) { set("loginPanel", show); }

    public static void SetZonePanel(boolean show) { set("zonePanel", show); }

    public static void SetNeedRequestZoneState(boolean need) { set("needRequestZoneState", need); }

    public static void SetGM(boolean show) { set("gm", show); }

    public static void SetPayPanel(boolean show) { set("payPanel", show); }

    public static void SetSDKURL(String url) { set("sdkUrl", url); }

    public static void SetPublisher(String publisher) { set("publisher", publisher); }

    public static void SetPlatformId(String platformId) { set("platformId", platformId); }

    /**
     * The message, the button text and the listener are stored together under three separate keys.
     */
    public static void SetFatalMsg(String msg, String btnTxt, DialogInterface.OnClickListener onClick) {
        set("fatalMsg", msg);
        set("fatalBtnTxt", btnTxt);
        set("fatalOnClick", onClick);
    }

    public static void SupportFacebook(boolean support) { set("facebook", support); }

    public static void SupportFacebookFriendList(boolean support) { set("facebookFriendList", support); }

    public static void SupportShareSDK(boolean support) { set("shareSDK", support); }

    public static void SupportXGPush(boolean support) { set("xgPush", support); }

    public static void SupportTalkingData(boolean support) { set("talkingData", support); }
}
