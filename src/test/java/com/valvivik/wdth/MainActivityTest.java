/*
 * Robolectric tests that start MainActivity, call its public methods the way the game does, and
 * check what comes back. The checked results are JSON messages taken from log entries tagged
 * Unity, dialogs, toasts, started intents, and log lines of Common and EfunfunBasePlatform. Two
 * tests answer the app's force-update check with a one-shot HTTPS server reached through the JVM's
 * https proxy properties, and stopUpdateServer clears those properties afterwards. The platform
 * signs players in as guests, steps through its server list on each pick, and reports nothing
 * paid.
 */
package com.valvivik.wdth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Permission;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own controller and
     * activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    private MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // checks made at start-up have begun by the time it returns.
        return controller.setup().get();
    }

    // the latest message that reached the game
    private static JSONObject sent() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // This takes the newest entry; if nothing was sent, get(-1) throws
        // IndexOutOfBoundsException.
        String msg = logs.get(logs.size() - 1).msg;
        // Keeps only the text after the first ": ", so an entry such as prefix: {"code":0} parses
        // to {"code":0}.
        return new JSONObject(msg.substring(msg.indexOf(": ") + 2));
    }

    private static int sentCount() {
        // Counts every entry under the tag; tests compare the count before and after a call to
        // show that the call sent nothing.
        return ShadowLog.getLogsForTag("Unity").size();
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // an SDK API server of the test's own behind the proxy setting: it takes the app's CONNECT, then answers over
    // TLS with the stand-in's certificate for sdkapi.example; the first lines of the tunnel and of the request
    private String updateTunnel;
    private String updateRequest;
    /**
     * Only updateServer sets this; stopUpdateServer skips its cleanup while it is null.
     */
    private ServerSocket server;

    /**
     * Binds port 0 on loopback so the system picks a free port, then serves exactly one connection
     * on a background thread: the CONNECT, a 200 reply, then TLS over the same socket carrying one
     * request and one answer with the given status and body.
     */
    private void updateServer(int status, String body) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance(new File("stubs/sdkapi.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept()) {
                updateTunnel = head(client.getInputStream());
                client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Layers TLS over the socket that is already connected; with autoClose false,
                // closing the tunnel leaves the plain socket to the try-with-resources.
                SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), false);
                // Server mode makes this end present the keystore's certificate and wait for the
                // client's hello.
                tunnel.setUseClientMode(false);
                updateRequest = head(tunnel.getInputStream());
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // For status 503 and body busy this writes HTTP/1.1 503, then Content-Length: 4
                // and a blank line, then busy; the length counts UTF-8 bytes, not chars.
                tunnel.getOutputStream().write(("HTTP/1.1 " + status + " \r\nContent-Length: " + bytes.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                tunnel.getOutputStream().write(bytes);
                tunnel.close();
            } catch (IOException e) {
                // The error text takes the place of the CONNECT line, so the assert on
                // updateTunnel shows what failed.
                updateTunnel = e.toString();
            }
        }).start();
        // These properties are JVM-wide, so HTTPS connections that use the default proxy settings
        // go to this server until stopUpdateServer clears them.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    }

    /**
     * Reads one byte at a time up to the blank line that ends a head, so no byte after the head,
     * such as the start of TLS, is taken from the stream. Each byte becomes one char, and only the
     * first line is returned, for example CONNECT sdkapi.example:443 HTTP/1.1.
     */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0) {
            head.append((char) b);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    @After
    public void stopUpdateServer() throws IOException {
        if (server != null) {
            server.close();
            // Clearing the properties keeps later tests from sending HTTPS to a closed port.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /**
     * Because the server answers on its own thread, this alternates a 50 ms sleep with idling the
     * main looper until done holds or 100 rounds (about 5 seconds) have passed. On timeout it just
     * returns, and the asserts that follow fail.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void updateAnswerShowsADialogWhoseOkOpensTheDownload() throws Exception {
        // The release goes into msg as a JSON string rather than a nested object, so it has to be
        // parsed a second time.
        String release = "{\"url\":\"market://details?id=com.valvivik.wdth\",\"title\":\"Update\","
                + "\"content\":[\"New songs\",\"Please update\"]}";
        updateServer(200, new JSONObject().put("ret", "0").put("msg", release).toString());
        MainActivity activity = start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("CONNECT sdkapi.example:443 HTTP/1.1", updateTunnel);
        assertEquals("GET /forceupdate/xnhd?pfid=72&vc=7 HTTP/1.1", updateRequest);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle());
        // Each content entry follows a newline, so New songs and Please update give a newline, New
        // songs, a newline, then Please update.
        assertEquals("\nNew songs\nPlease update", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("market://details?id=com.valvivik.wdth", download.getDataString());
        // The dialog is still showing after OK has opened the download.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void updateCheckThatFailsShowsAToast() throws Exception {
        updateServer(503, "busy");
        start();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network error, please try again!", ShadowToast.getTextOfLatestToast());
        // A failed check gives the toast only, with no update dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startSetsUpThePlatformAndDestroyDropsTheSettings() {
        start();
        assertTrue(logged("Common", "Init"));
        assertTrue(logged("tester", "result code = 0"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Destroying the activity leads to Common.Uninit, whose log of the whole settings map
        // includes publisher=xnhd.
        controller.pause().stop().destroy();
        assertTrue(logged("Common", "publisher=xnhd"));
    }

    @Test
    public void offlineStartShowsADialogWhoseButtonsOpenSettingsAndExit() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the connectivity check sees no network, so start shows the
        // offline dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // checkPermission allows everything, including setting the manager back to null, while
        // checkExit turns System.exit into a SecurityException that carries the status, so the
        // exit cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exception can come out of performClick or out of idle, depending on whether the
            // click exits at once or posts the exit; both calls lie inside the try.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            // This is reached only when no exit was attempted, and the catch below does not catch
            // an AssertionError.
            throw new AssertionError("Exit did not end the app");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so that later tests run without the exit check.
            System.setSecurityManager(null);
        }
        assertTrue(logged("Common", "Uninit"));
    }

    @Test
    public void loginSendsTheResultAndLaterTheServerThePlatformNames() throws Exception {
        MainActivity activity = start();
        assertFalse(activity.IsLogined(false));
        activity.login();
        JSONObject result = sent();
        assertEquals(0, result.getInt("code"));
        assertEquals("xnhd", result.getString("publisher"));
        assertEquals("72", result.getString("platformId"));
        // Every login makes a new guest with random UUIDs, so token and loginId are only checked
        // to be non-empty.
        assertFalse(result.getString("token").isEmpty());
        assertFalse(result.getString("loginId").isEmpty());
        assertTrue(activity.IsLogined(false));
        assertTrue(activity.IsVisitor());

        activity.ShowSelectPlatformServer();
        // The platform hands login the server picked earlier, and in that case the last message is
        // platformSelectServer.
        activity.login();
        assertEquals("platformSelectServer", sent().getString("funcName"));
    }

    @Test
    public void bindingAGuestEndsTheVisit() throws Exception {
        MainActivity activity = start();
        activity.login();
        activity.ShowBindAccount();
        assertEquals("platformBindVisitor", sent().getString("funcName"));
        assertEquals(0, sent().getInt("code"));
        // Binding rebuilds the account with state 0, so it is no longer a visitor.
        assertFalse(activity.IsVisitor());
    }

    @Test
    public void eachServerChoiceSendsTheNextServer() throws Exception {
        MainActivity activity = start();
        activity.ShowSelectPlatformServer();
        JSONObject server = sent().getJSONObject("funcParams");
        // On the first pick, indexOf of no server is -1 and (-1 + 1) % count gives index 0, which
        // is serverid 1.
        assertEquals("1", server.getString("serverid"));
        activity.ShowSelectPlatformServer();
        server = sent().getJSONObject("funcParams");
        // The second pick moves from index 0 to index 1; after the last server the pick wraps to
        // the first.
        assertEquals("2", server.getString("serverid"));
        assertEquals("Rhythm 2", server.getString("name"));
        assertEquals(2, server.getInt("status"));
        // The picked server's address and port come back as the first entry of zonearr.
        assertEquals("127.0.0.1", server.getJSONArray("zonearr").getJSONObject(0).getString("address"));
        assertEquals(7002, server.getJSONArray("zonearr").getJSONObject(0).getInt("port"));
    }

    @Test
    public void zoneStateFailsUntilASignedInUserHasAServer() throws Exception {
        MainActivity activity = start();
        String request = "{\"funcName\":\"RequestZoneState\",\"messageIndex\":\"4\"}";
        activity.sendMessageToSDK(1, request);
        assertEquals(1, sent().getInt("code"));
        activity.login();
        activity.sendMessageToSDK(1, request);
        // Signed in but with no server picked still gives code 1.
        assertEquals(1, sent().getInt("code"));
        activity.ShowSelectPlatformServer();
        activity.sendMessageToSDK(1, request);
        assertEquals(0, sent().getInt("code"));
        // The request's messageIndex comes back in funcParams, which lets the game match the
        // answer to its request.
        assertEquals("4", sent().getJSONObject("funcParams").getString("messageIndex"));
    }

    @Test
    public void roleDataReachesThePayAndServicePanels() {
        MainActivity activity = start();
        activity.submitExtendData("{\"roleId\":\"90017\",\"roleName\":\"Ploy\"}");
        activity.ShowPlatformPayPanel();
        activity.ShowPlatformGMPanel();
        // The platform logs the role at each panel; the substring check leaves out the server
        // part, which reads no server before any pick.
        assertTrue(logged("Efunfun", "pay panel: role Ploy (90017)"));
        assertTrue(logged("Efunfun", "customer service: role Ploy"));
    }

    @Test
    public void payPanelBindsTheGuestAndStaysUnpaid() throws Exception {
        MainActivity activity = start();
        activity.login();
        activity.ShowPlatformPayPanel();
        assertEquals("platformBindVisitor", sent().getString("funcName"));
        assertFalse(activity.IsVisitor());
        // No paid points were set, so the platform never reports a payment and this text is not
        // logged.
        assertFalse(logged("ThailandSDK---", "支付成功"));
    }

    @Test
    public void servicePanelBindsTheGuest() throws Exception {
        MainActivity activity = start();
        activity.login();
        activity.ShowPlatformGMPanel();
        assertEquals("platformBindVisitor", sent().getString("funcName"));
        assertFalse(activity.IsVisitor());
    }

    @Test
    public void switchingAccountEndsTheSession() throws Exception {
        MainActivity activity = start();
        activity.login();
        activity.ShowSelectPlatformServer();
        // Switching account drops the platform's user while the picked server stays, so the zone
        // check fails on the missing user.
        activity.switchAccount();
        activity.sendMessageToSDK(1, "{\"funcName\":\"RequestZoneState\",\"messageIndex\":\"5\"}");
        assertEquals(1, sent().getInt("code"));
    }

    @Test
    public void facebookFriendsReachTheGame() throws Exception {
        MainActivity activity = start();
        activity.sendMessageToSDK(2, "{\"funcName\":\"getFaceBookFriends\",\"messageIndex\":\"6\"}");
        JSONObject friend = sent().getJSONObject("funcParams").getJSONArray("friends").getJSONObject(1);
        assertEquals("10002", friend.getString("id"));
        assertEquals("Nat", friend.getString("name"));
        assertEquals("http://127.0.0.1/fb/10002.jpg", friend.getString("picture"));
    }

    @Test
    public void inviteAnswerComesBackThroughOnActivityResult() throws Exception {
        MainActivity activity = start();
        activity.sendMessageToSDK(2, "{\"funcName\":\"getFaceBookFriends\",\"messageIndex\":\"6\"}");
        activity.inviteFaceBookFriend("{\"id\":\"10002\",\"messageIndex\":\"7\"}");
        // The count is taken after the friend list and invite calls, so only messages caused by
        // the result below can change it.
        int before = sentCount();
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled invite gives 201 with 0 invited, and the game is sent nothing for it.
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, sentCount());

        activity.inviteFaceBookFriend("{\"id\":\"10002\",\"messageIndex\":\"8\"}");
        invite = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_OK, null);
        assertEquals("10002", sent().getJSONObject("funcParams").getString("id"));
        // The answer carries this call's messageIndex 8, not the 7 of the cancelled invite.
        assertEquals("8", sent().getJSONObject("funcParams").getString("messageIndex"));
    }

    @Test
    public void shareSucceedsWithAnImageAndFailsWithout() throws Exception {
        MainActivity activity = start();
        assertEquals("{\"platforms\":[\"facebook\"]}", activity.getSharePlatforms());
        // With invalid image data disallowed, a file that holds no real image decodes to a null
        // Bitmap, which the platform reports as a failed share.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File image = File.createTempFile("shot", ".png");
        image.deleteOnExit();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        String share = "{\"funcName\":\"share\",\"messageIndex\":\"9\",\"platform\":\"facebook\",\"localPath\":\"";
        activity.sendMessageToSDK(3, share + image.getPath() + "\"}");
        assertEquals(0, sent().getInt("code"));
        // A path that does not exist gives no Bitmap, so the code is 1.
        activity.sendMessageToSDK(3, share + image.getPath() + ".missing\"}");
        assertEquals(1, sent().getInt("code"));
    }

    @Test
    public void messagesTheBridgeCannotReadSendNothing() {
        MainActivity activity = start();
        activity.sendMessageToSDK(1, "{\"funcName\":");
        activity.sendMessageToSDK(1, "{\"funcName\":\"dance\"}");
        // The count covers every Unity message of this test, so neither the truncated JSON nor the
        // unknown funcName sent anything.
        assertEquals(0, sentCount());
    }
}
