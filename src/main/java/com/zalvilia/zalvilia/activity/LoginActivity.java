/*
 * Signs a user in by posting the typed mobile number and password to a login URL read from the
 * "MobileNoStore" preferences, where WelcomeActivity stores it under "log_url". Clicking login
 * runs the field checks in mobile_password_check, which calls login only when they pass. On a
 * "success" reply the session is updated, the mobile and a derived password value are cached, and
 * the user's profile fields are copied from the Firebase "Users" node into the same preferences
 * before sessionManager.loggedUser is called. The same loggedUser call also runs on every resume.
 */
package com.zalvilia.zalvilia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity {

    private Button BtnLogin,btnLoginRegister;
    private EditText userMobile,userPassword;
    /**
     * Read once in onCreate; it is null if no "log_url" entry has been stored yet.
     */
    private String LOGIN_URL;
    private ProgressDialog progressDialog;
    private TextView forgot_password;
    private SharedPreferences pref;
    private DatabaseReference mDatabase;
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        /**
         * ProgressDialog
         */
        progressDialog = new ProgressDialog(this);
        // FireBase
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // SessionManager
        sessionManager = new SessionManager(this);
        // SharedPreferences
        pref = getApplicationContext().getSharedPreferences("MobileNoStore",MODE_PRIVATE);
        LOGIN_URL = pref.getString("log_url",null);

        // Assign Id
        userMobile = findViewById(R.id.editText_mobile);
        userPassword = findViewById(R.id.editText_password);
        BtnLogin = findViewById(R.id.btn_login);
        forgot_password = findViewById(R.id.forgot_password);
        btnLoginRegister = findViewById(R.id.btnLoginRegister);

        // OnClickListener
        btnLoginRegister.setOnClickListener(view -> {
            // finish removes the login screen, so backing out of registration does not return
            // here.
            startActivity(new Intent(LoginActivity.this,RegisterActivity.class));
            finish();
        });

        // Login Button
        BtnLogin.setOnClickListener(view -> mobile_password_check());

        // The link only shows a notice and starts nothing.
        forgot_password.setOnClickListener(view ->
                Toast.makeText(LoginActivity.this, "Not available", Toast.LENGTH_LONG).show());
    }

    /**
     * Validates the raw field text before any network call: both fields must be non-empty, the
     * mobile at least 10 characters and the password at least 4. For example, "98765" gives the
     * 10-digit message, while "9876543210" with "abc" gives the password message. Only minimum
     * lengths are checked, so longer or non-numeric input passes on to login.
     */
    private void mobile_password_check() {
        String mobile = userMobile.getText().toString();
        String password = userPassword.getText().toString();
        // Checking All field are properly filed or not
        if(!mobile.equals("") && !password.equals("")) {
            // Now Check Mobile no. length
            if(mobile.length()<10) {
                Toast.makeText(this, "Mobile no. should be 10 digits", Toast.LENGTH_LONG).show();
            }
            else if(password.length()<4) {
                Toast.makeText(this, "Password is at least 4 digits", Toast.LENGTH_LONG).show();
            }
            else {
                login();
            }
        }
        else {
            Toast.makeText(this, "Please enter mobile and password", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then posts the fields in a Volley StringRequest.
     * Each outcome dismisses the dialog: the non-success reply, the error listener, and both
     * callbacks of the Firebase read.
     */
    private void login() {
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        final String mobile = userMobile.getText().toString();
        // The fields are read again here rather than passed in from mobile_password_check, and
        // only the password is trimmed.
        final String password = userPassword.getText().toString().trim();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, LOGIN_URL,
            response -> {
                // The body is compared as text, ignoring surrounding whitespace and case, so
                // "Success\n" counts; any other body is treated as wrong credentials.
                if(response.trim().equalsIgnoreCase("success")){
                    // Session
                    sessionManager.updateSession(mobile);
                    // Shared Preferences
                    SharedPreferences pref1 = getApplicationContext().getSharedPreferences("MobileNoStore",MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref1.edit();
                    editor.putString("mobile",mobile);
                    // Stores the value SessionManager.hash_password derives from the mobile and
                    // password, not the typed password.
                    editor.putString("password",SessionManager.hash_password(mobile, password));
                    editor.apply();

                    // This is a one-off read of this user's node. Each profile field that exists
                    // is copied into the same editor, and absent fields keep whatever was stored
                    // before.
                    mDatabase.child("Users").child(mobile).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.child("fname").exists()) {
                                String fname = Objects.requireNonNull(snapshot.child("fname").getValue()).toString();
                                editor.putString("fname",fname);
                                editor.apply();
                            }
                            if (snapshot.child("lname").exists()) {
                                String lname = Objects.requireNonNull(snapshot.child("lname").getValue()).toString();
                                editor.putString("lname",lname);
                                editor.apply();
                            }
                            if (snapshot.child("email").exists()) {
                                String email = Objects.requireNonNull(snapshot.child("email").getValue()).toString();
                                editor.putString("email",email);
                                editor.apply();
                            }
                            if (snapshot.child("gender").exists()) {
                                String gender = Objects.requireNonNull(snapshot.child("gender").getValue()).toString();
                                editor.putString("gender",gender);
                                editor.apply();
                            }

                            // Runs only after the profile fields are applied; if the read is
                            // cancelled, only the dialog is dismissed.
                            sessionManager.loggedUser();

                            progressDialog.dismiss();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            progressDialog.dismiss();
                        }
                    });
                }
                else{
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this,"Invalid username or password",Toast.LENGTH_LONG).show();
                }
            }, error -> {
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String , String> map = new HashMap<>();
                map.put("mobile",mobile);
                map.put("password",password);
                return map;
            }
        };

        // Send volley request on server
        RequestQueue request = Volley.newRequestQueue(this);
        // A new queue is built for each login attempt; stopping it once the request finishes lets
        // its dispatcher threads end instead of lingering.
        request.addRequestEventListener((queued, event) -> { if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) request.stop(); });
        request.add(stringRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so loggedUser is consulted before the user can type
        // anything.
        sessionManager.loggedUser();
    }
}
