/*
 * Reads a new member's mobile and a sponsor's mobile. On a button press it either shows a toast
 * for an empty or short entry, or starts UserRegistrationActivity with both numbers as the extras
 * "mobile" and "upperMobile".
 */
package com.zalvilia.zalvilia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.verification.UserRegistrationActivity;

/**
 * Takes the new member's mobile and the sponsor's mobile, then hands both on to
 * UserRegistrationActivity.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText register_mobile, register_upper_mobile;
    private Button btn_register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Assign Id
        register_mobile = findViewById(R.id.register_mobile);
        register_upper_mobile = findViewById(R.id.register_upper_mobile);
        btn_register = findViewById(R.id.btn_register);

        btn_register.setOnClickListener(view -> mobile_check());
    }

    private void mobile_check() {
        String mobile = register_mobile.getText().toString();
        String upper_mobile = register_upper_mobile.getText().toString();
        // Both fields must be filled. If either is empty, the outer else shows one toast for both,
        // and the length test never runs.
        if(!mobile.equals("") && !upper_mobile.equals("")) {
            // Length is the only test, so any 10 or more characters pass: "91000" is refused and
            // "9100000002" goes on.
            if(mobile.length()<10 || upper_mobile.length()<10) {
                Toast.makeText(this, "Mobile no. should be 10 digits", Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(RegisterActivity.this, UserRegistrationActivity.class);
                intent.putExtra("mobile", mobile);
                intent.putExtra("upperMobile", upper_mobile);
                startActivity(intent);
            }
        }
        else {
            Toast.makeText(this, "Please enter mobile and sponsor mobile", Toast.LENGTH_LONG).show();
        }
    }
}
