/*
 * Checks the app's start. The package's launch intent must point at WelcomeActivity. That activity
 * stores the login, register and update URLs and the recharge API key in the MobileNoStore
 * preferences, finishes itself and starts LoginActivity. The test waits for it to finish, then
 * builds LoginActivity from the intent it started.
 */
package com.zalvilia.zalvilia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvilia.zalvilia.activity.LoginActivity;
import com.zalvilia.zalvilia.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the manifest's launcher reads the URLs from the database and opens LoginActivity.
 * README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ScreenTest {

    @Test
    public void launcher_stores_the_urls_and_opens_login() {
        // The launch intent comes from the package manager, so this checks the manifest's launcher
        // entry rather than naming the class directly.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        wait_for(() -> welcome.get().isFinishing());

        // Each URL and the key must already be stored by the time WelcomeActivity is finishing.
        assertEquals("http://127.0.0.1:18765/member/login.php", prefs().getString("log_url", null));
        assertEquals("http://127.0.0.1:18765/member/register.php", prefs().getString("reg_url", null));
        assertEquals("http://127.0.0.1:18765/member/update_password.php", prefs().getString("update_url", null));
        assertEquals("stub-recharge-key", prefs().getString("api_key", null));
        Intent login = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Setting up LoginActivity from the started intent checks that the login screen opens.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
    }
}
