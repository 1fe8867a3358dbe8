// Stand-in for the Efunfun platform SDK: no publisher sign-in, billing or Facebook behind it. It signs in
// guests and binds them itself, picks servers and finds friends in the JSON file named by -Defunfun.data
// (stubs/efunfun.json by default), and opens a Facebook invite as an activity whose result comes back through
// the game's CallbackManager. Billing answers unpaid: onPaySuccess comes only after a test's own setPaidPoints.
package com.efunfun.efunfunplatformbasesdk.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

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
import com.facebook.CallbackManager;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One shared instance holds the server and friend lists, the signed-in user and the picked server.
 * initPlatform reloads the data file and clears user and server; until it runs, both lists are
 * empty, and an unreadable file or missing field throws IllegalStateException. Each login makes a
 * new guest (state "1") with random ids and reports the picked server. That server is null until
 * efunfunChangeService steps through the list in file order and wraps (three servers: null goes to
 * the first, the third back to the first). efunfunUserServiceLogin answers 0 only for the
 * signed-in login id with a server, else 1 or 2.
 */
public class EfunfunBasePlatform {
    private static final String TAG = "Efunfun";
    private static final int INVITE_REQUEST = 0xface;
    private static final EfunfunBasePlatform instance = new EfunfunBasePlatform();
    private static int paidPoints;

    private final List<EfunfunServerInfo> servers = new ArrayList<EfunfunServerInfo>();
    private final List<EfunfunFBFriend> friends = new ArrayList<EfunfunFBFriend>();
    private EfunfunUser user;
    private EfunfunServerInfo server;

    public static EfunfunBasePlatform getInstance() {
        return instance;
    }

    // for tests: the points that the next pay panel reports paid
    public static void setPaidPoints(int points) {
        paidPoints = points;
    }

    public static void initPlatform(Activity activity, ArrayList<String> permissions, EfunfunCheckVersionListener listener) {
        instance.load(System.getProperty("efunfun.data", "stubs/efunfun.json"));
        listener.onCheckVersionResult(0, true);
    }

    private void load(String path) {
        servers.clear();
        friends.clear();
        user = null;
        server = null;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            JSONArray list = data.getJSONArray("servers");
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                servers.add(new EfunfunServerInfo(s.getString("serverid"), s.getString("name"),
                        s.getString("address"), s.getInt("port"), s.getInt("status")));
            }
            list = data.getJSONArray("friends");
            for (int i = 0; i < list.length(); i++) {
                JSONObject f = list.getJSONObject(i);
                friends.add(new EfunfunFBFriend(f.getString("id"), f.getString("name"), f.getString("picture")));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("platform data " + path, e);
        }
    }

    public void efunfunLogin(Activity activity, EfunfunLoginListener listener) {
        user = new EfunfunUser(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "1");
        listener.onLoginResult(user, server);
    }

    public void efunfunSwitchAccount(Activity activity) {
        Log.i(TAG, "signed out " + (user == null ? "nobody" : user.getLoginId()));
        user = null;
    }

    public void efunfunBindGuestUser(Activity activity, EfunfunBindListener listener, EfunfunUser guest) {
        if (guest != null) {
            user = new EfunfunUser(guest.getLoginId(), guest.getValue(), "0");
            listener.onBindResult(user);
        }
    }

    public void efunfunChangeService(Activity activity, EfunfunUser user, EfunfunChangeServiceListener listener) {
        server = servers.get((servers.indexOf(server) + 1) % servers.size());
        listener.changeSuccess(server);
    }

    public void efunfunUserServiceLogin(Activity activity, EfunfunUser user, EfunfunServerInfo serverInfo,
                                        EfunfunUserServiceListener listener) {
        if (user == null || this.user == null || !this.user.getLoginId().equals(user.getLoginId())) {
            listener.onUserServiceResult(1, "no user signed in", null);
        } else if (serverInfo == null) {
            listener.onUserServiceResult(2, "no server given", null);
        } else {
            listener.onUserServiceResult(0, "ok", serverInfo);
        }
    }

    public void efunfunPay(Activity activity, EfunfunUser user, EfunfunServerInfo serverInfo, String roleName,
                           String roleId, EfunfunBindListener bindListener, EfunfunPayListener payListener) {
        Log.i(TAG, "pay panel: role " + roleName + " (" + roleId + ") on " + name(serverInfo));
        bindGuest(activity, user, bindListener);
        if (paidPoints > 0) {
            payListener.onPaySuccess(paidPoints);
        }
    }

    public void efunfunCSCenter(Activity activity, EfunfunUser user, EfunfunServerInfo serverInfo, String roleName,
                                EfunfunBindListener bindListener) {
        Log.i(TAG, "customer service: role " + roleName + " on " + name(serverInfo));
        bindGuest(activity, user, bindListener);
    }

    private void bindGuest(Activity activity, EfunfunUser user, EfunfunBindListener listener) {
        if (user != null && "1".equals(user.getState())) {
            efunfunBindGuestUser(activity, listener, user);
        }
    }

    private static String name(EfunfunServerInfo serverInfo) {
        return serverInfo == null ? "no server" : serverInfo.getName();
    }

    public void efunfunFbGetFriends(Activity activity, EfunfunFBGetInvitableFriListener listener) {
        listener.onResult(friends.isEmpty() ? 202 : 200, new ArrayList<EfunfunFBFriend>(friends));
    }

    public void efunfunFBInviteFriends(Activity activity, EfunfunUser user, EfunfunServerInfo serverInfo,
                                       final List<EfunfunFBFriend> invited, String title, String message,
                                       CallbackManager callbackManager, final EfunfunFBInviteFriListener listener) {
        ((CallbackManagerImpl) callbackManager).registerCallback(INVITE_REQUEST, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                boolean sent = resultCode == Activity.RESULT_OK;
                listener.onResult(sent ? 200 : 201, sent ? invited.size() : 0);
                return true;
            }
        });
        activity.startActivityForResult(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, title).putExtra(Intent.EXTRA_TEXT, message), INVITE_REQUEST);
    }

    public void efunfunFbImgShare(Activity activity, Bitmap bitmap, EfunfunFBShareListener listener) {
        listener.onShareResult(bitmap != null);
    }
}
