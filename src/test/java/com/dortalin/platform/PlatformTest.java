/*
 * Drives HandonSDK end to end under Robolectric against a PlatformServer started before each test
 * with the maintenance file, checking what reaches Unity. Each SDK call names a Unity object and
 * method, and its answer is read back as the last entry of UnityPlayer.messages. The text after
 * the first space of that entry is JSON holding a state object and, on success, a data object.
 * Calls that open screens are checked by letting UnityPlay settle, taking the top activity and
 * reading the last load of its WebView. setUp must init the SDK with the server's key before any
 * call, and tests that stop the server null the field so tearDown skips it.
 */
package com.dortalin.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dortalin.HandonSDK;
import com.dortalin.R;
import com.dortalin.example.UnityPlay;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * Body fragment for the player that guestLogin creates; "{" + P + "}" gives
     * {"player_code":"P000001"}.
     */
    private static final String P = "\"player_code\":\"P000001\"";
    /**
     * Expected prefix of every loadWebPage URL; the tests add the page file per language.
     */
    private static final String WEB = "http://www.brightfield.example/html/";
    private UnityPlay play;
    private PlatformServer server;
    private HandonSDK sdk;

    @Before
    public void setUp() throws Exception {
        play = UnityPlay.start();
        server = PlatformServer.start("key", new File("example/maintenance.json"));
        sdk = HandonSDK.instance();
        // initSDK must succeed with the same key the server was started with; wrongKeyIsRefused
        // shows that another key gets -1 on every call.
        assertTrue(sdk.initSDK("key", true));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been sent yet, so call it only after an
     * SDK call.
     */
    private static String lastRaw() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    private static JSONObject last() throws Exception {
        // Drops the "Object.method " prefix: for "Game.onLogin {...}" parsing starts just after
        // the first space, so an empty payload such as "Game.onLink " fails to parse here.
        return new JSONObject(lastRaw().substring(lastRaw().indexOf(' ') + 1));
    }

    private static int code() throws Exception {
        // 0 is success; the tests see -1 for refusals and -997 when the server is down.
        return last().getJSONObject("state").getInt("ret_code");
    }

    private static JSONObject data() throws Exception {
        // Asserting success first makes a failed call report its ret_code rather than a missing
        // "data" key.
        assertEquals(0, code());
        return last().getJSONObject("data");
    }

    private WebView web(int id) throws Exception {
        // Runs pending work so the screen opened by the last call is on top before the view
        // lookup.
        play.settle();
        Activity top = play.screens.peekLast();
        return (WebView) top.findViewById(id);
    }

    @Test
    public void playerRoundTrip() throws Exception {
        sdk.guestLogin("Game", "onLogin", "{\"device_id\":\"d-1\",\"os\":\"android\"}");
        assertEquals("P000001", data().getString("player_code"));
        // linkFirebase and linkSNS return the state; Unity gets "".
        String ret = sdk.linkFirebase("Game", "onLink", "{" + P + ",\"fuid\":\"uid-1\"}");
        assertEquals(0, new JSONObject(ret).getInt("ret_code"));
        // The Unity message is the target followed by a space and an empty payload.
        assertEquals("Game.onLink ", lastRaw());
        ret = sdk.linkSNS("Game", "onLink", "{" + P + ",\"sns_type\":\"google\",\"sns_id\":\"g-1\"}");
        assertEquals(0, new JSONObject(ret).getInt("ret_code"));
        sdk.getUserByFuid("Game", "onUser", "{\"fuid\":\"uid-1\"}");
        assertEquals("P000001", data().getString("player_code"));
        // Without a fuid in the body, /players/user_by_fuid would answer -1.
        sdk.getUserBySNS("Game", "onUser", "{\"sns_type\":\"google\",\"sns_id\":\"g-1\"}");
        assertEquals("P000001", data().getString("player_code"));
        sdk.updateInfo("Game", "onInfo", "{" + P + ",\"nickname\":\"Ace\"}");
        assertEquals("Ace", data().getString("nickname"));
        sdk.updatePushInfo("Game", "onPush", "{" + P + ",\"push_token\":\"t-1\",\"push_on\":true}");
        assertEquals("t-1", data().getString("push_token"));
        sdk.userConcurrent("Game", "onCcu", "{}");
        // One guest has logged in above, so the count is 1.
        assertEquals(1, data().getInt("concurrent"));
        sdk.gameLogTrace("Game", "onTrace", "{" + P + ",\"type\":\"login\"}");
        assertEquals(1, data().getInt("log_num"));
    }

    @Test
    public void purchases() throws Exception {
        sdk.guestLogin("Game", "onLogin", "{\"device_id\":\"d-1\"}");
        String order = "{" + P + ",\"order_id\":\"GPA.1\",\"product_id\":\"gem_100\"}";
        sdk.receiptValidation("Game", "onIAP", order);
        assertEquals("GPA.1", data().getString("order_id"));
        sdk.checkValidation("Game", "onCheck", "{\"order_id\":\"GPA.1\"}");
        assertTrue(data().getBoolean("recorded"));
        sdk.getReceipt("Game", "onReceipts", "{" + P + "}");
        assertEquals("GPA.1", data().getJSONArray("receipts").getJSONObject(0).getString("order_id"));

        // The JSONObject form posts in the background; its answer waits in getHttpResponse.
        HandonPlatformApi.setHttpResponse(null);
        HandonSDK.getPlatform().receipt_validation(new JSONObject(order.replace("GPA.1", "GPA.2")));
        // Lets the background post finish before its answer is read.
        play.settle();
        assertEquals(0, new JSONObject(HandonPlatformApi.getHttpResponse()).getJSONObject("state").getInt("ret_code"));
        sdk.checkValidation("Game", "onCheck", "{\"order_id\":\"GPA.2\"}");
        assertTrue(data().getBoolean("recorded"));
    }

    @Test
    public void couponOncePerPlayer() throws Exception {
        sdk.guestLogin("Game", "onLogin", "{\"device_id\":\"d-1\"}");
        String coupon = "{" + P + ",\"coupon_code\":\"WELCOME\"}";
        sdk.useCoupon("Game", "onCoupon", coupon);
        assertEquals("WELCOME", data().getString("coupon_code"));
        // The same player using the same coupon a second time is refused with -1.
        sdk.useCoupon("Game", "onCoupon", coupon);
        assertEquals(-1, code());
    }

    @Test
    public void loadMaintenance() throws Exception {
        sdk.loadMaintenance("Game", "onMaintenance", "{}");
        // The maintenance file loaded in setUp marks the game as under maintenance.
        assertTrue(data().getBoolean("under_maintenance"));
    }

    @Test
    public void screensShowAndClose() throws Exception {
        sdk.loadWebPage("JP", "terms");
        assertEquals(WEB + "Terms_of_service_jp.htm", shadowOf(web(R.id.webView)).getLastLoadedUrl());
        play.run("press close_btn");
        assertTrue(play.screens.isEmpty());

        sdk.loadCSPage("KR", "form", "game-7", "P000001", "google", "1.0");
        // The market is sent upper-cased and the language is appended as lang.
        assertEquals("http://office.platform.example:4333/#/form_kr?game_id=game-7&player_code=P000001"
                + "&market=GOOGLE&ver=1.0&lang=KR", shadowOf(web(R.id.webView)).getLastLoadedUrl());
        play.run("press close_btn");
        assertTrue(play.screens.isEmpty());

        sdk.loadPopup("{}");
        String page = shadowOf(web(R.id.popup)).getLastLoadData().data;
        // The start, end and content lines come from the maintenance file the server was started
        // with.
        assertTrue(page, page.contains("start : 2020-01-01 00:00:00(UTC)<br>end : 2099-12-31 23:59:59(UTC)"
                + "<br>content : Scheduled maintenance: the game server is being updated."));
        // noshow_btn closes the popup too, leaving no screen.
        play.run("press noshow_btn");
        assertTrue(play.screens.isEmpty());
    }

    @Test
    public void screensFallBackToEnglish() throws Exception {
        sdk.loadWebPage("DE", "faq");
        // DE has no page of its own, so faq falls back to the EN file.
        assertEquals(WEB + "BRIGHTFIELDBASEBALLPLAYFAQ_EN.html", shadowOf(web(R.id.webView)).getLastLoadedUrl());
        play.run("press close_btn");
        sdk.loadCSPage("DE", "list", "game-7", "P000001", "google", "1.0");
        // For the fallback the list page carries no language suffix, unlike form_kr above.
        assertTrue(shadowOf(web(R.id.webView)).getLastLoadedUrl().startsWith("http://office.platform.example:4333/#/list?"));
    }

    @Test
    public void serverDownAnswers997() throws Exception {
        server.stop();
        // Nulled so tearDown does not stop the server a second time.
        server = null;
        sdk.guestLogin("Game", "onLogin", "{\"device_id\":\"d-1\"}");
        // httpRequest's state is text, not an object.
        JSONObject state = new JSONObject(last().getString("state"));
        assertEquals(-997, state.getInt("ret_code"));
        assertEquals("Server error", state.getString("message"));
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        // The result of initSDK is ignored here; the refusal shows up only on the next call.
        sdk.initSDK("wrong-key", true);
        sdk.guestLogin("Game", "onLogin", "{\"device_id\":\"d-1\"}");
        assertEquals(-1, code());
        assertEquals("REQ_DATA missing or wrong", last().getJSONObject("state").getString("message"));
    }

    @Test
    public void unknownPlayerIsNotFound() throws Exception {
        sdk.getUserByFuid("Game", "onUser", "{\"fuid\":\"nobody\"}");
        assertEquals(-1, code());
        // A failure answer carries a state but no data object.
        assertFalse(last().has("data"));
    }

    @Test
    public void answerWithoutStateSendsEmpty() throws Exception {
        // Even with data present, an answer lacking a state makes Unity receive an empty payload.
        HandonSDK.callSDKResult("Game", "onLogin", "PLATFORM", "SUCCESS", "{\"data\":{" + P + "}}");
        assertEquals("Game.onLogin ", lastRaw());
    }
}
