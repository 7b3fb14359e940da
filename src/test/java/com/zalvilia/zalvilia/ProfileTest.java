/*
 * Exercises the profile edit and password change screens under Robolectric. Each test first
 * prepares the preferences with signed_in, then builds the activity. It fills fields with type,
 * presses the button with click, and checks the toast or dialog message. It also checks what value
 * reads back from the database and what prefs now holds. change wraps one password attempt, so a
 * test can make a wrong attempt and then a right one.
 */
package com.zalvilia.zalvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalvilia.zalvilia.activity.ProfileEditActivity;
import com.zalvilia.zalvilia.activity.WelcomeActivity;
import com.zalvilia.zalvilia.profile.ChangePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** Jobs 19 (edit profile) and 20 (change password). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ScreenTest {

    @Test
    public void edit_profile_updates_my_user_and_the_stored_names() {
        signed_in(FIRST, FIRST_PASSWORD);
        // The names go into the preferences before the activity is set up; the assertion below
        // expects the first-name field to show the value put here.
        prefs().edit().putString("fname", "First").putString("lname", "Member").apply();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        assertEquals("First", text(edit, R.id.user_f_name));

        type(edit, R.id.user_email, "first@example.com");
        // This first attempt is expected to fail validation: the alternate mobile has six digits,
        // while the accepted one later has ten.
        type(edit, R.id.user_alter_mobile, "912345");
        type(edit, R.id.user_gender, "Female");
        click(edit, R.id.btn_edit_profile);
        assertEquals("Please check all field are carefully", toast());

        // The second attempt changes the last name and gives a ten-digit alternate mobile, and
        // with these the update is expected to go through.
        type(edit, R.id.user_l_name, "Person");
        type(edit, R.id.user_alter_mobile, "9123456789");
        click(edit, R.id.btn_edit_profile);
        assertEquals("Successfully Profile Updated", dialog_message());
        // Each edited field is checked under Users/<mobile> in the database, and the last name and
        // email in the preferences too, so both copies must be written.
        assertEquals("Person", value("Users/" + FIRST + "/lname"));
        assertEquals("first@example.com", value("Users/" + FIRST + "/email"));
        assertEquals("9123456789", value("Users/" + FIRST + "/alterMobile"));
        assertEquals("Female", value("Users/" + FIRST + "/gender"));
        assertEquals("Person", prefs().getString("lname", null));
        assertEquals("first@example.com", prefs().getString("email", null));
    }

    /**
     * Builds a fresh ChangePasswordActivity on every call and types the old password. It types the
     * new one into both the new and confirm fields, so they always match, then presses change. It
     * returns the activity so the caller can inspect what it started.
     */
    private ChangePasswordActivity change(String old_password, String new_password) {
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.old_password, old_password);
        type(change, R.id.new_password, new_password);
        type(change, R.id.confirm_password, new_password);
        click(change, R.id.btn_change_password);
        return change;
    }

    @Test
    public void change_password_changes_it_on_the_backend_and_logs_out() {
        signed_in(FIRST, FIRST_PASSWORD);
        // A wrong old password must be stopped with a toast before anything reaches the backend.
        change("9999", "5678");
        assertEquals("Old password is incorrect", toast());

        ChangePasswordActivity change = change(FIRST_PASSWORD, "5678");
        assertEquals("Password changed successfully", dialog_message());
        // StubServer.password reads what the backend now holds for FIRST, so the new password must
        // have been sent there.
        assertEquals("5678", StubServer.password(FIRST));

        // Pressing the positive button of the success dialog triggers the logout; idle runs the
        // work it posts before the checks below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(change.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        // Logging out removes the mobile and the password hash that signed_in stored, and sends
        // the user to WelcomeActivity.
        assertFalse(prefs().contains("mobile"));
        assertFalse(prefs().contains("password"));
    }
}
