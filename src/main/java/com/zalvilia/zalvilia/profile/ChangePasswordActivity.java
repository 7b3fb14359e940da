/*
 * Lets the logged-in user change their password. The button runs check_filed, which rejects empty
 * fields. check_old_password then compares SessionManager.hash_password of the mobile number and
 * the typed old password with the stored value, and requires the new and confirm entries to match.
 * update_new_password then POSTs the request with Volley to the URL stored under update_url. The
 * server's reply is shown in a dialog whose OK button calls success, which calls the session
 * manager's post-change logout and removes the stored account fields.
 */
package com.zalvilia.zalvilia.profile;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.class_file.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText old_password, new_password, confirm_password;
    private Button btn_change_password;
    /**
     * These are read once in onCreate from MobileNoStore; password is the stored value that the
     * hashed old password must equal.
     */
    private SharedPreferences pref; private String password,logged_mobile, updateUrl;
    private ProgressDialog progressDialog; SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        old_password = findViewById(R.id.old_password);
        new_password = findViewById(R.id.new_password);
        confirm_password = findViewById(R.id.confirm_password);
        btn_change_password = findViewById(R.id.btn_change_password);

        pref = this.getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
        updateUrl = pref.getString("update_url",null);
        logged_mobile = pref.getString("mobile",null);
        password = pref.getString("password",null);

        progressDialog = new ProgressDialog(this);
        sessionManager = new SessionManager(this);

        btn_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check_filed();
            }
        });
    }

    private void check_filed() {
        // Trimming makes whitespace-only input count as empty and drops leading and trailing
        // spaces from every password entered.
        String old_pass = old_password.getText().toString().trim();
        String new_pass = new_password.getText().toString().trim();
        String con_pass = confirm_password.getText().toString().trim();

        if (old_pass.equals("") || new_pass.equals("") || con_pass.equals(""))
        {
            Toast.makeText(this, "Please enter all filed", Toast.LENGTH_LONG).show();
        }
        else
        {
            check_old_password(old_pass,new_pass,con_pass); // checking old password match or not
        }
    }

    private void check_old_password(String old_pass, String new_pass, String con_pass) {
        // The old password is verified locally against the stored value before any network call is
        // made.
        if (password.equals(SessionManager.hash_password(logged_mobile, old_pass)))
        {
            if (new_pass.equals(con_pass))
            {
                progressDialog.setTitle("EDS");
                progressDialog.setMessage("Please wait...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                // The dialog cannot be dismissed by the user; it is closed in both the response
                // and the error listener.
                progressDialog.show();
                update_new_password(new_pass);
            }
            else
            {
                Toast.makeText(this, "New password and Confirm password mismatch", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, "Old password is incorrect", Toast.LENGTH_LONG).show();
        }
    }

    private void update_new_password(String new_pass) {
        // Whatever body the server returns on a successful response becomes the dialog message,
        // and OK calls success regardless of that content.
        StringRequest request = new StringRequest(Request.Method.POST, updateUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                        builder.setMessage(response);
                        builder.setTitle("EDS");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); success();
                            }
                        });
                        builder.show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // On failure the form is left as it is, so the user can retry; only the error's
                // text is shown.
                Toast.makeText(ChangePasswordActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> data = new HashMap<>();
                data.put("mobile", logged_mobile);
                data.put("password", old_password.getText().toString().trim());
                data.put("new_pass", new_pass);
                return data;
            }
        };

        // A new queue is created for each request, and the event listener stops it once that
        // request finishes so its threads do not stay running.
        RequestQueue requestQueue = Volley.newRequestQueue(ChangePasswordActivity.this);
        requestQueue.addRequestEventListener((queued, event) -> { if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestQueue.stop(); });
        requestQueue.add(request);
    }

    private void success() {
        // After the session call, the stored account keys are removed from MobileNoStore;
        // update_url is not among them and stays available.
        sessionManager.logout_after_password_change();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("mobile");
        editor.remove("fname");
        editor.remove("lname");
        editor.remove("email");
        editor.remove("password");
        editor.remove("total_member");
        editor.apply();
    }
}
