/*
 * Hosts the Unity game on Android and bridges it to a platform SDK for login, guest binding,
 * payment, a customer-service center, server selection, and Facebook friends and sharing. onCreate
 * configures Common, takes the platform singleton, runs initSDK and starts a background thread
 * that asks a remote endpoint for a forced-update notice. Most public entry points hop onto the UI
 * thread and give the SDK a listener. That listener stores its result in the shared fields
 * currentUser, serverInfo or fbFriends, then reports back through Unity3DCallback as a JSON object
 * shaped {funcName, funcParams}. Role id and name stored by submitExtendData are reused by the pay
 * and service calls, and inviting a friend depends on a friend list fetched earlier.
 */
package com.valvivik.wdth;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunFBFriend;
import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;
import com.efunfun.efunfunplatformbasesdk.dto.EfunfunUser;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunBindListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunChangeServiceListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunCheckVersionListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunFBGetInvitableFriListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunFBInviteFriListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunFBShareListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunLoginListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunPayListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunUserServiceListener;
import com.efunfun.efunfunplatformbasesdk.util.EfunfunBasePlatform;
import com.efunfun.efunfunplatformbasesdk.util.EfunfunLog;
import com.facebook.CallbackManager;
import com.unity3d.player.UnityPlayerActivity;
import com.xnhd.sdo.utils.APNUtil;
import com.xnhd.sdo.utils.Common;
import com.xnhd.sdo.utils.ErrorCode;
import com.xnhd.sdo.utils.Unity3DCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields written from SDK listener callbacks. currentUser stays null until
 * a login or bind callback supplies a user, and the pay, service, server and invite calls read it
 * at the moment they run.
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * Tag shared by every Log.i call in this class, so the bridge's log lines can be filtered
     * together.
     */
    private static final String TH = "ThailandSDK---";
    //ROLE NAME
    private String roleName = "";
    //ROLE ID
    private String roleId = "";
    //LOGGED USER
    private EfunfunUser currentUser;
    //SERVER
    private EfunfunServerInfo serverInfo;
    //FACEBOOK
    private CallbackManager callbackManager;

    /**
     * Platform singleton taken in onCreate before initSDK. Login, bind, pay, service,
     * server-change, share and friend calls all go through this instance, while initPlatform is
     * called statically.
     */
    private EfunfunBasePlatform mPlatform = null;
    //FACEBOOK FRIENDS
    private List<EfunfunFBFriend> fbFriends;

    /**
     * Order matters here. Common.Init runs before the setters that configure it, and the platform
     * instance is fetched before initSDK. The update check goes to a separate thread because
     * Android forbids blocking network calls on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.Init();

        Common.SetLoginPanel(true);
        Common.SetZonePanel(true);
        Common.SetNeedRequestZoneState(true);
        Common.SetGM(true);
        Common.SetPayPanel(true);
        Common.SetSDKURL("http://sdkapi.example");
        // The publisher "xnhd" and platform id "72" set here are the same literals that login
        // passes to Unity and that gameUpdate puts in its query, so a change must be made in all
        // three places.
        Common.SetPublisher("xnhd");
        Common.SetPlatformId("72");
        // Message and button text that Common shows on a fatal error; null is passed as the third
        // argument.
        String msg = "เมื่อแยกเจอข้อผิดพลาดที่ไม่รู้จัก"
                + ",กรุณารีสตาร์ทเกม";
        String btnTxt = "แน่ใจว่า";
        Common.SetFatalMsg(msg, btnTxt, null);
        Common.SupportFacebook(true);
        Common.SupportFacebookFriendList(true);

        // Share SDK, push and analytics integrations are switched off; sharing goes only through
        // the Facebook path in facebookShare, matching getSharePlatforms.
        Common.SupportShareSDK(false);
        Common.SupportXGPush(false);
        Common.SupportTalkingData(false);

        mPlatform = EfunfunBasePlatform.getInstance();
        initSDK();

        // The update request runs on a plain worker thread; gameUpdate posts its dialog or toast
        // back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                gameUpdate();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Common.Uninit runs before super.onDestroy, so the helper is torn down while the activity
        // is still alive.
        destroySDK();
        super.onDestroy();
    }

    /**
     * Also called from the network dialog's exit button just before System.exit, so teardown
     * happens on that path too.
     */
    public void destroySDK() {
        Common.Uninit();
    }

    //UNITY QUERY SDK HAS LOGGED IN
    public boolean IsLogined(boolean doLoginWhenNotLogined) {
        // Logged-in means only that some callback has stored a user in currentUser: login, guest
        // bind, or a bind raised from the pay or service screens.
        if (currentUser == null) {
            return false;
        }
        return true;
    }

    //UNITY SELECT OR CREATE ROLE NAME OR LEVEL CHANGED
    public void roleNameChanged(boolean isCreate, String roleName) {
        // Only logs; the role fields used by pay and the service center come from
        // submitExtendData, not from this callback.
        Log.i(TH, "roleName:" + roleName);
    }

    public void roleLevelChanged(int level) {
        Log.i(TH, "newLevel:" + level);
    }

    /**
     * Facebook dialog results come back through onActivityResult; they are forwarded only once
     * inviteFaceBookFriend has created callbackManager.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setResolution(int w, int h) {
    }

    public void setServerId(String serverId) {
    }

    public boolean IsVisitor() {
        // A missing user counts as a visitor, which also keeps getState from being called on null.
        // Otherwise only state "1" returns true; for example, state "0" returns false.
        if (currentUser == null || currentUser.getState().equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    //CHECK NETWORK
    public void checkNetwork() {
        // The dialog appears only when offline; when connected nothing is shown. The settings
        // button opens system settings with request code 0, whose result passes through
        // onActivityResult. The exit button tears down Common and ends the process.
        if (!APNUtil.isNetworkConnected(this)) {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage("ไม่ได้เชื่อมต่อเครือข่าย,การตั้งค่าเครือข่าย");
            ab.setPositiveButton("การตั้งค่า", new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
            ab.setNegativeButton("ออก", new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    destroySDK();
                    System.exit(0);
                }
            });
            ab.show();
        }
    }

    public void submitExtendData(final String data) {
        // Role data arrives as JSON such as {"roleId":"1001","roleName":"Hero"} and is parsed on
        // the UI thread, where the pay and service runnables also read it. getString throws on a
        // missing key, so if only roleName is missing, roleId is already updated while roleName
        // keeps its old value.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    roleId = jsonObject.getString("roleId");
                    roleName = jsonObject.getString("roleName");
                } catch (Exception e) {
                }
            }
        });
    }

    //INITIALIZE SDK
    public void initSDK() {
        // The connectivity check comes first, so an offline player sees the dialog before the
        // platform starts its version check. CAMERA is the only permission passed to initPlatform.
        checkNetwork();
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        // The version-check result is only logged; nothing waits on it before login can be called.
        EfunfunBasePlatform.initPlatform(this, permissions, new EfunfunCheckVersionListener() {
            public void onCheckVersionResult(int resultCode, boolean isSuccess) {
                EfunfunLog.e("tester", "result code = " + resultCode);
            }
        });
    }

    // LOGIN
    public void login() {
        // The SDK login UI is started on the UI thread. On success the user is stored, and Unity
        // gets the login result with the user's value (logged as openid), the fixed publisher and
        // platform id, and the login id. If the SDK also returns a server, it is sent as a
        // separate platformSelectServer message, so one login can produce two callbacks.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mPlatform.efunfunLogin(MainActivity.this, new EfunfunLoginListener() {
                    public void onLoginResult(EfunfunUser user, EfunfunServerInfo serverInfo) {
                        Log.i(TH, "登录成功！！");
                        currentUser = user;
                        Unity3DCallback.doLoginResultCallback(
                                ErrorCode.SUCCESS, user.getValue(), "xnhd", "72",
                                user.getLoginId(), "");
                        Log.i(TH, "token: <hidden>");
                        Log.i(TH, "openid:" + user.getValue());
                        // The field must be assigned before getServerJSON runs, because that
                        // method reads the field rather than this parameter.
                        if (serverInfo != null) {
                            MainActivity.this.serverInfo = serverInfo;
                            Unity3DCallback.doUnityfuncCallback(ErrorCode.SUCCESS, getServerJSON());
                            Log.i(TH, "服务器回调字符串：" + getServerJSON().toString());
                        }
                    }
                });
            }
        });
    }

    public void ShowBindAccount() {
        // The current user is handed to the SDK to bind. The returned user replaces it, and Unity
        // receives {"funcName":"platformBindVisitor","funcParams":{"result":true}}. The pay and
        // service screens reuse this same bind callback shape.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mPlatform.efunfunBindGuestUser(MainActivity.this, new EfunfunBindListener() {
                    public void onBindResult(EfunfunUser user) {
                        currentUser = user;
                        Unity3DCallback.doUnityfuncCallback(ErrorCode.SUCCESS, getBindJSON());
                        Log.i(TH, "游客绑定回调字符串：" + getBindJSON().toString());
                    }
                }, currentUser);
            }
        });
    }

    //HIDE ACCOUNT BINDING
    public void HideBindAccount() {

    }

    // PAY
    public void ShowPlatformPayPanel() {
        // Role name and id are whatever submitExtendData last stored, empty strings until then.
        Log.i(TH, "支付角色：" + roleName);
        Log.i(TH, "支付角色ID：" + roleId);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The pay screen can itself trigger a guest bind, so it takes a bind listener that
                // updates currentUser and reports to Unity like ShowBindAccount. The point count
                // from onPaySuccess is only logged, not forwarded to Unity.
                mPlatform.efunfunPay(MainActivity.this, currentUser, serverInfo,
                        roleName, roleId, new EfunfunBindListener() {
                            public void onBindResult(EfunfunUser user) {
                                currentUser = user;
                                Unity3DCallback.doUnityfuncCallback(ErrorCode.SUCCESS, getBindJSON());
                                Log.i(TH, "支付绑定回调字符串：" + getBindJSON().toString());
                            }
                        }, new EfunfunPayListener() {

                            @Override
                            public void onPaySuccess(int point) {
                                Log.i(TH, "支付成功！");
                            }
                        }
                );
            }
        });
    }

    public void HidePlatformPayPanel() {

    }

    public void pay(String str) {
        // Only logs the incoming string; purchases go through the SDK screen opened by
        // ShowPlatformPayPanel.
        Log.i(TH, "支付信息：" + str);
    }

    //GM TOOL
    public void ShowPlatformGMPanel() {
        Log.i(TH, "角色：" + roleName);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Same pattern as pay but without the role id. The service center receives user,
                // server and role name, and a bind completed there updates currentUser.
                mPlatform.efunfunCSCenter(MainActivity.this, currentUser, serverInfo,
                        roleName, new EfunfunBindListener() {
                            public void onBindResult(EfunfunUser user) {
                                currentUser = user;
                                Unity3DCallback.doUnityfuncCallback(ErrorCode.SUCCESS, getBindJSON());
                                Log.i(TH, "客服绑定回调字符串：" + getBindJSON().toString());
                            }
                        }
                );
            }
        });
    }

    public void HidePlatformGMPanel() {

    }

    //SWITCH ACCOUNT
    public void switchAccount() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // No listener is passed, so currentUser and serverInfo keep their previous values
                // here until a later callback overwrites them.
                mPlatform.efunfunSwitchAccount(MainActivity.this);
            }
        });
    }

    //SERVER LIST
    public void ShowSelectPlatformServer() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The chosen server replaces serverInfo and is sent to Unity as
                // platformSelectServer; a null result leaves the previous server in place.
                mPlatform.efunfunChangeService(MainActivity.this, currentUser, new EfunfunChangeServiceListener() {

                    @Override
                    public void changeSuccess(EfunfunServerInfo serverInfo) {
                        if (serverInfo != null) {
                            MainActivity.this.serverInfo = serverInfo;
                            Unity3DCallback.doUnityfuncCallback(ErrorCode.SUCCESS, getServerJSON());
                            Log.i(TH, "服务器回调字符串：" + getServerJSON().toString());
                        }
                    }
                });
            }
        });
    }

    public void HideSelectPlatformServer() {

    }

    //QUERY SERVER STATUS
    private void userServerLogin(String jsonString) {

        // Reached from sendMessageToSDK for RequestZoneState, already on the UI thread. The
        // request's messageIndex is echoed back. For example,
        // {"funcName":"RequestZoneState","messageIndex":"7"} is answered with
        // {"funcName":"RequestZoneState","funcParams":{"messageIndex":"7"}}, sent as SUCCESS when
        // resultCode is 0 and as ERROR_FAIL otherwise. A missing messageIndex ends the call before
        // the SDK is contacted.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            final String messageIndex = jsonObject.getString("messageIndex");
            mPlatform.efunfunUserServiceLogin(MainActivity.this, currentUser, serverInfo, new EfunfunUserServiceListener() {
                public void onUserServiceResult(int resultCode, String message, EfunfunServerInfo serverInfo) {
                    Log.i(TH, "resultCode:" + resultCode);
                    Log.i(TH, "message:" + message);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        JSONObject jObject = new JSONObject();
                        jObject.put("messageIndex", messageIndex);
                        jsonObject.put("funcParams", jObject);
                        jsonObject.put("funcName", "RequestZoneState");
                        if (resultCode == 0) {
                            // Only a zero result replaces serverInfo with the server the SDK
                            // returned; a failure keeps the previous one.
                            MainActivity.this.serverInfo = serverInfo;
                            Unity3DCallback.doUnityfuncCallback(ErrorCode.SUCCESS, jsonObject);
                            Log.i(TH, "检查服务器状态回调字符串：" + jsonObject);
                            Log.i(TH, "服务器id：" + MainActivity.this.serverInfo.getServerid());
                        } else {
                            Unity3DCallback.doUnityfuncCallback(ErrorCode.ERROR_FAIL, jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds {"platforms":["facebook"]}, the only platform facebookShare acts on; returns null if
     * building the JSON fails.
     */
    public String getSharePlatforms() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(0, "facebook");
            jsonObject.put("platforms", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * Dispatches messages by funcName, parsing and dispatching on the UI thread. Unknown names are
     * ignored. Malformed JSON or a missing funcName only prints a stack trace, so no reply is sent
     * in those cases.
     */
    public void sendMessageToSDK(final int msgId, final String msgBody) {
        Log.i(TH, "msgId：" + msgId);
        Log.i(TH, "msgBody：" + msgBody);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(msgBody);
                    String funcName = jsonObject.getString("funcName");
                    Log.i(TH, "funcName：" + funcName);
                    if (funcName.equals("getFaceBookFriends")) {
                        Log.i(TH, "获取好友操作");
                        getFaceBookFriends(msgBody);
                    } else if (funcName.equals("inviteFaceBookFriend")) {
                        Log.i(TH, "邀请好友操作");
                        inviteFaceBookFriend(msgBody);
                    } else if (funcName.equals("share")) {
                        Log.i(TH, "分享操作");
                        facebookShare(msgBody);
                    } else if (funcName.equals("RequestZoneState")) {
                        Log.i(TH, "检查服务器状态操作");
                        userServerLogin(msgBody);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void facebookShare(String jsonString) {
        // Expects messageIndex, localPath and platform; any missing key aborts before sharing.
        // Only "facebook" is acted on, and other platforms get no callback. decodeFile yields null
        // for an unreadable file, and that value is passed on as is. The outcome comes back as a
        // share message echoing messageIndex, with SUCCESS or ERROR_FAIL.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            final String messageIndex = jsonObject.getString("messageIndex");
            final String localPath = jsonObject.getString("localPath");
            final String platform = jsonObject.getString("platform");
            Log.i(TH, "messageIndex:" + messageIndex);
            Log.i(TH, "localPath:" + localPath);
            Log.i(TH, "platform:" + platform);
            if (platform.equals("facebook")) {
                Bitmap sharedImg = BitmapFactory.decodeFile(localPath);
                this.mPlatform.efunfunFbImgShare(this, sharedImg, new EfunfunFBShareListener() {
                    @Override
                    public void onShareResult(boolean isSuccess) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            JSONObject jObject = new JSONObject();
                            jObject.put("platform", "facebook");
                            jObject.put("messageIndex", messageIndex);
                            jsonObject.put("funcParams", jObject);
                            jsonObject.put("funcName", "share");
                            if (isSuccess) {
                                Unity3DCallback.doUnityfuncCallback(ErrorCode.SUCCESS, jsonObject);
                                Log.i(TH, "分享回调字符串:" + jsonObject.toString());
                            } else {
                                Unity3DCallback.doUnityfuncCallback(ErrorCode.ERROR_FAIL, jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getFaceBookFriends(String jsonString) {
        // The listener stores the SDK's list in fbFriends whatever the code, so a later
        // inviteFaceBookFriend searches the result of the most recent fetch. Only code 200 with a
        // non-null list is sent to Unity; codes 201 and 202 are only logged and produce no reply.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            final String messageIndex = jsonObject.getString("messageIndex");
            mPlatform.efunfunFbGetFriends(MainActivity.this, new EfunfunFBGetInvitableFriListener() {

                @Override
                public void onResult(int code, List<EfunfunFBFriend> friends) {
                    fbFriends = friends;
                    if (code == 201) {
                        Log.i(TH, "獲取fb好友列表異常");
                    } else if (code == 202) {
                        Log.i(TH, "獲取成功，好友列表爲空");
                    } else if (code == 200 && fbFriends != null) {
                        Unity3DCallback.doUnityfuncCallback(ErrorCode.SUCCESS, getFbFriendsJSON(messageIndex));
                        Log.i(TH, "獲取好友列表回调字符串:" + getFbFriendsJSON(messageIndex).toString());
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void inviteFaceBookFriend(String jsonString) {
        // A new CallbackManager is created for each invite and kept in the field, so
        // onActivityResult can deliver the Facebook dialog's result to it. It is replaced before
        // the request is parsed, even when the request turns out to be unusable.
        callbackManager = CallbackManager.Factory.create();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            final String id = jsonObject.getString("id");
            final String messageIndex = jsonObject.getString("messageIndex");
            // Linear search over the last fetched list, where with duplicate ids the last match
            // wins: ids [a, b, a] searched for a give index 2. With no prior fetch or an unknown
            // id, the method returns without any callback.
            int friendIndex = -1;
            for (int i = 0; fbFriends != null && i < fbFriends.size(); i++) {
                if (fbFriends.get(i).getId().equals(id)) {
                    friendIndex = i;
                }
            }
            if (friendIndex < 0) {
                return;
            }
            Log.i(TH, "friendIndex：" + friendIndex);
            // Invites only the matched friend, with a fixed English title and Thai message. Codes
            // 200 and 202 both count as success and echo id and messageIndex back under
            // inviteFaceBookFriend; other codes send nothing.
            mPlatform.efunfunFBInviteFriends(MainActivity.this, currentUser, serverInfo,
                    Collections.singletonList(fbFriends.get(friendIndex)),
                    "Perfect Dance your step change your world",
                    "มาเปลี่ยนแปลงโลกแสนน่าเบื่อของคุณด้วยการเต้นไปกับPerfect Dance กันเถอะ !",
                    callbackManager, new EfunfunFBInviteFriListener() {

                        @Override
                        public void onResult(int code, int numberOfInvited) {
                            if (code == 200 || code == 202) {
                                Log.i(TH, "邀請好友数量：" + numberOfInvited);
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    JSONObject jObject = new JSONObject();
                                    jObject.put("id", id);
                                    jObject.put("messageIndex", messageIndex);
                                    jsonObject.put("funcParams", jObject);
                                    jsonObject.put("funcName", "inviteFaceBookFriend");
                                    Unity3DCallback.doUnityfuncCallback(ErrorCode.SUCCESS, jsonObject);
                                    Log.i(TH, "邀请回调字符串：" + jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // FACEBOOK FRIENDS JSON
    private JSONObject getFbFriendsJSON(String messageIndex) {
        // Builds
        // {"funcName":"getFaceBookFriends","funcParams":{"friends":[{id,name,picture},...],"messageIndex":...}};
        // the caller checks fbFriends for null first. The friends key is written inside the loop,
        // so an empty list omits it entirely, while two friends give a two-element array.
        JSONObject jsonObject = new JSONObject();
        JSONArray jArray = new JSONArray();
        JSONObject jObjectFun = new JSONObject();
        try {
            for (int i = 0; i < fbFriends.size(); i++) {
                JSONObject jObject = new JSONObject();
                jObject.put("id", fbFriends.get(i).getId());
                jObject.put("name", fbFriends.get(i).getName());
                jObject.put("picture", fbFriends.get(i).getPictureUrl());
                jArray.put(i, jObject);
                jObjectFun.put("friends", jArray);
            }
            jObjectFun.put("messageIndex", messageIndex);
            jsonObject.put("funcParams", jObjectFun);
            jsonObject.put("funcName", "getFaceBookFriends");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    // RETURN SERVER INFO JSON
    private JSONObject getServerJSON() {
        // Reads the serverInfo field, so callers store the new server first. The single address
        // and port are wrapped as a one-element zonearr beside status, name and serverid. On a
        // JSON error the outer object is returned without funcParams.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject zone = new JSONObject();
            zone.put("address", serverInfo.getAddress());
            zone.put("port", serverInfo.getPort());
            JSONArray zoneArr = new JSONArray();
            zoneArr.put(0, zone);
            JSONObject jObject = new JSONObject();
            jObject.put("status", serverInfo.getStatus());
            jObject.put("zonearr", zoneArr);
            jObject.put("name", serverInfo.getName());
            jObject.put("serverid", serverInfo.getServerid());
            jsonObject.put("funcParams", jObject);
            jsonObject.put("funcName", "platformSelectServer");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    // RETURN BIND JSON
    private JSONObject getBindJSON() {
        // Constant payload with result true; the bind listeners send it only from onBindResult,
        // after storing the returned user.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("result", true);
            jsonObject.put("funcParams", jObject);
            jsonObject.put("funcName", "platformBindVisitor");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    //GAME UPDATE
    private void gameUpdate() {
        String responseData = "";
        // Runs on the worker thread started in onCreate. The query carries the fixed publisher and
        // platform id plus the installed version code; versionCode 12 gives vc=12. On HTTP 200 the
        // body goes to showUpdateDialog on the UI thread. Any other status posts a toast. An
        // IOException, including a timeout after 5 s to connect or 5 s to read, is only printed.
        String urlPath = "https://sdkapi.example/forceupdate/xnhd?pfid=72&vc="+getVersionCode();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlPath);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                try {
                    while ((line = in.readLine()) != null) {
                        // readLine drops the line breaks, so the lines are joined without
                        // separators; the JSON parsing that follows does not need them.
                        responseData += line;
                    }
                } finally {
                    // Closing in finally releases the stream even if a read fails; disconnect
                    // below then frees the connection.
                    in.close();
                }
                final String upData = responseData;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateDialog(upData);
                    }
                });
            } else {
                // runs on a worker thread, so the toast must be posted to the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Network error, please try again!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //GET VERSION CODE
    private int getVersionCode() {
        // Falls back to 0 when the package lookup fails, so the update query then sends vc=0.
        int versionCode = 0;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    //UPDATE DIALOG
    private void showUpdateDialog(final String data) {
        String realContent = "";
        // Expects a body like {"ret":"0","msg":"{\"url\":...,\"title\":...,\"content\":[...]}"},
        // where msg is itself a JSON string parsed a second time. Any ret other than "0" shows
        // nothing. Each content entry gets a leading newline, so ["A","B"] becomes "\nA\nB".
        try {
            JSONObject jsonObject = new JSONObject(data);
            String ret = jsonObject.getString("ret");
            if (ret.equals("0")) {
                String msg = jsonObject.getString("msg");
                JSONObject jsonData = new JSONObject(msg);
                final String url = jsonData.getString("url");
                String title = jsonData.getString("title");
                JSONArray array = jsonData.getJSONArray("content");
                for (int i = 0; i < array.length(); i++) {
                    realContent += "\n" + array.getString(i);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title);
                builder.setMessage(realContent);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Reflection sets the private mShowing flag on the dialog's superclass
                            // to false before the link opens. The dismiss that follows a button
                            // click then finds the dialog not showing and leaves it on screen;
                            // with setCancelable(false), the player cannot close the notice. If
                            // the field is absent, the exception is caught before startActivity,
                            // so the link is not opened.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                onPause();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
