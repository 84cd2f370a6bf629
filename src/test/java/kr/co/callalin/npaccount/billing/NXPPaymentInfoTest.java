/*
 * Checks that NXPPaymentInfo's fluent setters reach the PaymentInfo built by createPaymentInfo,
 * together with the user id given only at creation. It also checks that toString masks meta and
 * servicePayload.
 */
package kr.co.callalin.npaccount.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.callalin.platform.store.billing.PaymentInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NXPPaymentInfoTest {
    @Test
    public void createPaymentInfoCarriesEveryFieldAndTheUser() throws Exception {
        // Both objects hold the word "secret", so the toString checks prove their contents never
        // appear.
        JSONObject meta = new JSONObject().put("secret", "m");
        JSONObject payload = new JSONObject().put("secret", "p");
        NXPPaymentInfo info = new NXPPaymentInfo("gem_100").setMeta(meta).setServicePayload(payload)
                .setItemId("item").setCharacterId("hero").setIsServerless(true)
                .setQuantity(3).setMaxQuantity(5).setMultiQuantityEnabled(true);

        PaymentInfo paymentInfo = info.createPaymentInfo("user1");

        assertEquals("gem_100", paymentInfo.getProductId());
        assertEquals("user1", paymentInfo.getUserId());
        // assertSame: the same JSONObject instances reach PaymentInfo.
        assertSame(meta, paymentInfo.getMeta());
        assertSame(payload, paymentInfo.getServicePayload());
        assertEquals("item", paymentInfo.getItemId());
        assertEquals("hero", paymentInfo.getCharacterId());
        assertTrue(paymentInfo.isServerless());
        assertEquals(3, paymentInfo.getQuantity());
        assertEquals(5, paymentInfo.getMaxQuantity());
        assertTrue(paymentInfo.isMultiQuantityEnabled());
        // Both JSON fields print as "hidden" instead of their contents.
        assertTrue(info.toString().contains("meta:hidden"));
        assertTrue(info.toString().contains("servicePayload:hidden"));
        assertFalse(info.toString().contains("secret"));
    }
}
