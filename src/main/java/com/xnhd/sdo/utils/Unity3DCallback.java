/*
 * Builds a JSON object for each result and sends its text to the game object SDKCallback through
 * UnityPlayer.UnitySendMessage. Login results go to OnLoginResult and all other results go to
 * OnFuncCallback. If building the object throws a JSONException, the trace is printed and nothing
 * is sent.
 */
package com.xnhd.sdo.utils;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

// Hands each result of the platform to the game's SDK object.
public class Unity3DCallback {
    private static final String GAME_OBJECT = "SDKCallback";

    public static void doLoginResultCallback(int code, String token, String publisher,
                                             String platformId, String loginId, String ext) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("token", token);
            jsonObject.put("publisher", publisher);
            jsonObject.put("platformId", platformId);
            jsonObject.put("loginId", loginId);
            // With org.json, putting a null value removes the key, so a null token or ext leaves
            // that field out.
            jsonObject.put("ext", ext);
            UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnLoginResult", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void doUnityfuncCallback(int code, JSONObject data) {
        try {
            // Parsing the text of data gives a new object, so adding code leaves the caller's
            // object unchanged; any code key already in data is replaced.
            JSONObject jsonObject = new JSONObject(data.toString());
            jsonObject.put("code", code);
            UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnFuncCallback", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
