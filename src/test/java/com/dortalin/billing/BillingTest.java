/*
 * Runs purchases through HandonSDK.billingStart and checks the single message Unity receives at
 * Game.onIAP. A purchase is unpaid unless BillingClient.payNextPurchaseForTest was called before
 * it; an unpaid one comes back as USER_CANCELED with ret_code -1, a paid one as a receipt with
 * ret_code 0. Each test settles before reading, since the result arrives only after the purchase
 * flow has run. A product the catalogue lacks produces no message at all.
 */
package com.dortalin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.dortalin.HandonSDK;
import com.dortalin.example.UnityPlay;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private UnityPlay play;

    @Before
    public void setUp() throws Exception {
        play = UnityPlay.start();
        HandonSDK.instance().initSDK("key", true);
    }

    /** The only message Unity got, which must have gone to Game.onIAP, as JSON. */
    private static JSONObject onlyMessage() throws Exception {
        // Using the whole list as the failure text shows any extra or missing message when the
        // count is not exactly one.
        assertEquals(UnityPlayer.messages.toString(), 1, UnityPlayer.messages.size());
        String m = UnityPlayer.messages.get(0);
        assertTrue(m, m.startsWith("Game.onIAP "));
        return new JSONObject(m.substring("Game.onIAP ".length()));
    }

    @Test
    public void unpaidPurchaseReachesUnityAsUserCanceled() throws Exception {
        HandonSDK.instance().billingStart("Game", "onIAP", "gem_100");
        play.settle();
        JSONObject m = onlyMessage();
        assertEquals(-1, m.getJSONObject("state").getInt("ret_code"));
        // Both the numeric response code and its name are sent: code 1 with the message
        // USER_CANCELED.
        assertEquals(1, m.getJSONObject("data").getInt("code"));
        assertEquals("USER_CANCELED", m.getJSONObject("data").getString("message"));
    }

    @Test
    public void paidPurchaseIsConsumedAndSendsReceipt() throws Exception {
        // Marks the next purchase as paid, so this flow ends in a consumed purchase and a receipt
        // instead of a cancel.
        BillingClient.payNextPurchaseForTest();
        HandonSDK.instance().billingStart("Game", "onIAP", "gem_550");
        play.settle();
        JSONObject m = onlyMessage();
        assertEquals(0, m.getJSONObject("state").getInt("ret_code"));
        JSONObject receipt = m.getJSONObject("data");
        // The receipt repeats sku, orderID and purchaseToken at top level, each equal to the
        // matching OriginalJson field (productId, orderId, purchaseToken); note the capital D in
        // the top-level orderID.
        JSONObject original = receipt.getJSONObject("OriginalJson");
        assertEquals("gem_550", receipt.getString("sku"));
        assertEquals("gem_550", original.getString("productId"));
        assertFalse(receipt.getString("orderID").isEmpty());
        assertEquals(original.getString("orderId"), receipt.getString("orderID"));
        assertFalse(receipt.getString("purchaseToken").isEmpty());
        assertEquals(original.getString("purchaseToken"), receipt.getString("purchaseToken"));
    }

    @Test
    public void productNotInCatalogueSendsNothing() throws Exception {
        // gem_999 is not offered by the billing client, and not even a failure message reaches
        // Unity.
        HandonSDK.instance().billingStart("Game", "onIAP", "gem_999");
        play.settle();
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.isEmpty());
    }

    @Test
    public void blankIdDoesNothing() throws Exception {
        // A blank id while a purchase is under way neither replaces its product nor its Unity target.
        HandonSDK.instance().billingStart("Game", "onIAP", "gem_100");
        // A whitespace-only id counts as blank; the single message still arrives at Game.onIAP, so
        // nothing went to Other.onBlank.
        HandonSDK.instance().billingStart("Other", "onBlank", "  ");
        play.settle();
        assertEquals("USER_CANCELED", onlyMessage().getJSONObject("data").getString("message"));
    }
}
