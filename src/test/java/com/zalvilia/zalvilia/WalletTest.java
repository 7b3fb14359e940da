/*
 * Tests the wallet and money transfer screens for ME, whose entries are written straight to
 * transaction/<mobile> before signing in. The wallet tests check the balance as credits minus
 * debits with two decimals. They check that the history lists the newest entry on top and that
 * tapping a row opens TransactionActivity with that entry's key. transfer fills both mobile
 * fields, the amount and the password, then presses the button. The transfer tests check the debit
 * on ME, the matching credit on the receiver, and three refusals in turn.
 */
package com.zalvilia.zalvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvilia.zalvilia.money.MoneyTransferActivity;
import com.zalvilia.zalvilia.money.TransactionActivity;
import com.zalvilia.zalvilia.money.WalletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Jobs 11 (wallet) and 13 (money transfer). */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends ScreenTest {

    /**
     * The same member as in RechargeTest, signed in with password 1111.
     */
    private static final String ME = "9100000001";

    @Test
    public void wallet_shows_the_balance_and_the_history() {
        transaction(ME, "credit", "100", "Refer");
        transaction(ME, "debit", "30.5", "Transfer");
        signed_in(ME, "1111");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // 100 - 30.5 = 69.50, shown with a rupee sign and two decimals; the balance loads
        // asynchronously, so the test waits for the text.
        wait_for(() -> text(wallet, R.id.available_wallet_balance).equals("₹ 69.50"));

        RecyclerView history = wallet.findViewById(R.id.transaction_history);
        wait_for(() -> history.getChildCount() == 2);
        // The newest entry is at the top.
        View newest_row = history.findViewHolderForAdapterPosition(1).itemView;
        // Adapter position 1 holds the later entry, yet its row sits above position 0, so rows are
        // laid out newest first. Its amount appears as stored, 30.5, without padding.
        assertTrue(newest_row.getTop() < history.findViewHolderForAdapterPosition(0).itemView.getTop());
        assertEquals("Transfer", ((TextView) newest_row.findViewById(R.id.single_transaction_purpose)).getText().toString());
        assertEquals("₹ 30.5", ((TextView) newest_row.findViewById(R.id.single_transaction_amount)).getText().toString());
        assertEquals("debit", ((TextView) newest_row.findViewById(R.id.single_transaction_type)).getText().toString());
        newest_row.performClick();
        Intent details = shadowOf(wallet).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), details.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        String newest = Collections.max(((Map<String, Object>) value("transaction/" + ME)).keySet());
        assertEquals(newest, details.getStringExtra("transaction_key"));
        assertEquals(ME, details.getStringExtra("logged_user"));
    }

    @Test
    public void empty_wallet_shows_nothing_to_spend() {
        signed_in(ME, "1111");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // With no entries at all the balance shows zero rather than staying blank.
        wait_for(() -> text(wallet, R.id.available_wallet_balance).equals("₹ 0.00"));
    }

    /**
     * Types the receiver's mobile twice for the re-entry check, then the amount and ME's password
     * 1111. It presses transfer and returns the activity.
     */
    private MoneyTransferActivity transfer(String mobile, String amount) {
        MoneyTransferActivity transfer = Robolectric.buildActivity(MoneyTransferActivity.class).setup().get();
        type(transfer, R.id.credit_user_mobile, mobile);
        type(transfer, R.id.reenter_credit_user_mobile, mobile);
        type(transfer, R.id.debit_amount, amount);
        type(transfer, R.id.money_transfer_password, "1111");
        click(transfer, R.id.btn_money_transfer);
        return transfer;
    }

    @Test
    public void transfer_debits_me_and_credits_them() {
        transaction(ME, "credit", "100", "Refer");
        signed_in(ME, "1111");
        MoneyTransferActivity shown = Robolectric.buildActivity(MoneyTransferActivity.class).setup().get();
        // The transfer screen shows the current balance before any transfer is made.
        wait_for(() -> text(shown, R.id.transfer_wallet_bal).equals("₹ 100.00"));

        transfer(FIRST, "40");
        assertEquals("Transfer Successful", dialog_message());
        List<Map<String, Object>> debits = entries("transaction/" + ME, "type", "debit");
        assertEquals(1, debits.size());
        // The debit keeps the amount as typed, 40, and names the receiver under transfer; the
        // credit on FIRST names ME under from.
        assertEquals("40", debits.get(0).get("amount"));
        assertEquals(FIRST, debits.get(0).get("transfer"));
        List<Map<String, Object>> credits = entries("transaction/" + FIRST, "type", "credit");
        assertEquals(1, credits.size());
        assertEquals("40", credits.get(0).get("amount"));
        assertEquals(ME, credits.get(0).get("from"));
    }

    @Test
    public void transfer_is_refused_for_an_unknown_mobile_a_small_amount_or_too_little_money() {
        transaction(ME, "credit", "50", "Refer");
        signed_in(ME, "1111");
        // Refusals come in this order: an unknown receiver, then 10 (below the 20 minimum), then
        // 60 (over the balance of 50).
        transfer("9111111111", "40");
        wait_for(() -> "User Mobile not found".equals(toast()));

        transfer(FIRST, "10");
        // The minimum is checked at once, so this toast needs no waiting, unlike the receiver and
        // balance checks.
        assertEquals("Amount must be Rs 20 or More", toast());

        transfer(FIRST, "60");
        wait_for(() -> "Not enough money".equals(toast()));
        // After all three refusals ME has no debit and FIRST has no wallet at all.
        assertTrue(entries("transaction/" + ME, "type", "debit").isEmpty());
        assertEquals(null, value("transaction/" + FIRST));
    }
}
