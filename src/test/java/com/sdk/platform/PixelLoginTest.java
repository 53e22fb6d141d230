/*
 * Runs the tracking pixels, the device login and the Adjust attribution post against a
 * RecordingServer on loopback. Each test checks both the HTTP requests recorded and the messages
 * sent to the game. setUp gives the server a successful login reply and fixes the secure Android
 * ID. start clears the Platform and LoginDataStorage statics first; startSettled also waits for
 * the Adjust result and the ad-id lookup, so later pixels and login bodies carry those values.
 * login wraps doLogin and returns the game's notifyLoginResult text, which most tests build on.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Tracking pixels, the device login and the Adjust attribution, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class PixelLoginTest {
    /**
     * Written into secure settings in setUp; tests compare it raw and as the seed of
     * uuid_android_id.
     */
    static final String ANDROID_ID = "a1b2c3d4e5f60718";

    private RecordingServer server;

    @Before
    public void setUp() throws IOException {
        server = new RecordingServer();
        // Default reply; errorAndUnreadableRepliesReachTheGame replaces it case by case.
        server.reply("/index.php", loginReply("dev-42"));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Host.start, with the statics these jobs read as a new process has them. */
    static ActivityController<MainUnityActivity> start() {
        // Empty ad id, unfinished lookup, empty pixel cache and no pending Adjust post, plus empty
        // stored IDs, so one test's values cannot leak into the next.
        Platform.gpsAdId = "";
        Platform.getGpsAdIdFinished = false;
        Platform.arrCachedPixel.clear();
        Platform.needTrackAdjust = false;
        LoginDataStorage.androidID = "";
        LoginDataStorage.pixelUUID = "";
        return Host.start();
    }

    /** Starts the app and lets the Adjust session and the ad-id lookup end. */
    static ActivityController<MainUnityActivity> startSettled() {
        ActivityController<MainUnityActivity> controller = start();
        Host.awaitMessage("notifyAdjustResult");
        // Pixels and login bodies read gps_adid, so tests that compare it wait for the lookup to
        // end.
        awaitTrue(() -> Platform.getGpsAdIdFinished);
        return controller;
    }

    static String loginReply(String deviceId) {
        // deviceLoginPostsTheDeviceAndTheGameGetsTheReply expects each field copied into
        // LoginDataStorage in this order.
        return "{\"uin\":\"u-1\",\"userId\":\"77\",\"reg_player_time\":\"1700000000\",\"serverId\":\"5\",\"deviceID\":\""
                + deviceId + "\",\"serverIP\":\"s1.game.example\",\"serverPort\":\"9000\",\"uuid\":\"srv-uuid\"}";
    }

    /** The game's doLogin; answers the text of notifyLoginResult. */
    static String login(String url) {
        UnityPlayer.clearSentMessages();
        // Only the url and the version string are set; the other three arguments are empty.
        Platform.doLogin(url, "", "", "", "1.2.3");
        return Host.awaitMessage("notifyLoginResult");
    }

    static void awaitTrue(BooleanSupplier condition) {
        // Up to 100 rounds of Host.runFor(100), then a final check, so a condition that never
        // holds fails the assertion instead of hanging.
        for (int step = 0; step < 100 && !condition.getAsBoolean(); step++) {
            Host.runFor(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String loginUrl() {
        // A bare DeviceId flag plus x=1; the login test expects the flag kept and x passed through
        // beside added fields.
        return server.url("/index.php?DeviceId&x=1");
    }

    @Test
    public void pixelGoesToTheLoginDomainWithTheFieldsNetTaskBuilds() {
        startSettled();
        String adId = Host.awaitMessage("notifyGPSAdidResult");
        login(loginUrl());

        // The last argument is appended raw to the query, so "&level=3" arrives as its own level
        // field.
        Platform.LogPixel("GameStart", "Tap", "sub-1", "Unity", "&level=3");

        RecordingServer.Request pixel = server.awaitPixel("GameStart");
        assertEquals("GET", pixel.method);
        // The pixel query opens with these fixed fields in this order, before the event's own
        // ones.
        assertTrue(pixel.query, pixel.query.startsWith("client=u3d&os=2&project=CW&eventType=Funnel&eventSubType=GameStart&"));
        Map<String, String> p = pixel.params();
        assertEquals("Tap|sub-1|Unity|3", p.get("eventAction") + "|" + p.get("subId") + "|" + p.get("Source") + "|" + p.get("level"));
        // user_id and server_id come from the login reply (77 and 5); channel is fixed.
        assertEquals("77|5|google", p.get("user_id") + "|" + p.get("server_id") + "|" + p.get("channel"));
        assertEquals(Platform.getPixelUUID(), p.get("uuid"));
        assertEquals(ANDROID_ID + "|" + adId, p.get("android_id") + "|" + p.get("gps_adid"));
        assertEquals(Adjust.getAdid(), p.get("adjustADID"));
        assertEquals("Organic", p.get("adjustTrackerName"));
    }

    @Test
    public void withoutDomainTheTypeIsCachedAndLoggedOnceWhenTheAdIdLookupEnds() throws Exception {
        start();
        // the start's own pixel finds no domain
        awaitTrue(() -> "no_domain".equals(Platform.arrCachedPixel.get("onStart")));
        awaitTrue(() -> Platform.getGpsAdIdFinished);
        // as before the lookup ends
        Platform.getGpsAdIdFinished = false;
        Platform.LogPixel("Early");
        awaitTrue(() -> "no_domain".equals(Platform.arrCachedPixel.get("Early")));
        // the pixel task reads the domain again after caching the type: let the queued tasks end
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so when this no-op finishes, every
        // earlier pixel task has ended; get bounds the wait at five seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(5, TimeUnit.SECONDS);

        // Pixels are still expected at /pixel.jpg, so Platform joins the domain and path.
        Platform.pixelDomain = server.url("");  // no trailing "/"
        Platform.UnityFinishWaitGpsAdId();
        server.awaitPixel("Early");
        server.awaitPixel("onStart");
        // A second flush must send nothing, which shows the first one emptied the cache; the
        // counts below stay at 1.
        Platform.UnityFinishWaitGpsAdId();
        Host.runFor(500);

        assertEquals(1, server.pixelCount("Early"));
        assertEquals(1, server.pixelCount("onStart"));
    }

    @Test
    public void deviceLoginPostsTheDeviceAndTheGameGetsTheReply() throws Exception {
        startSettled();
        // Becomes third_party_id and third_party_token in the login body.
        Platform.setUcoolInfo("tp-7", "tp-secret");
        String adId = Host.awaitMessage("notifyGPSAdidResult");

        JSONObject result = new JSONObject(login(loginUrl()));

        RecordingServer.Request request = server.await("/index.php", r -> true);
        assertEquals("POST", request.method);
        Map<String, String> query = request.params();
        assertTrue(query.containsKey("DeviceId"));
        // x passes through; app_flag and obb_version are added to the query.
        assertEquals("1|google|1", query.get("x") + "|" + query.get("app_flag") + "|" + query.get("obb_version"));
        JSONObject body = request.json();
        // uuid and uuid_imei are the name-based (MD5) UUID of "Android-" plus the ad id;
        // uuid_android_id uses the Android ID the same way.
        String uuid = UUID.nameUUIDFromBytes(("Android-" + adId).getBytes()).toString();
        assertEquals(uuid + "|" + uuid, body.getString("uuid") + "|" + body.getString("uuid_imei"));
        assertEquals(UUID.nameUUIDFromBytes(("Android-" + ANDROID_ID).getBytes()).toString(), body.getString("uuid_android_id"));
        assertEquals(adId + "|" + adId, body.getString("imei") + "|" + body.getString("gps_adid"));
        assertEquals(ANDROID_ID, body.getString("android_id"));
        // Nothing is stored before the first login, so deviceID is sent empty.
        assertEquals("", body.getString("deviceID"));
        assertEquals(TimeZone.getDefault().getID(), body.getString("timeZone"));
        assertEquals(Platform.getPixelUUID(), body.getString("PixelUUID"));
        assertEquals("tp-7|tp-secret", body.getString("third_party_id") + "|" + body.getString("third_party_token"));
        assertTrue(body.getInt("screen_width") > 0 && body.getInt("screen_height") > 0);

        assertEquals(LoginDataStorage.LOGIN_STATE_SUCCESS, LoginDataStorage.loginState);
        assertEquals("[u-1, 77, 1700000000, 5, dev-42, s1.game.example, 9000, srv-uuid]", Arrays.toString(new String[] {
                LoginDataStorage.uin, LoginDataStorage.userId, LoginDataStorage.userRegTime, LoginDataStorage.serverId,
                LoginDataStorage.deviceID, LoginDataStorage.serverIP, LoginDataStorage.serverPort, LoginDataStorage.uuid}));
        assertEquals("77", result.getString("userId"));
        // The game's result adds fixed fields beside the reply's own.
        assertEquals("0|0|0|1.0|1", result.getInt("is_amazon") + "|" + result.getInt("is_50m") + "|"
                + result.getInt("isHD") + "|" + result.getString("app_version") + "|" + result.getInt("obb_version"));
        // The success pixel carries the userId as its subId.
        assertEquals("77", server.awaitPixel("JavaWebLoginSuccess").params().get("subId"));
    }

    @Test
    public void deviceIdIsKeptAcrossARestartUntilDeleted() throws Exception {
        ActivityController<MainUnityActivity> controller = startSettled();
        login(loginUrl());

        // Host.start, not start, so the statics that hold stored IDs are not cleared between the
        // two runs.
        controller.pause().stop().destroy();
        Host.start();
        assertEquals("dev-42", LoginDataStorage.getDeviceId());
        login(loginUrl());
        // The second login body sends the deviceID stored from the first reply.
        assertEquals("dev-42", server.requests("/index.php").get(1).json().getString("deviceID"));

        Platform.DeleteDeviceId();
        LoginDataStorage.reset();
        // After DeleteDeviceId and reset, getDeviceId answers empty.
        assertEquals("", LoginDataStorage.getDeviceId());
    }

    @Test
    public void emptyUrlAndUnreachableServerReachTheGameAsErrors() throws IOException {
        startSettled();

        // An empty url gives the game an empty result and sets URL_EMPTY and "URL Empty".
        assertEquals("", login(""));
        assertEquals(LoginDataStorage.LOGIN_STATE_URL_EMPTY, LoginDataStorage.loginState);
        assertEquals("URL Empty", Platform.getWebLoginError());

        int closedPort;
        // Port 0 binds a free port; closing the socket leaves it unbound, so the login's
        // connection fails and HTTPERROR is reported.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("", login("http://127.0.0.1:" + closedPort + "/index.php?DeviceId&x=1"));
        assertEquals(LoginDataStorage.LOGIN_STATE_HTTP_ERROR, LoginDataStorage.loginState);
        assertTrue(Platform.getWebLoginError(), Platform.getWebLoginError().contains("HTTPERROR"));
    }

    @Test
    public void errorAndUnreadableRepliesReachTheGame() throws Exception {
        startSettled();
        // error values are copied into loginError; a non-JSON reply or a missing serverPort gives
        // EXCEPTION with the bad text or the missing key.
        Object[][] cases = {  // reply, loginState, a part of loginError
                {"{\"error\":\"no_deviceID\"}", LoginDataStorage.LOGIN_STATE_ERROR, "no_deviceID"},
                {"{\"error\":\"banned\"}", LoginDataStorage.LOGIN_STATE_ERROR, "banned"},
                {"<html>busy</html>", LoginDataStorage.LOGIN_STATE_EXCEPTION, "<html>busy"},
                {loginReply("dev-42").replace("\"serverPort\":\"9000\",", ""), LoginDataStorage.LOGIN_STATE_EXCEPTION, "serverPort"}};
        for (Object[] c : cases) {
            server.reply("/index.php", (String) c[0]);
            assertEquals("", login(loginUrl()));
            assertEquals((String) c[0], c[1], LoginDataStorage.loginState);
            assertTrue(Platform.getWebLoginError(), Platform.getWebLoginError().contains((String) c[2]));
        }

        // ISSERVERDOWN differs from the other errors: the game gets the reply itself,
        // loginResponse keeps it, and no success pixel follows.
        server.reply("/index.php", "{\"error\":\"ISSERVERDOWN\",\"message\":\"maintenance\"}");
        JSONObject kept = new JSONObject(login(loginUrl()));
        assertEquals(LoginDataStorage.LOGIN_STATE_ERROR, LoginDataStorage.loginState);
        assertEquals("ISSERVERDOWN", Platform.getWebLoginError());
        assertEquals("maintenance", kept.getString("message"));
        assertEquals(kept.toString(), LoginDataStorage.loginResponse);
        // Gives a wrongly sent success pixel time to arrive before the zero count.
        Host.runFor(500);
        assertEquals(0, server.pixelCount("JavaWebLoginSuccess"));
    }

    @Test
    public void adjustAttributionReachesTheGameAndIsPostedAfterLogin() throws Exception {
        start();
        JSONObject adjust = new JSONObject(Host.awaitMessage("notifyAdjustResult"));
        String adid = Adjust.getAdid();
        String tracker = Adjust.getAttribution().trackerToken;
        assertFalse(adid.isEmpty());
        // The attribution message carries the Adjust ID and tracker token, the "Organic" tracker
        // name and an empty label.
        assertEquals(adid + "|" + tracker + "|Organic|", adjust.getString("adjustADID") + "|"
                + adjust.getString("adjustTrackerToken") + "|" + adjust.getString("adjustTrackerName") + "|"
                + adjust.getString("adjustLabel"));

        login(loginUrl());

        // The attribution goes to the same path, marked by an AdjustInfo query field instead of
        // DeviceId.
        RecordingServer.Request post = server.await("/index.php", r -> r.params().containsKey("AdjustInfo"));
        assertEquals("POST", post.method);
        assertFalse(post.params().containsKey("DeviceId"));
        JSONObject body = post.json();
        // The body joins login values (user_id 77, uuid srv-uuid, deviceID dev-42) with the
        // attribution fields and a fixed sdk_version text.
        assertEquals("77|" + adid + "|" + tracker + "|Organic||srv-uuid|dev-42|2020.04.06", body.getString("user_id") + "|"
                + body.getString("adjustADID") + "|" + body.getString("adjustTrackerToken") + "|"
                + body.getString("adjustTrackerName") + "|" + body.getString("adjustLabel") + "|" + body.getString("uuid")
                + "|" + body.getString("deviceID") + "|" + body.getString("sdk_version"));
        assertEquals(TimeZone.getDefault().getID(), body.getString("timeZone"));

        // once: the next login has nothing waiting
        login(loginUrl());
        Host.runFor(500);
        // After two logins only one AdjustInfo post exists, so the pending attribution is sent
        // once.
        assertEquals(1, server.requests("/index.php").stream().filter(r -> r.params().containsKey("AdjustInfo")).count());
    }
}
