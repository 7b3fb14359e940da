/*
 * Robolectric tests of MainActivity and its tabs. They cover loading the signed-in member's upline
 * into SessionManager, tab switching and back handling, and the Home location line with and
 * without a fix. They also cover the Business tab values and the screens its tiles open, the
 * manifest entries for Withdraw and Promotion, and the Profile tab with logout. A Geocoder shadow
 * returns a fixed address list, so the Home tab's place name needs no real lookup.
 */
package com.zalvilia.zalvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalvilia.zalvilia.activity.MainActivity;
import com.zalvilia.zalvilia.activity.WelcomeActivity;
import com.zalvilia.zalvilia.business_activity.AddMembersActivity;
import com.zalvilia.zalvilia.business_activity.DownlineMembersActivity;
import com.zalvilia.zalvilia.business_activity.PinActivity;
import com.zalvilia.zalvilia.business_activity.PromotionActivity;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.zalvilia.zalvilia.fragment.HomeFragment;
import com.zalvilia.zalvilia.fragment.ProfileFragment;
import com.zalvilia.zalvilia.fragment.ServicesFragment;
import com.zalvilia.zalvilia.fragment.VisitedFragment;
import com.zalvilia.zalvilia.money.MoneyTransferActivity;
import com.zalvilia.zalvilia.money.WalletActivity;
import com.zalvilia.zalvilia.money.WithdrawActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Jobs 5 (main screen), 6 (Home), 7 (Visited), 10 (Business), 14 (Withdraw, Promotion), 18 (Profile), 21 (logout). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ScreenTest {

    /** The device's geocoder for every test (robolectric.properties): it answers the addresses set here. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {

        /**
         * Static so a test can set it before MainActivity exists; until then it is empty and a
         * lookup finds no address.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored, so every call gets the same list.
            return addresses;
        }
    }

    private static Fragment shown(MainActivity main) {
        // The fragment now in the R.id.frame container, which is where each tab puts its content.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    @Test
    public void main_loads_my_upline_switches_tabs_and_goes_home_on_back() {
        // Alpha's uplines run nearest first: 9100000002 is level one, 9100000005 level four and
        // FIRST level seven. The SessionManager asserts read these back once MainActivity has
        // started.
        member("9100000001", "Alpha", "9100000002", "9100000003", "9100000004", "9100000005", "9100000006", "9100000007", FIRST);
        signed_in("9100000001", "1111");
        MainActivity main = main();

        assertEquals("9100000002", SessionManager.LEVEL_ONE);
        assertEquals("9100000005", SessionManager.LEVEL_FOUR);
        assertEquals(FIRST, SessionManager.LEVEL_SEVEN);
        BottomNavigationView nav = main.findViewById(R.id.home_nav);
        // With no tab chosen, MainActivity opens on Services, not Home.
        assertEquals(R.id.ic_services, nav.getSelectedItemId());
        assertTrue(shown(main) instanceof ServicesFragment);

        click(main, R.id.ic_visited);
        assertTrue(shown(main) instanceof VisitedFragment);

        // Back from a tab other than Home returns to Home and keeps the activity; only a back
        // press on Home finishes it.
        main.onBackPressed();
        idle();
        assertEquals(R.id.ic_home, nav.getSelectedItemId());
        assertTrue(shown(main) instanceof HomeFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void home_shows_the_sublocality_of_the_last_fix() {
        signed_in(FIRST, FIRST_PASSWORD);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A fix is set for every provider, so the test holds whichever one the code asks. The
        // coordinates only need to exist, since FixedGeocoder ignores them.
        for (String provider : locations.getAllProviders()) {
            Location fix = new Location(provider);
            fix.setLatitude(28.6);
            fix.setLongitude(77.2);
            shadowOf(locations).setLastKnownLocation(provider, fix);
        }
        Address address = new Address(Locale.getDefault());
        address.setSubLocality("Connaught Place");
        FixedGeocoder.addresses = Collections.singletonList(address);

        MainActivity main = main();
        click(main, R.id.ic_home);
        assertEquals("Connaught Place", text(main, R.id.current_location));
        // With an address found, the not-available layout is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.location_layout).getVisibility());
    }

    @Test
    public void home_without_a_fix_says_so() {
        signed_in(FIRST, FIRST_PASSWORD);
        // Only coarse permission is granted and no last location is set, so there is no fix to
        // name.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = main();
        click(main, R.id.ic_home);
        assertEquals("Location not avilable", text(main, R.id.location_not_avilable));
        assertEquals(View.VISIBLE, main.findViewById(R.id.location_layout).getVisibility());
    }

    @Test
    public void business_shows_my_values_and_each_tile_opens_its_screen() {
        signed_in(FIRST, FIRST_PASSWORD);
        prefs().edit().putString("fname", "First").putString("lname", "Member")
                .putString("total_member", "4").putString("available_pin", "9").apply();
        MainActivity main = main();
        click(main, R.id.ic_business);
        assertEquals(FIRST, text(main, R.id.my_mobile_bfragment));
        assertEquals("First Member", text(main, R.id.profile_name_b_fragment));
        assertEquals("4", text(main, R.id.total_members_b_fragment));
        assertEquals("9", text(main, R.id.total_pin_b_fragment));

        // tiles[i] must open screens[i]; the two arrays are paired by index.
        int[] tiles = {R.id.wallet_balance, R.id.money_transfer, R.id.withdraw, R.id.first_lvl_members, R.id.add_members, R.id.pin_details};
        Class<?>[] screens = {WalletActivity.class, MoneyTransferActivity.class, WithdrawActivity.class,
                DownlineMembersActivity.class, AddMembersActivity.class, PinActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            click(main, tiles[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Read once after the loop, so it checks the enter animation left pending by the last
        // tile, PIN details.
        assertEquals(R.anim.l2r_enter, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void withdraw_and_promotion_are_registered_and_open() throws Exception {
        for (Class<?> screen : new Class<?>[] {WithdrawActivity.class, PromotionActivity.class}) {
            // getActivityInfo throws when the activity is not in the manifest, which is why the
            // test declares throws Exception.
            assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0));
        }
        // setup() runs create, start and resume, so each screen must come up without an exception.
        Robolectric.buildActivity(WithdrawActivity.class).setup();
        Robolectric.buildActivity(PromotionActivity.class).setup();
    }

    @Test
    public void profile_shows_me_and_logout_clears_the_session() {
        login(FIRST, FIRST_PASSWORD);
        prefs().edit().putString("email", "first@example.com").apply();
        MainActivity main = main();
        click(main, R.id.ic_profile);
        assertTrue(shown(main) instanceof ProfileFragment);
        assertEquals("First Member", text(main, R.id.profile_name));
        assertEquals(FIRST, text(main, R.id.profile_mobile));
        assertEquals("first@example.com", text(main, R.id.profile_email));

        click(main, R.id.profile_logout);
        assertTrue(main.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout clears two stores: the logged-in flag in SessionManager's preferences, and the
        // mobile and name in the preferences prefs() reads.
        assertFalse(app.getSharedPreferences(SessionManager.SHARED_PREF_NAME, 0).getBoolean(SessionManager.LOGGEDIN_SHARED_PREF, false));
        assertFalse(prefs().contains("mobile"));
        assertFalse(prefs().contains("fname"));
    }
}
