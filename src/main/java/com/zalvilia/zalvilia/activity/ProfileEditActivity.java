/*
 * Lets the logged-in user edit first name, last name, email, alternate mobile and gender, with the
 * names and email prefilled from "MobileNoStore". Saving checks that every field is filled, then
 * merges the five values into the user's Firebase "Users" node, keyed by the cached mobile. Only
 * after the write succeeds are four of them copied back into the preferences. A confirmation is
 * then shown whose button closes the screen.
 */
package com.zalvilia.zalvilia.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class ProfileEditActivity extends AppCompatActivity {

    private EditText user_f_name,user_l_name,user_email,user_alter_mobile,user_gender;
    private Button btn_edit_profile;
    private ProgressDialog progressDialog;
    private DatabaseReference mDatabase;
    SessionManager sessionManager;
    private SharedPreferences pref;
    /**
     * A snapshot of the cached profile taken in onCreate; loggedUserMobile is the key of the node
     * the update writes to.
     */
    private String pp_fname,pp_lname,pp_email,loggedUserMobile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        sessionManager = new SessionManager(getApplicationContext());
        progressDialog = new ProgressDialog(this);

        // If reading the cached mobile throws, sessionManager.logout is called and setup
        // continues.
        try {
            pref = getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
            loggedUserMobile = pref.getString("mobile", null);
        } catch (Exception e) {
            sessionManager.logout();
        }
        pref = getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
        pp_email = pref.getString("email", null);
        pp_fname = pref.getString("fname", null);
        pp_lname = pref.getString("lname", null);

        // Firebase
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Assign Id
        user_f_name = findViewById(R.id.user_f_name);
        user_l_name = findViewById(R.id.user_l_name);
        user_email = findViewById(R.id.user_email);
        user_alter_mobile = findViewById(R.id.user_alter_mobile);
        user_gender = findViewById(R.id.user_gender);
        btn_edit_profile = findViewById(R.id.btn_edit_profile);

        // OnClick
        btn_edit_profile.setOnClickListener(view -> update_profile());

        // Only the names and email are prefilled, and a missing preference gives null, which
        // leaves that field blank; alternate mobile and gender start empty.
        profile_pre_set(pp_fname,pp_lname,pp_email);
    }

    private void profile_pre_set(String fname, String lname, String email) {
        user_f_name.setText(fname);
        user_l_name.setText(lname);
        user_email.setText(email);
    }

    /**
     * Names and email are trimmed before the checks, while alternate mobile and gender are taken
     * as typed. The alternate mobile must be at least 10 characters: "12345" is rejected and
     * "0123456789" is accepted.
     */
    private void update_profile() {
        String f_name = user_f_name.getText().toString().trim();
        String l_name = user_l_name.getText().toString().trim();
        String u_Email = user_email.getText().toString().trim();
        String u_alter_mobile = user_alter_mobile.getText().toString();
        String u_gender = user_gender.getText().toString();
        // matches("") is true only for an empty string.
        if(!f_name.matches("") && !l_name.matches("") && !u_Email.matches("") && !u_alter_mobile.matches("") && !
                u_gender.matches("") && u_alter_mobile.length()>=10) {
            updated_profile(f_name,l_name,u_Email,u_alter_mobile,u_gender);
        }
        else {
            Toast.makeText(this, "Please check all field are carefully", Toast.LENGTH_LONG).show();
        }
    }

    private void updated_profile(final String fname, final String lname, final String e_mail,
                                final String u_alter_mobile, final String u_gender) {
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        // updateChildren writes only these five keys and leaves any other children of the user
        // node as they were.
        Map<String, Object> map = new HashMap<>();
        map.put("fname", fname);
        map.put("lname", lname);
        map.put("email", e_mail);
        map.put("alterMobile",u_alter_mobile);
        map.put("gender", u_gender);


        mDatabase.child("Users").child(loggedUserMobile).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The progress dialog is dismissed on both outcomes.
                if (task.isSuccessful()) {
                    progressDialog.dismiss();
                    SharedPreferences pref = getApplicationContext().getSharedPreferences("MobileNoStore",MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref.edit();
                    // The alternate mobile goes to Firebase only; the other four replace the
                    // values LoginActivity caches under the same keys.
                    editor.putString("fname",fname);
                    editor.putString("lname",lname);
                    editor.putString("email",e_mail);
                    editor.putString("gender",u_gender);
                    editor.apply();
                    AlertDialog.Builder builder= new AlertDialog.Builder(ProfileEditActivity.this);
                    builder.setMessage("Successfully Profile Updated");
                    builder.setTitle("EDS");
                    // Pressing Ok also finishes the activity.
                    builder.setPositiveButton("Ok", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    });
                    builder.show();
                }
                else {
                    progressDialog.dismiss();
                    Toast.makeText(ProfileEditActivity.this, "Profile update failed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
