/*
 * Robolectric tests of LoginActivity. A correct login starts MainActivity and stores the session,
 * and a stored session skips the form on the next start. Bad or wrong entries are refused with
 * toasts. The login counts the member's seven-level downline and spare PINs into preferences that
 * the Business tab shows. Each test sets up its own members and pins through ScreenTest helpers
 * before acting.
 */
package com.zalvilia.zalvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;

import com.zalvilia.zalvilia.activity.LoginActivity;
import com.zalvilia.zalvilia.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 (login) and 3 (session totals). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ScreenTest {

    @Test
    public void right_password_keeps_the_session_and_opens_main() {
        urls();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editText_mobile, FIRST);
        type(login, R.id.editText_password, FIRST_PASSWORD);
        click(login, R.id.btn_login);
        wait_for(login::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(FIRST, prefs().getString("mobile", null));
        // Passes only if a password is stored and it differs from the typed one. With no entry,
        // the default FIRST_PASSWORD comes back and the assertion fails.
        assertNotEquals(FIRST_PASSWORD, prefs().getString("password", FIRST_PASSWORD));
        assertEquals("First", prefs().getString("fname", null));
        assertEquals("Member", prefs().getString("lname", null));

        // With the session kept, LoginActivity goes straight on to MainActivity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // setup() alone is enough here: the second LoginActivity finishes and starts MainActivity
        // without any typing.
        assertTrue(again.isFinishing());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void a_later_change_to_my_record_opens_nothing() {
        login(FIRST, FIRST_PASSWORD);
        db.child("Users").child(FIRST).updateChildren(Collections.singletonMap("fname", "Changed"));
        idle();
        // Editing FIRST's own record after login must start no activity, so the login's read of
        // that record does not act on later changes.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrong_fields_are_refused() {
        urls();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editText_mobile, "90000");
        type(login, R.id.editText_password, FIRST_PASSWORD);
        click(login, R.id.btn_login);
        // Each check stops the click: a five-character mobile is refused before the password is
        // looked at.
        assertEquals("Mobile no. should be 10 digits", toast());

        type(login, R.id.editText_mobile, FIRST);
        type(login, R.id.editText_password, "12");
        click(login, R.id.btn_login);
        assertEquals("Password is at least 4 digits", toast());

        type(login, R.id.editText_password, "4321");
        click(login, R.id.btn_login);
        // The lookup refuses the wrong password only after a delay, hence the wait. The screen
        // stays and no mobile is stored.
        wait_for(() -> "Invalid username or password".equals(toast()));
        assertFalse(login.isFinishing());
        assertFalse(prefs().contains("mobile"));

        click(login, R.id.forgot_password);
        assertEquals("Not available", toast());
    }

    @Test
    public void login_counts_members_of_seven_levels_and_pins() {
        member("9100000001", "Alpha", FIRST);
        member("9100000002", "Beta", "9100000001", FIRST);
        // Uplines follow the name, nearest first, so FIRST is Alpha's first level, Beta's second
        // and Gamma's seventh. Delta's chain has no FIRST, which makes the expected total 3.
        member("9100000003", "Gamma", "9100000002", "9100000001", "9100000009", "9100000008", "9100000007", "9100000006", FIRST);
        member("9100000004", "Delta", "9100000009");
        // Three PINs are debited from FIRST; the expected 7 is what stays spare after them.
        pins(FIRST, "debit", 3);

        login(FIRST, FIRST_PASSWORD);
        wait_for(() -> "3".equals(prefs().getString("total_member", null)));
        wait_for(() -> "7".equals(prefs().getString("available_pin", null)));

        MainActivity main = main();
        click(main, R.id.ic_business);
        assertEquals("3", text(main, R.id.total_members_b_fragment));
        assertEquals("7", text(main, R.id.total_pin_b_fragment));
    }
}
