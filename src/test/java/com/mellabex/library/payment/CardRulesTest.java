package com.mellabex.library.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.model.PaymentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card rules the new-card screen checks before it sends anything, and the CVVs the device keeps per card. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    /** A 16-digit number, an expiry and a 3- or 4-digit CVV; each fault gets the screen's message and no request. */
    @Test
    public void numberExpiryAndCvvAreCheckedBeforeAnyRequest() throws Exception {
        Host host = new Host();
        NewPaymentCard card = host.launch(NewPaymentCard.class, new Intent().putExtra("quoteCurrency", "GBP"));
        long sent = Pay.requests("/paymentProfiles/ ");
        String[][] cases = { // number, month, year, CVV, the message
            {"411111111111111", "7", "31", "123", card.getString(R.string.b_npc_error_card_message)},
            {"41111111111111111", "7", "31", "123", card.getString(R.string.b_npc_error_card_message)},
            {"4111111111111111", "", "", "123", card.getString(R.string.b_npc_missing_expiry)},
            {"4111111111111111", "7", "31", "12", card.getString(R.string.b_npc_error_cvv_message)},
            {"", "7", "31", "", card.getString(R.string.b_npc_missing_number) + card.getString(R.string.b_npc_missing_cvv)},
        };
        Pay.click(card, R.id.manualCardB);
        Host.type(card, R.id.firstName, "Ada");
        Host.type(card, R.id.lastName, "Payer");
        for (String[] c : cases) {
            Host.type(card, R.id.creditCardNumber, c[0]);
            Host.type(card, R.id.expiryM, c[1]);
            Host.type(card, R.id.expiryY, c[2]);
            Host.type(card, R.id.cvv, c[3]);
            Pay.click(card, R.id.submit);
            Pay.answer(host, c[4]);
        }
        assertEquals("07", Host.text(card, R.id.expiryM)); // a one-digit month is sent as two
        host.run(1000);
        assertEquals(sent, Pay.requests("/paymentProfiles/ "));
        assertTrue(card == host.top());
    }

    /** One encrypted CVV per card: stored, replaced, read back for its card only, and removed. */
    @Test
    public void cvvIsKeptPerCard() {
        Context c = RuntimeEnvironment.getApplication();
        DBHelper db = DBHelper.getInstance(c);
        PaymentData card = new PaymentData(4101);
        card.setCVV(123);
        db.addCVV(c, card);
        assertEquals(123, db.getCVV(c, new PaymentData(4101)).getCVV());
        card.setCVV(4567);
        db.addCVV(c, card);
        assertEquals(4567, db.getCVV(c, new PaymentData(4101)).getCVV());
        assertNull(db.getCVV(c, new PaymentData(4102)));
        db.deleteCVV(card);
        assertNull(db.getCVV(c, new PaymentData(4101)));
    }
}
