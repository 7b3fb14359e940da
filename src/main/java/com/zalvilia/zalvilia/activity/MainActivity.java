/*
 * Hosts five bottom-navigation tabs, swapping a reused fragment instance for each tab into
 * R.id.frame. At start it selects the services tab and reads the logged-in user's node from
 * Firebase "Users", keyed by the mobile cached in "MobileNoStore". From that node it copies up to
 * seven "upper" fields into the static SessionManager.LEVEL_* fields. The frame is made visible
 * only once that read finishes or fails, so on success the levels are filled in before the content
 * is shown. Back returns to the home tab before leaving the app.
 */
package com.zalvilia.zalvilia.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.zalvilia.zalvilia.fragment.BusinessFragment;
import com.zalvilia.zalvilia.fragment.HomeFragment;
import com.zalvilia.zalvilia.fragment.ProfileFragment;
import com.zalvilia.zalvilia.fragment.ServicesFragment;
import com.zalvilia.zalvilia.fragment.VisitedFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    private BottomNavigationView navigationView;
    private DatabaseReference mDatabase;
    /**
     * Taken from the preferences in onCreate and used as the child key under "Users".
     */
    private String upperMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // FireBase
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Id Declaration
        navigationView = findViewById(R.id.home_nav);

        // Fragment Call
        HomeFragment homeFragment = new HomeFragment();
        VisitedFragment visitedFragment = new VisitedFragment();
        ServicesFragment servicesFragment = new ServicesFragment();
        BusinessFragment businessFragment = new BusinessFragment();
        ProfileFragment profileFragment = new ProfileFragment();

        // Each id maps to a fragment created once above, so revisiting a tab reuses the same
        // instance; returning false for any other id leaves the selection unchanged.
        navigationView.setOnNavigationItemSelectedListener(item -> {

            int item_id = item.getItemId();

            if (item_id == R.id.ic_home) {
                setFragment(homeFragment);
                return true;
            }
            else if(item_id == R.id.ic_visited) {
                setFragment(visitedFragment);
                return true;
            }
            else if(item_id == R.id.ic_services) {
                setFragment(servicesFragment);
                return true;
            }
            else if(item_id == R.id.ic_business) {
                setFragment(businessFragment);
                return true;
            }
            else if(item_id == R.id.ic_profile) {
                setFragment(profileFragment);
                return true;
            }
            return false;
        });
        // Selecting an item in code fires the listener above, so the services fragment is the
        // first one shown.
        navigationView.setSelectedItemId(R.id.ic_services);

        // Shared preferences
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MobileNoStore",MODE_PRIVATE);
        upperMobile = pref.getString("mobile",null);
        // One-off read. Each LEVEL_* field is overwritten only when its child exists, so missing
        // children keep whatever value the static field already held.
        mDatabase.child("Users").child(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if(snapshot.exists()) {

                    if(snapshot.child("upper").exists()) {
                        SessionManager.LEVEL_ONE = Objects.requireNonNull(snapshot.child("upper").getValue()).toString();
                    }
                    if(snapshot.child("upper_second").exists()) {
                        SessionManager.LEVEL_TWO = Objects.requireNonNull(snapshot.child("upper_second").getValue()).toString();
                    }
                    if(snapshot.child("upper_third").exists()) {
                        SessionManager.LEVEL_THREE = Objects.requireNonNull(snapshot.child("upper_third").getValue()).toString();
                    }
                    if(snapshot.child("upper_fourth").exists()) {
                        SessionManager.LEVEL_FOUR = Objects.requireNonNull(snapshot.child("upper_fourth").getValue()).toString();
                    }
                    if(snapshot.child("upper_fifth").exists()) {
                        SessionManager.LEVEL_FIVE = Objects.requireNonNull(snapshot.child("upper_fifth").getValue()).toString();
                    }
                    if(snapshot.child("upper_sixth").exists()) {
                        SessionManager.LEVEL_SIX = Objects.requireNonNull(snapshot.child("upper_sixth").getValue()).toString();
                    }
                    if(snapshot.child("upper_seventh").exists()) {
                        SessionManager.LEVEL_SEVEN = Objects.requireNonNull(snapshot.child("upper_seventh").getValue()).toString();
                    }
                }

                // The frame is shown in both callbacks, so the content appears even when the node
                // is absent or the read fails.
                findViewById(R.id.frame).setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                findViewById(R.id.frame).setVisibility(View.VISIBLE);
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // From any other tab, back switches to home, which fires the listener; only from home does
        // finishAffinity close this activity and those below it in the task.
        if(navigationView.getSelectedItemId() != R.id.ic_home) {
            navigationView.setSelectedItemId(R.id.ic_home);
        }
        else {
            this.finishAffinity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * replace removes whatever fragment sits in R.id.frame and adds the given one; commit
     * schedules the change rather than running it at once.
     */
    private void setFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction =  getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame, fragment);
        fragmentTransaction.commit();
    }
}
