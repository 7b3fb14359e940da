/*
 * Covers recharges from the services form through the preview screen to the transaction details.
 * It checks what each step writes to the wallet under transaction/<mobile> and under commission/.
 * recharge() makes ME a member below FIRST, gives it a credit and runs one successful mobile
 * recharge. It returns the debit entry, whose reference number and key (found by key_of) the later
 * tests use to open TransactionActivity. Failure cases change the recharge URL, the api_key
 * preference or the status StubServer reports for a reference.
 */
package com.zalvilia.zalvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zalvilia.zalvilia.activity.MainActivity;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.zalvilia.zalvilia.money.TransactionActivity;
import com.zalvilia.zalvilia.recharge.RechargeActivity;
import com.zalvilia.zalvilia.recharge.RechargePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.StubServer;

/** Jobs 8 (recharge form), 9 (recharge) and 12 (transaction details). */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends ScreenTest {

    /**
     * Mobile of the member whose wallet the tests fill and spend; every signed_in call here gives
     * it the password 1111.
     */
    private static final String ME = "9100000001";
    /**
     * The number being recharged, kept distinct from ME so the debit's customer_mobile can be told
     * apart from the payer.
     */
    private static final String PHONE = "9123456789";

    @Test
    public void services_form_picks_the_operator_and_opens_the_preview() {
        signed_in(FIRST, FIRST_PASSWORD);
        MainActivity main = main();
        // Pressing the mobile tile must start the form with recharge_type mobile; that same
        // started intent then builds the form, so the form sees the extra.
        click(main, R.id.mobile_recharge);
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals("mobile", form.getStringExtra("recharge_type"));
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, form).setup().get();
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.layout_mobile).getVisibility());
        assertEquals(View.GONE, recharge.findViewById(R.id.layout_dth).getVisibility());

        // Validation runs field by field: the mobile is checked first and the operator later, so
        // the operator toast appears only once mobile and amount are filled.
        click(recharge, R.id.btn_continue_recharge);
        assertEquals("Please enter Mobile", toast());
        type(recharge, R.id.recharge_mobile, PHONE);
        type(recharge, R.id.recharge_amount, "10");
        click(recharge, R.id.btn_continue_recharge);
        assertEquals("Select Operator", toast());

        click(recharge, R.id.mobile_operator);
        ListView operators = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks row 3 of the operator list dialog through its view; the test expects that row to
        // be JIO, with operator code RJ in the preview intent.
        operators.performItemClick(operators.getAdapter().getView(3, null, operators), 3, 3);
        idle();
        assertEquals("JIO", text(recharge, R.id.mobile_operator));

        click(recharge, R.id.btn_continue_recharge);
        // The preview intent carries the number, the operator code, the amount as typed, and type
        // phone for a mobile recharge.
        Intent preview = shadowOf(recharge).getNextStartedActivity();
        assertEquals(RechargePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(PHONE, preview.getStringExtra("recharge_number"));
        assertEquals("RJ", preview.getStringExtra("operator_code"));
        assertEquals("10", preview.getStringExtra("ramount"));
        assertEquals("phone", preview.getStringExtra("type"));
    }

    /** Signs ME in under FIRST with 100 in the wallet and recharges PHONE for 10; the recharge's debit entry. */
    private Map<String, Object> recharge() {
        // ME gets FIRST as its only upper, so FIRST is the member whose commission the callers
        // check.
        member(ME, "Alpha", FIRST);
        // A credit of 100 leaves enough for the recharge of 10.
        transaction(ME, "credit", "100", "Refer");
        signed_in(ME, "1111");
        // main() waits until MainActivity has loaded ME's upline, before the preview is confirmed.
        main();
        RechargePreviewActivity preview = preview("10");
        click(preview, R.id.btn_recharge_confirm);
        assertEquals("Recharge Request : Success\nRecharge Status : Success", dialog_message());
        // Only one recharge is made here, so the first entry with purpose Recharge is its debit.
        return entries("transaction/" + ME, "purpose", "Recharge").get(0);
    }

    /**
     * Builds the preview directly with the extras a mobile recharge form sends, so tests skip the
     * form; only the amount varies between callers.
     */
    private RechargePreviewActivity preview(String amount) {
        Intent intent = new Intent(app, RechargePreviewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("recharge_number", PHONE);
        extras.putString("operator_code", "RJ");
        extras.putString("operatorname", "JIO");
        extras.putString("ramount", amount);
        extras.putString("type", "phone");
        intent.putExtras(extras);
        return Robolectric.buildActivity(RechargePreviewActivity.class, intent).setup().get();
    }

    @Test
    public void recharge_debits_credits_the_discount_and_pays_commissions() {
        Map<String, Object> debit = recharge();
        assertEquals("debit", debit.get("type"));
        // The debit is stored as 10.0 although the preview got 10, and the discount as 0.2000 with
        // four decimals; the tests pin these exact strings.
        assertEquals("10.0", debit.get("amount"));
        assertEquals(PHONE, debit.get("customer_mobile"));
        // The reference_number links the debit to its commission, stored at
        // commission/<upper>/<reference>.
        String reference = (String) debit.get("reference_number");
        assertEquals("0.2000", entries("transaction/" + ME, "purpose", "Disc.").get(0).get("amount"));
        assertEquals("0.0480", value("commission/" + FIRST + "/" + reference + "/amount"));
    }

    @Test
    public void discount_is_stored_with_a_point_where_the_locale_writes_a_comma() {
        // The default locale is switched to Germany, where decimals are written with a comma. It
        // is restored in finally, so later tests keep the old locale even if an assertion fails.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            recharge();
            assertEquals("0.2000", entries("transaction/" + ME, "purpose", "Disc.").get(0).get("amount"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void recharge_that_reaches_no_provider_takes_the_debit_back() {
        transaction(ME, "credit", "100", "Refer");
        signed_in(ME, "1111");
        // Nothing listens on port 1 of the loopback address, so the request cannot connect;
        // start_stand_ins sets the URL back before the next test.
        SessionManager.RECHARGE_URL = "http://127.0.0.1:1/RechargeAPI.aspx";
        RechargePreviewActivity preview = preview("10");
        click(preview, R.id.btn_recharge_confirm);
        // Waits for the progress dialog to close, so the outcome is written before the entries are
        // counted.
        toast_after_progress();
        // One entry means the wallet holds only the starting credit once the failed attempt ends.
        assertEquals(1, ((Map<?, ?>) value("transaction/" + ME)).size());
    }

    @Test
    public void recharge_without_enough_money_writes_nothing() {
        // The balance is 15 - 6 = 9, one short of the 10 the preview asks for.
        transaction(ME, "credit", "15", "Refer");
        transaction(ME, "debit", "6", "Transfer");
        signed_in(ME, "1111");
        RechargePreviewActivity preview = preview("10");
        click(preview, R.id.btn_recharge_confirm);
        // The balance check answers asynchronously, so the test polls for the toast instead of
        // reading it right after the click.
        wait_for(() -> "Not enough money".equals(toast()));
        // Still two entries and no commission node: the refused recharge wrote nothing.
        assertEquals(2, ((Map<?, ?>) value("transaction/" + ME)).size());
        assertEquals(null, value("commission"));
    }

    @Test
    public void dth_form_and_recharge_take_their_own_path() {
        // 500 covers the DTH amount of 250.
        transaction(ME, "credit", "500", "Refer");
        signed_in(ME, "1111");
        Intent form = new Intent(app, RechargeActivity.class).putExtra("recharge_type", "dth");
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, form).setup().get();
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.layout_dth).getVisibility());
        type(recharge, R.id.recharge_dth, "301234567");
        type(recharge, R.id.customer_mobile_dth, PHONE);
        type(recharge, R.id.dth_amount, "250");
        click(recharge, R.id.btn_dth_recharge);
        assertEquals("Select Operator", toast());
        click(recharge, R.id.dth_operator);
        ListView operators = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks row 4 of the DTH operator list; the test expects Tata Sky, with operator code TS.
        operators.performItemClick(operators.getAdapter().getView(4, null, operators), 4, 4);
        idle();
        click(recharge, R.id.btn_dth_recharge);

        // The DTH intent carries the customer mobile apart from the subscriber number typed into
        // recharge_dth.
        Intent intent = shadowOf(recharge).getNextStartedActivity();
        assertEquals("TS", intent.getStringExtra("operator_code"));
        assertEquals(PHONE, intent.getStringExtra("dth_customer_mobile"));
        RechargePreviewActivity preview = Robolectric.buildActivity(RechargePreviewActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.layout_dth2).getVisibility());
        assertEquals("Tata Sky", text(preview, R.id.dth_recharge_operator_name));
        click(preview, R.id.btn_dth_recharge_confirm);
        assertEquals("Recharge Request : Success\nRecharge Status : Success", dialog_message());
        Map<String, Object> debit = entries("transaction/" + ME, "purpose", "Recharge").get(0);
        assertEquals("dth", debit.get("recharge_type"));
        // For DTH the debit's customer_mobile holds the subscriber number, not the customer mobile
        // typed in the form.
        assertEquals("301234567", debit.get("customer_mobile"));
        assertEquals("250.0", debit.get("amount"));
    }

    @Test
    public void refused_recharge_takes_the_debit_back() {
        transaction(ME, "credit", "100", "Refer");
        signed_in(ME, "1111");
        // A key other than the one the launcher stored makes the provider refuse, so the dialog
        // reports Failed.
        prefs().edit().putString("api_key", "not-the-key").apply();
        RechargePreviewActivity preview = preview("10");
        click(preview, R.id.btn_recharge_confirm);
        assertEquals("Recharge Request : Failed\nRecharge Status : Failed", dialog_message());
        // A single entry again: the refused recharge leaves only the credit, and no commission is
        // paid.
        assertEquals(1, ((Map<?, ?>) value("transaction/" + ME)).size());
        assertEquals(null, value("commission"));
    }

    /**
     * Opens the details screen for one wallet entry, passing its key and the owner whose wallet
     * holds it.
     */
    private TransactionActivity details(String key) {
        Intent intent = new Intent(app, TransactionActivity.class);
        intent.putExtra("transaction_key", key);
        intent.putExtra("logged_user", ME);
        return Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
    }

    @Test
    public void details_show_a_successful_recharge() {
        Map<String, Object> debit = recharge();
        String key = key_of(debit);
        TransactionActivity details = details(key);
        // The status arrives over the network after setup, so the test polls for the status text
        // before reading the other fields.
        wait_for(() -> text(details, R.id.recharge_status).equals("Recharge Successful"));
        // The operator id is OP followed by the reference number; the operator shows its full name
        // and the amount two decimals.
        assertEquals("OP" + debit.get("reference_number"), text(details, R.id.operator_id));
        assertEquals("Reliance Jio", text(details, R.id.recharge_operator));
        assertEquals(PHONE, text(details, R.id.recharge_phone));
        assertEquals("₹ 10.00", text(details, R.id.recharge_amount_view));
    }

    @Test
    public void details_survive_an_error_text_for_the_status() {
        Map<String, Object> debit = recharge();
        // Changing the api_key after the recharge makes the status query answer with an error; the
        // screen must still show the entry's own fields.
        prefs().edit().putString("api_key", "not-the-key").apply();
        TransactionActivity details = details(key_of(debit));
        wait_for(() -> "Error".equals(toast()));
        assertEquals(PHONE, text(details, R.id.recharge_phone));
    }

    @Test
    public void failed_recharge_is_refunded_once() {
        Map<String, Object> debit = recharge();
        String reference = (String) debit.get("reference_number");
        // Sets status 2 for this reference in StubServer; the details screen is expected to show
        // Operator Failed and refund.
        StubServer.set_status(reference, "2");

        TransactionActivity details = details(key_of(debit));
        wait_for(() -> "Money Refund".equals(toast()));
        assertEquals("Operator Failed", text(details, R.id.recharge_status));
        // The refund is a credit whose reference_number is the recharge's prefixed with r; the
        // discount entry and the upline's commission go with it.
        List<Map<String, Object>> refunds = entries("transaction/" + ME, "reference_number", "r" + reference);
        assertEquals(1, refunds.size());
        assertEquals("credit", refunds.get(0).get("type"));
        assertEquals("10.0", refunds.get(0).get("amount"));
        assertTrue(entries("transaction/" + ME, "purpose", "Disc.").isEmpty());
        assertEquals(null, value("commission/" + FIRST + "/" + reference));

        // Opening the details a second time must not refund again: the count of r-prefixed entries
        // stays at one.
        TransactionActivity again = details(key_of(debit));
        wait_for(() -> text(again, R.id.recharge_status).equals("Operator Failed"));
        assertEquals(1, entries("transaction/" + ME, "reference_number", "r" + reference).size());
    }

    /** The key of an entry of ME's wallet. */
    private String key_of(Map<String, Object> entry) {
        // Matches by equal contents, so two entries with identical fields would yield whichever
        // the map iterates first.
        for (Map.Entry<?, ?> each : ((Map<?, ?>) value("transaction/" + ME)).entrySet()) {
            if (each.getValue().equals(entry)) {
                return (String) each.getKey();
            }
        }
        // Fails the test instead of returning null when no entry matches.
        throw new AssertionError("no such entry");
    }
}
