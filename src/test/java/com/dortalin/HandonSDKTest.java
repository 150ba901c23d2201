/*
 * Exercises HandonSDK's setup and its callSDKResult routing, reading back what reached Unity from
 * the UnityPlayer.messages list. Each recorded message is the target and method joined by a dot, a
 * space, then a JSON object with data and state parts. last() strips that prefix from the newest
 * message and parses the JSON. The tests call UnityPlay.start() before any SDK call; one test
 * clears the singleton by reflection to see initSDK fail on an instance set up without it.
 */
package com.dortalin;

import static org.junit.Assert.*;

import com.dortalin.example.UnityPlay;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandonSDKTest {

    /**
     * indexOf(' ') + 1 skips the "Game.onP " prefix, so only the JSON object after it is parsed.
     */
    private static JSONObject last() throws Exception {
        String m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        return new JSONObject(m.substring(m.indexOf(' ') + 1));
    }

    @Test
    public void initSDKNeedsOnStart() throws Exception {
        // Prepares the activity the SDK works with; initSDK is asserted to succeed only on the
        // instance created after this call.
        UnityPlay.start();
        assertTrue(HandonSDK.instance().initSDK("key", true));
        assertNotNull(HandonSDK.getPlatform());
        assertNotNull(HandonSDK.getFirebase());
        assertNotNull(HandonSDK.getBilling());
        assertNotNull(HandonSDK.getAdMob());

        // Clearing the private m_instance field means the next instance() call cannot return the
        // object prepared above, so initSDK returns false and the Firebase and billing getters
        // give null.
        Field instance = HandonSDK.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertFalse(HandonSDK.instance().initSDK("key", true));
        assertNull(HandonSDK.getFirebase());
        assertNull(HandonSDK.getBilling());
    }

    @Test
    public void callSDKResultBranches() throws Exception {
        UnityPlay.start();
        // PLATFORM: data and state are the server's, whatever the state word.
        HandonSDK.callSDKResult("Game", "onP", "PLATFORM", "FAIL",
                "{\"data\":{\"player_code\":\"P1\"},\"state\":{\"ret_code\":0,\"message\":\"SUCCESS\"}}");
        // The target is the object name and the method joined with a dot, followed by a space
        // before the JSON.
        assertTrue(UnityPlayer.messages.get(0).startsWith("Game.onP "));
        assertEquals("P1", last().getJSONObject("data").getString("player_code"));
        assertEquals(0, last().getJSONObject("state").getInt("ret_code"));

        // ADMOB: the event word becomes data.result; only error and fail give -1.
        HandonSDK.callSDKResult("Game", "onAd", "ADMOB", "error", "{\"info\":\"no fill\"}");
        // Traced: event "error" with info {"info":"no fill"} becomes data
        // {"result":"error","message":"no fill"} with ret_code -1, while "open" below gives
        // ret_code 0.
        assertEquals("error", last().getJSONObject("data").getString("result"));
        assertEquals("no fill", last().getJSONObject("data").getString("message"));
        assertEquals(-1, last().getJSONObject("state").getInt("ret_code"));
        HandonSDK.callSDKResult("Game", "onAd", "ADMOB", "open", "{\"info\":\"x\"}");
        assertEquals(0, last().getJSONObject("state").getInt("ret_code"));

        // The rest: info is the data; only SUCCESS gives 0.
        HandonSDK.callSDKResult("Game", "onG", "GOOGLE", "success", "{\"uid\":\"a\"}");
        assertEquals("a", last().getJSONObject("data").getString("uid"));
        assertEquals(0, last().getJSONObject("state").getInt("ret_code"));
        HandonSDK.callSDKResult("Game", "onG", "GOOGLE", "FAIL", "{\"code\":\"-1201\"}");
        assertEquals("-1201", last().getJSONObject("data").getString("code"));
        assertEquals(-1, last().getJSONObject("state").getInt("ret_code"));
    }
}
