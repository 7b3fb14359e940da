/*
 * Robolectric tests of joining and the downline. They cover registering under a sponsor from the
 * login screen and adding a member from the Business tab. They check what is refused, and what is
 * taken back when a write or read fails part way. They also walk the three downline screens that
 * lead from one member to the next, and test PIN transfers between members. Results are checked in
 * the stub database through value and entries, and in StubServer, which holds passwords apart from
 * the Users records.
 */
package com.zalvilia.zalvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvilia.zalvilia.activity.LoginActivity;
import com.zalvilia.zalvilia.activity.MainActivity;
import com.zalvilia.zalvilia.activity.RegisterActivity;
import com.zalvilia.zalvilia.business_activity.AddMembersActivity;
import com.zalvilia.zalvilia.business_activity.AddUserActivity;
import com.zalvilia.zalvilia.business_activity.DownlineMembersActivity;
import com.zalvilia.zalvilia.business_activity.PinActivity;
import com.zalvilia.zalvilia.downline_rolling.DownlineSpecialActivity;
import com.zalvilia.zalvilia.downline_rolling.DownlineSpecialNextActivity;
import com.zalvilia.zalvilia.verification.UserRegistrationActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import stubs.StubServer;

/** Jobs 4 (register under a sponsor), 15 (downline), 16 (add member) and 17 (PIN transfer). */
@RunWith(RobolectricTestRunner.class)
public class MembersTest extends ScreenTest {

    /**
     * Mobiles of members that tests create as needed, and of the joining member, which no test
     * creates beforehand.
     */
    private static final String ALPHA = "9100000001";
    private static final String BETA = "9100000002";
    private static final String NEW = "9200000001";

    /** The one Refer bonus that the new member brought the member. */
    private String bonus(String mobile) {
        // Only entries whose "refer" field is NEW are kept, so bonuses from other joins are not
        // counted; exactly one must exist.
        List<Map<String, Object>> bonuses = entries("transaction/" + mobile, "refer", NEW);
        assertEquals(1, bonuses.size());
        assertEquals("credit", bonuses.get(0).get("type"));
        assertEquals("Refer", bonuses.get(0).get("purpose"));
        // Amounts are stored as strings, so callers compare them with "50", "20" and "9".
        return (String) bonuses.get(0).get("amount");
    }

    private void joined_under(String... uppers) {
        for (int i = 0; i < uppers.length; i++) {
            // UPPERS[i] names the i-th upper field of the new member's record, so uppers must be
            // passed nearest first, with the sponsor at index 0.
            assertEquals(uppers[i], value("Users/" + NEW + "/" + UPPERS[i]));
        }
        // Joining spends one of the sponsor's PINs, recorded as a debit entry with count "1".
        assertEquals(1, entries("pin/" + uppers[0] + "/debit", "count", "1").size());
        assertEquals("4321", StubServer.password(NEW));
        // The password reaches StubServer as typed, while the Users record holds something else or
        // nothing.
        assertNotEquals("4321", value("Users/" + NEW + "/password"));
    }

    @Test
    public void register_walks_the_sponsor_chain_and_pays_bonuses() {
        member(ALPHA, "Alpha", FIRST);
        member(BETA, "Beta", ALPHA, FIRST);
        // One credited PIN for Beta, the sponsor, which is enough for one join.
        pins(BETA, "credit", 1);
        urls();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btnLoginRegister);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        type(register, R.id.register_mobile, NEW);
        // A five-character sponsor mobile is refused while the new mobile is fine, so the check
        // covers both fields.
        type(register, R.id.register_upper_mobile, "91000");
        click(register, R.id.btn_register);
        assertEquals("Mobile no. should be 10 digits", toast());
        type(register, R.id.register_upper_mobile, BETA);
        click(register, R.id.btn_register);

        UserRegistrationActivity join = Robolectric.buildActivity(UserRegistrationActivity.class,
                shadowOf(register).getNextStartedActivity()).setup().get();
        type(join, R.id.user_password, "4321");
        type(join, R.id.user_c_password, "4321");
        click(join, R.id.user_add);
        assertEquals("Registration successful", dialog_message());
        // Beta is the sponsor; Alpha and FIRST follow from Beta's own upline chain.
        joined_under(BETA, ALPHA, FIRST);
        // Bonuses fall with distance from the new member: 50 to the sponsor, 20 to the next level
        // and 9 to the third.
        assertEquals("50", bonus(BETA));
        assertEquals("20", bonus(ALPHA));
        assertEquals("9", bonus(FIRST));
    }

    /**
     * Starts UserRegistrationActivity the way RegisterActivity does, with the "mobile" and
     * "upperMobile" extras, and submits the password 4321 twice.
     */
    private UserRegistrationActivity join(String mobile, String sponsor) {
        Intent intent = new Intent(app, UserRegistrationActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("upperMobile", sponsor);
        UserRegistrationActivity join = Robolectric.buildActivity(UserRegistrationActivity.class, intent).setup().get();
        type(join, R.id.user_password, "4321");
        type(join, R.id.user_c_password, "4321");
        click(join, R.id.user_add);
        return join;
    }

    @Test
    public void register_needs_a_spare_sponsor_pin_and_a_new_mobile() {
        member(ALPHA, "Alpha", FIRST);
        // One credit and one debit leave Alpha no spare PIN.
        pins(ALPHA, "credit", 1);
        pins(ALPHA, "debit", 1);
        urls();
        join(NEW, ALPHA);
        wait_for(() -> "You don't have enough PIN".equals(toast()));
        // ALPHA is already a member, so this join is refused for its mobile.
        join(ALPHA, FIRST);
        wait_for(() -> "This Mobile Already register".equals(toast()));
        // Neither refusal writes anything: there is no record for NEW and no transaction node.
        assertNull(value("Users/" + NEW));
        assertNull(value("transaction"));
    }

    @Test
    public void joining_that_fails_part_way_ends_and_takes_back_what_it_wrote() {
        member(ALPHA, "Alpha", FIRST);
        pins(ALPHA, "credit", 1);
        urls();
        FirebaseDatabase.deny_write("Users");
        join(NEW, ALPHA);
        assertEquals("Joining Failed", toast_after_progress());
        // After the Users write is refused, no transaction and no debit of Alpha's PIN remain,
        // whichever of them was written first.
        assertNull(value("transaction"));
        assertNull(value("pin/" + ALPHA + "/debit"));
        FirebaseDatabase.deny_write("pin");
        join(NEW, ALPHA);
        assertEquals("Joining Failed", toast_after_progress());
        // With pin writes refused, no transaction remains either.
        assertNull(value("transaction"));
        FirebaseDatabase.deny_write("transaction");
        join(NEW, ALPHA);
        assertEquals("Joining Failed", toast_after_progress());
        FirebaseDatabase.deny_read("Users");
        join(NEW, ALPHA);
        // A refused read of Users ends with "Permission denied" instead of "Joining Failed", so
        // read and write failures are told apart.
        assertEquals("Permission denied", toast_after_progress());
    }

    private void click_row(RecyclerView list, int position) {
        // Rows are laid out after the data arrives, so the holder for a position can be null for a
        // while; waiting avoids clicking nothing.
        wait_for(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void downline_lists_my_members_and_theirs() {
        member(ALPHA, "Alpha", FIRST);
        member(BETA, "Beta", FIRST);
        member("9100000003", "Gamma", BETA, FIRST);
        member("9100000004", "Delta", "9100000003", BETA, FIRST);
        login(FIRST, FIRST_PASSWORD);
        // The total counts every level under FIRST: Alpha, Beta, Gamma and Delta make 4.
        wait_for(() -> "4".equals(prefs().getString("total_member", null)));

        DownlineMembersActivity downline = Robolectric.buildActivity(DownlineMembersActivity.class).setup().get();
        assertEquals("Total Members : 4", text(downline, R.id.total_members));
        RecyclerView members = downline.findViewById(R.id.refer_members);
        // Only FIRST's direct members become rows here: Alpha and Beta.
        wait_for(() -> members.getAdapter().getItemCount() == 2);
        click_row(members, 1);
        Intent intent = shadowOf(downline).getNextStartedActivity();
        assertEquals(BETA, intent.getStringExtra("top_user_mobile"));
        // The head name is the row's text, numbered by its place in the list: Beta is row 1, so it
        // reads "2. Beta Member".
        assertEquals("2. Beta Member", intent.getStringExtra("head_name"));

        DownlineSpecialActivity special = Robolectric.buildActivity(DownlineSpecialActivity.class, intent).setup().get();
        assertEquals("2. Beta Member", text(special, R.id.top_name));
        // The progress bar hides once loading ends, so the count below can be read directly.
        wait_for(() -> special.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        RecyclerView theirs = special.findViewById(R.id.refer_members_special);
        // Beta has one direct member, Gamma. Delta sits under Gamma and shows only on the next
        // screen.
        assertEquals(1, theirs.getAdapter().getItemCount());
        click_row(theirs, 0);
        intent = shadowOf(special).getNextStartedActivity();
        assertEquals(DownlineSpecialNextActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("9100000003", intent.getStringExtra("top_user_mobile"));

        DownlineSpecialNextActivity next = Robolectric.buildActivity(DownlineSpecialNextActivity.class, intent).setup().get();
        RecyclerView deeper = next.findViewById(R.id.refer_members_special_next);
        wait_for(() -> deeper.getAdapter().getItemCount() == 1);
        click_row(deeper, 0);
        intent = shadowOf(next).getNextStartedActivity();
        // A row tapped on DownlineSpecialNextActivity leads back to DownlineSpecialActivity, so
        // the two screens take turns as the walk goes deeper.
        assertEquals(DownlineSpecialActivity.class.getName(), intent.getComponent().getClassName());
        // Delta is the only row there, so its number is 1.
        assertEquals("1. Delta Member", intent.getStringExtra("head_name"));
    }

    @Test
    public void a_closed_downline_screen_follows_no_more_changes() {
        member(ALPHA, "Alpha", FIRST);
        signed_in(FIRST, FIRST_PASSWORD);
        ActivityController<DownlineMembersActivity> downline = Robolectric.buildActivity(DownlineMembersActivity.class).setup();
        RecyclerView members = downline.get().findViewById(R.id.refer_members);
        wait_for(() -> members.getAdapter().getItemCount() == 1);
        // Destroying the screen must end its listening, so Beta, added afterwards, leaves the list
        // at one row.
        downline.pause().stop().destroy();
        member(BETA, "Beta", FIRST);
        idle();
        assertEquals(1, members.getAdapter().getItemCount());
    }

    private void add_user() {
        Intent intent = new Intent(app, AddUserActivity.class);
        intent.putExtra("mobile", NEW);
        intent.putExtra("upperMobile", ALPHA);
        // Only two uppers are passed: Alpha as sponsor and FIRST as second.
        intent.putExtra("upperSecond", FIRST);
        AddUserActivity join = Robolectric.buildActivity(AddUserActivity.class, intent).setup().get();
        type(join, R.id.user_password, "4321");
        type(join, R.id.user_c_password, "4321");
        click(join, R.id.user_add);
    }

    @Test
    public void add_member_that_fails_part_way_ends_and_takes_back_what_it_wrote() {
        member(ALPHA, "Alpha", FIRST);
        pins(ALPHA, "credit", 1);
        signed_in(ALPHA, "1111");
        // A refused transaction write must undo both the member record and the PIN debit.
        FirebaseDatabase.deny_write("transaction");
        add_user();
        assertEquals("Joining Failed", toast_after_progress());
        assertNull(value("Users/" + NEW));
        assertNull(value("pin/" + ALPHA + "/debit"));
        FirebaseDatabase.deny_write("Users");
        add_user();
        assertEquals("Joining Failed", toast_after_progress());
        assertNull(value("pin/" + ALPHA + "/debit"));
        // Read refusals, first on Users and then on pin, both end with "Permission denied".
        FirebaseDatabase.deny_read("Users");
        add_user();
        assertEquals("Permission denied", toast_after_progress());
        FirebaseDatabase.deny_read("pin");
        add_user();
        assertEquals("Permission denied", toast_after_progress());
    }

    @Test
    public void add_member_joins_under_me_and_my_upline() {
        member(ALPHA, "Alpha", FIRST);
        pins(ALPHA, "credit", 2);
        signed_in(ALPHA, "1111");
        MainActivity main = main();
        click(main, R.id.ic_business);
        click(main, R.id.add_members);
        AddMembersActivity add = Robolectric.buildActivity(AddMembersActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        type(add, R.id.add_member_mobile, NEW);
        click(add, R.id.btn_add_member);
        AddUserActivity join = Robolectric.buildActivity(AddUserActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        // The sponsor comes from the signed-in mobile, Alpha, and shows before any password is
        // typed.
        assertEquals(ALPHA, text(join, R.id.upper_mobile));

        type(join, R.id.user_password, "432");
        type(join, R.id.user_c_password, "432");
        click(join, R.id.user_add);
        // Three characters is below the 4 to 20 range, so the form is refused.
        assertEquals("Password should be from 4 to 20 characters", toast());

        type(join, R.id.user_password, "4321");
        type(join, R.id.user_c_password, "4321");
        click(join, R.id.user_add);
        assertEquals("Registration successful", dialog_message());
        // The new member gets Alpha and FIRST as uppers, which is Alpha's own upline moved down
        // one level.
        joined_under(ALPHA, FIRST);
        assertEquals("50", bonus(ALPHA));
        // The amounts match registration: 50 to the sponsor and 20 to the next level.
        assertEquals("20", bonus(FIRST));
    }

    private PinActivity send_pins(String mobile, String count, String password) {
        PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        click(pin, R.id.pin_transfer);
        // The transfer button must show the form before its fields are typed in.
        assertEquals(View.VISIBLE, pin.findViewById(R.id.pin_transfer_layout).getVisibility());
        type(pin, R.id.pin_user_mobile, mobile);
        // The mobile is typed twice, in the field and in its confirmation, so the two match.
        type(pin, R.id.pin_user_mobile_confirm, mobile);
        type(pin, R.id.transfer_pin_count, count);
        type(pin, R.id.pin_transfer_password, password);
        click(pin, R.id.btn_pin_transfer);
        return pin;
    }

    @Test
    public void pins_go_to_my_direct_members_only() {
        member(ALPHA, "Alpha", FIRST);
        member(BETA, "Beta", ALPHA, FIRST);
        signed_in(FIRST, FIRST_PASSWORD);

        send_pins(ALPHA, "3", "9999");
        // The password is checked first, so a wrong one is refused even for a valid direct member.
        assertEquals("Incorrect Password", toast());

        send_pins(BETA, "3", FIRST_PASSWORD);
        // Beta is FIRST's second-level member, not a direct one, so no PINs may go to it.
        assertEquals("You Can't Send PIN to this User", dialog_message());

        send_pins(ALPHA, "11", FIRST_PASSWORD);
        // Eleven is more PINs than FIRST holds, while the three sent next are within its stock.
        assertEquals("You don't have enough PIN for this Transaction", dialog_message());

        send_pins(ALPHA, "3", FIRST_PASSWORD);
        assertEquals("Successfully PIN Transferred", dialog_message());
        // A transfer writes a pair: a debit of 3 for the sender and a credit of 3 for the
        // receiver.
        assertEquals(1, entries("pin/" + FIRST + "/debit", "count", "3").size());
        assertEquals(1, entries("pin/" + ALPHA + "/credit", "count", "3").size());
    }

    @Test
    public void pins_that_reach_nobody_are_given_back() {
        member(ALPHA, "Alpha", FIRST);
        signed_in(FIRST, FIRST_PASSWORD);
        // Only writes under Alpha's pin node are refused, so the credit cannot be written, and
        // FIRST's debit must then be gone as well.
        FirebaseDatabase.deny_write("pin/" + ALPHA);
        send_pins(ALPHA, "3", FIRST_PASSWORD);
        assertEquals("PIN Transfer Failed", toast_after_progress());
        assertNull(value("pin/" + FIRST + "/debit"));
    }
}
