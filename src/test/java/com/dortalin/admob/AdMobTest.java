/*
 * Drives the rewarded-video flow through HandonSDK's static AdMob calls and checks the events
 * Unity receives at Game.onAd. setUp starts the activity, initializes the SDK and the rewarded ad,
 * which queues one "SUCCESS|Admob is loaded.|0" event; tests that do not want it drain it by
 * calling events() first. events() settles pending work, flattens each message to result, message
 * and ret_code, and clears the list, so each call returns only what arrived since the previous
 * call. Error events carry a JSON object as their message text, and code() reads its code field.
 */
package com.dortalin.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortalin.HandonSDK;
import com.dortalin.example.UnityPlay;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobTest {
    /**
     * A unit id in the expected form; by contrast "not-a-unit" fails to load and an empty id is
     * reported as invalid.
     */
    private static final String UNIT = "ca-app-pub-1234/5678";
    private UnityPlay play;

    @Before
    public void setUp() throws Exception {
        play = UnityPlay.start();
        HandonSDK.instance().initSDK("key", true);
        HandonSDK.adMobInitRewardedVideoAd("Game", "onAd");
    }

    /** Settles, then gives each message since the last call as "result|message|ret_code". */
    private List<String> events() throws Exception {
        // Settling runs queued work so every callback has reached Unity before the list is read.
        play.settle();
        List<String> out = new ArrayList<>();
        for (String m : UnityPlayer.messages) {
            // A message for any other target fails the test, with the message itself as the
            // failure text.
            assertTrue(m, m.startsWith("Game.onAd "));
            JSONObject json = new JSONObject(m.substring("Game.onAd ".length()));
            JSONObject data = json.getJSONObject("data");
            out.add(data.getString("result") + "|" + data.getString("message") + "|"
                    + json.getJSONObject("state").getInt("ret_code"));
        }
        // Clearing here is what makes the next call return only newer events.
        UnityPlayer.messages.clear();
        return out;
    }

    /** The error code inside an event's message, which is getErrorInfo's JSON. */
    private static String code(String event) throws Exception {
        // The message is the second "|" field, so this relies on the error JSON containing no "|"
        // itself.
        return new JSONObject(event.split("\\|")[1]).getString("code");
    }

    @Test
    public void loadedAdPlaysThroughToUnity() throws Exception {
        assertEquals(Arrays.asList("SUCCESS|Admob is loaded.|0"), events());
        HandonSDK.rvAdLoadRequestWithId("Game", "onAd", UNIT);
        // Each load request is first acknowledged with the same SUCCESS event, then answered with
        // "receive" once the ad has loaded.
        assertEquals(Arrays.asList("SUCCESS|Admob is loaded.|0", "receive|Ad loaded.|0"), events());
        HandonSDK.rvAdShow("Game", "onAd", "Player's gold");
        // A shown ad reports, in order, the show request, open, start, finish carrying the text
        // passed to rvAdShow, and the close as "cancel", all with ret_code 0.
        assertEquals(Arrays.asList("SUCCESS|show video|0", "open|Ad opened.|0", "start|Video started.|0",
                "finish|Player's gold|0", "cancel|Ad closed.|0"), events());
    }

    @Test
    public void badUnitIdsFailOrError() throws Exception {
        // Drains setUp's load event so the indexes below count only this test's events.
        events();
        HandonSDK.rvAdLoadRequestWithId("Game", "onAd", "not-a-unit");
        List<String> e = events();
        // Index 0 is the acknowledging SUCCESS and index 1 the load result: a malformed id is a
        // "fail" with ERROR_ADMOB_FAILLOAD, while an empty id below is an "error" with
        // ERROR_ADMOB_INVALIDADUNITID.
        assertTrue(e.get(1), e.get(1).startsWith("fail|") && e.get(1).endsWith("|-1"));
        assertEquals(HandonSDK.ERROR_ADMOB_FAILLOAD, code(e.get(1)));
        HandonSDK.rvAdLoadRequestWithId("Game", "onAd", "");
        e = events();
        assertTrue(e.get(1), e.get(1).startsWith("error|") && e.get(1).endsWith("|-1"));
        assertEquals(HandonSDK.ERROR_ADMOB_INVALIDADUNITID, code(e.get(1)));
    }

    @Test
    public void showWithoutLoadedAdGivesError() throws Exception {
        events();
        HandonSDK.rvAdShow("Game", "onAd", "gold");
        List<String> e = events();
        // With nothing loaded, the first event after the show is the not-loaded error with
        // ret_code -1.
        assertTrue(e.get(0), e.get(0).startsWith("error|") && e.get(0).endsWith("|-1"));
        assertEquals(HandonSDK.ERROR_ADMOB_NOTLOADEDAD, code(e.get(0)));
        // onDestroy reaches the ad: a loaded ad is gone afterwards.
        HandonSDK.rvAdLoadRequestWithId("Game", "onAd", UNIT);
        events();
        HandonSDK.instance().onDestroy();
        HandonSDK.rvAdShow("Game", "onAd", "gold");
        e = events();
        // The show after onDestroy gives two events, the first again the not-loaded error, though
        // an ad had been loaded just before.
        assertEquals(2, e.size());
        assertEquals(HandonSDK.ERROR_ADMOB_NOTLOADEDAD, code(e.get(0)));
    }

    @Test
    public void initAdidStoresIdUnlessTrackingIsLimited() throws Exception {
        // Emptying the adid first keeps a value left from elsewhere from passing the
        // limited-tracking check.
        HandonSDK.setAdid("");
        try {
            // The setting is static on AdvertisingIdClient, so the finally block turns it off
            // again for later tests.
            AdvertisingIdClient.setLimitAdTrackingEnabled(true);
            HandonSDK.instance().initAdid();
            play.settle();
            assertEquals("", HandonSDK.getAdid());
            AdvertisingIdClient.setLimitAdTrackingEnabled(false);
            HandonSDK.instance().initAdid();
            play.settle();
            // Once tracking is allowed, the stored adid equals the id the client reports for the
            // activity.
            assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(play.main).getId(), HandonSDK.getAdid());
            assertFalse(HandonSDK.getAdid().isEmpty());
        } finally {
            AdvertisingIdClient.setLimitAdTrackingEnabled(false);
        }
    }
}
