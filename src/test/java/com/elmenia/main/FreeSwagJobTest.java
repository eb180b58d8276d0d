/*
 * Checks the free swag screen reached from the drawer. New members signed up with ana's referral
 * code fill her reward cards. The share button and the redeem button each start a chooser wrapping
 * a SEND intent.
 */
package com.elmenia.main;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elmenia.R;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Get free swag. */
public class FreeSwagJobTest extends DrawerJob {
    @Test
    public void referredMembersFillTheCardsAndAFullCardIsRedeemedByMail() throws Exception {
        // Ana referred dan and eva; five more sign up through her link: seven in all.
        for (String name : new String[]{"kim", "lou", "max", "ned", "oli"})
            call("create_member", "username=" + name + "&email=" + name + "@example.com&password=secret99&referral_code=ANA1");
        start("ana", "secret11");
        openRow(R.id.drawerFreeSwagBtn);
        assertEquals("www.dinnerapp.example/ref/ANA1", text(R.id.tvUrl));

        tap(R.id.shareBtn);
        // The share is wrapped in the chooser's EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" www.dinnerapp.example/ref/ANA1"));

        // The first card is full and offers the redeem button; the second (two of five) does not.
        RecyclerView cards = view(R.id.swagReceycler);
        // Seven referrals across cards of five fill the first card, which shows redeem, and leave
        // two on the second.
        assertEquals(View.VISIBLE, row(R.id.swagReceycler, 0).findViewById(R.id.redeemBtn).getVisibility());
        assertEquals(View.GONE, row(R.id.swagReceycler, 1).findViewById(R.id.redeemBtn).getVisibility());
        // Scrolling right lays out the third card so row() can find its holder; scrolling back
        // rebinds the second.
        cards.scrollBy(2000, 0);
        assertEquals(View.GONE, row(R.id.swagReceycler, 2).findViewById(R.id.redeemBtn).getVisibility());
        cards.scrollBy(-2000, 0);
        // The second card still has no redeem button after being rebound.
        assertEquals(View.GONE, row(R.id.swagReceycler, 1).findViewById(R.id.redeemBtn).getVisibility());

        row(R.id.swagReceycler, 0).findViewById(R.id.redeemBtn).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The redeem mail is typed message/rfc822 and addressed to the swag address.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"swag@dinnerapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey ana "));
    }
}
