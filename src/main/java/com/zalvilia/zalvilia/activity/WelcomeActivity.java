/*
 * Start screen that reads the Firebase "AAA" node once, copies its "log", "reg", "update" and
 * "api" children into the "MobileNoStore" preferences, and then opens LoginActivity. LoginActivity
 * uses the stored "log_url" entry as its request address.
 */
package com.zalvilia.zalvilia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class WelcomeActivity extends AppCompatActivity {

    private DatabaseReference mDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Firebase
        mDatabase = FirebaseDatabase.getInstance().getReference();
        get_url();

    }

    private void get_url() {
        // All four children are required. If any is missing, nothing is stored and the screen
        // stays open with no message; a cancelled read only shows the error.
        mDatabase.child("AAA").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.child("log").exists() && snapshot.child("reg").exists() && snapshot.child("update").exists()
                        && snapshot.child("api").exists()) {
                    String log = Objects.requireNonNull(snapshot.child("log").getValue()).toString();
                    String reg = Objects.requireNonNull(snapshot.child("reg").getValue()).toString();
                    String update = Objects.requireNonNull(snapshot.child("update").getValue()).toString();
                    String api = Objects.requireNonNull(snapshot.child("api").getValue()).toString();
                    SharedPreferences pref1 = getApplicationContext().getSharedPreferences("MobileNoStore",MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref1.edit();
                    editor.putString("log_url",log);
                    editor.putString("reg_url",reg);
                    editor.putString("update_url",update);
                    // The api value goes under the key held in SessionManager.API, not under a
                    // literal name.
                    editor.putString(SessionManager.API,api);
                    editor.apply();

                    // Runs after apply, which updates the in-memory preferences at once, so
                    // LoginActivity already sees the new URLs even before the disk write
                    // completes.
                    next_activity();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(WelcomeActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void next_activity() {
        Intent intent = new Intent(WelcomeActivity.this,LoginActivity.class);
        startActivity(intent);
        // finish drops this screen from the back stack, so pressing back on the login screen does
        // not return here.
        finish();
    }
}
